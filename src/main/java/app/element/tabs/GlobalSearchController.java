/*
 * Runs a four-page global search screen (elements, messages, forums, marks) in one of three
 * display modes: a ViewPager2 with a TabLayout, a custom scrollable icon strip, or a TabHost whose
 * tabs swap fragments in a container. The host builds the controller with the initial page, query,
 * checkbox filter, default element and an encoded page history, then calls attachViews, which sets
 * up the tabs and selects the initial page. Page changes update the title from getTitle and call
 * the SearchChangeListener. In pager mode a stack of visited pages lets goBack return to earlier
 * pages. saveState writes the page type, query, filter, default element and encoded history into a
 * Bundle.
 */
package app.element.tabs;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import app.adapters.SearchPagerAdapter;
import app.adapters.SearchPagerAdapter.SearchPageSpec;
import strings.StringUtils;
import config.FeatureFlags;
import app.marks.BaseMarksFragment;
import app.marks.GlobalSearchFragment;
import contacts.ContactItem;
import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.R;
import widgets.TabIndicatorFactory;
import app.animation.BundleUtils;
import app.animation.Log;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;

public class GlobalSearchController implements View.OnClickListener {
    /**
     * Bundle keys under which saveState stores the controller's state.
     */
    private static final String KEY_ELEMENT = "GLOBAL_SEARCH_DEFAULT_ELEMENT";
    private static final String KEY_PAGES = "GLOBAL_SEARCH_PAGE_HISTORY";
    private static final String KEY_TYPE = "global_search_type";
    private static final String KEY_QUERY = "global_search_string";
    private static final String KEY_CHECKBOX = "global_checkbox_string";
    /**
     * Page indices; they match the order of pages built in setupTabs, the ViewPager positions,
     * tagForPage and pageIndexForTag.
     */
    private static final int PAGE_ELEMENTS = 0;
    private static final int PAGE_MESSAGES = 1;
    private static final int PAGE_FORUMS = 2;
    private static final int PAGE_MARKS = 3;
    private static final String DBG = "GSRC";
    /**
     * Hint for page 0, chosen once when the class loads from FeatureFlags.isCorporate(); it is
     * also the starting value of currentTitle.
     */
    public static final String ELEMENTS_HINT = FeatureFlags.isCorporate()
    ? "Сотрудника, отдела, группы, филиала"
    : "Пользователя, организации, сообщества";

    private BaseActivity activity;
    private WidthProvider widthProvider;
    private SearchChangeListener changeListener;
    private FragmentManagerProvider fragmentManagerProvider;
    private int containerId;
    private int initialPage;
    /**
     * The initial query; initialize calls length() on it and on checkboxString, so neither may be
     * null.
     */
    private String searchString;
    private String checkboxString;
    /**
     * When set, passed to fragments as "kind:id", built from getKind() and getId().
     */
    public ContactItem defaultElement;
    /**
     * Encoded page history; setupTabs decodes it with StringUtils.decodeHistory to seed
     * pageHistory.
     */
    public String savedHistory;

    private TabHost tabHost;
    private SearchTabsController tabsController;
    private SearchPagerAdapter pagerAdapter;
    /**
     * Pager-mode stack of page indices to return to. The top is the most recent page left, and it
     * may repeat the page currently shown.
     */
    private Stack<Integer> pageHistory;
    /**
     * When true, onPageSelected pushes the page being left. goBack sets it to false around its own
     * page change so that change is not recorded, and the callback then sets it back to true.
     */
    private boolean skipHistoryPush;
    private boolean useCustomTabs = true;
    private LinearLayout tabsContainer = null;
    private HorizontalScrollView tabsScroll = null;
    private TabLayout tabLayout = null;
    private ViewPager2 viewPager = null;
    /**
     * Set just before syncTabWithFragment switches the TabHost in code, so onTabChanged skips one
     * showTab call instead of reloading the page.
     */
    private boolean suppressTabChange = false;
    private String currentTitle = ELEMENTS_HINT;
    /**
     * Localized tab titles in page order, filled by both tab modes; findTabTag checks names
     * against it.
     */
    private ArrayList<String> tabTags = new ArrayList<>();
    FragmentManager fragmentManager = null;
    private boolean usePager = true;
    /**
     * Page shown before the current selection; -1 until initialize sets it to initialPage.
     */
    private int currentPage = -1;

    public interface WidthProvider {
        int getWidth();
    }

    public interface SearchChangeListener {
        void onSearchChanged();
    }

    public interface FragmentManagerProvider {
        FragmentManager getFragmentManager();
    }

    public GlobalSearchController(BaseActivity activity, WidthProvider widthProvider, SearchChangeListener changeListener, FragmentManagerProvider fragmentManagerProvider, int containerId, int initialPage, String searchString, String checkboxString, ContactItem defaultElement, String savedHistory) {
        this.activity = activity;
        this.widthProvider = widthProvider;
        this.changeListener = changeListener;
        this.fragmentManagerProvider = fragmentManagerProvider;
        this.containerId = containerId;
        this.initialPage = initialPage;
        this.searchString = searchString;
        this.checkboxString = checkboxString;
        this.defaultElement = defaultElement;
        this.savedHistory = savedHistory;
    }

    /**
     * Builds the pager, the custom strip or the TabHost, chosen by usePager and then
     * useCustomTabs, and hides the strip views in TabHost mode.
     */
    private void setupTabs() {
        if (usePager) {
            if (viewPager != null && tabLayout != null) {
                // Example: a default element of kind 2 and id 57 gives "2:57". The ':' char is
                // formatted through %s. With no default element the value stays "".
                String defInfo = "";
                if (defaultElement != null) {
                    defInfo = String.format("%d%s%d", defaultElement.getKind(), ':', defaultElement.getId());
                }

                // Only the page equal to initialPage gets the starting query (see queryForPage).
                // Only the elements page gets the checkbox filter.
                SearchPageSpec elementsPage = new SearchPageSpec(queryForPage(PAGE_ELEMENTS, searchString), checkboxString, defInfo, "elements_search");
                SearchPageSpec messagesPage = new SearchPageSpec(queryForPage(PAGE_MESSAGES, searchString), "", defInfo, "messages_search");
                SearchPageSpec forumsPage = new SearchPageSpec(queryForPage(PAGE_FORUMS, searchString), "", defInfo, "forums_search");
                SearchPageSpec marksPage = new SearchPageSpec(queryForPage(PAGE_MARKS, searchString), "", defInfo, "marks_search");

                // The insertion order here sets the pager positions, so it must stay in step with
                // the PAGE_* indices and tagForPage.
                ArrayList pages = new ArrayList();
                pages.add(elementsPage);
                pages.add(messagesPage);
                pages.add(forumsPage);
                pages.add(marksPage);
                ArrayList pageTags = new ArrayList();
                pageTags.add("elements_search");
                pageTags.add("messages_search");
                pageTags.add("forums_search");
                pageTags.add("marks_search");

                pagerAdapter = new SearchPagerAdapter(activity.getSupportFragmentManager(), activity.getLifecycle(), activity, pageTags, pages);
                viewPager.setAdapter(pagerAdapter);
                // With four pages the limit is 3, so every page stays created while the user
                // swipes, and pagerAdapter.findFragment can reach pages that are not visible.
                if (pages.size() > 1) {
                    viewPager.setOffscreenPageLimit(pages.size() - 1);
                }

                // The strategy leaves tabs blank; their titles are filled from the adapter in the
                // loop below, after attach has created one tab per page.
                new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(TabLayout.Tab tab, int position) {
                    }
                }).attach();
                // A missing or empty history starts a new stack that holds just the initial page.
                pageHistory = StringUtils.decodeHistory(savedHistory);
                boolean pushInitial;
                if (pageHistory == null || pageHistory.size() == 0) {
                    pageHistory = new Stack<>();
                    pushInitial = true;
                } else {
                    // Pushes initialPage unless it is already on top. Example: history [0,2] with
                    // initialPage 2 gives lastIndexOf 1 = size-1, so nothing is pushed; with
                    // initialPage 1 it gives -1, so the stack becomes [0,2,1].
                    pushInitial = pageHistory.lastIndexOf(initialPage) != pageHistory.size() - 1;
                }

                if (pushInitial) {
                    pageHistory.push(initialPage);
                }

                viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                    @Override
                    public void onPageSelected(int position) {
                        // Remember the page being left so that goBack() can return to it
                        if (skipHistoryPush) {
                            pageHistory.push(currentPage);
                        } else {
                            // Only a selection made by goBack reaches this branch; re-arming here
                            // makes the next user change recorded again.
                            skipHistoryPush = true;
                        }
                        currentPage = position;
                        updateTitle(position);
                    }
                });
                // Arms recording before initialize calls setCurrentItem. Because initialize sets
                // currentPage to initialPage first, that first selection may push a copy of the
                // page shown, which goBack skips.
                skipHistoryPush = true;
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
                tabLayout.setLayoutParams(params);

                // Tab count equals the adapter's page count after attach, so each tab takes its
                // title from the page at the same position.
                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    TabLayout.Tab tab = tabLayout.getTabAt(i);
                    tab.setText(pagerAdapter.getTabTitle(i));
                }
            }
        } else if (useCustomTabs) {
            if (tabsContainer != null) {
                tabsContainer.setVisibility(View.VISIBLE);
            }

            if (tabsScroll != null) {
                tabsScroll.setVisibility(View.VISIBLE);
            }

            tabsController = new SearchTabsController();
            int bgColor = ResourceUtils.getColor(activity, R.color.colorSearchPanel);
            int textColor = ResourceUtils.getColor(activity, R.color.colorPrimary);
            tabsController.init("search_tabs", activity, tabsContainer, tabsScroll, 1, bgColor, textColor);

            // Each tab view carries its localized title as its tag; clicks with no view or no tag
            // are ignored, and the others are passed to showTab.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view == null) {
                        return;
                    }
                    String tag = (String) view.getTag();
                    if (tag == null) {
                        return;
                    }
                    showTab(tag, 0, null, false);
                }
            };

            // Maps a localized title to an icon-only indicator. A null title or a dead activity
            // gives null. A title that matches no page gives icon null, so the descriptor ends in
            // an empty icon name after "vmg_empty;".
            TabIndicatorFactory factory = new TabIndicatorFactory() {
                @Override public LinearLayout createIndicator(String title, boolean active) {
                    if (title == null || !BaseActivity.isActivityAlive(activity)) {
                        return null;
                    }
                    String icon = title.equals(StringUtils.getString(activity, R.string.action_global_search_elements))
                            ? "vmg_search_contacts"
                            : (title.equals(StringUtils.getString(activity, R.string.action_global_search_messages))
                            ? "vmg_search_messages"
                            : (title.equals(StringUtils.getString(activity, R.string.action_global_search_forums))
                            ? "vmg_search_forums"
                            : (title.equals(StringUtils.getString(activity, R.string.action_global_search_marks))
                            ? "vmg_search_marks"
                            : null)));
                    // newDrawable().mutate() gives each indicator its own drawable state, so
                    // changing one tab's icon does not change others loaded from the same
                    // resource.
                    Drawable drawable = ResourceUtils.getDrawable(
                            "@drawable;vmg_empty;" + StringUtils.orDefault(icon, "")).getConstantState().newDrawable().mutate();
                    View customView = BaseActivity.getInflater(activity)
                            .inflate(R.layout.custom_tab_indicator, null, false);
                    TextView textView = (TextView) customView.findViewById(R.id.tabIndicatorText);
                    textView.setVisibility(View.GONE);
                    ImageView imageView = (ImageView) customView.findViewById(R.id.tabIndicatorImg);
                    ViewUtils.setSize(imageView, ResourceUtils.getTabIconSize().width, ResourceUtils.getTabIconSize().height);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageView.setImageDrawable(drawable);
                    LinearLayout indicatorLayout = new LinearLayout(activity);
                    indicatorLayout.addView(customView);
                    return indicatorLayout;
                }
            };
            // Tabs are added only while the activity is alive, in page order, and each title is
            // also recorded in tabTags; the first tab is then selected.
            if (BaseActivity.isActivityAlive(activity)) {
                String tag = StringUtils.getString(activity, R.string.action_global_search_elements);
                tabsController.addTab(tag, listener, factory);
                tabTags.add(tag);
                tag = StringUtils.getString(activity, R.string.action_global_search_messages);
                tabsController.addTab(tag, listener, factory);
                tabTags.add(tag);
                tag = StringUtils.getString(activity, R.string.action_global_search_forums);
                tabsController.addTab(tag, listener, factory);
                tabTags.add(tag);
                tag = StringUtils.getString(activity, R.string.action_global_search_marks);
                tabsController.addTab(tag, listener, factory);
                tabTags.add(tag);
                tabsController.invalidateTabsWidth();
                tabsController.selectTab(0);
            }
        } else {
            if (tabsContainer != null) {
                tabsContainer.setVisibility(View.GONE);
            }

            if (tabsScroll != null) {
                tabsScroll.setVisibility(View.GONE);
            }

            // Without a TabHost this mode has nothing to build, so the setup stops here after
            // hiding the strip.
            if (tabHost == null) {
                Log.warn("GSA", "GlobalSearchActivity.initTabs !!! no tab host !!!");
                return;
            }

            // A TabHost not hosted by a TabActivity needs setup() before any tab can be added.
            tabHost.setup();
            tabHost.getTabWidget().setDividerDrawable(R.drawable.search_tab_background);
            addTab(R.string.action_global_search_elements, "@drawable;vmg_empty;vmg_search_contacts");
            addTab(R.string.action_global_search_messages, "@drawable;vmg_empty;vmg_search_messages");
            addTab(R.string.action_global_search_forums, "@drawable;vmg_empty;vmg_search_forums");
            addTab(R.string.action_global_search_marks, "@drawable;vmg_empty;vmg_search_marks");
            invalidateTabsWidth();
            // Each user tab change runs showTab. A change made by syncTabWithFragment uses up the
            // suppressTabChange flag instead, which prevents a loop.
            tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String tag) {
                    if (!suppressTabChange) {
                        showTab(tag, 0, null, false);
                    } else {
                        suppressTabChange = false;
                    }
                }
            });
        }
    }

    /**
     * Custom-strip mode delegates the sizing to tabsController. TabHost mode measures each tab and
     * turns pixel widths into layout weights that fill the screen width.
     */
    private void invalidateTabsWidth() {
        Log.debug(DBG, ">tabs:gsearch");
        if (useCustomTabs) {
            if (tabsController != null) {
                tabsController.invalidateTabsWidth();
            } else {
                Log.warn(DBG, "globalsearch invalidateTabsWidth !!! no tabsController !!!");
            }
        } else if (tabHost == null) {
            Log.warn(DBG, "GlobalSearchActivity.invalidateTabsWidth !!! no tab host !!!");
        } else {
            int maxWidth = 0;
            int totalWidth = 0;
            int tabCount = tabHost.getTabWidget().getTabCount();
            ArrayList<Integer> lw = new ArrayList<>();
            int maxHeight = 0;

            // Each tab is measured with UNSPECIFIED specs to get its natural size. A missing child
            // still adds 0 to lw, so list indices stay aligned with tab indices.
            for (int i = 0; i < tabCount; i++) {
                int w = 0;
                View v = tabHost.getTabWidget().getChildAt(i);
                if (v != null) {
                    LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) v.getLayoutParams();
                    v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    w = v.getMeasuredWidth();
                    int h = v.getMeasuredHeight();
                    if (w > maxWidth) {
                        maxWidth = w;
                    }

                    if (h > maxHeight) {
                        maxHeight = h;
                    }

                    totalWidth += w;
                }

                Log.debug(DBG, String.format(">tabs:gsearch %d need %d", i, w));
                lw.add(w);
            }

            // All tabs get the same height: the tallest measured tab plus 10dp.
            int height = maxHeight + ViewUtils.dpToPx(10.0F, activity);
            int sw = getScreenWidth();
            Log.debug(DBG, String.format(">tabs:gsearch max -> %d", maxWidth));
            Log.debug(DBG, String.format(">tabs:gsearch screen - %d", sw));
            Log.debug(DBG, String.format(">tabs:gsearch total - %d", totalWidth));
            // Spread the screen width over the tabs, then hand out the remaining pixels one by one
            if (sw != totalWidth && totalWidth > 0) {
                int savg = (int) ((float) sw / (float) tabCount);
                Log.debug(DBG, String.format(">tabs:gsearch avwidth -> %d", savg));
                // If the widest tab is wider than an equal share, the widths are scaled in
                // proportion to keep their ratios; otherwise every tab gets the equal share.
                // Example: sw 1080 and widths 200,300,250,250 (total 1000): savg 270 < 300, so
                // they scale to 216,324,270,270.
                boolean f = (float) savg < (float) maxWidth;
                int newSum = 0;

                int w;
                for (int i = 0; i < tabCount; i++) {
                    w = lw.get(i);
                    if (f) {
                        w = (int) ((float) w * (float) sw / (float) totalWidth);
                    } else {
                        w = savg;
                    }

                    newSum += w;
                    lw.set(i, w);
                }

                // Pixels lost to truncation are spread out again, with tabCount-1 added before
                // dividing. Example: after equal shares of 270 for sw 1080, w = 0+3, one = 0, l =
                // 3, so the widths become 271,271,271,270.
                w = sw - newSum;
                w += tabCount - 1;
                if (w > 0) {
                    int one = (int) ((float) w / (float) tabCount);
                    int l = w - one * tabCount;
                    Log.debug(DBG, String.format(">tabs:gsearch left sp=%d one=%d l=%d", (int) ((float) w), one, l));

                    for (int i = 0; i < tabCount; i++) {
                        w = lw.get(i);
                        w += one;
                        if (l > 0) {
                            ++w;
                            --l;
                        }

                        Log.debug(DBG, String.format(">tabs:gsearch %d w -> %d", i, w));
                        lw.set(i, w);
                    }
                }
            }

            // The widths become layout weights. The weight sum is set to their total, so each
            // tab's share of the strip follows its computed width.
            totalWidth = 0;

            for (int i = 0; i < tabCount; i++) {
                View v = tabHost.getTabWidget().getChildAt(i);
                if (v != null) {
                    LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) v.getLayoutParams();
                    int w = lw.get(i);
                    llp.weight = w;
                    totalWidth += w;
                    Log.debug(DBG, String.format(">tabs:gsearch %d w f -> %d", i, w));
                    llp.height = height;
                    v.setLayoutParams(llp);
                }
            }

            tabHost.getTabWidget().setWeightSum(totalWidth);
        }
    }

    /**
     * Adds one icon-only TabHost tab for a localized title, which also serves as its tag. It stops
     * early when the activity is gone or there is no TabHost.
     */
    private void addTab(int resourceId, String elementsimg) {
        if (!BaseActivity.isActivityAlive(activity)) {
            return;
        }

        if (tabHost == null) {
            Log.warn("GSA", "GlobalSearchActivity.addTab !!! no tab host !!!");
            return;
        }

        String tabTag = activity.getString(resourceId);
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabTag);
        Drawable drawable = ResourceUtils.getDrawable(elementsimg).getConstantState().newDrawable().mutate();
        View customView = BaseActivity.getInflater(activity).inflate(R.layout.custom_tab_indicator,
                tabHost.getTabWidget(), false);
        TextView textView = (TextView) customView.findViewById(R.id.tabIndicatorText);
        textView.setVisibility(View.GONE);
        ImageView imageView = (ImageView) customView.findViewById(R.id.tabIndicatorImg);
        ViewUtils.setSize(imageView, ResourceUtils.getTabIconSize().width, ResourceUtils.getTabIconSize().height);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageDrawable(drawable);
        tabSpec.setIndicator(customView);
        // Every tab points at the same tabcontent view; the visible page is the fragment that
        // showTab puts into containerId.
        tabSpec.setContent(android.R.id.tabcontent);
        tabHost.addTab(tabSpec);
        tabTags.add(tabTag);
        // The tab just added is the last child, so the search background goes on the new tab only.
        int index = tabHost.getTabWidget().getTabCount() - 1;
        tabHost.getTabWidget().getChildAt(index).setBackgroundResource(R.drawable.search_tab_background);
    }

    /**
     * Pager mode asks the adapter for the fragment at the current position. Any failure, such as a
     * page that is not a GlobalSearchFragment, yields null. Other modes return the fragment
     * currently in containerId, or null with no FragmentManager.
     */
    private Fragment currentFragment() {
        if (usePager && viewPager != null && pagerAdapter != null) {
            GlobalSearchFragment fragment = null;

            try {
                fragment = (GlobalSearchFragment) pagerAdapter.findFragment(viewPager.getCurrentItem());
            } catch (Exception ignored) {
            }

            return fragment;
        } else {
            ensureFragmentManager();
            return fragmentManager != null ? fragmentManager.findFragmentById(containerId) : null;
        }
    }

    /**
     * Any index outside 1..3 maps to the elements tag; for 0..3 this is the inverse of
     * pageIndexForTag.
     */
    public static String tagForPage(int page) {
        switch (page) {
            case 0:
            default:
                return "elements_search";
            case 1:
                return "messages_search";
            case 2:
                return "forums_search";
            case 3:
                return "marks_search";
        }
    }

    /**
     * Returns name only if it is one of the recorded tab titles, and "" for null, empty or unknown
     * names.
     */
    private String findTabTag(String name) {
        if (name != null && name.length() > 0) {
            for (int i = 0; i < tabTags.size(); i++) {
                String tag = tabTags.get(i);
                if (name.equals(tag)) {
                    return tag;
                }
            }
        }

        return "";
    }

    /**
     * "services_search" maps to -10. A null or unknown name maps to -1, so callers can tell the
     * two cases apart from the valid range 0..3.
     */
    public static int pageIndexForTag(String name) {
        if (name != null) {
            switch (name) {
                case "elements_search":
                    return 0;
                case "messages_search":
                    return 1;
                case "forums_search":
                    return 2;
                case "marks_search":
                    return 3;
                case "services_search":
                    return -10;
                default:
                    return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Example: with initialPage 1, page 1 gets initialQuery and pages 0, 2 and 3 get "".
     */
    private String queryForPage(int page, String initialQuery) {
        return page == initialPage ? initialQuery : "";
    }

    /**
     * The tabs must exist before the initial page is chosen. The extras only reach showTab in the
     * non-pager branch; pager pages get the query through their SearchPageSpec.
     */
    private void initialize() {
        setupTabs();
        HashMap<String, String> extras = new HashMap<>();
        if (searchString.length() > 0) {
            extras.put("search_fragment_search_string", searchString);
        }

        if (checkboxString.length() > 0) {
            extras.put("search_fragment_checkbox_string", checkboxString);
        }

        if (usePager) {
            // currentPage is set before the selection so onPageSelected has a valid page to record
            // as the one left.
            currentPage = initialPage;
            viewPager.setCurrentItem(initialPage, true);
        } else {
            // In tab modes the tag is the localized title, because showTab and the fragment tags
            // use titles, not the "*_search" names.
            showTab(titleForPage(initialPage), 0, extras, true);
        }
    }

    /**
     * Stores the views and builds everything at once. A second call would make a new adapter and
     * register another page-change callback.
     */
    public void attachViews(TabHost tabHost, LinearLayout tabsContainer, HorizontalScrollView scrollView, TabLayout tabLayout, ViewPager2 viewPager) {
        this.tabHost = tabHost;
        this.tabsContainer = tabsContainer;
        this.tabsScroll = scrollView;
        this.tabLayout = tabLayout;
        this.viewPager = viewPager;
        initialize();
    }

    /**
     * A position outside 0..3 keeps the previous title, but the listener is still notified.
     */
    public void updateTitle(int newPosition) {
        switch (newPosition) {
            case 0:
                currentTitle = ELEMENTS_HINT;
                break;
            case 1:
                currentTitle = "В переписках";
                break;
            case 2:
                currentTitle = "В каналах";
                break;
            case 3:
                currentTitle = "В пометках";
        }

        notifyListener();
    }

    /**
     * Updates currentTitle from a localized tab title, without notifying the listener. In the tab
     * modes it first moves the selected tab to match when the title does not start with the
     * current tab's tag.
     */
    public void syncTabWithFragment(String tag) {
        if (usePager) {
            if (tag.equals(StringUtils.getString(activity, R.string.action_global_search_elements))) {
                currentTitle = ELEMENTS_HINT;
            } else if (tag.equals(StringUtils.getString(activity, R.string.action_global_search_messages))) {
                currentTitle = "В переписках";
            } else if (tag.equals(StringUtils.getString(activity, R.string.action_global_search_forums))) {
                currentTitle = "В каналах";
            } else if (tag.equals(StringUtils.getString(activity, R.string.action_global_search_marks))) {
                currentTitle = "В пометках";
            }
        } else if (tabHost == null) {
            Log.warn("GSA", String.format("GlobalSearchActivity.invalidateTabByFragment name=%s !!! no tab host !!!", StringUtils.orDefault(tag, "(null)")));
        } else {
            // With no current tab the current tag is "", and every title starts with "", so no tab
            // switch happens.
            String ctTag = StringUtils.orDefault(useCustomTabs ? tabsController.getCurrentTabTag() : tabHost.getCurrentTabTag(), "");
            if (tag != null && !tag.startsWith(ctTag)) {
                String tabTag = findTabTag(tag);
                if (tabTag.length() > 0) {
                    if (useCustomTabs) {
                        if (tabsController != null) {
                            tabsController.setCurrentTabByTag(tabTag);
                        }
                    } else {
                        // Raised before the switch so that the TabHost listener drops this change
                        // instead of calling showTab again.
                        suppressTabChange = true;
                        tabHost.setCurrentTabByTag(tabTag);
                    }
                }
            }

            if (tag.equals(StringUtils.getString(activity, R.string.action_global_search_elements))) {
                currentTitle = ELEMENTS_HINT;
            } else if (tag.equals(StringUtils.getString(activity, R.string.action_global_search_messages))) {
                currentTitle = "В переписках";
            } else if (tag.equals(StringUtils.getString(activity, R.string.action_global_search_forums))) {
                currentTitle = "В каналах";
            } else if (tag.equals(StringUtils.getString(activity, R.string.action_global_search_marks))) {
                currentTitle = "В пометках";
            }
        }
    }

    /**
     * Opens the page for a localized tab title: types 0..3, and -1 for any other title. Pager mode
     * then does nothing for -1; the fragment path adds nothing new for it but can still show a
     * fragment already tagged with that title.
     */
    public synchronized void showTab(String tag, int stringId2, HashMap<String, String> extras, boolean animate) {
        int fragmentType = -1;
        if (tag.equals(StringUtils.getString(activity, R.string.action_global_search_elements))) {
            fragmentType = 0;
        } else if (tag.equals(StringUtils.getString(activity, R.string.action_global_search_messages))) {
            fragmentType = 1;
        } else if (tag.equals(StringUtils.getString(activity, R.string.action_global_search_forums))) {
            fragmentType = 2;
        } else if (tag.equals(StringUtils.getString(activity, R.string.action_global_search_marks))) {
            fragmentType = 3;
        }

        if (usePager) {
            if (viewPager != null && pagerAdapter != null && fragmentType >= 0) {
                // The Bundle holds the page type, the default element as "kind:id" and each extra
                // as a string. In pager mode it goes to the fragment through setSavedState.
                Bundle extra = new Bundle();
                BundleUtils.putInt(extra, "search_fragment_type", fragmentType);
                if (defaultElement != null) {
                    BundleUtils.putString(extra, "SEARCH_FRAGMENT_DEFAULT_ELEMENT", String.format("%d%s%d", defaultElement.getKind(), ':', defaultElement.getId()));
                }

                if (extras != null) {
                    for (Map.Entry<String, String> en : extras.entrySet()) {
                        BundleUtils.putString(extra, en.getKey(), en.getValue());
                    }
                }

                BaseMarksFragment page = (BaseMarksFragment) pagerAdapter.findFragment(fragmentType);
                if (page == null) {
                    page = (BaseMarksFragment) pagerAdapter.createFragment(fragmentType);
                }

                if (page != null) {
                    page.setSavedState(extra);
                }

                // Jumps without animation. If the position changes, the page-change callback
                // records the page left.
                viewPager.setCurrentItem(fragmentType, false);
                syncTabWithFragment(tag);
            }
        } else {
            try {
                ensureFragmentManager();
                // The fragment shown in the container now is hidden, not removed, so switching
                // back to it keeps its state.
                Fragment originFragment = fragmentManager.findFragmentById(containerId);
                boolean hasOrigin = originFragment != null;
                Fragment destinationFragment = fragmentManager.findFragmentByTag(tag);
                boolean foundDestination = destinationFragment != null;
                if (!foundDestination) {
                    if (fragmentType == 0 || fragmentType == 1 || fragmentType == 2 || fragmentType == 3) {
                        destinationFragment = new GlobalSearchFragment();
                    }
                }

                // Wires the fragment's callbacks back here: a reported title re-syncs the tabs,
                // and an action notifies the listener. Both do nothing once the activity is gone.
                if (destinationFragment != null && destinationFragment instanceof BaseMarksFragment) {
                    ((BaseMarksFragment) destinationFragment).setStringCallback(new BaseMarksFragment.StringCallback() {
                        @Override
                        public void onValue(String value) {
                            if (BaseActivity.isActivityAlive(activity)) {
                                syncTabWithFragment(value);
                            }
                        }
                    });
                    ((BaseMarksFragment) destinationFragment).setActionCallback(new BaseMarksFragment.ActionCallback() {
                        @Override
                        public void onAction() {
                            if (BaseActivity.isActivityAlive(activity)) {
                                notifyListener();
                            }
                        }
                    });
                }

                if (destinationFragment != null) {
                    Bundle extra = new Bundle();
                    BundleUtils.putInt(extra, "search_fragment_type", fragmentType);
                    if (defaultElement != null) {
                        BundleUtils.putString(extra, "SEARCH_FRAGMENT_DEFAULT_ELEMENT", String.format("%d%s%d", defaultElement.getKind(), ':', defaultElement.getId()));
                    }

                    if (extras != null) {
                        for (Map.Entry<String, String> en : extras.entrySet()) {
                            BundleUtils.putString(extra, en.getKey(), en.getValue());
                        }
                    }

                    destinationFragment.setArguments(extra);
                }

                if (destinationFragment != null) {
                    // A new fragment is added under its title as its tag, so later calls find it
                    // with findFragmentByTag and show it again instead of creating it.
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    if (hasOrigin) {
                        transaction.hide(originFragment);
                    }

                    if (!foundDestination) {
                        transaction.add(containerId, destinationFragment, tag);
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    } else {
                        transaction.show(destinationFragment);
                    }

                    int animRes = BaseActivity.getTransitionAnimation(tag, animate);
                    transaction.setTransitionStyle(animRes);
                    transaction.commit();
                    // Runs the transaction at once, so the fragment state that follows this call
                    // already includes the switch.
                    fragmentManager.executePendingTransactions();
                }
            } catch (Exception e) {
                Log.exception(e);
                Log.warn("GSA", "launchFragment exception " + e.getMessage());
            }
        }
    }

    public void notifyListener() {
        if (changeListener != null) changeListener.onSearchChanged();
    }

    /**
     * Drops the top history entry. A Stack throws EmptyStackException when empty, so callers must
     * only pop when an entry exists.
     */
    public void popHistory() {
        if(pageHistory != null) pageHistory.pop();
    }
    /**
     * Returns true only when it navigated to an earlier page. Example: history [0,2,2] with page 2
     * shown pops both 2s, lands on 0 and returns true; history [2] with 2 shown empties the stack
     * and returns false.
     */
    public boolean goBack() {
        if (!usePager) return false;
        if (pageHistory == null || pageHistory.size() == 0) return false;
        if (viewPager == null) return false;

        // Cleared so that onPageSelected does not push the page being left by this backward move.
        skipHistoryPush = false;
        try {
            Integer pageNum = pageHistory.pop();
            int shownPage = viewPager.getCurrentItem();
            while (pageNum != null && pageNum == shownPage && !pageHistory.isEmpty()) {
                pageNum = pageHistory.pop();
            }
            if (pageNum != null && pageNum != shownPage) {
                viewPager.setCurrentItem(pageNum, true);
                return true;
            } else {
                // A Stack<Integer> can hold null, and the remaining entry can be the page already
                // shown. Navigation is skipped in those cases, so the flag is restored here for
                // the next page change.
                skipHistoryPush = true;
            }
        } catch (Exception ignored) {
        }

        return false;
    }


    /**
     * Tab widths depend on the screen width, so they are computed again after rotation or a
     * resize.
     */
    public void onConfigurationChanged(Configuration config) {
        invalidateTabsWidth();
    }

    /**
     * A null Bundle is ignored. The query and checkbox filter are read from the current fragment,
     * and the filter falls back to checkboxString.
     */
    public void saveState(Bundle state) {
        if (state == null) return;

        BundleUtils.putInt(state, KEY_TYPE, getCurrentType());
        BundleUtils.putString(state, KEY_QUERY, getFragmentSearchString());
        BundleUtils.putString(state, KEY_CHECKBOX, checkboxStringFor(checkboxString));
        if (defaultElement != null) {
            BundleUtils.putString(state, KEY_ELEMENT, ContactItem.toKey(defaultElement));
        }

        BundleUtils.putString(state, KEY_PAGES, StringUtils.encodeHistory(pageHistory));
    }

    // Геттеры — если нужно достать состояние
    public String getTitle() {
        return currentTitle;
    }

    /**
     * Uses the provider's width when one was given, else the activity's screen width in pixels.
     */
    public int getScreenWidth() {
        return widthProvider != null ? widthProvider.getWidth() : activity.getScreenSize().x;
    }

    /**
     * The current GlobalSearchFragment builds the filter from fallback; with no such fragment,
     * fallback is returned as is.
     */
    public String checkboxStringFor(String fallback) {
        Fragment currentFragment = currentFragment();
        return currentFragment != null && currentFragment instanceof GlobalSearchFragment ? ((GlobalSearchFragment) currentFragment).buildCheckboxFilter(fallback) : fallback;
    }

    @Override
    public void onClick(View view) {
    }

    public String getFragmentTag() {
        Fragment currentFragment = currentFragment();
        return BaseMarksFragment.describeFragment(currentFragment);
    }

    /**
     * Returns "" when the current fragment is missing or is not a GlobalSearchFragment.
     */
    public String getFragmentSearchString() {
        Fragment currentFragment = currentFragment();
        return currentFragment != null && currentFragment instanceof GlobalSearchFragment ? ((GlobalSearchFragment) currentFragment).currentQueryText() : "";
    }

    /**
     * Pager mode returns the current position, or 0 before the pager exists. Other modes return
     * the container fragment's searchType, or -1 when there is none.
     */
    public int getCurrentType() {
        int currentType = -1;
        if (usePager) {
            if (viewPager != null) {
                currentType = viewPager.getCurrentItem();
            } else {
                currentType = 0;
            }
        } else {
            ensureFragmentManager();
            if (fragmentManager != null) {
                Fragment frag = fragmentManager.findFragmentById(containerId);
                if (frag != null && frag instanceof GlobalSearchFragment) {
                    currentType = ((GlobalSearchFragment) frag).searchType;
                }
            }
        }

        return currentType;
    }

    /**
     * Any index outside 1..3 gives the elements title; these localized titles are the tags used in
     * the tab modes.
     */
    public String titleForPage(int page) {
        int resId;
        switch (page) {
            case 1:
                resId = R.string.action_global_search_messages;
                break;
            case 2:
                resId = R.string.action_global_search_forums;
                break;
            case 3:
                resId = R.string.action_global_search_marks;
                break;
            case 0:
            default:
                resId = R.string.action_global_search_elements;
        }

        return activity.getString(resId);
    }

    /**
     * Asks the provider only while nothing is cached, so a null result is retried on the next
     * call.
     */
    public FragmentManager ensureFragmentManager() {
        if (fragmentManager == null && fragmentManagerProvider != null) {
            fragmentManager = fragmentManagerProvider.getFragmentManager();
        }

        return fragmentManager;
    }
}
