/*
 * Opens the files screen for the signed-in user's own files. UserMenuListener adds this entry only
 * when the tapped row is that user and files are enabled, and a null user makes the click do
 * nothing.
 */
package app.marks;

import android.view.View;

import contacts.ContactItem;

import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.ContactsMainMenuActivity;

class MyFilesListener implements View.OnClickListener {

    private final UserMenuListener parentListener;
    final ContactItem user;

    MyFilesListener(UserMenuListener parentListener, ContactItem user) {
        this.parentListener = parentListener;
        this.user = user;
    }

    @Override
    public void onClick(View view) {
        if (user == null) return;
        BaseActivity.openFiles((ContactsMainMenuActivity) parentListener.fragment.getActivity(), user, 7, null, null);
    }
}
