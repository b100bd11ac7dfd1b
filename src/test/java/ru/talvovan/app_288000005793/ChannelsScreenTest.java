/*
 * Drives the channels screen opened from the main screen's menu. It checks the list of the user's
 * own channels, a server search whose results come in pages, clearing the search, and the intent
 * of the create button; a second test checks the toast for a search with no results. Server
 * answers are delivered only when stub.idle runs, so every action that queries the server is
 * followed by idle before anything is asserted.
 */
package ru.talvovan.app_288000005793;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.adapters.ApplicationItem;
import stubs.StubServerRule;

/** The channels screen, opened from the main screen's menu: my channels, search with paging, clear, create. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsScreenTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void channelsSearchPagesClearsAndCreates() throws Exception {
        // This adds 35 entries with ids 101 to 135, all named with the search word. That is more
        // than fit before the "more" row, so the search spills onto a second page.
        for (int i = 1; i <= 35; i++) {
            stub.server.list("channels").put(new JSONObject().put("id", 100 + i).put("name", "Отдел " + i));
        }
        stub.signIn("boris@example.org", "boris-pass");
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.main_menu_channels);
        Intent open = shadowOf(main).getNextStartedActivity();
        // The intent captured from the main screen's menu click is replayed, so the screen gets
        // exactly the extras the menu sets.
        ManageForumsActivity screen = Robolectric.buildActivity(ManageForumsActivity.class, open).setup().get();
        stub.idle();

        ListView channels = (ListView) screen.findViewById(R.id.manageForumsAvailableForumsListView);
        // The own-channels list has two rows, and its first row has item type 9.
        assertEquals(2, channels.getAdapter().getCount());
        assertEquals(9, ((ApplicationItem) channels.getAdapter().getItem(0)).getType());

        EditText search = (EditText) screen.findViewById(R.id.manageForumsSearchText);
        search.setText("отдел");
        screen.findViewById(R.id.manageForumsImgSearch).performClick();
        stub.idle();
        ListView results = (ListView) screen.findViewById(R.id.manageForumsCurrentSearchListView);
        assertEquals(View.VISIBLE, results.getVisibility());
        // The first page shows 30 results followed by a "more" item at index 30, which makes 31
        // adapter rows.
        assertEquals(31, results.getAdapter().getCount());
        ApplicationItem more = (ApplicationItem) results.getAdapter().getItem(30);
        assertTrue(more.isMore);
        // The row is built through getView and its click layout is tapped, the way a user taps the
        // row on screen.
        View moreRow = results.getAdapter().getView(30, null, results);
        moreRow.findViewById(R.id.applicationItemClickLayout).performClick();
        stub.idle();
        // the group "Отдел продаж" and the 35 channels
        assertEquals(36, results.getAdapter().getCount());
        // After the second page the list grows from 31 rows to 36, and the last row, index 35, has
        // type 9.
        assertEquals(9, ((ApplicationItem) results.getAdapter().getItem(35)).getType());

        screen.findViewById(R.id.manageForumsSearchTextClearImage).performClick();
        stub.idle();
        // The clear icon empties the search field and brings back the own-channels list.
        assertEquals("", search.getText().toString());
        assertEquals(View.VISIBLE, channels.getVisibility());

        screen.findViewById(R.id.manageForumsAddBtnLayout).performClick();
        Intent create = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebAddTalvovanOrgCommunityActivity.class.getName(), create.getComponent().getClassName());
        // The create button opens a web screen. The title, the back-arrow flag and a start URL
        // containing "channels/new" all come through the intent's extras.
        assertEquals("Создать новый канал", create.getStringExtra("web_app_title_param"));
        assertTrue(create.getBooleanExtra("web_app_back_is_arrow_param", false));
        assertTrue(create.getStringExtra("web_app_start_url_param").contains("channels/new"));
    }

    @Test
    public void aSearchWithNothingFoundSaysSo() {
        stub.signIn("boris@example.org", "boris-pass");
        ManageForumsActivity screen = Robolectric.buildActivity(ManageForumsActivity.class).setup().get();
        stub.idle();
        ((EditText) screen.findViewById(R.id.manageForumsSearchText)).setText("нет такого");
        // This test searches with manageForumsBtnSearch, while the first test used
        // manageForumsImgSearch, so both search controls are exercised.
        screen.findViewById(R.id.manageForumsBtnSearch).performClick();
        stub.idle();
        assertEquals("Нет данных", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
