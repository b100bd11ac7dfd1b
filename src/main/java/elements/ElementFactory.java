package elements;

import java.util.HashMap;

import app.contacts.BlacklistUserItem;
import contacts.ContactItem;

/**
 * Builds the app's elements (contacts, groups, services...).
 */
public class ElementFactory {

    /** The elements made so far, by key "<category>:<id>". */
    private static final HashMap<String, ContactItem> elements = new HashMap<>();

    /** The elements of one category. */
    public static class Category {
        private final int kind;

        Category(int kind) {
            this.kind = kind;
        }

        public ContactItem getElement(int id) {
            return create(id, kind);
        }
    }

    /**
     * The element with this id in this category (2 = user, -1 = contact group, -10 = note), made
     * once and then kept.
     */
    public static ContactItem create(int id, int kind) {
        return create(id, kind, null);
    }

    /** As create(id, kind), naming the element when it is new or still has no name. */
    public static ContactItem create(int id, int kind, String name) {
        String key = ContactItem.makeKey(kind, id);
        synchronized (elements) {
            ContactItem item = elements.get(key);
            if (item == null) {
                if (kind == 2) {
                    item = new BlacklistUserItem(id, name);
                } else if (kind == -1) {
                    item = new ContactItem.ContactGroup(id, name);
                } else if (kind == -10) {
                    item = data.DatabaseSchema.notes.details(id, name);
                } else {
                    item = new ContactItem(id, kind, name);
                    // services (5), channels (9), organizations (1) and departments (10) have a feed of posts
                    item.setFeed(kind == 5 || kind == 9 || kind == 1 || kind == 10);
                }
                elements.put(key, item);
            } else if (name != null && item.getName() == null) {
                item.setName(name);
            }
            return item;
        }
    }

    /** The elements of a category as a list (-1: the groups of the contact list). */
    public static app.element.ContactGroupList getGroupList(int kind) {
        return new app.element.ContactGroupList(kind);
    }

    public static Category forCategory(int kind) {
        return new Category(kind);
    }

    /** The element format this build reads, for the start log. */
    public static String version() {
        return "ElementFactory v1";
    }
}
