package app.animation;

/**
 * Turns a link given by the server (a file's info page, possibly a server path such as
 * "/files/info/12") into a full address on the configured server.
 */
public class LinkResolver {
    public static String resolve(String url) {
        if (url == null || url.length() == 0) return url;
        return ServerConfig.toAbsoluteUrl(url);
    }
}
