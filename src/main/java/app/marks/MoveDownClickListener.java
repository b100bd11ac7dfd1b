package app.marks;

import android.view.View;

import logging.Logger;

/**
 * "Подвинуть ниже" entry of the favourite-message menu: the row moves one place down in the shown
 * list (message 3 redraws it).
 */
class MoveDownClickListener implements View.OnClickListener {

    final MarkMenuClickListener parentListener;
    final Logger.PositionTag positionTag;

    MoveDownClickListener(MarkMenuClickListener parentListener, Logger.PositionTag positionTag) {
        this.parentListener = parentListener;
        this.positionTag = positionTag;
    }

    @Override
    public void onClick(View view) {
        MoveUpClickListener.move(parentListener.fragment, positionTag, 1);
    }
}
