/*
 * Shows a confirmation dialog for joining or leaving the entity named by joinCaption, optionally
 * with a subscription checkbox, and reports the confirmed choice through JoinActionListener. A
 * single dialog lives in a static field; showing, confirming and cancelling all go through
 * dismissDialog, so an earlier instance is closed first. Any exception while building the dialog
 * is logged and swallowed, and then no dialog is shown.
 */
package app.animation;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.element.tabs.AppSettings;
import strings.StringUtils;
import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.R;
import utils.DialogFactory;

public class TalvovanEntityJoinDialog {
    public interface JoinActionListener {
        /**
         * subscription is the checkbox state at confirmation, or the value passed in when the
         * checkbox is missing.
         */
        void onActionConfirmed(boolean subscription);
    }

    private static Dialog dialog;
    private static float scale;

    /**
     * Closes the current dialog and clears the reference, so the next show starts from nothing.
     */
    public static void dismissDialog() {
        BaseActivity.dismissDialog(dialog);
        dialog = null;
    }

    /**
     * shouldJoin chooses the title and the checkbox wording. subscription is the current
     * subscription state and becomes the checkbox's initial value.
     */
    public static void showJoinActionDialog(final AppCompatActivity activity,
                                            final String joinCaption, final boolean shouldJoin,
                                            final boolean subscription,
                                            final JoinActionListener listener) {
        try {
            dismissDialog();
            // Runs after the earlier dialog is closed, so a rejected call still removes any dialog
            // already on screen.
            if (activity == null || StringUtils.isEmpty(joinCaption)) {
                Log.warn("BEJOINACTION", "showTalvovanEntityJoinActionDialog no context or bad user");
                return;
            }
            ViewGroup contentView = (RelativeLayout)
                    BaseActivity.getInflater(activity).inflate(
                            R.layout.talvovan_entity_join_action_dialog_layout, null);
            dialog = DialogFactory.createDialog(activity, contentView);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Unlike the other dialog, this field stores the converted pixel value of the
            // truncated app scale, and that value sizes the text below.
            scale = ViewUtils.scaledPixels((int) AppSettings.getScale());
            LinearLayout topPart =
                    contentView.findViewById(R.id.talvovanEntityJoinActionDialogTopPart);
            NinePatchDrawable topPartImage = (NinePatchDrawable)
                    ResourceUtils.getDrawable(
                            activity, R.mipmap.login_top);
            DrawableHelper.setBackground(topPart, topPartImage);
            int topPartCaptionBottomPadding = ViewUtils.dpToPx(15, activity);
            LinearLayout topPartCaptionPart =
                    contentView.findViewById(R.id.talvovanEntityJoinActionDialogCaptionLayout);
            NinePatchDrawable topPartCaptionImage = (NinePatchDrawable)
                    ResourceUtils.getDrawable(activity, R.mipmap.login_top_content);
            DrawableHelper.setBackground(topPartCaptionPart, topPartCaptionImage);
            topPartCaptionPart.setPadding(0, 0, 0, topPartCaptionBottomPadding);
            int middlePartHorPadding = ViewUtils.dpToPx(10, activity);
            LinearLayout middlePart = contentView.findViewById(R.id.talvovanEntityJoinActionDialogMiddlePart);
            NinePatchDrawable middlePartImage = (NinePatchDrawable)
                    ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content);
            DrawableHelper.setBackground(middlePart, middlePartImage);
            middlePart.setPadding(
                    middlePartHorPadding, 0, middlePartHorPadding, 0);
            LinearLayout bottomPart =
                    contentView.findViewById(R.id.talvovanEntityJoinActionDialogBottomPart);
            NinePatchDrawable bottomPartImage = (NinePatchDrawable)
                    ResourceUtils.getDrawable(activity, R.mipmap.login_bottom);
            DrawableHelper.setBackground(bottomPart, bottomPartImage);
            TextView captionCaption = contentView.findViewById(R.id.talvovanEntityJoinActionDialogCaptionText);
            ViewUtils.applyCaptionFont(captionCaption, activity);
            captionCaption.setSingleLine(true);
            captionCaption.setEllipsize(TextUtils.TruncateAt.END);
            captionCaption.setText(shouldJoin ? "Вступить" : "Покинуть");
            TextView userNameText =
                    contentView.findViewById(R.id.talvovanEntityJoinActionDialogTypeCaptionText);
            ViewUtils.applyTypeCaptionStyle(userNameText, activity, scale);
            userNameText.setText(joinCaption);
            // Shows the checkbox only when shouldJoin and subscription differ. Joining while not
            // subscribed offers to subscribe, and leaving while subscribed offers to keep the
            // subscription. Example: joining while already subscribed hides it.
            boolean subscriptionCheckBoxMayBeVisible = (shouldJoin && !subscription)
                    || (!shouldJoin && subscription);
            LinearLayout subscriptionLayout = contentView.findViewById(R.id.talvovanEntityJoinActionSubscriptionLayout);
            subscriptionLayout.setVisibility(subscriptionCheckBoxMayBeVisible ? View.VISIBLE : View.GONE);
            final CheckBox subscriptionCheckBox = contentView.findViewById(R.id.talvovanEntityJoinActionSubscriptionCheckBox);
            ViewUtils.applyFont(subscriptionCheckBox, activity);
            ViewUtils.applyTextScale(subscriptionCheckBox, scale);
            subscriptionCheckBox.setText(shouldJoin ? "Подписаться на канал" : "Оставить подписку на канал");
            // Set even when hidden, so confirming then reports the passed-in value unchanged.
            subscriptionCheckBox.setChecked(subscription);
            ImageButton okButton = contentView.findViewById(R.id.talvovanEntityJoinActionDialogBtnOk);
            // Reports the checkbox state only on OK, then closes. The cancel and close buttons
            // dismiss without calling the listener.
            okButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (listener != null) {
                        boolean subscriptionTmp = subscription;
                        if (subscriptionCheckBox != null) {
                            subscriptionTmp = subscriptionCheckBox.isChecked();
                        }
                        listener.onActionConfirmed(subscriptionTmp);
                    }
                    dismissDialog();
                }
            });
            View.OnClickListener cancelClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog();
                }
            };
            ImageButton cancelBtn =
                    contentView.findViewById(R.id.talvovanEntityJoinActionDialogBtnCancel);
            cancelBtn.setOnClickListener(cancelClickListener);
            cancelBtn = contentView.findViewById(R.id.talvovanEntityJoinActionDialogCaptionBtnClose);
            cancelBtn.setOnClickListener(cancelClickListener);
            // Set just before showing: full width, height fitted to the content, and a transparent
            // background so the nine-patch frame gives the visible shape.
            Window window = dialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.show();
        } catch (Exception e) {
            Log.exception(e);
            Log.warn("BEJOINACTION", "showTalvovanEntityJoinActionDialog exception");
        }
    }
}
