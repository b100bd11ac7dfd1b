package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN element lookup: GET /el/<name> (an element's postfix, as ElementLookupTask sends it)
 * finds the element with that postfix among the data's "elements" and answers its name, its
 * talvovan_id "<kind>:<id>" and its unique name; an unknown postfix gets an "error".
 */
public class ElementRoutes implements StubServer.Routes {

    @Override
    public void register(StubServer server) {
        server.route("GET", "/el/*", req -> {
            String postfix = req.path.substring(1);
            JSONObject el = server.find("elements", "postfix", postfix);
            if (el == null) {
                return StubServer.json(new JSONObject().put("status", "false").put("error", "Элемент не найден: " + postfix));
            }
            return StubServer.json(new JSONObject()
                    .put("status", "true")
                    .put("result", "found")
                    .put("name", el.getString("name"))
                    .put("talvovan_id", el.getInt("kind") + ":" + el.getInt("id"))
                    .put("talvovan_uniqname", postfix.substring(postfix.indexOf('/') + 1)));
        });
    }
}
