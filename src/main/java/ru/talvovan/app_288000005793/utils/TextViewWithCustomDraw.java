package ru.talvovan.app_288000005793.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that the About screen's layout names; it draws as a TextView.
 */
public class TextViewWithCustomDraw extends TextView {

    public TextViewWithCustomDraw(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
