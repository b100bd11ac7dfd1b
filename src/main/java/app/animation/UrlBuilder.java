package app.animation;

import strings.StringUtils;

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
            path.append('/').append(StringUtils.encode(segment).replace("+", "%20"));
            return this;
        }

        /** The builder's URL: its base followed by its segments. */
        public static String toUrl(Builder builder) {
            String base = builder.base.endsWith("/") ? builder.base.substring(0, builder.base.length() - 1) : builder.base;
            return base + builder.path;
        }
    }
}
