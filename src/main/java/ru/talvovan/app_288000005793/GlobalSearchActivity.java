/*
 * Runs a global search screen. onCreate reads the search type, search string, checkbox string, a
 * default element key and page history from the restored bundle. It passes them, with a vertical
 * ViewPager2 and a TabLayout, to a GlobalSearchController. Back navigation, configuration changes,
 * state saving and the action bar subtitle are then handed to that controller. The controller
 * calls back into refreshActionBar through its SearchChangeListener, and refreshActionBar swaps
 * the default action bar for a custom layout unless the activity is embedded. Methods that run
 * before onCreate has built the controller log a null reference or fall back to defaults.
 */
package ru.talvovan.app_288000005793;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import app.element.tabs.AppSettings;
import app.element.tabs.GlobalSearchController;

import logging.Logger;

import java.util.HashMap;

import app.animation.SearchTitles;
import app.animation.ViewUtils;
import app.animation.BundleUtils;
import app.animation.ResourceUtils;

import contacts.ContactItem;
import elements.ElementFactory;

import ru.talvovan.app_288000005793.utils.VerticalViewPager;

public class GlobalSearchActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Filled lazily by the FragmentManagerProvider on its first request and reused for every later
     * request.
     */
    FragmentManager fragmentManager = null;

    private GlobalSearchController representationController;

    private TextView appBarAreaNameView = null;
    /**
     * Both strings are reset to empty in onCreate before the bundle is read, so a missing key
     * leaves them as "".
     */
    private String checkboxString = "";
    private String pageHistory = "";

	@Override
	public void refreshActionBar() {

		super.refreshActionBar();

		// Замена стандартного ActionBar'а собственной разметкой
		if (!isEmbedded()) {
			// All three views come from the base class; if any is null the custom bar is skipped,
			// but the subtitle update below still runs.
			if (actionBarDefaultView != null && actionBarContainer != null && actionBarContent != null) {
				actionBarDefaultView.setVisibility(View.GONE);
				// Clearing the container first keeps repeated refreshes, one per search change,
				// from stacking several custom bars.
				actionBarContainer.removeAllViews();

				int padding = 0;
				View viewBar = getInflater(this).inflate(
						R.layout.global_search_action_bar_layout, null);
				ImageButton btn = (ImageButton) viewBar
						.findViewById(R.id.globalSearchAppBarBackBtn);
				Drawable resDrawable = ResourceUtils
						.getDrawable("@drawable;vmg_menu_dots_icon");
				btn.setImageDrawable(resDrawable);
				btn.setVisibility(View.GONE);
				TextView textView = (TextView) viewBar
						.findViewById(R.id.AppBarGlobalSearchName);
				ViewUtils.applyFont(textView, this);
				ViewUtils.applyTextStyle(textView,
						AppSettings.getTitleTextStyle());
				// Bold is set after the text style so it is applied on top of whatever typeface
				// the style left.
				textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
				textView.setText("Поиск");

				// Kept in a field so later refreshes can update the subtitle; when embedded it
				// stays null and the subtitle block is skipped.
				appBarAreaNameView = (TextView) viewBar
						.findViewById(R.id.AppBarGlobalSearchAreaName);
				ViewUtils.applyFont(appBarAreaNameView, this);
				ViewUtils
						.applyTextStyle(
								appBarAreaNameView, AppSettings
										.getSubtitleTextStyle());
				// 5 dp converted for the screen density; the content gets it on both sides, the
				// container only on the left.
				padding = ViewUtils.dpToPx(5, this);
				int paddingRight = ViewUtils.dpToPx(5, this);
				actionBarContent.setPadding(padding, 0, paddingRight, 0);

				actionBarContainer.addView(viewBar);
				actionBarContainer.setVisibility(View.VISIBLE);
				actionBarContainer.setGravity(Gravity.CENTER_VERTICAL);
				actionBarContainer.setPadding(padding, 0, 0, 0);

				showActionBar(true);
			}
		}

		if (appBarAreaNameView != null) {
			String title = "";

			// Without a controller the subtitle is cleared to an empty string and the missing
			// reference is logged.
			if (representationController != null) {
				title = representationController.getTitle();
			} else
				Logger.logNullReference("globalSearchRepresentationController",
						"invalidateActionBarForActivity");

			appBarAreaNameView.setText(title);
		}

		updateActionBar();

	}

    @Override
    public String getScreenTitle() {
        return SearchTitles.getSearchTitle();
    }

    @Override
    public String getScreenName() {
        return GlobalSearchActivity.globalSearchScreenKey();
    }

    @Override
    public void moveToPreviousPage() {

        if (this.viewPager != null) {
            final int position = viewPager.getCurrentItem();
            // Example: on page 2, desirePage is 1, so the pager jumps to 1 and back to 2 without
            // animation and two history entries are popped; on page 0 desirePage stays 0, equals
            // position, and nothing is popped.
            int desirePage = position - 1;
            if (desirePage < 0)
                desirePage = 0;

            viewPager.setCurrentItem(desirePage, false);
            viewPager.setCurrentItem(position, false);

            //удаление из истории
            if (representationController != null && desirePage != position) {
                representationController.popHistory();
                representationController.popHistory();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The controller gets the first chance to go back; only when it returns false, or is
        // missing, does the default back handling run.
        boolean goBackSuccess = false;

        if (this.representationController != null)
            goBackSuccess = this.representationController.goBack();

        if (!goBackSuccess)
            super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {

    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (this.representationController != null) {
			this.representationController.onConfigurationChanged(newConfig);
		}
		else {
			Logger.logNullReference("globalSearchRepresentationController",
					"onConfigurationChanged");
		}
	}

    /**
     * Set in onCreate; stays null until then, which moveToPreviousPage checks for.
     */
    private ViewPager2 viewPager = null;

	@Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults used when no bundle is available: type -1, empty strings and no default
        // element.
        int glbSearchType = -1;
        String searchString = "";
        ContactItem defaultElement = null;

        setContentView(R.layout.activity_global_search_pager);

        Bundle intent = restoreBundle(savedInstanceState);
        this.checkboxString = "";
        this.pageHistory = "";
        HashMap<String, String> args = new HashMap<>();
        if (intent != null) {
            glbSearchType = BundleUtils.getInt(intent,
                                                 "global_search_type", -1);
            searchString = BundleUtils.getString(intent,
                                             "global_search_string", "");
            this.checkboxString = BundleUtils.getString(intent,
                                                    "global_checkbox_string", "");

            // определение элемента по умолчанию
            final String defVictime = BundleUtils.getString(intent,
                                                        "GLOBAL_SEARCH_DEFAULT_ELEMENT", "");
            // A default element is built only when the parsed key passes isValid; note the pair's
            // second value is passed to the factory before the first.
            final ContactItem.CountPair pairDefaultItem = ContactItem.parseKey(defVictime);
            if (ContactItem.isValid(pairDefaultItem)) {
                defaultElement = ElementFactory.create(
                        pairDefaultItem.second, pairDefaultItem.first);
            }

            this.pageHistory = BundleUtils.getString(intent,
                                                 "GLOBAL_SEARCH_PAGE_HISTORY", "");

        }

        this.viewPager = null;
        TabLayout tabLayout = (TabLayout) findViewById(R.id.globalSearchTabLayout);
        this.viewPager = findViewById(R.id.globalSearchViewPager);
        // Adapts the pager for vertical paging before the controller attaches to it.
        VerticalViewPager.configure(viewPager);

        this.representationController = new GlobalSearchController(this,
                new GlobalSearchController.WidthProvider() {

                    @Override
                    public int getWidth() {
                        // Reads the screen width on every call, so the controller sees the current
                        // width after a rotation.
                        return getScreenSize().x;
                    }
                },
                new GlobalSearchController.SearchChangeListener() {

                    @Override
                    public void onSearchChanged() {
                        refreshActionBar();
                    }
                },
                new GlobalSearchController.FragmentManagerProvider() {

                    @Override
                    public FragmentManager getFragmentManager() {
                        if (fragmentManager == null)
                            fragmentManager = getSupportFragmentManager();
                        return fragmentManager;
                    }
                },
                R.id.globalSearchContent, glbSearchType, searchString,
                this.checkboxString, defaultElement, this.pageHistory);
        // Only the tab layout and pager are supplied; the first three view slots are passed as
        // null.
        this.representationController.attachViews(null, null, null, tabLayout, viewPager);

    }

    @Override
    public void saveState(final Bundle restoreData) {
        // Nothing is saved for a null bundle or a missing controller; an exception thrown by the
        // controller's save is caught and ignored, so the bundle may be only partly filled.
        if (restoreData == null)
            return;

        try {
            if (this.representationController == null)
                return;
            this.representationController.saveState(restoreData);
        } catch (Exception ex) {

        }
    }

    @Override
    public String describeScreen() {
        // Without a controller this yields "GlobalSearchActivity>no_info"; otherwise the
        // controller's fragment tag follows the '>'.
        return String.format(
                "GlobalSearchActivity>%s",
                this.representationController != null ? this.representationController.getFragmentTag()
                        : "no_info");
    }

    /**
     * Static so the key can be read without an instance; getScreenName returns the same value.
     */
    public static String globalSearchScreenKey() {
        return "main:globalsearch";
    }

}
