package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * STAND-IN for the registration and community requests (not the real service's rules).
 * - GET /reg/check_email?email=&token=&time=: {"user":{"id","name"},"site_online":...} when a
 *   user of the data has that e-mail (login), else {} ; no token: {"error":...}.
 * - GET /geo/regions?country=, /geo/provinces?region=, /geo/cities?region=[&province=]: an HTML
 *   <select> of the data's "regions" / "provinces" / "cities" with a first empty-valued row.
 * - POST /reg/register?time=&key=&area= (form reg[...]): checks the fields (e-mail free and
 *   well-formed, password 8-20 of latin letters, digits, "_" or "-", the repeat equal, first and
 *   last name given; the key must be the MD5 of the app's registration key and the time) and adds
 *   the user to "users" (login = e-mail, so the sign-in accepts it): {"result":"true"}, or
 *   {"result":"false","errors":{field: text}}.
 * - GET /reg/web: the web registration page (e-mail, password, name), whose script posts the form
 *   to POST /reg/web/submit and hands the reply to the app (window.AndroidApp.postMessage):
 *   {"error_code":0,"error_text":"","data":{"email","pwd"}} once the user is added (same checks
 *   as /reg/register), else {"error_code":1,"error_text": the checks' texts}.
 * - POST /community/create (multipart, URL-encoded values; auth_token): a community of the
 *   signed-in user in "communities" (and an element of kind 4), its unique name "community<id>":
 *   {"company":{"id","minitel","photo_id"}} (photo_id > 0 when a photo part came), or {"error":...}.
 * - POST /community/rename?id=&name=: {"status":"true","unique_name"} or {"status":"false",
 *   "error"} (too short < 8, too long > 32, invalid characters, already in use, not the owner).
 * - POST /community/invite (multipart: to, from, users = comma-joined e-mails or ids): each user
 *   known to the data is added to the community's "invited": {"users":{user:{"result":"true"|
 *   "false"}}}, or {"error":...} for an unknown community.
 * - POST /materials/add (multipart; auth_token): a material for a channel of the data's
 *   "elements" (cat_id = kind, el_id = id), kept in "materials" with its files' sizes:
 *   {"result":"true","id"} or {"error":...}.
 */
public class RegistrationRoutes implements StubServer.Routes {

    // the app's registration key, as the app's code holds it
    private static final String REGISTRATION_KEY = "REGISTRATION_KEY_PLACEHOLDER";

    @Override
    public void register(StubServer server) {
        server.route("GET", "/reg/check_email", req -> {
            if (req.param("token").length() == 0) return StubServer.json(new JSONObject().put("error", "no token"));
            JSONObject user = server.find("users", "login", req.param("email"));
            if (user == null) return StubServer.json(new JSONObject());
            return StubServer.json(new JSONObject()
                    .put("user", new JSONObject().put("id", user.getInt("id")).put("name", user.optString("name")))
                    .put("site_online", user.optString("site_online")));
        });
        server.route("GET", "/geo/regions", req -> options(server, "regions", "country", req.param("country"), null, null));
        server.route("GET", "/geo/provinces", req -> options(server, "provinces", "region", req.param("region"), null, null));
        server.route("GET", "/geo/cities", req -> options(server, "cities", "region", req.param("region"),
                req.param("province").length() > 0 ? "province" : null, req.param("province")));
        server.route("POST", "/reg/register", req -> register(server, req));
        server.route("GET", "/reg/web", req -> StubServer.html(WEB_PAGE));
        server.route("POST", "/reg/web/submit", req -> {
            String email = req.param("email").trim();
            String pwd = req.param("pwd");
            JSONObject errors = checkAndAdd(server, email, pwd, pwd, req.param("name"), req.param("familia"), new JSONObject());
            if (errors.length() > 0) {
                StringBuilder text = new StringBuilder();
                for (String k : errors.keySet()) text.append(text.length() > 0 ? "; " : "").append(errors.getString(k));
                return StubServer.json(new JSONObject().put("error_code", 1).put("error_text", text.toString()));
            }
            return StubServer.json(new JSONObject().put("error_code", 0).put("error_text", "")
                    .put("data", new JSONObject().put("email", email).put("pwd", pwd)));
        });
        server.route("POST", "/community/create", req -> createCommunity(server, req));
        server.route("POST", "/community/rename", req -> renameCommunity(server, req));
        server.route("POST", "/community/invite", req -> invite(server, req));
        server.route("POST", "/materials/add", req -> addMaterial(server, req));
    }

    // the rows of a list whose field (and second field, when given) has the value
    private static StubServer.Reply options(StubServer server, String list, String field, String value,
                                            String field2, String value2) throws Exception {
        StringBuilder html = new StringBuilder("<select name=\"").append(list).append("\">\n<option value=\"\">Не выбрано</option>\n");
        JSONArray rows = server.list(list);
        synchronized (server.data) {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.getJSONObject(i);
                if (!r.optString(field).equals(value)) continue;
                if (field2 != null && !r.optString(field2).equals(value2)) continue;
                html.append("<option value=\"").append(r.getInt("id")).append("\">").append(r.getString("name")).append("</option>\n");
            }
        }
        return StubServer.html("<html><body>" + html + "</select></body></html>");
    }

    private static String md5(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static final String WEB_PAGE = "<html><head><meta charset=\"utf-8\"><title>Регистрация</title></head><body>\n"
            + "<form id=\"f\">E-mail <input name=\"email\"><br>Пароль <input name=\"pwd\" type=\"password\"><br>"
            + "Имя <input name=\"name\"><br>Фамилия <input name=\"familia\"><br><button>Зарегистрироваться</button></form>\n"
            + "<p id=\"err\"></p><script>\n"
            + "document.getElementById('f').onsubmit = function (e) {\n"
            + "  e.preventDefault();\n"
            + "  fetch('web/submit', {method: 'POST', body: new URLSearchParams(new FormData(this))})\n"
            + "    .then(function (r) { return r.text(); })\n"
            + "    .then(function (t) { document.getElementById('err').textContent = JSON.parse(t).error_text;\n"
            + "      if (window.AndroidApp) window.AndroidApp.postMessage(t); });\n"
            + "};\n</script></body></html>";

    private static StubServer.Reply register(StubServer server, StubServer.Request req) throws Exception {
        JSONObject errors = new JSONObject();
        if (!req.param("key").equals(md5(REGISTRATION_KEY + req.param("time")))) errors.put("key", "Неверный ключ запроса");
        JSONObject extra = new JSONObject().put("country", req.param("reg[country]")).put("region", req.param("reg[region]"))
                .put("city", req.param("reg[sity]"));
        if (errors.length() > 0) return StubServer.json(new JSONObject().put("result", "false").put("errors", errors));
        errors = checkAndAdd(server, req.param("reg[email]").trim(), req.param("reg[password]"), req.param("reg[password2]"),
                req.param("reg[name]"), req.param("reg[familia]"), extra);
        if (errors.length() > 0) return StubServer.json(new JSONObject().put("result", "false").put("errors", errors));
        return StubServer.json(new JSONObject().put("result", "true"));
    }

    // checks a new user's fields; adds the user (with the extra fields) when they pass; the errors by field
    private static JSONObject checkAndAdd(StubServer server, String email, String pwd, String pwd2, String name,
                                          String familia, JSONObject extra) throws Exception {
        JSONObject errors = new JSONObject();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.put("email", "Неверный формат E-mail");
        else if (server.find("users", "login", email) != null) errors.put("email", "Такой E-mail уже зарегистрирован");
        if (!pwd.matches("[A-Za-z0-9_-]{8,20}")) errors.put("password", "Пароль должен быть от 8 до 20 латинских букв, цифр, \"_\" или \"-\"");
        if (!pwd.equals(pwd2)) errors.put("password2", "Пароли не совпадают");
        if (name.trim().isEmpty()) errors.put("name", "Введите имя");
        if (familia.trim().isEmpty()) errors.put("familia", "Введите фамилию");
        if (errors.length() > 0) return errors;
        JSONObject user = new JSONObject(extra.toString())
                .put("login", email)
                .put("pwd", pwd)
                .put("email", email)
                .put("name", name.trim() + " " + familia.trim())
                .put("online", false);
        synchronized (server.data) {
            server.list("users").put(user.put("id", server.nextId("users")));
        }
        return errors;
    }

    private static String decoded(StubServer.Request req, String name) {
        return URLDecoder.decode(req.param(name), StandardCharsets.UTF_8);
    }

    private static StubServer.Reply createCommunity(StubServer server, StubServer.Request req) throws Exception {
        JSONObject me = server.userOf(req);
        if (me == null) return StubServer.json(new JSONObject().put("error", "invalid user"));
        String title = decoded(req, "title").trim();
        if (title.isEmpty()) return StubServer.json(new JSONObject().put("error", "empty title"));
        byte[] photo = req.files.get("photo");
        JSONObject community;
        synchronized (server.data) {
            int id = Math.max(server.nextId("communities"), 100);
            community = new JSONObject()
                    .put("id", id)
                    .put("owner", me.getInt("id"))
                    .put("title", title)
                    .put("description", decoded(req, "description"))
                    .put("phones", decoded(req, "phones"))
                    .put("emails", decoded(req, "emails"))
                    .put("website", decoded(req, "website"))
                    .put("parent_id", req.intParam("parent_id", -1))
                    .put("closed", "1".equals(req.param("closed_community")))
                    .put("free_access", "1".equals(req.param("free_access")))
                    .put("photo_size", photo == null ? 0 : photo.length)
                    .put("minitel", "community" + id)
                    .put("invited", new JSONArray());
            server.list("communities").put(community);
            server.list("elements").put(new JSONObject().put("postfix", "community" + id).put("kind", 4).put("id", id).put("name", title));
        }
        return StubServer.json(new JSONObject().put("company", new JSONObject()
                .put("id", community.getInt("id"))
                .put("minitel", community.getString("minitel"))
                .put("photo_id", photo == null ? 0 : community.getInt("id"))));
    }

    private static StubServer.Reply renameCommunity(StubServer server, StubServer.Request req) throws Exception {
        JSONObject me = server.userOf(req);
        JSONObject community = server.find("communities", "id", req.param("id"));
        String name = req.param("name").trim();
        String error = null;
        if (me == null || community == null || community.getInt("owner") != me.getInt("id")) error = "The unique name is not available";
        else if (name.length() < 8) error = "The unique name is too short";
        else if (name.length() > 32) error = "The unique name is too long";
        else if (!name.matches("[A-Za-z0-9-]+")) error = "Invalid unique name";
        else {
            JSONObject other = server.find("communities", "minitel", name);
            if (other != null && other != community) error = "The unique name is already in use";
        }
        if (error != null) return StubServer.json(new JSONObject().put("status", "false").put("error", error));
        synchronized (server.data) {
            community.put("minitel", name);
        }
        return StubServer.json(new JSONObject().put("status", "true").put("unique_name", name));
    }

    private static StubServer.Reply invite(StubServer server, StubServer.Request req) throws Exception {
        JSONObject community = server.find("communities", "id", decoded(req, "to"));
        if (community == null) return StubServer.json(new JSONObject().put("error", "no such community"));
        JSONObject results = new JSONObject();
        for (String user : decoded(req, "users").split(",")) {
            if (user.isEmpty()) continue;
            JSONObject found = server.find("users", "login", user);
            if (found == null) found = server.find("users", "id", user);
            if (found != null) {
                synchronized (server.data) {
                    community.getJSONArray("invited").put(found.getInt("id"));
                }
            }
            results.put(user, new JSONObject().put("result", found != null ? "true" : "false"));
        }
        return StubServer.json(new JSONObject().put("users", results));
    }

    private static StubServer.Reply addMaterial(StubServer server, StubServer.Request req) throws Exception {
        JSONObject me = server.userOf(req);
        if (me == null) return StubServer.json(new JSONObject().put("error", "invalid user"));
        JSONObject channel = null;
        JSONArray elements = server.list("elements");
        synchronized (server.data) {
            for (int i = 0; i < elements.length(); i++) {
                JSONObject e = elements.getJSONObject(i);
                if (e.optString("kind").equals(req.param("cat_id")) && e.optString("id").equals(req.param("el_id"))) channel = e;
            }
        }
        if (channel == null) return StubServer.json(new JSONObject().put("error", "no such channel"));
        if (req.param("title").trim().isEmpty()) return StubServer.json(new JSONObject().put("error", "empty title"));
        JSONObject files = new JSONObject();
        for (String name : req.files.keySet()) files.put(name, req.files.get(name).length);
        JSONObject material = new JSONObject();
        for (String name : req.params.keySet()) {
            if (!name.equals("auth_token")) material.put(name, req.params.get(name));
        }
        synchronized (server.data) {
            material.put("id", server.nextId("materials")).put("author_id", me.getInt("id")).put("files", files);
            server.list("materials").put(material);
        }
        return StubServer.json(new JSONObject().put("result", "true").put("id", material.getInt("id")));
    }
}
