/*
 * Shows and manages the marks of a single element by building an ElementMarksController and
 * handing it every view of the inflated layout. onCreateView inflates the layout once and calls
 * initViews. initViews reads the element key, folder, search text, reminder flag and start-mark
 * ids from the arguments (or from the saved state through getArgsOrDefault), builds the controller
 * with callbacks back into this fragment, and then binds the views. After that, lifecycle events,
 * permission and activity results, messages, back presses and refresh requests are forwarded to
 * the controller. Until initViews has run, the controller is null, and most forwarding methods
 * only log through Logger.errf. saveState and restoreStateFrom keep the element and folder ids the
 * same in the fragment and the controller.
 */
package app.marks;

import android.Manifest;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.adapters.ElementArgsHolder;
import app.animation.BundleUtils;
import contacts.ContactItem;
import app.element.tabs.ElementMarksController;
import listeners.ElementClickListener;
import logging.Logger;
import strings.StringUtils;

import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.OneElementActivity;
import ru.talvovan.app_288000005793.R;
import ru.talvovan.app_288000005793.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000005793.utils.FlowLayout;

/**
 * The fragment keeps its own copy of the element identity and the start-mark ids. All list,
 * filter, search and editing behaviour is reached through the controller field.
 */
public class OneElementMarksFragment extends BaseMarksFragment implements View.OnClickListener {

    /**
     * Assigned only in initViews, so it stays null until onCreateView has inflated a layout. Each
     * method that uses it checks for null first, and most of them log through Logger.errf when it
     * is missing.
     */
    private ElementMarksController controller;

    /**
     * Makes initViews bind a view only once. onCreateView clears it before calling initViews on a
     * freshly inflated view. It is set only after bindViews has returned, so an early return on a
     * null view leaves it false.
     */
    private boolean viewsBound = false;

    /**
     * -1 means unset. elementType and elementId come from parsing the element key, and
     * restoreStateFrom may later overwrite them and the controller's copies.
     */
    private int elementId = -1;
    private int elementType = -1;
    private int folderId = -1;
    /**
     * The ser and num ids become a Logger.ElementPosition filter only when both are non-negative.
     * For example, 3 and 8 give the filter (3, 8), while 3 and -1 give no filter.
     */
    private int startMarkSerId = -1;
    private int startMarkNumId = -1;
    /**
     * Passed to the controller unchanged. It stays -1 when the argument is absent.
     */
    private int startMarkIncrementId = -1;

    /**
     * Android recreates fragments through a public no-argument constructor, so any setup values
     * must travel in the arguments bundle built by newInstance.
     */
    public OneElementMarksFragment() {
        super();
    }

    // region static
    public static String marksKey(int elementType, int elementId) {
        // Builds the screen key from type and id. For example, type 2 and id 17 give "2:17=marks".
        // getScreenName uses it with the controller's ids.
        return String.format("%d:%d=marks", elementType, elementId);
    }

    /**
     * Copies the ElementArgs fields into the same bundle keys that initViews reads back. With null
     * elementArgs the bundle is empty, so initViews falls back to the defaults it passes to
     * BundleUtils.
     */
    public static OneElementMarksFragment newInstance(ElementArgsHolder.ElementArgs elementArgs) {
        OneElementMarksFragment fragment = new OneElementMarksFragment();

        Bundle bundle = new Bundle();
        if (elementArgs != null) {
            bundle.putString("bundle_param_element", elementArgs.elementKey);
            bundle.putString("marks_try_open_reminder", elementArgs.marksTryOpenReminder);
            bundle.putString("marks_search_string", elementArgs.marksSearchString);
            bundle.putInt("marks_folder_id", elementArgs.marksFolderId);
            bundle.putInt("start_mark_increment_id", elementArgs.startMarkIncrementId);
            bundle.putInt("start_mark_ser_id", elementArgs.startMarkSerId);
            bundle.putInt("start_mark_num_id", elementArgs.startMarkNumId);
        }

        // Arguments are set before the fragment is attached, so initViews can find them when
        // onCreateView runs.
        fragment.setArguments(bundle);

        return fragment;
    }
    // endregion

    public void initViews(View v, Bundle savedInstanceState) {

        // region Common
        if (viewsBound) {
            // A second call for a view that is already bound returns here, which avoids building a
            // second controller for the same view.
            return;
        }

        if (v == null) {
            // With no view nothing is built: the controller keeps whatever value it had and
            // viewsBound stays false.
            return;
        }
        // endregion

        // region Parse Arguments or take previous values
        this.elementId = -1;
        // Every field is reset before parsing, so values from an earlier view cannot reach the new
        // controller. Each BundleUtils read below supplies -1 again as its default.
        this.elementType = -1;
        this.folderId = -1;
        this.startMarkSerId = -1;
        this.startMarkNumId = -1;
        this.startMarkIncrementId = -1;

        // These locals go only to the controller. The filter stays null unless both start-mark ids
        // turn out to be non-negative.
        Logger.ElementPosition markFilterForElementId = null;
        boolean tryOpenReminder = false;
        String searchString = "";

        // If getArgsOrDefault yields null, the controller is built for element -1:-1 with folder
        // -1, no filter, no reminder and an empty search string.
        Bundle arguments = getArgsOrDefault(savedInstanceState);
        if (arguments != null) {
            String elementArg = BundleUtils.getString(arguments, "bundle_param_element", "");

            // The key is read back with ContactItem.parsePosition. saveState writes the same
            // bundle key with ContactItem.makeKey, so a saved element round-trips through these
            // two calls.
            Logger.ElementPosition elementPosition = ContactItem.parsePosition(elementArg);
            this.elementType = elementPosition.type;
            this.elementId = elementPosition.id;

            tryOpenReminder = BundleUtils.getBoolean(arguments, "marks_try_open_reminder", false);
            searchString = BundleUtils.getString(arguments, "marks_search_string", "");

            // Folder -1 is used when no folder was given.
            this.folderId = BundleUtils.getInt(arguments, "marks_folder_id", -1);

            // region startMarkSerId, startMarkNumId
            {
                this.startMarkSerId = BundleUtils.getInt(arguments, "start_mark_ser_id", -1);
                this.startMarkNumId = BundleUtils.getInt(arguments, "start_mark_num_id", -1);

                // Both ids must be non-negative. A single negative value, such as -1 from an
                // absent key, leaves markFilterForElementId null.
                if ((this.startMarkSerId >= 0) && (this.startMarkNumId >= 0)) {
                    markFilterForElementId = new Logger.ElementPosition(startMarkSerId, startMarkNumId);
                }
            }
            // endregion

            this.startMarkIncrementId = BundleUtils.getInt(arguments, "start_mark_increment_id", -1);
        }
        // endregion

        // region Instantiate 'controller'
        controller = new ElementMarksController(
                getMainActivity(),
                this,
                elementId,
                elementType,
                folderId,
                markFilterForElementId,
                startMarkIncrementId,
                tryOpenReminder,
                searchString,
                15,
                new ElementClickListener() {
                    @Override
                    public void onElementClick(ContactItem somethingInThisFolder, int elementGroupId) {
                        // A click on a null item is dropped. Otherwise the item goes to
                        // registerCallback with its second argument fixed at 3, and elementGroupId
                        // is not used.
                        if (somethingInThisFolder != null) {
                            registerCallback(somethingInThisFolder, 3);
                        }
                    }
                },
                new ElementMarksController.PermissionRequester() {
                    @Override
                    public void requestPermission() {
                        // The answer arrives in onRequestPermissionsResult with request code 15,
                        // which passes it to the controller unchanged.
                        requestPermissions(
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                15
                        );
                    }
                },
                new ElementMarksController.ReloadCallback() {
                    @Override
                    public void reload() {
                        // A reload request is delegated by passing this fragment's tag to
                        // invokeStringCallback.
                        invokeStringCallback(getTag());
                    }
                },
                new ElementMarksController.PointProvider() {
                    @Override
                    public Point getPoint() {
                        // The controller asks for the screen size on demand through this provider
                        // instead of receiving a fixed value.
                        return getScreenSize();
                    }
                },
                new ElementMarksController.MarkActionListener() {
                    @Override
                    public void onMarkAction(int elementType, int elementId) {
                        // The qualified this is needed because the callback parameters shadow the
                        // fragment's fields. A mark on this same element opens the element-info
                        // tab of the hosting OneElementActivity, titled with the localized
                        // action_element_info string. A mark on any other element opens that
                        // element. If the host is not a OneElementActivity or has no
                        // elementController, nothing happens.
                        if (OneElementMarksFragment.this.elementType == elementType && OneElementMarksFragment.this.elementId == elementId) {
                            BaseActivity context = getMainActivity();
                            if (context != null) {
                                if (context instanceof OneElementActivity && ((OneElementActivity)getMainActivity()).elementController != null) {
                                    ((OneElementActivity) getMainActivity()).elementController.launchFragment(StringUtils.getString(context, R.string.action_element_info), null, false);
                                }
                            }
                        } else {
                            // openElement takes the id before the type, which is the reverse of
                            // the parameter order of onMarkAction.
                            BaseActivity.openElement(getMainActivity(), elementId, elementType);
                        }
                    }
                }
        );
        // endregion

        // region bind views
        LinearLayout otherUserMarksAlarmsLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksAlarmsLayout);
        // Each lookup is cast to the widget class used in the layout. findViewById returns null
        // for an id the layout lacks, and that null reaches bindViews as is. An id bound to a
        // different widget class fails with ClassCastException.
        ImageView otherUserMarksAlarmImage = (ImageView) v.findViewById(R.id.otherUserMarksAlarmImage);
        TextView otherUserMarksAlarmCaption = (TextView) v.findViewById(R.id.otherUserMarksAlarmCaption);

        // region Alarms
        RelativeLayout otherUserMarksAlarmAnimationLayout = (RelativeLayout) v.findViewById(R.id.otherUserMarksAlarmAnimationLayout);
        TextView otherUserMarksAlarmAnimationCountText = (TextView) v.findViewById(R.id.otherUserMarksAlarmAnimationCountText);
        // endregion

        // region userMarks
        LinearLayout otherUserMarksBaseLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksBaseLayout);

        // region filters
        LinearLayout otherUserMarksFilterLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksFilterLayout);
        LinearLayout otherUserMarksDropFiltersImgLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksDropFiltersImgLayout);
        ImageView otherUserMarksDropFiltersImg = (ImageView) v.findViewById(R.id.otherUserMarksDropFiltersImg);
        LinearLayout otherUserMarksColorFilterLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksColorFilterLayout);
        Spinner otherUserMarksColorFilter = (Spinner) v.findViewById(R.id.otherUserMarksColorFilter);
        ImageView otherUserMarksColorFilterImage = (ImageView) v.findViewById(R.id.otherUserMarksColorFilterImage);
        LinearLayout otherUserMarksReminderFilterLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksReminderFilterLayout);
        Spinner otherUserMarksReminderFilter = (Spinner) v.findViewById(R.id.otherUserMarksReminderFilter);
        ImageView otherUserMarksReminderFilterImage = (ImageView) v.findViewById(R.id.otherUserMarksReminderFilterImage);
        LinearLayout otherUserMarksSearchBtnLay = (LinearLayout) v.findViewById(R.id.otherUserMarksSearchBtnLay);
        ImageView otherUserMarksSearchBtnFromFilters = (ImageView) v.findViewById(R.id.otherUserMarksSearchBtnFromFilters);
        // endregion

        // region search
        LinearLayout otherUserMarksSearchLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksSearchLayout);

        ImageView otherUserMarksSearchBtn = (ImageView) v.findViewById(R.id.otherUserMarksSearchBtn);

        LinearLayout otherUserMarksSearchEditLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksSearchEditLayout);
        EditText otherUserMarksSearchText = (EditText) v.findViewById(R.id.otherUserMarksSearchText);
        ImageView otherUserMarksSearchProgress = (ImageView) v.findViewById(R.id.otherUserMarksSearchProgress);

        LinearLayout otherUserMarksSearchBtnDefaultLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksSearchBtnDefaultLayout);
        ImageView otherUserMarksSearchBtnDefault = (ImageView) v.findViewById(R.id.otherUserMarksSearchBtnDefault);

        LinearLayout otherUserMarksSearchNavigationLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksSearchNavigationLayout);
        TextView otherUserMarksSearchNavigationText = (TextView) v.findViewById(R.id.otherUserMarksSearchNavigationText);

        ImageView otherUserMarksSearchNavigationNextBtn = (ImageView) v.findViewById(R.id.otherUserMarksSearchNavigationNextBtn);
        ImageView otherUserMarksSearchNavigationPrevBtn = (ImageView) v.findViewById(R.id.otherUserMarksSearchNavigationPrevBtn);

        LinearLayout otherUserMarksSearchCloseLay = (LinearLayout) v.findViewById(R.id.otherUserMarksSearchCloseLay);
        ImageView otherUserMarksSearchClose = (ImageView) v.findViewById(R.id.otherUserMarksSearchClose);
        // endregion

        // region noMarks
        ScrollView otherUserMarksNoMarksScrollView = (ScrollView) v.findViewById(R.id.otherUserMarksNoMarksScrollView);
        LinearLayout otherUserMarksNoMarksTotalLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksNoMarksTotalLayout);

        LinearLayout otherUserMarksNoMarksCaptionTopLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksNoMarksCaptionTopLayout);
        LinearLayout otherUserMarksNoMarksReminderLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksNoMarksReminderLayout);
        TextView otherUserMarksNoMarksReminderMessage = (TextView) v.findViewById(R.id.otherUserMarksNoMarksReminderMessage);
        TextView otherUserMarksNoMarksReminderButtonHide = (TextView) v.findViewById(R.id.otherUserMarksNoMarksReminderButtonHide);
        TextView otherUserMarksNoMarksCaptionText = (TextView) v.findViewById(R.id.otherUserMarksNoMarksCaptionText);

        LinearLayout otherUserMarksNoMarksAddMarkLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksNoMarksAddMarkLayout);
        TextView otherUserMarksNoMarksAddMarkAddText = (TextView) v.findViewById(R.id.otherUserMarksNoMarksAddMarkAddText);

        LinearLayout otherUserMarksNoMarksDummyBottomLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksNoMarksDummyBottomLayout);
        TextView otherUserMarksNoMarksCaptionTextInvisible = (TextView) v.findViewById(R.id.otherUserMarksNoMarksCaptionTextInvisible);
        // endregion

        // region listViewLayout
        LinearLayout otherUserMarksListViewLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksListViewLayout);

        LinearLayout otherUserMarksListViewUpFolderLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksListViewUpFolderLayout);

        LinearLayout otherUserMarksListViewCopyCutLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksListViewCopyCutLayout);

        ListView otherUserMarksListView = (ListView) v.findViewById(R.id.otherUserMarksListView);
        // endregion

        // region Add Mark panel
        LinearLayout otherUserMarksSendMarkPanel = (LinearLayout) v.findViewById(R.id.otherUserMarksSendMarkPanel);

        // region color
        Spinner otherUserMarksDummySpinner = (Spinner) v.findViewById(R.id.otherUserMarksDummySpinner);

        ImageButton otherUserMarksBtnFlag = (ImageButton) v.findViewById(R.id.otherUserMarksBtnFlag);
        ImageButton otherUserMarksBtnReminder = (ImageButton) v.findViewById(R.id.otherUserMarksBtnReminder);
        // endregion

        // region firstBigLayout - markText
        LinearLayout otherUserMarksMarkTextLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksMarkTextLayout);

        // The layout must declare this view as EditTextWithKeyPrelistener, or the cast throws.
        EditTextWithKeyPrelistener otherUserMarksMarkText = (EditTextWithKeyPrelistener) v.findViewById(R.id.otherUserMarksMarkText);

        ImageView otherUserMarksMenuImg = (ImageView) v.findViewById(R.id.otherUserMarksMenuImg);
        // endregion

        // region sendLayout
        LinearLayout otherUserMarksBtnSendLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksBtnSendLayout);
        ImageView otherUserMarksBtnSend = (ImageView) v.findViewById(R.id.otherUserMarksBtnSend);
        // endregion

        // region reminderLayout
        TextView otherUserMarksSendMarkPanelReminderText = (TextView) v.findViewById(R.id.otherUserMarksSendMarkPanelReminderText);
        // endregion

        // region attachment
        ScrollView otherUserMarksSendAttachmentsScrollView = (ScrollView) v.findViewById(R.id.otherUserMarksSendAttachmentsScrollView);
        // The layout must declare this view as FlowLayout, or the cast throws.
        FlowLayout otherUserMarksSendAttachmentsPanel = (FlowLayout) v.findViewById(R.id.otherUserMarksSendAttachmentsPanel);
        // endregion

        // endregion

        // region add mark image
        ImageView otherUserMarksAddMarkImg = (ImageView) v.findViewById(R.id.otherUserMarksAddMarkImg);
        // endregion

        // endregion

        // region Preloader
        LinearLayout oneElementMarksFragmentPreloaderLayout = (LinearLayout) v.findViewById(R.id.oneElementMarksFragmentPreloaderLayout);
        ImageView oneElementMarksFragmentPreloaderImageView = (ImageView) v.findViewById(R.id.oneElementMarksFragmentPreloaderImageView);
        // endregion

        // region Favorite Panel
        LinearLayout otherUserMarksFavoriteLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksFavoriteLayout);
        ImageView otherUserMarksFavoriteImg = (ImageView) v.findViewById(R.id.otherUserMarksFavoriteImg);
        // endregion

        controller.bindViews(
                otherUserMarksAlarmsLayout,
                otherUserMarksAlarmImage,
                otherUserMarksAlarmCaption,
                otherUserMarksAlarmAnimationLayout,
                otherUserMarksAlarmAnimationCountText,
                otherUserMarksBaseLayout,
                otherUserMarksFilterLayout,
                otherUserMarksDropFiltersImgLayout,
                otherUserMarksDropFiltersImg,
                otherUserMarksColorFilterLayout,
                otherUserMarksColorFilter,
                otherUserMarksColorFilterImage,
                otherUserMarksReminderFilterLayout,
                otherUserMarksReminderFilter,
                otherUserMarksReminderFilterImage,
                otherUserMarksSearchBtnLay,
                otherUserMarksSearchBtnFromFilters,
                otherUserMarksSearchLayout,
                otherUserMarksSearchBtn,
                otherUserMarksSearchEditLayout,
                otherUserMarksSearchText,
                otherUserMarksSearchProgress,
                otherUserMarksSearchBtnDefaultLayout,
                otherUserMarksSearchBtnDefault,
                otherUserMarksSearchNavigationLayout,
                otherUserMarksSearchNavigationText,
                otherUserMarksSearchNavigationNextBtn,
                otherUserMarksSearchNavigationPrevBtn,
                otherUserMarksSearchCloseLay,
                otherUserMarksSearchClose,
                otherUserMarksNoMarksScrollView,
                otherUserMarksNoMarksTotalLayout,
                otherUserMarksNoMarksCaptionTopLayout,
                otherUserMarksNoMarksReminderLayout,
                otherUserMarksNoMarksReminderMessage,
                otherUserMarksNoMarksReminderButtonHide,
                otherUserMarksNoMarksCaptionText,
                otherUserMarksNoMarksAddMarkLayout,
                otherUserMarksNoMarksAddMarkAddText,
                otherUserMarksNoMarksDummyBottomLayout,
                otherUserMarksNoMarksCaptionTextInvisible,
                otherUserMarksListViewLayout,
                otherUserMarksListViewUpFolderLayout,
                otherUserMarksListViewCopyCutLayout,
                otherUserMarksListView,
                otherUserMarksSendMarkPanel,
                otherUserMarksDummySpinner,
                otherUserMarksBtnFlag,
                otherUserMarksBtnReminder,
                otherUserMarksMarkTextLayout,
                otherUserMarksMarkText,
                otherUserMarksMenuImg,
                otherUserMarksBtnSendLayout,
                otherUserMarksBtnSend,
                otherUserMarksSendMarkPanelReminderText,
                otherUserMarksSendAttachmentsScrollView,
                otherUserMarksSendAttachmentsPanel,
                null,
                otherUserMarksAddMarkImg,
                oneElementMarksFragmentPreloaderLayout,
                oneElementMarksFragmentPreloaderImageView,
                otherUserMarksFavoriteLayout,
                otherUserMarksFavoriteImg
        );
        // Set only after bindViews returns. If anything above throws, the flag stays false and a
        // later initViews call on the same view would bind again.
        viewsBound = true;

        // endregion
    }

    // region implementations

    // region showCreateFolderDialog
    public void showCreateFolderDialog() {
        // Forwards to the controller. Before initViews has run, it only logs.
        if (this.controller != null) {
            controller.showCreateFolderDialog();
        } else {
            Logger.errf("elementMarksRepresentationController", "showCreateFolderDialog");
        }
    }
    // endregion

    // endregion

    // region Activity
    @Override
    public void onPause() {
        // The base class handles the pause first, then the controller is told.
        super.onPause();

        // region elementMarksRepresentationController.onPause
        if (this.controller != null) {
            this.controller.onPause();
        } else {
            Logger.errf("elementMarksRepresentationController", "onPause");
        }
        // endregion
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // region elementMarksRepresentationController.onRequestPermissionsResult
        if (this.controller != null) {
            // The results are forwarded without calling the base class. This includes request code
            // 15 from the permission requester built in initViews.
            this.controller.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            Logger.errf("elementMarksRepresentationController", "onRequestPermissionsResult");
        }
        // endregion
    }

    @Override
    public void onResume() {
        // The base class runs first; the controller resumes only if it exists.
        super.onResume();

        // region elementMarksRepresentationController.onResume
        if (this.controller != null) {
            this.controller.onResume();
        } else {
            Logger.errf("elementMarksRepresentationController", "onResume");
        }
        // endregion
    }

    @Override
    public void onStart() {
        // Same order as onResume: the base class runs first, then the controller.
        super.onStart();

        // region elementMarksRepresentationController.onStart
        if (this.controller != null) {
            this.controller.onStart();
        } else {
            Logger.errf("elementMarksRepresentationController", "onStart");
        }
        // endregion
    }

    @Override
    public void onStop() {
        // Same order as onResume: the base class runs first, then the controller.
        super.onStop();

        // region elementMarksRepresentationController.onStop
        if (this.controller != null) {
            this.controller.onStop();
        } else {
            Logger.errf("elementMarksRepresentationController", "onStop");
        }
        // endregion
    }

    @Override
    public void onKeyboardShown(int mode) {
        super.onKeyboardShown(mode);
    }

    // endregion

    // region BaseMarksFragment
    @Override
    public void saveState(Bundle outState) {

        // There is nowhere to write state, so nothing is saved.
        if (outState == null) {
            return;
        }

        // Only the element key and the folder are saved; search, reminder and start-mark ids are
        // not. The folder comes from the controller through getFolderId, or is -1 when there is no
        // controller. Any exception is caught and dropped, so outState may end up holding only the
        // element key.
        try {
            BundleUtils.putString(outState, "bundle_param_element", ContactItem.makeKey(this.elementType, this.elementId));
            BundleUtils.putInt(outState, "marks_folder_id", getFolderId());
        } catch (Exception err) {
        }
    }

    @Override
    protected void restoreStateFrom(Bundle inState) {
        // The base class restores its own state before the element values are read.
        super.restoreStateFrom(inState);

        if (inState == null) {
            return;
        }

        // region element
        {
            String key = "";
            // The default key is built only when both ids are non-negative, otherwise it is "". It
            // matters only when the entry is absent, and in that case found is checked before the
            // value is used.
            if ((this.elementId >= 0) && (this.elementType >= 0)) {
                key = ContactItem.makeKey(this.elementType, this.elementId);
            }
            // The fields change only when the BundleValue reports found. An absent key keeps the
            // ids that are already in place.
            BundleUtils.BundleValue element = BundleUtils.readString(inState, "bundle_param_element", key);
            if ((element != null) && element.found) {
                Logger.ElementPosition elementPosition = ContactItem.parsePosition(element.stringValue);

                this.elementType = elementPosition.type;
                this.elementId = elementPosition.id;

                // The controller's public fields are written directly, so it shows the restored
                // element and its ids stay equal to the fragment's.
                if (this.controller != null) {
                    this.controller.elementType = this.elementType;
                    this.controller.elementId = this.elementId;
                }
            }
        }
        // endregion

        // region open reminder
        {
            // The reminder flag is not stored in the fragment. When the controller is null, the
            // restored value is lost.
            BundleUtils.BundleValue openReminder = BundleUtils.readBoolean(inState, "marks_try_open_reminder", false);
            if ((openReminder != null) && (openReminder.found)) {
                boolean openReminderBool = openReminder.boolValue;

                // region elementMarksRepresentationController.setOpenReminder
                if (this.controller != null) {
                    this.controller.setTryOpenReminder(openReminderBool);
                }
                // endregion

            }
        }
        // endregion

        // region search
        {
            // Like the reminder flag, the search string is kept only by the controller.
            BundleUtils.BundleValue search = BundleUtils.readString(inState, "marks_search_string", "");
            if ((search != null) && (search.found)) {
                String searchString = search.stringValue;

                // region elementMarksRepresentationController.setSearch
                if (this.controller != null) {
                    this.controller.setSearchString(searchString);
                }
                // endregion

            }
        }
        // endregion

        // region folder
        {
            // The current folderId is the default. The fragment copy is updated first, then the
            // controller's public field.
            BundleUtils.BundleValue folderIdValue = BundleUtils.readInt(inState, "marks_folder_id", this.folderId);
            if ((folderIdValue != null) && (folderIdValue.found)) {
                this.folderId = folderIdValue.intValue;

                // region elementMarksRepresentationController.setFolder
                if (this.controller != null) {
                    this.controller.folderId = this.folderId;
                }
                // endregion

            }
        }
        // endregion
    }
    // endregion

    // region Fragment
    @Override
    public String getScreenName() {
        // Uses the controller's ids, which restoreStateFrom keeps in step with the fragment's.
        // Without a controller it logs and returns an empty string.
        if (this.controller != null) {
            return OneElementMarksFragment.marksKey(this.controller.elementType, this.controller.elementId);
        } else {
            Logger.errf("elementMarksRepresentationController", "getActivityInfoForLast");
            return "";
        }
    }

    @Override
    public String describe() {
        // Uses the fragment's own ids. For example, element 2:17 gives
        // "OneElementMarksFragment>element=2:17", and -1:-1 before any arguments are parsed.
        return String.format(
                "OneElementMarksFragment>%s",
                String.format("element=%d:%d", this.elementType, this.elementId)
        );
    }

    @Override
    public boolean shouldInterceptBack() {

        // region elementMarksRepresentationController.handleBackPressed
        if (this.controller != null) {
            // The controller gets the first chance at a back press. Only true from it consumes the
            // press; false, or a missing controller, falls through to the base class.
            if (this.controller.handleBackPressed()) {
                return true;
            }
        } else {
            Logger.errf("elementMarksRepresentationController", "handleBackPressed");
        }
        // endregion

        return super.shouldInterceptBack();
    }

    @Override
    public boolean handleMessage(Message msg) {

        // region elementMarksRepresentationController.handleMessage
        if (this.controller != null) {
            // The controller's return value tells the caller whether the message was handled.
            // Without a controller the answer is false.
            return this.controller.handleMessage(msg);
        } else {
            Logger.errf("elementMarksRepresentationController", "handleMessage");
            return false;
        }
        // endregion

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        {
            // The start value returned by the first trace call is passed to the second, which
            // pairs the enter and exit records.
            long startTime = Logger.trace("OEMF.onActivityCreated>", 0L);
            Logger.trace("OEMF.onActivityCreated<", startTime);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class sees the result before the controller does.
        super.onActivityResult(requestCode, resultCode, data);

        // region elementMarksRepresentationController.onActivityResult
        if (this.controller != null) {
            this.controller.onActivityResult(requestCode, resultCode, data);
        } else {
            Logger.errf("elementMarksRepresentationController", "onActivityResult");
        }
        // endregion

    }

    @Override
    public void onClick(View v) {

    }
    // endregion

    @Override
    public void onRefreshRequested(boolean subscribeToPush) {
        // Unlike the other forwarding methods, a missing controller is ignored here without
        // logging.
        if (controller != null) {
            controller.onRefreshRequested(subscribeToPush);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A new layout is inflated only when no view is cached. The view is cached before
        // initViews runs.
        if (this.getCachedView() == null) {

            View v = inflater.inflate(R.layout.other_user_marks_fragment_layout, container, false);

            // Cleared so that initViews does not skip binding the newly inflated view.
            viewsBound = false;

            setCachedView(v);

            initViews(v, savedInstanceState);

        } else {
            // When a cached view exists, removeCachedView runs and whatever getCachedView then
            // returns is handed back. initViews is not called on this path.
            removeCachedView();
        }

        return this.getCachedView();
    }

    public void changeFiltersForMarkToBeVisible(int elementMark) {

        // region elementMarksRepresentationController.changeFiltersForMarkToBeVisible
        if (this.controller != null) {
            // Forwards the mark so the controller can adjust its filters. Before initViews has
            // run, it only logs.
            this.controller.changeFiltersForMarkToBeVisible(elementMark);
        } else {
            Logger.errf("elementMarksRepresentationController", "changeFiltersForMarkToBeVisible");
        }
        // endregion

    }

    public int getFolderId() {

        // Stays -1 without a controller, and this case is not logged. saveState stores this value
        // under marks_folder_id.
        int result = -1;

        // region elementMarksRepresentationController.getFolderId
        if (this.controller != null) {
            result = this.controller.getFolderId();
        }
        // endregion

        return result;
    }

}
