package widgets;

import android.widget.LinearLayout;

/** Builds the view of one tab of a custom tab strip (SearchTabsController) for the tab's title. */
public interface TabIndicatorFactory {
    LinearLayout createIndicator(String title, boolean active);
}
