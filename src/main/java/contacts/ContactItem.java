package contacts;

import android.graphics.drawable.Drawable;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

import app.animation.ResourceUtils;
import app.contacts.BlacklistUserItem;
import logging.Logger;

/**
 * An element of the app: a user, a group of contacts, a department, a channel, a forum...
 * It is named by its category (kind: 2 = user, -1 = contact group, 9 = forum...) and its id in
 * that category; the key "<category>:<id>" (makeKey) names it in Intents and Bundles.
 */
public class ContactItem {

    /** Mark kinds (colour index) of the favourite positions. */
    public static final HashMap<Logger.ElementPosition, Integer> markKinds = new HashMap<>();
    /** Reminder times (seconds) of the favourite positions. */
    public static final HashMap<Logger.ElementPosition, Integer> reminderTimes = new HashMap<>();
    /** Keys of the elements pinned to the favourites. */
    public static final HashSet<String> pinnedKeys = new HashSet<>();

    protected int kind;
    protected int id;
    public String name;
    protected String text;
    protected String avatarUrl;
    protected int subtypeId;
    protected boolean deleted;
    protected boolean hidden;
    protected boolean special;
    protected boolean feed;
    protected boolean forum;
    public String subtype;
    protected final HashMap<String, String> values = new HashMap<>();
    protected final HashMap<Integer, Integer> counters = new HashMap<>();

    public ContactItem(int id, int kind, String name) {
        this.id = id;
        this.kind = kind;
        this.name = name;
    }

    /** A group of contacts; parent is the element it belongs to. */
    public static class ContactGroup extends ContactItem {
        public ContactItem parent;
        public ContactItem linkedItem;
        public final HashSet<Integer> members = new HashSet<>();

        public ContactGroup(int id, String name) {
            super(id, -1, name);
        }

        public boolean containsUser(int userId) {
            return members.contains(userId);
        }
    }

    /** Two ints of a parsed key: the first is the type, the second the number / id. */
    public static class CountPair extends Logger.ElementPosition {
        public int number;

        public CountPair(int first, int second) {
            super(first, second);
            this.number = second;
        }
    }

    /** The (ser, num) ids of a message, parsed from "<serId>:<numId>". */
    public static class MessageIds extends Logger.ElementPosition {
        public MessageIds(int serId, int numId) {
            super(serId, numId);
        }
    }

    /** An element with a text body (a note): its format and subtype. */
    public static class Details extends ContactItem {
        public String format;

        public Details(int id, int kind, String name, String format, String subtype) {
            super(id, kind, name);
            this.format = format;
            this.subtype = subtype;
        }
    }

    /** The result of an image look-up. */
    public static class ImageResult {
        public Drawable drawable;
        public boolean cacheable;

        public ImageResult(Drawable drawable, boolean cacheable) {
            this.drawable = drawable;
            this.cacheable = cacheable;
        }
    }

    /** Details of a favourite entry. */
    public static class Info {
        // a mark folder's name
        public String name;
    }

    // ---- keys ----

    /** The element key "<category>:<id>". */
    public static String makeKey(int category, int id) {
        return category + ":" + id;
    }

    public static String toKey(ContactItem item) {
        return item == null ? "" : makeKey(item.getKind(), item.getId());
    }

    /** Parses "<category>:<id>"; a missing or bad key gives (-1, -1). */
    public static Logger.ElementIds parsePosition(String key) {
        int[] parts = parseParts(key);
        return new Logger.ElementIds(parts[0], parts[1]);
    }

    private static int[] parseParts(String key) {
        int[] parts = {-1, -1};
        if (key == null) return parts;
        int sep = key.indexOf(':');
        if (sep < 0) return parts;
        try {
            parts[0] = Integer.parseInt(key.substring(0, sep).trim());
            parts[1] = Integer.parseInt(key.substring(sep + 1).trim());
        } catch (NumberFormatException e) {
            parts[0] = parts[1] = -1;
        }
        return parts;
    }

    public static CountPair parseKey(String key) {
        int[] parts = parseParts(key);
        return new CountPair(parts[0], parts[1]);
    }

    public static MessageIds parseCountPair(String key) {
        int[] parts = parseParts(key);
        return new MessageIds(parts[0], parts[1]);
    }

    public static Logger.ElementRef parseServerId(String key) {
        int[] parts = parseParts(key);
        return new Logger.ElementRef(parts[0], parts[1]);
    }

    /** A parsed key names an element: an id and a category (-1: a contact group). */
    public static boolean isValid(Logger.ElementPosition pair) {
        return pair != null && pair.first >= -1 && pair.second >= 0;
    }

    // ---- look ----

    public static Drawable getIcon(ContactItem item) {
        return item == null ? null : ResourceUtils.findDrawable(item.getAvatarKey());
    }

    /**
     * Whether a message's object is about the element: the element itself, or a collection
     * holding it.
     */
    public static boolean matches(Object o, ContactItem item) {
        if (o == null || item == null) return false;
        if (o instanceof java.util.Collection) return ((java.util.Collection<?>) o).contains(item);
        return item.equals(o);
    }

    /** The element's colour ("#rrggbb"); one without its own has the app's ("#4653C8"). */
    public static String getColor(ContactItem item) {
        return item == null ? null : item.getString("color", "#4653C8");
    }

    /** Looks up an image by its name; a found one may be cached by the caller. */
    public static ImageResult loadAvatar(String key, boolean useCache, boolean useDefault, Object cache, String name, String url, Logger.ElementPosition position) {
        Drawable d = (name == null || name.length() == 0) ? null : ResourceUtils.findDrawable(name);
        if (d != null) return new ImageResult(d, true);
        Drawable def = null;
        if (useDefault && position != null) def = getIcon(new ContactItem(position.id, position.type, null));
        return new ImageResult(def, false);
    }

    public ImageResult loadImage(String name) {
        return loadAvatar(name, true, true, null, name, avatarUrl, new Logger.ElementPosition(kind, id));
    }

    public static Comparator<ContactItem> getNameComparator() {
        return new Comparator<ContactItem>() {
            @Override
            public int compare(ContactItem a, ContactItem b) {
                return String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
            }
        };
    }

    /** A service (kind 5): added to and removed from the user's services; channels (9) are subscribed to. */
    public static boolean isChannelLike(ContactItem item) {
        return item != null && item.getKind() == 5;
    }

    public static boolean isSameElement(Object o, ContactItem item) {
        return o instanceof ContactItem && item != null && toKey((ContactItem) o).equals(toKey(item));
    }

    public static int countFavorites() {
        return pinnedKeys.size();
    }

    public static String getStatusColor(BlacklistUserItem user) {
        return user == null ? "#000000" : user.getString("status_color", user.isOnline() ? "#000000" : "#808080");
    }

    // ---- instance ----

    public int getId() {
        return id;
    }

    /** The id of the element in its category. */
    public int getType() {
        return id;
    }

    /** The category (2 = user). */
    public int getKind() {
        return kind;
    }

    public int getElementId() {
        return id;
    }

    /** The kind of organisation unit (organisation, department, community...). */
    public int getSubtypeId() {
        return subtypeId;
    }

    /** The key of the element as a group ("<category>:<id>"). */
    public String getRootKey() {
        return toKey(this);
    }

    /** The drawable spec of the element's picture (users, contact groups, other elements). */
    public String getAvatarKey() {
        return "@drawable;" + (kind == 2 ? "vmg_user" : kind == -1 ? "vmg_contact_group_right" : "vmg_element");
    }

    public String getName() {
        return name;
    }

    /** A null or empty name keeps the one the element has. */
    public void setName(String name) {
        if (name != null && name.length() > 0) this.name = name;
    }

    public String getDisplayName() {
        return name == null ? "" : name;
    }

    public String getText() {
        return text;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    /** A null or empty URL keeps the one the element has. */
    public void setAvatarUrl(String url) {
        if (url != null && url.length() > 0) this.avatarUrl = url;
    }

    public String getString(String key, String def) {
        String v = values.get(key);
        return v == null ? def : v;
    }

    public int getCounter() {
        return getCounter(0);
    }

    /** A counter of the element: 0 unread, 1 messages, 3 alarms... */
    public int getCounter(int which) {
        Integer v = counters.get(which);
        return v == null ? 0 : v;
    }

    public int getBadgeCount() {
        return getCounter(2);
    }

    public boolean hasFeed() {
        return feed;
    }

    /** The element has a feed (a channel of posts), as its info from the server says. */
    public void setFeed(boolean feed) {
        this.feed = feed;
    }

    /** Keeps a value of the element's info, read back by getString. */
    public void putString(String key, String value) {
        values.put(key, value);
    }

    public boolean hasForum() {
        return forum;
    }

    public boolean isForum() {
        return kind == 9;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isSpecial() {
        return special;
    }

    public boolean canView(Object access, boolean strict) {
        return !hidden && !deleted;
    }

    /** Stores a changed value and logs the change. */
    public void notifyChanged(String what, String value, int counter) {
        Logger.debug("ContactItem", toKey(this) + " " + what);
        counters.put(0, counter);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ContactItem)) return false;
        ContactItem c = (ContactItem) o;
        return c.kind == kind && c.id == id;
    }

    @Override
    public int hashCode() {
        return kind * 31 + id;
    }
}
