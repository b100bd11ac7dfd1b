/*
 * Drives, under Robolectric, the add-service screen, the home page tab of the main screen and the
 * in-app web page, with StubServerRule serving the seed data to the app. Each test starts signed
 * in through the @Before method. It builds each next activity from the intent a click started,
 * read back with shadowOf(...).getNextStartedActivity(). It calls stub.idle() after each step that
 * fetches from the server, so the answers reach the views before they are checked. The homePage
 * helper signs in again as the given user, so one test can compare how two users' auth states
 * change the same tab.
 */
package ru.talvovan.app_288000005793;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.widget.LinearLayout;

import android.widget.ExpandableListView;

import app.adapters.ServiceItem;
import app.db.Database;
import app.favorites.FavoriteChecker;
import elements.ElementFactory;
import logging.Logger;
import ru.talvovan.app_288000005793.utils.OwnWebView;
import stubs.StubServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The add-a-service screen, the in-app web page and the home page tab, on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchAppsWebTest {

    /**
     * The rule owns the server each test talks to; its getBaseUrl() is the prefix that the URL
     * assertions below build on.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * Runs before every test, so each one starts signed in; homePage signs in again on top of
     * this, and the later sign-in is the one the screens then use.
     */
    @Before
    public void signIn() {
        stub.signIn("anna@example.org", "anna-pass");
    }

    @Test
    public void addServiceListsInstalledServicesAndSearchesTheServer() {
        // Built with no extras, the main screen opens on its default tab; showAddService is called
        // directly rather than through a click.
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        main.showAddService();
        // showAddService only starts an intent, which Robolectric records; building the next
        // activity from that same intent keeps its extras.
        Intent intent = shadowOf(main).getNextStartedActivity();
        AddApplicationActivity screen = Robolectric.buildActivity(AddApplicationActivity.class, intent).setup().get();
        // Lets the screen's load of the installed services finish before the list is read.
        stub.idle();
        ListView installed = screen.findViewById(R.id.addApplicationAvailableAppsListView);
        // This user has three installed services, with Документы first, the same order the
        // services tab shows them in.
        assertEquals(3, installed.getAdapter().getCount());
        assertEquals("Документы", ((ServiceItem) installed.getAdapter().getItem(0)).getEntry().getName());

        ((EditText) screen.findViewById(R.id.addApplicationSearchText)).setText("кален");
        // The search runs on the button click, not while typing, so the text is set first; "кален"
        // matches only Календарь.
        screen.findViewById(R.id.addApplicationBtnSearch).performClick();
        stub.idle();
        ListView found = screen.findViewById(R.id.addApplicationCurrentSearchListView);
        assertEquals(View.VISIBLE, found.getVisibility());
        assertEquals(1, found.getAdapter().getCount());
        // getView with a null convertView builds a fresh row, so its views can be read and clicked
        // without the list being laid out.
        View row = found.getAdapter().getView(0, null, found);
        assertEquals("Календарь", ((TextView) row.findViewById(R.id.applicationItemName)).getText().toString());
        row.findViewById(R.id.applicationItemClickLayout).performClick();
        // Tapping the result row opens the element page with 5:20, the same element extra the
        // services tab gives Календарь.
        assertEquals("5:20", shadowOf(screen).getNextStartedActivity().getStringExtra("bundle_param_element"));
    }

    /**
     * Signs in as the given user and opens the main screen with start_tab_activity naming the home
     * page tab; idle lets its server load finish, so the returned screen already shows either the
     * web page or the links.
     */
    private ContactsMainMenuActivity homePage(String login, String password) {
        stub.signIn(login, password);
        Intent intent = new Intent().putExtra("start_tab_activity", "main:brandhomepage");
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class, intent).setup().get();
        stub.idle();
        return main;
    }

    @Test
    public void homePageTabShowsTheWebPageOrTheLinksByTheAuthState() {
        // For the first user the tab shows the web page layout and hides the links, and the page
        // URL is the user's home path on the server with a token query.
        ContactsMainMenuActivity page = homePage("anna@example.org", "anna-pass");
        assertEquals(View.VISIBLE, page.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayout).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.fragmentTalvovanHomepageLinksLayout).getVisibility());
        OwnWebView web = page.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebView);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(stub.server.getBaseUrl() + "home/anna?token="));

        // The second user gets the links layout instead, with a single link row, so the user's
        // auth state and not the tab decides which layout shows.
        page = homePage("boris@example.org", "boris-pass");
        assertEquals(View.GONE, page.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayout).getVisibility());
        LinearLayout links = page.findViewById(R.id.fragmentTalvovanHomepageLinksUrlsCaptionsLayout);
        assertEquals(View.VISIBLE, page.findViewById(R.id.fragmentTalvovanHomepageLinksLayout).getVisibility());
        assertEquals(1, links.getChildCount());
    }

    @Test
    public void webPageOfAHomePageLinkOpensItsUrlWithOptionsAndAuthHandOff() throws Exception {
        // The second user's only home page link starts WebAppUrlActivity for folder 40, titled
        // with the folder's name.
        ContactsMainMenuActivity page = homePage("boris@example.org", "boris-pass");
        LinearLayout links = page.findViewById(R.id.fragmentTalvovanHomepageLinksUrlsCaptionsLayout);
        links.getChildAt(0).performClick();
        Intent intent = shadowOf(page).getNextStartedActivity();
        WebAppUrlActivity web = Robolectric.buildActivity(WebAppUrlActivity.class, intent).setup().get();
        OwnWebView view = web.findViewById(R.id.webAppUrlWebView);
        assertEquals("Папка отдела продаж", ((TextView) web.findViewById(R.id.AppBarUserName)).getText().toString());
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith(stub.server.getBaseUrl() + "folders/40?token="));

        // Menu item 10028 starts an ACTION_VIEW intent for the page.
        shadowOf(web).clickMenuItem(10028);
        assertEquals(Intent.ACTION_VIEW, shadowOf(web).getNextStartedActivity().getAction());

        // the service's origin, as a page names itself
        String own = stub.server.getBaseUrl().substring(0, stub.server.getBaseUrl().length() - 1);
        // The base URL minus its trailing slash is the origin a page reports; an AUTH message from
        // it is accepted, and after idle the web view loads that origin with the session token as
        // auth_token.
        assertTrue(web.createAuthListener().handle("{\"action\":\"AUTH\",\"origin\":\"" + own + "\"}"));
        stub.idle();
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith(own + "?auth_token=" + app.core.Session.getToken()));
        // An AUTH message from a foreign origin and a message with another action are both refused
        // with false.
        assertEquals(false, web.createAuthListener().handle("{\"action\":\"AUTH\",\"origin\":\"https://a.b/x\"}"));
        assertEquals(false, web.createAuthListener().handle("{\"action\":\"open\",\"origin\":\"https://a.b/x\"}"));
        // Item 10027 loads the folder page again with its token URL.
        shadowOf(web).clickMenuItem(10027);
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith(stub.server.getBaseUrl() + "folders/40?token="));
        // Item 10026 opens the element page for 7:40.
        shadowOf(web).clickMenuItem(10026);
        assertEquals("7:40", shadowOf(web).getNextStartedActivity().getStringExtra("bundle_param_element"));
        // Item 10029 sends a log entry naming the page.
        shadowOf(web).clickMenuItem(10029);
        // The upload is awaited by polling the server's logs list, up to 50 tries 50 ms apart (2.5
        // s), rather than by idling the looper.
        for (int i = 0; i < 50 && stub.server.list("logs").length() == 0; i++) Thread.sleep(50);
        assertTrue(stub.server.list("logs").getJSONObject(0).getString("text").contains("folders/40"));

        // With no intent extras the activity falls back to a default page, whose title is checked.
        WebAppUrlActivity plain = Robolectric.buildActivity(WebAppUrlActivity.class).setup().get();
        assertEquals("Яндекс", plain.getTitle().toString());

        // A page's own address covers its host, not a longer host that begins with it.
        WebAppUrlActivity docs = Robolectric.buildActivity(WebAppUrlActivity.class, new Intent()
                .putExtra("web_app_start_url_param", "https://docs.example.com/start")
                .putExtra("web_app_own_urls_param", "https://docs.example.com")).setup().get();
        assertTrue(docs.createAuthListener().handle("{\"action\":\"AUTH\",\"origin\":\"https://docs.example.com\"}"));
        // A plain string-prefix check would accept this origin, since the own URL is a prefix of
        // it; the false result pins the host comparison.
        assertEquals(false, docs.createAuthListener().handle("{\"action\":\"AUTH\",\"origin\":\"https://docs.example.com.au\"}"));
    }

    @Test
    public void aMarksLinkToAnotherSiteOpensWithoutTheSessionToken() {
        // createMark returns the new mark's row id; the UPDATE ties that mark to element 7:70, so
        // the favorite saved next, with a URL on another host, belongs to it.
        int mark = FavoriteChecker.createMark(ElementFactory.create(10, 3, "Альфа"), "ссылка", 0, 0, null, "", false, null, null, null);
        Database.execute("UPDATE marks SET MRK_SER_ID = 7, MRK_NUM_ID = 70 WHERE MRK_INCREMENT_ID = ?", mark);
        FavoriteChecker.saveFavorite(null, 7, 70, true, new Logger.ElementPosition(1, 1), "https://other.example/page", "link", null, null);
        // Opens the main screen on the all-marks tab, where the test takes the first child of the
        // first group to be the mark just made.
        Intent intent = new Intent().putExtra("start_tab_activity", ContactsMainMenuActivity.TAB_ALL_MARKS);
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class, intent).setup().get();
        stub.idle();
        ExpandableListView marks = main.findViewById(R.id.allMarksFragmentLastMarksExpandableListView);
        marks.getExpandableListAdapter().getChildView(0, 0, false, null, marks).performClick();
        MarkEditActivity editor = Robolectric.buildActivity(MarkEditActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        stub.idle();
        // Clicking the favorite row in the mark editor starts WebAppUrlActivity for the saved
        // link.
        editor.findViewById(R.id.activityMarkEditFavoriteLayout).performClick();
        WebAppUrlActivity web = Robolectric.buildActivity(WebAppUrlActivity.class, shadowOf(editor).getNextStartedActivity()).setup().get();
        // The loaded URL is exactly the saved one, with no token query added, because its host is
        // not the server's.
        assertEquals("https://other.example/page", shadowOf((OwnWebView) web.findViewById(R.id.webAppUrlWebView)).getLastLoadedUrl());
    }
}
