package app.forums;

import java.util.HashMap;

import app.animation.ServiceRequests;
import contacts.ContactItem;

/**
 * Unread message counts of the user's elements (services, channels), as the server last gave
 * them.
 */
public class UnreadCounter {

    public static final HashMap<ContactItem, Integer> unreadCounts = new HashMap<ContactItem, Integer>();

    public static int getUnread(ContactItem element) {
        synchronized (unreadCounts) {
            Integer n = element == null ? null : unreadCounts.get(element);
            return n == null ? 0 : n;
        }
    }

    public static void setUnread(ContactItem element, int count) {
        synchronized (unreadCounts) {
            unreadCounts.put(element, count);
        }
    }

    /** Marks the element's messages read (on the server; the count follows when it agrees). */
    public static void markAsRead(ContactItem element) {
        ServiceRequests.markRead(element);
    }

    /** Unread marks (reminders due) per element. */
    public static final HashMap<ContactItem, Integer> unreadMarks = new HashMap<ContactItem, Integer>();
    /** Unread mentions of the user per element. */
    public static final HashMap<ContactItem, Integer> unreadMentions = new HashMap<ContactItem, Integer>();

    /** The unread count; with marks, the element's due marks are counted too. */
    public static int getUnread(ContactItem element, boolean withMarks) {
        int n = getUnread(element);
        if (withMarks) {
            synchronized (unreadCounts) {
                Integer m = element == null ? null : unreadMarks.get(element);
                n += m == null ? 0 : m;
            }
        }
        return n;
    }

    public static int getUnreadCount(ContactItem element, boolean withMarks) {
        return getUnread(element, withMarks);
    }

    public static int getUnreadMentions(ContactItem element, boolean withMarks) {
        synchronized (unreadCounts) {
            Integer n = element == null ? null : unreadMentions.get(element);
            return n == null ? 0 : n;
        }
    }
}
