package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.UUID;

/**
 * STAND-IN sign-in of the web service (not the real scheme): POST /auth/login with login and pwd
 * accepts a login kept in the data (seed users, or users the registration added) and hands the
 * app that user's id, name and department ("parent", as the contact list names it), a fresh token
 * (which later requests carry as auth_token), the server's time, the user's home page (home_url /
 * home_image / saved_url of the user) and the user's service folders (the data's folders). A wrong
 * pair gets an "error".
 */
public class AuthRoutes implements StubServer.Routes {

    @Override
    public void register(StubServer server) {
        server.route("POST", "/auth/login", req -> {
            JSONObject user = server.find("users", "login", req.param("login"));
            if (user == null || !user.optString("pwd").equals(req.param("pwd"))) {
                return StubServer.json(new JSONObject().put("status", "false").put("error", "Неверный логин или пароль"));
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            synchronized (server.data) {
                user.put("token", token);
            }
            return StubServer.json(new JSONObject()
                    .put("status", "true")
                    .put("user_id", user.getInt("id"))
                    .put("name", user.optString("name"))
                    .put("parent", ContactsRoutes.department(server, user))
                    .put("token", token)
                    .put("time", System.currentTimeMillis() / 1000)
                    // the user's home page: the web page home_url, or else the links panel
                    .put("auth_status", user.has("home_url") ? 1 : 0)
                    .put("app_url", absolute(server, user.optString("home_url")))
                    .put("image_url", absolute(server, user.optString("home_image")))
                    .put("saved_url", absolute(server, user.optString("saved_url")))
                    .put("folders", folders(server, user)));
        });
    }

    /** A path of the data under the stand-in's base URL; an address with a scheme (another site) stays as it is. */
    static String absolute(StubServer server, String path) {
        return path.length() == 0 || path.contains("://") ? path : server.getBaseUrl() + path;
    }

    // the user's service folders (the data's folders whose users include the user)
    private static JSONArray folders(StubServer server, JSONObject user) throws org.json.JSONException {
        JSONArray all = server.list("folders");
        JSONArray folders = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject f = all.getJSONObject(i);
            if (!StubServer.contains(f.optJSONArray("users"), user.getInt("id"))) continue;
            folders.put(new JSONObject(f.toString()).put("start_url", absolute(server, f.optString("start_url"))));
        }
        return folders;
    }
}
