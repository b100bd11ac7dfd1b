/*
 * Receives the answer from the delete-group confirmation. For result 2 it starts the group
 * deletion and stores the pending action in ContactListFragment.lastFailedGroupDelete, so the
 * matching result message can be reported.
 */
package app.marks;

import java.lang.ref.SoftReference;

import contacts.ContactOperations;

import core.PendingContactAction;

import ru.talvovan.app_288000005793.utils.ConfirmDialog;

class DeleteGroupDialogCallback implements ConfirmDialog.ConfirmListener {

    private final DeleteGroupListener listener;

    DeleteGroupDialogCallback(DeleteGroupListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(ConfirmDialog dialog, int buttonsPressed) {
        if (buttonsPressed == 2) {
            PendingContactAction pendingAction = ContactOperations.deleteGroup(listener.group, listener.fragment.getMainHandler(), null);
            // With no pending action returned there is nothing to track.
            if (pendingAction == null) return;
            ContactListFragment.lastFailedGroupDelete = new SoftReference<>(pendingAction);
        }
    }
}
