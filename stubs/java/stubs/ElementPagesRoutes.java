package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import static stubs.StubServer.error;
import static stubs.StubServer.ok;

/**
 * STAND-IN for the requests of the element and user pages, computed from the data:
 *  GET  /element/info?kind&id      the element's name, kind, status, description, feed and black list state
 *                                  (kind 2 users, 9 channels, 10 departments ("groups"), 1 organizations, 4 communities,
 *                                  5 services)
 *  GET  /element/feed?kind&id      the posts of a channel (kind 9), organization (1) or department (10), or written by a user (kind 2)
 *  GET  /element/messages?kind=2&id  the messages between the signed-in user and that user; "unread" counts
 *                                  the ones to the signed-in user still marked "unread"
 *  POST /services/add (kind,id)    puts the signed-in user into the service's users
 *  POST /channels/subscribe (kind,id,on)  subscribes (on=1) to a channel, a user's forum or a department's feed,
 *                                  or unsubscribes (on=0)
 *  POST /complaint (kind,id,source,text)  keeps the complaint in the data's "complaints"
 *  POST /blacklist/add (user)      puts the user on the signed-in user's black list
 *  GET  /webdav[/<path>]          a folder (the root too): {"items":[{"name","folder","size"}]} from the data's
 *                                  "webdav_files" (paths; a path ending in "/" is an empty folder);
 *                                  a file: its content
 *  PUT  /webdav/<path>             stores the body as that file
 * Every request needs the auth_token of a signed-in user.
 */
public class ElementPagesRoutes implements StubServer.Routes {

    private static JSONArray ids(JSONObject o, String field) throws Exception {
        JSONArray a = o.optJSONArray(field);
        if (a == null) o.put(field, a = new JSONArray());
        return a;
    }

    private static void setMember(JSONArray a, int id, boolean in) {
        for (int i = a.length() - 1; i >= 0; i--) if (a.optInt(i) == id) a.remove(i);
        if (in) a.put(id);
    }

    private static JSONArray blacklistOf(StubServer server, int owner) throws Exception {
        JSONObject entry = server.find("blacklists", "owner", owner);
        if (entry == null) server.list("blacklists").put(entry = new JSONObject().put("owner", owner).put("users", new JSONArray()));
        return ids(entry, "users");
    }

    @Override
    public void register(StubServer server) {
        server.routeSignedIn("GET", "/element/info", (req, me) -> {
            int kind = req.intParam("kind", -1), id = req.intParam("id", -1);
            JSONObject out = new JSONObject().put("kind", kind).put("id", id);
            synchronized (server.data) {
                if (kind == 2) {
                    JSONObject u = server.find("users", "id", id);
                    if (u == null) return error("Пользователь не найден");
                    out.put("name", u.optString("name")).put("kind_name", "Пользователь")
                            .put("status", u.optBoolean("online") ? "в сети" : "не в сети")
                            .put("description", u.optString("company") + (u.has("note") ? "\n" + u.optString("note") : ""))
                            .put("has_feed", u.optBoolean("forum"))
                            .put("blocked", StubServer.contains(blacklistOf(server, me.getInt("id")), id));
                } else if (kind == 9) {
                    JSONObject c = server.find("channels", "id", id);
                    if (c == null) return error("Канал не найден");
                    boolean subscribed = StubServer.contains(ids(c, "subscribers"), me.getInt("id"));
                    out.put("name", c.optString("name")).put("kind_name", "Канал").put("has_feed", true)
                            .put("status", subscribed ? "Вы подписаны" : "Вы не подписаны")
                            .put("description", "Подписчиков: " + ids(c, "subscribers").length());
                } else if (kind == 10) {
                    JSONObject g = server.find("groups", "id", id);
                    if (g == null) return error("Отдел не найден");
                    out.put("name", g.optString("name")).put("kind_name", "Отдел").put("group_in_org_type", "отдел")
                            .put("description", "Сотрудников: " + ids(g, "members").length());
                } else if (kind == 1) {
                    JSONObject o = server.find("organizations", "id", id);
                    if (o == null) return error("Организация не найдена");
                    out.put("name", o.optString("name")).put("kind_name", "Организация").put("description", o.optString("description"));
                } else if (kind == 4) {
                    JSONObject c = server.find("communities", "id", id);
                    if (c == null) return error("Сообщество не найдено");
                    out.put("name", c.optString("title")).put("kind_name", "Сообщество").put("description", c.optString("description"));
                } else {
                    JSONObject s = server.find("services", "id", id);
                    if (s == null || s.optInt("kind") != kind) return error("Элемент не найден");
                    out.put("name", s.optString("name")).put("kind_name", "Сервис").put("description", s.optString("description"));
                }
            }
            return StubServer.json(out);
        });
        server.routeSignedIn("GET", "/element/feed", (req, me) -> {
            int kind = req.intParam("kind", -1), id = req.intParam("id", -1);
            JSONArray out = new JSONArray();
            synchronized (server.data) {
                JSONArray all = server.list("posts");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject p = all.getJSONObject(i);
                    if (kind == 9 || kind == 1 || kind == 10 ? p.optInt("forum") == id : kind == 2 && p.optInt("author") == id) {
                        out.put(new JSONObject().put("forum", p.optInt("forum")).put("ser", p.optInt("ser")).put("num", p.optInt("num"))
                                .put("subject", p.optString("subject")).put("text", p.optString("text"))
                                .put("time", p.optLong("time")).put("author", p.optInt("author")).put("important", p.optBoolean("important"))
                                .put("author_name", server.userName(p.optInt("author"))));
                    }
                }
            }
            return StubServer.json(new JSONObject().put("status", "true").put("posts", out));
        });
        server.routeSignedIn("GET", "/element/messages", (req, me) -> {
            int my = me.getInt("id"), other = req.intParam("id", -1);
            JSONArray out = new JSONArray();
            int unread = 0;
            synchronized (server.data) {
                JSONArray all = server.list("messages");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject m = all.getJSONObject(i);
                    int from = m.optInt("from"), to = m.optInt("to");
                    if ((from == my && to == other) || (from == other && to == my)) {
                        out.put(new JSONObject().put("ser", 1).put("num", i + 1).put("text", m.optString("text"))
                                .put("time", m.optLong("time")).put("author", from).put("author_name", server.userName(from)));
                        if (to == my && m.optBoolean("unread")) unread++;
                    }
                }
            }
            return StubServer.json(new JSONObject().put("status", "true").put("messages", out).put("unread", unread));
        });
        server.routeSignedIn("POST", "/services/add", (req, me) -> {
            synchronized (server.data) {
                JSONObject s = server.find("services", "id", req.intParam("id", -1));
                if (s == null || s.optInt("kind") != req.intParam("kind", -1)) return error("Сервис не найден");
                setMember(ids(s, "users"), me.getInt("id"), true);
            }
            return ok();
        });
        server.routeSignedIn("POST", "/channels/subscribe", (req, me) -> {
            synchronized (server.data) {
                // a channel (kind 9), a user's forum (kind 2) or an organization's or department's feed (kind 1, 10)
                int kind = req.intParam("kind", 9);
                JSONObject c = server.find(kind == 2 ? "users" : kind == 1 ? "organizations" : kind == 10 ? "groups" : "channels", "id", req.intParam("id", -1));
                if (c == null) return error("Канал не найден");
                setMember(ids(c, "subscribers"), me.getInt("id"), req.intParam("on", 1) == 1);
            }
            return ok();
        });
        server.routeSignedIn("POST", "/complaint", (req, me) -> {
            if (req.param("text").trim().length() == 0) return error("Пустая жалоба");
            synchronized (server.data) {
                server.list("complaints").put(new JSONObject().put("from", me.getInt("id")).put("kind", req.intParam("kind", -1))
                        .put("id", req.intParam("id", -1)).put("source", req.param("source")).put("text", req.param("text")));
            }
            return ok();
        });
        server.routeSignedIn("POST", "/blacklist/add", (req, me) -> {
            JSONArray out = new JSONArray();
            synchronized (server.data) {
                if (server.find("users", "id", req.intParam("user", -1)) == null) return error("Пользователь не найден");
                JSONArray list = blacklistOf(server, me.getInt("id"));
                setMember(list, req.intParam("user", -1), true);
                for (int i = 0; i < list.length(); i++) {
                    out.put(new JSONObject().put("id", list.getInt(i)).put("name", server.userName(list.getInt(i))));
                }
            }
            return StubServer.json(new JSONObject().put("users", out));
        });
        server.routeSignedIn("GET", "/webdav*", (req, me) -> {
            // "/webdav" itself is the store's root
            String path = req.path.length() > "/webdav/".length() ? req.path.substring("/webdav/".length()) : "";
            String dir = path.isEmpty() ? "" : path + "/";
            Map<String, JSONObject> items = new LinkedHashMap<>();
            synchronized (server.data) {
                JSONArray files = server.list("webdav_files");
                for (int i = 0; i < files.length(); i++) {
                    JSONObject f = files.getJSONObject(i);
                    String p = f.getString("path");
                    if (p.equals(path)) {
                        return new StubServer.Reply(200, "application/octet-stream", f.optString("content"));
                    }
                    if (!p.startsWith(dir)) continue;
                    String rest = p.substring(dir.length());
                    if (rest.isEmpty()) continue;
                    int slash = rest.indexOf('/');
                    String name = slash < 0 ? rest : rest.substring(0, slash);
                    if (!items.containsKey(name)) {
                        items.put(name, new JSONObject().put("name", name).put("folder", slash >= 0)
                                .put("size", slash < 0 ? f.optString("content").getBytes(StandardCharsets.UTF_8).length : 0));
                    }
                }
            }
            return StubServer.json(new JSONObject().put("status", "true").put("items", new JSONArray(items.values())));
        });
        server.routeSignedIn("PUT", "/webdav/*", (req, me) -> {
            String path = req.path.substring("/webdav/".length());
            synchronized (server.data) {
                JSONObject f = server.find("webdav_files", "path", path);
                if (f == null) server.list("webdav_files").put(f = new JSONObject().put("path", path));
                f.put("content", new String(req.body, StandardCharsets.UTF_8));
            }
            return ok();
        });
    }
}
