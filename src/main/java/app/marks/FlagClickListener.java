/*
 * Shows a pop-up menu of six flag choices for the mark that matches the favourite's position, and
 * writes the chosen flag to that mark. The mark is looked up once per tap through
 * MarkColorClickListener.findMark over the fragment's shown items; when no row matches, no menu
 * opens. Each item's listener captures that mark and its own flag, so a later choice applies to
 * the mark found at tap time.
 */
package app.marks;

import android.graphics.Point;
import android.view.View;

import java.util.ArrayList;

import app.adapters.MarkItem;
import app.animation.ContextMenus;
import app.element.tabs.ElementMarksController;
import app.favorites.FavoriteChecker;
import app.favorites.MarkEvents;
import ru.talvovan.app_288000005793.BaseActivity;

/**
 * "Установить флажок" entry of the favourite-message menu: a menu of the flags under the tapped
 * view; the chosen flag is written to the mark of the favourite and the marks are reloaded (67).
 */
class FlagClickListener implements View.OnClickListener {

    final MarkMenuClickListener parentListener;
    final FavoriteChecker.FavoriteInfo favoriteInfo;
    final View anchor;

    FlagClickListener(MarkMenuClickListener parentListener, FavoriteChecker.FavoriteInfo favoriteInfo, View anchor) {
        this.parentListener = parentListener;
        this.favoriteInfo = favoriteInfo;
        this.anchor = anchor;
    }

    @Override
    public void onClick(View view) {
        final MarkItem mark = MarkColorClickListener.findMark(parentListener.fragment, favoriteInfo.position);
        if (mark == null) return;
        ArrayList<ContextMenus.ContextMenuItem> items = new ArrayList<>();
        // Indexes 0 to 5 are turned into flag ids by FavoriteChecker.getCategoryIdForIndex, and
        // the menu lists them in that index order.
        for (int i = 0; i < 6; i++) {
            final int flag = FavoriteChecker.getCategoryIdForIndex(i);
            ContextMenus.ContextMenuItem item = new ContextMenus.ContextMenuItem(
                    String.format("@drawable;vmg_empty;%s", ElementMarksController.flagIconName(flag, false)),
                    ElementMarksController.getRepeatLabel(flag),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only the flag argument is filled here; ReminderClickListener fills
                            // the last slot of the same call instead.
                            FavoriteChecker.updateMark(mark.contact, mark.incrementId, null, flag, null);
                            MarkEvents.post(67, 0, 0, 0);
                        }
                    });
            // The entry equal to the mark's current flag is shown checked; if the flag matches
            // none of the six, no entry is checked.
            item.checked = flag == mark.flag;
            items.add(item);
        }
        // The menu is placed against the anchor given at construction, not the tapped view, and
        // sized from the activity's screen and menu dimensions.
        BaseActivity activity = parentListener.fragment.getMainActivity();
        Point size = activity.getScreenSize();
        ContextMenus.show(items, activity, anchor, size.x, size.y, activity.getMenuWidth(), activity.getMenuHeight(), false);
    }
}
