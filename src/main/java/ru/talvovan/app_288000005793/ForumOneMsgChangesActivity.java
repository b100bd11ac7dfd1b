/*
 * Shows the change history of one forum message in a list, with the work delegated to a
 * ForumMsgChangesController built in onCreate. The element position and message ids come from the
 * restored bundle, are handed to the controller, and are written back by saveState under the same
 * keys; handleMessage forwards messages the base class leaves unhandled to the controller, which
 * also supplies the action bar title.
 */
package ru.talvovan.app_288000005793;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import app.element.tabs.ForumMsgChangesController;

import app.animation.BundleUtils;

import contacts.ContactItem;

import logging.Logger;

public class ForumOneMsgChangesActivity extends BaseActivity
        implements android.view.View.OnClickListener {

    /**
     * Each id stays -1 when the bundle lacks it; spareId is never read from the bundle, so the
     * controller always gets -1 for it.
     */
    private int elementSubId = -1;
    private int elementId    = -1;
    private int msgSerId     = -1;
    private int msgNumId     = -1;
    private int spareId      = -1;

    private ForumMsgChangesController controller;

    @Override
    public void onClick(View v) {}


    @Override
    public void setupActionBar() {
        super.setupActionBar();
        setActionBarTitle(controller.getTitle());
        refreshActionBar();
    }

    @Override
    public boolean handleMessage(Message msg) {

        if (super.handleMessage(msg)) return true;

        ForumMsgChangesController c = this.controller;
        // Without a controller the null reference is logged and the message is reported as not
        // consumed.
        if (c!=null) return c.handleMessage(msg);
        Logger.logNullReference("forumOneMsgChangesRepresentationController", "handleMessage");

        return false;

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int layoutId = R.layout.activity_one_forum_msg_changes_history;
        View rootView = getInflater(this).inflate(layoutId, null);
        this.setContentView(rootView);
        ListView listView = (ListView) rootView.findViewById(R.id.forumMsgChangesListView);

        elementId = elementSubId = msgNumId = msgSerId = spareId = -1;

        // restoreBundle may give null, and the controller is then built with every id at -1.
        Bundle params = restoreBundle(savedInstanceState);
        if (params!=null) {

            String elementTag =
                    BundleUtils.getString(params, "bundle_param_element", "");
            // The element tag is split into an id and a sub id, the pair that saveState joins back
            // into a tag with ContactItem.makeKey.
            Logger.ElementPosition ep = ContactItem.parsePosition(elementTag);
            elementId = ep.id;
            elementSubId = ep.subId;

            msgSerId = BundleUtils.getInt(params, "forum_msg_ser_id", -1);
            msgNumId = BundleUtils.getInt(params, "forum_msg_num_id", -1);

        }

        controller = new ForumMsgChangesController(this, elementSubId, elementId, msgSerId, msgNumId, spareId);
        controller.attachListView(listView);

    }

    @Override
    public void saveState(Bundle outData) {

        if (outData==null) return;

        // Any error while writing the bundle is swallowed, so saving never interrupts the caller.
        try {
            BundleUtils.putString(outData, "bundle_param_element", ContactItem.makeKey(elementId,elementSubId));
            BundleUtils.putInt(outData, "forum_msg_ser_id", msgSerId);
            BundleUtils.putInt(outData, "forum_msg_num_id", msgNumId);
        } catch (Exception e) { }

    }


    @Override
    public String getStateDescription() {
        // Gives e.g. "ForumOneMsgChangesActivity:element=5:0;msg=12:3".
        return String.format(
                "ForumOneMsgChangesActivity:element=%d:%d;msg=%d:%d",
                elementId, elementSubId, msgSerId, msgNumId
        );
    }

}
