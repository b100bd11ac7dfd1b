package app.element.tabs;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import app.animation.Log;
import ru.talvovan.app_288000005793.BaseActivity;
import widgets.TabIndicatorFactory;

/**
 * A strip of custom tabs in a LinearLayout inside a HorizontalScrollView: each tab is the view its
 * TabIndicatorFactory builds, tagged with the tab's name; a click selects it (the selected tab
 * gets the selection colour as background) and is passed on to the tab's listener.
 */
public class SearchTabsController {

    private String name;
    private BaseActivity activity;
    private LinearLayout container;
    private HorizontalScrollView scroll;
    private int selectedColor;
    private int normalColor;
    private final ArrayList<View> tabs = new ArrayList<>();
    private int current = -1;

    public void init(String name, BaseActivity activity, LinearLayout container, HorizontalScrollView scroll, int rows,
                     int selectedColor, int normalColor) {
        this.name = name;
        this.activity = activity;
        this.container = container;
        this.scroll = scroll;
        this.selectedColor = selectedColor;
        this.normalColor = normalColor;
        if (container != null) container.removeAllViews();
        tabs.clear();
        current = -1;
    }

    public void addTab(String tag, final View.OnClickListener listener, TabIndicatorFactory factory) {
        LinearLayout indicator = factory != null ? factory.createIndicator(tag, false) : null;
        if (indicator == null || container == null) {
            Log.warn("STC", String.format("%s addTab %s: no indicator", name, tag));
            return;
        }
        indicator.setTag(tag);
        indicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(tabs.indexOf(view));
                if (listener != null) listener.onClick(view);
            }
        });
        tabs.add(indicator);
        container.addView(indicator);
    }

    /** Shares the screen width equally between the tabs. */
    public void invalidateTabsWidth() {
        if (tabs.isEmpty() || activity == null) return;
        int width = activity.getScreenSize().x / tabs.size();
        for (View tab : tabs) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
            tab.setLayoutParams(params);
        }
    }

    public void selectTab(int index) {
        if (index < 0 || index >= tabs.size()) return;
        current = index;
        for (int i = 0; i < tabs.size(); i++) {
            tabs.get(i).setBackgroundColor(i == index ? selectedColor : normalColor);
        }
        if (scroll != null) scroll.smoothScrollTo(tabs.get(index).getLeft(), 0);
    }

    public void setCurrentTabByTag(String tag) {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).getTag().equals(tag)) {
                selectTab(i);
                return;
            }
        }
    }

    public String getCurrentTabTag() {
        return current >= 0 ? (String) tabs.get(current).getTag() : null;
    }

    /** The view of the tab at index, or null. */
    public View getTabView(int index) {
        return index >= 0 && index < tabs.size() ? tabs.get(index) : null;
    }
}
