package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the app's web service, which can't be reached here. A small HTTP server (JDK
 * com.sun.net.httpserver) on 127.0.0.1 that answers the requests the app's code makes, with the
 * shapes that code parses, computed from what it holds: the seed data of stubs/seed.json (users,
 * groups, services, channels, elements with their postfixes...), kept in memory and changed by what
 * the app posts. Nothing is written back to the file.
 *
 * Run by hand: java stubs.StubServer [port]   (port 0 = any free port; see the README)
 * In tests:    StubServer server = StubServer.start(0); ... server.getBaseUrl() ... server.stop();
 * The app is pointed at it by its base URL setting (SettingsStore.setBaseUrl(server.getBaseUrl())).
 *
 * ADDING AN AREA'S REQUESTS: write stubs/java/stubs/<Area>Routes.java, a class implementing
 * StubServer.Routes, whose register(server) calls server.route(method, path, handler) for each
 * request, e.g.
 *     server.route("GET", "/search", req -> StubServer.json(new JSONObject().put("data", ...)));
 * and add ONE line "new <Area>Routes()," to ROUTES below. A path ending in "*" matches every path
 * that starts with it; method "*" matches any method. Several areas may register one path: their
 * handlers are tried in the order of ROUTES, and a handler returns null to leave the request to
 * the next one. Handlers read the request through Request.param(...) (query, url-encoded or
 * multipart form), the data through server.data / server.list(...) / server.find(...), and the
 * signed-in user (the auth_token the app sends) through server.userOf(request).
 */
public class StubServer {

    /** One area's requests. */
    public interface Routes {
        void register(StubServer server);
    }

    /** Answers one request. */
    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    // One line per area.
    private static final Routes[] ROUTES = {
            new AuthRoutes(),
            new ElementRoutes(),
            new SearchRoutes(),
            new MessagesRoutes(),
            new SettingsRoutes(),
            new ContactsRoutes(),
            new RegistrationRoutes(),
            new ElementPagesRoutes(),
            new NotesRoutes(),
    };

    /** The data the server holds: seed.json as loaded, then changed by the requests. */
    public final JSONObject data;

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, List<Handler>> routes = new LinkedHashMap<>();

    private StubServer(int port, JSONObject data) throws IOException {
        this.data = data;
        for (Routes r : ROUTES) r.register(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(executor);
        http.start();
    }

    /** Starts a server on the port (0 = a free one) with the seed data of stubs/seed.json. */
    public static StubServer start(int port) throws IOException {
        String path = System.getProperty("stubs.seed", "stubs/seed.json");
        String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        try {
            return new StubServer(port, new JSONObject(text));
        } catch (org.json.JSONException e) {
            throw new IOException("bad seed file " + path, e);
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in server at " + server.getBaseUrl());
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Registers a handler for a method ("GET", "POST", "*") and a path ("/a/b", or "/a/*"). */
    public void route(String method, String path, Handler handler) {
        routes.computeIfAbsent(method + " " + path, k -> new ArrayList<>()).add(handler);
    }

    // ---- the data ----

    /** The named list of the data (created empty when missing). */
    public JSONArray list(String name) {
        synchronized (data) {
            JSONArray a = data.optJSONArray(name);
            if (a == null) {
                a = new JSONArray();
                try {
                    data.put(name, a);
                } catch (org.json.JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            return a;
        }
    }

    /** The first entry of the list whose field equals the value (compared as text), or null. */
    public JSONObject find(String list, String field, Object value) {
        JSONArray a = list(list);
        synchronized (data) {
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o != null && o.has(field) && o.optString(field).equals(String.valueOf(value))) return o;
            }
        }
        return null;
    }

    /** One more than the highest "id" of the list. */
    public int nextId(String list) {
        JSONArray a = list(list);
        int max = 0;
        synchronized (data) {
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o != null) max = Math.max(max, o.optInt("id"));
            }
        }
        return max + 1;
    }

    /** Whether the array (e.g. a list of user ids) holds the number. */
    public static boolean contains(JSONArray array, int value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optInt(i, Integer.MIN_VALUE) == value) return true;
        }
        return false;
    }

    /** The user signed in with the request's auth_token, or null. */
    public JSONObject userOf(Request request) {
        String token = request.param("auth_token");
        return token.length() == 0 ? null : find("users", "token", token);
    }

    /** The name of the user with this id, "" when there is none. */
    public String userName(int id) {
        JSONObject u = find("users", "id", id);
        return u == null ? "" : u.optString("name");
    }

    /** Answers one request of a signed-in user. */
    public interface UserHandler {
        Reply handle(Request request, JSONObject user) throws Exception;
    }

    /** route() for requests that need a signed-in user; without one the reply is error("Нет авторизации"). */
    public void routeSignedIn(String method, String path, UserHandler handler) {
        route(method, path, req -> {
            JSONObject user = userOf(req);
            return user == null ? error("Нет авторизации") : handler.handle(req, user);
        });
    }

    // ---- requests and replies ----

    /** A request as the handlers see it. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();
        public final byte[] body;
        public final StubServer server;

        Request(StubServer server, String method, String path, String query, String contentType, byte[] body) {
            this.server = server;
            this.method = method;
            this.path = path;
            this.body = body;
            parseUrlEncoded(query);
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
            } else if (contentType != null && contentType.startsWith("multipart/form-data")) {
                parseMultipart(contentType.substring(contentType.indexOf("boundary=") + 9));
            }
        }

        /** A parameter of the query or the form ("" when missing). */
        public String param(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }

        public int intParam(String name, int def) {
            try {
                return Integer.parseInt(param(name).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        private void parseUrlEncoded(String text) {
            if (text == null || text.isEmpty()) return;
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }

        // Fields go to params (as sent), files (parts with a filename) to files.
        private void parseMultipart(String boundary) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split("--" + boundary)) {
                int headEnd = part.indexOf("\r\n\r\n");
                if (headEnd < 0) continue;
                String head = part.substring(0, headEnd);
                String content = part.substring(headEnd + 4);
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                String name = headerValue(head, "name");
                if (name == null) continue;
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                if (headerValue(head, "filename") != null) files.put(name, bytes);
                else params.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }

        private static String headerValue(String head, String key) {
            int i = head.indexOf(" " + key + "=\"");
            if (i < 0) i = head.indexOf(";" + key + "=\"");
            if (i < 0) return null;
            int start = i + key.length() + 3;
            return head.substring(start, head.indexOf('"', start));
        }
    }

    /** A reply: status, content type and body. */
    public static class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Reply(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }
    }

    public static Reply json(Object jsonObjectOrArray) {
        return new Reply(200, "application/json; charset=utf-8", jsonObjectOrArray.toString());
    }

    /** {"status":"true"}: a request done. */
    public static Reply ok() throws org.json.JSONException {
        return json(new JSONObject().put("status", "true"));
    }

    /** {"status":"false","error":text}: a request refused, with the text to show. */
    public static Reply error(String text) throws org.json.JSONException {
        return json(new JSONObject().put("status", "false").put("error", text));
    }

    public static Reply html(String text) {
        return new Reply(200, "text/html; charset=utf-8", text);
    }

    public static Reply status(int code, String text) {
        return new Reply(code, "text/plain; charset=utf-8", text);
    }

    private List<Handler> findHandlers(String method, String path) {
        List<Handler> h = routes.get(method + " " + path);
        if (h == null) h = routes.get("* " + path);
        if (h != null) return h;
        // else the longest "<prefix>*" path that matches
        List<Handler> best = new ArrayList<>();
        int bestLength = -1;
        for (Map.Entry<String, List<Handler>> e : routes.entrySet()) {
            String m = e.getKey().substring(0, e.getKey().indexOf(' '));
            String p = e.getKey().substring(e.getKey().indexOf(' ') + 1);
            if (p.endsWith("*") && path.startsWith(p.substring(0, p.length() - 1))
                    && (m.equals(method) || m.equals("*")) && p.length() > bestLength) {
                best = e.getValue();
                bestLength = p.length();
            }
        }
        return best;
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = readAll(ex.getRequestBody());
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Request req = new Request(this, method, path, ex.getRequestURI().getRawQuery(),
                    ex.getRequestHeaders().getFirst("Content-Type"), body);
            reply = null;
            for (Handler h : findHandlers(method, path)) {
                reply = h.handle(req);
                if (reply != null) break;
            }
            if (reply == null) reply = status(404, "no such request: " + method + " " + path);
        } catch (Exception e) {
            reply = status(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
