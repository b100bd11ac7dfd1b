package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for the settings area's requests:
 * - POST /logs: a report (a log line, the log, a screenshot) sent as text; it is kept in the
 *   data's "logs" list and answered with its id and size.
 * - GET /startpage: the admin start page held in the data ("startpage"; empty fields until one is
 *   saved), with "applications", the names of the data's "services", to choose from.
 * - POST /startpage: a JSON page replacing the held one; answered with the page as held.
 */
public class SettingsRoutes implements StubServer.Routes {

    @Override
    public void register(StubServer server) {
        server.route("POST", "/logs", req -> {
            String text = new String(req.body, StandardCharsets.UTF_8);
            JSONObject entry;
            synchronized (server.data) {
                entry = new JSONObject().put("id", server.nextId("logs")).put("text", text).put("size", req.body.length);
                server.list("logs").put(entry);
            }
            return StubServer.json(new JSONObject().put("status", "ok").put("id", entry.getInt("id")).put("size", req.body.length));
        });
        server.route("GET", "/startpage", req -> StubServer.json(page(server)));
        server.route("POST", "/startpage", req -> {
            JSONObject page = new JSONObject(new String(req.body, StandardCharsets.UTF_8));
            synchronized (server.data) {
                server.data.put("startpage", page);
            }
            return StubServer.json(page(server));
        });
    }

    private static JSONObject page(StubServer server) throws Exception {
        JSONObject page;
        synchronized (server.data) {
            JSONObject held = server.data.optJSONObject("startpage");
            page = new JSONObject(held == null ? "{}" : held.toString());
        }
        JSONArray names = new JSONArray();
        JSONArray services = server.list("services");
        for (int i = 0; i < services.length(); i++) {
            JSONObject s = services.optJSONObject(i);
            if (s != null && s.has("name")) names.put(s.getString("name"));
        }
        return page.put("applications", names);
    }
}
