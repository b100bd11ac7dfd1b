package contacts;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import app.animation.EventBus;
import app.contacts.BlacklistUserItem;
import elements.ElementFactory;
import logging.Logger;

/**
 * The signed-in user's contact list as the server last sent it: the contact groups in list order
 * and the users of each group. A look at it while it has never arrived (and is not on its way)
 * loads it from the server in the background; each arrival (and each change made by
 * ContactOperations) is announced as message 63.
 */
public class ContactsCache {

    private static final ArrayList<ContactItem> groups = new ArrayList<>();
    private static final HashMap<Integer, ArrayList<BlacklistUserItem>> users = new HashMap<>();
    private static boolean loaded = false;
    private static boolean loading = false;

    public void log(String reason) {
        synchronized (groups) {
            Logger.debug("CONTACTS_CACHE", reason + " groups=" + groups.size());
        }
    }

    /** The contact groups in list order (none until the list has arrived). */
    public Collection<ContactItem> getItems() {
        synchronized (groups) {
            if (!loaded && !loading) load();
            return new ArrayList<>(groups);
        }
    }

    /** The users of a group in list order, empty for an unknown group. */
    public static ArrayList<BlacklistUserItem> getUsers(ContactItem group) {
        synchronized (groups) {
            ArrayList<BlacklistUserItem> list = group == null ? null : users.get(group.getId());
            return list == null ? new ArrayList<BlacklistUserItem>() : new ArrayList<>(list);
        }
    }

    /** Fetches the list from the server in the background and announces it with message 63. */
    public static void load() {
        synchronized (groups) {
            loading = true;
        }
        ContactOperations.request("", null, new ContactOperations.ReplyListener() {
            @Override
            public void onReply(String reply) {
                synchronized (groups) {
                    loading = false;
                }
                if (apply(reply)) EventBus.post(63, 0, 0, null);
            }
        });
    }

    /**
     * Takes a contact list reply {"groups":[{"id","name","users":[{"id","name",...}],"parent":{"kind",
     * "id","name"}}]} (a group's parent: the element it is linked to, if any). Returns
     * false (and keeps the old list) when the reply holds no list.
     */
    static boolean apply(String reply) {
        JSONObject obj = ContactOperations.parse(reply);
        JSONArray groupList = obj == null ? null : obj.optJSONArray("groups");
        if (groupList == null) return false;
        synchronized (groups) {
            for (ArrayList<BlacklistUserItem> list : users.values()) {
                for (BlacklistUserItem user : list) BlacklistUserItem.setInContacts(user.getId(), false);
            }
            groups.clear();
            users.clear();
            for (int i = 0; i < groupList.length(); i++) {
                JSONObject g = groupList.optJSONObject(i);
                ContactItem.ContactGroup group = (ContactItem.ContactGroup) ElementFactory.create(g.optInt("id"), -1);
                group.setName(g.optString("name"));
                JSONObject parent = g.optJSONObject("parent");
                group.parent = parent == null ? null : ElementFactory.create(parent.optInt("id"), parent.optInt("kind"), parent.optString("name"));
                group.members.clear();
                ArrayList<BlacklistUserItem> groupUsers = new ArrayList<>();
                JSONArray userList = g.optJSONArray("users");
                for (int j = 0; userList != null && j < userList.length(); j++) {
                    BlacklistUserItem user = ContactOperations.toUser(userList.optJSONObject(j), group);
                    BlacklistUserItem.setInContacts(user.getId(), true);
                    group.members.add(user.getId());
                    groupUsers.add(user);
                }
                groups.add(group);
                users.put(group.getId(), groupUsers);
            }
            loaded = true;
        }
        return true;
    }
}
