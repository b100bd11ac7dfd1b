package app.marks;

import android.os.Message;
import android.view.View;

import java.util.Collections;

import logging.Logger;

/**
 * "Подвинуть выше" entry of the favourite-message menu: the row moves one place up in the shown
 * list (message 3 redraws it).
 */
class MoveUpClickListener implements View.OnClickListener {

    final MarkMenuClickListener parentListener;
    final Logger.PositionTag positionTag;

    MoveUpClickListener(MarkMenuClickListener parentListener, Logger.PositionTag positionTag) {
        this.parentListener = parentListener;
        this.positionTag = positionTag;
    }

    @Override
    public void onClick(View view) {
        move(parentListener.fragment, positionTag, -1);
    }

    /** Moves the row by places (-1 up, 1 down) in the shown list, unless that leaves the list. */
    static void move(MarksFragment fragment, Logger.PositionTag positionTag, int by) {
        int index = fragment.getElementIndex(positionTag.type, positionTag.id);
        if (index < 0 || index + by < 0 || index + by >= fragment.items.size()) return;
        Collections.swap(fragment.items, index, index + by);
        fragment.handleMessage(Message.obtain(null, 3));
    }
}
