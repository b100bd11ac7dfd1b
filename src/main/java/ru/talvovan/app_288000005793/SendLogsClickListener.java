/*
 * Handles a tap on the send-report link by building a message from the screen name and the
 * dialog's report text. The message goes to LogSender together with two runnables that switch
 * between the link and the spinner through DialogActivity.setSendLogsState. The fields hold the
 * views those runnables toggle.
 */
package ru.talvovan.app_288000005793;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import strings.StringUtils;

import helpers.LogSender;

class SendLogsClickListener implements View.OnClickListener {
    final AppCompatActivity activity;
    final String logText;
    final TextView textView;
    final RelativeLayout layout;

    SendLogsClickListener(AppCompatActivity activity, String logText, TextView textView, RelativeLayout layout) {
        this.activity = activity;
        this.logText = logText;
        this.textView = textView;
        this.layout = layout;
    }

    @Override
    public void onClick(View view) {
        String screenname = "no_info";
        try {
            // A non-BaseActivity makes the cast throw; the catch keeps no_info as the screen name.
            screenname = ((BaseActivity) activity).getScreenName();
        } catch (Exception e) {
            // keep the default screen name
        }
        // For screen Main and report "Error" -> "Timeout", the message is Main>error_dlg:"Error"
        // -> "Timeout".
        String theMsg = String.format("%s>error_dlg:%s", screenname, StringUtils.orDefault(logText, "(null)"));
        LogSender.send(activity, theMsg, "\u043e\u0442\u0447\u0435\u0442\u0430", false, new ShowSentStateRunnable(this), new ShowSendingStateRunnable(this));
    }
}
