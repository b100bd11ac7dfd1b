/*
 * Asks for confirmation before a contact group is deleted. A click builds a ConfirmDialog and
 * shows it through DialogActivity, and DeleteGroupDialogCallback performs the deletion if it is
 * confirmed.
 */
package app.marks;

import android.view.View;

import contacts.ContactItem;

import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.DialogActivity;
import ru.talvovan.app_288000005793.utils.ConfirmDialog;

class DeleteGroupListener implements View.OnClickListener {
    DeleteGroupListener(ContactListFragment parentFragment, ContactItem group) {
        this.fragment = parentFragment;
        this.group = group;
    }

    final ContactItem group;
    final ContactListFragment fragment;

    @Override
    public void onClick(View view) {
        if (group == null) return;

        // Groups of type 0 get the shorter question; every other type gets the question that also
        // mentions removing its users.
        String question = group.getType() == 0
                ? "Удалить группу из контактов?"
                : "Удалить группу вместе с пользователями из контактов?";

        ConfirmDialog dialog = new ConfirmDialog("Контакты",
                question,
                2,
                -1);

        DialogActivity.showDialog((BaseActivity) fragment.getActivity(), dialog, new DeleteGroupDialogCallback(this), false);
    }
}
