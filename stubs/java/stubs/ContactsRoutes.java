package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the contacts area's requests. Each signed-in user (auth_token) has a contact list in
 * the data's "contact_groups" (entries {owner, id, name, users:[ids]}, in list order) and a black
 * list in "blacklists" ({owner, users:[ids]}); the users' names, companies, online state, public
 * notes and forums are those of the data's "users".
 * - POST /contacts: the list, {"groups":[{"id","name","users":[{"id","name","company","online",
 *   "forum","blocked","note","note_time","parent"}], "parent":{"kind","id","name"}}]}; a group linked
 *   to an element of the data's "elements" (its "parent") names it; a user's "parent" is the
 *   department (kind 10, of the data's "groups") named by its company.
 * - POST /contacts/move_group (id, up, edge), /contacts/delete_group (id), /contacts/rename_group
 *   (id, name), /contacts/remove_user (user, group), /contacts/move_user (user, from, to | name),
 *   /contacts/add_user (user, to | name): change the list and answer it as above, or answer
 *   {"error": code}: 1 not signed in, 2 no such group or user, 3 not possible (first group, name
 *   taken, already in the group).
 * - POST /catalog (query): the organisation's groups ("groups" of the data) with the users whose
 *   name contains the query (any case), {"groups":[{"id","name","users":[...]}]}.
 * - POST /blacklist: {"users":[...]} of the black list; POST /blacklist/remove (user) takes one off
 *   and answers the rest.
 */
public class ContactsRoutes implements StubServer.Routes {

    @Override
    public void register(StubServer server) {
        server.route("POST", "/contacts", req -> reply(server, req, null));
        server.route("POST", "/contacts/*", req -> reply(server, req, req.path.substring("/contacts/".length())));
        server.route("POST", "/catalog", req -> {
            JSONObject me = server.userOf(req);
            if (me == null) return error(1);
            String query = req.param("query").toLowerCase();
            JSONArray out = new JSONArray();
            JSONArray orgGroups = server.list("groups");
            synchronized (server.data) {
                for (int i = 0; i < orgGroups.length(); i++) {
                    JSONObject g = orgGroups.getJSONObject(i);
                    JSONArray users = new JSONArray();
                    JSONArray members = g.optJSONArray("members");
                    for (int j = 0; members != null && j < members.length(); j++) {
                        JSONObject u = server.find("users", "id", members.getInt(j));
                        if (u != null && u.optString("name").toLowerCase().contains(query)) users.put(user(server, me, u));
                    }
                    if (users.length() > 0) out.put(new JSONObject().put("id", g.getInt("id")).put("name", g.optString("name")).put("users", users));
                }
            }
            return StubServer.json(new JSONObject().put("groups", out));
        });
        server.route("POST", "/blacklist", req -> blacklist(server, req, false));
        server.route("POST", "/blacklist/remove", req -> blacklist(server, req, true));
    }

    private static StubServer.Reply blacklist(StubServer server, StubServer.Request req, boolean remove) throws Exception {
        JSONObject me = server.userOf(req);
        if (me == null) return error(1);
        JSONArray out = new JSONArray();
        synchronized (server.data) {
            JSONArray ids = blacklistOf(server, me);
            if (remove) {
                int index = indexOf(ids, req.intParam("user", -1));
                if (index < 0) return error(2);
                ids.remove(index);
            }
            for (int i = 0; i < ids.length(); i++) {
                JSONObject u = server.find("users", "id", ids.getInt(i));
                if (u != null) out.put(user(server, me, u));
            }
        }
        return StubServer.json(new JSONObject().put("users", out));
    }

    private static StubServer.Reply reply(StubServer server, StubServer.Request req, String operation) throws Exception {
        JSONObject me = server.userOf(req);
        if (me == null) return error(1);
        synchronized (server.data) {
            int failure = operation == null ? 0 : change(server, me, operation, req);
            if (failure != 0) return error(failure);
            JSONArray out = new JSONArray();
            for (JSONObject g : groupsOf(server, me)) {
                JSONArray users = new JSONArray();
                JSONArray ids = g.getJSONArray("users");
                for (int j = 0; j < ids.length(); j++) {
                    JSONObject u = server.find("users", "id", ids.getInt(j));
                    if (u != null) users.put(user(server, me, u));
                }
                JSONObject entry = new JSONObject().put("id", g.getInt("id")).put("name", g.optString("name")).put("users", users);
                JSONObject parent = g.optJSONObject("parent");
                if (parent != null) entry.put("parent", element(server, parent.getInt("kind"), parent.getInt("id")));
                out.put(entry);
            }
            return StubServer.json(new JSONObject().put("groups", out));
        }
    }

    /** Applies one change to the owner's list; 0 or the error code. */
    private static int change(StubServer server, JSONObject me, String operation, StubServer.Request req) throws Exception {
        java.util.List<JSONObject> groups = groupsOf(server, me);
        JSONArray all = server.list("contact_groups");
        switch (operation) {
            case "move_group": {
                JSONObject g = group(groups, req.intParam("id", -1));
                if (g == null) return 2;
                int from = groups.indexOf(g);
                boolean up = Boolean.parseBoolean(req.param("up"));
                boolean edge = Boolean.parseBoolean(req.param("edge"));
                // the first group stays first
                int to = up ? (edge ? 1 : from - 1) : (edge ? groups.size() - 1 : from + 1);
                if (from == 0 || to < 1 || to >= groups.size()) return 3;
                groups.remove(from);
                groups.add(to, g);
                reorder(all, me, groups);
                return 0;
            }
            case "delete_group": {
                JSONObject g = group(groups, req.intParam("id", -1));
                if (g == null) return 2;
                all.remove(indexOfObject(all, g));
                return 0;
            }
            case "rename_group": {
                JSONObject g = group(groups, req.intParam("id", -1));
                String name = req.param("name").trim();
                if (g == null) return 2;
                if (name.isEmpty() || named(groups, name) != null) return 3;
                g.put("name", name);
                return 0;
            }
            case "remove_user": {
                JSONObject g = group(groups, req.intParam("group", -1));
                if (g == null) return 2;
                int index = indexOf(g.getJSONArray("users"), req.intParam("user", -1));
                if (index < 0) return 2;
                g.getJSONArray("users").remove(index);
                return 0;
            }
            case "move_user":
            case "add_user": {
                int userId = req.intParam("user", -1);
                if (server.find("users", "id", userId) == null) return 2;
                JSONObject from = null;
                if (operation.equals("move_user")) {
                    from = group(groups, req.intParam("from", -1));
                    if (from == null || indexOf(from.getJSONArray("users"), userId) < 0) return 2;
                }
                JSONObject to;
                if (req.param("name").trim().length() > 0) {
                    String name = req.param("name").trim();
                    if (named(groups, name) != null) return 3;
                    int id = 0;
                    for (JSONObject g : groups) id = Math.max(id, g.getInt("id") + 1);
                    to = new JSONObject().put("owner", me.getInt("id")).put("id", id).put("name", name).put("users", new JSONArray());
                    all.put(to);
                } else {
                    to = group(groups, req.intParam("to", -1));
                    if (to == null) return 2;
                }
                if (indexOf(to.getJSONArray("users"), userId) >= 0) return 3;
                if (from != null) from.getJSONArray("users").remove(indexOf(from.getJSONArray("users"), userId));
                to.getJSONArray("users").put(userId);
                return 0;
            }
            default:
                return 2;
        }
    }

    private static JSONObject user(StubServer server, JSONObject me, JSONObject u) throws Exception {
        return new JSONObject()
                .put("id", u.getInt("id"))
                .put("name", u.optString("name"))
                .put("company", u.optString("company"))
                .put("online", u.optBoolean("online"))
                .put("forum", u.optBoolean("forum"))
                .put("blocked", indexOf(blacklistOf(server, me), u.getInt("id")) >= 0)
                .put("note", u.optString("note"))
                .put("note_time", u.optInt("note_time"))
                .put("parent", department(server, u));
    }

    // the user's department: the data's "groups" entry named by its company, as {"kind":10,"id","name"}, or null
    static JSONObject department(StubServer server, JSONObject u) throws Exception {
        JSONObject department = server.find("groups", "name", u.optString("company"));
        return department == null ? null : new JSONObject().put("kind", 10)
                .put("id", department.getInt("id")).put("name", department.optString("name"));
    }

    // an element of the data's "elements" as {"kind","id","name"}
    private static JSONObject element(StubServer server, int kind, int id) throws Exception {
        JSONObject out = new JSONObject().put("kind", kind).put("id", id);
        JSONArray elements = server.list("elements");
        for (int i = 0; i < elements.length(); i++) {
            JSONObject e = elements.getJSONObject(i);
            if (e.optInt("kind") == kind && e.optInt("id") == id) out.put("name", e.optString("name"));
        }
        return out;
    }

    private static java.util.List<JSONObject> groupsOf(StubServer server, JSONObject me) {
        java.util.List<JSONObject> out = new java.util.ArrayList<>();
        JSONArray all = server.list("contact_groups");
        for (int i = 0; i < all.length(); i++) {
            JSONObject g = all.optJSONObject(i);
            if (g != null && g.optInt("owner") == me.optInt("id")) out.add(g);
        }
        return out;
    }

    // puts the owner's groups back into the data in the new order, after the other owners' ones
    private static void reorder(JSONArray all, JSONObject me, java.util.List<JSONObject> groups) {
        for (int i = all.length() - 1; i >= 0; i--) {
            if (all.optJSONObject(i).optInt("owner") == me.optInt("id")) all.remove(i);
        }
        for (JSONObject g : groups) all.put(g);
    }

    private static JSONArray blacklistOf(StubServer server, JSONObject me) throws Exception {
        JSONObject entry = server.find("blacklists", "owner", me.getInt("id"));
        if (entry == null) {
            entry = new JSONObject().put("owner", me.getInt("id")).put("users", new JSONArray());
            server.list("blacklists").put(entry);
        }
        return entry.getJSONArray("users");
    }

    private static JSONObject group(java.util.List<JSONObject> groups, int id) {
        for (JSONObject g : groups) if (g.optInt("id", Integer.MIN_VALUE) == id) return g;
        return null;
    }

    private static JSONObject named(java.util.List<JSONObject> groups, String name) {
        for (JSONObject g : groups) if (g.optString("name").equals(name)) return g;
        return null;
    }

    private static int indexOf(JSONArray ids, int id) {
        for (int i = 0; i < ids.length(); i++) if (ids.optInt(i) == id) return i;
        return -1;
    }

    private static int indexOfObject(JSONArray a, JSONObject o) {
        for (int i = 0; i < a.length(); i++) if (a.opt(i) == o) return i;
        return -1;
    }

    private static StubServer.Reply error(int code) throws Exception {
        return StubServer.json(new JSONObject().put("error", code));
    }
}
