/*
 * Opens a user's forum through the hosting activity, passing the user's id and counter.
 * UserMenuListener adds this entry only when the item reports a forum.
 */
package app.marks;

import android.view.View;

import contacts.ContactItem;

import ru.talvovan.app_288000005793.ContactsMainMenuActivity;

class ShowUserForumListener implements View.OnClickListener {

    private final UserMenuListener parentListener;
    final ContactItem user;

    ShowUserForumListener(UserMenuListener parentListener, ContactItem user) {
        this.parentListener = parentListener;
        this.user = user;
    }

    @Override
    public void onClick(View view) {
        if (user == null) return;
        ((ContactsMainMenuActivity) parentListener.fragment.getActivity()).openForum(user.getId(), user.getCounter(), true);
    }
}
