package core;

import app.core.Session;

/**
 * What the signed-in user is and may do in the contact list.
 */
public class AppContract {

    /** The signed-in user's id, 0 before sign-in. */
    public static int currentUserId() {
        return Session.getMyUserType();
    }

    /** Contacts can be changed only while signed in (the server takes changes with the token). */
    public static boolean canEditContacts() {
        return Session.isConnected();
    }
}
