package utils;

import android.os.Handler;
import android.widget.Toast;

import app.animation.CreateFolderDialog;
import contacts.ContactItem;
import contacts.ContactOperations;
import contacts.ContactsCache;
import ru.talvovan.app_288000005793.BaseActivity;

/**
 * Asks for a contact group's new name in the rename popup and sends it to the server. An empty
 * name, or the name of another group, is refused and the popup stays open. The outcome goes to
 * handler as message 15 (none when it is null).
 */
public class GroupRenameDialog {

    public static void show(final BaseActivity activity, final ContactItem group, final Handler handler) {
        CreateFolderDialog.showRenameFolderDialog(activity, "Переименовать группу", group.getName(), new CreateFolderDialog.NameValidator() {
            @Override
            public boolean isValid(String name) {
                if (name.trim().length() == 0) {
                    Toast.makeText(activity, "Имя не может быть пустым", Toast.LENGTH_LONG).show();
                    return false;
                }
                for (ContactItem other : new ContactsCache().getItems()) {
                    if (!other.equals(group) && name.trim().equals(other.getName())) {
                        Toast.makeText(activity, "Это название уже занято", Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
                return true;
            }
        }, new CreateFolderDialog.NameValidator() {
            @Override
            public boolean isValid(String name) {
                ContactOperations.renameGroup(group, name, handler, null);
                return true;
            }
        });
    }
}
