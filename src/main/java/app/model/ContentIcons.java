package app.model;

import android.graphics.drawable.Drawable;

import app.animation.ResourceUtils;
import app.forums.UnreadCounter;
import contacts.ContactItem;

/**
 * The small status icon of an element's content: a "new content" mark while it has unread
 * messages, else nothing (an empty drawable).
 */
public class ContentIcons {
    public static Drawable getIcon(ContactItem element, boolean inverted) {
        if (element == null || UnreadCounter.getUnread(element) <= 0) {
            return ResourceUtils.getDrawable("@drawable;vmg_empty");
        }
        return ResourceUtils.getDrawable(inverted ? "@drawable;vmg_content_unread_inverted" : "@drawable;vmg_content_unread");
    }
}
