/*
 * Tests for the all-marks tab of ContactsMainMenuActivity, opened through the "start_tab_activity"
 * extra. seed writes three marks on two elements with different flags and reminder times, and
 * keeps the first mark's id in shopping. openTab builds the activity, idles, and stores the
 * MarksFragment view in tab. With no filter the tab shows an expandable list grouped by element;
 * once a filter or search is set, the tests read the flat list, which flatCount counts only while
 * it is visible. select and idle make sure each change is applied before an assertion.
 */
package app.marks;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.db.Database;
import app.favorites.FavoriteChecker;
import elements.ElementFactory;
import ru.talvovan.app_288000005793.ContactsMainMenuActivity;
import ru.talvovan.app_288000005793.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The "all marks" tab of the main screen: lists, filters, search, row actions, the hint. */
@RunWith(RobolectricTestRunner.class)
public class MarksTabTest {

    private ContactsMainMenuActivity activity;
    private View tab;
    /**
     * Increment id returned for "купить хлеб", used to match the editor intent and marks table
     * rows.
     */
    private int shopping;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void seed() {
        // Unix seconds; the fourth createMark argument is 0 for the first mark, a minute ago for
        // the second and an hour ahead for the third.
        int now = (int) (System.currentTimeMillis() / 1000L);
        shopping = FavoriteChecker.createMark(ElementFactory.create(10, 3, "Альфа"), "купить хлеб", 1, 0, null, "", false, null, null, null);
        FavoriteChecker.createMark(ElementFactory.create(10, 3, "Альфа"), "позвонить", 0, now - 60, null, "", false, null, null, null);
        FavoriteChecker.createMark(ElementFactory.create(11, 3, "Бета"), "отчёт", 3, now + 3600, null, "", false, null, null, null);
    }

    private void openTab() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactsMainMenuActivity.class)
                .putExtra("start_tab_activity", ContactsMainMenuActivity.TAB_ALL_MARKS);
        activity = Robolectric.buildActivity(ContactsMainMenuActivity.class, intent).setup().get();
        idle();
        // Takes the view of the MarksFragment among the attached fragments; a second openTab
        // replaces tab with the new activity's view.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MarksFragment) tab = f.getView();
        }
    }

    private void idle() {
        ShadowLooper.idleMainLooper();
    }

    private ListView flat() {
        return tab.findViewById(R.id.allMarksFragmentTotalMarksListView);
    }

    private int flatCount() {
        // A hidden flat list counts as 0, so a grouped or empty tab reads as no rows.
        return flat().getVisibility() == View.VISIBLE ? flat().getAdapter().getCount() : 0;
    }

    private void select(int spinnerId, int position) {
        ((Spinner) tab.findViewById(spinnerId)).setSelection(position);
        idle();
    }

    @Test
    public void groupedByElementThenFlatWithFiltersAndReset() {
        seed();
        openTab();
        ExpandableListView grouped = tab.findViewById(R.id.allMarksFragmentLastMarksExpandableListView);
        assertEquals(View.VISIBLE, grouped.getVisibility());
        assertEquals(2, grouped.getExpandableListAdapter().getGroupCount());
        // The count covers group headers plus visible children: 2 groups + 3 marks = 5, minus 2
        // gives 3, so both groups open expanded.
        assertEquals(3, grouped.getCount() - 2);
        grouped.getExpandableListAdapter().getChildView(0, 0, false, null, grouped).performClick();
        assertEquals("ru.talvovan.app_288000005793.MarkEditActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // repeatPosition maps flag value 1 to its spinner position; only "купить хлеб" was seeded
        // with flag 1.
        select(R.id.allMarksFragmentColorFilter, FavoriteChecker.repeatPosition(1));
        assertEquals(1, flatCount());
        select(R.id.allMarksFragmentColorFilter, 0);
        // Reminder filter 1 keeps the two marks with a reminder time; filter 2 keeps one of them.
        select(R.id.allMarksFragmentReminderFilter, 1);
        assertEquals(2, flatCount());
        select(R.id.allMarksFragmentReminderFilter, 2);
        assertEquals(1, flatCount());

        // Turning on the favourites filter with no favourites stored empties the list, and the
        // caption then offers to reset the filters.
        tab.findViewById(R.id.allMarksFragmentFavoriteLayout).performClick();
        idle();
        assertEquals(0, flatCount());
        TextView empty = tab.findViewById(R.id.allMarksFragmentNoMarksCaptionText);
        assertEquals("Пометок нет (сбросить фильтры)", empty.getText().toString());

        // Dropping the filters brings back the grouped list and hides the drop button.
        tab.findViewById(R.id.allMarksFragmentDropFiltersImgLayout).performClick();
        idle();
        assertEquals(View.VISIBLE, grouped.getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.allMarksFragmentDropFiltersImgLayout).getVisibility());
    }

    @Test
    public void searchCountsMatchesAndOpensGlobalSearch() {
        seed();
        openTab();
        tab.findViewById(R.id.allMarksFragmentSearchBtnLay).performClick();
        idle();
        EditText field = tab.findViewById(R.id.allMarksFragmentSearchText);
        // Upper-case "ОТ" still matches "отчёт", so matching ignores case.
        field.setText("ОТ");
        idle();
        assertEquals(1, flatCount());
        assertEquals("1 из 1", ((TextView) tab.findViewById(R.id.allMarksFragmentSearchNavigationText)).getText().toString());
        // A flag set elsewhere reloads the list, and the matches stay.
        app.favorites.MarkEvents.post(67, 0, 0, 0);
        idle();
        assertEquals(1, flatCount());
        // "о" matches "позвонить" and "отчёт" but not "купить хлеб".
        field.setText("о");
        idle();
        assertEquals(2, flatCount());
        // Next moves to the second of two matches.
        tab.findViewById(R.id.allMarksFragmentSearchNavigationNextBtn).performClick();
        idle();
        assertEquals("2 из 2", ((TextView) tab.findViewById(R.id.allMarksFragmentSearchNavigationText)).getText().toString());

        // A search with no match shows its own caption rather than the filtered-empty one.
        field.setText("нет такого");
        idle();
        assertEquals("Ничего не найдено", ((TextView) tab.findViewById(R.id.allMarksFragmentNoMarksCaptionText)).getText().toString());
        field.setText("о");
        idle();

        // The search button hands the current text to global search with type 3.
        tab.findViewById(R.id.allMarksFragmentSearchBtn).performClick();
        Intent global = shadowOf(activity).getNextStartedActivity();
        assertEquals("ru.talvovan.app_288000005793.GlobalSearchActivity", global.getComponent().getClassName());
        assertEquals(3, global.getIntExtra("global_search_type", -1));
        assertEquals("о", global.getStringExtra("global_search_string"));
    }

    @Test
    public void rowOpensEditorAvatarOpensElementMenuDeletesAfterConfirm() {
        seed();
        openTab();
        // Leaves only "купить хлеб" as row 0.
        select(R.id.allMarksFragmentColorFilter, FavoriteChecker.repeatPosition(1));
        View row = flat().getAdapter().getView(0, null, flat());

        row.findViewById(R.id.oneMarkContentLayout).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals("ru.talvovan.app_288000005793.MarkEditActivity", edit.getComponent().getClassName());
        assertEquals(shopping, edit.getIntExtra("mark_increment_id", -1));
        assertEquals("купить хлеб", edit.getStringExtra("mark_text"));

        // The avatar opens the element's own screen, key "3:10".
        row.findViewById(R.id.oneMarkImageRelativeLay).performClick();
        Intent element = shadowOf(activity).getNextStartedActivity();
        assertEquals("3:10", element.getStringExtra("bundle_param_element"));

        row.findViewById(R.id.oneMarkMenuBtn).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View delete = findText(menu.getContentView(), "Удалить");
        delete.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Удалить пометку?", ((TextView) confirm.findViewById(R.id.globalDialogMsgText)).getText().toString());
        confirm.findViewById(2).performClick();
        idle();
        // Counts only rows with MRK_STATE of 0 or more, so a row kept with a negative state also
        // passes.
        assertEquals(0, Database.queryInt("SELECT COUNT(*) FROM marks WHERE MRK_STATE >= 0 AND MRK_INCREMENT_ID = ?", -1, shopping));
        assertEquals(0, flatCount());
    }

    @Test
    public void noMarksHintHiddenStaysHidden() {
        // Nothing is seeded, so the no-marks hint shows.
        openTab();
        View hint = tab.findViewById(R.id.allMarksFragmentNoMarksReminderLayout);
        assertEquals(View.VISIBLE, hint.getVisibility());
        tab.findViewById(R.id.allMarksFragmentNoMarksReminderButtonHide).performClick();
        assertEquals(View.GONE, hint.getVisibility());
        // A fresh activity still hides the hint, so the choice outlives the activity.
        openTab();
        assertEquals(View.GONE, tab.findViewById(R.id.allMarksFragmentNoMarksReminderLayout).getVisibility());
        assertTrue(((TextView) tab.findViewById(R.id.allMarksFragmentNoMarksCaptionText)).getText().toString().startsWith("Пометок нет"));
    }

    /**
     * Clicks the star and returns the item with this title in the popup it opens.
     */
    private View favoriteMenuItem(View star, String title) {
        star.performClick();
        return findText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), title);
    }

    @Test
    public void favoriteStarMenuActsOnTheMark() {
        seed();
        // Gives "купить хлеб" the ids 7 and 70 that the favourite saved next refers to.
        Database.execute("UPDATE marks SET MRK_SER_ID = 7, MRK_NUM_ID = 70 WHERE MRK_INCREMENT_ID = ?", shopping);
        FavoriteChecker.saveFavorite(null, 7, 70, true, new logging.Logger.ElementPosition(2, 500), null, "msgs_with_user", null, null);
        openTab();
        select(R.id.allMarksFragmentColorFilter, FavoriteChecker.repeatPosition(1));
        View star = flat().getAdapter().getView(0, null, flat()).findViewById(R.id.oneMarkFavoriteImg);

        favoriteMenuItem(star, "К пометке").performClick();
        assertEquals(shopping, shadowOf(activity).getNextStartedActivity().getIntExtra("mark_increment_id", -1));

        // Picking "Зелёный" sets MRK_FLAG to 3; the colour filter still wants flag 1, so the list
        // empties.
        favoriteMenuItem(star, "Установить флажок").performClick();
        findText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Зелёный").performClick();
        idle();
        assertEquals(3, Database.queryInt("SELECT MRK_FLAG FROM marks WHERE MRK_INCREMENT_ID = ?", -1, shopping));
        assertEquals(0, flatCount());

        // After confirming, the favourite is gone from mark_favorites.
        favoriteMenuItem(star, "Удалить из избранного").performClick();
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        idle();
        assertEquals(0, Database.queryInt("SELECT COUNT(*) FROM mark_favorites", -1));
    }

    /** The parent of the first text view under root showing this text, or null. */
    public static View findText(View root, String text) {
        // Returns the parent of the matching text view, the view that takes the click.
        View found = ru.talvovan.app_288000005793.ContactScreensTest.find(root, text);
        return found == null ? null : (View) found.getParent();
    }
}
