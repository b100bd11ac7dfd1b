/*
 * Opens the move dialog for a user inside a group and turns the chosen action into a contact
 * operation. Action 0 removes the user from the group; action 1 moves it to the chosen group when
 * newGroup is not null, otherwise to a new group named newGroupName. Any other action code does
 * nothing. The pending operation is kept in a static SoftReference field of ContactListFragment,
 * so each new request replaces the previous one and the reference may be cleared under memory
 * pressure.
 */
package app.marks;

import android.view.View;

import java.lang.ref.SoftReference;

import app.animation.MoveFromContactsDialog;
import contacts.ContactItem;
import contacts.ContactOperations;
import core.AppContract;
import core.PendingContactAction;
import ru.talvovan.app_288000005793.BaseActivity;

/**
 * "Move to another group" entry of the user menu: the move dialog either removes the user from
 * the group or moves it to a chosen or newly named group. The action is remembered so that a
 * failure is reported.
 */
class MoveUserListener implements View.OnClickListener {

    final UserMenuListener parentListener;
    final ContactItem user;
    final ContactItem group;

    MoveUserListener(UserMenuListener parentListener, ContactItem user, ContactItem group) {
        this.parentListener = parentListener;
        this.user = user;
        this.group = group;
    }

    @Override
    public void onClick(View view) {
        // A null user or contacts that can't be edited make the tap do nothing, without a dialog.
        if (user == null) return;
        if (!AppContract.canEditContacts()) return;
        final ContactListFragment fragment = parentListener.fragment;
        // The host activity must be a BaseActivity, or the cast throws.
        MoveFromContactsDialog.showMoveFromContactsDialog((BaseActivity) fragment.getActivity(), user.getId(), user, group,
                new MoveFromContactsDialog.GroupChoiceListener() {
                    @Override
                    public void onGroupChosen(int action, ContactItem.ContactGroup newGroup, String newGroupName) {
                        if (action == 0) {
                            // Results of the operation are delivered through the fragment's main
                            // handler.
                            PendingContactAction pending = ContactOperations.removeUserFromGroup(user, group, fragment.getMainHandler(), null);
                            ContactListFragment.lastFailedDelete = new SoftReference<>(pending);
                        } else if (action == 1) {
                            PendingContactAction pending = newGroup != null
                                    ? ContactOperations.moveToGroup(user, group, newGroup, fragment.getMainHandler(), null)
                                    : ContactOperations.moveToNewGroup(user, group, newGroupName, fragment.getMainHandler(), null);
                            ContactListFragment.lastFailedMove = new SoftReference<>(pending);
                        }
                    }
                });
    }
}
