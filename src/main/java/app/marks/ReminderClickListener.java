/*
 * Finds the mark for the favourite's position, opens the reminder dialog seeded with that mark's
 * current reminder, and writes the result back to the mark. Result codes other than 0 and 1 leave
 * the mark unchanged.
 */
package app.marks;

import android.view.View;

import app.adapters.MarkItem;
import app.animation.ReminderDialogs;
import app.favorites.FavoriteChecker;
import app.favorites.MarkEvents;

/**
 * "Установить напоминание" entry of the favourite-message menu: asks for the reminder of the
 * favourite's mark; set (0) writes the time, which schedules the alarm, clear (1) removes it.
 */
class ReminderClickListener implements View.OnClickListener {

    final MarkMenuClickListener parentListener;
    final FavoriteChecker.FavoriteInfo favoriteInfo;

    ReminderClickListener(MarkMenuClickListener parentListener, FavoriteChecker.FavoriteInfo favoriteInfo) {
        this.parentListener = parentListener;
        this.favoriteInfo = favoriteInfo;
    }

    @Override
    public void onClick(View view) {
        final MarkItem mark = MarkColorClickListener.findMark(parentListener.fragment, favoriteInfo.position);
        if (mark == null) return;
        ReminderDialogs.showReminderDialog(parentListener.activity, mark.reminder, null, true,
                new ReminderDialogs.ReminderCallback() {
                    @Override
                    public void onReminderResult(int resultCode, int seconds, String reminderKey) {
                        if (resultCode != 0 && resultCode != 1) return;
                        // Code 0 stores the dialog's seconds, code 1 stores 0: a result of (0,
                        // 3600) stores 3600, while (1, 3600) stores 0.
                        FavoriteChecker.updateMark(mark.contact, mark.incrementId, null, null, resultCode == 0 ? seconds : 0);
                        MarkEvents.post(67, 0, 0, 0);
                    }
                });
    }
}
