package app.element;

import java.util.ArrayList;

import contacts.ContactItem;
import contacts.ContactsCache;
import elements.ElementFactory;

/**
 * The elements of one category as a list. For the contact groups (category -1) these are the
 * groups of the contact list, in list order.
 */
public class ContactGroupList {

    private final int kind;

    public ContactGroupList(int kind) {
        this.kind = kind;
    }

    public void fillItems(ArrayList<ContactItem> out) {
        if (kind == -1) out.addAll(new ContactsCache().getItems());
    }

    public ContactItem findById(int id) {
        return ElementFactory.create(id, kind);
    }
}
