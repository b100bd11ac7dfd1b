/*
 * Shows a ConfirmDialog through DialogActivity.showDialog over a freshly set-up main screen. It
 * checks the caption, the message and the button label, and that the listener receives the pressed
 * button's code once, or -1 from the caption's close button. The listener appends every onResult
 * it gets to results.
 */
package ru.talvovan.app_288000005793;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import ru.talvovan.app_288000005793.utils.ConfirmDialog;

/** The shared confirm dialog, shown over the main screen as the areas show it. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {

    /**
     * JUnit builds a new test instance for each test, so this list starts empty every time.
     */
    private final List<Integer> results = new ArrayList<Integer>();
    private final ConfirmDialog.ConfirmListener listener = new ConfirmDialog.ConfirmListener() {
        @Override
        public void onResult(ConfirmDialog dialog, int result) {
            results.add(result);
        }
    };

    private Dialog show(ConfirmDialog dlg) {
        BaseActivity activity = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        // show returns the most recent dialog ShadowDialog has seen, which is the one opened by
        // this showDialog call.
        DialogActivity.showDialog(activity, dlg, listener, false);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void buttonReachesListenerOnce() {
        // The button code 2 also serves as the view id that findViewById(2) looks up below.
        ConfirmDialog dlg = new ConfirmDialog("T", "M", 2, -1);
        Dialog dialog = show(dlg);
        assertEquals("T", ((TextView) dialog.findViewById(R.id.globalDialogCaptionText)).getText().toString());
        assertEquals("M", ((TextView) dialog.findViewById(R.id.globalDialogMsgText)).getText().toString());
        View yes = dialog.findViewById(2);
        assertEquals("Да", ((TextView) yes).getText().toString());

        yes.performClick();
        DialogActivity.closeDialog();
        // Exactly one 2 is recorded after the click and closeDialog, so the result is not reported
        // twice.
        assertEquals(List.of(2), results);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void closeXGivesMinusOne() {
        Dialog dialog = show(new ConfirmDialog("T", "M", 2, -1));
        // Tapping the caption's close button leaves exactly one -1 in results.
        dialog.findViewById(R.id.globalDialogCaptionBtnClose).performClick();
        DialogActivity.closeDialog();
        assertEquals(List.of(-1), results);
    }
}
