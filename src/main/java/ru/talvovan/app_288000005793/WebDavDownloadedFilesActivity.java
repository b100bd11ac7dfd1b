/*
 * Hosts a list screen whose behaviour lives in an ElementRepresentationController. onCreate
 * inflates the layout and finds the list, the delete-all button and the empty-state views. It
 * hands them to the controller, and onStart, onResume and messages are then forwarded to it. The
 * activity itself only sets the action-bar title from a string resource.
 */
package ru.talvovan.app_288000005793;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.element.tabs.ElementRepresentationController;

import logging.Logger;

import strings.StringUtils;

public class WebDavDownloadedFilesActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Null until onCreate builds it; the forwarding methods check for null before calling it.
     */
    private ElementRepresentationController elementController = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View theView = getInflater(this).inflate(R.layout.activity_webdav_downloaded_files_layout, null);
        setContentView(theView);

        LinearLayout topLayout = (LinearLayout) findViewById(R.id.webdavDownloadedFilesTotalLayout);

        LinearLayout buttonTopLayout = (LinearLayout) findViewById(R.id.webdavDownloadedFilesListViewLayout);
        LinearLayout buttonDeleteAllLayout = (LinearLayout) findViewById(R.id.webdavDownloadedFilesDeleteAllFilesLayout);
        TextView buttonDeleteAllText = (TextView) findViewById(R.id.webdavDownloadedFilesDeleteAllFilesCaption);

        ListView listView = (ListView) findViewById(R.id.webdavDownloadedFilesListView);

        LinearLayout imageTopLayout = (LinearLayout) findViewById(R.id.webdavDownloadedFilesNoItemsLayout);

        LinearLayout imageCaptionLayout = (LinearLayout) findViewById(R.id.webdavDownloadedFilesNoItemsCaptionLayout);
        TextView txtImageCaption = (TextView) findViewById(R.id.webdavDownloadedFilesNoItemsCaptionText);

        elementController = new ElementRepresentationController(this);

        // Binding happens in onCreate, so the controller has its views before the onStart and
        // onResume calls forwarded below.
        elementController.bindViews(topLayout, buttonTopLayout, buttonDeleteAllLayout, buttonDeleteAllText, listView, imageTopLayout, imageCaptionLayout, txtImageCaption);
    }

    @Override
    public void invalidateActionBarForActivity() {
        super.invalidateActionBarForActivity();

        // The title is set before updateActionBar is called.
        String caption = StringUtils.getString(this, R.string.web_dav_downloaded_files_caption);
        setActionBarTitle(caption);

        updateActionBar();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (elementController != null) {
            elementController.onResume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (elementController != null) {
            elementController.onStart();
        }
    }

    @Override
    public String getDebugTag() {
        String theTag = "WebDavDownloadedFilesActivity>main";

        return theTag;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // If the base class handles the message, the controller never sees it.
        if (super.handleMessage(msg)) return true;

        boolean result = false;

        if (elementController != null) {
            result = elementController.handleMessage(msg);
        }
        else {
            Logger.logNullReference("elementRepresentationController", "element.handleMessage");
        }

        return result;
    }

    /**
     * Clicks that reach the activity itself do nothing.
     */
    @Override
    public void onClick(View view) {
    }
}
