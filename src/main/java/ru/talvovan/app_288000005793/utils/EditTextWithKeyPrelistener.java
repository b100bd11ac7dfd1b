package ru.talvovan.app_288000005793.utils;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import java.util.List;

/**
 * An EditText that reports keys before the IME handles them (onKeyPreIme) and highlights the
 * matches of a search string at the given positions.
 */
public class EditTextWithKeyPrelistener extends EditText {

    public interface OnKeyPreListener {
        boolean onKeyPre(EditText editText, int keyCode, KeyEvent event);
    }

    private OnKeyPreListener keyPreListener;
    private List<Integer> searchPositions;
    private String searchStr;
    private boolean showSelection;

    public EditTextWithKeyPrelistener(Context context) {
        super(context);
    }

    public EditTextWithKeyPrelistener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnKeyPreListener(OnKeyPreListener listener) {
        keyPreListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyPreListener != null && keyPreListener.onKeyPre(this, keyCode, event)) return true;
        return super.onKeyPreIme(keyCode, event);
    }

    /** The list is read each time the highlighting is refreshed. */
    public void setSearchPositions(List<Integer> positions) {
        searchPositions = positions;
    }

    public void setSearchStr(String str) {
        searchStr = str;
        refreshSearch();
    }

    public void setShowSelection(boolean show) {
        showSelection = show;
        refreshSearch();
    }

    /** Marks each match of the search string (yellow while showSelection is on). */
    public void refreshSearch() {
        Editable text = getText();
        if (text == null) return;
        for (BackgroundColorSpan span : text.getSpans(0, text.length(), BackgroundColorSpan.class)) {
            text.removeSpan(span);
        }
        if (!showSelection || searchStr == null || searchStr.length() == 0 || searchPositions == null) return;
        for (Integer pos : searchPositions) {
            if (pos != null && pos >= 0 && pos + searchStr.length() <= text.length()) {
                text.setSpan(new BackgroundColorSpan(Color.YELLOW), pos, pos + searchStr.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /** The top of the line holding the character, or -1 before layout. */
    public int getYForPosition(int position) {
        Layout layout = getLayout();
        if (layout == null || position < 0 || position > length()) return -1;
        return layout.getLineTop(layout.getLineForOffset(position)) + getTotalPaddingTop();
    }
}
