/*
 * Places the visible children left to right and starts a new row when the next child would pass
 * the width. When maxLines is positive, rows beyond it are cut. onMeasure stores the height for
 * getMaxAvailableHeight and then calls the measured listener. onLayout repeats the wrapping within
 * its own bounds.
 */
package ru.talvovan.app_288000005793.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right, wrapping to a new row when one doesn't fit.
 */
public class FlowLayout extends ViewGroup {

    public interface OnMeasuredListener {
        void onMeasured(View measuredView);
    }

    private OnMeasuredListener measuredListener;
    private int maxAvailableHeight = 0;
    // rows shown at most (0 = all); children that would start a further row are left out
    private int maxLines = 0;

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMeasuredListener(OnMeasuredListener listener) {
        measuredListener = listener;
    }

    /** All children on one row (those that don't fit are left out). */
    public void setOneLineMode(boolean oneLine) {
        setMaxLinesCount(oneLine ? 1 : 0);
    }

    public void setMaxLinesCount(int lines) {
        maxLines = lines;
        requestLayout();
    }

    /** The height of the rows as last measured (0 before). */
    public int getMaxAvailableHeight() {
        return maxAvailableHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // With an UNSPECIFIED width no child ever wraps, so all children share one row.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) maxWidth = Integer.MAX_VALUE;
        int x = 0, y = 0, rowHeight = 0, width = 0, rows = 1;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            // x > 0 keeps the first child of a row on that row even when it alone is wider than
            // maxWidth.
            if (x > 0 && x + w > maxWidth) {
                // rows++ compares before it increments. With maxLines 2 the first wrap sees 1 and
                // goes on, and the second sees 2 and stops, so the remaining children add no size.
                if (maxLines > 0 && rows++ >= maxLines) break;
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            x += w;
            width = Math.max(width, x);
            rowHeight = Math.max(rowHeight, h);
        }
        // rowHeight still holds only the last row; the earlier rows were already added into y at
        // each wrap.
        int height = y + rowHeight + getPaddingTop() + getPaddingBottom();
        maxAvailableHeight = height;
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
        if (measuredListener != null) measuredListener.onMeasured(this);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // x starts at the left padding, so the right limit counts from the view's left edge: the
        // width minus the right padding.
        int maxWidth = r - l - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0, rows = 1;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            // A child past the cap gets empty bounds and x stays where it was. A later, narrower
            // child that fits the last row's remaining width is still placed.
            if (x > getPaddingLeft() && x + w > maxWidth && maxLines > 0 && rows >= maxLines) {
                child.layout(0, 0, 0, 0);
                continue;
            }
            if (x > getPaddingLeft() && x + w > maxWidth) {
                rows++;
                x = getPaddingLeft();
                y += rowHeight;
                rowHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
