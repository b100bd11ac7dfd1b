package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the notes and notifications requests. Each note of the data's "notes" and each
 * important notification of its "notifications" belongs to the user named by its "owner".
 * - GET /notes/list: {"notes":[{"id","desktop","name","format","subtype","text","flag","alarm",
 *   "created","modified"}]}, the signed-in user's notes.
 * - GET /notes/<id>: the page of a note of format "page" (the address the app opens for it), HTML.
 * - GET /notifications/list: {"notifications":[{"id","title","text","element","read"}]}, the
 *   signed-in user's important notifications ("element": "kind:id" or "").
 */
public class NotesRoutes implements StubServer.Routes {

    @Override
    public void register(StubServer server) {
        server.routeSignedIn("GET", "/notes/list", (req, user) -> StubServer.json(new JSONObject().put("notes", own(server, "notes", user))));
        server.routeSignedIn("GET", "/notifications/list",
                (req, user) -> StubServer.json(new JSONObject().put("notifications", own(server, "notifications", user))));
        server.route("GET", "/notes/*", req -> {
            JSONObject note = server.find("notes", "id", req.path.substring("/notes/".length()));
            if (note == null || !"page".equals(note.optString("format"))) return null;
            return StubServer.html("<html><body><h1>" + note.optString("name") + "</h1><p>" + note.optString("text") + "</p></body></html>");
        });
    }

    /** The entries of the data's list that belong to the user. */
    private static JSONArray own(StubServer server, String list, JSONObject user) {
        JSONArray all = server.list(list);
        JSONArray out = new JSONArray();
        synchronized (server.data) {
            for (int i = 0; i < all.length(); i++) {
                JSONObject o = all.optJSONObject(i);
                if (o != null && o.optInt("owner") == user.optInt("id")) out.put(o);
            }
        }
        return out;
    }
}
