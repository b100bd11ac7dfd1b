package core;

import config.FeatureFlags;
import contacts.ContactItem;
import contacts.ContactsCache;

/**
 * The app's running state: the session's contact list, and the element the app is tied to
 * (FeatureFlags' root group), which new communities get as their parent when the app works
 * inside one organization.
 */
public class AppState {

    private static final AppState instance = new AppState();

    public final SessionState session = new SessionState();

    public static AppState getInstance() {
        return instance;
    }

    /** The id of the root group, or -1 when the app is tied to none. */
    public static int getDefaultParentId() {
        ContactItem root = FeatureFlags.getRootGroup();
        return root == null ? -1 : root.getId();
    }

    public static class SessionState {
        private final ContactsCache contactList = new ContactsCache();

        public ContactsCache getContactList() {
            return contactList;
        }
    }
}
