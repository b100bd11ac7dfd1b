/*
 * Shows the blacklist screen: onCreate inflates its layout, looks up the list view and the caption
 * and empty-state views, and hands all seven to a BlacklistRepresentationController created for
 * this activity. Lifecycle callbacks and messages are then forwarded to that controller. Each
 * forward checks the controller for null and logs the missing reference instead of calling it. The
 * activity keeps no list state of its own, and its click and state-saving hooks do nothing.
 */
package ru.talvovan.app_288000005793;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import logging.Logger;
import app.element.tabs.BlacklistRepresentationController;

public class BlacklistActivity extends BaseActivity implements View.OnClickListener {
    private BlacklistRepresentationController representationController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The layout is inflated with a null parent and only then set as content, so the views
        // below are looked up on rootView rather than on the activity.
        View rootView = getInflater(this).inflate(R.layout.activity_blacklist, null);
        setContentView(rootView);

        LinearLayout activityBlacklistMainLayout = rootView.findViewById(R.id.activityBlacklistMainLayout);

        LinearLayout clearListLayout = rootView.findViewById(R.id.activityBlacklistMainClearListLayout);
        TextView blacklistCaptionText = rootView.findViewById(R.id.activityBlacklistMainClearListCaptionText);
        LinearLayout noUsersTotalLayout = rootView.findViewById(R.id.activityBlacklistNoUsersTotalLayout);
        ListView blacklistUsersListView = rootView.findViewById(R.id.activityBlacklistUsersListView);
        LinearLayout noUsersLayout = rootView.findViewById(R.id.activityBlacklistNoUsersCaptionLayout);
        TextView noUsersCaptionText = rootView.findViewById(R.id.activityBlacklistNoUsersCaptionText);

        // bindViews takes the views in this order: main layout, clear-list row, caption, list,
        // then the three no-users views. Swapping two arguments of the same type would still
        // compile but bind the wrong views.
        representationController = new BlacklistRepresentationController(this);
        representationController.bindViews(activityBlacklistMainLayout, clearListLayout,
                blacklistCaptionText, blacklistUsersListView,
                noUsersTotalLayout, noUsersLayout, noUsersCaptionText);
    }

    @Override
    public void onStart() {
        super.onStart();

        if(representationController != null) {
            representationController.onStart();
        } else {
            Logger.logNullReference("blacklistRepresentationController", "onStart");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(representationController != null) {
            representationController.onResume();
        } else {
            Logger.logNullReference("blacklistRepresentationController", "onResume");
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if(representationController != null) {
            representationController.onStop();
        } else {
            Logger.logNullReference("blacklistRepresentationController", "onStop");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if(representationController != null) {
            representationController.onPause();
        } else {
            Logger.logNullReference("blacklistRepresentationController", "onPause");
        }
    }

    @Override
    public boolean handleMessage(android.os.Message message) {
        // The base class gets the message first. The controller decides only when the base class
        // does not consume it, and with no controller the message is reported as unhandled.
        if(super.handleMessage(message)) return true;

        if(representationController != null) {
            return representationController.handleMessage(message);
        } else {
            Logger.logNullReference("blacklistRepresentationController", "handleMessage");
        }

        return false;
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();

        setActionBarTitle("Черный список");

        updateActionBar();
    }

    @Override
    public void saveState(Bundle bundle) {
    }

    @Override
    public String getScreenDescription() {
        return "BlacklistActivity";
    }
}
