/*
 * Shows a modal dialog in which the user picks an existing contact group from a spinner or types a
 * new group name, then reports the choice through AddToContactsListener. showDialog drives
 * everything: it rebuilds the static groups list through loadGroups, builds a groupNames list that
 * runs parallel to it for the spinner adapter, wires the two radio buttons, the edit field and the
 * spinner so that touching one switches the active radio, and preselects a group or a default
 * name. The static fields hold the single open dialog and the selection state between callbacks,
 * so only one dialog exists at a time and showDialog must reset them first. Every exit path calls
 * the listener once: OK sends code 0 or 1 with the choice, while cancel, close or any other
 * dismissal sends code 1 with nulls.
 */
package app.animation;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import strings.StringUtils;
import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.R;
import utils.DialogFactory;

public class AddToContactsDialog
{
    /**
     * The one dialog currently open, shared by showDialog and the button handlers so a new call
     * can dismiss the previous one.
     */
    private static Dialog dialog;
    /**
     * False until the spinner's first onItemSelected callback, which comes from the initial
     * selection and not from the user; that callback is swallowed so it does not force the list
     * radio on.
     */
    private static boolean selectionInitialized = false;
    private static boolean spinnerClicked = false;
    private static float textSize = 0;
    /**
     * Groups shown in the spinner, rebuilt by loadGroups; index 0 is always a null placeholder, so
     * indices match spinner positions and groupNames entries one to one.
     */
    private static ArrayList<contacts.ContactItem.ContactGroup> groups = new ArrayList<>();

    /**
     * Refills groups with visible groups sorted by name, then inserts the null placeholder at
     * index 0. With visible groups "Work" and "Family", the result is [null, Family, Work].
     */
    public static void loadGroups()
    {
        groups.clear();

        // Fetches the group list with -1 as its argument and copies its items into a plain list
        // for filtering.
        app.element.ContactGroupList contactGroupList = elements.ElementFactory.getGroupList(-1);
        ArrayList<contacts.ContactItem> groupList = new ArrayList<>();
        contactGroupList.fillItems(groupList);

        Iterator<contacts.ContactItem> iterator = groupList.iterator();
        if (iterator != null)
        {
            while (iterator.hasNext())
            {
                contacts.ContactItem contactItem = iterator.next();
                if (contactItem != null)
                {
                    // Deleted and hidden groups are left out; each group that is kept is cast to
                    // ContactGroup, so fillItems must supply only groups.
                    if (!contactItem.isDeleted() && !contactItem.isHidden())
                    {
                        // groups of type 1 are shown under a common name
                        if (contactItem.getType() == 1)
                            contactItem.setName("Прочие контакты");
                        groups.add((contacts.ContactItem.ContactGroup)contactItem);
                    }
                }
            }
        }

        // Sorting happens before the placeholder is inserted, so the null never reaches the
        // comparator.
        Collections.sort(groups, contacts.ContactItem.getNameComparator());
        groups.add(0, null);
    }

    /**
     * Finds the spinner position of the group linked to contactItem or sharing its name by a
     * linear scan that skips the placeholder. It returns 0 for a null item or an empty list and -1
     * when nothing matches. With [null, Family, Work] and an item named "Work", the scan returns
     * 2.
     */
    public static int indexOfContact(contacts.ContactItem contactItem)
    {
        if (contactItem == null)
            return 0;
        int ret = -1;
        if (groups.size() == 0)
            return 0;

        for (int i = 0; i < groups.size(); i ++)
        {
            contacts.ContactItem element = groups.get(i);
            if (element != null && (element instanceof contacts.ContactItem.ContactGroup))
            {
                contacts.ContactItem.ContactGroup contactGroup = (contacts.ContactItem.ContactGroup)element;
                contacts.ContactItem linkedContact = contactGroup.linkedItem;
                // A match on either the linked item or an exact, case-sensitive name counts; the
                // first match wins.
                if ((linkedContact != null && linkedContact.equals(contactItem)) || contactGroup.getName().equals(contactItem.getName()))
                {
                    ret = i;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Same scan as indexOfContact, but it compares only the group name with groupName: null or an
     * empty list gives 0, and no match gives -1.
     */
    public static int indexOfGroupName(String groupName)
    {
        if (groupName == null)
            return 0;
        int ret = -1;
        if (groups.size() == 0)
            return 0;

        for (int i = 0; i < groups.size(); i ++)
        {
            contacts.ContactItem element = groups.get(i);
            if (element != null && (element instanceof contacts.ContactItem.ContactGroup) && ((contacts.ContactItem.ContactGroup)element).getName().equals(groupName))
            {
                ret = i;
                break;
            }
        }

        return ret;
    }

    /**
     * Gives the radio buttons and the name field the natural height of the spinner row, so the two
     * choice rows line up. If any argument is null, nothing changes.
     */
    public static void matchHeights(LinearLayout spinnerLayout, EditText groupNameEdit, RadioButton byListRadioButton, RadioButton otherRadioButton)
    {
        if (spinnerLayout == null || groupNameEdit == null || byListRadioButton == null || otherRadioButton == null)
            return;

        // UNSPECIFIED specs let the layout report its natural height before it has been laid out
        // in the dialog.
        spinnerLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                              View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = spinnerLayout.getMeasuredHeight();

        otherRadioButton.setHeight(height);
        byListRadioButton.setHeight(height);
        groupNameEdit.setHeight(height);
    }

    /**
     * Toggles the cursor, focus, touch focus and clickability together, so a disabled field
     * neither shows a caret nor takes input until it is enabled again.
     */
    public static void setEditEnabled(EditText groupNameEdit, boolean value)
    {
        if (groupNameEdit == null)
            return;

        groupNameEdit.setCursorVisible(value);
        groupNameEdit.setFocusable(value);
        groupNameEdit.setFocusableInTouchMode(value);
        groupNameEdit.setClickable(value);
    }

    /**
     * Builds and shows the dialog. mode 0 means add and enables the duplicate-name check; mode 1
     * means move and reports code 1 when the target equals currentContact. contactId is the user
     * checked against the chosen group's members, and contactItem or currentContact steers the
     * initial selection.
     */
    public static void showDialog(BaseActivity baseActivity, int contactId, contacts.ContactItem contactItem, contacts.ContactItem currentContact, final AddToContactsListener listener,
                                  int mode)
    {
        // Any earlier dialog is closed and the selection flags are reset, because they are static
        // and would otherwise carry over from the last dialog.
        BaseActivity.dismissDialog(dialog);
        dialog = null;
        spinnerClicked = false;
        selectionInitialized = false;

        final BaseActivity activity = baseActivity;

        RelativeLayout rootLayout = (RelativeLayout) BaseActivity.getInflater(activity).inflate(R.layout.add_to_contacts_dialog_layout, null);
        final Dialog dialog = DialogFactory.createDialog(activity, rootLayout);
        AddToContactsDialog.dialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the nine-patch frame pieces set below show as the
        // dialog outline.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        textSize = app.element.tabs.AppSettings.getTextSize();
        // textSize holds the raw setting for the caption, and textSizePx is its scaled form, used
        // for the list rows, the error text and the edit field.
        final int textSizePx = ViewUtils.getScaledTextSize((int)textSize);

        LinearLayout topPart = (LinearLayout)rootLayout.findViewById(R.id.addToContactsDialogTopPart);
        DrawableHelper.setBackground(topPart, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top));

        int captionTopPadding = ViewUtils.dpToPx(15, activity);
        LinearLayout captionLayout = (LinearLayout)rootLayout.findViewById(R.id.addToContactsDialogCaptionLayout);
        DrawableHelper.setBackground(captionLayout, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top_content));
        captionLayout.setPadding(0, 0, 0, captionTopPadding);

        int middlePartPadding = ViewUtils.dpToPx(10, activity);
        LinearLayout middlePart = (LinearLayout)rootLayout.findViewById(R.id.addToContactsDialogMiddlePart);
        DrawableHelper.setBackground(middlePart, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content));
        middlePart.setPadding(middlePartPadding, 0, middlePartPadding, 0);

        LinearLayout bottomPart = (LinearLayout)rootLayout.findViewById(R.id.addToContactsDialogBottomPart);
        DrawableHelper.setBackground(bottomPart, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom));

        TextView captionTextView = (TextView)rootLayout.findViewById(R.id.addToContactsDialogCaptionText);
        ViewUtils.applyFont(captionTextView, activity);
        ViewUtils.setTextSize(captionTextView, textSize);
        captionTextView.setText(mode == 0 ? "Добавить в группу контактов" : "Переместить в группу контактов");

        // groups must be rebuilt before groupNames is derived from it so that positions stay
        // aligned.
        loadGroups();

        final ArrayList<String> groupNames = new ArrayList<>();

        int nSize = groups.size();
        for (int i = 0; i < nSize; i ++)
        {
            contacts.ContactItem contactItem1 = groups.get(i);
            // The placeholder becomes an empty string here; getView replaces it with the hint text
            // on screen.
            String name = contactItem1 != null ? contactItem1.getName() : "";
            groupNames.add(name);
        }

        boolean noGroups = false;
        if (groups.size() == 0)
        {
            noGroups = true;
            groupNames.add("Выберите группу");
        }

        final int elementsPadding = ViewUtils.dpToPx(5, activity);
        // The adapter shows the placeholder only in the closed spinner, as greyed hint text, and
        // never as a dropdown row.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, groupNames)
        {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                View view;

                // Position 0 returns a fresh zero-height view that is GONE, so the placeholder
                // takes no space in the open list.
                if (position == 0)
                {
                    TextView hiddenView = new TextView(getContext());
                    view = hiddenView;
                    view.setVisibility(View.GONE);
                    hiddenView.setHeight(0);
                    view.setVisibility(View.GONE);
                }
                else
                {
                    // convertView is not passed on, because a recycled view could be the hidden
                    // placeholder view and would then stay invisible.
                    view = super.getDropDownView(position, null, parent);

                    TextView tv = (TextView) view;
                    view.setBackgroundColor(Color.WHITE);
                    ViewUtils.applyFont(tv, activity);
                    tv.setPadding(elementsPadding, elementsPadding, tv.getPaddingRight(), elementsPadding);
                    ViewUtils.setTextSize(tv, textSizePx);
                }

                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View v = super.getView(position, convertView, parent);

                if (v == null)
                    return convertView;

                TextView tv = (TextView)v;
                v.setBackgroundColor(Color.WHITE);
                ViewUtils.applyFont(tv, activity);
                tv.setPadding(elementsPadding, elementsPadding, tv.getPaddingRight(), elementsPadding);
                ViewUtils.setTextSize(tv, textSizePx);

                boolean isSelectGroupString = position == 0;
                // #60000000 is black with partial alpha, which greys the hint; real group names
                // are drawn in solid black.
                String strColor = isSelectGroupString ? "#60000000" : "#000000";

                if (isSelectGroupString)
                    tv.setText("Выберите группу");

                tv.setTextColor(Color.parseColor(strColor));

                return tv;
            }
        };

        final RadioButton rbByList = (RadioButton)rootLayout.findViewById(R.id.addToContactsDialogRbFromList);
        final RadioButton rbOther = (RadioButton)rootLayout.findViewById(R.id.addToContactsDialogRbOther);

        final LinearLayout errorLayout = (LinearLayout)rootLayout.findViewById(R.id.addToContactsDialogErrorLayout);
        final TextView errorCaption = (TextView)rootLayout.findViewById(R.id.addToContactsDialogErrorCaption);
        ViewUtils.applyFont(errorCaption, activity);
        ViewUtils.setTextSize(errorCaption, textSizePx);

        errorLayout.setVisibility(View.GONE);

        final EditText groupNameEdit = (EditText)rootLayout.findViewById(R.id.addToContactsDialogGroupNameEdit);
        ViewUtils.applyFont(groupNameEdit, activity);
        ViewUtils.setTextSize(groupNameEdit, textSizePx);
        // Touching the name field selects the "other" radio, clears any error and makes the field
        // editable again after the spinner disabled it.
        groupNameEdit.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (rbOther != null && !rbOther.isChecked())
                {
                    showError(false, errorLayout, errorCaption, "");
                    rbOther.setChecked(true);
                }

                setEditEnabled(groupNameEdit, true);

                // Returning false leaves the event unconsumed, so the EditText still handles focus
                // and cursor placement.
                return false;
            }
        });

        groupNameEdit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (rbOther != null && !rbOther.isChecked())
                {
                    showError(false, errorLayout, errorCaption, "");
                    rbOther.setChecked(true);
                }

                setEditEnabled(groupNameEdit, true);
            }
        });
        groupNameEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Any change to the text hides the current error message.
                showError(false, errorLayout, errorCaption, "");
            }
        });

        final LinearLayout spinnerLayout = (LinearLayout)rootLayout.findViewById(R.id.addToContactsDialogSpinnerLayout);
        final Spinner groupSpinner = (Spinner) rootLayout.findViewById(R.id.addToContactsDialogGroupSpinner);
        groupSpinner.setAdapter(adapter);

        // Clicks on the surrounding layout or the arrow image open the spinner's popup as if the
        // spinner itself was tapped.
        View.OnClickListener onOpenClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (groupSpinner != null)
                {
                    groupSpinner.performClick();
                    spinnerClicked = true;
                }
            }
        };

        ImageView openImage = (ImageView)rootLayout.findViewById(R.id.addToContactsDialogGroupSpinnerDropdownImage);
        if (openImage != null) openImage.setOnClickListener(onOpenClickListener);

        if (spinnerLayout != null) spinnerLayout.setOnClickListener(onOpenClickListener);

        ImageButton btnOk = (ImageButton)rootLayout.findViewById(R.id.addToContactsDialogBtnOk);

        btnOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Exactly one of groupName and selectedContactGroup ends up set. If neither radio
                // is checked, both stay null and validation is skipped.
                String groupName = null;
                contacts.ContactItem.ContactGroup selectedContactGroup = null;

                if (rbByList != null && rbByList.isChecked()) // делаем привязку к списку
                {
                    int pos = groupSpinner.getSelectedItemPosition();

                    // Position 0 is the placeholder, so it leaves selectedContactGroup null and
                    // leads to the "select a group" error.
                    if (pos > 0)
                        selectedContactGroup = groups.get(pos);

                    if (selectedContactGroup == null)
                    {
                        showError(true, errorLayout, errorCaption, "Необходимо выбрать группу");
                        return;
                    }
                }
                else if (rbOther != null && rbOther.isChecked()) // надо определить имя контактной группы
                {
                    groupName = groupNameEdit != null ? groupNameEdit.getText().toString() : null;
                    if (StringUtils.isEmpty(groupName))
                    {
                        showError(true, errorLayout, errorCaption, "Необходимо ввести название группы");
                        return;
                    }
                }

                // In add mode a typed name may not equal any listed name. The check uses
                // List.contains, so it is exact and case-sensitive.
                if (mode == 0 && groupName != null && groupName.length() > 0 && groupNames.contains(groupName))
                {
                    showError(true, errorLayout, errorCaption, "Это название уже занято");
                    return;
                }

                if (selectedContactGroup != null && selectedContactGroup.containsUser(contactId))
                {
                    showError(true, errorLayout, errorCaption, "Пользователь уже в группе");
                    return;
                }

                // Moving into the group the contact is already in counts as no change and is
                // reported with code 1 instead of 0.
                boolean responseIsNull = mode == 1 && currentContact != null && (currentContact.equals(selectedContactGroup) || currentContact.getName().equals(groupName));

                if (listener != null)
                    listener.onGroupChosen(responseIsNull ? 1 : 0, selectedContactGroup, groupName);

                if (groupNameEdit != null)
                    BaseActivity.hideKeyboard(activity, groupNameEdit);

                // The dismiss listener is cleared first; otherwise onDismiss would report a
                // second, cancelling code 1 after the real result.
                dialog.setOnDismissListener(null);
                BaseActivity.dismissDialog(AddToContactsDialog.dialog);
                AddToContactsDialog.dialog = null;
            }
        });

        // A size of 1 or less means only the placeholder is left, so choosing from the list is
        // impossible and both controls are disabled.
        boolean disableByListRb = groups.size() <= 1;
        if (disableByListRb)
        {
            rbByList.setEnabled(false);
            groupSpinner.setEnabled(false);
        }

        // Shared by the cancel button and the caption close button. It reports code 1 with no
        // choice and dismisses without triggering onDismiss.
        View.OnClickListener closeClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (listener != null)
                    listener.onGroupChosen(1, null, null);

                if (groupNameEdit != null)
                    BaseActivity.hideKeyboard(activity, groupNameEdit);

                dialog.setOnDismissListener(null);
                BaseActivity.dismissDialog(AddToContactsDialog.dialog);
                AddToContactsDialog.dialog = null;
            }
        };

        ImageButton btnCancel = (ImageButton)rootLayout.findViewById(R.id.addToContactsDialogBtnCancel);
        btnCancel.setOnClickListener(closeClickListener);

        ImageButton btnClose = (ImageButton)rootLayout.findViewById(R.id.addToContactsDialogCaptionBtnClose);
        btnClose.setOnClickListener(closeClickListener);

        // In add mode the current contact's group is preferred, but only if it is found in the
        // list.
        boolean addCurrent = mode == 0 && currentContact != null;
        int index = -1;

        if (addCurrent)
        {
            index = indexOfContact(currentContact);
            addCurrent = index >= 0;
        }

        String forceText = null;

        // Otherwise the given contact's name becomes forceText, and index becomes that contact's
        // group position or -1.
        if (!addCurrent && contactId >= 0 && contactItem != null)
        {
            forceText = contactItem.getName();
            index = indexOfContact(contactItem);
        }

        // With nothing found, the default group name is used both as a list lookup and as the text
        // to prefill.
        if (index < 0 && forceText == null)
        {
            index = indexOfGroupName("Мои контакты");
            forceText = "Мои контакты";
        }

        if (noGroups)
            groupSpinner.setSelection(0);
        else
        {
            groupSpinner.setSelection(index);
            groupSpinner.setSelection(1);
        }

        // The listener is set after the initial selections. Its first callback is ignored through
        // selectionInitialized, and later user picks switch to the list radio, hide the keyboard
        // and lock the name field.
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                if (!selectionInitialized)
                {
                    selectionInitialized = true;
                    return;
                }

                showError(false, errorLayout, errorCaption, "");

                if (i >= 0)
                {
                    if (rbByList != null && !rbByList.isChecked())
                    {
                        showError(false, errorLayout, errorCaption, "");

                        rbByList.setChecked(true);
                    }

                    if (groupNameEdit != null)
                    {
                        BaseActivity.hideKeyboard(activity, groupNameEdit);

                        setEditEnabled(groupNameEdit, false);
                    }

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
                showError(false, errorLayout, errorCaption, "");
            }
        });

        // A real group position preselects the list radio. Otherwise the name field is prefilled
        // and the "other" radio is chosen. Index 0 counts as "no group" because it is the
        // placeholder.
        if (index > 0)
        {
            final Spinner __groupSpinner = groupSpinner;
            // Posted so the check and the focus request run once the current work on the UI thread
            // has finished, after the view is attached.
            rbByList.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (rbByList != null)
                        rbByList.setChecked(true);
                    if (__groupSpinner != null)
                        __groupSpinner.requestFocus();
                }
            });
        }
        else
        {
            // forceText is prefilled only if it is not already a listed group name. Otherwise the
            // default name is used, for example when the contact's group exists but was not
            // matched.
            if (forceText != null && !groupNames.contains(forceText))
                groupNameEdit.setText(forceText);
            else groupNameEdit.setText("Мои контакты");
            // Puts the cursor after the prefilled text.
            groupNameEdit.setSelection(groupNameEdit.getText().length());

            rbOther.post(new Runnable()
            {
                @Override
                public void run()
                {
                    rbOther.setChecked(true);
                }
            });
        }

        // Any other dismissal, such as back or a tap outside, counts as cancel and reports code 1
        // with nulls.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                if (listener != null)
                    listener.onGroupChosen(1, null, null);

                if (groupNameEdit != null)
                    BaseActivity.hideKeyboard(activity, groupNameEdit);
            }
        });

        // Heights are matched before show, once all views exist, so both choice rows appear
        // aligned from the first frame.
        matchHeights(spinnerLayout, groupNameEdit, rbByList, rbOther);
        if (!noGroups)
            groupSpinner.setSelection(index);
        dialog.show();
    }

    /**
     * Sets the message and shows or hides the error row. Callers hide it with an empty message,
     * which also clears the old text. A null argument makes the call do nothing.
     */
    public static void showError(boolean show, LinearLayout errorLayout, TextView errorText, String message)
    {
        if (errorLayout == null || errorText == null || message == null)
            return;

        errorText.setText(message);

        errorLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * responseCode 0 means a group was chosen: newContactGroup is set for a list pick and
     * newGroupName for a typed name. Code 1 means cancel, or a move to the group the contact is
     * already in.
     */
    public interface AddToContactsListener
    {
        void onGroupChosen(int responseCode, contacts.ContactItem.ContactGroup newContactGroup, String newGroupName);
    }
}
