package app.marks;

import android.os.Message;
import android.view.View;

import java.util.Collections;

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
        MarksFragment fragment = parentListener.fragment;
        int index = fragment.getElementIndex(positionTag.type, positionTag.id);
        if (index < 0 || index >= fragment.items.size() - 1) return;
        Collections.swap(fragment.items, index, index + 1);
        fragment.handleMessage(Message.obtain(null, 3));
    }
}
