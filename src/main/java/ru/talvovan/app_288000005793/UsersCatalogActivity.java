/*
 * Shows the user catalog through a CatalogController. onCreate reads up to three optional intent
 * extras: a default group element key, an element key to scroll to, and a number of groups to
 * show. Each valid key becomes an element via ElementFactory, and all three go into the
 * controller's constructor before its fifteen views are bound. Start, stop, resume, pause, preload
 * changes and any message the base class declines are forwarded to the controller. saveState
 * writes the default group element back under the same key the intent uses.
 */
package ru.talvovan.app_288000005793;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.animation.BundleUtils;
import app.animation.ViewUtils;
import contacts.ContactItem;
import elements.ElementFactory;
import controllers.CatalogController;

import logging.Logger;

import java.util.HashMap;
import java.util.Map;

public class UsersCatalogActivity extends BaseActivity implements View.OnClickListener {

  // group element that has the focus on start
  private ContactItem defaultGroupElement = null;

  // element to scroll to on start
  private ContactItem initialScrollElement = null;

  /**
   * Number of groups to show on start; -1 when the extra is absent, and passed to the controller
   * as read.
   */
  private int groupsOnStart = -1;

  private CatalogController catalogController;

  @Override
  public void refreshActionBar() {
    super.refreshActionBar();
    setActionBarTitle("Справочник");
    updateActionBar();
  }

  @Override
  public void onPreloadChanged(boolean preload) {
    // Preload changes that arrive before onCreate built the controller are dropped without
    // logging, unlike the other forwards.
    if (catalogController!=null) {
      catalogController.setPreloading(preload);
    }
  }

  @Override
  public boolean handleMessage(Message msg) {
    if (super.handleMessage(msg)) {
      return true;
    }
    if (catalogController != null) {
      return catalogController.handleMessage(msg);
    } else {
      Logger.logNullReference("userCatalogRepresentationController", "handleMessage");
    }
    return false;
  }


  @Override
  public void onClick(View v) {

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    View contentView = getInflater(this).inflate(R.layout.activity_users_catalog, null);
    setContentView(contentView);


    Intent intent = getIntent();
    // Reset before reading, so a null intent leaves all three at their defaults.
    defaultGroupElement = null;
    initialScrollElement = null;
    groupsOnStart = -1;

    Map<Integer, Boolean> groupToShow = new HashMap<>();
    if (intent != null) {
      // A missing extra is read as an empty string; only a pair that isValid accepts produces an
      // element, and otherwise the field stays null.
      String data = BundleUtils.getStringExtra(intent, "USER_CATALOG_ACTIVITY_DEFAULT_GROUP_ELEMENT", "");
      ContactItem.CountPair pair = ContactItem.parseKey(data);
      if (ContactItem.isValid(pair)) {
        // The factory takes the element id first and the category id second.
        defaultGroupElement = ElementFactory.create(pair.elementId, pair.categoryId);
      }
      data = BundleUtils.getStringExtra(intent, "USER_CATALOG_INITIAL_ELEMENT_TO_SCROLL_TO", "");
      // The same pair variable is reused for the second key.
      pair = ContactItem.parseKey(data);
      if (ContactItem.isValid(pair)) {
        initialScrollElement = ElementFactory.create(pair.elementId, pair.categoryId);
      }
      groupsOnStart = BundleUtils.getIntExtra(intent, "USER_CATALOG_NUMBER_OF_GROUPS_TO_SHOW_ON_START", -1);
    }


    // Found through the activity, which works because setContentView has already run.
    LinearLayout buttonSearch = (LinearLayout) findViewById(R.id.usersCatalogBtnSearch);
    ImageView searchButton = (ImageView) findViewById(R.id.usersCatalogGlobalSearchBtn);
    ImageView cancelButton = (ImageView) findViewById(R.id.usersCatalogImgSearch);
    EditText searchText = (EditText) findViewById(R.id.usersCatalogSearchText);
    ImageView imgSearchTextClear = (ImageView) findViewById(R.id.usersCatalogSearchTextClearImage);
    ViewUtils.applyTextStyle(searchText);

    ExpandableListView availableUsersListView = (ExpandableListView) contentView.findViewById(R.id.usersCatalogAvailableUsersListView);
    ExpandableListView availableUsersFromDBListView = (ExpandableListView) contentView.findViewById(R.id.usersCatalogAvailableUsersFromDBListView);
    ListView currentSearchTextListView = (ListView) contentView.findViewById(R.id.usersCatalogCurrentSearchListView);
    LinearLayout nothingAvailableLayout = (LinearLayout) contentView.findViewById(R.id.usersCatalogNothingAvailableLayout);
    LinearLayout nothingAvailableCaptionLayout = (LinearLayout) contentView.findViewById(R.id.usersCatalogNothingAvailableCaptionLayout);
    TextView nothingAvailableCaption = (TextView) contentView.findViewById(R.id.usersCatalogNothingAvailableCaption);
    ViewUtils.applyTextStyle(nothingAvailableCaption);
    HorizontalScrollView filtersScroll =
      (HorizontalScrollView) contentView.findViewById(R.id.usersCatalogFiltersCBScroll);
    LinearLayout filtersLayout =
      (LinearLayout) contentView.findViewById(R.id.usersCatalogFiltersCBLayout);
    LinearLayout usersCatalogActivityPreloaderLayout =(LinearLayout) contentView.findViewById(R.id.usersCatalogActivityPreloaderLayout);
    ImageView preloaderImageView = (ImageView) contentView.findViewById(R.id.usersCatalogActivityPreloaderImageView);

    // The callbacks object overrides nothing.
    catalogController = new CatalogController(this, new CatalogController.Callbacks() {

    }, defaultGroupElement, initialScrollElement, groupsOnStart);
    // Fifteen views of several shared types; since a swapped pair still compiles, the order must
    // be matched to the controller's parameters.
    catalogController.bindViews(nothingAvailableLayout, nothingAvailableCaption, availableUsersListView, availableUsersFromDBListView, currentSearchTextListView, searchButton, searchText, imgSearchTextClear, buttonSearch, cancelButton, nothingAvailableCaptionLayout, filtersScroll, filtersLayout, usersCatalogActivityPreloaderLayout, preloaderImageView);
  }

  @Override
  public void onPause() {
    super.onPause();
    if (catalogController != null) {
      catalogController.pause();
    } else {
      Logger.logNullReference("userCatalogRepresentationController", "onPause");
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (catalogController != null) {
        catalogController.resume();
      }else{
        Logger.logNullReference("userCatalogRepresentationController", "onResume");
      }
  }

  @Override
  public void onStart() {
    super.onStart();
    if (catalogController != null) {
      // start and stop pair with onStart and onStop, separate from resume and pause.
      catalogController.start();
    } else {
      Logger.logNullReference("userCatalogRepresentationController", "onStart");
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    if (catalogController != null) {
      catalogController.stop();
    } else {
      Logger.logNullReference("userCatalogRepresentationController", "onStop");
    }
  }

  @Override
  public void saveState(Bundle outState) {
    // A null bundle is left alone rather than written to.
    if (outState == null) {
      return;
    }

    // Any exception while building the string is swallowed, leaving outState without the key.
    try {
      // Only the default group element is written, as "category:id" (e.g. "-1:15"), under the
      // same key the intent uses. The scroll element and group count are not saved.
      if (defaultGroupElement != null) {
        BundleUtils.putString(outState, "USER_CATALOG_ACTIVITY_DEFAULT_GROUP_ELEMENT",
          String.format("%d%s%d", defaultGroupElement.getKind(), ':', defaultGroupElement.getId()));
      }
    } catch (Exception e) {
      // ignored
    }
  }

  @Override
  public String getDebugTag() {
    return "UsersCatalogActivity";
  }

}
