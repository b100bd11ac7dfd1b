/*
 * Confirms removing a user from a contact group before RemoveUserDialogCallback does it. A click
 * does nothing for a null user or when AppContract reports that contacts can't be edited.
 */
package app.marks;

import android.view.View;

import contacts.ContactItem;

import core.AppContract;

import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.DialogActivity;
import ru.talvovan.app_288000005793.utils.ConfirmDialog;

class RemoveUserListener implements View.OnClickListener {

    /**
     * The user, the group and the parent listener are read later by RemoveUserDialogCallback to
     * make the removal call.
     */
    final ContactItem user;
    final ContactItem group;
    final UserMenuListener parentListener;

    RemoveUserListener(UserMenuListener parentListener, ContactItem user, ContactItem group) {
        this.parentListener = parentListener;
        this.user = user;
        this.group = group;
    }

    @Override
    public void onClick(View view) {
        if (user == null) return;
        if (!AppContract.canEditContacts()) return;

        ConfirmDialog dialog = new ConfirmDialog("Контакты",
                "Удалить пользователя из группы контактов?",
                2,
                -1);

        DialogActivity.showDialog((BaseActivity) parentListener.fragment.getActivity(), dialog, new RemoveUserDialogCallback(this), false);
    }
}
