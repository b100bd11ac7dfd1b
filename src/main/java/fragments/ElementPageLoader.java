package fragments;

import org.json.JSONObject;

import app.animation.BackgroundTask;
import app.animation.Log;
import app.animation.ServiceRequests;
import contacts.ContactItem;

/** Asks the server for one page of an element (its info, feed or messages) in the background. */
abstract class ElementPageLoader extends BackgroundTask {

    private final String path;
    private JSONObject reply;
    private String error;

    /** path: the request under the base URL, e.g. "element/info". */
    ElementPageLoader(String path, ContactItem element) {
        this.path = path + "?kind=" + element.getKind() + "&id=" + element.getId();
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            reply = ServiceRequests.call(path, null);
        } catch (Exception e) {
            error = e.getMessage();
            Log.warnException("ELEMENT_PAGE", path + " failed", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        onLoaded(reply, error);
    }

    /** The server's reply, or null and the error's text. */
    abstract void onLoaded(JSONObject reply, String error);
}
