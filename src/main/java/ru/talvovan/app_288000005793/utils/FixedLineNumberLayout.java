/*
 * Stacks the visible children in one column at the left padding, with PAD_V between neighbours,
 * and calls the measured listener after every measure pass. onMeasure and onLayout skip GONE
 * children the same way, so the measured height matches where the children are placed.
 */
package ru.talvovan.app_288000005793.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stacks its children one per line (e.g. the attached files of a message), with a vertical gap
 * of PAD_V between lines, and tells a listener each time it has been measured.
 */
public class FixedLineNumberLayout extends ViewGroup {

    public interface OnMeasuredListener {
        void onMeasured(View v);
    }

    private int PAD_V = 0;
    private OnMeasuredListener measuredListener;

    public FixedLineNumberLayout(Context context) {
        super(context);
    }

    public FixedLineNumberLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPAD_V(int padV) {
        PAD_V = padV;
        requestLayout();
    }

    public void setMeasuredListener(OnMeasuredListener listener) {
        measuredListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        int lines = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) continue;
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            width = Math.max(width, child.getMeasuredWidth());
            // Only the second and later visible children add the gap; e.g. heights 20, 30 and 10
            // with PAD_V 4 give 20 + 34 + 14 = 68 before padding.
            height += child.getMeasuredHeight() + (lines > 0 ? PAD_V : 0);
            lines++;
        }
        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();
        // resolveSize uses the parent's size for an EXACTLY spec and caps the content size at an
        // AT_MOST limit.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
        if (measuredListener != null) {
            measuredListener.onMeasured(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int y = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) continue;
            child.layout(getPaddingLeft(), y, getPaddingLeft() + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            // PAD_V is added after every child, but only the next child's top uses it, so the last
            // gap never extends the content.
            y += child.getMeasuredHeight() + PAD_V;
        }
    }
}
