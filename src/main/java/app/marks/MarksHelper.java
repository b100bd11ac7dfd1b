package app.marks;

import java.util.HashMap;

import contacts.ContactItem;

/** Group numbers of the elements in the grouped marks list: one number per element. */
public class MarksHelper {

    private static final HashMap<String, Integer> groups = new HashMap<>();

    public static synchronized int groupIdOf(ContactItem element) {
        String key = ContactItem.toKey(element);
        Integer id = groups.get(key);
        if (id == null) {
            id = groups.size() + 1;
            groups.put(key, id);
        }
        return id;
    }

    public static boolean isSameGroup(int groupId, int otherGroupId) {
        return groupId == otherGroupId;
    }
}
