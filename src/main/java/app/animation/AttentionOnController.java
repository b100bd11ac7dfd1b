package app.animation;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import attention.AttentionSettings;
import core.MessageCodes;
import strings.StringUtils;

import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.R;

/**
 * The attention mark of one element: a type (1 simple, 2 important, 3 do not forget; 0 none)
 * and a comment, stored as "type;url-encoded comment" under the element id in the marks of the
 * given subtype (MessageCodes.code(3, subtype)).
 */
public class AttentionOnController {

    private EditText commentText;
    private RadioButton[] radioButtons;

    private int subtype;
    private int objectId;
    private int type;
    private String comment = "";

    public AttentionOnController(BaseActivity activity) {
    }

    public static int iconFor(int type) {
        switch (type) {
            case 1:
                return R.drawable.vmg_atton_blue;
            case 2:
                return R.drawable.vmg_atton_black;
            case 3:
                return R.drawable.vmg_atton_yellow;
            default:
                return R.drawable.vmg_atton_gray;
        }
    }

    /** Shows a mark icon at the given scale of its size. */
    public void setIcon(ImageView image, int icon, float scale) {
        image.setImageResource(icon);
        image.setScaleX(scale);
        image.setScaleY(scale);
    }

    public void bindViews(EditText commentText, RadioButton simple, RadioButton important, RadioButton doNotForget,
                          ImageView simpleImage, ImageView importantImage, ImageView doNotForgetImage) {
        this.commentText = commentText;
        this.radioButtons = new RadioButton[]{simple, important, doNotForget};
        ImageView[] images = {simpleImage, importantImage, doNotForgetImage};
        for (int i = 0; i < images.length; i++) {
            // the element pages bind no views: they only keep the mark
            if (images[i] == null) {
                continue;
            }
            final RadioButton radio = radioButtons[i];
            images[i].setImageResource(iconFor(i + 1));
            images[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    radio.setChecked(true);
                }
            });
        }
    }

    /** Shows the mark of an element; with store it is also saved. */
    public void submit(int subtype, int objectId, int type, String comment, boolean store) {
        this.subtype = subtype;
        this.objectId = objectId;
        this.type = type;
        this.comment = comment;
        if (commentText != null) {
            for (int i = 0; i < radioButtons.length; i++) {
                radioButtons[i].setChecked(i + 1 == type);
            }
            commentText.setText(comment);
        }
        if (store) {
            save();
        }
    }

    /** Stores the shown type and comment (without views, the given ones); no type removes the mark. */
    public void save() {
        if (commentText != null) {
            type = 0;
            for (int i = 0; i < radioButtons.length; i++) {
                if (radioButtons[i].isChecked()) {
                    type = i + 1;
                }
            }
            comment = commentText.getText().toString();
        }
        AttentionSettings.Entry marks = AttentionSettings.forType(MessageCodes.code(3, subtype));
        String key = String.valueOf(objectId);
        if (type > 0) {
            marks.setValue(key, type + ";" + encode(comment));
        } else {
            marks.remove(key);
        }
    }

    /** Removes the element's mark. */
    public void remove() {
        AttentionSettings.forType(MessageCodes.code(3, subtype)).remove(String.valueOf(objectId));
        type = 0;
        comment = "";
    }

    /** Drops the edits: shows the mark as it was given. */
    public void cancel() {
        submit(subtype, objectId, type, comment, false);
    }

    private static String encode(String text) {
        return StringUtils.encode(text).replace("+", "%20");
    }
}
