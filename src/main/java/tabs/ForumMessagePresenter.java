/*
 * Drives the post editor screen. bindViews takes the views, sets the caption, hides the
 * attachments area and wires the save button; in edit mode it then fetches the post in the
 * background and fills the fields. save() sends the form, one request at a time, and on success
 * posts the change event and calls the close listener. bindViews must run before a save or a load,
 * since both read the view fields it sets.
 */
package tabs;

import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import app.animation.BackgroundTask;
import app.animation.EventBus;
import app.animation.JsonUtils;
import app.animation.ServiceRequests;
import core.MessageCodes;
import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.utils.FlowLayout;
import strings.StringUtils;

/**
 * Writes a post in a forum (channel) or edits one of its posts (action types 1 and 2, with the
 * post's ser/num ids; it is loaded first). Saving sends the subject, text and "important" flag
 * to the server; once it is accepted the screen closes and the change is announced with message
 * 66 (arg1 MessageCodes.FORUMS).
 */
public class ForumMessagePresenter {

    /**
     * Called only after the server accepts a save; a failed save leaves the screen open.
     */
    public interface CloseListener {
        void onClose();
    }

    private final BaseActivity activity;
    private final CloseListener closeListener;
    /**
     * Read together with msgNumId by isEdit to choose between editing a post and writing a new
     * one.
     */
    private final int actionType;
    private final int forumId;
    private final int msgSerId;
    private final int msgNumId;

    private CheckBox importantCheckBox;
    private TextView captionView;
    private EditText subjectText;
    private EditText messageText;
    private TextView saveButton;
    /**
     * True while a save request is in flight, so repeated taps on save send a single request.
     */
    private boolean saving = false;

    /**
     * Keeps the values that isEdit, load and save read; the views come later through bindViews.
     */
    public ForumMessagePresenter(BaseActivity activity, CloseListener closeListener, int actionType, int forumId, int forumType,
            int msgSerId, int msgNumId, int sourceSerId, int sourceNumId, int serId, int numId) {
        this.activity = activity;
        this.closeListener = closeListener;
        this.actionType = actionType;
        this.forumId = forumId;
        this.msgSerId = msgSerId;
        this.msgNumId = msgNumId;
    }

    private boolean isEdit() {
        // Edit mode needs action 1 or 2 and a positive post number: action 1 with num 0 is treated
        // as a new post.
        return (actionType == 1 || actionType == 2) && msgNumId > 0;
    }

    public String getTitle() {
        return isEdit() ? "Редактирование сообщения" : "Новое сообщение";
    }

    public void bindViews(CheckBox importantCheckBox, TextView captionView, EditText subjectText, EditText messageText,
            ScrollView attachmentsScrollView, FlowLayout attachmentsPanel, TextView saveButton) {
        this.importantCheckBox = importantCheckBox;
        this.captionView = captionView;
        this.subjectText = subjectText;
        this.messageText = messageText;
        this.saveButton = saveButton;
        // The caption shows the title at first; a failed load replaces it with the error text.
        captionView.setText(getTitle());
        attachmentsScrollView.setVisibility(View.GONE);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        if (isEdit()) {
            load();
        }
    }

    /** Fills the fields with the post being edited. */
    private void load() {
        // Save stays disabled until the post arrives, so a save cannot send the still empty fields
        // over the stored post; after a failed load it stays disabled.
        saveButton.setEnabled(false);
        new BackgroundTask() {
            private JSONObject post;
            private String error;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Runs off the UI thread; any exception is kept as its message and shown in
                    // onPostExecute on the UI thread.
                    post = JsonUtils.getObject(ServiceRequests.call(String.format("forum/post?forum=%d&ser=%d&num=%d", forumId, msgSerId, msgNumId), null), "post", null);
                } catch (Exception e) {
                    error = e.getMessage();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // post is null after an exception, and also when the response has no "post"
                // object; then error is null and the caption is emptied.
                if (post != null) {
                    subjectText.setText(JsonUtils.getString(post, "subject", ""));
                    messageText.setText(JsonUtils.getString(post, "text", ""));
                    importantCheckBox.setChecked(post.optBoolean("important"));
                    saveButton.setEnabled(true);
                } else {
                    captionView.setText(error);
                }
            }
        }.execute();
    }

    private void save() {
        if (saving) return;
        final String text = messageText.getText().toString();
        saving = true;
        final String subject = subjectText.getText().toString();
        final boolean important = importantCheckBox.isChecked();
        // Subject and text are URL-encoded; a new post sends 0 for both ser and num, and the flag
        // goes as "1" or "0".
        ServiceRequests.send("forum/post", String.format("forum=%d&ser=%d&num=%d&subject=%s&text=%s&important=%s",
                forumId, isEdit() ? msgSerId : 0, isEdit() ? msgNumId : 0,
                StringUtils.encode(subject), StringUtils.encode(text), important ? "1" : "0"), error -> {
            // Cleared before the error check, so the user can save again after a failure.
            saving = false;
            if (error != null) {
                Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
                return;
            }
            // Announces the change before closing, so other screens still listening can refresh
            // the forum.
            EventBus.post(66, MessageCodes.FORUMS, forumId, null);
            closeListener.onClose();
        });
    }

    /**
     * Takes no messages; returning false leaves every message to other handlers.
     */
    public boolean dispatchMessage(Message msg) {
        return false;
    }
}
