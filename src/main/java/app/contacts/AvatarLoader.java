package app.contacts;

import android.graphics.drawable.Drawable;

import app.animation.ResourceUtils;
import app.model.Folder;

/**
 * Avatars and icons of list rows.
 */
public class AvatarLoader {
    /** A user's photo: the image named by the user, or (useDefault) the placeholder when it has none. */
    public static Drawable getAvatar(BlacklistUserItem user, boolean useDefault) {
        return contacts.ContactItem.loadAvatar(user.getPhotoKey(), true, useDefault, null, user.getPhotoName(), user.getPhotoUrl(),
                new logging.Logger.ElementPosition(user.getKind(), user.getId())).drawable;
    }

    /** A folder of services has the folder icon. */
    public static Drawable getIcon(Folder folder) {
        return ResourceUtils.getDrawable("@drawable;vmg_folder");
    }
}
