/*
 * Opens the user's marks through the hosting activity for the stored id. The ContactItem is only
 * checked for null, and the id passed in separately is what gets opened.
 */
package app.marks;

import android.view.View;

import contacts.ContactItem;

import ru.talvovan.app_288000005793.ContactsMainMenuActivity;

class ShowUserMarksListener implements View.OnClickListener {
    final ContactItem user;
    final int userId;

    private final UserMenuListener parentListener;

    ShowUserMarksListener(UserMenuListener parentListener, ContactItem user, int userId) {
        this.parentListener = parentListener;
        this.user = user;
        this.userId = userId;
    }

    @Override
    public void onClick(View view) {
        if (user == null) return;
        ((ContactsMainMenuActivity) parentListener.fragment.getActivity()).openMarks(userId,true);
    }
}
