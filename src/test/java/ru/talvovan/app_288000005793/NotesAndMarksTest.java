/*
 * Robolectric tests that drive the notes list, the single-note editor, note history, the reminder
 * and attention-mark editors, the all-marks list and the notifications pager. Tests that need the
 * server sign in and start screens through the `stub` rule, which also idles so replies are
 * handled before assertions. The other tests seed rows with `Database.execute` or
 * `AttentionSettings` and build activities directly with Robolectric. A screen that launches
 * another is checked through `started`, and the intent it returns starts the next activity, so
 * each step depends on the intent queued by the one before.
 */
package ru.talvovan.app_288000005793;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.db.Database;
import attention.AttentionSettings;
import core.MessageCodes;
import stubs.StubServerRule;

/** Notes, note history, reminder and attention editors, all marks, notifications. */
@RunWith(RobolectricTestRunner.class)
public class NotesAndMarksTest {

    /**
     * JUnit makes a new test object for each test method, so each test gets its own rule instance;
     * sign-in, activity start, idling and the server's data all go through it.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * Inserts one note row with empty subtype, flag 0 and alarm 0, and a creation time 50 seconds
     * before `modified`; for example, modified 1700000000 gives created 1699999950. Tests later
     * compare the shown modification time against `date(modified)`.
     */
    private static void note(int id, String desktop, String name, String format, String text, int modified) {
        Database.execute("INSERT INTO notes (id, desktop, name, format, subtype, text, flag, alarm, created, modified) "
                + "VALUES (?, ?, ?, ?, '', ?, 0, 0, ?, ?)", id, desktop, name, format, text, modified - 50, modified);
    }

    /**
     * Takes the next started intent off the shadow's queue, so each call consumes one launch and a
     * second call sees the following one. It also asserts that the intent targets the expected
     * class by its full name.
     */
    private static Intent started(BaseActivity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Epoch seconds are multiplied by 1000 to get the milliseconds `Date` expects. The pattern
     * uses the JVM's default locale and time zone, so the expected text follows the same defaults
     * the test runs under.
     */
    private static String date(long seconds) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(seconds * 1000L));
    }

    /**
     * Builds an explicit intent on the Robolectric application with one int extra; callers chain
     * `putExtra` when a screen needs a second key.
     */
    private static Intent extra(Class<?> cls, String key, int value) {
        return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra(key, value);
    }

    /**
     * Goes the way a user does: main menu, then the notes item. It checks that the click launched
     * `NotesActivity` and starts that intent. The final idle lets the server's list reply land
     * before callers read the list, and calling it again later reloads the list.
     */
    private NotesActivity openNotes() {
        ContactsMainMenuActivity main = stub.start(ContactsMainMenuActivity.class, null).get();
        shadowOf(main).clickMenuItem(R.id.main_menu_notes);
        NotesActivity notes = stub.start(NotesActivity.class, started(main, NotesActivity.class)).get();
        stub.idle();
        return notes;
    }

    @Test
    public void notesListShowsTheUsersNotesFromTheServiceAndOpensThemByFormat() throws Exception {
        // The notes below come from this account's data on the rule's server; a different account
        // is used later to show the list is per user.
        stub.signIn("anna@example.org", "anna-pass");
        NotesActivity notes = openNotes();

        ListView list = (ListView) notes.findViewById(R.id.notesDesktopListView);
        // The first desktop holds three notes; row 0 is the text note, row 1 a note opened in a
        // browser, and row 2 a format the app refuses.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Покупки (текст)", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        assertEquals(101, started(notes, OneNoteActivity.class).getIntExtra("note_id", -1));
        // A note of this format is not opened in-app; it becomes an `ACTION_VIEW` intent whose URL
        // points at the server's page for note 102.
        shadowOf(list).performItemClick(1);
        Intent view = shadowOf(notes).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(stub.server.getBaseUrl() + "notes/102", view.getDataString());
        // Fetching the URL from the server confirms the link resolves to real page content, not
        // just a well-formed string.
        try (InputStream page = new URL(view.getDataString()).openStream()) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("Страница отдела продаж"));
        }
        shadowOf(list).performItemClick(2);
        // The third note's format has no handler, so a toast is the only result and no activity is
        // queued.
        assertEquals("Формат рисунок не поддерживается", ShadowToast.getTextOfLatestToast());

        // the "Работа" desktop: its first page is note 102, not note 0
        ((LinearLayout) notes.findViewById(R.id.noteDesktopsTabsLayout)).getChildAt(2).performClick();
        // Switching to the third tab child reloads the same list view with that desktop's two
        // notes.
        assertEquals(2, list.getAdapter().getCount());
        ((TabHost) notes.findViewById(R.id.notesTabHost)).setCurrentTab(1);
        ViewPager2 pager = (ViewPager2) notes.findViewById(R.id.sectorsViewPager);
        // The dots layout holds one child per pager page; two are expected here.
        assertEquals(2, ((LinearLayout) notes.findViewById(R.id.notesDesktopDotsLayout)).getChildCount());
        // The pager lays out its `RecyclerView` only after the main looper runs; without this idle
        // `findViewHolderForAdapterPosition(0)` would find no holder.
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(0).itemView.performClick();
        // The first page's first cell on this desktop is note 102, so the cell click must map page
        // positions to note ids per desktop.
        assertEquals(102, started(notes, OneNoteActivity.class).getIntExtra("note_id", -1));
    }

    @Test
    public void aNoteEditedHereKeepsItsChangeWhenTheListLoadsAgain() {
        // Checks that an edit saved on closing the editor is not overwritten when the list is
        // fetched from the server again.
        stub.signIn("anna@example.org", "anna-pass");
        NotesActivity notes = openNotes();
        shadowOf((ListView) notes.findViewById(R.id.notesDesktopListView)).performItemClick(0);
        ActivityController<OneNoteActivity> edit = stub.start(OneNoteActivity.class, started(notes, OneNoteActivity.class));
        assertEquals("молоко, хлеб", ((EditText) edit.get().findViewById(R.id.oneNoteViewText)).getText().toString());
        ((EditText) edit.get().findViewById(R.id.oneNoteViewText)).setText("молоко, хлеб, сыр");
        ((Spinner) edit.get().findViewById(R.id.activityOneNoteFlagSpinner)).setSelection(0);
        // Idling lets the spinner's selection callback run before `close` drives the editor
        // through its lifecycle end, where the changes are saved.
        stub.idle();
        stub.close(edit);

        // Opening the list again refetches from the server; the reopened note must still show the
        // local text and the no-flag state.
        notes = openNotes();
        shadowOf((ListView) notes.findViewById(R.id.notesDesktopListView)).performItemClick(0);
        OneNoteActivity one = stub.start(OneNoteActivity.class, started(notes, OneNoteActivity.class)).get();
        assertEquals("молоко, хлеб, сыр", ((EditText) one.findViewById(R.id.oneNoteViewText)).getText().toString());
        assertEquals("Без флага", ((TextView) one.findViewById(R.id.oneNoteActivityFlagText)).getText().toString());
        // Saving the edited note puts exactly one earlier version of note 101 into
        // `notes_archive`.
        assertEquals(1, Database.queryInt("SELECT COUNT(*) FROM notes_archive WHERE note_id = ?", 0, 101));

        // another user signed in sees their own notes only
        stub.signIn("boris@example.org", "boris-pass");
        // After switching accounts the list holds that account's three notes, not the ones edited
        // above.
        notes = openNotes();
        assertEquals(3, ((ListView) notes.findViewById(R.id.notesDesktopListView)).getAdapter().getCount());
    }

    @Test
    public void aNoteBeingTypedKeepsItsTextWhenTheListsAnswerArrives() {
        // The editor stays open while the list is fetched again, covering a reply that arrives
        // mid-typing.
        stub.signIn("anna@example.org", "anna-pass");
        NotesActivity notes = openNotes();
        shadowOf((ListView) notes.findViewById(R.id.notesDesktopListView)).performItemClick(0);
        OneNoteActivity one = stub.start(OneNoteActivity.class, started(notes, OneNoteActivity.class)).get();
        ((EditText) one.findViewById(R.id.oneNoteViewText)).setText("молоко, хлеб, сыр");
        // The returned `NotesActivity` is not needed; only its load, and the server reply it
        // applies, matter here.
        openNotes();
        assertEquals("молоко, хлеб, сыр", ((EditText) one.findViewById(R.id.oneNoteViewText)).getText().toString());
        // The stored row for note 101 already holds the typed text, so the list's reply did not
        // replace it with the server's older text.
        assertEquals(1, Database.queryInt("SELECT COUNT(*) FROM notes WHERE id = ? AND text = ?", 0, 101, "молоко, хлеб, сыр"));
    }

    @Test
    public void oneNoteEditsFlagReminderAndOpensHistory() {
        // Works on a local row only, with no sign-in; modified 1700000000 drives the shown
        // "modified" line.
        note(111, "Дом", "Покупки", "text", "молоко", 1700000000);
        // `setup()` runs create, start and resume, so the views are filled from the row for note
        // 111.
        ActivityController<OneNoteActivity> controller =
                Robolectric.buildActivity(OneNoteActivity.class, extra(OneNoteActivity.class, "note_id", 111)).setup();
        OneNoteActivity one = controller.get();
        EditText text = (EditText) one.findViewById(R.id.oneNoteViewText);
        assertEquals("молоко", text.getText().toString());
        assertEquals("Изменена: " + date(1700000000), ((TextView) one.findViewById(R.id.oneNoteDateModifiedText)).getText().toString());

        ((Spinner) one.findViewById(R.id.activityOneNoteFlagSpinner)).setSelection(1);
        ((Spinner) one.findViewById(R.id.activityOneNoteAlarmSpinner)).setSelection(2);
        // Spinner selection listeners are posted to the main looper; idling runs them so the flag
        // label and alarm layout update.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Красный", ((TextView) one.findViewById(R.id.oneNoteActivityFlagText)).getText().toString());
        // Choosing an alarm option shows the cancel-alarm layout, which stays hidden while no
        // alarm is set.
        assertEquals(View.VISIBLE, one.findViewById(R.id.oneNoteActivityCancelAlarmLay).getVisibility());
        text.setText("молоко, хлеб");
        // Pausing and stopping is what writes the text, flag and alarm back to the database; the
        // assertions below read the saved row.
        controller.pause().stop();

        Cursor c = Database.query("SELECT text, flag, alarm FROM notes WHERE id = ?", 111);
        c.moveToFirst();
        assertEquals("молоко, хлеб", c.getString(0));
        assertEquals(1, c.getInt(1));
        // The alarm column is in seconds, so it is scaled to milliseconds and must lie after the
        // current time.
        assertTrue(c.getLong(2) * 1000L > System.currentTimeMillis());
        c.close();
        // The save archived the previous version once, giving one history row for note 111.
        assertEquals(1, Database.queryInt("SELECT COUNT(*) FROM notes_archive WHERE note_id = ?", 0, 111));

        shadowOf(one).clickMenuItem(R.id.action_one_note_archive);
        // The history menu item passes the same note id on to `NoteArchiveActivity`.
        assertEquals(111, started(one, NoteArchiveActivity.class).getIntExtra("note_id", -1));
    }

    @Test
    public void noteHistoryShowsVersionsThatExpand() {
        // The note plus two archived versions at 1600000000 and 1500000000; the list shows the two
        // archived ones.
        note(121, "Дом", "Покупки", "text", "молоко, хлеб", 1700000000);
        Database.execute("INSERT INTO notes_archive (modified, note_id, format, subtype, flag, name, alarm, text) "
                + "VALUES (?, ?, 'text', '', 0, ?, 0, ?)", 1600000000, 121, "Покупки", "молоко");
        Database.execute("INSERT INTO notes_archive (modified, note_id, format, subtype, flag, name, alarm, text) "
                + "VALUES (?, ?, 'text', '', 0, ?, 0, ?)", 1500000000, 121, "Список", "");
        org.robolectric.android.controller.ActivityController<NoteArchiveActivity> screen = Robolectric.buildActivity(NoteArchiveActivity.class,
                extra(NoteArchiveActivity.class, "note_id", 121)).setup();
        NoteArchiveActivity archive = screen.get();
        ListView list = (ListView) archive.findViewById(R.id.noteArchiveListView);
        assertEquals(2, list.getAdapter().getCount());

        // Position 1 is the version from 1500000000, so the list is ordered newest first.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(date(1500000000), ((TextView) row.findViewById(R.id.noteArchiveItemDate)).getText().toString());
        assertEquals("Имя: Список", ((TextView) row.findViewById(R.id.noteArchiveItemCaption)).getText().toString());
        // An empty archived text is shown as a placeholder rather than a blank line.
        assertEquals("Текст: <не задан>", ((TextView) row.findViewById(R.id.noteArchiveItemText)).getText().toString());
        View content = row.findViewById(R.id.noteArchiveItemContentLayout);
        // Each row starts collapsed; the drop button toggles its content layout to visible.
        assertEquals(View.GONE, content.getVisibility());
        row.findViewById(R.id.noteArchiveItemDropBtn).performClick();
        assertEquals(View.VISIBLE, content.getVisibility());

        // Another note's history opened meanwhile leaves this one's in place when it is recreated.
        Robolectric.buildActivity(NoteArchiveActivity.class, extra(NoteArchiveActivity.class, "note_id", 111)).setup();
        screen.recreate();
        // After recreation the screen still lists note 121's two versions, not the other note's.
        assertEquals(2, ((ListView) screen.get().findViewById(R.id.noteArchiveListView)).getAdapter().getCount());
    }

    /**
     * Category 2, object 5; each call builds a fresh screen, so the second call shows what the
     * first one saved.
     */
    private static OneReminderActivity reminder() {
        Intent intent = extra(OneReminderActivity.class, "objectCatID", 2).putExtra("objectID", 5);
        return Robolectric.buildActivity(OneReminderActivity.class, intent).setup().get();
    }

    /**
     * `DatePickerDialog.updateDate` takes a 0-based month, so 0 with day 15 means 15 January,
     * shown later as "15.01.<year>".
     */
    private static void pickDate(OneReminderActivity activity, int year) {
        activity.findViewById(R.id.oneReminderSetDateBtn).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, 0, 15);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reminderIsSavedShownAgainAndDeleted() {
        // Next year keeps the picked 15 January in the future whatever today's date is.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        OneReminderActivity edit = reminder();
        // A reminder that is not yet saved has no delete button.
        assertEquals(View.GONE, edit.findViewById(R.id.oneReminderBtnDelete).getVisibility());
        edit.findViewById(R.id.oneReminderSetTimeBtn).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pickDate(edit, year);
        ((EditText) edit.findViewById(R.id.oneReminderText)).setText("позвонить");
        edit.findViewById(R.id.oneReminderBtnSave).performClick();
        // A valid future time saves the reminder and closes the editor.
        assertTrue(edit.isFinishing());

        OneReminderActivity shown = reminder();
        assertEquals("10:30", ((TextView) shown.findViewById(R.id.oneReminderTimeText)).getText().toString());
        assertEquals("15.01." + year, ((TextView) shown.findViewById(R.id.oneReminderDateText)).getText().toString());
        assertEquals("позвонить", ((EditText) shown.findViewById(R.id.oneReminderText)).getText().toString());
        // Three years before next year is always in the past, so this save is refused with a toast
        // and the screen stays open.
        pickDate(shown, year - 3);
        shown.findViewById(R.id.oneReminderBtnSave).performClick();
        assertFalse(shown.isFinishing());
        assertEquals("Время напоминания уже прошло", ShadowToast.getTextOfLatestToast());
        shown.findViewById(R.id.oneReminderBtnDelete).performClick();
        assertTrue(shown.isFinishing());
        // Deleting leaves an empty stored value under key "5" for type code(3, 36), the same
        // object id the intent carried.
        assertEquals("", AttentionSettings.forType(MessageCodes.code(3, 36)).getValue("5", ""));
    }

    private static OneAttOnActivity attention() {
        // Subtype 37 with object 7 matches the `code(3, 37)` settings entry under key "7" that the
        // tests seed and read.
        Intent intent = extra(OneAttOnActivity.class, "oosubtype", 37).putExtra("objectID", 7);
        return Robolectric.buildActivity(OneAttOnActivity.class, intent).setup().get();
    }

    @Test
    public void attentionMarkLoadsSetsAndCancels() {
        AttentionSettings.Entry marks = AttentionSettings.forType(MessageCodes.code(3, 37));
        // The stored value is a level, a semicolon and URL-encoded text; level 2 checks the
        // Important radio and "a%20b" shows as "a b".
        marks.setValue("7", "2;a%20b");
        OneAttOnActivity edit = attention();
        assertTrue(((RadioButton) edit.findViewById(R.id.oneAttOnActRadioBtnImportant)).isChecked());
        assertEquals("a b", ((EditText) edit.findViewById(R.id.oneAttOnActText)).getText().toString());
        // Clicking the simple image selects level 1, so setting stores "1;c%20d".
        edit.findViewById(R.id.oneAttOnActSimpleImg).performClick();
        ((EditText) edit.findViewById(R.id.oneAttOnActText)).setText("c d");
        edit.findViewById(R.id.oneAttOnActBtnSet).performClick();
        assertTrue(edit.isFinishing());
        assertEquals("1;c%20d", marks.getValue("7", ""));

        // A fresh screen loads level 1 from storage; choosing another level and cancelling must
        // not write it.
        OneAttOnActivity cancel = attention();
        ((RadioButton) cancel.findViewById(R.id.oneAttOnActRadioBtnDoNotForget)).setChecked(true);
        cancel.findViewById(R.id.oneAttOnActBtnCancel).performClick();
        assertTrue(cancel.isFinishing());
        assertEquals("1;c%20d", marks.getValue("7", ""));
    }

    @Test
    public void allMarksFilterSearchAndOpen() {
        AttentionSettings.Entry marks = AttentionSettings.forType(MessageCodes.code(3, 37));
        // Three marks, two of them at level 2, plus a reminder time of 1900000000 seconds for key
        // "9" only.
        marks.setValue("7", "2;a");
        marks.setValue("8", "1;b");
        marks.setValue("9", "2;ab");
        AttentionSettings.forType(MessageCodes.code(3, 36)).setValue("9", "1900000000");
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.main_menu_all_marks);
        AttentionOnActivity all = Robolectric.buildActivity(AttentionOnActivity.class, started(main, AttentionOnActivity.class)).setup().get();
        ListView list = (ListView) all.findViewById(R.id.otherUserMarksListView);
        // All three marks are listed before any filter applies.
        assertEquals(3, list.getAdapter().getCount());

        ((Spinner) all.findViewById(R.id.otherUserMarksColorFilter)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getCount());
        ((Spinner) all.findViewById(R.id.otherUserMarksReminderFilter)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        ((Spinner) all.findViewById(R.id.otherUserMarksColorFilter)).setSelection(0);
        ((Spinner) all.findViewById(R.id.otherUserMarksReminderFilter)).setSelection(0);
        // Both filters go back to position 0 so the search below sees all three marks again.
        shadowOf(Looper.getMainLooper()).idle();

        ((EditText) all.findViewById(R.id.otherUserMarksSearchText)).setText("b");
        // "b" matches the texts "b" and "ab", so there are two hits and the first is current; the
        // next button moves to the second.
        assertEquals("1 из 2", ((TextView) all.findViewById(R.id.otherUserMarksSearchNavigationText)).getText().toString());
        all.findViewById(R.id.otherUserMarksSearchNavigationNextBtn).performClick();
        assertEquals("2 из 2", ((TextView) all.findViewById(R.id.otherUserMarksSearchNavigationText)).getText().toString());

        shadowOf(list).performItemClick(1);
        // Row 1 after the filters are reset is mark "8", and opening it passes the element as
        // "2:8".
        assertEquals("2:8", shadowOf(all).getNextStartedActivity().getStringExtra("bundle_param_element"));
    }

    @Test
    public void notificationsPageBackAndSurviveRecreation() {
        // Four notifications of type 'mark' for element "2:5"; the fourth has status 0, the others
        // 1.
        for (int i = 1; i <= 4; i++) {
            Database.execute("INSERT INTO notifications (NTF_KEY, NTF_TYPE, NTF_ELEMENT, NTF_STATUS, NTF_TITLE, NTF_TEXT) "
                    + "VALUES (?, 'mark', '2:5', ?, ?, ?)", "n" + i, i == 4 ? 0 : 1, "Уведомление " + i, "текст " + i);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TalvovanNotificationsActivity.class)
                .putExtra("talvovan_notification_type", "Важные");
        ActivityController<TalvovanNotificationsActivity> controller =
                Robolectric.buildActivity(TalvovanNotificationsActivity.class, intent).setup();
        ViewPager2 pager = (ViewPager2) controller.get().findViewById(R.id.talvovanNotificationsViewPager);
        // The pager holds three pages for this notification type.
        assertEquals(3, pager.getAdapter().getItemCount());
        // Visiting pages 0, then 2, then 1 builds a history that back presses walk in reverse.
        pager.setCurrentItem(2, false);
        pager.setCurrentItem(1, false);

        // Recreation must restore both the current page and the visit history, not only the
        // selected tab.
        controller.recreate();
        TalvovanNotificationsActivity screen = controller.get();
        pager = (ViewPager2) screen.findViewById(R.id.talvovanNotificationsViewPager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(0, ((TabLayout) screen.findViewById(R.id.talvovanNotificationsTabLayout)).getSelectedTabPosition());
        screen.onBackPressed();
        // Back steps through the history: from 1 to 2, then to the starting page 0, and a third
        // back with nothing left finishes the screen.
        assertEquals(2, pager.getCurrentItem());
        screen.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
