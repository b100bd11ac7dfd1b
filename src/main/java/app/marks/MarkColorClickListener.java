package app.marks;

import android.view.View;

import app.adapters.MarkItem;
import app.element.tabs.ElementMarksController;
import app.favorites.FavoriteChecker;
import logging.Logger;

/**
 * "К пометке" entry of the favourite-message menu: opens the mark of the favourite in the editor.
 */
class MarkColorClickListener implements View.OnClickListener {

    final MarkMenuClickListener parentListener;
    final FavoriteChecker.FavoriteInfo favoriteInfo;

    MarkColorClickListener(MarkMenuClickListener parentListener, FavoriteChecker.FavoriteInfo favoriteInfo) {
        this.parentListener = parentListener;
        this.favoriteInfo = favoriteInfo;
    }

    /** The shown mark with these ser/num ids, or null. */
    static MarkItem findMark(MarksFragment fragment, Logger.ElementPosition position) {
        for (MarkItem item : fragment.items) {
            if (item.serId == position.serId && item.numId == position.numId) return item;
        }
        return null;
    }

    @Override
    public void onClick(View view) {
        MarkItem mark = findMark(parentListener.fragment, favoriteInfo.position);
        if (mark == null) return;
        ElementMarksController.openMarkEditor(parentListener.activity, mark, mark.contact, "favorite_menu:mark");
    }
}
