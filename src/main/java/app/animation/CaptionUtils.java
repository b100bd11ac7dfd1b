package app.animation;

import contacts.ContactItem;

/** The caption an element is shown under in a screen's bar. */
public class CaptionUtils {

    public static String getCaption(ContactItem element) {
        return element == null ? "" : ContactNames.getDisplayName(element);
    }
}
