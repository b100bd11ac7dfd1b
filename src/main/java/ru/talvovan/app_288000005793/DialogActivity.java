/*
 * Shows a modal confirm dialog built from a ConfirmDialog and reports the clicked button id, or -1
 * on close or cancel, to a ConfirmListener. The dialog is shown either over any activity through
 * the static showDialog, or inside this activity from onCreate. Both paths share static fields:
 * the showing Dialog, the live DialogActivity, the ConfirmDialog, its listener and the spinner
 * animation registrations. showDialog calls closeDialog first, so only one dialog is tracked at a
 * time. Button clicks clear the stored info and listener before calling back, so the listener may
 * open another dialog. onCreate builds a dialog only if dialogInfo was set before the activity
 * started.
 */
package ru.talvovan.app_288000005793;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import utils.DialogFactory;
import app.animation.DisplayHelper;
import app.animation.DrawableHelper;
import app.animation.Log;
import app.animation.PreferenceStore;
import app.animation.ResourceUtils;
import app.animation.TagAnimator;
import app.animation.ViewUtils;
import ru.talvovan.app_288000005793.utils.ConfirmDialog;

////////////////////////////////////////////////////////////////////////////////////////////////////
public class DialogActivity extends BaseActivity implements View.OnClickListener, DialogInterface.OnCancelListener
{
    ///////////////////////////////////////////////////////////////////////////////////
    private static Dialog activeDialog = null;
    /**
     * The DialogActivity instance set in onCreate; it is cleared when cancelAndFinish, onClick or
     * onDestroy ends it.
     */
    private static DialogActivity activeActivity = null;
    /**
     * Description of the dialog being tracked; click handlers read it at click time to pass back
     * with the result.
     */
    private static ConfirmDialog dialogInfo = null;
    /**
     * Receives the result: -1 for close or cancel, otherwise the id of the clicked button.
     */
    private static ConfirmDialog.ConfirmListener dialogCallback = null;
    /**
     * Registrations of the send-report spinner animation, handed to registerAnimation and
     * releaseAnimations; null when nothing is registered.
     */
    private static HashMap<Integer, HashSet<Object>> activeRequests = null;

    ///////////////////////////////////////////////////////////////////////////////////
    public static void cancelAndFinish()
    {
        // Reports -1 and finishes the hosting activity only while a DialogActivity is alive; with
        // a dialog from showDialog alone this does nothing. Unlike closeDialog, it leaves
        // dialogInfo and dialogCallback set.
        if (activeActivity == null) {
            return;
        }

        if ( dialogCallback != null )
            dialogCallback.onResult(dialogInfo, -1);

        if ( activeActivity != null ) {
            activeActivity.finish();
            activeActivity = null;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    public static void closeDialog()
    {
        // The -1 result is reported only while a dialog is showing. The callback is cleared before
        // it runs, so a second closeDialog call does not report again and a dialog that the
        // callback shows keeps its own state.
        ConfirmDialog resultInfo = dialogInfo;
        ConfirmDialog.ConfirmListener resultCallback = activeDialog != null ? dialogCallback : null;
        if ( activeDialog != null )
        {
            dismissDialog(activeDialog);
        }

        // Runs even when no dialog is showing, so registrations left from an earlier dialog are
        // still released.
        releaseAnimations(activeRequests, "closeDlg");
        activeRequests = null;

        activeDialog = null;
        dialogInfo = null;
        dialogCallback = null;
        if ( resultCallback != null )
            resultCallback.onResult(resultInfo, -1);
    }

    /**
     * Resolves a theme dimension attribute to whole pixels, e.g. 24dp at density 2 gives 48;
     * returns 0 when the theme does not define the attribute.
     */
    private static int resolveDimenAttr(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        boolean resolved = context.getTheme().resolveAttribute(attr, typedValue, true);
        if (resolved)
            return TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());
        else
            return 0;
    }

    ///////////////////////////////////////////////////////////////////////////////////
    public static void showDialog(final AppCompatActivity activity, ConfirmDialog confirmDialog, ConfirmDialog.ConfirmListener confirmListener, final boolean bCanSendLogs) {
        // Closing first reports -1 to any previous listener and releases its animations before the
        // statics are overwritten.
        closeDialog();

        // Returns without calling the new listener; the state was already cleared by closeDialog.
        if (!isActivityAlive(activity)) {
            Log.warn("DIALOG", "no activity/finishing!!!");
            return;
        }

        // Stored before the views are built because every click handler below reads these statics
        // when it fires, not when it is created.
        dialogInfo = confirmDialog;
        dialogCallback = confirmListener;

        LayoutInflater inflater = getInflater(activity);
        View dialogLayout = inflater.inflate(R.layout.activity_dialog_layout, null);
        LinearLayout topLayout = (LinearLayout) dialogLayout.findViewById(R.id.globalDialogTopLayout);
        LinearLayout capLayout = (LinearLayout) dialogLayout.findViewById(R.id.globalDialogTopCaptionLayout);
        LinearLayout midLayout = (LinearLayout) dialogLayout.findViewById(R.id.globalDialogMiddlePartLayout);
        LinearLayout bLayout = (LinearLayout) dialogLayout.findViewById(R.id.globalDialogBottomLayout);

        // Each background must load as a NinePatchDrawable, or the cast throws ClassCastException.
        DrawableHelper.setBackground(topLayout, (NinePatchDrawable) ResourceUtils.getDrawable(activity,R.mipmap.login_top));
        // 15dp of bottom padding under the caption, converted for the screen density; at density 3
        // this is 45px.
        int nPadTop = (int)(15);
        nPadTop = ViewUtils.dpToPx(nPadTop,activity);
        DrawableHelper.setBackground(capLayout, (NinePatchDrawable) ResourceUtils.getDrawable(activity,R.mipmap.login_top_content));
        capLayout.setPadding(0, 0, 0, nPadTop);

        int nPadMid = (int)(15);
        nPadMid = ViewUtils.dpToPx(nPadMid, activity);
        DrawableHelper.setBackground(midLayout, (NinePatchDrawable) ResourceUtils.getDrawable(activity,R.mipmap.login_bottom_content));
        midLayout.setPadding(nPadMid, 0, nPadMid, 0);

        DrawableHelper.setBackground(bLayout, (NinePatchDrawable) ResourceUtils.getDrawable(activity,R.mipmap.login_bottom));

        TextView textView = (TextView) dialogLayout.findViewById(R.id.globalDialogCaptionText);
        if ( textView != null )
        {
            ViewUtils.applyTextStyle(textView);
            textView.setText(dialogInfo.title);
        }

        final CheckBox checkBox;
        {
            LinearLayout doNotShowAgainLayout = (LinearLayout) dialogLayout.findViewById(R.id.globalDialogDoNotShowAgainLayout);
            checkBox = (CheckBox) dialogLayout.findViewById(R.id.globalDialogDoNotShowAgainCheckbox);
            if ( doNotShowAgainLayout != null )
            {
                boolean bVisible = dialogInfo.hasDoNotShowAgain();
                if ( bVisible )
                {
                    ViewUtils.applyTextStyle(checkBox);
                    // The click saves the inverse of the checked state, so ticking the box stores
                    // false under the dialog's preference section and key; once the dialog is
                    // closed, dialogInfo is null and nothing is saved.
                    checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (dialogInfo != null)
                                PreferenceStore.putBoolean(dialogInfo.getPrefSection(), dialogInfo.getPrefKey(),
                                        !checkBox.isChecked(), true);
                        }
                    });
                }
                doNotShowAgainLayout.setVisibility(bVisible ? View.VISIBLE : View.GONE);

            }
        }

        // The caption's pixel text size is kept so the button labels built below match it.
        final float textSize = textView.getTextSize();

        textView = (TextView) dialogLayout.findViewById(R.id.globalDialogMsgText);
        if ( textView != null )
        {
            ViewUtils.applyTextStyle(textView);
            textView.setText(dialogInfo.message);
            // Lets a long message scroll inside its text view instead of growing the dialog.
            textView.setMovementMethod(new ScrollingMovementMethod());
        }

        String destError = null;
        // The report text is written to the log and later passed to the send link; for title Error
        // and message Timeout it reads "Error" -> "Timeout" with the quotes. It stays null when
        // logs cannot be sent.
        if ( bCanSendLogs )
        {
            if (dialogInfo != null)
                destError = String.format("\"%s\" -> \"%s\"",
                        dialogInfo.title, dialogInfo.message);
            else
                destError = "(empty)";
            Log.write("ERRORDLG", destError);
        }

        final TextView sendLogsView = (TextView) dialogLayout.findViewById( R.id.globalDialogSendLogs);
        final RelativeLayout sendLogsImgLay = (RelativeLayout)dialogLayout.findViewById(R.id.globalDialogSendLogsImgLay);
        final ImageView sendLogsImg = (ImageView)dialogLayout.findViewById(R.id.globalDialogSendLogsImg);
        if ( sendLogsView != null )
        {
            ViewUtils.applyTextStyle(sendLogsView);

            // Measured unconstrained to get the link's natural height, which then becomes both
            // sides of the spinner so it lines up with the text.
            sendLogsView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int bmpHeight = sendLogsView.getMeasuredHeight();

            // A fresh mutated copy, so animating this spinner does not change other users of the
            // same drawable state.
            Drawable progBmp = ResourceUtils.getDrawable("@drawable;vmg_preloader").getConstantState().newDrawable().mutate();
            DrawableHelper.setBackground(sendLogsImg, progBmp);
            ResourceUtils.resize(sendLogsImg,bmpHeight,bmpHeight);

            // Starts the spinner and records it in activeRequests, so closeDialog or the dismiss
            // listener can release it later.
            TagAnimator.setAnimated(444, sendLogsImg,true,"sendLogsProgress",null);
            if ( activeRequests == null )
                activeRequests = new HashMap<>();
            registerAnimation(444, sendLogsImg,true,activeRequests);
        }
        // The spinner layout stays hidden until setSendLogsState shows it.
        if ( sendLogsImgLay != null )
            sendLogsImgLay.setVisibility(View.GONE);

        if ( sendLogsView != null )
        {
            sendLogsView.setVisibility(bCanSendLogs ? View.VISIBLE : View.GONE);
            sendLogsView.setText( Html.fromHtml("<u>Отправить отчет</u>") );
            sendLogsView.setOnClickListener( new SendLogsClickListener(activity,destError,sendLogsView,sendLogsImgLay) );
        }

        // The close button goes through closeDialog, so the listener receives -1.
        final View.OnClickListener onCloseDialog = new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                DialogActivity.closeDialog();
            }
        };

        ImageButton closeBtn;
        closeBtn = (ImageButton) dialogLayout.findViewById(R.id.globalDialogCaptionBtnClose);
        closeBtn.setOnClickListener(onCloseDialog);

        LinearLayout buttonLayout = (LinearLayout) dialogLayout.findViewById(R.id.globalDialogButtonsLayout);
        // The width budget starts from the shorter screen side, so it is the same in both
        // orientations. The budget then loses 25dp on each side and the theme's dialog padding.
        // Example: 1080x1920 at density 3 with 72px padding gives 1080-150-72=858.
        Point ptDisplay = DisplayHelper.getScreenSize(activity);
        int nMinSide = Math.min(ptDisplay.x,ptDisplay.y);

        int nButtonsMax_hPadding = ViewUtils.dpToPx(25, activity);
        nMinSide -= (nButtonsMax_hPadding*2);

        int nButtonsSpaceBetweenDefDP = 10;
        int nButtonsSpaceBetween = ViewUtils.dpToPx(nButtonsSpaceBetweenDefDP, activity);
        nMinSide -= resolveDimenAttr(activity, R.attr.dialogPreferredPadding);

        HashMap<Integer,String> buttons = dialogInfo.getButtons();
        // With no buttons the row is skipped, which also keeps the division below from dividing by
        // zero.
        if ( (buttons == null) || (buttons.size() < 1) )
            buttonLayout = null;

        if ( buttonLayout != null )
        {
            // Each button's even share of the budget, e.g. 858/2=429 for two buttons.
            int nButtonsWidth = nMinSide;
            nButtonsWidth = nButtonsWidth / buttons.size();

            // The variable is reused for the 15dp inner padding of each label.
            nButtonsMax_hPadding =  ViewUtils.dpToPx(15, activity);
            int nButtonsMax_vPadding =  ViewUtils.dpToPx(5, activity);

            int nTextSizeMax = 0;
            List<TextView> logLayoutBtns = new ArrayList<>();
            // Buttons are added in HashMap iteration order, not in the order they were put into
            // the map.
            for ( Map.Entry<Integer,String> btnEntry : buttons.entrySet() )
            {
                Integer btnId = btnEntry.getKey();
                String btnText = btnEntry.getValue();

                TextView logBtn = new TextView(activity);

                Drawable dBtnBkgD = null;
                dBtnBkgD = ResourceUtils.getDrawable(activity,R.drawable.dialog_btn_rounded);
                if ( dBtnBkgD != null )
                {
                    DrawableHelper.setBackground(logBtn, dBtnBkgD);
                    logBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    Drawable dBkg = logBtn.getBackground();
                    // The background is copied and mutated before recoloring, so this button's
                    // color does not leak into the shared drawable; the cast requires the resource
                    // to be a GradientDrawable.
                    dBkg = dBkg.getConstantState().newDrawable().mutate();
                    GradientDrawable dBtnBkgRounded = (GradientDrawable)dBkg;
                    dBtnBkgRounded.setColor(ConfirmDialog.getButtonColor(btnId));
                    DrawableHelper.setBackground(logBtn,dBkg);
                }

                logBtn.setGravity(Gravity.CENTER);

                int nButtonsHPadding = nButtonsMax_hPadding;
                int nButtonsVPadding = nButtonsMax_vPadding;

                logBtn.setText(btnText);
                logBtn.setTextColor(Color.parseColor("#FFFFFF"));
                logBtn.setIncludeFontPadding(false);
                logBtn.setSingleLine(true);
                logBtn.setEllipsize(TextUtils.TruncateAt.END);
                // The view id is set to the map key so the click handler can report it through
                // getId.
                logBtn.setId(btnId);
                logBtn.setPadding(nButtonsHPadding,nButtonsVPadding,nButtonsHPadding,nButtonsVPadding);

                //Calculate bestWidth
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The width stored here is ignored by the UNSPECIFIED measure, which yields the
                // label's natural width plus padding. The widest of these goes into nTextSizeMax.
                layoutParams.width = nButtonsWidth;
                logBtn.setLayoutParams(layoutParams);
                logBtn.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int nBtnTxtWidth = logBtn.getMeasuredWidth();
                if ( nBtnTxtWidth > nTextSizeMax ) {
                    nTextSizeMax = nBtnTxtWidth;
                }

                // With a listener, the handler dismisses the dialog and clears the statics before
                // calling back with the button id. A dialog the listener opens therefore keeps its
                // own state, and the spinner registration is left to the dismiss listener. Without
                // a listener it falls back to closeDialog.
                logBtn.setOnClickListener(new View.OnClickListener() {

                    @Override public void onClick(View view)
                    {
                        boolean doClose = true;
                        if ( view instanceof TextView )
                        {
                            TextView tvButton = (TextView) view;

                            if ( dialogCallback != null ) {
                                dismissDialog(activeDialog);
                                activeDialog = null;
                                ConfirmDialog resultInfo = dialogInfo;
                                ConfirmDialog.ConfirmListener resultCallback = dialogCallback;

                                dialogInfo = null;
                                dialogCallback = null;
                                resultCallback.onResult(resultInfo, tvButton.getId());

                                doClose = false;
                            }
                        }
                        if ( doClose )
                            DialogActivity.closeDialog();
                    }
                });

                buttonLayout.addView(logBtn);
                logLayoutBtns.add(logBtn);
            }

            //Calculate new width to set to workSpace...
            if ( nTextSizeMax < nButtonsWidth )
            {
                // harmonic mean of the widest label and the even share of the width
                nButtonsWidth = nTextSizeMax*2*nButtonsWidth / (nTextSizeMax+nButtonsWidth);

                int nTotalButtonsWidth = nButtonsWidth * logLayoutBtns.size();
                int nFinalSpaceWidth = nMinSide - nTotalButtonsWidth;
                nButtonsSpaceBetween = nFinalSpaceWidth / (logLayoutBtns.size()+1);

                LinearLayout.LayoutParams lp = null;

                for ( int i = 0; i < logLayoutBtns.size(); i++ )
                {
                    TextView btnTxtView = logLayoutBtns.get(i);

                    lp = (LinearLayout.LayoutParams) btnTxtView.getLayoutParams();
                    lp.width = nButtonsWidth;

                    // Each inner gap is split between neighbours, with the subtraction keeping odd
                    // gaps whole. A gap of 105 gives 52 on the right of one button and 53 on the
                    // left of the next; the outer edges get the full gap.
                    lp.setMargins( (i==0) ? nButtonsSpaceBetween : (nButtonsSpaceBetween-nButtonsSpaceBetween/2), 0,
                            (i < (buttons.size() - 1)) ? (nButtonsSpaceBetween / 2) : nButtonsSpaceBetween, 0);

                    btnTxtView.setLayoutParams(lp);
                }
            }
        }
        dialogLayout.postInvalidate();

        Dialog dialog = DialogFactory.create(activity, dialogLayout);
        // A transparent window background lets the nine-patch frame alone set the visible shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Outside taps do not close the dialog; a cancel reaches closeDialog and reports -1.
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialogInterface) {
                DialogActivity.closeDialog();
            }});

        // The dismiss listener runs on every dismiss path and releases this dialog's spinner
        // animation unless it was already released or replaced by a newer dialog.
        final HashMap<Integer, HashSet<Object>> dialogRequests = activeRequests;
        // dialogRequests is captured so a dismiss from an older dialog cannot release a newer
        // dialog's spinner.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialogInterface) {
                if ( activeRequests == dialogRequests ) {
                    releaseAnimations(activeRequests, "da.onDismiss dialog");
                    activeRequests = null;
                }
            }});

        dialog.show();
        activeDialog = dialog;
    }



    ///////////////////////////////////////////////////////////////////////////////////
    public static void setSendLogsState(boolean sentStatus, TextView logButton, RelativeLayout progressImgLayout )
    {
        // true hides the link and shows the spinner layout; false shows the link and hides the
        // spinner. A null view is skipped.
        if ( logButton != null )
            logButton.setVisibility( sentStatus ? View.GONE: View.VISIBLE );
        if ( progressImgLayout != null )
            progressImgLayout.setVisibility( sentStatus ? View.VISIBLE : View.GONE );
    }

    ///////////////////////////////////////////////////////////////////////////////////
    @Override public void onCancel(DialogInterface arg0)  { cancelAndFinish(); }

    ///////////////////////////////////////////////////////////////////////////////////
    @Override public void onClick(View view)
    {
        // Handles clicks in the activity-hosted dialog. A Button reports its id and finishes the
        // activity. Anything else, such as the close ImageButton, goes to cancelAndFinish and
        // reports -1.
        if ( view instanceof Button )
        {
            if ( dialogCallback != null )
            {
                Button button = (Button) view;
                dialogCallback.onResult(dialogInfo, button.getId());
                if ( activeActivity != null )
                {
                    activeActivity.finish();
                    activeActivity = null;
                }
                return;
            }
        }
        cancelAndFinish();
    }

    ///////////////////////////////////////////////////////////////////////////////////
    @Override public void onCreate(Bundle a_savedInstanceState)
    {
        super.onCreate(a_savedInstanceState);
        // Registered so cancelAndFinish and onClick can finish this activity.
        activeActivity = this;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        setTitle("");

        // Nothing is built when no dialog description was stored before the activity started.
        ConfirmDialog info = dialogInfo;
        if ( info != null )
        {
            builder.setTitle(info.title);

            LayoutInflater inflater = getInflater(this);
            View dialogLayout = inflater.inflate(R.layout.activity_dialog_layout, null);
            builder.setView(dialogLayout);

            LinearLayout topLayout = (LinearLayout) dialogLayout.findViewById(R.id.globalDialogTopLayout);
            LinearLayout capLayout = (LinearLayout) dialogLayout.findViewById(R.id.globalDialogTopCaptionLayout);
            LinearLayout midLayout = (LinearLayout) dialogLayout.findViewById(R.id.globalDialogMiddlePartLayout);
            LinearLayout bLayout = (LinearLayout) dialogLayout.findViewById(R.id.globalDialogBottomLayout);

            DrawableHelper.setBackground(topLayout, (NinePatchDrawable) ResourceUtils.getDrawable(this,R.mipmap.login_top));
            int nPadTop = (int)(15);
            nPadTop = ViewUtils.dpToPx(nPadTop,this);
            DrawableHelper.setBackground(capLayout, (NinePatchDrawable) ResourceUtils.getDrawable(this,R.mipmap.login_top_content));
            capLayout.setPadding(0, 0, 0, nPadTop);

            int nPadMid = (int)(15);
            nPadMid = ViewUtils.dpToPx(nPadMid, this);
            DrawableHelper.setBackground(midLayout, (NinePatchDrawable) ResourceUtils.getDrawable(this,R.mipmap.login_bottom_content));
            midLayout.setPadding(nPadMid,0,nPadMid,0);

            DrawableHelper.setBackground(bLayout, (NinePatchDrawable) ResourceUtils.getDrawable(this,R.mipmap.login_bottom));

            TextView textView = (TextView) dialogLayout.findViewById(R.id.globalDialogMsgText);
            if ( textView != null )
            {
                ViewUtils.applyTextStyle(textView);
                textView.setText(dialogInfo.message);
            }

            int btnId = R.id.globalDialogCaptionBtnClose;
            ImageButton btnXClose = (ImageButton) dialogLayout.findViewById(btnId);
            // The close control is an ImageButton, not a Button, so onClick treats it as a cancel.
            btnXClose.setOnClickListener(this);

            LinearLayout buttonLayout = (LinearLayout) dialogLayout.findViewById(R.id.globalDialogButtonsLayout);
            HashMap<Integer,String> buttons = info.getButtons();
            if ( (buttons != null) && ( buttonLayout != null ) )
            {
                for ( Map.Entry<Integer,String> btnEntry : buttons.entrySet() )
                {
                    Integer btnId2 = btnEntry.getKey();
                    String btnText = btnEntry.getValue();

                    Button logBtn = new Button(this);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,        // layout_width
                            ViewGroup.LayoutParams.WRAP_CONTENT);       // layout_height
                    // Weight 1 with zero width splits the row equally among the buttons.
                    layoutParams.weight = 1;
                    layoutParams.width = 0;
                    logBtn.setLayoutParams(layoutParams);

                    logBtn.setText(btnText);
                    logBtn.setId(btnId2);
                    logBtn.setOnClickListener(this);

                    buttonLayout.addView(logBtn);
                }
            }

            Dialog dialog = builder.create();
            activeDialog = dialog;
            // Back or any other cancel reaches onCancel, which reports -1 and finishes the
            // activity.
            dialog.setOnCancelListener(this);

            dialog.show();
        }
    }

    /**
     * Clearing activeActivity first makes a later cancelAndFinish a no-op. The dialog is dismissed
     * with the activity, while dialogInfo and dialogCallback stay set.
     */
    @Override protected void onDestroy()
    {
        activeActivity = null;
        dismissDialog(activeDialog);
        activeDialog = null;

        super.onDestroy();
    }
}
