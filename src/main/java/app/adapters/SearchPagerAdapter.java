package app.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

import app.marks.GlobalSearchFragment;
import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.R;

/**
 * The pages of the global search pager: one GlobalSearchFragment per page spec, the page's
 * position being its search type (0 elements, 1 messages, 2 channels, 3 marks).
 */
public class SearchPagerAdapter extends FragmentStateAdapter {

    private static final int[] TITLES = {R.string.action_global_search_elements, R.string.action_global_search_messages,
            R.string.action_global_search_forums, R.string.action_global_search_marks};

    /** What a page starts with: its query, checkbox state ("1;0;1;"), default element ("type:id") and tag. */
    public static class SearchPageSpec {
        public final String query;
        public final String checkbox;
        public final String defaultElement;
        public final String tag;

        public SearchPageSpec(String query, String checkbox, String defaultElement, String tag) {
            this.query = query;
            this.checkbox = checkbox;
            this.defaultElement = defaultElement;
            this.tag = tag;
        }
    }

    private final FragmentManager fragmentManager;
    private final BaseActivity activity;
    private final ArrayList<String> tags;
    private final ArrayList<SearchPageSpec> pages;

    public SearchPagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle, BaseActivity activity,
                              ArrayList<String> tags, ArrayList<SearchPageSpec> pages) {
        super(fragmentManager, lifecycle);
        this.fragmentManager = fragmentManager;
        this.activity = activity;
        this.tags = tags;
        this.pages = pages;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        SearchPageSpec page = pages.get(position);
        return GlobalSearchFragment.newInstance(position, page.query, page.checkbox, page.defaultElement);
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    /** The page's fragment the pager shows (FragmentStateAdapter tags it "f" + item id), or null. */
    public Fragment findFragment(int position) {
        return fragmentManager.findFragmentByTag("f" + getItemId(position));
    }

    public CharSequence getTabTitle(int position) {
        return position >= 0 && position < TITLES.length ? activity.getString(TITLES[position]) : tags.get(position);
    }
}
