/*
 * Tests writing a new forum post, having an empty post refused, and editing a post and then
 * viewing its change history, all under Robolectric against a stub server. The tests reach the
 * channel feed fragment the way a user does: from the main menu, to the element page, then the
 * forum tab. Each next screen is launched from the intent that the previous activity recorded, not
 * built fresh. stub.idle() follows every action so the stub's replies arrive before anything is
 * asserted. Results are checked on screen and in the stub server's "posts" list.
 */
package ru.talvovan.app_288000005793;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import marks.MarksPage;

import stubs.StubServerRule;

/** Writing a forum post, editing one, and the edited post's change history. */
@RunWith(RobolectricTestRunner.class)
public class ForumPostTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    /** The channel's feed page, opened from the main screen. */
    private MarksPage feed() {
        ContactsMainMenuActivity main = stub.start(ContactsMainMenuActivity.class, null).get();
        stub.idle();
        // Element 30 with 9 is the pair that open() passes as "9:30", and new posts carry 30 as
        // their forum number.
        BaseActivity.openElement(main, 30, 9);
        // Launching from the intent that main actually started keeps whatever extras openElement
        // put on it.
        OneElementActivity page = stub.start(OneElementActivity.class, org.robolectric.Shadows.shadowOf(main).getNextStartedActivity()).get();
        stub.idle();
        // The feed fragment only exists after the forum tab is selected and the looper has idled.
        ElementPagesTest.tapTab((TabLayout) page.findViewById(R.id.activityOneElementPagerTabLayout), "Форумы");
        stub.idle();
        // The cast assumes the controller's current fragment for the forum tab is a MarksPage.
        return (MarksPage) page.elementController.currentFragment();
    }

    /** The screen the feed page started. */
    private <T extends android.app.Activity> T next(Fragment feed, Class<T> cls) {
        Intent intent = org.robolectric.Shadows.shadowOf(feed.getActivity()).getNextStartedActivity();
        // This fails with a clear message when the feed started a different screen than expected.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T a = stub.start(cls, intent).get();
        stub.idle();
        return a;
    }

    /** Picks an item of the first post's menu. */
    private void postMenu(MarksPage feed, String item) {
        ListView list = (ListView) ElementPagesTest.find(feed.getView(), ListView.class);
        // The first row is built through the adapter with no recycled view, and its menu icon is
        // clicked to raise the popup.
        list.getAdapter().getView(0, null, list).findViewById(R.id.oneForumMsgContentMenuImg).performClick();
        android.view.Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // The popup is never really displayed, so items are matched by title and the popup's click
        // listener is called directly. An unknown title does nothing.
        for (int i = 0; i < menu.size(); i++) {
            if (item.equals(menu.getItem(i).getTitle().toString())) {
                org.robolectric.Shadows.shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
            }
        }
    }

    /**
     * Opens the post editor directly from extras, without the feed. The element key "9:30" matches
     * the feed's element.
     */
    private OneForumMessageActivity open(int actionType, int ser, int num) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OneForumMessageActivity.class)
                .putExtra("forum_action_type", actionType)
                .putExtra("bundle_param_element", "9:30")
                .putExtra("forum_msg_ser_id", ser)
                .putExtra("forum_msg_num_id", num);
        // setup() runs create, start and resume, and the idle afterwards lets any initial load
        // finish.
        OneForumMessageActivity a = Robolectric.buildActivity(OneForumMessageActivity.class, intent).setup().get();
        stub.idle();
        return a;
    }

    private void save(OneForumMessageActivity a) {
        // The save control is the button's text view. Idling afterwards lets the save request
        // reach the stub.
        a.findViewById(R.id.oneForumMessageSaveBtnTxt).performClick();
        stub.idle();
    }

    @Test
    public void newPostIsPublishedInTheChannel() throws Exception {
        // Signing in comes first so every request made by the screens runs as this account.
        stub.signIn("anna@example.org", "anna-pass");
        MarksPage feed = feed();
        // The first TextView in the feed is the entry that starts a new post.
        ElementPagesTest.find(feed.getView(), TextView.class).performClick();
        OneForumMessageActivity a = next(feed, OneForumMessageActivity.class);
        assertEquals("Новое сообщение", a.getTitle().toString());
        ((EditText) a.findViewById(R.id.oneForumMessageSubjectValue)).setText("Планёрка");
        ((EditText) a.findViewById(R.id.oneForumMessageText)).setText("В пятницу в 10:00");
        ((CheckBox) a.findViewById(R.id.oneForumMessageImportantCheckBox)).setChecked(true);
        save(a);

        assertTrue(a.isFinishing());
        // The stub starts with one post (the empty-post test still counts 1), so the new post is
        // at index 1 and gets num 2.
        JSONObject post = stub.server.list("posts").getJSONObject(1);
        assertEquals(30, post.getInt("forum"));
        assertEquals(2, post.getInt("num"));
        assertEquals("В пятницу в 10:00", post.getString("text"));
        assertTrue(post.getBoolean("important"));
        // A further idle lets the feed reload after the editor finishes. A row reads as subject,
        // newline, text, and then "|".
        stub.idle();
        assertTrue(ElementPagesTest.rows(feed).contains("Планёрка\nВ пятницу в 10:00|"));
    }

    @Test
    public void anEmptyPostIsRefusedWithTheServersReason() {
        stub.signIn("anna@example.org", "anna-pass");
        // Action type 0 with zero ids opens an empty editor, so saving sends a post with no
        // subject and no text.
        OneForumMessageActivity a = open(0, 0, 0);
        save(a);
        // The toast shows the refusal text from the stub, and the posts list keeps only its one
        // seeded post.
        assertEquals("Пустое сообщение", ShadowToast.getTextOfLatestToast());
        assertEquals(1, stub.server.list("posts").length());
    }

    @Test
    public void editingLoadsThePostAndTheHistoryShowsTheOldVersion() throws Exception {
        stub.signIn("boris@example.org", "boris-pass");
        MarksPage feed = feed();
        // Choosing the edit item starts the editor in edit mode, which loads the post's current
        // text.
        postMenu(feed, "Изменить");
        OneForumMessageActivity a = next(feed, OneForumMessageActivity.class);
        assertEquals("Редактирование сообщения", a.getTitle().toString());
        EditText text = (EditText) a.findViewById(R.id.oneForumMessageText);
        assertEquals("Первое сообщение канала", text.getText().toString());
        text.setText("Первое сообщение канала (исправлено)");
        save(a);
        // The edit replaces the text of the seeded post at index 0 instead of adding a new post.
        assertEquals("Первое сообщение канала (исправлено)", stub.server.list("posts").getJSONObject(0).getString("text"));

        // The feed must reload before the menu is used again, so the row reflects the edit.
        stub.idle();
        postMenu(feed, "История изменений");
        ForumOneMsgChangesActivity h = next(feed, ForumOneMsgChangesActivity.class);
        assertEquals("История изменений", h.getTitle().toString());
        ListView list = (ListView) h.findViewById(R.id.forumMsgChangesListView);
        // One history entry is expected after one edit. It holds the text from before the change,
        // and its info line ends with the author's name.
        assertEquals(1, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("Первое сообщение канала", ((TextView) row.findViewById(R.id.forumMsgChangeItemText)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.forumMsgChangeItemInfo)).getText().toString().endsWith("Анна Петрова"));
    }
}
