package app.animation;

import contacts.ContactItem;

/**
 * Names of elements as lists show them.
 */
public class ContactNames {

    public static class NameResult {
        public final String text;

        NameResult(String text) {
            this.text = text;
        }
    }

    /** The element's name, or "(без имени)" when it has none. */
    public static String getDisplayName(ContactItem item) {
        String name = item == null ? null : item.getName();
        return name == null || name.length() == 0 ? "(без имени)" : name;
    }

    /** The element's own name; else the name of the group it is shown in; else the default. */
    public static NameResult findName(ContactItem group, ContactItem element, String def) {
        String name = element != null ? element.getDisplayName() : null;
        if (name == null || name.length() == 0) name = group != null ? group.getDisplayName() : null;
        return new NameResult(name == null || name.length() == 0 ? def : name);
    }
}
