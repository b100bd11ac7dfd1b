package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * STAND-IN for the web service's search (not the real API): GET /search?format=json&word=..
 * &mode=..&limit=..&offset=.. answers {"numfound": n, "data": [{"name","subname","avatar","id",
 * ["forum"], ["parent_name"]}]}, a page (offset, limit) of what the data holds that contains the
 * word (any case):
 *   mode=subjects with types (user, fired, company, group, application, comma-separated): the
 *       data's "users" ("2:<id>"; fired = users with "fired": true), "organizations" ("1:<id>"),
 *       "groups" ("10:<id>") and "services" ("<kind>:<id>"); root_group "10:<id>" keeps only that
 *       group's members among the users. Without types: users, organizations, groups and the
 *       data's "channels" ("9:<id>", "forum" = the channel's id), as the channels screen asks too.
 *   mode=messages: the "messages" ({from, to, time, text}) whose text has the word, one row per
 *       message: its author ("2:<from>") with the text as subname.
 *   mode=walls: the forum "posts" whose subject or text has the word: the post's subject, its
 *       channel's name as subname and "forum" = the channel's id.
 */
public class SearchRoutes implements StubServer.Routes {

    private static boolean has(JSONObject o, String field, String word) {
        return o.optString(field).toLowerCase(Locale.ROOT).contains(word);
    }

    private static JSONObject row(String name, String subname, String id) throws Exception {
        return new JSONObject().put("name", name).put("subname", subname).put("avatar", "").put("id", id);
    }

    @Override
    public void register(final StubServer server) {
        server.route("GET", "/search", req -> {
            String mode = req.param("mode");
            String types = req.param("types");
            String word = req.param("word").toLowerCase(Locale.ROOT);
            boolean all = types.length() == 0;
            List<String> typeList = java.util.Arrays.asList((all ? "user,company,group" : types).split(","));
            List<JSONObject> found = new ArrayList<>();
            synchronized (server.data) {
                if (mode.equals("subjects")) {
                    JSONObject root = null;
                    String rootKey = req.param("root_group");
                    if (rootKey.startsWith("10:")) root = server.find("groups", "id", rootKey.substring(3));
                    JSONArray users = server.list("users");
                    for (int i = 0; i < users.length(); i++) {
                        JSONObject u = users.getJSONObject(i);
                        boolean fired = u.optBoolean("fired");
                        if (!typeList.contains(fired ? "fired" : "user") || !has(u, "name", word)) continue;
                        if (root != null && !StubServer.contains(root.optJSONArray("members"), u.getInt("id"))) continue;
                        found.add(row(u.optString("name"), u.optString("company"), "2:" + u.getInt("id")));
                    }
                    JSONArray orgs = server.list("organizations");
                    for (int i = 0; typeList.contains("company") && i < orgs.length(); i++) {
                        JSONObject o = orgs.getJSONObject(i);
                        if (has(o, "name", word)) found.add(row(o.optString("name"), o.optString("description"), "1:" + o.getInt("id")));
                    }
                    JSONArray groups = server.list("groups");
                    for (int i = 0; typeList.contains("group") && i < groups.length(); i++) {
                        JSONObject g = groups.getJSONObject(i);
                        if (has(g, "name", word)) found.add(row(g.optString("name"), "Группа", "10:" + g.getInt("id")));
                    }
                    JSONArray services = server.list("services");
                    for (int i = 0; typeList.contains("application") && i < services.length(); i++) {
                        JSONObject s = services.getJSONObject(i);
                        if (has(s, "name", word)) found.add(row(s.optString("name"), s.optString("description"),
                                s.optInt("kind") + ":" + s.getInt("id")).put("parent_name", ""));
                    }
                    JSONArray channels = server.list("channels");
                    for (int i = 0; all && i < channels.length(); i++) {
                        JSONObject c = channels.getJSONObject(i);
                        if (has(c, "name", word)) found.add(row(c.optString("name"), "Канал", "9:" + c.getInt("id"))
                                .put("forum", String.valueOf(c.getInt("id"))));
                    }
                } else if (mode.equals("messages")) {
                    JSONArray messages = server.list("messages");
                    for (int i = 0; i < messages.length(); i++) {
                        JSONObject m = messages.getJSONObject(i);
                        if (!has(m, "text", word)) continue;
                        JSONObject author = server.find("users", "id", m.optInt("from"));
                        found.add(row(author != null ? author.optString("name") : "", m.optString("text"), "2:" + m.optInt("from")));
                    }
                } else if (mode.equals("walls")) {
                    JSONArray posts = server.list("posts");
                    for (int i = 0; i < posts.length(); i++) {
                        JSONObject p = posts.getJSONObject(i);
                        if (!has(p, "subject", word) && !has(p, "text", word)) continue;
                        JSONObject channel = server.find("channels", "id", p.optInt("forum"));
                        found.add(row(p.optString("subject"), channel != null ? channel.optString("name") : "",
                                p.optInt("ser") + ":" + p.optInt("num")).put("forum", String.valueOf(p.optInt("forum"))));
                    }
                } else {
                    return StubServer.json(new JSONObject().put("error", "Неизвестный вид поиска"));
                }
            }
            int limit = req.intParam("limit", 30);
            int offset = req.intParam("offset", 0);
            JSONArray data = new JSONArray();
            for (int i = offset; i < found.size() && i < offset + limit; i++) data.put(found.get(i));
            return StubServer.json(new JSONObject().put("numfound", found.size()).put("data", data));
        });
    }
}
