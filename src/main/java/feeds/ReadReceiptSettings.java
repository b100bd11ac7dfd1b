package feeds;

import app.animation.PreferenceStore;
import contacts.ContactItem;

/**
 * Whether the reading of an element's feed is tracked message by message (each message is marked
 * read on its own). A setting of this device, kept in the preferences ("read_tracking", by element key).
 */
public class ReadReceiptSettings {

    private static final String SECTION = "read_tracking";

    public static boolean isTrackingReads(ContactItem element) {
        return element != null && isTrackingReads(element.getKind(), element.getId());
    }

    public static boolean isTrackingReads(int kind, int id) {
        return PreferenceStore.getBoolean(SECTION, ContactItem.makeKey(kind, id), false, true);
    }

    public static void setTrackingReads(ContactItem element, boolean enabled) {
        if (element != null) {
            PreferenceStore.putBoolean(SECTION, ContactItem.toKey(element), enabled, true);
        }
    }
}
