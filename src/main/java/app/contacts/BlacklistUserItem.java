package app.contacts;

import java.util.HashMap;

import contacts.ContactItem;

/**
 * A user (category 2): its group, status, photo and whether it is blocked or in the contacts.
 */
public class BlacklistUserItem extends ContactItem {

    /** Unread message counts per user. */
    public static final HashMap<ContactItem, Integer> unreadCounts = new HashMap<>();
    /** Ids of the users in the contact list. */
    private static final java.util.HashSet<Integer> contactIds = new java.util.HashSet<>();

    public ContactItem parent;
    public StatusInfo info;
    public PendingInfo pendingInfo;
    protected ContactGroup group;
    protected String photoName;
    protected boolean blocked;
    protected boolean online;
    protected boolean typing;
    protected boolean live;

    public BlacklistUserItem(int id, String name) {
        super(id, 2, name);
    }

    /** A status text and its time (seconds). */
    public static class StatusInfo {
        public String text;
        public int time;

        public StatusInfo(String text, int time) {
            this.text = text;
            this.time = time;
        }
    }

    /** A change waiting to be sent. */
    public static class PendingInfo {
        public String text;

        public boolean isEmpty() {
            return text == null || text.length() == 0;
        }
    }

    public static String getPlaceholderName() {
        return "@drawable;vmg_user";
    }

    public static boolean isInContacts(int userId) {
        return contactIds.contains(userId);
    }

    public static void setInContacts(int userId, boolean in) {
        if (in) contactIds.add(userId); else contactIds.remove(userId);
    }

    /** Takes the user's state from a server list; group: the contact group it is listed in, if any. */
    public void setContactState(ContactGroup group, String company, boolean online, boolean forum, boolean blocked) {
        if (group != null) this.group = group;
        values.put("company", company);
        this.online = online;
        this.forum = forum;
        setFeed(forum);
        this.blocked = blocked;
    }

    public int getElementId() {
        return getId();
    }

    public int getElementType() {
        return getKind();
    }

    public int getCount(int which) {
        return getCounter(which);
    }

    public ContactGroup getGroup() {
        return group;
    }

    /** The drawable spec of the user's photo. */
    public String getPhotoKey() {
        return getAvatarKey();
    }

    public String getPhotoName() {
        return photoName;
    }

    public String getPhotoUrl() {
        return getAvatarUrl();
    }

    /** The user's status text and time; an empty one while none is known. */
    public StatusInfo getStatusInfo() {
        return info != null ? info : new StatusInfo("", 0);
    }

    public boolean hasInfo() {
        return info != null;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public boolean isContact() {
        return isInContacts();
    }

    public boolean isInContacts() {
        return isInContacts(getId());
    }

    public boolean isFeedEnabled() {
        return hasFeed();
    }

    public boolean isLive() {
        return live;
    }

    public boolean isOnline() {
        return online;
    }

    public boolean isTyping() {
        return typing;
    }
}
