package strings;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Stack;

import logging.Logger;
import ru.talvovan.app_288000005793.ApplicationCustom;

/**
 * Text helpers: defaults for null text, number parsing with defaults, resource strings, URL
 * coding, dates and sizes, the saved page histories and the message markup.
 */
public class StringUtils {

    /** Reads a text piece by piece, each piece ending at a delimiter (or at the end). */
    public static class DelimitedReader {
        private final String text;
        private int pos;

        public DelimitedReader(String text) {
            this.text = text == null ? "" : text;
        }

        public boolean atEnd() {
            return pos >= text.length();
        }

        /** The text up to the delimiter (skipped), or the rest when it isn't there. */
        public String readUntil(String delimiter) {
            if (atEnd()) return "";
            int end = text.indexOf(delimiter, pos);
            String part;
            if (end < 0) {
                part = text.substring(pos);
                pos = text.length();
            } else {
                part = text.substring(pos, end);
                pos = end + delimiter.length();
            }
            return part;
        }

        public String readUntil(char delimiter) {
            return readUntil(String.valueOf(delimiter));
        }

        /** The next line. */
        public String next() {
            String line = readUntil("\n");
            return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
        }

        /** The next piece as an int; def when it is empty or not a number. */
        public int nextInt(String delimiter, int def) {
            return parseInt(readUntil(delimiter), def);
        }

        public int nextInt(char delimiter, int def) {
            return nextInt(String.valueOf(delimiter), def);
        }

        public String readRest() {
            String rest = atEnd() ? "" : text.substring(pos);
            pos = text.length();
            return rest;
        }

        /** Where the delimiter is in the text from the given index on, or -1. */
        public int indexOfFrom(String delimiter, int from) {
            return text.indexOf(delimiter, from);
        }
    }

    /** Bytes as lower-case hex digits. */
    public static class HexEncoder {
        public static String encode(byte[] bytes) {
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        }
    }

    // ---- defaults ----

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String orDefault(String s, String def) {
        return s == null ? def : s;
    }

    public static boolean equalsSafe(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    /** Trims the text and shortens it to max chars, ending it with the marker when cut. */
    public static String truncate(String s, String marker, int max) {
        s = trim(s);
        if (s.length() <= max) return s;
        return s.substring(0, Math.max(0, max - marker.length())) + marker;
    }

    /** Text without control characters and surrounding blanks. */
    public static String sanitize(String s) {
        if (s == null) return "";
        return s.replaceAll("[\\p{Cntrl}&&[^\r\n\t]]", "").trim();
    }

    /** Drops the text's old link spans; with links, marks its web addresses as links again. */
    public static void normalize(Editable editable, boolean links) {
        if (editable == null) return;
        for (URLSpan span : editable.getSpans(0, editable.length(), URLSpan.class)) editable.removeSpan(span);
        if (links) Linkify.addLinks(editable, Linkify.WEB_URLS);
    }

    /** The details of an error message (the text itself, shown after the message). */
    public static String withDetails(String details) {
        return details == null ? "" : details;
    }

    // ---- numbers ----

    public static int parseInt(String s, int def) {
        if (s == null) return def;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static long parseLongOr(String s, long def) {
        if (s == null) return def;
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static float parseFloat(String s, float def) {
        if (s == null) return def;
        try {
            return Float.parseFloat(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** "<first>:<second>" as a position; (-1, -1) when it doesn't parse. */
    public static Logger.ElementPosition parsePosition(String s) {
        return contacts.ContactItem.parsePosition(s);
    }

    /** A view's tag as an int. */
    public static int getTagInt(View v, int def) {
        Object tag = v == null ? null : v.getTag();
        if (tag instanceof Integer) return (Integer) tag;
        return tag == null ? def : parseInt(tag.toString(), def);
    }

    /** A counter for a badge: up to 99, then "99+". */
    public static String formatCount(int count) {
        return count > 99 ? "99+" : String.valueOf(count);
    }

    /** A file size in B, KB or MB. */
    public static String formatSize(long size) {
        if (size < 1024) return size + " B";
        if (size < 1024 * 1024) return String.format(Locale.US, "%.1f KB", size / 1024.0);
        return String.format(Locale.US, "%.1f MB", size / (1024.0 * 1024.0));
    }

    // ---- times (seconds since 1970 from the server, milliseconds in the app) ----

    private static String format(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    private static boolean isToday(long millis) {
        return format("yyyyMMdd", millis).equals(format("yyyyMMdd", System.currentTimeMillis()));
    }

    /** A time given in milliseconds as date and time. */
    public static String formatTime(long millis) {
        return format("dd.MM.yyyy HH:mm", millis);
    }

    /** A time in seconds: only the time when it is today, else the date and time. */
    public static String formatDate(long seconds) {
        return formatDate(seconds, true);
    }

    public static String formatDate(long seconds, boolean shortToday) {
        return formatDate(seconds, shortToday, true);
    }

    public static String formatDate(long seconds, boolean shortToday, boolean withTime) {
        long millis = seconds * 1000L;
        if (shortToday && isToday(millis)) return format("HH:mm", millis);
        return format(withTime ? "dd.MM.yyyy HH:mm" : "dd.MM.yyyy", millis);
    }

    /** The time of a quoted message (seconds); the quote's own time when it has one. */
    public static String formatQuoteTime(long messageTime, int quoteTime) {
        return formatDate(quoteTime > 0 ? quoteTime : messageTime, true);
    }

    // ---- resources ----

    private static Context app() {
        return ApplicationCustom.getAppContext();
    }

    public static String getString(Context ctx, int resId) {
        return (ctx == null ? app() : ctx).getString(resId);
    }

    public static String getResString(int resId) {
        return getString((Context) null, resId);
    }

    public static String getFragmentString(Fragment fragment, int resId) {
        return fragment.getString(resId);
    }

    // ---- account ----

    /** The signed-in user's id (0 when not signed in). */
    public static int getCurrentUserId() {
        return app.core.Session.getMyUserType();
    }

    /** Whether web pages get the token of the app's own sign-in (switch "alternative_auth"). */
    public static boolean isAlternativeAuth() {
        return config.FeatureFlags.isOn("alternative_auth", false);
    }

    /** The page the settings screen opens as "Мои данные": the signed-in user's own (0 none). */
    public static int getSpecialPageId() {
        return getCurrentUserId();
    }

    // ---- URLs and bytes ----

    public static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /** A whole URL with its unsafe characters (spaces, non-ASCII...) encoded; its structure stays. */
    public static String encodeUrl(String s) {
        return android.net.Uri.encode(s == null ? "" : s, ":/?#[]@!$&'()*+,;=%");
    }

    public static String decodeUrl(String s) {
        try {
            return URLDecoder.decode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** A URL without blanks around it, with "https://" when it has no scheme. */
    public static String normalizeUrl(String url) {
        url = trim(url);
        if (url.length() > 0 && !url.contains("://")) url = "https://" + url;
        return url;
    }

    public static String addUrlParam(String url, String name, String value) {
        return url + (url.contains("?") ? "&" : "?") + name + "=" + encode(value);
    }

    public static byte[] toBytes(String s) {
        return (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
    }

    /** The whole stream as UTF-8 text; the stream is closed. */
    public static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        try {
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } finally {
            in.close();
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    // ---- saved page histories ----

    /** Ints joined with ";". */
    public static String encodeHistory(Stack<Integer> stack) {
        StringBuilder sb = new StringBuilder();
        for (Integer i : stack) {
            if (sb.length() > 0) sb.append(';');
            sb.append(i);
        }
        return sb.toString();
    }

    public static Stack<Integer> decodeHistory(String s) {
        Stack<Integer> stack = new Stack<>();
        DelimitedReader r = new DelimitedReader(s);
        while (!r.atEnd()) {
            int v = parseInt(r.readUntil(";"), Integer.MIN_VALUE);
            if (v != Integer.MIN_VALUE) stack.push(v);
        }
        return stack;
    }

    /** Texts (URLs) one a line. */
    public static String joinHistory(Stack<String> stack) {
        StringBuilder sb = new StringBuilder();
        for (String s : stack) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(s);
        }
        return sb.toString();
    }

    public static Stack<String> parseHistory(String s) {
        Stack<String> stack = new Stack<>();
        DelimitedReader r = new DelimitedReader(s);
        while (!r.atEnd()) stack.push(r.readUntil("\n"));
        return stack;
    }

    // ---- message markup ----

    private static final String[][] STYLE_TAGS = {{"[b]", "[/b]"}, {"[i]", "[/i]"}, {"[u]", "[/u]"}, {"[s]", "[/s]"}};

    /**
     * Turns a message's markup into styled text: [b], [i], [u], [s], [url]link[/url] and
     * [url=link]text[/url]; [img]link[/img] is removed and its link added to images (when given).
     * The mentions and the highlighted text are shown bold / on a yellow ground.
     */
    public static CharSequence parseMarkup(String text, float fontSize, HashSet<String> mentions, int emojiWidth, int emojiHeight,
                                           ArrayList<String> images, String highlight, int maxLength, TextPaint paint, boolean links) {
        SpannableStringBuilder sb = new SpannableStringBuilder(text == null ? "" : text);
        int start;
        while ((start = indexOf(sb, "[img]", 0)) >= 0) {
            int end = indexOf(sb, "[/img]", start);
            if (end < 0) break;
            if (images != null) images.add(sb.subSequence(start + 5, end).toString());
            sb.delete(start, end + 6);
        }
        for (int t = 0; t < STYLE_TAGS.length; t++) {
            String open = STYLE_TAGS[t][0], close = STYLE_TAGS[t][1];
            int from = 0;
            while ((start = indexOf(sb, open, from)) >= 0) {
                int end = indexOf(sb, close, start + open.length());
                if (end < 0) break;
                sb.delete(end, end + close.length());
                sb.delete(start, start + open.length());
                end -= open.length();
                Object span = t == 0 ? new StyleSpan(Typeface.BOLD) : t == 1 ? new StyleSpan(Typeface.ITALIC)
                        : t == 2 ? new UnderlineSpan() : new StrikethroughSpan();
                sb.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                from = start;
            }
        }
        while ((start = indexOf(sb, "[url", 0)) >= 0) {
            int close = indexOf(sb, "]", start);
            int end = close < 0 ? -1 : indexOf(sb, "[/url]", close);
            if (end < 0) break;
            String target = close > start + 4 && sb.charAt(start + 4) == '=' ? sb.subSequence(start + 5, close).toString() : null;
            sb.delete(end, end + 6);
            sb.delete(start, close + 1);
            end -= close + 1 - start;
            if (target == null) target = sb.subSequence(start, end).toString();
            if (links) sb.setSpan(new URLSpan(target), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (mentions != null) {
            for (String m : mentions) markAll(sb, m, true);
        }
        if (highlight != null && highlight.length() > 0) markAll(sb, highlight, false);
        if (maxLength > 0 && sb.length() > maxLength) sb.delete(maxLength, sb.length());
        return sb;
    }

    private static int indexOf(CharSequence s, String what, int from) {
        return s.toString().indexOf(what, from);
    }

    /** Marks every place of the text (any case) bold, or on a yellow ground. */
    private static void markAll(SpannableStringBuilder sb, String what, boolean bold) {
        if (what == null || what.length() == 0) return;
        String lower = sb.toString().toLowerCase(Locale.ROOT);
        String w = what.toLowerCase(Locale.ROOT);
        for (int i = lower.indexOf(w); i >= 0; i = lower.indexOf(w, i + w.length())) {
            Object span = bold ? new StyleSpan(Typeface.BOLD) : new BackgroundColorSpan(Color.YELLOW);
            sb.setSpan(span, i, i + w.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
