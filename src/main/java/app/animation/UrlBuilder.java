package app.animation;

/** Builds URLs from a base and path segments. */
public class UrlBuilder {

    /** A base URL and the segments appended so far. */
    public static class Builder {
        private String base = "";
        private final StringBuilder path = new StringBuilder();

        public Builder setBase(String base) {
            this.base = base == null ? "" : base;
            return this;
        }

        /** Adds one segment (URL-encoded) to the path. */
        public Builder append(String segment) {
            try {
                path.append('/').append(java.net.URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
            } catch (java.io.UnsupportedEncodingException e) {
                path.append('/').append(segment);
            }
            return this;
        }

        /** The builder's URL: its base followed by its segments. */
        public static String toUrl(Builder builder) {
            String base = builder.base.endsWith("/") ? builder.base.substring(0, builder.base.length() - 1) : builder.base;
            return base + builder.path;
        }
    }
}
