package ru.talvovan.app_288000005793.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import app.adapters.MessageItem;

/**
 * The text of a message bubble followed by its postfix: the time (in its own size and colour)
 * and the status icon (or the icon that replaces it while sending), set after the text and added
 * to it by updatePostfix.
 */
public class TextViewWithPostfix extends TextView {

    private CharSequence postfixText;
    private int postfixTextSize = 0;
    private String postfixTextColor = null;
    private Drawable statusIcon;
    private Drawable replacementIcon;
    private boolean useReplacement;
    private int moreBtnSize = 0;
    private MessageItem msgItem;

    public TextViewWithPostfix(Context context) {
        super(context);
    }

    public TextViewWithPostfix(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Forgets the postfix of the message shown before (a recycled row). */
    public void resetPostfix() {
        clearPostfix();
        postfixTextSize = 0;
        postfixTextColor = null;
        moreBtnSize = 0;
        msgItem = null;
    }

    /** The text is shown without postfix. */
    public void clearPostfix() {
        postfixText = null;
        statusIcon = null;
        replacementIcon = null;
        useReplacement = false;
    }

    public void setMaxAvailableWidth(int width) {
        if (width > 0) setMaxWidth(width);
    }

    public void setCorrespondingMsgItem(MessageItem item) {
        msgItem = item;
    }

    public void setMoreBtnSize(int size) {
        moreBtnSize = size;
    }

    public void setPostfixTextSize(int size) {
        postfixTextSize = size;
    }

    public void setPostfixTextColor(String color) {
        postfixTextColor = color;
    }

    public void setPostfixText(SpannableStringBuilder text) {
        postfixText = text;
    }

    public void setStatusIcons(Drawable icon, int width, int height, Drawable replacement, boolean isReplacement) {
        statusIcon = icon;
        replacementIcon = replacement;
        useReplacement = isReplacement;
        if (icon != null) icon.setBounds(0, 0, width, height);
        if (replacement != null) replacement.setBounds(0, 0, width, height);
    }

    /** Puts the postfix after the text set last (nothing when there is none). */
    public void updatePostfix() {
        Drawable icon = useReplacement ? replacementIcon : statusIcon;
        if ((postfixText == null || postfixText.length() == 0) && icon == null) return;
        SpannableStringBuilder b = new SpannableStringBuilder(getText());
        b.append("\u00A0\u00A0");
        int start = b.length();
        if (postfixText != null) b.append(postfixText);
        if (postfixTextSize > 0) b.setSpan(new AbsoluteSizeSpan(postfixTextSize), start, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (postfixTextColor != null) b.setSpan(new ForegroundColorSpan(Color.parseColor(postfixTextColor)), start, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (icon != null) {
            b.append("\u00A0 ");
            b.setSpan(new ImageSpan(icon), b.length() - 1, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(b);
    }
}
