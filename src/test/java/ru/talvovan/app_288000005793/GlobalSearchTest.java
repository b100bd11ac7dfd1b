/*
 * Tests GlobalSearchActivity opened as the marks list opens it: search type 3 with a query string
 * in the intent. Before each test a local mark containing that query is created, so the marks page
 * has a result as soon as it opens. A page is reached by setting the ViewPager2 item, then finding
 * its fragment under the "f" plus position tag that FragmentStateAdapter gives by default. Each
 * page has its own text field, search button and result list. The tests cover paged people
 * results, back navigation through visited pages, query history, and which screen each kind of
 * result opens.
 */
package ru.talvovan.app_288000005793;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.viewpager2.widget.ViewPager2;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.adapters.ContactUser;
import app.adapters.MarkItem;
import app.animation.BundleUtils;
import app.db.Database;
import app.favorites.FavoriteChecker;
import elements.ElementFactory;
import stubs.StubServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The global search as the marks list opens it (type 3 and the typed text), on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GlobalSearchTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * Shared by the helpers and both tests, and rebuilt before every test.
     */
    private GlobalSearchActivity search;
    private ViewPager2 pager;

    @Before
    public void openFromMarksList() {
        stub.signIn("anna@example.org", "anna-pass");
        // The mark's text contains the starting query, so page 3 lists it without a search being
        // run. This element later appears as key "2:3".
        FavoriteChecker.createMark(ElementFactory.create(3, 2, "Вера Смирнова"), "Позвонить про отчёт", 1, 0, null, "", false, null, null, null);
        Intent intent = new Intent();
        // Type 3 makes page 3 the opening page; the last back press in the first test returns
        // there.
        BundleUtils.putIntExtra(intent, "global_search_type", 3);
        BundleUtils.putString(intent, "global_search_string", "отчёт");
        search = Robolectric.buildActivity(GlobalSearchActivity.class, intent).setup().get();
        pager = search.findViewById(R.id.globalSearchViewPager);
        stub.idle();
    }

    private View page(int position) {
        // Switching without smooth scroll and then idling makes the fragment exist before it is
        // looked up.
        pager.setCurrentItem(position, false);
        stub.idle();
        return search.getSupportFragmentManager().findFragmentByTag("f" + position).getView();
    }

    private ListView run(View page, String query) {
        ((EditText) page.findViewById(R.id.fragmentGlobalSearchSearchText)).setText(query);
        // Clicking search sends the query, and the idle lets the stub answer before the list is
        // returned.
        page.findViewById(R.id.fragmentGlobalSearchBtnSearch).performClick();
        stub.idle();
        return page.findViewById(R.id.fragmentGlobalSearchCurrentSearchListView);
    }

    @Test
    public void fourPagesSearchWithMoreBackAndHistory() throws Exception {
        // The marks page was already filled from the intent's query during setup.
        ListView marks = page(3).findViewById(R.id.fragmentGlobalSearchCurrentSearchListView);
        assertEquals(1, marks.getAdapter().getCount());
        assertEquals("Позвонить про отчёт", ((MarkItem) marks.getAdapter().getItem(0)).text);

        // Adding 31 matching users is one more than a page holds: the list shows 30 results plus a
        // "more" row at position 30.
        for (int i = 0; i < 31; i++) {
            stub.server.list("users").put(new JSONObject().put("id", 100 + i).put("name", "Тест " + i));
        }
        View people = page(0);
        CheckBox second = people.findViewById(R.id.fragmentGlobalSearchSecondCheckBox);
        ((CheckBox) people.findViewById(R.id.fragmentGlobalSearchFirstCheckBox)).setChecked(true);
        second.setChecked(false);
        ((CheckBox) people.findViewById(R.id.fragmentGlobalSearchThirdCheckBox)).setChecked(false);
        ListView found = run(people, "тест");
        // 31 entries means 30 results and the "more" row.
        assertEquals(31, found.getAdapter().getCount());
        ContactUser more = (ContactUser) found.getAdapter().getItem(30);
        assertTrue(more.isMore);
        View moreRow = found.getAdapter().getView(30, null, found);
        // Clicking the "more" row fetches the rest. With one user left, the count stays 31: the
        // last user replaces the "more" row, and position 30 becomes the user named with index 30.
        moreRow.findViewById(R.id.ContactsUserOrgLayout).performClick();
        stub.idle();
        assertEquals(31, found.getAdapter().getCount());
        assertEquals("Тест 30", ((ContactUser) found.getAdapter().getItem(30)).name);

        // Ticking the second box widens the search, so a result outside the first kind comes
        // first.
        second.setChecked(true);
        assertEquals("Ромашка", ((ContactUser) run(people, "ромаш").getAdapter().getItem(0)).name);
        // Page 1 finds the user at key "2:2" and page 2 finds the channel "9:30", the same keys
        // their result rows later open.
        assertEquals("2:2", key((ContactUser) run(page(1), "отчёт").getAdapter().getItem(0)));
        assertEquals("9:30", key((ContactUser) run(page(2), "добро").getAdapter().getItem(0)));

        // Back walks the visited pages in reverse. The visits were 3, 0, 1, 2, so two presses lead
        // to 1 and then 0.
        search.onBackPressed();
        stub.idle();
        assertEquals(1, pager.getCurrentItem());
        search.onBackPressed();
        stub.idle();
        assertEquals(0, pager.getCurrentItem());

        ((EditText) people.findViewById(R.id.fragmentGlobalSearchSearchText)).setText("");
        // Emptying the text field brings up the page's past queries as ContactUser rows, with the
        // query in the name field.
        ListView history = people.findViewById(R.id.fragmentGlobalSearchLastQueriesListView);
        assertEquals(View.VISIBLE, history.getVisibility());
        assertEquals("ромаш", ((ContactUser) history.getAdapter().getItem(1)).name);
        assertEquals(3, history.getAdapter().getCount());
        // Back returns to the page that the search opened on, then leaves.
        search.onBackPressed();
        stub.idle();
        assertEquals(3, pager.getCurrentItem());
        search.onBackPressed();
        assertTrue(search.isFinishing());
    }

    /**
     * Builds "type:id" in the same form as the bundle_param_element extra, for example "2:2".
     */
    private static String key(ContactUser u) {
        return u.elementType + ":" + u.elementId;
    }

    @Test
    public void resultsOpenTheirScreensAndMarkMenuActs() {
        View people = page(0);
        // non-corporate: the kind boxes start unticked and the search asks for no kinds
        assertFalse(((CheckBox) people.findViewById(R.id.fragmentGlobalSearchFirstCheckBox)).isChecked());
        ListView found = run(people, "борис");
        // Clicks go to the row's inner layout, which is the view that starts the result's screen.
        found.getAdapter().getView(0, null, found).findViewById(R.id.ContactsUserOrgLayout).performClick();
        assertEquals("2:2", shadowOf(search).getNextStartedActivity().getStringExtra("bundle_param_element"));
        // a group found opens its page
        ((CheckBox) people.findViewById(R.id.fragmentGlobalSearchThirdCheckBox)).setChecked(true);
        ListView groups = run(people, "бухгалт");
        groups.getAdapter().getView(0, null, groups).findViewById(R.id.ContactsUserOrgLayout).performClick();
        // The started element page is actually built, to check the group's name and kind, joined
        // by "|", in its texts.
        OneElementActivity group = Robolectric.buildActivity(OneElementActivity.class, shadowOf(search).getNextStartedActivity()).setup().get();
        stub.idle();
        assertTrue(ElementPagesTest.texts(group.getWindow().getDecorView()).contains("Бухгалтерия|Отдел"));

        ListView messages = run(page(1), "отчёт");
        messages.getAdapter().getView(0, null, messages).findViewById(R.id.ContactsUserOrgLayout).performClick();
        Intent user = shadowOf(search).getNextStartedActivity();
        assertEquals("2:2", user.getStringExtra("bundle_param_element"));
        // A message result passes the query on, so the opened screen starts by searching for it.
        assertEquals("отчёт", user.getStringExtra("messages_start_search_string"));

        ListView channels = run(page(2), "добро");
        channels.getAdapter().getView(0, null, channels).findViewById(R.id.ContactsUserOrgLayout).performClick();
        Intent forum = shadowOf(search).getNextStartedActivity();
        assertEquals("9:30", forum.getStringExtra("bundle_param_element"));
        // A channel result passes its query through forums_start_search_string instead.
        assertEquals("добро", forum.getStringExtra("forums_start_search_string"));

        ListView marks = page(3).findViewById(R.id.fragmentGlobalSearchCurrentSearchListView);
        View row = marks.getAdapter().getView(0, null, marks);
        row.performClick();
        Intent editor = shadowOf(search).getNextStartedActivity();
        assertEquals("Позвонить про отчёт", editor.getStringExtra("mark_text"));
        // "2:3" is the key of the element the mark was created on in setup.
        assertEquals("2:3", editor.getStringExtra("bundle_param_element"));
        MarkEditActivity edit = Robolectric.buildActivity(MarkEditActivity.class, editor).setup().get();
        ((EditText) edit.findViewById(R.id.markEditSearchText)).setText("звонок");
        // The editor's own search button reopens global search with type 3 and its text, the same
        // extras that setup used.
        edit.findViewById(R.id.markEditSearchBtn).performClick();
        Intent again = shadowOf(edit).getNextStartedActivity();
        assertEquals(3, again.getIntExtra("global_search_type", -1));
        assertEquals("звонок", again.getStringExtra("global_search_string"));

        // The popup closes after each choice, so the menu button is clicked again before each
        // item.
        row.findViewById(R.id.oneMarkMenuBtn).performClick();
        ContactScreensTest.clickMenu("Изменить");
        assertEquals("Позвонить про отчёт", shadowOf(search).getNextStartedActivity().getStringExtra("mark_text"));
        row.findViewById(R.id.oneMarkMenuBtn).performClick();
        ContactScreensTest.clickMenu("Перейти в папку");
        assertEquals("2:3", shadowOf(search).getNextStartedActivity().getStringExtra("bundle_param_element"));
        row.findViewById(R.id.oneMarkMenuBtn).performClick();
        ContactScreensTest.clickMenu("Удалить");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The delete confirmation is answered with the dialog's view id 2, and the dialog activity
        // is closed before idling.
        dialog.findViewById(2).performClick();
        DialogActivity.closeDialog();
        stub.idle();
        assertEquals(0, marks.getAdapter().getCount());
        // Only rows with a state of at least 0 are counted, so the mark counts as gone whether its
        // row was removed or given a negative state.
        assertEquals(0, Database.queryInt("SELECT COUNT(*) FROM marks WHERE MRK_STATE >= 0", -1));
    }
}
