/*
 * Checks the main screen's services tab against the server's services list: the order, row clicks,
 * the row menu and the updates it sends, folder mode and the empty state. openTab signs in, starts
 * the main screen on the services tab and finds the ListView inside ServicesFragment. It stores
 * main and list in fields that the row, name and menu helpers read, so openTab has to run first in
 * each test. Rows are built straight from the adapter. The menu helper drives the popup as a tap
 * would and idles the server after the chosen item, so changes land before the asserts.
 */
package ru.talvovan.app_288000005793;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServerRule;

/** The services tab of the main screen, with the user's services from the server. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTabTest {

    /**
     * stub.server.data and stub.server.list(...) are the server's state, which the asserts read
     * after each change the app sends.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * Both fields are set by openTab and stay null until it runs.
     */
    private ContactsMainMenuActivity main;
    private ListView list;

    private void openTab() {
        // The default user has three services, the count and order most tests here rely on.
        openTab("anna@example.org", "anna-pass");
    }

    /** Signs in as this user and opens the main screen on the services tab. */
    private void openTab(String login, String password) {
        stub.signIn(login, password);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactsMainMenuActivity.class)
                .putExtra("start_tab_activity", ContactsMainMenuActivity.TAB_SERVICES);
        main = Robolectric.buildActivity(ContactsMainMenuActivity.class, intent).setup().get();
        stub.idle();
        // The ListView id is looked up in the view of the attached ServicesFragment rather than in
        // the activity.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ServicesFragment) list = (ListView) f.getView().findViewById(R.id.servicesView);
        }
    }

    /**
     * Builds a fresh row for position i on each call (null convertView), so after the list
     * changes, calling again gives the new row at that position.
     */
    private View row(int i) {
        return list.getAdapter().getView(i, null, list);
    }

    private String name(int i) {
        return ((TextView) row(i).findViewById(R.id.serviceItemNameText)).getText().toString();
    }

    /** The row's menu, as its menu button opens it: the titles, and a click on the one named. */
    private void menu(int i, String item) {
        // The popup is taken as the latest one the application shadow recorded; the first child of
        // its content holds one row per menu item.
        row(i).findViewById(R.id.serviceItemMenuImage).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup items = (ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0);
        for (int k = 0; k < items.getChildCount(); k++) {
            View r = items.getChildAt(k);
            TextView t = (TextView) r.findViewById(R.id.contextMenuItemLayoutTitle);
            // Rows without a title view are skipped; the first row whose title equals the text is
            // clicked and the server idled, and leaving the loop means no item had that title.
            if (t != null && t.getText().toString().equals(item)) {
                r.performClick();
                stub.idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    @Test
    public void servicesAreSortedByPriorityAndOpenTheirWebPage() {
        openTab();
        // Ordered by priority: Документы, Календарь, Опросы.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Документы", name(0));
        assertEquals("Календарь", name(1));
        assertEquals("Опросы", name(2));

        // A tap on the main layout starts WebAppUrlActivity with the service's title, its app/docs
        // start URL on the server and its 5:21 id pair.
        row(0).findViewById(R.id.serviceItemMainLayout).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebAppUrlActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("Документы", web.getStringExtra("web_app_title_param"));
        assertEquals(stub.server.getBaseUrl() + "app/docs", web.getStringExtra("web_app_start_url_param"));
        assertEquals("5:21", web.getStringExtra("web_app_element_ids_param"));
        // The web page keeps the service's name, and its options all show and work; "Страница сервиса" opens the service's page.
        WebAppUrlActivity page = Robolectric.buildActivity(WebAppUrlActivity.class, web).setup().get();
        assertEquals("Документы", ((TextView) page.findViewById(R.id.AppBarUserName)).getText().toString());
        assertEquals("Документы", page.getElement().getName());
        // menuIds lists the page's menu item ids in order; 10026 starts the element page for the
        // same 5:21.
        assertEquals("10026 10027 10028 10029", ElementPagesTest.menuIds(page));
        ElementPagesTest.tapMenu(page, 10026);
        assertEquals("5:21", shadowOf(page).getNextStartedActivity().getStringExtra("bundle_param_element"));

        // Опросы has no start URL, so a tap shows a toast naming its id instead of starting a
        // page.
        row(2).findViewById(R.id.serviceItemMainLayout).performClick();
        assertEquals("Не задана стартовая ссылка для сервиса (5:22)", ShadowToast.getTextOfLatestToast());

        // The status icon opens OneElementActivity for the row's element rather than its web page.
        row(1).findViewById(R.id.serviceItemStatusImage).performClick();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertTrue(details.getComponent().getClassName().endsWith(".OneElementActivity"));
        assertEquals("5:20", details.getStringExtra("bundle_param_element"));
    }

    @Test
    public void rowMenuMovesMarksReadAndRemovesAfterConfirming() throws Exception {
        openTab();
        // A long press opens the row's menu and is used up, so no tap follows on release.
        assertTrue(row(0).findViewById(R.id.serviceItemMainLayout).performLongClick());
        // Moving Календарь up swaps the first two rows, and the server stores the new id order
        // under key "1" of service_order.
        menu(1, "Переместить выше");
        assertEquals("Календарь", name(0));
        assertEquals("[\"5:20\",\"5:21\",\"5:22\"]", stub.server.data.getJSONObject("service_order").getJSONArray("1").toString());

        // Mark as read sets the count under key "1" in the first server record's unread object to
        // zero.
        menu(0, "Отметить как прочитанное");
        assertEquals(0, stub.server.list("services").getJSONObject(0).getJSONObject("unread").getInt("1"));

        // Delete asks first: clicking the view with id 2 in the latest dialog confirms,
        // closeDialog closes the dialog activity, and after idle the tab has two rows and the
        // third server record's users no longer contain 1.
        menu(2, "Удалить сервис");
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(2).performClick();
        DialogActivity.closeDialog();
        stub.idle();
        assertEquals(2, list.getAdapter().getCount());
        assertFalse(stub.server.list("services").getJSONObject(2).getJSONArray("users").toString().contains("1"));
    }

    /** The page the row menu's item starts: its element and tab ("" for the element's own start). */
    private String menuOpens(int i, String item) {
        // Returns the started page's element extra and start fragment joined by a space;
        // String.valueOf turns a missing fragment into "null", as the plain Открыть item shows.
        menu(i, item);
        Intent page = shadowOf(main).getNextStartedActivity();
        return page.getStringExtra("bundle_param_element") + " " + String.valueOf(page.getStringExtra("one_element_start_fragment"));
    }

    @Test
    public void rowMenuOpensTheServicesPages() throws Exception {
        // Adds a kind 9 service with priority 9 and a kind 10 one with priority 1; they land first
        // and last, so higher priority sorts earlier, and element extras read kind:id, as 9:30
        // shows.
        stub.server.list("services").put(new org.json.JSONObject().put("id", 30).put("kind", 9).put("name", "Новости")
                .put("priority", 9).put("users", new org.json.JSONArray().put(1)));
        stub.server.list("services").put(new org.json.JSONObject().put("id", 10).put("kind", 10).put("name", "Отдел продаж")
                .put("priority", 1).put("users", new org.json.JSONArray().put(1)));
        openTab();
        assertEquals("9:30 null", menuOpens(0, "Открыть"));
        assertEquals("9:30 Форумы", menuOpens(0, "Канал"));
        assertEquals("10:10 Общие файлы", menuOpens(3, "Файлы отдела"));
        // a service has no files of its own
        row(1).findViewById(R.id.serviceItemMenuImage).performClick();
        // ContactScreensTest.find gives null when no view in the popup carries that text.
        assertEquals(null, ContactScreensTest.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Файлы отдела"));
        assertEquals("5:21 Пометки", menuOpens(1, "Пометки"));
        assertEquals("5:21 Информация", menuOpens(1, "Информация"));
    }

    @Test
    public void inFolderModeTheUsersFoldersAreListed() {
        // The folder_mode flag is written with commit, which writes synchronously, and loaded
        // before the tab opens, so the tab lists the user's folders in place of services.
        RuntimeEnvironment.getApplication().getSharedPreferences("feature_flags", 0).edit().putBoolean("folder_mode", true).commit();
        config.FeatureFlags.load(RuntimeEnvironment.getApplication());
        openTab();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Папка отдела продаж", name(0));
        row(0).findViewById(R.id.serviceItemMainLayout).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        // A folder row opens its web page with the folder's 7:40 ids and an empty own-URL list.
        assertEquals("7:40", web.getStringExtra("web_app_element_ids_param"));
        assertEquals("", web.getStringExtra("web_app_own_urls_param"));
    }

    @Test
    public void withNoServicesTheAddPanelShows() {
        // This user has no services, so the add panel shows, and its link starts
        // AddApplicationActivity.
        openTab("vera@example.org", "vera-pass");
        View panel = main.findViewById(R.id.noServicesLayout);
        assertEquals(View.VISIBLE, panel.getVisibility());
        main.findViewById(R.id.servicesNoServicesAddServiceText).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getComponent().getClassName().endsWith(".AddApplicationActivity"));
    }
}
