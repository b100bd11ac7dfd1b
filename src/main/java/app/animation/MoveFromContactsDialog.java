/*
 * Builds and shows a modal dialog for removing a contact or moving it to another group, picked
 * from a spinner of visible groups or typed as a new name, and reports the outcome through
 * GroupChoiceListener. loadGroups fills the shared static groups list; the spinner adapter, the
 * index lookups and the OK handler all depend on its layout, in which slot 0 holds a null
 * placeholder whenever any group qualifies. showMoveFromContactsDialog closes any earlier dialog,
 * resets the static flags, wires the listeners, preselects a group and shows the dialog. The OK
 * path reports 0 for delete, 1 for a move and -1 when the target equals the current group; the
 * close buttons and any other dismissal report -1.
 */
package app.animation;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

import contacts.ContactItem;
import contacts.ContactItem.ContactGroup;
import app.element.ContactGroupList;
import elements.ElementFactory;
import app.element.tabs.AppSettings;
import strings.StringUtils;
import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.R;
import utils.DialogFactory;

public class MoveFromContactsDialog {
    /**
     * Receives the result. action is 0 for delete, 1 for a move and -1 for cancel, dismissal or a
     * move to the current group. Exactly one of group or newGroupName is non-null on a move made
     * through a checked group option.
     */
    public interface GroupChoiceListener {
        void onGroupChosen(int action, ContactItem.ContactGroup group, String newGroupName);
    }

    /**
     * Holds the single dialog on screen. Each new show replaces it, and every close path sets it
     * back to null.
     */
    private static Dialog dialog;
    /**
     * Shared by the adapter, the index lookups and the OK handler. After loadGroups it is either
     * empty or null at index 0 followed by the name-sorted groups.
     */
    private static ArrayList<ContactGroup> groups = new ArrayList<>();
    private static float scale;
    private static boolean spinnerTouched = false;
    /**
     * Starts false on each show. onItemSelected uses it to ignore its first callback, which comes
     * from the selection set in code rather than from the user.
     */
    private static boolean firstSelectionSkipped = false;

    /**
     * Keeps only non-null items that are neither hidden nor special, and casts each one to
     * ContactGroup. Example: kept groups "B" and "A" give [null, "A", "B"], so real groups sit at
     * indexes 1..n; with no kept items the list stays empty and gets no placeholder.
     */
    public static void loadGroups() {
        groups.clear();
        ContactGroupList list = ElementFactory.getGroupList(-1);
        ArrayList<ContactItem> tmp = new ArrayList<>();
        list.fillItems(tmp);
        int i = 0;
        for (ContactItem contactItem : tmp) {
            if (contactItem != null && !contactItem.isHidden()
                    && !contactItem.isSpecial()) {
                if (contactItem.getType() == 1) { //Имитируем название "Прочие контакты":
                    contactItem.setName("Прочие контакты");
                }
                // i counts the kept groups, so the placeholder below is added only when there is
                // at least one.
                groups.add((ContactItem.ContactGroup) contactItem);
                i++;
            }
        }
        // Sorts before the null placeholder is inserted, so the comparator never sees a null
        // element.
        Collections.sort(groups, ContactItem.getNameComparator());
        if (i > 0) {
            groups.add(0, null);
        }
    }

    /**
     * Returns 0 for a null item or an empty list, -1 when nothing matches, and otherwise the first
     * index whose group has this item as its parent or shares its name. The placeholder slot is
     * skipped.
     */
    public static int indexOfGroup(ContactItem contactItem) {
        if (contactItem == null) return 0;
        if (groups.size() == 0) return 0;
        int index = -1;
        for (int i = 0; i < groups.size(); i++) {
            ContactItem tmp = groups.get(i);
            if (tmp == null || !(tmp instanceof ContactGroup)) {
                continue;
            }
            ContactItem.ContactGroup tmpGroup = (ContactItem.ContactGroup) tmp;
            // && binds tighter than ||, so a matching name is enough even when parent is null.
            if (tmpGroup.parent != null && tmpGroup.parent.equals(contactItem)
                    || tmpGroup.getName().equals(contactItem.getName())) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Works like indexOfGroup but matches the name only. It returns 0 for a null name or an empty
     * list and -1 when no group has this exact name.
     */
    public static int indexOfGroupByName(String testName) {
        if (testName == null) return 0;
        if (groups.size() == 0) return 0;
        int index = -1;
        for (int i = 0; i < groups.size(); i++) {
            ContactItem tmp = groups.get(i);
            if (tmp != null
                    && tmp instanceof ContactGroup) {
                ContactItem.ContactGroup tmpGroup =
                        (ContactItem.ContactGroup) tmp;
                if (tmpGroup.getName().equals(testName)) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Measures the spinner row with no size limit and gives its height to both radio buttons and
     * the text field, so the two choice rows line up. It does nothing if any of the views is null.
     */
    public static void equalizeHeights(LinearLayout spinnerLayout,
                                       EditText editText, RadioButton rbGroupFromList,
                                       RadioButton rbOtherGroup) {
        if (spinnerLayout == null
                || editText == null
                || rbGroupFromList == null
                || rbOtherGroup == null) {
            return;
        }

        spinnerLayout.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        int rowHeight = spinnerLayout.getMeasuredHeight();
        rbOtherGroup.setHeight(rowHeight);
        rbGroupFromList.setHeight(rowHeight);
        editText.setHeight(rowHeight);
    }

    /**
     * Changes cursor, focus and clickability but leaves the view enabled. Its touch listener
     * therefore still fires and can turn editing back on.
     */
    public static void setEditTextEnabled(EditText editText, boolean v) {
        if (editText == null) {
            return;
        }

        editText.setCursorVisible(v);
        editText.setFocusable(v);
        editText.setFocusableInTouchMode(v);
        editText.setClickable(v);
    }

    /**
     * contactId is used for the "already in group" check and decides whether item's name may serve
     * as the fallback text. currentGroup drives preselection and the same-group result of -1.
     */
    public static void showMoveFromContactsDialog(BaseActivity baseActivity, int contactId,
                                                  ContactItem item, ContactItem currentGroup,
                                                  final GroupChoiceListener listener) {
        // Closes a dialog left from an earlier call and resets the flags, so the state from an
        // earlier run cannot affect this one.
        BaseActivity.dismissDialog(dialog);
        dialog = null;
        spinnerTouched = false;
        firstSelectionSkipped = false;
        ViewGroup contentView = (RelativeLayout)
                BaseActivity.getInflater(baseActivity).inflate(
                        R.layout.move_from_contacts_dialog_layout, null);
        dialog = DialogFactory.createDialog(baseActivity, contentView);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        // The transparent window lets the nine-patch pieces set below draw the visible frame.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        scale = AppSettings.getScale();
        // The scale is cut to an int before conversion. For example, 1.5 becomes 1. scaledValue
        // sizes the spinner rows and the text field, while the caption uses the raw scale.
        int scaledValue = ViewUtils.scaledPixels((int) scale);
        LinearLayout topPart =
                contentView.findViewById(R.id.moveFromContactsDialogTopPart);
        NinePatchDrawable topPartImage = (NinePatchDrawable)
                ResourceUtils.getDrawable(
                        baseActivity, R.mipmap.login_top);
        DrawableHelper.setBackground(topPart, topPartImage);
        int topPartCaptionBottomPadding = ViewUtils.dpToPx(15, baseActivity);
        LinearLayout topPartCaptionPart =
                contentView.findViewById(R.id.moveFromContactsDialogCaptionLayout);
        NinePatchDrawable topPartCaptionImage = (NinePatchDrawable)
                ResourceUtils.getDrawable(baseActivity, R.mipmap.login_top_content);
        DrawableHelper.setBackground(topPartCaptionPart, topPartCaptionImage);
        topPartCaptionPart.setPadding(0, 0, 0, topPartCaptionBottomPadding);
        int middlePartHorPadding = ViewUtils.dpToPx(10, baseActivity);
        LinearLayout middlePart = contentView.findViewById(R.id.moveFromContactsDialogMiddlePart);
        NinePatchDrawable middlePartImage = (NinePatchDrawable)
                ResourceUtils.getDrawable(baseActivity, R.mipmap.login_bottom_content);
        DrawableHelper.setBackground(middlePart, middlePartImage);
        middlePart.setPadding(
                middlePartHorPadding, 0, middlePartHorPadding, 0);
        LinearLayout bottomPart =
                contentView.findViewById(R.id.moveFromContactsDialogBottomPart);
        NinePatchDrawable bottomPartImage = (NinePatchDrawable)
                ResourceUtils.getDrawable(baseActivity, R.mipmap.login_bottom);
        DrawableHelper.setBackground(bottomPart, bottomPartImage);
        TextView captionCaption = contentView.findViewById(R.id.moveFromContactsDialogCaptionText);
        ViewUtils.applyFont(captionCaption, baseActivity);
        ViewUtils.applyTextScale(captionCaption, scale);
        /* Группы: */
        loadGroups();
        // Matches groups index by index, with the null placeholder becoming an empty string. The
        // duplicate-name check in the OK handler searches this list.
        final ArrayList<String> itemList = new ArrayList<>();
        for (int i = 0; i < groups.size(); i++) {
            ContactItem.ContactGroup tmp = groups.get(i);
            String s = "";
            if (tmp != null) {
                s = tmp.getName();
            }
            itemList.add(s);
        }
        boolean needToWaitSelect = false;
        // With no groups the spinner has a single hint entry, and needToWaitSelect stops the group
        // preselection further down.
        if (groups.size() == 0) {
            itemList.add("Выберите группу");
            needToWaitSelect = true;
        }
        int padding = ViewUtils.dpToPx(5, baseActivity);
        ArrayAdapter<String> dataAdapter =
                new ArrayAdapter<String>(baseActivity,
                        android.R.layout.simple_spinner_item, itemList) {
                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        View view;
                        // Row 0 is drawn in the popup as a hidden zero-height view, so the
                        // placeholder cannot be picked. Other rows pass null instead of
                        // convertView, so that hidden view is never reused as a normal row.
                        if (position == 0) {
                            view = new TextView(getContext());
                            view.setVisibility(View.GONE);
                            view.setVisibility(View.GONE);
                            ((TextView) view).setHeight(0);
                        } else {
                            view = super.getDropDownView(position, null, parent);
                            TextView tv = (TextView) view;
                            view.setBackgroundColor(Color.WHITE);
                            ViewUtils.applyFont(tv, baseActivity);
                            tv.setPadding(padding, padding, tv.getPaddingRight(), padding);
                            ViewUtils.applyTextScale(tv, scaledValue);
                        }
                        return view;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // Draws the closed spinner. Row 0 shows the hint text in grey, where ARGB
                        // 0x60 gives partly transparent black; other rows use opaque black.
                        View view = super.getView(position, convertView, parent);
                        if (view == null) {
                            return convertView;
                        }
                        TextView textView = (TextView) view;
                        view.setBackgroundColor(Color.WHITE);
                        ViewUtils.applyFont(textView, baseActivity);
                        textView.setPadding(padding, padding,
                                textView.getPaddingRight(), padding);
                        ViewUtils.applyTextScale(textView, scaledValue);
                        boolean showTmpMessage = position == 0;
                        String colorHex = showTmpMessage ? "#60000000" : "#000000";
                        if (showTmpMessage) {
                            textView.setText("Выберите группу");
                        }
                        textView.setTextColor(Color.parseColor(colorHex));
                        return textView;
                    }
                };
        /* Выбор группы или создание новой: */
        final LinearLayout chooseGroupLayout =
                contentView.findViewById(R.id.moveFromContactsDialogChooseGroupLayout);
        // Stays hidden until the move action is chosen, because delete is checked by default
        // below.
        chooseGroupLayout.setVisibility(View.GONE);
        final RadioButton rbFromList =
                contentView.findViewById(R.id.moveFromContactsDialogRbFromList);
        final RadioButton rbOther = contentView.findViewById(R.id.moveFromContactsDialogRbOther);
        rbOther.setText(StringUtils.getString(baseActivity,
                R.string.add_to_contacts_dialog_new_group_chooser_caption));
        /* Варианты действий с контактом перед перемещением: */
        final RadioButton rbActionDelete = contentView.findViewById(R.id.moveFromContactsDialogActionDeleteRb);
        rbActionDelete.setChecked(true);
        final RadioButton rbActionNewGroup = contentView.findViewById(R.id.moveFromContactsDialogActionToOtherGroupRb);
        View.OnClickListener actionRbOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the group chooser whenever delete is not checked, and hides it again when
                // delete is picked.
                boolean needToShowChooseGroupLayout = rbActionDelete == null || !rbActionDelete.isChecked();
                chooseGroupLayout.setVisibility(needToShowChooseGroupLayout ? View.VISIBLE : View.GONE);
            }
        };
        rbActionDelete.setOnClickListener(actionRbOnClickListener);
        rbActionNewGroup.setOnClickListener(actionRbOnClickListener);
        final EditText groupNameEt = contentView.findViewById(R.id.moveFromContactsDialogGroupNameEdit);
        ViewUtils.applyFont(groupNameEt, baseActivity);
        ViewUtils.applyTextScale(groupNameEt, scaledValue);
        // Touching the name field switches to the "other group" option and unlocks the field.
        // Returning false lets the EditText still handle the touch as usual.
        groupNameEt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (rbOther != null && !rbOther.isChecked()) {
                    rbOther.setChecked(true);
                }
                setEditTextEnabled(groupNameEt, true);
                return false;
            }
        });
        groupNameEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditTextEnabled(groupNameEt, true);
            }
        });
        // Reports -1, then removes the dismiss listener before dismissing, so onDismiss does not
        // report -1 a second time.
        final View.OnClickListener closeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onGroupChosen(-1, null, null);
                }
                if (groupNameEt != null) {
                    BaseActivity.hideKeyboard(baseActivity, groupNameEt);
                }
                if (dialog != null) {
                    dialog.setOnDismissListener(null);
                }
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        };
        View cancelButton = contentView.findViewById(R.id.moveFromContactsDialogBtnCancel);
        cancelButton.setOnClickListener(closeClickListener);
        cancelButton = contentView.findViewById(R.id.moveFromContactsDialogCaptionBtnClose);
        cancelButton.setOnClickListener(closeClickListener);
        LinearLayout spinnerLayout =
                contentView.findViewById(R.id.moveFromContactsDialogSpinnerLayout);
        final Spinner spinner = contentView.findViewById(R.id.moveFromContactsDialogGroupSpinner);
        spinner.setAdapter(dataAdapter);
        // Tapping the row layout or the arrow image opens the spinner popup.
        final View.OnClickListener spinnerOnClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (spinner != null) {
                    spinner.performClick();
                    spinnerTouched = true;
                }
            }
        };
        final ImageView spinnerDropDownImage =
                contentView.findViewById(R.id.moveFromContactsDialogGroupSpinnerDropdownImage);
        if (spinnerDropDownImage != null) {
            spinnerDropDownImage.setOnClickListener(spinnerOnClickListener);
        }
        if (spinnerLayout != null) {
            spinnerLayout.setOnClickListener(spinnerOnClickListener);
        }
        // Picks the initial target in this order: the current group if found, then item's name
        // when contactId >= 0 and item is given, then the default-named group. Example:
        // currentGroup not found, contactId 5 and item "X" not in the list give index -1 and
        // fallback name "X".
        int lastGroupIndex = -1;
        String lastOtherGroupName = null;
        boolean selectedGroupExists = false;
        if (currentGroup != null) {
            lastGroupIndex = indexOfGroup(currentGroup);
            if (lastGroupIndex >= 0) {
                selectedGroupExists = true;
            }
        }
        if (!selectedGroupExists && contactId >= 0 && item != null) {
            lastOtherGroupName = item.getName();
            lastGroupIndex = indexOfGroup(item);
        }
        // Runs only when neither earlier step gave a group or a fallback name.
        if (lastGroupIndex < 0 && lastOtherGroupName == null) {
            lastGroupIndex = indexOfGroupByName("Мои контакты");
            lastOtherGroupName = "Мои контакты";
        }
        int selection = 0;
        // With groups present the spinner gets lastGroupIndex and then index 1. The final choice
        // is set again just before showing. With no groups the hint entry at 0 stays selected.
        if (!needToWaitSelect) {
            spinner.setSelection(lastGroupIndex);
            selection = 1;
        }
        spinner.setSelection(selection);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Skips the first callback after the listener is attached. Any later pick switches
                // to the "from list" option and hides and locks the name field.
                if (!firstSelectionSkipped) {
                    firstSelectionSkipped = true;
                    return;
                }
                boolean groupSelected = i >= 0;
                if (groupSelected) {
                    if (rbFromList != null && !rbFromList.isChecked()) {
                        rbFromList.setChecked(true);
                    }
                    if (groupNameEt != null) {
                        BaseActivity.hideKeyboard(baseActivity, groupNameEt);
                        setEditTextEnabled(groupNameEt, false);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // A positive index means a real group was found. The radio button is checked in a posted
        // Runnable, so this runs after the dialog's views are laid out.
        if (lastGroupIndex > 0) {
            rbFromList.post(new Runnable() {
                @Override
                public void run() {
                    if (rbFromList != null) {
                        rbFromList.setChecked(true);
                    }
                    if (spinner != null) {
                        spinner.requestFocus();
                    }
                }
            });
        } else {
            // Uses the fallback name as the new-group text only if no listed group already has
            // that name; otherwise it uses the default name, since a listed name would fail the
            // duplicate check on OK.
            if (lastOtherGroupName != null && !itemList.contains(lastOtherGroupName)) {
                groupNameEt.setText(lastOtherGroupName);
            } else {
                groupNameEt.setText("Мои контакты");
            }
            // Puts the cursor after the prefilled text.
            groupNameEt.setSelection(groupNameEt.getText().length());
            rbOther.post(new Runnable() {
                @Override
                public void run() {
                    rbOther.setChecked(true);
                }
            });
        }
        ImageButton okButton = contentView.findViewById(R.id.moveFromContactsDialogBtnOk);
        final Spinner finalSpinner = spinner;
        // Delete reports 0. A move needs a real spinner row, index > 0, or a non-empty typed name,
        // then checks that the name is free and that the contact is not already in the chosen
        // group. Any failed check shows a toast and leaves the dialog open.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newGroupName = null;
                ContactGroup newGroup = null;
                // Delete is reported to the listener, if any; the dialog is then closed below.
                if (rbActionDelete.isChecked()) {
                    if (listener != null) {
                        listener.onGroupChosen(0, null, null);
                    }
                } else if (rbActionNewGroup.isChecked()) {
                    if (rbFromList != null && rbFromList.isChecked()) {
                        int newGroupIndex = finalSpinner.getSelectedItemPosition();
                        if (newGroupIndex > 0) {
                            newGroup = groups.get(newGroupIndex);
                        }
                        if (newGroup == null) {
                            Toast.makeText(baseActivity, "Необходимо выбрать группу",
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    } else if (rbOther != null && rbOther.isChecked()) {
                        if (groupNameEt != null) {
                            newGroupName = groupNameEt.getText().toString();
                        }
                        if (StringUtils.isEmpty(newGroupName)) {
                            Toast.makeText(baseActivity, "Необходимо ввести название группы",
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    // The name check is an exact, case-sensitive match against the spinner's
                    // display names.
                    if (newGroupName != null && itemList.contains(newGroupName)) {
                        Toast.makeText(baseActivity, "Это название уже занято",
                                Toast.LENGTH_LONG).show();
                        return;
                    } else if (newGroup != null && newGroup.containsUser(contactId)) {
                        Toast.makeText(baseActivity, "Пользователь уже в группе",
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    int result = 1;
                    if (currentGroup != null) {
                        // Moving to the group the contact is already in, matched by object or by
                        // name, turns the result into -1 instead of 1.
                        if (currentGroup.equals(newGroup)
                                || currentGroup.getName().equals(newGroupName)) {
                            result = -1;
                        }
                    }
                    if (listener != null) {
                        listener.onGroupChosen(result, newGroup, newGroupName);
                    }
                }
                if (groupNameEt != null) {
                    BaseActivity.hideKeyboard(baseActivity, groupNameEt);
                }
                // Removes the dismiss listener first, so a completed choice is not followed by a
                // -1 report.
                if (dialog != null) {
                    dialog.setOnDismissListener(null);
                }
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        });
        // Fires only for dismissals that bypass the buttons, because each button path removes this
        // listener first. It reports -1 and clears the static field.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dlg) {
                if (listener != null) {
                    listener.onGroupChosen(-1, null, null);
                }
                if (groupNameEt != null) {
                    BaseActivity.hideKeyboard(baseActivity, groupNameEt);
                }
                dialog = null;
            }
        });
        // Runs after every view is configured, so the measured spinner row reflects its final
        // adapter and style.
        equalizeHeights(spinnerLayout, groupNameEt, rbFromList, rbOther);
        if (!needToWaitSelect) {
            // Applies the preselected group once more, now that the selection listener is
            // attached. The callback this triggers is the one that listener skips.
            spinner.setSelection(lastGroupIndex);
        }
        dialog.show();
    }
}
