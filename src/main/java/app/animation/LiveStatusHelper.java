/*
 * Fills a status line's text view and sets it up for the collapsed or expanded state. It measures
 * the text with the view's own paint to decide whether the toggle button is needed at all. The
 * caller passes its current expanded flag and gets back a LiveStatusState to keep for the next
 * call. The onToggle listener is attached to the button views only while the text does not fit.
 */
package app.animation;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows an element's live status line: hidden when there is no text; one line when collapsed,
 * the whole text when expanded. The expand button is shown only when the text doesn't fit on
 * one line of the width left beside the button.
 */
public class LiveStatusHelper {

    /**
     * Returned to the caller: expanded echoes the requested flag, except that empty text resets it
     * to false; forceCollapse is set when the text fits on one line.
     */
    public static class LiveStatusState {
        public boolean expanded;
        public boolean forceCollapse;
    }

    public static LiveStatusState showLiveStatus(ScrollView scrollView, LinearLayout layout, TextView textView,
            RelativeLayout btnLayout, ImageView btnImage, SpannableStringBuilder text, boolean hideWhenEmpty,
            int widthWithCheckIcon, int widthWithBtn, int textSize, boolean expanded, View.OnClickListener onToggle) {
        LiveStatusState state = new LiveStatusState();
        state.expanded = expanded;
        if (layout == null || textView == null) {
            return state;
        }
        // With hideWhenEmpty false the layout keeps whatever visibility it had; only the text is
        // cleared.
        if (text == null || text.length() == 0) {
            if (hideWhenEmpty) {
                layout.setVisibility(View.GONE);
            }
            textView.setText("");
            state.expanded = false;
            return state;
        }
        textView.setText(text);
        float textWidth = textView.getPaint().measureText(text, 0, text.length());
        // A newline always makes the button show; otherwise textSize serves as a margin. For
        // example, a text width of 300 plus a size of 40 gives 340, which fits a
        // widthWithCheckIcon of 350.
        boolean fits = text.toString().indexOf('\n') < 0 && textWidth + textSize <= widthWithCheckIcon;
        if (fits) {
            state.forceCollapse = true;
        }
        boolean showExpanded = expanded && !fits;
        textView.setSingleLine(!showExpanded);
        textView.setEllipsize(showExpanded ? null : TextUtils.TruncateAt.END);
        if (btnLayout != null) {
            btnLayout.setVisibility(fits ? View.GONE : View.VISIBLE);
            btnLayout.setOnClickListener(fits ? null : onToggle);
        }
        if (btnImage != null) {
            btnImage.setRotation(showExpanded ? 180.0f : 0.0f);
            btnImage.setOnClickListener(fits ? null : onToggle);
        }
        if (scrollView != null) {
            scrollView.scrollTo(0, 0);
        }
        layout.setVisibility(View.VISIBLE);
        return state;
    }
}
