package app.animation;

import java.io.InputStream;
import java.net.HttpURLConnection;

import strings.StringUtils;

/**
 * The app's log: one call per level, written to the platform log under the caller's tag.
 */
public class Log {

    public static void debug(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void warnException(String tag, String msg, Throwable e) {
        android.util.Log.w(tag, String.valueOf(msg), e);
    }

    public static void error(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg, Throwable e) {
        android.util.Log.e(tag, String.valueOf(msg), e);
    }

    /** An exception with no message of the caller's: logged with its stack trace. */
    public static void exception(Throwable e) {
        android.util.Log.e("EXCEPTION", String.valueOf(e), e);
    }

    /** A user or app event, logged under the tag "EVENT". */
    public static void event(String msg) {
        info("EVENT", msg);
    }

    /** Written whatever the level, e.g. the text of an error dialog. */
    public static void write(String tag, String msg) {
        android.util.Log.println(android.util.Log.ASSERT, tag, String.valueOf(msg));
    }

    /** Logs the code and the error body of a failed request. */
    public static void logErrorResponse(HttpURLConnection connection) {
        if (connection == null) return;
        try {
            int code = connection.getResponseCode();
            String body = "";
            InputStream in = connection.getErrorStream();
            if (in != null) {
                body = StringUtils.readStream(in);
            }
            warn("HTTP", String.format("%s -> %d %s", connection.getURL(), code, body));
        } catch (Exception e) {
            warnException("HTTP", "error reading response of " + connection.getURL(), e);
        }
    }

    public static void closeConnection(HttpURLConnection connection) {
        if (connection != null) connection.disconnect();
    }
}
