package app.adapters;

import contacts.ContactItem;

/**
 * A row of an application/channel list: an element (id in a type), its name, the name of what it
 * belongs to and its icon key; or the "more" row of a search (isMore, with the next page's offset
 * and the searched word).
 */
public class ApplicationItem {
    private final ContactItem contact;
    private final int id;
    private final int type;
    private final String name;
    private final String parentName;
    private final String iconKey;

    public boolean isMore = false;
    public int offset = 0;
    public String word = "";

    public ApplicationItem(ContactItem contact) {
        this(contact, contact.getId(), contact.getKind(), contact.getDisplayName(), null, contact.getAvatarUrl());
    }

    public ApplicationItem(ContactItem contact, int id, int type, String name, String parentName, String iconKey) {
        this.contact = contact;
        this.id = id;
        this.type = type;
        this.name = name;
        this.parentName = parentName;
        this.iconKey = iconKey;
    }

    public ContactItem getContact() {
        return contact;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    /** The element's id (in its type), for making the element. */
    public int getUserId() {
        return id;
    }

    /** The element's type, for making the element. */
    public int getParentId() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getParentName() {
        return parentName;
    }

    public String getIconKey() {
        return iconKey;
    }
}
