/*
 * Marks list screen: it builds or reuses its layout, looks up every child view and hands them,
 * along with the view mode and filters, to a MarksListController, which does the list work while
 * the fragment relays lifecycle calls and messages. Starting values come from the newInstance
 * arguments or, after recreation, from the bundle that saveState wrote, since the saved bundle
 * takes precedence. The host must be a ContactsMainMenuActivity, which is cast without a check and
 * told of create, start and resume events for the tab. items shares the presenter's list, and
 * getElementIndex searches it by favourite position.
 */
package app.marks;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import app.adapters.MarkItem;
import app.animation.BundleUtils;
import app.element.tabs.MarksListController;
import app.favorites.FavoriteChecker;
import logging.Logger;

import ru.talvovan.app_288000005793.ContactsMainMenuActivity;
import ru.talvovan.app_288000005793.R;

/**
 * Clicks are handed to a new MarkMenuClickListener each time.
 */
public class MarksFragment extends BaseMarksFragment implements View.OnClickListener
{
    private String tabName;
    /**
     * Guards initViews against running twice for the same inflated layout; onCreateView resets it
     * before each fresh inflation.
     */
    private boolean viewCreated = false;
    /**
     * Null until initViews runs, so every presenter call checks it first.
     */
    private MarksListController marksPresenter;
    /** The marks the list shows (the presenter's list). */
    ArrayList<MarkItem> items = new ArrayList<>();

    /**
     * getScreenName returns the same string, so the screen is reported under this tag rather than
     * the class name.
     */
    public static String getMarksTag()
    {
        return "main:all_marks";
    }

    public static MarksFragment newInstance(String tabName, boolean needToShowActiveReminders)
    {
        Bundle args = new Bundle();
        args.putString("tab_name", tabName);
        // The flag is stored as the text of the boolean and read back in initViews by comparing
        // with String.valueOf(true); any other or missing text reads as false.
        args.putString("NEED_TO_SHOW_ACTIVE_REMINDERS", String.valueOf(needToShowActiveReminders));

        MarksFragment fragment = new MarksFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onPause()
    {
        // The base pause runs first (visibility, callbacks, keyboard), then the presenter drops
        // its pending requests.
        super.onPause();

        if (marksPresenter != null)
            marksPresenter.clearPendingRequests();
    }

    @Override
    public void onResume() {
        // The host is cast to ContactsMainMenuActivity without a check, so another host throws
        // ClassCastException; the presenter is reset after the tab event.
        super.onResume();

        ((ContactsMainMenuActivity)getActivity()).onTabEvent(tabName, "allMarksFragment_resume");

        if (marksPresenter != null)
            marksPresenter.resetOnStart();
    }

    @Override
    public void onStart() {
        // Reports the start to the host tab after the base class has registered callbacks and
        // reported the screen.
        super.onStart();
        ((ContactsMainMenuActivity)getActivity()).onTabEvent(tabName, "allMarksFragment_start");
    }

    /**
     * Only delegates to the base class.
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void saveState(Bundle state)
    {
        // initViews reads back the keys written here, because a non-null saved bundle is used
        // instead of the arguments; NEED_TO_SHOW_ACTIVE_REMINDERS is not written, so after
        // recreation that flag reads as false.
        if (state == null) return;

        try
        {
            // Failures are ignored so saving state never throws into the lifecycle.
            BundleUtils.putString(state, "tab_name", tabName);

            // View mode and filters are saved only when a presenter exists; otherwise initViews
            // falls back to mode 1 and filter 0.
            if(marksPresenter != null)
            {
                BundleUtils.putInt(state, "MARKS_VIEW_MODE", marksPresenter.getViewMode());
                BundleUtils.putInt(state, "COLOR_FILTER_VALUE", marksPresenter.getCategoryFilter());
                BundleUtils.putInt(state, "REMINDER_FILTER_VALUE", marksPresenter.getStatusFilter());
            }
        }
        catch (Exception ignored)
        {
        }
    }

    @Override
    public String getScreenName() {
        return getMarksTag();
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // The base class gets the first chance, and it consumes only refresh messages addressed to
        // this fragment; anything else goes to the presenter when there is one.
        if(super.handleMessage(msg))
        {
            return true;
        }

        return marksPresenter != null && marksPresenter.handleMessage(msg);
    }

    @Override
    public void onClick(View visibleView) {
        // getMainActivity may be null when detached or hosted elsewhere; it is passed on as is.
        new MarkMenuClickListener(this, getMainActivity()).onClick(visibleView);
    }

    /** The index in items of the mark whose favourite message is at this position; -1 if none. */
    int getElementIndex(int posSerId, int posNumId) {
        // Linear scan in list order, so the first matching mark wins and each call costs one
        // lookup per mark.
        for (int i = 0; i < items.size(); i++) {
            // Each mark's serId and numId form the lookup key; the match is made on the position
            // of the favourite entry found, which may differ from the mark's own.
            FavoriteChecker.FavoriteEntry entry = FavoriteChecker.find(new Logger.ElementPosition(items.get(i).serId, items.get(i).numId));
            // Example: if only items[2] maps to an entry at position (5, 7), a call with 5 and 7
            // returns 2.
            if (entry != null && entry.position.serId == posSerId && entry.position.numId == posNumId) return i;
        }
        return -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view;

        // A cached layout is reused; otherwise a new one is inflated, cached and wired.
        if(getCachedView() == null)
        {
            view = inflater.inflate(R.layout.all_marks_fragment_layout, container, false);
            // Reset before initViews so a freshly inflated layout is always wired, even if an
            // earlier one was.
            viewCreated = false;

            setCachedView(view);
            initViews(view, savedInstanceState);
        }
        else
        {
            // The cached view is detached from its old parent, which loses all of its children, so
            // the view can be attached again.
            removeCachedView();
        }

        // Read back through the weak reference in both branches; it can be null if the view has
        // been collected.
        view = getCachedView();

        return view;
    }

    public void initViews(View view, Bundle savedInstanceState)
    {
        // Returns early if this layout is already wired or there is no view.
        if(viewCreated)
        {
            return;
        }
        else if(view == null)
        {
            return;
        }

        // restore

        Bundle inArgs = getArgsOrDefault(savedInstanceState);

        // Defaults used when no bundle is available or a key is missing: view mode 1, both filters
        // 0, reminders flag false.
        int marksViewMode = 1;
        int colorFilterValue = 0;
        int reminderFilterValue = 0;
        boolean needToShowActiveReminders = false;

        // The bundle is the saved state if non-null, else the newInstance arguments; tabName stays
        // null when neither exists.
        if(inArgs != null)
        {
            tabName = BundleUtils.getString(inArgs, "tab_name", "");
            needToShowActiveReminders = BundleUtils.getString(inArgs, "NEED_TO_SHOW_ACTIVE_REMINDERS", "").equals(String.valueOf(true));
            marksViewMode = BundleUtils.getInt(inArgs, "MARKS_VIEW_MODE", 1);
            colorFilterValue = BundleUtils.getInt(inArgs, "COLOR_FILTER_VALUE", 0);
            reminderFilterValue = BundleUtils.getInt(inArgs, "REMINDER_FILTER_VALUE", 0);
        }

        // Queues a contact callback with no contact; it is registered in the following onStart and
        // unregistered on every pause.
        registerCallback(null, 3);

        /*
            connect ui
         */
        LinearLayout allMarksAlarmsLayout = (LinearLayout) view.findViewById(R.id.allMarksAlarmsLayout);
        // Each child is looked up by id; a missing id yields null, which is passed on to the
        // presenter as is.
        ImageView allMarksAlarmImage = (ImageView) view.findViewById(R.id.allMarksAlarmImage);
        TextView allMarksAlarmCaption = (TextView) view.findViewById(R.id.allMarksAlarmCaption);
        RelativeLayout allMarksAlarmAnimationLayout = (RelativeLayout) view.findViewById(R.id.allMarksAlarmAnimationLayout);
        TextView allMarksAlarmAnimationCountText = (TextView) view.findViewById(R.id.allMarksAlarmAnimationCountText);

        LinearLayout allMarksFragmentSearchLayout = (LinearLayout) view.findViewById(R.id.allMarksFragmentSearchLayout);
        ImageView allMarksFragmentSearchBtn = (ImageView) view.findViewById(R.id.allMarksFragmentSearchBtn);
        LinearLayout allMarksFragmentSearchEditLayout = (LinearLayout) view.findViewById(R.id.allMarksFragmentSearchEditLayout);
        EditText allMarksFragmentSearchText = (EditText) view.findViewById(R.id.allMarksFragmentSearchText);
        LinearLayout allMarksFragmentSearchBtnDefaultLayout = (LinearLayout) view.findViewById(R.id.allMarksFragmentSearchBtnDefaultLayout);
        ImageView allMarksFragmentSearchBtnDefault = (ImageView) view.findViewById(R.id.allMarksFragmentSearchBtnDefault);
        ImageView allMarksFragmentSearchProgress = (ImageView) view.findViewById(R.id.allMarksFragmentSearchProgress);
        LinearLayout allMarksFragmentSearchNavigationLayout = (LinearLayout) view.findViewById(R.id.allMarksFragmentSearchNavigationLayout);
        TextView allMarksFragmentSearchNavigationText = (TextView) view.findViewById(R.id.allMarksFragmentSearchNavigationText);
        ImageView allMarksFragmentSearchNavigationNextBtn = (ImageView) view.findViewById(R.id.allMarksFragmentSearchNavigationNextBtn);
        ImageView allMarksFragmentSearchNavigationPrevBtn = (ImageView) view.findViewById(R.id.allMarksFragmentSearchNavigationPrevBtn);
        LinearLayout allMarksFragmentSearchCloseLay = (LinearLayout) view.findViewById(R.id.allMarksFragmentSearchCloseLay);
        ImageView allMarksFragmentSearchClose = (ImageView) view.findViewById(R.id.allMarksFragmentSearchClose);
        LinearLayout allMarksFragmentDropFiltersImgLayout = (LinearLayout) view.findViewById(R.id.allMarksFragmentDropFiltersImgLayout);
        ImageView allMarksFragmentDropFiltersImg = (ImageView) view.findViewById(R.id.allMarksFragmentDropFiltersImg);

        LinearLayout allMarksFragmentFilterLayout = (LinearLayout) view.findViewById(R.id.allMarksFragmentFilterLayout);
        LinearLayout allMarksFragmentColorFilterLayout = (LinearLayout) view.findViewById(R.id.allMarksFragmentColorFilterLayout);
        Spinner allMarksFragmentColorFilter = (Spinner) view.findViewById(R.id.allMarksFragmentColorFilter);
        ImageView allMarksFragmentColorFilterImage = (ImageView) view.findViewById(R.id.allMarksFragmentColorFilterImage);
        LinearLayout allMarksFragmentReminderFilterLayout = (LinearLayout) view.findViewById(R.id.allMarksFragmentReminderFilterLayout);
        Spinner allMarksFragmentReminderFilter = (Spinner) view.findViewById(R.id.allMarksFragmentReminderFilter);
        ImageView allMarksFragmentReminderFilterImage = (ImageView) view.findViewById(R.id.allMarksFragmentReminderFilterImage);
        LinearLayout allMarksFragmentSearchBtnLay = (LinearLayout) view.findViewById(R.id.allMarksFragmentSearchBtnLay);
        ImageView allMarksFragmentSearchBtnFromFilters = (ImageView) view.findViewById(R.id.allMarksFragmentSearchBtnFromFilters);

        LinearLayout allMarksFragmentTotalMarksListViewLayout = (LinearLayout) view.findViewById(R.id.allMarksFragmentTotalMarksListViewLayout);
        ListView allMarksFragmentTotalMarksListView = (ListView) view.findViewById(R.id.allMarksFragmentTotalMarksListView);

        LinearLayout allMarksFragmentLastMarksListViewLayout = (LinearLayout) view.findViewById(R.id.allMarksFragmentLastMarksListViewLayout);
        ExpandableListView allMarksFragmentLastMarksExpandableListView = (ExpandableListView) view.findViewById(R.id.allMarksFragmentLastMarksExpandableListView);

        LinearLayout allMarksFragmentNoMarksTotalLayout = (LinearLayout) view.findViewById(R.id.allMarksFragmentNoMarksTotalLayout);

        LinearLayout allMarksFragmentNoMarksReminderLayout = (LinearLayout) view.findViewById(R.id.allMarksFragmentNoMarksReminderLayout);
        TextView allMarksFragmentNoMarksReminderMessage = (TextView) view.findViewById(R.id.allMarksFragmentNoMarksReminderMessage);
        TextView allMarksFragmentNoMarksReminderButtonHide = (TextView) view.findViewById(R.id.allMarksFragmentNoMarksReminderButtonHide);
        TextView allMarksFragmentNoMarksCaptionText = (TextView) view.findViewById(R.id.allMarksFragmentNoMarksCaptionText);

        LinearLayout allMarksFragmentPreloaderLayout = (LinearLayout) view.findViewById(R.id.allMarksFragmentPreloaderLayout);
        ImageView allMarksFragmentPreloaderImageView = (ImageView) view.findViewById(R.id.allMarksFragmentPreloaderImageView);

        LinearLayout allMarksFragmentFavoriteLayout = (LinearLayout) view.findViewById(R.id.allMarksFragmentFavoriteLayout);
        ImageView allMarksFragmentFavoriteImg = (ImageView) view.findViewById(R.id.allMarksFragmentFavoriteImg);

        /*
            create presenter
         */
        MarksListController presenter = new MarksListController(getMainActivity(), this, marksViewMode, needToShowActiveReminders, colorFilterValue, reminderFilterValue);

        // The presenter receives the main activity, this fragment and the restored mode, flag and
        // filters.
        marksPresenter = presenter;
        // items now points at the presenter's list itself, so changes the presenter makes to
        // loadedMarks are seen by getElementIndex.
        items = presenter.loadedMarks;

        // Arguments are positional, so this order must match the parameter order of bindViews;
        // swapping two views of the same type would still compile but wire them wrongly.
        presenter.bindViews(
                allMarksAlarmsLayout,
                allMarksAlarmImage,
                allMarksAlarmCaption,
                allMarksAlarmAnimationLayout,
                allMarksAlarmAnimationCountText,
                allMarksFragmentSearchLayout,
                allMarksFragmentSearchBtn,
                allMarksFragmentSearchEditLayout,
                allMarksFragmentSearchText,
                allMarksFragmentSearchBtnDefaultLayout,
                allMarksFragmentSearchBtnDefault,
                allMarksFragmentSearchProgress,
                allMarksFragmentSearchNavigationLayout,
                allMarksFragmentSearchNavigationText,
                allMarksFragmentSearchNavigationNextBtn,
                allMarksFragmentSearchNavigationPrevBtn,
                allMarksFragmentSearchCloseLay,
                allMarksFragmentSearchClose,
                allMarksFragmentDropFiltersImgLayout,
                allMarksFragmentDropFiltersImg,
                allMarksFragmentFilterLayout,
                allMarksFragmentColorFilterLayout,
                allMarksFragmentColorFilter,
                allMarksFragmentColorFilterImage,
                allMarksFragmentReminderFilterLayout,
                allMarksFragmentReminderFilter,
                allMarksFragmentReminderFilterImage,
                allMarksFragmentSearchBtnLay,
                allMarksFragmentSearchBtnFromFilters,
                allMarksFragmentTotalMarksListViewLayout,
                allMarksFragmentTotalMarksListView,
                allMarksFragmentLastMarksListViewLayout,
                allMarksFragmentLastMarksExpandableListView,
                allMarksFragmentNoMarksTotalLayout,
                allMarksFragmentNoMarksReminderLayout,
                allMarksFragmentNoMarksReminderMessage,
                allMarksFragmentNoMarksReminderButtonHide,
                allMarksFragmentNoMarksCaptionText,
                allMarksFragmentPreloaderLayout,
                allMarksFragmentPreloaderImageView,
                allMarksFragmentFavoriteLayout,
                allMarksFragmentFavoriteImg);

        ((ContactsMainMenuActivity)getActivity()).onTabEvent(tabName, "allMarksFragment_create");

        // Set last, so an exception before this point leaves initViews able to run again.
        viewCreated = true;
    }

    /**
     * Asks the presenter to apply its initial filters again; does nothing before initViews has
     * created it.
     */
    public void refreshMarks()
    {
        if (marksPresenter != null)
            marksPresenter.applyInitialFilters();
    }
}
