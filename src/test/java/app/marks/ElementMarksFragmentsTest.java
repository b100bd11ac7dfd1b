/*
 * Robolectric tests that seed marks with FavoriteChecker.createMark, open an element or user
 * screen through BaseActivity.createPageIntent, and drive the marks page that screen shows. setUp
 * runs async tasks inline and builds a host activity, which serves only as the Context for the
 * Intent. show then builds the screen, keeping the activity and its controller in fields so tests
 * can read started intents and pause or resume it. Each test counts list rows with rows, then
 * checks the intents the page starts or the rows written to the marks table, read back through
 * Database.queryInt.
 */
package app.marks;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.db.Database;
import app.element.tabs.ElementMarksController;
import app.favorites.FavoriteChecker;
import elements.ElementFactory;
import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.MarkEditActivity;
import ru.talvovan.app_288000005793.OneElementActivity;
import ru.talvovan.app_288000005793.OtherUserActivity;
import ru.talvovan.app_288000005793.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The marks pages of an element and of a user, inside the element's and the user's screens. */
@RunWith(RobolectricTestRunner.class)
public class ElementMarksFragmentsTest {

    private BaseActivity host;

    @Before
    public void setUp() {
        // Runs every AsyncTask on the calling thread, so list loads started by the pages finish
        // before a click or setText returns and the row counts that follow are final.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The host is not the screen under test; it only supplies the Context that
        // createPageIntent needs.
        host = Robolectric.buildActivity(BaseActivity.class).setup().get();
    }

    /**
     * Set by each show call; tests read started activities and permission requests from its
     * shadow.
     */
    private BaseActivity page;
    /**
     * Kept so userMarkAddedInTheEditorWithSave can pause and resume the screen after the editor
     * returns.
     */
    private ActivityController<? extends BaseActivity> pageController;

    /** The marks page the element's (or user's) screen shows, opened with the Intent BaseActivity builds. */
    private Fragment show(int category, int id, int userTab, int elementTab) {
        Intent intent = BaseActivity.createPageIntent(host, category, id, userTab, elementTab);
        // Category 2 goes to the user screen and any other to the element screen; the two reach
        // their current fragment differently, hence the matching cast in the return.
        pageController = category == 2 ? Robolectric.buildActivity(OtherUserActivity.class, intent).setup()
                : Robolectric.buildActivity(OneElementActivity.class, intent).setup();
        page = pageController.get();
        // Drains posted main-looper work so the tab chosen by userTab or elementTab is attached
        // and has a view before currentFragment is read.
        ShadowLooper.idleMainLooper();
        return category == 2 ? ((OtherUserActivity) page).currentFragment() : ((OneElementActivity) page).elementController.currentFragment();
    }

    /**
     * Reads the adapter's count, so it reflects the page's search and colour filter, not the
     * number of rows in the marks table.
     */
    private int rows(View page) {
        ListView list = page.findViewById(R.id.otherUserMarksListView);
        return list.getAdapter().getCount();
    }

    @Test
    public void elementMarksListSearchAndOpen() {
        // Two marks on element 10 and one on element 11, all of kind 3; the page for element 10
        // must list only its own two.
        FavoriteChecker.createMark(ElementFactory.create(10, 3, "Альфа"), "купить хлеб", 0, 0, null, "", false, null, null, null);
        FavoriteChecker.createMark(ElementFactory.create(10, 3, "Альфа"), "позвонить", 0, 0, null, "", false, null, null, null);
        FavoriteChecker.createMark(ElementFactory.create(11, 3, "Бета"), "отчёт", 0, 0, null, "", false, null, null, null);
        View page = show(3, 10, 0, R.string.action_element_marks).getView();
        assertEquals(2, rows(page));

        // Opening search and typing "хлеб" leaves only "купить хлеб"; "1 из 1" is the current
        // match out of the total.
        page.findViewById(R.id.otherUserMarksSearchBtnLay).performClick();
        ((EditText) page.findViewById(R.id.otherUserMarksSearchText)).setText("хлеб");
        assertEquals(1, rows(page));
        assertEquals("1 из 1", ((TextView) page.findViewById(R.id.otherUserMarksSearchNavigationText)).getText().toString());

        ListView list = page.findViewById(R.id.otherUserMarksListView);
        // Builds row 0 through the adapter and clicks its content area, which must start the
        // editor with the mark's text and the element key "kind:id".
        list.getAdapter().getView(0, null, list).findViewById(R.id.oneMarkContentLayout).performClick();
        Intent edit = shadowOf(this.page).getNextStartedActivity();
        assertEquals("купить хлеб", edit.getStringExtra("mark_text"));
        assertEquals("3:10", edit.getStringExtra("bundle_param_element"));
    }

    @Test
    public void userMarksListAndAddFromPanel() {
        FavoriteChecker.createMark(ElementFactory.create(17, 2, "Анна"), "вернуть книгу", 0, 0, null, "", false, null, null, null);
        // User 17 of kind 2, opened on its marks tab; the screen name joins that key with
        // "=marks".
        OtherUserMarksFragment fragment = (OtherUserMarksFragment) show(2, 17, R.string.action_marks_with_user, 0);
        View page = fragment.getView();
        assertEquals(1, rows(page));
        assertEquals("2:17=marks", fragment.getScreenName());

        // the panel's flag and reminder go with the mark it sends
        page.findViewById(R.id.otherUserMarksBtnFlag).performClick();
        // Picks the flag item labelled by getRepeatLabel(3), which is why MRK_FLAG is expected to
        // be 3 below.
        ru.talvovan.app_288000005793.ContactScreensTest.clickMenu(ElementMarksController.getRepeatLabel(3));
        page.findViewById(R.id.otherUserMarksBtnReminder).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the reminder dialog's choice reach the panel before the mark is sent.
        ShadowLooper.idleMainLooper();
        ((EditText) page.findViewById(R.id.otherUserMarksMarkText)).setText("позвонить в пятницу");
        page.findViewById(R.id.otherUserMarksBtnSend).performClick();
        ShadowLooper.idleMainLooper();
        // The existing mark plus the one just sent.
        assertEquals(2, rows(page));
        assertEquals(3, Database.queryInt("SELECT MRK_FLAG FROM marks WHERE MRK_TEXT = ?", -1, "позвонить в пятницу"));
        // MRK_REMINDER holds Unix seconds, so it is compared with the current time divided by
        // 1000; a mark saved without a reminder, read as 0, would fail.
        assertTrue(Database.queryInt("SELECT MRK_REMINDER FROM marks WHERE MRK_TEXT = ?", 0, "позвонить в пятницу") > System.currentTimeMillis() / 1000L);
    }

    @Test
    public void panelsMenuAttachesAPictureFromTheGalleryAfterAsking() {
        Fragment fragment = show(3, 10, 0, R.string.action_element_marks);
        View page = fragment.getView();
        // Element 10 has no marks here; the menu image opens a popup whose gallery item is clicked
        // next.
        page.findViewById(R.id.otherUserMarksMenuImg).performClick();
        ru.talvovan.app_288000005793.ContactScreensTest.clickMenu("Из галереи");
        // asked first; granted, the picker starts and the picked picture goes with the mark sent
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(this.page).getLastRequestedPermission();
        assertEquals("[android.permission.READ_EXTERNAL_STORAGE]", java.util.Arrays.toString(asked.requestedPermissions));
        // The grant is recorded in the shadow application, then delivered by calling
        // onRequestPermissionsResult with the request's own code, after which the page starts the
        // ACTION_GET_CONTENT picker.
        shadowOf(this.page.getApplication()).grantPermissions(asked.requestedPermissions);
        this.page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        Intent pick = shadowOf(this.page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Returns a file Uri as the picked picture; the attachments panel then holds one entry for
        // it.
        shadowOf(this.page).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse("file:///sdcard/plan.png")));
        assertEquals(1, ((android.view.ViewGroup) page.findViewById(R.id.otherUserMarksSendAttachmentsPanel)).getChildCount());
        ((EditText) page.findViewById(R.id.otherUserMarksMarkText)).setText("схема");
        page.findViewById(R.id.otherUserMarksBtnSend).performClick();
        // The stored text puts the attachment markup with the picture's Uri ahead of the typed
        // text, all in MRK_TEXT.
        assertEquals(1, Database.queryInt("SELECT COUNT(*) FROM marks WHERE MRK_TEXT = ?", 0,
                "[attachments][img]file:///sdcard/plan.png[/img][/attachments]схема"));
    }

    @Test
    public void userMarkAddedInTheEditorWithSave() {
        View page = show(2, 17, R.string.action_marks_with_user, 0).getView();
        assertEquals(0, rows(page));
        // a colour filter the new mark doesn't match: the page drops it to show the saved mark
        ((Spinner) page.findViewById(R.id.otherUserMarksColorFilter)).setSelection(2);
        ShadowLooper.idleMainLooper();
        page.findViewById(R.id.otherUserMarksAddMarkImg).performClick();
        Intent edit = shadowOf(this.page).getNextStartedActivity();
        // Builds the editor from the very Intent the page started.
        MarkEditActivity editor = Robolectric.buildActivity(MarkEditActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.activityMarkEditMarkText)).setText("принести договор");
        editor.findViewById(R.id.activityMarkEditBtnSave).performClick();
        assertTrue(editor.isFinishing());
        // Hands the editor's result code and Intent back to the page.
        shadowOf(this.page).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // Pausing and resuming the screen makes the page reload, so the saved mark is counted.
        pageController.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(1, rows(page));
    }
}
