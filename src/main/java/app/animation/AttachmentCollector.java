package app.animation;

import java.util.LinkedHashMap;

/**
 * Collects the attached images of a text and writes them as the leading block
 * "[attachments][img]url[/img]...[/attachments]" (one entry per key).
 */
public class AttachmentCollector {

    private final LinkedHashMap<String, String> items = new LinkedHashMap<>();

    public static AttachmentCollector create() {
        return new AttachmentCollector();
    }

    public void add(String key, String url) {
        items.put(key, url);
    }

    public boolean hasItems() {
        return !items.isEmpty();
    }

    public String build() {
        StringBuilder sb = new StringBuilder("[attachments]");
        for (String url : items.values()) {
            sb.append("[img]").append(url).append("[/img]");
        }
        return sb.append("[/attachments]").toString();
    }
}
