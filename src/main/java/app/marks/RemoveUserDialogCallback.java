/*
 * Handles the answer to the remove-from-group confirmation. For result 2 it asks ContactOperations
 * to remove the user from the group and stores the pending action in
 * ContactListFragment.lastFailedDelete, so a failure can be shown as a toast.
 */
package app.marks;

import java.lang.ref.SoftReference;

import contacts.ContactOperations;

import core.PendingContactAction;

import ru.talvovan.app_288000005793.utils.ConfirmDialog;

class RemoveUserDialogCallback implements ConfirmDialog.ConfirmListener {

    private final RemoveUserListener listener;

    RemoveUserDialogCallback(RemoveUserListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(ConfirmDialog dialog, int buttonsPressed) {
        if (buttonsPressed == 2) {
            PendingContactAction pendingAction = ContactOperations.removeUserFromGroup(listener.user, listener.group, listener.parentListener.fragment.getMainHandler(), null);
            // With no pending action returned there is nothing to track.
            if (pendingAction == null) return;
            ContactListFragment.lastFailedDelete = new SoftReference<>(pendingAction);
        }
    }
}
