/*
 * Shows the marks of one element, identified by a pair of ids, for another user, and hands nearly
 * all behavior to an ElementMarksController. newInstance packs the element arguments into the
 * fragment's Bundle. onCreateView inflates and caches the layout once, then calls initViews, which
 * reads those arguments, builds the controller with callbacks into the fragment and passes it
 * every view. Lifecycle, permission, activity-result, back-press, message and refresh calls go to
 * the controller once it exists; most of them log a null reference when it does not. saveState and
 * restoreStateFrom carry the element key and folder id through a Bundle and copy restored values
 * into the controller's fields.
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

import contacts.ContactItem;
import listeners.ElementClickListener;
import app.element.tabs.ElementMarksController;
import app.animation.BundleUtils;
import app.animation.BundleUtils.BundleValue;
import logging.Logger;
import logging.Logger.ElementPosition;
import strings.StringUtils;

import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.OtherUserActivity;
import ru.talvovan.app_288000005793.R;
import ru.talvovan.app_288000005793.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000005793.utils.FlowLayout;

public class OtherUserMarksFragment extends BaseMarksFragment implements View.OnClickListener
{
	/**
	 * Builds "elementId:userId=marks"; for example 5 and 12 give "5:12=marks". getScreenName calls
	 * it with the controller's elementType and elementId.
	 */
	public static String formatMarksKey(int elementId, int userId) { return String.format("%d:%d=marks", elementId, userId); }

	/**
	 * Every key written here must match a key that initViews or restoreStateFrom reads back. With
	 * null args the Bundle is left empty, so initViews falls back to each key's default.
	 */
	public static OtherUserMarksFragment newInstance(ElementArgsHolder.ElementArgs elementArgs)
	{
		Bundle bundle = new Bundle();
		if(elementArgs != null) {
			bundle.putString("bundle_param_element", elementArgs.elementKey);
			bundle.putString("marks_try_open_reminder", elementArgs.marksTryOpenReminder);
			bundle.putString("marks_search_string", elementArgs.marksSearchString);
			bundle.putInt("marks_folder_id", elementArgs.marksFolderId);
			bundle.putInt("start_mark_increment_id", elementArgs.startMarkIncrementId);
			bundle.putInt("start_mark_ser_id", elementArgs.startMarkSerId);
			bundle.putInt("start_mark_num_id", elementArgs.startMarkNumId);
		}
		OtherUserMarksFragment fragment = new OtherUserMarksFragment();
		fragment.setArguments(bundle);
		return fragment;
	}
	
	/**
	 * Stays null until initViews runs, so each delegating method first copies it into a local and
	 * checks that local for null.
	 */
	private ElementMarksController controller;
	/**
	 * -1 means not set. elementId and elementSubId are the two halves of the parsed element key.
	 */
	private int elementSubId = -1, elementId = -1, folderId = -1;
	private int startMarkSerId = -1, startMarkNumId = -1, startMarkIncrementId = -1;
	/**
	 * Keeps initViews to one run per inflated view. onCreateView clears it before it inflates a
	 * new layout.
	 */
	private boolean viewsInitialized = false;

	/**
	 * Reads the folder from the controller, not from the folderId field, which is set only from
	 * arguments or restored state. Returns -1 before initViews has built the controller.
	 */
	public int getCurrentFolderId()
	{
		ElementMarksController c = controller;
		if(c != null)
			return c.getFolderId();
		return -1;
	}

	public int getElementSubId() { return elementSubId; }

	public void initViews(View viewToUse, Bundle savedViewInstanceState) {
		Logger.debug("MARKSTEST", "initAllViews ->");

		if(viewsInitialized)
			return;

		View view = viewToUse;
		if(view == null)
			return;

		// Resets every id before the arguments are read, so a key missing from args gets -1 rather
		// than a value from an earlier pass.
		elementSubId = -1;
		elementId = -1;
		folderId = -1;
		startMarkSerId = -1;
		startMarkNumId = -1;
		startMarkIncrementId = -1;
		Bundle args = getArgsOrDefault(savedViewInstanceState);
		boolean tryOpenReminderBool = false;
		String searchString = "";
		ElementPosition markPosition = null;

		if(args != null) {
			String elementString = BundleUtils.getString(args, "bundle_param_element", "");
			// The key is the format that ContactItem.makeKey writes in saveState: first becomes
			// elementId and second becomes elementSubId.
			ElementPosition element = ContactItem.parsePosition(elementString);
			elementId = element.first;
			elementSubId = element.second;
			tryOpenReminderBool = BundleUtils.getBoolean(args, "marks_try_open_reminder", false);
			searchString = BundleUtils.getString(args, "marks_search_string", "");
			folderId = BundleUtils.getInt(args, "marks_folder_id", -1);
			startMarkSerId = BundleUtils.getInt(args, "start_mark_ser_id", -1);
			startMarkNumId = BundleUtils.getInt(args, "start_mark_num_id", -1);
			// A start position exists only when both ids are non-negative. For example, ser 3 with
			// num -1 gives null, so the controller gets no start mark. The increment id is passed
			// on its own either way.
			markPosition = (startMarkSerId >= 0 && startMarkNumId >= 0) ? new ElementPosition(startMarkSerId, startMarkNumId) : null;
			startMarkIncrementId = BundleUtils.getInt(args, "start_mark_increment_id", -1);
		}

		// The controller is built before the views are looked up, and bindViews attaches them
		// afterwards. The literal 18 here is the same number requestPermission uses as its request
		// code.
		controller = new ElementMarksController(//
				getMainActivity(), this, elementSubId, elementId, folderId, markPosition, startMarkIncrementId,//
				tryOpenReminderBool, searchString, 18,//
				new ElementClickListener() {

					@Override
					public void onElementClick(ContactItem el, int type) {
						// Null elements are ignored. Any other clicked element is registered with
						// type 3, whatever type the listener received.
						if(el != null)
							registerCallback(el, 3);
					}
				},//
				new ElementMarksController.PermissionRequester() {

					@Override
					public void requestPermission() {
						// Asks for read access to external storage with request code 18. The
						// result comes back through onRequestPermissionsResult, which hands it to
						// the controller.
						requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 18);
					}
				},//
				new ElementMarksController.ReloadCallback() {

					@Override
					public void reload() {
						// Reloading is signalled by invoking the string callback with this
						// fragment's tag.
						invokeStringCallback(getTag());
					}
				},//
				new ElementMarksController.PointProvider() {
					@Override
					public Point getPoint() {
						return getScreenSize();
					}
				},//
				new ElementMarksController.MarkActionListener() {
					@Override
					public void onMarkAction(final int elementId, final int elementSubId) {
						// When the action targets this fragment's own element, it switches to the
						// other-user info tab, but only if the host is an OtherUserActivity with a
						// tabsController. For any other element it opens that element's profile.
						if(OtherUserMarksFragment.this.elementId == elementId && OtherUserMarksFragment.this.elementSubId == elementSubId) {
							BaseActivity bam = getMainActivity();
							if(bam != null && bam instanceof OtherUserActivity && ((OtherUserActivity) getMainActivity()).tabsController != null)
								((OtherUserActivity) getMainActivity()).tabsController.launchFragment(StringUtils.getString(bam, R.string.action_other_user_info), null, false);
						} else
							BaseActivity.openItemProfile(getMainActivity(), elementId, elementSubId);
					}
				});
		Logger.debug("MARKSTEST", "initAllViews findViewById>");

		// findViewById returns null for an id missing from the layout, and a view of another type
		// makes its cast throw. In that case bindViews is never reached and viewsInitialized stays
		// false.
		LinearLayout alarmsLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksAlarmsLayout);
		ImageView alarmImage = (ImageView) view.findViewById(R.id.otherUserMarksAlarmImage);
		TextView alarmCaption = (TextView) view.findViewById(R.id.otherUserMarksAlarmCaption);
		RelativeLayout alarmAnimationLayout = (RelativeLayout) view.findViewById(R.id.otherUserMarksAlarmAnimationLayout);
		TextView alarmAnimationCountText = (TextView) view.findViewById(R.id.otherUserMarksAlarmAnimationCountText);
		LinearLayout baseLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksBaseLayout);
		LinearLayout filterLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksFilterLayout);
		LinearLayout dropFiltersImgLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksDropFiltersImgLayout);
		ImageView dropFiltersImg = (ImageView) view.findViewById(R.id.otherUserMarksDropFiltersImg);
		LinearLayout colorFilterLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksColorFilterLayout);
		Spinner colorFilter = (Spinner) view.findViewById(R.id.otherUserMarksColorFilter);
		ImageView colorFilterImage = (ImageView) view.findViewById(R.id.otherUserMarksColorFilterImage);
		LinearLayout reminderFilterLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksReminderFilterLayout);
		Spinner reminderFilter = (Spinner) view.findViewById(R.id.otherUserMarksReminderFilter);
		ImageView reminderFilterImage = (ImageView) view.findViewById(R.id.otherUserMarksReminderFilterImage);
		LinearLayout searchBtnLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksSearchBtnLay);
		ImageView searchBtnFromFilters = (ImageView) view.findViewById(R.id.otherUserMarksSearchBtnFromFilters);
		LinearLayout searchLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksSearchLayout);
		ImageView searchBtn = (ImageView) view.findViewById(R.id.otherUserMarksSearchBtn);
		LinearLayout searchEditLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksSearchEditLayout);
		EditText searchText = (EditText) view.findViewById(R.id.otherUserMarksSearchText);
		ImageView searchProgress = (ImageView) view.findViewById(R.id.otherUserMarksSearchProgress);
		LinearLayout searchBtnDefaultLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksSearchBtnDefaultLayout);
		ImageView searchBtnDefault = (ImageView) view.findViewById(R.id.otherUserMarksSearchBtnDefault);
		LinearLayout searchNavigationLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksSearchNavigationLayout);
		TextView searchNavigationText = (TextView) view.findViewById(R.id.otherUserMarksSearchNavigationText);
		ImageView searchNavigationNextBtn = (ImageView) view.findViewById(R.id.otherUserMarksSearchNavigationNextBtn);
		ImageView searchNavigationPrevBtn = (ImageView) view.findViewById(R.id.otherUserMarksSearchNavigationPrevBtn);
		LinearLayout searchCloseLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksSearchCloseLay);
		ImageView searchCloseBtn = (ImageView) view.findViewById(R.id.otherUserMarksSearchClose);
		ScrollView noMarksScrollView = (ScrollView) view.findViewById(R.id.otherUserMarksNoMarksScrollView);
		LinearLayout noMarksTotalLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksNoMarksTotalLayout);
		LinearLayout noMarksCaptionTopLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksNoMarksCaptionTopLayout);
		LinearLayout noMarksReminderLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksNoMarksReminderLayout);
		TextView noMarksReminderMessage = (TextView) view.findViewById(R.id.otherUserMarksNoMarksReminderMessage);
		TextView noMarksReminderButtonHide = (TextView) view.findViewById(R.id.otherUserMarksNoMarksReminderButtonHide);
		TextView noMarksCaptionText = (TextView) view.findViewById(R.id.otherUserMarksNoMarksCaptionText);
		LinearLayout noMarksAddMarkLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksNoMarksAddMarkLayout);
		TextView noMarksAddMarkText = (TextView) view.findViewById(R.id.otherUserMarksNoMarksAddMarkAddText);
		LinearLayout noMarksDummyBottomLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksNoMarksDummyBottomLayout);
		TextView noMarksCaptionTextInvisible = (TextView) view.findViewById(R.id.otherUserMarksNoMarksCaptionTextInvisible);
		LinearLayout listViewLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksListViewLayout);
		LinearLayout listViewUpFolderLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksListViewUpFolderLayout);
		LinearLayout listViewCopyCutLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksListViewCopyCutLayout);
		ListView listView = (ListView) view.findViewById(R.id.otherUserMarksListView);
		LinearLayout sendMarkPanel = (LinearLayout) view.findViewById(R.id.otherUserMarksSendMarkPanel);
		Spinner dummySpinner = (Spinner) view.findViewById(R.id.otherUserMarksDummySpinner);
		ImageButton flagButton = (ImageButton) view.findViewById(R.id.otherUserMarksBtnFlag);
		ImageButton reminderButton = (ImageButton) view.findViewById(R.id.otherUserMarksBtnReminder);
		LinearLayout markTextLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksMarkTextLayout);
		EditTextWithKeyPrelistener markText = (EditTextWithKeyPrelistener) view.findViewById(R.id.otherUserMarksMarkText);
		ImageView menuImg = (ImageView) view.findViewById(R.id.otherUserMarksMenuImg);
		LinearLayout sendBtnLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksBtnSendLayout);
		ImageView sendBtn = (ImageView) view.findViewById(R.id.otherUserMarksBtnSend);
		TextView sendMarkPanelReminderText = (TextView) view.findViewById(R.id.otherUserMarksSendMarkPanelReminderText);
		ScrollView sendAttachmentsScrollView = (ScrollView) view.findViewById(R.id.otherUserMarksSendAttachmentsScrollView);
		FlowLayout sendAttachmentsPanel = (FlowLayout) view.findViewById(R.id.otherUserMarksSendAttachmentsPanel);
		ImageView addMarkImg = (ImageView) view.findViewById(R.id.otherUserMarksAddMarkImg);
		// The preloader views use ids outside the otherUserMarks prefix, so the inflated layout
		// must contain those ids as well.
		LinearLayout preloaderLayout = (LinearLayout) view.findViewById(R.id.oneElementMarksFragmentPreloaderLayout);
		ImageView preloaderImageView = (ImageView) view.findViewById(R.id.oneElementMarksFragmentPreloaderImageView);
		LinearLayout favoriteLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksFavoriteLayout);
		ImageView favoriteImg = (ImageView) view.findViewById(R.id.otherUserMarksFavoriteImg);

		// Arguments are positional and must match bindViews exactly, including the null slot.
		controller.bindViews(alarmsLayout, alarmImage, alarmCaption, alarmAnimationLayout, alarmAnimationCountText, baseLayout, filterLayout, dropFiltersImgLayout, dropFiltersImg, colorFilterLayout, //
				colorFilter, colorFilterImage, reminderFilterLayout, reminderFilter, reminderFilterImage, searchBtnLayout, searchBtnFromFilters, searchLayout, searchBtn, searchEditLayout, //
				searchText, searchProgress, searchBtnDefaultLayout, searchBtnDefault, searchNavigationLayout, searchNavigationText, searchNavigationNextBtn, searchNavigationPrevBtn, //
				searchCloseLayout, searchCloseBtn, noMarksScrollView, noMarksTotalLayout, noMarksCaptionTopLayout, noMarksReminderLayout, noMarksReminderMessage, //
				noMarksReminderButtonHide, noMarksCaptionText, noMarksAddMarkLayout, noMarksAddMarkText, noMarksDummyBottomLayout, noMarksCaptionTextInvisible, listViewLayout, //
				listViewUpFolderLayout, listViewCopyCutLayout, listView, sendMarkPanel, dummySpinner, flagButton, reminderButton, markTextLayout, markText, menuImg, sendBtnLayout, //
				sendBtn, sendMarkPanelReminderText, sendAttachmentsScrollView, sendAttachmentsPanel, null, addMarkImg, preloaderLayout, preloaderImageView, favoriteLayout, favoriteImg);
		Logger.debug("MARKSTEST", "initAllViews setViews<");

		// Set only after bindViews returns. If a lookup or cast above throws, the flag stays false
		// and a later call retries.
		viewsInitialized = true;

		Logger.debug("MARKSTEST", "initAllViews <");

	}

	/**
	 * Does nothing before the controller exists and, unlike most methods here, logs nothing.
	 */
	public void refreshMarks() {
		ElementMarksController c = controller;
		if(c != null)
			c.refreshMarks();
	}

	public void showCreateFolderDialog() {
		ElementMarksController c = controller;
		if(c != null)
			c.showCreateFolderDialog();
		else
			Logger.logNullReference("elementMarksRepresentationController", "user.showCreateFolderDialog");

	}

	/**
	 * Android re-creates fragments through a public no-argument constructor, so state must arrive
	 * through the arguments Bundle and not through constructor parameters.
	 */
	public OtherUserMarksFragment() {}

	/**
	 * Calls super first, then pauses the controller. The other lifecycle overrides below follow
	 * the same order.
	 */
	@Override
	public void onPause() {
		super.onPause();
		ElementMarksController c = controller;
		if(c != null)
			c.onPause();
		else
			Logger.logNullReference("elementMarksRepresentationController", "user.onPause");

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		ElementMarksController c = controller;
		if(c != null)
			c.onRequestPermissionsResult(requestCode, permissions, grantResults);
		else
			Logger.logNullReference("elementMarksRepresentationController", "user.onRequestPermissionsResult");

	}

	@Override
	public void onResume() {
		super.onResume();
		ElementMarksController c = controller;
		if(c != null)
			c.onResume();
		else
			Logger.logNullReference("elementMarksRepresentationController", "user.onResume");

	}

	@Override
	public void onStart() {
		super.onStart();
		ElementMarksController c = controller;
		if(c != null)
			c.onStart();
		else
			Logger.logNullReference("elementMarksRepresentationController", "user.onStart");

	}


	@Override
	public void onStop() {
		super.onStop();
		ElementMarksController c = controller;
		if(c != null)
			c.onStop();
		else
			Logger.logNullReference("elementMarksRepresentationController", "user.onStop");

	}

	/**
	 * Adds nothing to the base class behavior.
	 */
	@Override
	public void onKeyboardShown(int visible) {
		super.onKeyboardShown(visible);
	}

	@Override
	public void saveState(Bundle bundle) {
		if(bundle == null)
			return;
		try {
			BundleUtils.putString(bundle, "bundle_param_element", ContactItem.makeKey(elementId, elementSubId));
			BundleUtils.putInt(bundle, "marks_folder_id", getCurrentFolderId());
		} catch(Exception e) {}
	}

	@Override
	protected void restoreStateFrom(Bundle bundle) {
		super.restoreStateFrom(bundle);
		if(bundle == null)
			return;
		// The fallback is the current key only when both ids are non-negative; for example 4 and 7
		// give makeKey(4, 7). Otherwise the fallback is "".
		String elementString = elementSubId >= 0 && elementId >= 0 ? ContactItem.makeKey(elementId, elementSubId) : "";
		BundleValue elementBundle = BundleUtils.readString(bundle, "bundle_param_element", elementString);
		// Only a value actually found in the Bundle replaces the ids. The controller's elementType
		// receives this fragment's elementId and its elementId receives elementSubId, the same
		// pairing getScreenName reads back.
		if(elementBundle != null && elementBundle.found) {
			String elementStr = elementBundle.stringValue;
			ElementPosition elementEl = ContactItem.parsePosition(elementStr);
			elementId = elementEl.first;
			elementSubId = elementEl.second;
			ElementMarksController c = controller;
			if(c != null) {
				c.elementType = elementId;
				c.elementId = elementSubId;
			}
		}
		// The fragment keeps no field for this flag, so the restored value is lost when the
		// controller does not exist yet.
		BundleValue tryOpenReminderBundle = BundleUtils.readBoolean(bundle, "marks_try_open_reminder", false);
		if(tryOpenReminderBundle != null && tryOpenReminderBundle.found) {
			boolean tryOpenReminderVal = tryOpenReminderBundle.booleanValue;
			ElementMarksController c = controller;
			if(c != null)
				c.setTryOpenReminder(tryOpenReminderVal);
		}

		BundleValue searchStringBundle = BundleUtils.readString(bundle, "marks_search_string", "");
		if(searchStringBundle != null && searchStringBundle.found) {
			String searchStringVal = searchStringBundle.stringValue;
			ElementMarksController c = controller;
			if(c != null)
				c.setSearchString(searchStringVal);
		}

		// Falls back to the current folderId. A value that is found updates both the field and the
		// controller's folderId.
		BundleValue folderIdBundle = BundleUtils.readInt(bundle, "marks_folder_id", folderId);
		if(folderIdBundle != null && folderIdBundle.found) {
			int folderIdVal = folderIdBundle.intValue;
			folderId = folderIdVal;
			ElementMarksController c = controller;
			if(c != null) {
				c.folderId = folderIdVal;
			}
		}
	}


	@Override
	public String getScreenName() {
		ElementMarksController c = controller;
		if(c != null)
			return formatMarksKey(c.elementType, c.elementId);
		else {
			Logger.logNullReference("elementMarksRepresentationController", "user.getActivityInfoForLast");
			return "";
		}
	}


	@Override
	public String describe() {
		// Built from the fragment's own fields. Before initialization it gives
		// "OtherUserMarksFragment>-1:-1".
		return String.format("OtherUserMarksFragment>%s", String.format("%d:%d", elementId, elementSubId));
	}

	@Override
	public boolean shouldInterceptBack() {
		ElementMarksController c = controller;
		if(c != null) {
			if(c.handleBackPressed())
				return true;
		} else
			Logger.logNullReference("elementMarksRepresentationController", "user.handleBackPressed");
		return super.shouldInterceptBack();

	}


	@Override
	public boolean handleMessage(Message msg) {
		ElementMarksController c = controller;
		if(c != null)
			return c.handleMessage(msg);
		else {
			Logger.logNullReference("elementMarksRepresentationController", "user.handleMessage");
			return false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ElementMarksController c = controller;
		if(c != null)
			c.onActivityResult(requestCode, resultCode, data);
		else
			Logger.logNullReference("elementMarksRepresentationController", "user.onActivityResult");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates with attachToRoot false because the framework attaches the returned view
		// itself. An already cached view is neither re-inflated nor re-initialized; what is
		// returned after removeCachedView is decided by the base class.
		if(getCachedView() == null) {
			View view = inflater.inflate(R.layout.other_user_marks_fragment_layout, container, false);
			viewsInitialized = false;
			setCachedView(view);
			initViews(view, savedInstanceState);

		} else
			removeCachedView();
		return getCachedView();
	}

	@Override
	public void onRefreshRequested(boolean isTabActivated) {
		ElementMarksController c = controller;
		if(c != null)
			c.onRefreshRequested(isTabActivated);
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Holds the first half of the element key, which describe and saveState write before
	 * elementSubId.
	 */
	public int getElementId() {
		return elementId;
	}

	/**
	 * The id is passed straight to the controller, which changes the active filters so that the
	 * matching mark becomes visible.
	 */
	public void changeFilters(int contactId) {
		ElementMarksController c = controller;
		if(c != null)
			c.changeFiltersForMarkToBeVisible(contactId);
		else
			Logger.logNullReference("elementMarksRepresentationController", "user.changeFiltersForMarkToBeVisible");
	}
}
