/*
 * Shows one modal confirmation dialog for a copy or move, with a caption, an info text and four
 * actions that report an index to a ChoiceListener. show() first closes any earlier dialog,
 * inflates the layout, styles each section with nine-patch backgrounds and padding, then gives
 * each action row its own fill colour and click handler. One static field holds the current
 * dialog. It is shared by show(), dismiss(), every click handler and the dismiss listener, so each
 * of them clears it when closing.
 */
package app.animation;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.R;
import utils.DialogFactory;

public class CopyMoveDialog {

    /**
     * Gets 0 for the do-anyway row, 1 for change-name, and -1 for both the cancel row and the
     * close button. It is not called when the dialog closes any other way, such as a touch outside
     * it.
     */
    public interface ChoiceListener {
        void onChoice(int index);
    }

    /**
     * The dialog currently shown, or null. Because it is static, a new show() call replaces the
     * previous dialog instead of stacking a second one.
     */
    private static Dialog dialog;

    /**
     * Closes the current dialog through the activity helper and clears the field, so a later
     * show() starts from nothing.
     */
    public static void dismiss() {
        BaseActivity.dismissDialog(dialog);
        dialog = null;
    }

    public static void show(BaseActivity activity, String caption, String info, final ChoiceListener listener) {
        // Runs before the null check, so even a call with no activity closes any dialog left open
        // by an earlier show().
        dismiss();

        if (activity == null) {
            return;
        }

        LayoutInflater inflater = BaseActivity.getInflater(activity);
        final View root = inflater.inflate(R.layout.copy_move_confirmation_dialog_layout, null);

        dialog = DialogFactory.createDialog(activity, root);
        // A touch outside closes the dialog without calling the listener; the dismiss listener set
        // below still clears the field.
        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Drawable d;

        {
            LinearLayout dialogLay = (LinearLayout) root.findViewById(R.id.copyMoveConfirmationDialogTopLay);
            // The cast needs the resource to be a nine-patch; any other drawable type throws
            // ClassCastException here, and the same holds for the three other section backgrounds
            // below.
            NinePatchDrawable background = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top);
            DrawableHelper.setBackground(dialogLay, background);
        }

        int contentHPadding = ViewUtils.dpToPx(15.0f, activity);

        {
            LinearLayout captionLay = (LinearLayout) root.findViewById(R.id.copyMoveConfirmationDialogCaptionLay);
            NinePatchDrawable background = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top_content);
            DrawableHelper.setBackground(captionLay, background);
            // Padding is set after the background because assigning a nine-patch background can
            // replace a view's padding with the padding stored in the image.
            captionLay.setPadding(0, 0, 0, contentHPadding);
        }

        {
            TextView captionText = (TextView) root.findViewById(R.id.copyMoveConfirmationDialogCaptionText);
            captionText.setText(caption);
            ViewUtils.applyTextStyle(captionText);
        }

        {
            TextView infoText = (TextView) root.findViewById(R.id.copyMoveConfirmationInfoText);
            infoText.setText(info);
            ViewUtils.applyTextStyle(infoText);
        }

        int dialogPadding = ViewUtils.dpToPx(10.0f, activity);

        {
            LinearLayout middleLay = (LinearLayout) root.findViewById(R.id.copyMoveConfirmationMiddleLay);
            NinePatchDrawable background = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content);
            DrawableHelper.setBackground(middleLay, background);
            // Only horizontal padding, so the middle section's content lines up with the caption
            // and bottom sections vertically.
            middleLay.setPadding(dialogPadding, 0, dialogPadding, 0);
        }

        {
            LinearLayout bottomLay = (LinearLayout) root.findViewById(R.id.copyMoveConfirmationDialogBottomLay);
            NinePatchDrawable background = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom);
            DrawableHelper.setBackground(bottomLay, background);
        }

        int actionPaddings = ViewUtils.dpToPx(11.5f, activity);

        final ChoiceListener choiceListener = listener;

        {
            LinearLayout doAnywayLay = (LinearLayout) root.findViewById(R.id.copyMoveConfirmationDoAnywayLayout);
            Drawable backgroundDrawable = doAnywayLay.getBackground();
            // Copies the background from its constant state and mutates the copy, so the colour
            // set next changes only this row and not other views sharing that drawable. The cast
            // requires the layout's background to be a shape drawable, and a row with no
            // background fails on getConstantState().
            d = backgroundDrawable.getConstantState().newDrawable().mutate();
            ((GradientDrawable) d).setColor(Color.parseColor("#FC0000"));
            DrawableHelper.setBackground(doAnywayLay, d);
            doAnywayLay.setPadding(0, actionPaddings, 0, actionPaddings);

            final TextView doAnywayText = (TextView) root.findViewById(R.id.copyMoveConfirmationDoAnywayText);
            ViewUtils.applyTextStyle(doAnywayText);

            // Notifies the listener first, then closes whichever dialog the static field holds at
            // the moment of the click.
            View.OnClickListener doAnywayOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (choiceListener != null) {
                        choiceListener.onChoice(0);
                    }
                    BaseActivity.dismissDialog(dialog);
                    dialog = null;
                }
            };

            // Row and label share one handler, so a tap on either reports the same choice once.
            doAnywayLay.setOnClickListener(doAnywayOnClickListener);
            doAnywayText.setOnClickListener(doAnywayOnClickListener);
        }

        {
            LinearLayout changeNameLay = (LinearLayout) root.findViewById(R.id.copyMoveConfirmationChangeNameLayout);
            Drawable backgroundDrawable = changeNameLay.getBackground();
            d = backgroundDrawable.getConstantState().newDrawable().mutate();
            ((GradientDrawable) d).setColor(Color.parseColor("#00B955"));
            DrawableHelper.setBackground(changeNameLay, d);
            changeNameLay.setPadding(0, actionPaddings, 0, actionPaddings);

            final TextView changeNameText = (TextView) root.findViewById(R.id.copyMoveConfirmationChangeNameText);
            ViewUtils.applyTextStyle(changeNameText);

            // Same flow as the first row, reporting 1.
            View.OnClickListener changeNameOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (choiceListener != null) {
                        choiceListener.onChoice(1);
                    }
                    BaseActivity.dismissDialog(dialog);
                    dialog = null;
                }
            };

            changeNameLay.setOnClickListener(changeNameOnClickListener);
            changeNameText.setOnClickListener(changeNameOnClickListener);
        }

        {
            LinearLayout cancelLay = (LinearLayout) root.findViewById(R.id.copyMoveConfirmationCancelLayout);
            Drawable backgroundDrawable = cancelLay.getBackground();
            d = backgroundDrawable.getConstantState().newDrawable().mutate();
            ((GradientDrawable) d).setColor(Color.parseColor("#A9A9A9"));
            DrawableHelper.setBackground(cancelLay, d);
            cancelLay.setPadding(0, actionPaddings, 0, actionPaddings);

            final TextView cancelText = (TextView) root.findViewById(R.id.copyMoveConfirmationCancelText);
            ViewUtils.applyTextStyle(cancelText);

            // Reports -1, the same value as the close button below, so a caller cannot tell the
            // two apart.
            View.OnClickListener cancelOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (choiceListener != null) {
                        choiceListener.onChoice(-1);
                    }
                    BaseActivity.dismissDialog(dialog);
                    dialog = null;
                }
            };

            cancelLay.setOnClickListener(cancelOnClickListener);
            cancelText.setOnClickListener(cancelOnClickListener);
        }

        {
            ImageButton closeBtn = (ImageButton) root.findViewById(R.id.copyMoveConfirmationDialogCaptionBtnClose);
            View.OnClickListener cancelOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (choiceListener != null) {
                        choiceListener.onChoice(-1);
                    }
                    BaseActivity.dismissDialog(dialog);
                    dialog = null;
                }
            };
            closeBtn.setOnClickListener(cancelOnClickListener);
        }

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The parameter shadows the static field. Comparing them clears the field only
                // when the dialog being dismissed is still the current one, so a late dismiss of
                // an older dialog leaves a newer one in place.
                if (CopyMoveDialog.dialog == dialog) {
                    BaseActivity.dismissDialog(CopyMoveDialog.dialog);
                    CopyMoveDialog.dialog = null;
                }
            }
        });

        // Clears the window's default background so only the layout's own section backgrounds are
        // drawn around the content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

}
