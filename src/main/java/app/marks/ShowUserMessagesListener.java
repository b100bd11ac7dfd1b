/*
 * Opens the messages screen for the user. Unlike the info and marks listeners, this one takes the
 * id from the ContactItem itself.
 */
package app.marks;

import android.view.View;

import contacts.ContactItem;

import ru.talvovan.app_288000005793.ContactsMainMenuActivity;

class ShowUserMessagesListener implements View.OnClickListener {

    private final UserMenuListener parentListener;
    final ContactItem user;

    ShowUserMessagesListener(UserMenuListener parentListener, ContactItem user) {
        this.parentListener = parentListener;
        this.user = user;
    }

    @Override
    public void onClick(View view) {
        if (user == null) return;
        ((ContactsMainMenuActivity) parentListener.fragment.getActivity()).openMessages(user.getId(), true);
    }
}
