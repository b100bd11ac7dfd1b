/*
 * Builds and shows three versions of one folder-name popup: creating a folder checked against
 * existing names, creating a folder that holds a given contact, and renaming with a check supplied
 * by the caller. Each show method first dismisses any popup still held in the shared static field.
 * It then inflates the same layout, gives its four sections nine-patch backgrounds, wires one
 * click listener to the buttons and stores the new dialog in that field. OK is told apart from the
 * other buttons only by its "ok" tag. A show listener raises the keyboard after a delay, and the
 * dismiss listener notifies the activity and clears the field.
 */
package app.animation;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Set;

import strings.StringUtils;
import contacts.ContactItem;
import app.favorites.FavoriteChecker;
import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.R;
import utils.DialogFactory;

public class CreateFolderDialog {

    /**
     * Receives the typed folder name once it passes the empty and duplicate checks in
     * showNewFolderDialog.
     */
    public interface NameCallback {
        void onName(String name);
    }

    /**
     * Used in showRenameFolderDialog both to check a name, where false keeps the popup open, and
     * as the result callback, where the returned boolean is ignored.
     */
    public interface NameValidator {
        boolean isValid(String name);
    }

    /**
     * Holds the one popup this class currently shows, or null. Each show method overwrites it, and
     * the click and dismiss handlers clear it, so only one of these popups is tracked at a time.
     */
    private static Dialog dialog;

    /**
     * Dismisses the tracked popup through BaseActivity and forgets it. Each show method calls this
     * first, so a new popup replaces an old one instead of stacking on top of it.
     */
    public static void dismissDialog()
    {
        BaseActivity.dismissDialog(dialog);
        dialog = null;
    }
    /**
     * Shows the create-folder popup. existingFolderNames may be null to skip the duplicate check,
     * and callback and onDismissCallback may each be null.
     */
    public static void showNewFolderDialog(final BaseActivity activity, final Set<String> existingFolderNames, final NameCallback callback, final Runnable onDismissCallback)
    {
        dismissDialog();

        // The old popup has already been dismissed at this point, so a null activity still closes
        // whatever was open and then shows nothing.
        if (activity == null)
            return;

        final View resourceView = BaseActivity.getInflater(activity).inflate(R.layout.create_folder_popup_dialog_layout, null);
        dialog = DialogFactory.createDialog(activity, resourceView);

        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The top, caption, middle and bottom sections each get a nine-patch background. The
        // caption also gets 15 dp of bottom padding and the middle 10 dp on the left and right,
        // both converted to pixels for the device.
        DrawableHelper.setBackground((LinearLayout)resourceView.findViewById(R.id.folderPopupDialogTopLay), (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_top));

        {
            int p = ViewUtils.dpToPx(15.0F, activity);
            View layout = (LinearLayout)resourceView.findViewById(R.id.folderPopupDialogCaptionLay);
            DrawableHelper.setBackground(layout, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top_content));
            layout.setPadding(0, 0, 0, p);
        }
        ViewUtils.applyTextStyle(resourceView.findViewById(R.id.folderPopupDialogCaptionText));

        {
            int p = ViewUtils.dpToPx(10.0F, activity);
            View layout = (LinearLayout)resourceView.findViewById(R.id.folderPopupDialogMiddleLay);
            DrawableHelper.setBackground(layout, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content));
            layout.setPadding(p, 0, p, 0);
        }
        DrawableHelper.setBackground((LinearLayout)resourceView.findViewById(R.id.folderPopupDialogBottomLay), (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_bottom));

        final EditText nameText = (EditText)resourceView.findViewById(R.id.createFolderNameText);
        nameText.setBackgroundResource(android.R.drawable.editbox_background_normal);
        ViewUtils.applyTextStyle(nameText);

        final ImageView okButton = (ImageView)resourceView.findViewById(R.id.createFolderBtnOk);
        // This tag is the only thing the click listener checks. A view tagged "ok" submits, and
        // any other clicked view, such as the untagged cancel button, just closes the popup.
        okButton.setTag("ok");
        final ImageView cancelBtn = (ImageView)resourceView.findViewById(R.id.createFolderBtnCancel);

        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(v == null)
                    return;


                final String tag = (String)v.getTag();
                if(tag != null && tag.equals("ok"))
                {
                    final String folderName = nameText.getText().toString();
                    // An empty name shows a "name cannot be empty" toast and returns before the
                    // dismissal at the end, so the popup stays open for another try.
                    if(StringUtils.isEmpty(folderName))
                    {
                        Toast.makeText(activity, "Имя не может быть пустым", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if(existingFolderNames != null )
                    {

                        // Only the lowercased form is looked up, so the set has to hold lowercase
                        // names. With {"work"}, typing "Work" becomes "work", matches, shows a
                        // "name already taken" toast and keeps the popup open. A set entry "Work"
                        // would never match anything.
                        String name = folderName.toLowerCase();
                        if(existingFolderNames.contains(name))
                        {
                            Toast.makeText(activity, "Это имя уже занято", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    // The callback gets the name as typed, not lowercased, and it runs before the
                    // popup is dismissed.
                    if(callback != null)
                        callback.onName(folderName);
                }
                // Reached by cancel and by a successful OK. The static field is read at click time
                // and then cleared.
                BaseActivity.hideKeyboard(activity, nameText);
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        };

        okButton.setOnClickListener(clickListener);
        cancelBtn.setOnClickListener(clickListener);

        // Opens the keyboard on the name field after the popup appears, using the create version
        // of the listener.
        dialog.setOnShowListener(new ShowKeyboardListenerCreate(nameText, activity));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                activity.onPopupClosed();
                // The parameter shadows the static field, hence the class-qualified name. The
                // identity check leaves a newer popup stored after this one untouched, so a late
                // dismissal of an old popup doesn't forget the new one.
                if(CreateFolderDialog.dialog == dialog)
                    CreateFolderDialog.dialog = null;
                if(onDismissCallback != null)
                    onDismissCallback.run();
            }
        });
        // The transparent window background means only the nine-patch sections of the layout are
        // drawn, not the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Same popup as showNewFolderDialog, but OK hands the name and the contact to
     * FavoriteChecker.createFolderWithItem. Nothing is shown when activity or contactItem is null.
     */
    public static void showNewFolderDialogWithCallback(final BaseActivity activity, ContactItem contactItem, final Runnable onDismissCallback)
    {
        dismissDialog();

        if (activity == null || contactItem == null)
            return;

        final ContactItem contact = contactItem;

        final View resourceView = BaseActivity.getInflater(activity).inflate(R.layout.create_folder_popup_dialog_layout, null);
        dialog = DialogFactory.createDialog(activity, resourceView);

        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        DrawableHelper.setBackground((LinearLayout)resourceView.findViewById(R.id.folderPopupDialogTopLay), (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_top));

        {
            int p = ViewUtils.dpToPx(15.0F, activity);
            View layout = (LinearLayout)resourceView.findViewById(R.id.folderPopupDialogCaptionLay);
            DrawableHelper.setBackground(layout, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top_content));
            layout.setPadding(0, 0, 0, p);
        }
        ViewUtils.applyTextStyle(resourceView.findViewById(R.id.folderPopupDialogCaptionText));

        {
            int p = ViewUtils.dpToPx(10.0F, activity);
            View layout = (LinearLayout)resourceView.findViewById(R.id.folderPopupDialogMiddleLay);
            DrawableHelper.setBackground(layout, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content));
            layout.setPadding(p, 0, p, 0);
        }
        DrawableHelper.setBackground((LinearLayout)resourceView.findViewById(R.id.folderPopupDialogBottomLay), (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_bottom));

        final EditText nameText = (EditText)resourceView.findViewById(R.id.createFolderNameText);
        nameText.setBackgroundResource(android.R.drawable.editbox_background_normal);
        ViewUtils.applyTextStyle(nameText);

        final ImageView okButton = (ImageView)resourceView.findViewById(R.id.createFolderBtnOk);
        okButton.setTag("ok");
        final ImageView cancelBtn = (ImageView)resourceView.findViewById(R.id.createFolderBtnCancel);

        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(v == null)
                    return;


                final String tag = (String)v.getTag();
                if(tag != null && tag.equals("ok"))
                {
                    final String folderName = nameText.getText().toString();
                    if(StringUtils.isEmpty(folderName))
                    {
                        Toast.makeText(activity, "Имя не может быть пустым", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Unlike showNewFolderDialog, there is no existing-name check here. Any
                    // non-empty name is passed on with the contact, and the popup then closes.
                    FavoriteChecker.createFolderWithItem(folderName,  contact);
                }
                BaseActivity.hideKeyboard(activity, nameText);
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        };

        okButton.setOnClickListener(clickListener);
        cancelBtn.setOnClickListener(clickListener);

        // The caption's close button shares the listener. Having no tag, it acts like cancel.
        ImageButton btnClose = (ImageButton)resourceView.findViewById(R.id.folderPopupDialogCaptionBtnClose);
        btnClose.setOnClickListener(clickListener);

        dialog.setOnShowListener(new ShowKeyboardListener(nameText, activity));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                activity.onPopupClosed();
                if(CreateFolderDialog.dialog == dialog)
                    CreateFolderDialog.dialog = null;
                if(onDismissCallback != null)
                    onDismissCallback.run();
            }
        });
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Shows the popup with the given caption title and the field prefilled with itemText. A null
     * validatorOrNull accepts any name, including an empty one.
     */
    public static void showRenameFolderDialog(final BaseActivity activity, final String title, String itemText, final NameValidator validatorOrNull, final NameValidator callback)
    {
        dismissDialog();

        if (activity == null)
            return;

        final View resourceView = BaseActivity.getInflater(activity).inflate(R.layout.create_folder_popup_dialog_layout, null);
        dialog = DialogFactory.createDialog(activity, resourceView);

        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        DrawableHelper.setBackground((LinearLayout)resourceView.findViewById(R.id.folderPopupDialogTopLay), (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_top));

        {
            int p = ViewUtils.dpToPx(15.0F, activity);
            View layout = (LinearLayout)resourceView.findViewById(R.id.folderPopupDialogCaptionLay);
            DrawableHelper.setBackground(layout, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top_content));
            layout.setPadding(0, 0, 0, p);
        }
        TextView captionTitle = (TextView)resourceView.findViewById(R.id.folderPopupDialogCaptionText);
        ViewUtils.applyTextStyle(captionTitle);
        captionTitle.setText(title);

        {
            int p = ViewUtils.dpToPx(10.0F, activity);
            View layout = (LinearLayout)resourceView.findViewById(R.id.folderPopupDialogMiddleLay);
            DrawableHelper.setBackground(layout, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content));
            layout.setPadding(p, 0, p, 0);
        }
        DrawableHelper.setBackground((LinearLayout)resourceView.findViewById(R.id.folderPopupDialogBottomLay), (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_bottom));

        final EditText nameText = (EditText)resourceView.findViewById(R.id.createFolderNameText);
        nameText.setBackgroundResource(android.R.drawable.editbox_background_normal);
        ViewUtils.applyTextStyle(nameText);
        nameText.setText(itemText);

        final ImageView okButton = (ImageView)resourceView.findViewById(R.id.createFolderBtnOk);
        okButton.setTag("ok");
        final ImageView cancelBtn = (ImageView)resourceView.findViewById(R.id.createFolderBtnCancel);

        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v == null)
                    return;

                final String tag = (String)v.getTag();
                if(tag != null && tag.equals("ok"))
                {
                    final String folderName = nameText.getText().toString();
                    // When the validator rejects the name, nothing happens: the popup, the
                    // keyboard and the text stay as they are, and no message is shown from here.
                    if(validatorOrNull == null || validatorOrNull.isValid(folderName))
                    {
                        BaseActivity.hideKeyboard(activity, nameText);
                        BaseActivity.dismissDialog(dialog);
                        dialog = null;
                        // The popup is dismissed and the static field cleared before the callback
                        // runs, so the callback can open another popup from this class without
                        // this handler closing it.
                        if(callback != null)
                            callback.isValid(folderName);
                    }
                }
                else
                {
                    // Cancel closes the dialog without renaming
                    BaseActivity.hideKeyboard(activity, nameText);
                    BaseActivity.dismissDialog(dialog);
                    dialog = null;
                }
            }
        };

        okButton.setOnClickListener(clickListener);
        cancelBtn.setOnClickListener(clickListener);

        // Rename version of the delayed keyboard listener, which opens the keyboard over the
        // prefilled name.
        dialog.setOnShowListener(new ShowKeyboardListenerRename(nameText, activity));
        // Unlike the two create versions, there is no extra dismissal callback here; only the
        // activity is told.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                activity.onPopupClosed();
                // Clears the static reference on every dismissal, including an outside-touch
                // cancel, while it still refers to this popup.
                if(CreateFolderDialog.dialog == dialog)
                    CreateFolderDialog.dialog = null;
            }
        });
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }
}
