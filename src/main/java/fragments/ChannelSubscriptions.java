package fragments;

import app.forums.ForumAccess;
import contacts.ContactItem;

/** The channels the user subscribes to, as the server listed them last (ForumAccess). */
public class ChannelSubscriptions {

    public static boolean isSubscribed(ContactItem element) {
        return element != null && ForumAccess.getForums().contains(element);
    }
}
