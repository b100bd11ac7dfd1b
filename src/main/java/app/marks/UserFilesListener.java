/*
 * Opens the files this user shares with the signed-in user. UserMenuListener adds it only for
 * other users when files are enabled, and a null user makes the click do nothing.
 */
package app.marks;

import android.view.View;

import contacts.ContactItem;

import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.ContactsMainMenuActivity;

class UserFilesListener implements View.OnClickListener {

    private final UserMenuListener parentListener;
    final ContactItem user;

    UserFilesListener(UserMenuListener parentListener, ContactItem user) {
        this.parentListener = parentListener;
        this.user = user;
    }

    @Override
    public void onClick(View view) {
        if (user == null) return;
        BaseActivity.openFiles((ContactsMainMenuActivity) parentListener.fragment.getActivity(), user, 2, null, null);
    }
}
