/*
 * Builds and shows the context menu for one tapped entry in a marks list, using the entry's
 * Logger.PositionTag to find out whether it is a favorite and where it sits in the fragment's
 * list. Favorite-only options come first (mark group, flag, reminder), then move up and move down
 * when the index allows them, and a remove-from-favorites entry is always added last. Removal
 * waits for a confirm dialog. Depending on whether a usable favorite position was found, it
 * removes either by that favorite position or by the tapped entry's own type and id.
 */
package app.marks;

import android.graphics.Point;
import android.view.View;

import app.animation.ContextMenus;
import app.animation.Log;
import logging.Logger;
import contacts.ContactItem;
import elements.ElementFactory;
import app.element.tabs.ElementMarksController;
import app.favorites.FavoriteChecker;
import app.favorites.MarkEvents;
import core.AppContract;

import java.util.ArrayList;

import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.DialogActivity;
import ru.talvovan.app_288000005793.utils.ConfirmDialog;

/**
 * Context menu click listener for message marks (favorites) - shows mark/favorite options
 */
class MarkMenuClickListener implements View.OnClickListener {
    /**
     * The fragment supplies the item list and the index lookup used for the move options, and its
     * main activity hosts both the confirm dialog and the context menu.
     */
    final MarksFragment fragment;
    final BaseActivity activity;

    MarkMenuClickListener(MarksFragment fragment, BaseActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Only views tagged with a Logger.PositionTag open a menu; a null view or any other tag
        // makes the click do nothing.
        if (view == null) return;
        Object tag = view.getTag();
        if (tag == null || !(tag instanceof Logger.PositionTag)) return;
        final Logger.PositionTag positionTag = (Logger.PositionTag) tag;

        // Check if item is favorite
        FavoriteChecker.FavoriteInfo favoriteInfo = FavoriteChecker.getInfo(
                new FavoriteChecker.Request(
                        new Logger.ElementPosition(positionTag.type, positionTag.id),
                        "msgs_with_user"));

        // All five conditions must hold; a favorite whose position has type 0 and id 0 counts as
        // not a favorite, so it gets no mark, flag or reminder entries.
        boolean isFavorite = favoriteInfo != null && favoriteInfo.isAvailable &&
                favoriteInfo.isFavorite && favoriteInfo.position != null &&
                (favoriteInfo.position.type > 0 || favoriteInfo.position.id > 0);

        // Check if can move up/down
        int currentIdx = fragment.getElementIndex(positionTag.type, positionTag.id);
        int totalCount = fragment.items.size();
        // With 5 items and currentIdx 4, up is allowed and down is not; with currentIdx 0 only
        // down is allowed; a negative index disables both.
        boolean canMovedUp = currentIdx > 0;
        boolean canMovedDown = currentIdx >= 0 && currentIdx < totalCount - 1;

        // Menu order is fixed: favorite entries, then up, then down, then remove, so the menu
        // always holds at least the remove entry.
        final ArrayList<ContextMenus.ContextMenuItem> items = new ArrayList<>();

        // Show mark options if favorite
        if (isFavorite) {
            // The three favorite-only listeners receive favoriteInfo, so they act on the
            // favorite's stored position rather than on the tapped list position.
            ContextMenus.ContextMenuItem markItem = new ContextMenus.ContextMenuItem(
                    "@drawable;vmg_empty;vmg_main_menu_item_marks_group",
                    "К пометке",
                    new MarkColorClickListener(this, favoriteInfo));

            // The flag icon follows the mark color currently stored for the favorite's position,
            // so the menu reflects the existing mark before anything is changed.
            ContextMenus.ContextMenuItem flagItem = new ContextMenus.ContextMenuItem(
                    String.format("@drawable;vmg_empty;%s",
                            ElementMarksController.flagIconName(FavoriteChecker.getMarkColor(favoriteInfo.position), false)),
                    "Установить флажок",
                    new FlagClickListener(this, favoriteInfo, view));

            // The clock icon is filled when a reminder is already set and empty otherwise, showing
            // the reminder state inside the menu itself.
            boolean hasReminder = FavoriteChecker.isReminderSet(favoriteInfo.position);
            String reminderIcon = String.format("@drawable;vmg_empty;%s",
                    hasReminder ? "vmg_clock_color" : "vmg_clock_empty");

            ContextMenus.ContextMenuItem reminderItem = new ContextMenus.ContextMenuItem(
                    reminderIcon,
                    "Установить напоминание",
                    new ReminderClickListener(this, favoriteInfo));

            items.add(markItem);
            items.add(flagItem);
            items.add(reminderItem);
        }

        // Move up
        if (canMovedUp) {
            // Move listeners get the tapped positionTag, not favoriteInfo, because reordering
            // works on the list entry.
            items.add(new ContextMenus.ContextMenuItem(
                    "@drawable;vmg_empty;vmg_more_btn_up",
                    "Подвинуть выше",
                    new MoveUpClickListener(this, positionTag)));
        }

        // Move down
        if (canMovedDown) {
            items.add(new ContextMenus.ContextMenuItem(
                    "@drawable;vmg_empty;vmg_more_btn_down",
                    "Подвинуть ниже",
                    new MoveDownClickListener(this, positionTag)));
        }

        // Remove from favorites
        items.add(new ContextMenus.ContextMenuItem(
                "@drawable;vmg_empty;vmg_favorites_star_standard",
                "Удалить из избранного",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Nothing is removed on tap; the work happens only in onResult after the
                        // user answers the dialog.
                        ConfirmDialog dialog = new ConfirmDialog(
                                "Переписка",
                                "Убрать из избранного?",
                                2,
                                -1);
                        DialogActivity.showDialog(fragment.getMainActivity(), dialog,
                                new ConfirmDialog.ConfirmListener() {
                                    @Override
                                    public void onResult(ConfirmDialog dlg, int buttonId) {
                                        // Only a result with button id 2 proceeds; every other id
                                        // leaves the favorite untouched.
                                        if (buttonId != 2) return;
                                        // The same position test as isFavorite picks the removal
                                        // route: by stored favorite position when it is usable,
                                        // otherwise by the tapped entry's type and id.
                                        if (favoriteInfo != null && favoriteInfo.position != null &&
                                                (favoriteInfo.position.type > 0 || favoriteInfo.position.id > 0)) {
                                            try {
                                                // Removal by favorite position is given a
                                                // ContactItem built from the current user id with
                                                // type 2; any exception is logged and swallowed, so
                                                // a failed removal only leaves a warning.
                                                ContactItem fileAccessEl = ElementFactory.create(AppContract.currentUserId(), 2);
                                                FavoriteChecker.removeFavoriteElement(fileAccessEl,
                                                        favoriteInfo.position.type, favoriteInfo.position.id,
                                                        positionTag.type, positionTag.id,
                                                        "msgs_with_user");
                                            } catch (Exception e) {
                                                Log.exception(e);
                                                Log.warn("OUMF", "MarksSubscriber.uiRemoveMark pinnedMessagesAdapter");
                                            }
                                        } else if (positionTag != null) {
                                            // On the fallback route an event carrying the tapped
                                            // type and id is posted before the favorite is removed
                                            // by those same values.
                                            MarkEvents.post(123,
                                                    positionTag.type, positionTag.id, 0);
                                            FavoriteChecker.removeFavorite(positionTag.type, positionTag.id,
                                                    "msgs_with_user");
                                        }
                                    }
                                }, false);
                    }
                }));

        // The menu is anchored to the tapped view and sized from the main activity's screen and
        // menu dimensions.
        BaseActivity contextMenuActivity = fragment.getMainActivity();
        Point displaySize = contextMenuActivity.getScreenSize();
        ContextMenus.show(items, contextMenuActivity, view,
                displaySize.x, displaySize.y,
                contextMenuActivity.getMenuWidth(),
                contextMenuActivity.getMenuHeight(),
                false);
    }
}
