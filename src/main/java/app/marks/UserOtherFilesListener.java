/*
 * Opens the tapped user's own files, as opposed to the files shared with them. UserMenuListener
 * adds this entry only for other users when files are enabled, and a null user makes the click do
 * nothing.
 */
package app.marks;

import android.view.View;

import contacts.ContactItem;

import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.ContactsMainMenuActivity;

class UserOtherFilesListener implements View.OnClickListener {
    private final UserMenuListener parentListener;
    final ContactItem user;

    UserOtherFilesListener(UserMenuListener parentListener, ContactItem user) {
        this.parentListener = parentListener;
        this.user = user;
    }

    @Override
    public void onClick(View view) {
        if (user == null) return;
        BaseActivity.openFiles((ContactsMainMenuActivity) parentListener.fragment.getActivity(), user, 3, null, null);
    }
}
