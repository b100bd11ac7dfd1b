/*
 * Tests MarkEditActivity opened with exactly the intent that ElementMarksController.openMarkEditor
 * builds, either for a new mark (null) or for one read back from the database. AsyncTask work runs
 * inline on the calling thread, and the main looper is idled after each action, so database writes
 * can be seen straight away. stored() finds a mark by id in the filtered marks query and rebuilds
 * a MarkItem; null means the mark no longer exists. The tests cover creating, saving and reopening
 * a mark, setting a flag and a reminder with its alarm, deleting by menu or by emptying the text,
 * snoozing a due reminder, and attaching a gallery image.
 */
package ru.talvovan.app_288000005793;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

import app.adapters.MarkItem;
import app.db.Database;
import app.db.Queries;
import app.marks.MarksTabTest;
import app.element.tabs.ElementMarksController;
import app.favorites.FavoriteChecker;
import contacts.ContactItem;
import elements.ElementFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mark editor, opened as the marks lists open it. */
@RunWith(RobolectricTestRunner.class)
public class MarkEditActivityTest {

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Every mark in these tests belongs to this element, and stored() attaches it to each MarkItem
     * it rebuilds.
     */
    private final ContactItem element = ElementFactory.create(10, 3, "Альфа");

    @Before
    public void setUp() {
        // Running executor tasks inline with Runnable::run makes AsyncTask saves and loads
        // complete within the call that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private MarkEditActivity open(Intent intent) {
        MarkEditActivity activity = Robolectric.buildActivity(MarkEditActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The intent the lists start the editor with (new mark: null). */
    private Intent editorIntent(MarkItem mark) {
        // A plain host activity exists only to record the intent that openMarkEditor starts.
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        ElementMarksController.openMarkEditor(host, mark, element, "test");
        return shadowOf(host).getNextStartedActivity();
    }

    private MarkItem stored(int id) {
        // The query is scanned for a row whose column 2 equals the id, and a MarkItem is built
        // from fixed column positions. If no row matches, the result is null, which the tests
        // treat as deleted.
        android.database.Cursor c = Database.query(Queries.MarkQueries.filteredMarksQuery(-1, -1, -1, 0, true));
        try {
            while (c.moveToNext()) {
                if (c.getInt(2) == id) return new MarkItem(element, id, c.getString(13), c.getInt(11), c.getInt(12),
                        c.getInt(10), c.getInt(7), c.getInt(8), c.getInt(14), -1, false, false, c.getInt(0), c.getInt(1));
            }
            return null;
        } finally {
            // The cursor is closed in finally, so it is released on the early return too.
            c.close();
        }
    }

    private void leaveSaving(MarkEditActivity activity) {
        leaveAnsweringYes(activity, "Сохранить изменения в тексте пометки?");
    }

    /** Leaves the editor: it asks this question, answered with the dialog's button 2. */
    private void leaveAnsweringYes(MarkEditActivity activity, String question) {
        // Leaving an edited mark asks a question. Checking its text makes sure the expected dialog
        // gets the answer.
        activity.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(question, ((android.widget.TextView) ask.findViewById(R.id.globalDialogMsgText)).getText().toString());
        ask.findViewById(2).performClick();
        // Idling lets the save or delete that follows the answer finish before anything is
        // checked.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void createSaveReturnIdReopenAndEdit() {
        MarkEditActivity activity = open(editorIntent(null));
        // A new mark has no options yet; a stored one outside a folder has all but "В папку пометки".
        assertEquals("", ElementPagesTest.menuIds(activity));
        ((EditText) activity.findViewById(R.id.activityMarkEditMarkText)).setText("купить хлеб");
        leaveSaving(activity);
        assertTrue(activity.isFinishing());
        // The editor returns RESULT_OK with the new mark's id in the result extras. The default -1
        // would mean the id is missing.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        int id = shadowOf(activity).getResultIntent().getIntExtra("mark_edit_increment_id_param", -1);
        assertTrue(id > 0);

        // Reopening uses the stored row, so the editor treats the mark as existing and shows its
        // options.
        MarkEditActivity again = open(editorIntent(stored(id)));
        assertEquals("10023 10024 10025", ElementPagesTest.menuIds(again));
        EditText text = again.findViewById(R.id.activityMarkEditMarkText);
        assertEquals("купить хлеб", text.getText().toString());
        text.setText("купить хлеб и молоко");
        leaveSaving(again);
        assertEquals("купить хлеб и молоко", stored(id).text);
    }

    @Test
    public void flagReminderWithAlarmAndDelete() {
        int id = FavoriteChecker.createMark(element, "отчёт", 0, 0, null, "", false, null, null, null);
        MarkEditActivity activity = open(editorIntent(stored(id)));

        Spinner flags = activity.findViewById(R.id.activityMarkEditFlagSpinner);
        flags.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        // repeatPosition turns flag value 3 into its spinner position. The stored flag is 3
        // straight away, so a flag change is saved without leaving the editor.
        flags.setSelection(FavoriteChecker.repeatPosition(3));
        ShadowLooper.idleMainLooper();
        assertEquals(3, stored(id).flag);

        // An ACTION_UP touch on the alarm spinner opens the reminder dialog, and its positive
        // button accepts the offered time.
        activity.findViewById(R.id.activityMarkEditAlarmSpinner)
                .dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        Dialog reminder = ShadowDialog.getLatestDialog();
        ((android.app.AlertDialog) reminder).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(stored(id).reminder > System.currentTimeMillis() / 1000L);
        AlarmManager alarms = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
        // The reminder is stored in seconds and the alarm in milliseconds, so the trigger time is
        // the reminder times 1000.
        assertEquals(stored(id).reminder * 1000L, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);

        // Menu item 10025 leads to a confirmation whose view id 2 deletes the mark and closes the
        // editor.
        ElementPagesTest.tapMenu(activity, 10025);
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(null, stored(id));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptiedMarkIsOfferedForDeletionOnLeaving() {
        int id = FavoriteChecker.createMark(element, "старое", 0, 0, null, "", false, null, null, null);
        MarkEditActivity activity = open(editorIntent(stored(id)));
        ((EditText) activity.findViewById(R.id.activityMarkEditMarkText)).setText("");
        leaveAnsweringYes(activity, "Не задано ни одно из полей, удалить заметку?");
        assertEquals(null, stored(id));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dueReminderSnoozedToLaterWithAlarm() {
        // A reminder set one minute in the past is already due, so the editor shows the block for
        // cancelling or snoozing it.
        int due = (int) (System.currentTimeMillis() / 1000L) - 60;
        int id = FavoriteChecker.createMark(element, "позвонить", 0, due, null, "", false, null, null, null);
        MarkEditActivity activity = open(editorIntent(stored(id)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activityMarkEditMarkAlarmCancelLayout).getVisibility());
        // The shadow AlarmManager must report exact alarms as allowed, or the snoozed alarm may
        // not be recorded.
        shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE)).setCanScheduleExactAlarms(true);

        activity.findViewById(R.id.activityMarkEditMarkAlarmProlongBtn).performClick();
        ShadowLooper.idleMainLooper();
        android.widget.ListView choices = (android.widget.ListView) shadowOf(application).getLatestPopupWindow()
                .getContentView().findViewById(android.R.id.list);
        // The popup's list may lack the android.R.id.list id, so the popup's view tree is searched
        // as a fallback.
        if (choices == null) choices = findList(shadowOf(application).getLatestPopupWindow().getContentView());
        choices.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        int later = stored(id).reminder;
        // Choice 1 must move the reminder more than 3000 s (50 minutes) past now.
        assertTrue(later > System.currentTimeMillis() / 1000L + 3000);
        AlarmManager alarms = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
        boolean armed = false;
        // Every scheduled alarm is checked, not only the next, because an earlier alarm could come
        // first.
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            armed |= alarm.triggerAtTime == later * 1000L;
        }
        assertTrue(armed);
    }

    /**
     * Depth-first search that returns the first ListView found, or null when the tree has none.
     */
    private static android.widget.ListView findList(View root) {
        if (root instanceof android.widget.ListView) return (android.widget.ListView) root;
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                android.widget.ListView found = findList(((android.view.ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void galleryImageAttachedAndSavedAfterAsking() throws Exception {
        File picture = new File(application.getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(picture);
        // An 8 by 8 PNG in the cache directory serves as the picked file, so the editor has a real
        // image to load.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Granting read access up front means picking proceeds without a permission prompt.
        shadowOf(application).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        MarkEditActivity activity = open(editorIntent(null));

        activity.findViewById(R.id.activityMarkEditMarkSearchImg).performClick();
        PopupWindow menu = shadowOf(application).getLatestPopupWindow();
        // The attachment button opens a popup, and its gallery entry starts an ACTION_GET_CONTENT
        // request for a result.
        MarksTabTest.findText(menu.getContentView(), "Из галереи").performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The picked file's Uri is handed back as the result, and the editor adds one preview for
        // it.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        View previews = activity.findViewById(R.id.activityMarkEditAttachmentsLayout);
        assertEquals(1, ((android.view.ViewGroup) previews).getChildCount());

        ((EditText) activity.findViewById(R.id.activityMarkEditMarkText)).setText("схема");
        leaveSaving(activity);
        int id = shadowOf(activity).getResultIntent().getIntExtra("mark_edit_increment_id_param", -1);
        String text = stored(id).text;
        // The saved text is the attachment block, with a file Uri inside img tags, followed by the
        // typed text.
        assertTrue(text, text.startsWith("[attachments][img]file:") && text.endsWith("[/img][/attachments]схема"));
    }
}
