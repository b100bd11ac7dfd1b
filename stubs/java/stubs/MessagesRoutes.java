package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the web service's services, channels and forum posts (not the real API): answers,
 * for the user signed in with auth_token, from the data's "services", "channels" and "posts"
 * lists, and changes them on POSTs.
 *   GET  /services/list            the user's services (those whose "users" has the user), with
 *                                  the user's order ("service_order"), unread count and access
 *   POST /services/order           order="<kind>:<id>,..." keeps the user's order
 *   POST /services/read            kind, id: the user's unread count of the service becomes 0
 *   POST /services/remove          kind, id: the service leaves the user's list
 *   GET  /channels/my              the channels (and users' forums, organizations' and departments' feeds) the user subscribes to
 *   GET  /forum/post               forum, ser, num: one post
 *   POST /forum/post               forum, ser, num (0 = new), subject, text, important: writes a
 *                                  post; editing keeps the old version in the post's history
 *   GET  /forum/post/history       forum, ser, num: the post's earlier versions, newest first
 */
public class MessagesRoutes implements StubServer.Routes {

    private static boolean hasUser(JSONObject o, String field, int userId) {
        return StubServer.contains(o.optJSONArray(field), userId);
    }

    private static void removeUser(JSONObject o, String field, int userId) {
        JSONArray a = o.optJSONArray(field);
        if (a == null) return;
        for (int i = a.length() - 1; i >= 0; i--) if (a.optInt(i) == userId) a.remove(i);
    }

    private static JSONObject findService(StubServer server, int kind, int id) {
        JSONArray all = server.list("services");
        for (int i = 0; i < all.length(); i++) {
            JSONObject s = all.optJSONObject(i);
            if (s != null && s.optInt("kind") == kind && s.optInt("id") == id) return s;
        }
        return null;
    }

    private static JSONObject findPost(StubServer server, int forum, int ser, int num) {
        JSONArray all = server.list("posts");
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.optJSONObject(i);
            if (p != null && p.optInt("forum") == forum && p.optInt("ser") == ser && p.optInt("num") == num) return p;
        }
        return null;
    }

    @Override
    public void register(StubServer server) {
        server.routeSignedIn("GET", "/services/list", (req, user) -> {
            int uid = user.getInt("id");
            JSONArray order = server.data.optJSONObject("service_order") == null ? null
                    : server.data.getJSONObject("service_order").optJSONArray(String.valueOf(uid));
            JSONArray out = new JSONArray();
            synchronized (server.data) {
                JSONArray all = server.list("services");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject s = all.getJSONObject(i);
                    if (!hasUser(s, "users", uid)) continue;
                    String key = s.optInt("kind") + ":" + s.optInt("id");
                    int pos = i;
                    if (order != null) {
                        for (int j = 0; j < order.length(); j++) if (order.optString(j).equals(key)) pos = j;
                    }
                    JSONObject unread = s.optJSONObject("unread");
                    out.put(new JSONObject()
                            .put("kind", s.optInt("kind"))
                            .put("id", s.optInt("id"))
                            .put("name", s.optString("name"))
                            .put("description", s.optString("description"))
                            .put("start_url", AuthRoutes.absolute(server, s.optString("url")))
                            .put("own_urls", s.optString("own_urls"))
                            .put("priority", s.optInt("priority"))
                            .put("order", pos)
                            .put("unread", unread == null ? 0 : unread.optInt(String.valueOf(uid)))
                            .put("access", s.optInt("access", 1)));
                }
            }
            return StubServer.json(new JSONObject().put("status", "true").put("services", out));
        });
        server.routeSignedIn("POST", "/services/order", (req, user) -> {
            JSONArray order = new JSONArray();
            for (String key : req.param("order").split(",")) if (key.length() > 0) order.put(key);
            synchronized (server.data) {
                JSONObject all = server.data.optJSONObject("service_order");
                if (all == null) server.data.put("service_order", all = new JSONObject());
                all.put(String.valueOf(user.getInt("id")), order);
            }
            return StubServer.ok();
        });
        server.routeSignedIn("POST", "/services/read", (req, user) -> {
            synchronized (server.data) {
                JSONObject s = findService(server, req.intParam("kind", -1), req.intParam("id", -1));
                if (s == null) return StubServer.error("Сервис не найден");
                JSONObject unread = s.optJSONObject("unread");
                if (unread != null) unread.put(String.valueOf(user.getInt("id")), 0);
            }
            return StubServer.ok();
        });
        server.routeSignedIn("POST", "/services/remove", (req, user) -> {
            synchronized (server.data) {
                JSONObject s = findService(server, req.intParam("kind", -1), req.intParam("id", -1));
                if (s == null || !hasUser(s, "users", user.getInt("id"))) return StubServer.error("Сервис не найден");
                removeUser(s, "users", user.getInt("id"));
            }
            return StubServer.ok();
        });
        server.routeSignedIn("GET", "/channels/my", (req, user) -> {
            JSONArray out = new JSONArray();
            synchronized (server.data) {
                JSONArray all = server.list("channels");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject c = all.getJSONObject(i);
                    if (hasUser(c, "subscribers", user.getInt("id"))) {
                        out.put(new JSONObject().put("kind", 9).put("id", c.optInt("id")).put("name", c.optString("name")));
                    }
                }
                // users' forums and organizations' and departments' feeds subscribed to
                for (String list : new String[]{"users", "organizations", "groups"}) {
                    JSONArray users = server.list(list);
                    for (int i = 0; i < users.length(); i++) {
                        JSONObject u = users.getJSONObject(i);
                        if (hasUser(u, "subscribers", user.getInt("id"))) {
                            out.put(new JSONObject().put("kind", list.equals("users") ? 2 : list.equals("groups") ? 10 : 1).put("id", u.optInt("id")).put("name", u.optString("name")));
                        }
                    }
                }
            }
            return StubServer.json(new JSONObject().put("status", "true").put("channels", out));
        });
        server.route("GET", "/forum/post", req -> {
            JSONObject p = findPost(server, req.intParam("forum", -1), req.intParam("ser", -1), req.intParam("num", -1));
            if (p == null) return StubServer.error("Сообщение не найдено");
            synchronized (server.data) {
                return StubServer.json(new JSONObject().put("status", "true").put("post", new JSONObject()
                        .put("forum", p.getInt("forum")).put("ser", p.getInt("ser")).put("num", p.getInt("num"))
                        .put("subject", p.optString("subject")).put("text", p.optString("text"))
                        .put("important", p.optBoolean("important")).put("time", p.optLong("time"))
                        .put("author_name", server.userName(p.optInt("author")))));
            }
        });
        server.routeSignedIn("POST", "/forum/post", (req, user) -> {
            int forum = req.intParam("forum", -1);
            if (server.find("channels", "id", forum) == null && server.find("groups", "id", forum) == null
                    && server.find("organizations", "id", forum) == null) return StubServer.error("Канал не найден");
            if (req.param("text").trim().length() == 0) return StubServer.error("Пустое сообщение");
            long now = System.currentTimeMillis() / 1000;
            JSONObject p;
            synchronized (server.data) {
                if (req.intParam("num", 0) > 0) {
                    p = findPost(server, forum, req.intParam("ser", -1), req.intParam("num", -1));
                    if (p == null) return StubServer.error("Сообщение не найдено");
                    JSONArray history = p.optJSONArray("history");
                    if (history == null) p.put("history", history = new JSONArray());
                    history.put(new JSONObject().put("subject", p.optString("subject")).put("text", p.optString("text"))
                            .put("time", p.optLong("edited", p.optLong("time"))).put("editor", p.optInt("editor", p.optInt("author"))));
                    p.put("edited", now).put("editor", user.getInt("id"));
                } else {
                    int num = 0;
                    JSONArray all = server.list("posts");
                    for (int i = 0; i < all.length(); i++) {
                        JSONObject o = all.getJSONObject(i);
                        if (o.optInt("forum") == forum) num = Math.max(num, o.optInt("num"));
                    }
                    p = new JSONObject().put("forum", forum).put("ser", 1).put("num", num + 1)
                            .put("author", user.getInt("id")).put("time", now);
                    all.put(p);
                }
                p.put("subject", req.param("subject")).put("text", req.param("text"))
                        .put("important", req.param("important").equals("1"));
            }
            return StubServer.json(new JSONObject().put("status", "true").put("ser", p.getInt("ser")).put("num", p.getInt("num")));
        });
        server.route("GET", "/forum/post/history", req -> {
            JSONObject p = findPost(server, req.intParam("forum", -1), req.intParam("ser", -1), req.intParam("num", -1));
            if (p == null) return StubServer.error("Сообщение не найдено");
            JSONArray out = new JSONArray();
            synchronized (server.data) {
                JSONArray history = p.optJSONArray("history");
                for (int i = history == null ? -1 : history.length() - 1; i >= 0; i--) {
                    JSONObject h = history.getJSONObject(i);
                    out.put(new JSONObject().put("subject", h.optString("subject")).put("text", h.optString("text"))
                            .put("time", h.optLong("time")).put("editor_name", server.userName(h.optInt("editor"))));
                }
            }
            return StubServer.json(new JSONObject().put("status", "true").put("history", out));
        });
    }
}
