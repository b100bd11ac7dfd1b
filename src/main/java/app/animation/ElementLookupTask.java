/*
 * Runs an element lookup off the UI thread and delivers the outcome on the UI thread.
 * doInBackground builds the request URL, checks the HTTP status, and hands the body to
 * parseLookupResponse. That parser stores talvovan_id in a field as a side effect. The id is then
 * turned into a slot and minitel position for ElementFactory. The fields error, element and
 * talvovanId are written during the background work and read in onPostExecute, where an empty
 * error string means success.
 */
package app.animation;

import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import contacts.ContactItem;
import elements.ElementFactory;
import logging.Logger;
import strings.StringUtils;
import ru.talvovan.app_288000005793.BaseActivity;

/**
 * Looks up an element by sending a GET to the stored base URL plus postfix. The JSON reply must
 * carry a talvovan_id, which is parsed into a slot and minitel position. The result goes to the
 * listener if there is one; otherwise it shows a toast or opens the element.
 */
public class ElementLookupTask extends BackgroundTask {

    /**
     * The listener gets the error text, which is empty on success, and the element. onPostExecute
     * ignores the boolean it returns.
     */
    public interface ResultListener {
        boolean onResult(String error, ContactItem element);
    }

    private BaseActivity activity;
    private String postfix;
    private ResultListener listener;
    /**
     * Empty means success; each failure step sets a message here and returns early, so the later
     * steps never run.
     */
    private String error = "";
    private ContactItem element;
    private String talvovanId = "";

    /**
     * With no listener, onPostExecute handles the outcome itself by showing a toast or opening the
     * element.
     */
    public ElementLookupTask(BaseActivity activity, String postfix) {
        this.activity = activity;
        this.postfix = postfix;
        this.listener = null;
    }

    public ElementLookupTask(BaseActivity activity, String postfix, ResultListener listener) {
        this.activity = activity;
        this.postfix = postfix;
        this.listener = listener;
    }

    @Override
    public boolean isActivityValid() {
        // Checked in onPostExecute before any toast or navigation, because the activity may have
        // gone away while the request ran.
        return BaseActivity.isActivityAlive(this.activity);
    }

    @Override
    protected Void doInBackground(Void... params) {
        String base = SettingsStore.getBaseUrl();
        // No request is made without a base URL, so element stays null and only error reports the
        // problem.
        if (base.length() == 0) {
            error = "no base url in DB";
        }
        else {
            // The postfix is appended as is to the normalized base URL.
            String url = Logger.normalizeBaseUrl(base) + postfix;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                ConnectionConfigurer.configure(conn);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("charset", "utf-8");
                conn.setUseCaches(false);
                // getResponseCode sends the request. Any status other than exactly 200, including
                // other 2xx codes, is a failure, and its error body is logged.
                int responseCode = conn.getResponseCode();
                if (responseCode != 200) {
                    error = "Неправильный код ответа = " + responseCode;
                    Log.warn("BIRT", String.format("responseCode error=%s url=%s for %s", error, url, postfix));
                    Log.logErrorResponse(conn);
                    return null;
                }

                // Cleared before parsing, because parseLookupResponse sets talvovan_id as a side effect
                // and an empty value means none was found.
                talvovanId = "";

                String responseText = StringUtils.readStream(conn.getInputStream());
                error = parseLookupResponse(responseText);
                if (error.length() > 0) {
                    Log.warn("BIRT", String.format("error_from_server=%s url=%s for %s", error, url, postfix));
                    return null;
                }
                // A reply with no error can still lack talvovan_id, and that counts as a failure.
                if (talvovanId.length() == 0) {
                    error = "no talvovan_id in response " + responseText;
                    Log.warn("BIRT", String.format("error url=%s for %s error_text=%s ", url, postfix, error));
                    return null;
                }

                // A negative slot or minitel is treated as an id that could not be used, so no
                // element is created.
                Logger.ElementPosition ep = ContactItem.parsePosition(talvovanId);
                if (ep.minitel < 0 || ep.slot < 0) {
                    error = "wrong minitel " + talvovanId;
                    Log.warn("BIRT", String.format("error=%s url=%s for %s", error, url, postfix));
                    return null;
                }
                element = ElementFactory.create(ep.slot, ep.minitel);
            } catch (Exception e) {
                Log.exception(e);
                Log.warnException("BIRT", String.format("exception url=%s for %s", url, postfix), e);
                error = "Ошибка отправки" + StringUtils.withDetails(" - не удалось сделать запрос на сервер");
            }
        }

        return null;
    }

    // Returns the error text from the response, or "" on success (also stores talvovan_id)
    public String parseLookupResponse(String response) {
        String error = "";
        try {
            // Malformed JSON is caught below and reported as a format error rather than thrown.
            JSONObject obj = new JSONObject(response);
            String status = JsonUtils.getString(obj, "status", "");
            error = JsonUtils.getString(obj, "error", "");
            if (error.length() > 0) {
                return error;
            }
            else if (status.length() > 0 && status.toLowerCase().equals("false")) {
                return error.length() > 0 ? error : "unknown error";
            }
            JsonUtils.getString(obj, "result", "");
            JsonUtils.getString(obj, "name", "");
            talvovanId = JsonUtils.getString(obj, "talvovan_id", "");
            JsonUtils.getString(obj, "talvovan_uniqname", "");
        } catch (Exception e) {
            Log.exception(e);
            Log.warnException("BIRT", "error parseResponse()=" + response, e);
            error = "Неправильный формат ответа";
        }
        return error;
    }

    @Override
    protected void onPreExecute() {
        // Clears the results before doInBackground runs, so onPostExecute only sees values set by
        // this run.
        error = "";
        talvovanId = "";
        element = null;
    }

    @Override
    protected void onPostExecute(Void dummy) {

        // When a listener is present, every outcome goes to it and no toast is shown.
        if (this.listener != null) {
            this.listener.onResult(error, element);
        }
        else {
            // An error takes priority. After that, a missing activity is only logged, while a null
            // element with a live activity shows the not-found toast.
            if (error.length() > 0) {
                Log.warn("BIRT", String.format("error %s postfix=%s", error, postfix));
                if (isActivityValid()) {
                    Toast.makeText(activity, "Не удалось определить элемент", Toast.LENGTH_LONG).show();
                }
            }
            else if (!isActivityValid() || element == null) {
                if (!isActivityValid()) {
                    Log.warn("BIRT", "!!! no activity postfix=" + postfix);
                }
                else {
                    Log.warn("BIRT", "!!! no element postfix=" + postfix);
                    if (isActivityValid()) {
                        Toast.makeText(activity, "Элемент не найден", Toast.LENGTH_LONG).show();
                    }
                }
            }
            else {
                // Navigation happens only when there is no error, the activity is alive and an
                // element was created.
                BaseActivity.openElement(activity, element.getId(), element.getKind());
            }
        }
    }
}
