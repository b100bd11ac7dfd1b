/*
 * Shows or hides an alarm row according to how many marks have a reminder that is already due. The
 * count comes from the marks table. updateAlarms fills the shared BadgeTarget, sets the blinking,
 * fills the row and its texts, and attaches the click listener. openAlarms brings the main menu to
 * its all-marks tab.
 */
package utils;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Locale;

import app.adapters.BadgeTarget;
import app.animation.ResourceUtils;
import app.animation.TagAnimator;
import app.db.Database;
import contacts.ContactItem;
import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.ContactsMainMenuActivity;

/**
 * The alarm row above a list: the marks whose reminder time has come (of one element, or of all
 * when element is null). The row shows only while there are some, with their count blinking; a
 * tap anywhere on it runs onClick.
 */
public class AlarmBadges {

    public static BadgeTarget updateAlarms(Fragment fragment, ContactItem element, LinearLayout layout, ImageView image,
                                           TextView caption, BadgeTarget badge, RelativeLayout badgeLayout, TextView countText,
                                           View.OnClickListener onClick) {
        // Without the row, the badge or the count view nothing can be drawn, so the badge comes
        // back as it was given, possibly null.
        if (layout == null || badgeLayout == null || countText == null) return badge;
        // A badge from an earlier call is reused and returned, so callers can keep it between
        // refreshes.
        if (badge == null) badge = new BadgeTarget();
        badge.activity = fragment.getActivity();
        badge.tag = "ALARMS_ICON_TAG";
        badge.container = badgeLayout;
        badge.countText = countText;
        badge.element = element;

        int count = countDueAlarms(element);
        countText.setText(String.valueOf(count));
        // Blinking is turned on only while at least one reminder is due.
        TagAnimator.updateTarget(333, badge, count > 0, "alarmCountBlink", fragment);
        // With no due reminders the badge is hidden, and the whole row is hidden just below.
        if (count <= 0) badgeLayout.setVisibility(View.GONE);
        if (image != null) image.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_alarm"));
        if (caption != null) caption.setText("Сработавшие напоминания");
        layout.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        // The same listener goes on every view of the row that exists, so a tap anywhere on it
        // acts the same.
        for (View v : new View[]{layout, image, caption, badgeLayout, countText}) {
            if (v != null) v.setOnClickListener(onClick);
        }
        return badge;
    }

    /** Opens the marks tab of the main screen, where the reminders are. */
    public static void openAlarms(Fragment fragment) {
        Intent intent = new Intent(fragment.getActivity(), ContactsMainMenuActivity.class);
        intent.putExtra("start_tab_activity", ContactsMainMenuActivity.TAB_ALL_MARKS);
        // With CLEAR_TOP and SINGLE_TOP, an existing main screen is brought forward and the
        // screens above it are closed, instead of a second copy being opened.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        BaseActivity.startTrackedActivity(fragment, intent, "alarms>open");
    }

    private static int countDueAlarms(ContactItem element) {
        // Reminder times are compared in whole seconds.
        long now = System.currentTimeMillis() / 1000;
        if (element == null) {
            // A mark counts when its state is not negative and its reminder is set and not in the
            // future. With now at 150, a reminder of 100 counts, 200 does not, and 0 never does.
            return Database.queryInt("SELECT COUNT(*) FROM marks WHERE MRK_STATE >= 0 AND MRK_REMINDER > 0 AND MRK_REMINDER <= ?", 0, now);
        }
        return Database.queryInt("SELECT COUNT(*) FROM marks WHERE MRK_STATE >= 0 AND MRK_REMINDER > 0 AND MRK_REMINDER <= ? "
                + "AND MRK_ELEMENT_TYPE = ? AND MRK_ELEMENT_ID = ?", 0, now, element.getKind(), element.getId());
    }
}
