/*
 * Exercises the contacts tab of the main screen against the rule's server after a sign-in and a
 * cache load. It covers the group and user lists, row taps that start pages, the hide-offline and
 * expanded-group settings, the notification and reminder rows, and the group and user menus with
 * their dialogs. The helpers read the tab's ExpandableListView adapter directly, and
 * startMainScreen restarts the activity so that settings kept in PreferenceStore can be checked
 * after a restart. Every step that reaches the server is followed by stub.idle, so its reply is
 * applied before the assertions.
 */
package app.marks;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.animation.PreferenceStore;
import app.db.Database;
import app.favorites.FavoriteChecker;
import contacts.ContactItem;
import contacts.ContactsCache;
import elements.ElementFactory;
import ru.talvovan.app_288000005793.ContactScreensTest;
import ru.talvovan.app_288000005793.ContactsMainMenuActivity;
import ru.talvovan.app_288000005793.DialogActivity;
import ru.talvovan.app_288000005793.MarkEditActivity;
import ru.talvovan.app_288000005793.OneElementActivity;
import ru.talvovan.app_288000005793.R;
import ru.talvovan.app_288000005793.TalvovanNotificationsActivity;
import ru.talvovan.app_288000005793.UsersCatalogActivity;
import stubs.StubServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000005793.ContactScreensTest.clickMenu;

/** The contacts tab of the main screen (Анна's contact list on the stand-in) and its menus. */
@RunWith(RobolectricTestRunner.class)
public class ContactListFragmentTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    private ActivityController<ContactsMainMenuActivity> controller;
    private ContactsMainMenuActivity activity;
    private ExpandableListView list;

    /**
     * Every test starts signed in, with the contact cache loaded and idled before the screen
     * starts, so the tab's first display already has the server's groups.
     */
    @Before
    public void openContactsTab() {
        stub.signIn("anna@example.org", "anna-pass");
        ContactsCache.load();
        stub.idle();
        startMainScreen();
    }

    private void startMainScreen() {
        controller = stub.start(ContactsMainMenuActivity.class, null);
        stub.idle();
        activity = controller.get();
        // The list is looked up again on each start, because a restart builds a new fragment and a
        // new view.
        list = tab().getView().findViewById(R.id.contactsListView);
    }

    private ContactListFragment tab() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ContactListFragment) return (ContactListFragment) f;
        }
        // Fails the test when no ContactListFragment is among the activity's fragments.
        throw new AssertionError("no contacts tab");
    }

    private List<String> groupNames() {
        List<String> names = new ArrayList<>();
        ExpandableListAdapter a = list.getExpandableListAdapter();
        for (int i = 0; i < a.getGroupCount(); i++) names.add(((ContactItem) a.getGroup(i)).getName());
        return names;
    }

    private List<String> userNames(int group) {
        List<String> names = new ArrayList<>();
        ExpandableListAdapter a = list.getExpandableListAdapter();
        for (int i = 0; i < a.getChildrenCount(group); i++) names.add(((ContactItem) a.getChild(group, i)).getName());
        return names;
    }

    private View userRow(int group, int child) {
        // Rows are built fresh from the adapter with no convertView, so each call reflects the
        // adapter's current data.
        return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    }

    private View groupRow(int group) {
        return list.getExpandableListAdapter().getGroupView(group, true, null, list);
    }

    private void confirm() {
        // Clicks the view with id 2 in the latest dialog, then closes DialogActivity's dialog and
        // idles so that any request started by the click is answered.
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        DialogActivity.closeDialog();
        stub.idle();
    }

    @Test
    public void contactsTabListsTheServersGroupsAndRowsOpenMessagesAndInfo() {
        // The groups are not in alphabetical order, and a group with no users (position 3) still
        // appears.
        assertEquals(Arrays.asList("Мои контакты", "Коллеги", "Партнёры", "Прочие контакты"), groupNames());
        // Дарья is on Анна's black list, so the tab leaves her out
        assertEquals(Arrays.asList("Борис Иванов", "Вера Смирнова"), userNames(0));
        assertEquals(Arrays.asList(), userNames(3));

        userRow(0, 0).findViewById(R.id.contactListUserInfoLayout).performClick();
        Intent messages = shadowOf(activity).getNextStartedActivity();
        // A tap on a row's info area starts a page for that user with the messages action.
        assertEquals("2:2", messages.getStringExtra("bundle_param_element"));
        assertEquals(activity.getString(R.string.action_messages_with_user), messages.getStringExtra("user_activity"));
        userRow(0, 1).findViewById(R.id.ContactsUserPhoto).performClick();
        // A tap on the second row's photo starts the same kind of page, but with the user-info
        // action.
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals("2:3", info.getStringExtra("bundle_param_element"));
        assertEquals(activity.getString(R.string.action_other_user_info), info.getStringExtra("user_activity"));
    }

    /** A tap on Вера's row opens her page on the messages with her; their list. */
    private android.widget.ListView openVerasMessages() {
        userRow(0, 1).findViewById(R.id.contactListUserInfoLayout).performClick();
        ActivityController<ru.talvovan.app_288000005793.OtherUserActivity> page =
                stub.start(ru.talvovan.app_288000005793.OtherUserActivity.class, shadowOf(activity).getNextStartedActivity());
        stub.idle();
        return (android.widget.ListView) ru.talvovan.app_288000005793.ElementPagesTest.find(
                page.get().currentFragment().getView(), android.widget.ListView.class);
    }

    @Test
    public void aContactsMessagesPageShowsTheMessagesAsBubbles() {
        android.widget.ListView messages = openVerasMessages();
        // Анна's own message to Вера: a bubble on her side, with its text
        app.adapters.MessageItem msg = (app.adapters.MessageItem) messages.getItemAtPosition(0);
        // The first message was sent by the signed-in user, so mine is true.
        assertTrue(msg.mine);
        View bubble = messages.getAdapter().getView(0, null, messages);
        assertTrue(((TextView) bubble.findViewById(R.id.msgText)).getText().toString().startsWith("Когда будет отчёт по бухгалтерии?"));
    }

    @Test
    public void aMessageWithAMarkShowsTheMarksFlagOnItsBubble() {
        android.widget.ListView messages = openVerasMessages();
        app.adapters.MessageItem msg = (app.adapters.MessageItem) messages.getItemAtPosition(0);
        // a red-flagged (4) mark of Вера linked to this message (nothing in the app makes the link: planted)
        int mark = app.favorites.FavoriteChecker.createMark(elements.ElementFactory.create(3, 2, "Вера Смирнова"), "отчёт", 4, 0, null, "", false, null, null, null);
        // The mark row is tied by SQL to the same two identifiers, 7 and 70, that saveFavorite is
        // given next.
        Database.execute("UPDATE marks SET MRK_SER_ID = 7, MRK_NUM_ID = 70 WHERE MRK_INCREMENT_ID = ?", mark);
        // The favourite is saved at the message's forumId and topicId position, which is where the
        // bubble's flag is expected to look.
        app.favorites.FavoriteChecker.saveFavorite(null, 7, 70, true, new logging.Logger.ElementPosition(msg.forumId, msg.topicId), null, "msgs_with_user", null, null);
        View bubble = messages.getAdapter().getView(0, null, messages);
        android.widget.ImageView flag = bubble.findViewById(R.id.msgMarkFlagImgLeft);
        assertEquals(View.VISIBLE, flag.getVisibility());
        android.graphics.drawable.LayerDrawable icon = (android.graphics.drawable.LayerDrawable) flag.getDrawable();
        // The flag's colour is taken from the last layer of its LayerDrawable and compared with
        // the value this test expects for flag 4.
        assertEquals(0xFFE53935, ((android.graphics.drawable.GradientDrawable) icon.getDrawable(icon.getNumberOfLayers() - 1)).getColor().getDefaultColor());
    }

    // a tap on the real item of the main screen's options menu (its check mark as the tab set it)
    private void tapHideOffline() {
        android.view.Menu menu = shadowOf(activity).getOptionsMenu();
        // The item goes through onMenuItemSelected as a real tap would, so the tab's own handler
        // toggles it.
        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.action_hide_offline));
    }

    @Test
    public void hideOfflineHidesOfflineUsersAndIsRemembered() {
        tapHideOffline();
        assertEquals(Arrays.asList("Борис Иванов"), userNames(0));
        // The choice is saved under contact_list_settings, and the restart below shows the filter
        // applied again from that saved value.
        assertTrue(PreferenceStore.getBoolean("contact_list_settings", "hide_offline_contacts", false, true));

        startMainScreen();
        assertEquals(Arrays.asList("Борис Иванов"), userNames(0));
        tapHideOffline();
        // A second tap turns the filter off, and the hidden user comes back.
        assertEquals(Arrays.asList("Борис Иванов", "Вера Смирнова"), userNames(0));
    }

    @Test
    public void expandedGroupsAreRememberedAcrossRestarts() {
        list.collapseGroup(1);
        // Closing the activity writes the expansion state as |key=flag| entries, and only the
        // collapsed group's entry is false.
        stub.close(controller);
        assertEquals("|2=false||3=true||1=true|",
                PreferenceStore.getString("ini_section_contacts", "ini_expanded_groups_value", "", true));

        startMainScreen();
        // After the restart, position 1 is collapsed again while positions 0 and 2 are open, as
        // read back from that string.
        assertTrue(list.isGroupExpanded(0));
        assertFalse(list.isGroupExpanded(1));
        assertTrue(list.isGroupExpanded(2));
    }

    @Test
    public void notificationsRowOpensTheServicesNotificationsAndAlarmRowTheMarksTab() {
        ContentValues mark = new ContentValues();
        mark.put("MRK_ELEMENT_ID", 2);
        mark.put("MRK_ELEMENT_TYPE", 2);
        // The reminder time, in seconds, is a minute in the past, so the mark counts as due in the
        // alarm row.
        mark.put("MRK_REMINDER", System.currentTimeMillis() / 1000 - 60);
        Database.insert("marks", mark);
        // The screen is restarted so that the tab reads the inserted row.
        startMainScreen();
        View root = tab().getView();

        assertEquals(View.VISIBLE, root.findViewById(R.id.contactlistTalvovanNotificationsLayout).getVisibility());
        // Анна's notifications on the service: one unread, one read
        assertEquals("Пароль действует ещё 3 дня", ((TextView) root.findViewById(R.id.contactlistTalvovanNotificationsCaption)).getText().toString());
        assertEquals("1", ((TextView) root.findViewById(R.id.contactlistTalvovanNotificationsCountText)).getText().toString());
        root.findViewById(R.id.contactlistTalvovanNotificationsLayout).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(TalvovanNotificationsActivity.class.getName(), opened.getComponent().getClassName());
        // The row opens the notifications screen with a type and a positive notification id.
        assertEquals("Важные", opened.getStringExtra("talvovan_notification_type"));
        assertTrue(opened.getIntExtra("talvovan_notification_id", -1) > 0);
        TalvovanNotificationsActivity screen = stub.start(TalvovanNotificationsActivity.class, opened).get();
        ViewPager2 pages = screen.findViewById(R.id.talvovanNotificationsViewPager);
        assertEquals(1, pages.getAdapter().getItemCount());
        ((TabLayout) screen.findViewById(R.id.talvovanNotificationsTabLayout)).getTabAt(1).select();
        // Switching to the second tab changes the pager's item count from one to two.
        assertEquals(2, pages.getAdapter().getItemCount());

        assertEquals(View.VISIBLE, root.findViewById(R.id.contactlistAlarmsLayout).getVisibility());
        assertEquals("1", ((TextView) root.findViewById(R.id.contactlistAlarmAnimationCountText)).getText().toString());
        root.findViewById(R.id.contactlistAlarmsLayout).performClick();
        // the main screen is on top (single top): the intent comes back to it and switches the tab
        controller.newIntent(shadowOf(activity).getNextStartedActivity());
        assertEquals(ContactsMainMenuActivity.TAB_ALL_MARKS, activity.getCurrentTab());
    }

    @Test
    public void aDueReminderIsNotifiedOpensItsMarkAndCountsInTheAlarmRow() throws InterruptedException {
        // The reminder is set one second ahead, so it is scheduled rather than already due.
        int due = (int) (System.currentTimeMillis() / 1000) + 1;
        int id = FavoriteChecker.createMark(ElementFactory.create(2, 2), "позвонить Борису", 0, due, null, "", false, null, null, null);
        View root = tab().getView();
        // Nothing is due yet, so the alarm row is gone.
        assertEquals(View.GONE, root.findViewById(R.id.contactlistAlarmsLayout).getVisibility());

        while (System.currentTimeMillis() < due * 1000L) Thread.sleep(20);
        // The loop above waits out the due second on the real clock; only then is the scheduled
        // alarm fired by hand.
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        stub.idle();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fired alarm posts a notification with the mark's text, and its content intent opens
        // MarkEditActivity for that mark's id.
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("позвонить Борису", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MarkEditActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(id, open.getIntExtra("mark_increment_id", -1));
        // The tab already on screen shows the alarm row without a restart.
        assertEquals(View.VISIBLE, root.findViewById(R.id.contactlistAlarmsLayout).getVisibility());
        assertEquals("1", ((TextView) root.findViewById(R.id.contactlistAlarmAnimationCountText)).getText().toString());
    }

    @Test
    public void aNewSignInShowsTheNewUsersList() {
        // Signing in as another user while the screen is open replaces the list without restarting
        // the activity.
        stub.signIn("boris@example.org", "boris-pass");
        stub.idle();
        // Борис has no contact groups; his own notifications show
        assertEquals(Arrays.asList(), groupNames());
        assertEquals("Отпуск с понедельника согласован", ((TextView) tab().getView().findViewById(R.id.contactlistTalvovanNotificationsCaption)).getText().toString());
    }

    @Test
    public void longPressShowsThePublicNoteOnlyForAUserWithOne() {
        // performLongClick returns false for the second user, who has no public note, and no
        // dialog appears.
        assertFalse(userRow(0, 1).findViewById(R.id.ContactsUserName).performLongClick());
        assertNull(ShadowDialog.getLatestDialog());

        assertTrue(userRow(0, 0).findViewById(R.id.ContactsUserName).performLongClick());
        Dialog note = ShadowDialog.getLatestDialog();
        // The first user has a public note, so the dialog shows the caption and the note text, and
        // it closes on OK.
        assertEquals("Публичная заметка", ((TextView) note.findViewById(R.id.liveMsgToastCaptionText)).getText().toString());
        assertEquals("В отпуске до понедельника", ((TextView) note.findViewById(R.id.liveMsgToastText)).getText().toString());
        note.findViewById(R.id.liveMsgToastBtnOk).performClick();
        assertFalse(note.isShowing());
    }

    @Test
    public void groupMenuMovesRenamesDeletesAfterConfirmingAndOpensTheCatalogue() {
        // Коллеги is linked to the department "Отдел продаж": its entries open the department's pages
        groupRow(1).findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout).performClick();
        clickMenu("Информация о Отдел продаж");
        // This group is tied to a department, so the menu's info entry starts that department's
        // page.
        assertEquals("10:10", shadowOf(activity).getNextStartedActivity().getStringExtra("bundle_param_element"));

        groupRow(1).findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout).performClick();
        clickMenu("Переместить группу");
        // Ниже moves the group one place down, and the new order shows after idling.
        clickMenu("Ниже");
        stub.idle();
        assertEquals(Arrays.asList("Мои контакты", "Партнёры", "Коллеги", "Прочие контакты"), groupNames());

        groupRow(1).findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout).performClick();
        clickMenu("Переименовать группу");
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.createFolderNameText)).setText("Коллеги ");
        rename.findViewById(R.id.createFolderBtnOk).performClick();
        assertEquals("Это название уже занято", ShadowToast.getTextOfLatestToast());
        ((EditText) rename.findViewById(R.id.createFolderNameText)).setText("Клиенты");
        rename.findViewById(R.id.createFolderBtnOk).performClick();
        stub.idle();
        // The new name is sent to the server and shows at position 1 after idling.
        assertEquals("Клиенты", groupNames().get(1));

        groupRow(1).findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout).performClick();
        clickMenu("Удалить группу");
        // Deletion goes through the confirm dialog, and the group leaves the list only after
        // confirming.
        confirm();
        assertEquals(Arrays.asList("Мои контакты", "Коллеги", "Прочие контакты"), groupNames());

        groupRow(1).findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout).performClick();
        clickMenu("Справочник и добавление контактов");
        assertEquals(UsersCatalogActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** The element page this entry of the group's menu opens. */
    private OneElementActivity pageFromGroupMenu(int group, String entry) {
        groupRow(group).findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout).performClick();
        clickMenu(entry);
        // The menu's intent is replayed into a OneElementActivity and idled, so its fragment has
        // loaded from the server.
        OneElementActivity page = stub.start(OneElementActivity.class, shadowOf(activity).getNextStartedActivity()).get();
        stub.idle();
        return page;
    }

    @Test
    public void groupMenuFilesAndChannelEntriesOpenTheGroupsElementPages() throws Exception {
        OneElementActivity page = pageFromGroupMenu(1, "Файлы Отдел продаж");
        View files = page.elementController.currentFragment().getView();
        assertTrue(ContactScreensTest.find(files, "Файлы отдела \"Отдел продаж\"") != null);
        assertTrue(ContactScreensTest.find(files, "План продаж.txt") != null);

        page = pageFromGroupMenu(1, "Канал Отдел продаж");
        assertTrue(page.elementController.currentFragment() instanceof marks.MarksPage);
        // the feed's menu subscribes to the department's feed
        ru.talvovan.app_288000005793.ElementPagesTest.tapMenu(page, 10023);
        stub.idle();
        assertEquals("[1]", stub.server.find("groups", "id", 10).getJSONArray("subscribers").toString());

        // Партнёры belongs to the organisation Ромашка: its files and its feed
        page = pageFromGroupMenu(2, "Файлы Ромашка");
        files = page.elementController.currentFragment().getView();
        assertTrue(ContactScreensTest.find(files, "Файлы организации \"Ромашка\"") != null);
        page = pageFromGroupMenu(2, "Канал Ромашка");
        assertTrue(page.elementController.currentFragment() instanceof marks.MarksPage);
    }

    @Test
    public void groupMenuAddsAContactPickedInTheCatalogue() {
        groupRow(2).findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout).performClick();
        clickMenu("Добавить контакт в группу");
        UsersCatalogActivity catalog = stub.start(UsersCatalogActivity.class, shadowOf(activity).getNextStartedActivity()).get();
        stub.idle();
        ExpandableListView found = catalog.findViewById(R.id.usersCatalogAvailableUsersListView);
        // Child 2 of the catalogue's first group is the user to add.
        View egor = found.getExpandableListAdapter().getChildView(0, 2, false, null, found);
        assertEquals("Егор Волков", ((TextView) egor.findViewById(R.id.ContactsUserName)).getText().toString());
        // Tapping the user's in-contacts status area starts the add flow.
        egor.findViewById(R.id.ContactsUserInContactsStatusLayout).performClick();
        stub.idle();
        // the add dialog has the group of the menu chosen
        Dialog add = ShadowDialog.getLatestDialog();
        add.findViewById(R.id.addToContactsDialogBtnOk).performClick();
        stub.idle();
        // After OK and idling, the group at position 2 holds only the added user.
        assertEquals(Arrays.asList("Егор Волков"), userNames(2));
    }

    @Test
    public void userMenuRemovesAfterConfirmingAndAFailedRemovalShowsItsToast() {
        userRow(0, 0).findViewById(R.id.ContactsUserMenuImgBtnLayout).performClick();
        clickMenu("Форум пользователя");
        Intent forum = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.action_forum_with_user), forum.getStringExtra("user_activity"));

        View menu = userRow(0, 1).findViewById(R.id.ContactsUserMenuImgBtnLayout);
        // The menu button's tag carries the row's identifiers as a string.
        assertEquals("3;0", menu.getTag());
        menu.performClick();
        clickMenu("Удалить из контактов");
        // meanwhile Вера leaves the list on the server, so the removal fails there
        stub.server.find("contact_groups", "id", 0).optJSONArray("users").remove(1);
        confirm();
        // The failed removal is reported with this toast.
        assertEquals("Контакт не удален", ShadowToast.getTextOfLatestToast());

        userRow(0, 0).findViewById(R.id.ContactsUserMenuImgBtnLayout).performClick();
        clickMenu("Удалить из контактов");
        confirm();
        // After this confirmed removal, group 0 is empty, so the user already dropped on the
        // server is gone from the list too.
        assertEquals(Arrays.asList(), userNames(0));
    }

    @Test
    public void moveDialogRefusesATakenNameAndMovesToANewGroup() {
        userRow(0, 0).findViewById(R.id.ContactsUserMenuImgBtnLayout).performClick();
        clickMenu("Переместить в другую группу");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Choosing the move-to-another-group action first and then Other makes the dialog use the
        // typed group name.
        dialog.findViewById(R.id.moveFromContactsDialogActionToOtherGroupRb).performClick();
        ((RadioButton) dialog.findViewById(R.id.moveFromContactsDialogRbOther)).setChecked(true);
        EditText name = dialog.findViewById(R.id.moveFromContactsDialogGroupNameEdit);
        name.setText("Партнёры");
        dialog.findViewById(R.id.moveFromContactsDialogBtnOk).performClick();
        // A name equal to an existing group is refused with a toast, and the dialog stays open.
        assertEquals("Это название уже занято", ShadowToast.getTextOfLatestToast());
        name.setText("Друзья");
        dialog.findViewById(R.id.moveFromContactsDialogBtnOk).performClick();
        stub.idle();
        assertEquals(Arrays.asList("Вера Смирнова"), userNames(0));
        // The new group appears at position 4, holding only the moved user, who has left group 0.
        assertEquals("Друзья", groupNames().get(4));
        assertEquals(Arrays.asList("Борис Иванов"), userNames(4));
    }
}
