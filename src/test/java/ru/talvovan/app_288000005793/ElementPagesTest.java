/*
 * Exercises the element and user pages as a main screen, started in signIn, opens them. It covers
 * tabs, the header and back history, recreation, options menus and submenus, dialogs, links inside
 * texts, marks, public files and downloads. Every activity goes through start, which records its
 * controller so that closeScreens can tear it down after the test. The helpers read views as text
 * (texts, rows), tap tabs by content description, and read or drive options menus by numeric item
 * id. Server work runs only on stub.idle, so any tap that reaches the server is followed by idle.
 */
package ru.talvovan.app_288000005793;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.List;

import app.animation.ServiceRequests;
import marks.MarksPage;
import fragments.MessagesFragment;
import fragments.OneElementInfoFragment;
import stubs.StubServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The element and user pages, as the main screen opens them, on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ElementPagesTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * Holds the controllers in the order they were started; closeScreens walks this list.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    private ContactsMainMenuActivity main;

    @Before
    public void signIn() {
        stub.signIn("anna@example.org", "anna-pass");
        main = start(ContactsMainMenuActivity.class, null).get();
    }

    @After
    public void closeScreens() {
        // Idle runs first so queued server answers are delivered before the screens are torn down.
        // An exception while destroying one screen is swallowed, so the remaining screens are
        // still closed and the test's own result stands.
        stub.idle();
        for (ActivityController<?> c : started) {
            try {
                c.pause().stop().destroy();
            } catch (Exception ignored) {
            }
        }
    }

    private <T extends android.app.Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
        // setup() and then idle, so a page's first server load has already landed when start
        // returns. The controller is returned so tests can call recreate.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        started.add(c);
        stub.idle();
        return c;
    }

    /** The page the main screen starts for this element (its Intent, as BaseActivity builds it). */
    private <T extends android.app.Activity> ActivityController<T> openFromMain(Class<T> cls, int category, int id) {
        // openElement takes the id before the category, while openFromMain takes the category
        // first.
        BaseActivity.openElement(main, id, category);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The started intent must name the expected class, and it is then replayed through start.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return start(cls, intent);
    }

    /**
     * A TextView contributes its text followed by '|'. A ListView contributes each item's string
     * form, not its rendered row views, and is not descended into. Any other ViewGroup is walked
     * child by child. For example, a layout holding TextViews "A" and "B" yields "A|B|".
     */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ListView) {
            ListView l = (ListView) v;
            for (int i = 0; i < l.getCount(); i++) sb.append(l.getItemAtPosition(i)).append('|');
        }
        else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /** The texts of the rows of the page's list, as its adapter binds them. */
    static String rows(Fragment page) {
        // Each position is rendered through getView with no recycled view, so every row is read,
        // including rows that are not laid out on screen.
        ListView l = (ListView) find(page.getView(), ListView.class);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < l.getCount(); i++) sb.append(texts(l.getAdapter().getView(i, null, l)));
        return sb.toString();
    }

    /** Taps the tab with this caption (the tab strip's custom view). */
    static void tapTab(TabLayout tabs, String caption) {
        for (int i = 0; i < tabs.getTabCount(); i++) {
            View v = tabs.getTabAt(i).getCustomView();
            // The tab is matched by its custom view's content description, not by the tab's text.
            // An AssertionError is thrown when no tab matches.
            if (v != null && caption.equals(String.valueOf(v.getContentDescription()))) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no tab " + caption);
    }

    static String menuTitle(android.app.Activity a, int id) {
        Menu menu = new RoboMenu(a);
        // A fresh RoboMenu is filled by onCreateOptionsMenu alone, so the title is the one the
        // activity would create right now. The result is null when the id is absent.
        a.onCreateOptionsMenu(menu);
        return menu.findItem(id) == null ? null : String.valueOf(menu.findItem(id).getTitle());
    }

    /** The ids of the screen's options menu, as shown ("-" before a disabled one). */
    static String menuIds(android.app.Activity a) {
        a.invalidateOptionsMenu();
        // invalidateOptionsMenu posts the rebuild, so the main looper is idled before the shadow's
        // options menu is read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Menu menu = shadowOf(a).getOptionsMenu();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            // For example, 10022 enabled and 10020 disabled give "10022 -10020".
            sb.append(menu.getItem(i).isEnabled() ? "" : "-").append(menu.getItem(i).getItemId()).append(' ');
        }
        return sb.toString().trim();
    }

    /** Taps the item of the screen's options menu, then each given item of its submenu: each shown and enabled. */
    public static void tapMenu(android.app.Activity a, int... ids) {
        // The menu is rebuilt first. Each id is looked up in the current menu, and the next id is
        // looked up in that item's submenu, so tapMenu(a, 10022, 10015) taps 10015 inside the
        // submenu of 10022.
        menuIds(a);
        Menu menu = shadowOf(a).getOptionsMenu();
        for (int id : ids) {
            android.view.MenuItem item = menu.findItem(id);
            assertTrue(id + " shown and enabled", item != null && item.isVisible() && item.isEnabled());
            menu.performIdentifierAction(id, 0);
            menu = item.getSubMenu();
        }
    }

    @Test
    public void elementPageTabsHeaderAndHistory() throws Exception {
        // Appends a copy of the first post with num 2 and a different time, so the feed holds two
        // posts for the same-day date check below.
        stub.server.list("posts").put(new org.json.JSONObject(stub.server.list("posts").getJSONObject(0).toString()).put("num", 2).put("time", 1700000100));
        ActivityController<OneElementActivity> c = openFromMain(OneElementActivity.class, 9, 30);
        OneElementActivity page = c.get();
        // Opens on the info page; the channel's info brings its feed tab.
        Fragment info = page.elementController.currentFragment();
        // The page opens on the info fragment, whose text includes the channel's name.
        assertTrue(info instanceof OneElementInfoFragment);
        assertTrue(texts(info.getView()).contains("Новости компании"));
        TabLayout tabs = page.findViewById(R.id.activityOneElementPagerTabLayout);
        tapTab(tabs, "Форумы");
        stub.idle();
        Fragment feed = page.elementController.currentFragment();
        assertTrue(feed instanceof MarksPage);
        // The channel's posts as forum rows: sender, subject and text.
        assertTrue(((ListView) find(feed.getView(), ListView.class)).getAdapter() instanceof app.adapters.ForumMessageAdapter);
        // The rows' text doubles as the assertion message, so a failure shows what the list
        // actually held.
        assertTrue(rows(feed), rows(feed).contains("Анна Петрова|") && rows(feed).contains("Добро пожаловать\nПервое сообщение канала|"));
        // The first post of the day shows the date, the next one of that day doesn't.
        ListView posts = (ListView) find(feed.getView(), ListView.class);
        // Only row 0 shows the date layout; row 1 hides it with GONE.
        assertEquals(View.VISIBLE, posts.getAdapter().getView(0, null, posts).findViewById(R.id.oneForumMsgDateLayout).getVisibility());
        assertEquals(View.GONE, posts.getAdapter().getView(1, null, posts).findViewById(R.id.oneForumMsgDateLayout).getVisibility());
        // The header opens the info page again; back returns through the pages.
        page.findViewById(R.id.AppBarUserName).performClick();
        // The header tap pushes the info page, and back pops it again to return to the feed.
        stub.idle();
        assertTrue(page.elementController.currentFragment() instanceof OneElementInfoFragment);
        page.onBackPressed();
        stub.idle();
        assertTrue(page.elementController.currentFragment() instanceof MarksPage);
        // After recreation the page and its history come back.
        c.recreate();
        // After recreate the controller holds a new activity instance, so page is fetched again.
        // Its history survives too: back leads from the feed to the info page.
        stub.idle();
        page = c.get();
        assertTrue(page.elementController.currentFragment() instanceof MarksPage);
        page.onBackPressed();
        stub.idle();
        assertTrue(page.elementController.currentFragment() instanceof OneElementInfoFragment);
        // A bad element key closes the screen.
        OneElementActivity bad = start(OneElementActivity.class,
                new Intent(main, OneElementActivity.class).putExtra("bundle_param_element", "x")).get();
        // With the key "x" in place of a valid element key, the activity is already finishing once
        // setup returns.
        assertTrue(bad.isFinishing());
    }

    @Test
    public void userPageOpensMessagesAndBackIconReturnsToMainTab() {
        // Opens the user page for category 2 and id 2 with the messages action, so the first
        // fragment shown is MessagesFragment.
        Intent intent = BaseActivity.createPageIntent(main, 2, 2, R.string.action_messages_with_user, 0);
        ActivityController<OtherUserActivity> c = start(OtherUserActivity.class, intent);
        OtherUserActivity page = c.get();
        Fragment messages = page.currentFragment();
        assertTrue(messages instanceof MessagesFragment);
        assertTrue(rows(messages).contains("Отчёт за квартал готов"));
        // The pages submenu opens the user's forum page; its items show there.
        tapMenu(page, 10022, 10015);
        stub.idle();
        // After the submenu tap the visible menu lists 10022, 10020, 10021, 10010 and 10011.
        assertEquals("10022 10020 10021 10010 10011", menuIds(page));
        // After recreation the user's forum page and its history come back.
        c.recreate();
        stub.idle();
        page = c.get();
        assertTrue(page.currentFragment() instanceof MarksPage);
        // Subscribing to the user's forum; the label follows.
        assertEquals("Подписаться на канал", menuTitle(page, 10010));
        // The subscription's label is read before the tap and again after idle: it switches from
        // the subscribe text to the unsubscribe text once the server has answered.
        tapMenu(page, 10010);
        stub.idle();
        assertEquals("Отписаться от канала", menuTitle(page, 10010));
        page.onBackPressed();
        stub.idle();
        // Back from the forum page returns to the messages page.
        assertTrue(page.currentFragment() instanceof MessagesFragment);
        TabLayout tabs = page.findViewById(R.id.activityOtherUserPagerTabLayout);
        tapTab(tabs, "О пользователе");
        stub.idle();
        assertTrue(page.currentFragment() instanceof OneElementInfoFragment);
        // The info tab changes the menu to 10022, 10007, 10020 and 10021.
        assertEquals("10022 10007 10020 10021", menuIds(page));
        page.onBackIconClick();
        Intent back = shadowOf(page).getNextStartedActivity();
        assertEquals(ContactsMainMenuActivity.class.getName(), back.getComponent().getClassName());
        // The back icon starts the main screen with a start_tab_activity extra.
        assertNotNull(back.getStringExtra("start_tab_activity"));
    }

    /** Taps the start of the first row's text of the page's list: the text view with this id. */
    private void tapRowText(Fragment page, int textId) {
        ListView l = (ListView) find(page.getView(), ListView.class);
        TextView body = (TextView) l.getAdapter().getView(0, null, l).findViewById(textId);
        // The view is measured at an exact width of 800 and an unbounded height, then laid out, so
        // it has a text layout to hit-test.
        body.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        body.layout(0, 0, 800, body.getMeasuredHeight());
        float x = body.getTotalPaddingLeft() + 2, y = body.getTotalPaddingTop() + 2;
        body.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up 2 pixels inside the padding land on the first character, as a tap
        // would. The link that starts the text is what receives it.
        body.onTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, x, y, 0));
        stub.idle();
    }

    @Test
    public void linksToTheServiceInAMessageAndAPostOpenTheirElements() throws Exception {
        // A message with a [url] tag is put at index 0, so it becomes the first row. The first
        // post gets an empty subject and a text that is a link under the server's base URL.
        stub.server.list("messages").put(0, new org.json.JSONObject().put("from", 2).put("to", 1).put("time", 1700000000).put("text", "[url]/el/news[/url] читай"));
        stub.server.list("posts").getJSONObject(0).put("subject", "").put("text", stub.server.getBaseUrl() + "el/boris");
        OtherUserActivity user = start(OtherUserActivity.class, BaseActivity.createPageIntent(main, 2, 2, R.string.action_messages_with_user, 0)).get();
        tapRowText(user.currentFragment(), R.id.msgText);
        // The message link opens the element "9:30", and the post link below opens "2:2".
        assertEquals("9:30", shadowOf(user).getNextStartedActivity().getStringExtra("bundle_param_element"));

        OneElementActivity channel = openFromMain(OneElementActivity.class, 9, 30).get();
        tapTab((TabLayout) channel.findViewById(R.id.activityOneElementPagerTabLayout), "Форумы");
        stub.idle();
        tapRowText(channel.elementController.currentFragment(), R.id.oneForumMsgStandardContentTextView);
        assertEquals("2:2", shadowOf(channel).getNextStartedActivity().getStringExtra("bundle_param_element"));
    }

    /** Presses button code of the latest confirm dialog (DialogActivity), after ticking "don't show again" if asked. */
    private void answerDialog(int code, boolean doNotShowAgain) {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Ticking the checkbox before the button press lets the choice be saved along with the
        // answer.
        if (doNotShowAgain) d.findViewById(R.id.globalDialogDoNotShowAgainCheckbox).performClick();
        d.findViewById(code).performClick();
        DialogActivity.closeDialog();
        stub.idle();
    }

    @Test
    public void overflowMenuOfTheServiceAndUserPages() throws Exception {
        // The services are loaded and idled before service 20 of category 5 is opened.
        ServiceRequests.loadServices();
        stub.idle();
        OneElementActivity service = openFromMain(OneElementActivity.class, 5, 20).get();
        // On the info page only the pages submenu shows; its "Канал" opens the feed page.
        assertEquals("10033", menuIds(service));
        // Pressing 10033 and then 10028 in its submenu switches to the feed page, which brings the
        // other menu items.
        tapMenu(service, 10033, 10028);
        stub.idle();
        assertTrue(service.elementController.currentFragment() instanceof MarksPage);
        // Subscription: the label follows the state on the server.
        assertEquals("Удалить сервис", menuTitle(service, 10023));
        tapMenu(service, 10023);
        stub.idle();
        assertEquals("Добавить сервис", menuTitle(service, 10023));
        // After removal, the service's users array on the server no longer contains "1" in its
        // JSON text.
        assertTrue(!stub.server.find("services", "id", 20).getJSONArray("users").toString().contains("1"));
        tapMenu(service, 10023);
        stub.idle();
        assertEquals("Удалить сервис", menuTitle(service, 10023));
        // Track reads (feed page): confirmed once with "don't show again", then switched at once.
        tapMenu(service, 10024);
        // The first switch asks for confirmation. It is answered with code 2 and "don't show
        // again", and the two later taps switch tracking off and back on without a dialog.
        answerDialog(2, true);
        assertTrue(feeds.ReadReceiptSettings.isTrackingReads(5, 20));
        tapMenu(service, 10024);
        stub.idle();
        assertTrue(!feeds.ReadReceiptSettings.isTrackingReads(5, 20));
        tapMenu(service, 10024);
        stub.idle();
        assertTrue(feeds.ReadReceiptSettings.isTrackingReads(5, 20));
        // Mark all read.
        tapMenu(service, 10025);
        // Marking all as read sets user "1"'s unread count for service 20 to 0.
        stub.idle();
        assertEquals(0, stub.server.find("services", "id", 20).getJSONObject("unread").getInt("1"));

        // A user: complaint and black list.
        OtherUserActivity user = start(OtherUserActivity.class, BaseActivity.createPageIntent(main, 2, 3, R.string.action_other_user_info, 0)).get();
        tapMenu(user, 10020);
        // The complaint dialog is an AlertDialog. Its text goes to the server's complaints list
        // when the positive button is pressed.
        androidx.appcompat.app.AlertDialog complaint = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.EditText text = (android.widget.EditText) find(complaint.getWindow().getDecorView(), android.widget.EditText.class);
        text.setText("Спам");
        complaint.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        stub.idle();
        assertEquals("Спам", stub.server.list("complaints").getJSONObject(0).getString("text"));
        assertEquals("Добавить в черный список", menuTitle(user, 10021));
        tapMenu(user, 10021);
        answerDialog(2, false);
        assertEquals("Убрать из черного списка", menuTitle(user, 10021));
        // After the confirm, the label flips to the remove text, and the server's black list for
        // owner 1 contains user 3.
        assertTrue(stub.server.find("blacklists", "owner", 1).getJSONArray("users").toString().contains("3"));
        // Adding a user to the contacts, into a new group.
        OtherUserActivity other = start(OtherUserActivity.class, BaseActivity.createPageIntent(main, 2, 6, R.string.action_other_user_info, 0)).get();
        assertEquals("Добавить в контакты", menuTitle(other, 10007));
        tapMenu(other, 10007);
        // Adding user 6 to the contacts opens a dialog. Choosing the other-group option with the
        // name "Новые" creates that group on the server holding [6].
        android.app.Dialog add = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.RadioButton) add.findViewById(R.id.addToContactsDialogRbOther)).setChecked(true);
        ((android.widget.EditText) add.findViewById(R.id.addToContactsDialogGroupNameEdit)).setText("Новые");
        add.findViewById(R.id.addToContactsDialogBtnOk).performClick();
        stub.idle();
        assertEquals("[6]", stub.server.find("contact_groups", "name", "Новые").getJSONArray("users").toString());
    }

    @Test
    public void channelSubscriptionAndMovingOrRemovingAContact() throws Exception {
        OneElementActivity channel = openFromMain(OneElementActivity.class, 9, 30).get();
        tapMenu(channel, 10033, 10028);
        stub.idle();
        assertEquals("Отписаться от канала", menuTitle(channel, 10023));
        tapMenu(channel, 10023);
        stub.idle();
        assertEquals("Подписаться на канал", menuTitle(channel, 10023));
        // After unsubscribing, channel 30's subscribers are [2,3].
        assertEquals("[2,3]", stub.server.find("channels", "id", 30).getJSONArray("subscribers").toString());
        // A contact (in "Мои контакты") moved to a new group, then removed from the contacts.
        OtherUserActivity user = start(OtherUserActivity.class, BaseActivity.createPageIntent(main, 2, 2, R.string.action_other_user_info, 0)).get();
        assertEquals("Удалить из контактов", menuTitle(user, 10007));
        tapMenu(user, 10007);
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Choosing "move", then the other-group option and a new name moves user 2 out of "Мои
        // контакты" into the new group. That leaves [2] in the new group and [3] in "Мои
        // контакты".
        d.findViewById(R.id.moveFromContactsDialogActionToOtherGroupRb).performClick();
        d.findViewById(R.id.moveFromContactsDialogRbOther).performClick();
        ((android.widget.EditText) d.findViewById(R.id.moveFromContactsDialogGroupNameEdit)).setText("Друзья");
        d.findViewById(R.id.moveFromContactsDialogBtnOk).performClick();
        stub.idle();
        assertEquals("[2]", stub.server.find("contact_groups", "name", "Друзья").getJSONArray("users").toString());
        assertEquals("[3]", stub.server.find("contact_groups", "name", "Мои контакты").getJSONArray("users").toString());
        tapMenu(user, 10007);
        d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Choosing the delete option empties the group, and the menu label goes back to the add
        // text.
        d.findViewById(R.id.moveFromContactsDialogActionDeleteRb).performClick();
        d.findViewById(R.id.moveFromContactsDialogBtnOk).performClick();
        stub.idle();
        assertEquals("[]", stub.server.find("contact_groups", "name", "Друзья").getJSONArray("users").toString());
        assertEquals("Добавить в контакты", menuTitle(user, 10007));
    }

    public static View find(View v, Class<?> cls) {
        // Matches by runtime class, subclasses included, using the same pre-order search as
        // ContactScreensTest.find.
        return ContactScreensTest.find(v, cls::isInstance);
    }

    @Test
    public void savedMarkRefiltersTheMarksPageAndFoldersAreMade() {
        app.db.Database.execute("INSERT INTO marks (MRK_ELEMENT_ID, MRK_ELEMENT_TYPE, MRK_FOLDER_ID, MRK_TEXT) VALUES (?, ?, ?, ?)", 30, 9, 7, "Важно");
        // The mark id is read as the highest increment id, which is the row just inserted for
        // element 30 of type 9 in folder 7.
        int markId = app.db.Database.queryInt("SELECT MAX(MRK_INCREMENT_ID) FROM marks", 0);
        Intent intent = BaseActivity.createPageIntent(main, 9, 30, 0, R.string.action_element_marks);
        OneElementActivity page = start(OneElementActivity.class, intent).get();
        app.marks.OneElementMarksFragment marks = (app.marks.OneElementMarksFragment) page.elementController.currentFragment();
        // Request code 3113 with the edited mark's id makes the marks page refilter to that mark's
        // folder, 7.
        page.onActivityResult(3113, android.app.Activity.RESULT_OK, new Intent().putExtra("mark_edit_increment_id_param", markId));
        stub.idle();
        assertEquals(7, marks.getFolderId());
        // The menu's "create marks folder" asks for the folder's name on this page, not one it has.
        for (String name : new String[]{"Проекты", "проекты"}) {
            // The two names differ only in case. The second is refused with the "name taken"
            // toast, and the table keeps one folder for element 30.
            tapMenu(page, 10026);
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            ((android.widget.EditText) dialog.findViewById(R.id.createFolderNameText)).setText(name);
            dialog.findViewById(R.id.createFolderBtnOk).performClick();
            stub.idle();
        }
        assertEquals("Это имя уже занято", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(1, app.db.Database.queryInt("SELECT COUNT(*) FROM mark_folders WHERE FLD_ELEMENT_ID = ?", 0, 30));
    }

    @Test
    public void theOptionsMenuFollowsThePageATabOpens() {
        BaseActivity.openInfo(main, elements.ElementFactory.create(10, 10));
        OneElementActivity page = start(OneElementActivity.class, shadowOf(main).getNextStartedActivity()).get();
        // On the info page the menu has no 10026. After the marks tab opens, it does, and
        // performIdentifierAction reports the item as handled.
        assertNull(shadowOf(page).getOptionsMenu().findItem(10026));
        tapTab(page.findViewById(R.id.activityOneElementPagerTabLayout), "Пометки");
        stub.idle();
        assertTrue(shadowOf(page).getOptionsMenu().performIdentifierAction(10026, 0));
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.createFolderNameText)).setText("Планы");
        dialog.findViewById(R.id.createFolderBtnOk).performClick();
        stub.idle();
        assertEquals(1, app.db.Database.queryInt("SELECT COUNT(*) FROM mark_folders WHERE FLD_ELEMENT_ID = ?", 0, 10));
    }

    @Test
    public void publicFilesPageBrowsesFoldersAndTakesUploads() throws Exception {
        OtherUserActivity user = start(OtherUserActivity.class, BaseActivity.createPageIntent(main, 2, 2, R.string.action_public_files_with_user, 0)).get();
        Fragment files = user.currentFragment();
        assertTrue(files instanceof app.marks.OtherUserPublicFilesFragment);
        ListView list = files.getView().findViewById(R.id.webdavPublicFilesListView);
        // The root list contains both the file and the folder, and texts doubles as the assertion
        // message.
        assertTrue(texts(list), texts(list).contains("Договор.txt|") && texts(list).contains("Счета/|"));
        // Into a folder and up again.
        list.performItemClick(null, texts(list).startsWith("Договор") ? 1 : 0, 0);
        // The folder's index depends on how the listing is ordered: 1 when the file comes first,
        // else 0.
        stub.idle();
        assertEquals("Счёт 1.txt|", texts(list));
        user.onBackPressed();
        stub.idle();
        // Back steps up out of the folder to the listing that holds the file.
        assertTrue(texts(list).contains("Договор.txt|"));
        // The source popup: the user's own files ("Файлы ...") show the user's folder.
        TabLayout tabs = user.findViewById(R.id.activityOtherUserPagerTabLayout);
        tapTab(tabs, "Общие файлы");
        android.widget.PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup entry is found by its full text and opens the user's own folder.
        View own = ContactScreensTest.find(popup.getContentView(), "Файлы \"Борис Иванов\"");
        own.performClick();
        stub.idle();
        list = user.currentFragment().getView().findViewById(R.id.webdavPublicFilesListView);
        assertEquals("Отпуск.txt|", texts(list));
        // A picked file (result 118) is uploaded into the folder shown.
        java.io.File pick = new java.io.File(user.getCacheDir(), "Новый.txt");
        java.nio.file.Files.write(pick.toPath(), "данные".getBytes("UTF-8"));
        // Request code 118 with a file URI uploads the picked file into the folder on screen. Here
        // that is my/2, where the server stores the file's content under my/2/Новый.txt.
        user.onActivityResult(118, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(pick)));
        stub.idle();
        assertEquals("данные", stub.server.find("webdav_files", "path", "my/2/Новый.txt").getString("content"));
        assertTrue(texts(list).contains("Новый.txt|"));
        // The popup's department entry: the files of the department the contact list names for the user.
        tapTab(tabs, "Общие файлы");
        // The tab is tapped again to reopen the source popup, and the department entry shows that
        // department's files.
        popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ContactScreensTest.find(popup.getContentView(), "Файлы отдела \"Отдел продаж\"").performClick();
        stub.idle();
        assertEquals("План продаж.txt|", texts(user.currentFragment().getView().findViewById(R.id.webdavPublicFilesListView)));
        // On the page of a user of another department, the signed-in user's own department is offered too.
        OtherUserActivity vera = start(OtherUserActivity.class, BaseActivity.createPageIntent(main, 2, 3, R.string.action_public_files_with_user, 0)).get();
        tapTab(vera.findViewById(R.id.activityOtherUserPagerTabLayout), "Общие файлы");
        popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // For a user from another department the popup lists five entries in this order. The
        // signed-in user's own department comes after the shown user's department.
        assertEquals("Общие файлы с \"Вера Смирнова\"|Файлы \"Вера Смирнова\"|Файлы отдела \"Бухгалтерия\"|Файлы отдела \"Отдел продаж\"|Мои файлы|",
                texts(popup.getContentView()));
    }

    @Test
    public void downloadedFilesListTheSavedFiles() throws Exception {
        // The browser from the main screen's menu, on the store's root: common/ -> 10/ -> the file.
        shadowOf(main).clickMenuItem(R.id.main_menu_public_files);
        // The root listing is "my/|common/|". Taps at index 1, 0 and 0, each followed by idle, go
        // from common/ to 10/ and then open the file.
        WebDavPublicFilesActivity browser = start(WebDavPublicFilesActivity.class, shadowOf(main).getNextStartedActivity()).get();
        ListView list = browser.findViewById(R.id.webdavPublicFilesListView);
        assertEquals("my/|common/|", texts(list));
        list.performItemClick(null, 1, 0);
        stub.idle();
        list.performItemClick(null, 0, 0);
        stub.idle();
        list.performItemClick(null, 0, 0);
        stub.idle();
        browser.findViewById(R.id.webdavPublicFilesMenuBtn).performClick();
        WebDavDownloadedFilesActivity downloads = start(WebDavDownloadedFilesActivity.class, shadowOf(browser).getNextStartedActivity()).get();
        // The menu button opens the downloads screen, where the file opened above is listed first.
        // Delete-all shows the empty layout.
        assertTrue(texts(downloads.findViewById(R.id.webdavDownloadedFilesListView)).startsWith("План продаж.txt"));
        downloads.findViewById(R.id.webdavDownloadedFilesDeleteAllFilesLayout).performClick();
        assertEquals(View.VISIBLE, downloads.findViewById(R.id.webdavDownloadedFilesNoItemsLayout).getVisibility());
    }

    @Test
    public void joinDialogOffersTheSubscription() {
        final List<Boolean> confirmed = new ArrayList<>();
        // With the third argument true, the subscription box is shown. OK passes the box's checked
        // state to the callback, which here records true.
        app.animation.TalvovanEntityJoinDialog.showJoinActionDialog(main, "Новости компании", true, false, confirmed::add);
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.CheckBox box = d.findViewById(R.id.talvovanEntityJoinActionSubscriptionCheckBox);
        assertEquals(View.VISIBLE, d.findViewById(R.id.talvovanEntityJoinActionSubscriptionLayout).getVisibility());
        assertEquals("Подписаться на канал", box.getText().toString());
        box.setChecked(true);
        d.findViewById(R.id.talvovanEntityJoinActionDialogBtnOk).performClick();
        assertEquals(List.of(true), confirmed);
        // Leaving without a subscription: no box; cancel tells nothing.
        app.animation.TalvovanEntityJoinDialog.showJoinActionDialog(main, "Новости компании", false, false, confirmed::add);
        // With false the box's layout is GONE. Cancel does not call the callback, so the recorded
        // list still holds one entry.
        d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, d.findViewById(R.id.talvovanEntityJoinActionSubscriptionLayout).getVisibility());
        d.findViewById(R.id.talvovanEntityJoinActionDialogBtnCancel).performClick();
        assertEquals(1, confirmed.size());
    }
}
