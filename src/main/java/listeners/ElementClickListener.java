package listeners;

import contacts.ContactItem;

/**
 * Told when an element of a list is tapped, with its position in the list.
 */
public interface ElementClickListener {
    void onElementClick(ContactItem item, int position);
}
