package app.animation;

import java.net.HttpURLConnection;

/**
 * Common settings of every connection the app opens to the server: its time limits.
 */
public class ConnectionConfigurer {

    public static void configure(HttpURLConnection connection) {
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
    }
}
