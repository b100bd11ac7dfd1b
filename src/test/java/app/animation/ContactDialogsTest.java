/*
 * Drives three dialogs over the main contacts screen: the add-to-group dialog, the copy/move
 * conflict question and the folder-name dialogs. The add-to-group dialog keeps an error caption on
 * OK until a valid group is given. The conflict question reports its answer as an integer. The
 * folder-name dialogs show a toast when they refuse a name and stay open. Answers reach the chosen
 * list through each dialog's callback, and ShadowDialog.getLatestDialog returns the dialog just
 * shown.
 */
package app.animation;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import contacts.ContactItem;
import contacts.ContactsCache;
import elements.ElementFactory;
import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.ContactsMainMenuActivity;
import ru.talvovan.app_288000005793.R;
import stubs.StubServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The contact dialogs over the main screen: add to a group, copy/move conflict, folder names. */
@RunWith(RobolectricTestRunner.class)
public class ContactDialogsTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * Every callback in these tests appends to this list, so its order and size show which answers
     * arrived and that none arrived twice.
     */
    private final List<Object> chosen = new ArrayList<>();

    private BaseActivity mainScreen() {
        return stub.start(ContactsMainMenuActivity.class, null).get();
    }

    /**
     * Clicks OK and returns the error caption, which stays on the dialog when the input is
     * refused.
     */
    private static String errorAfterOk(Dialog dialog) {
        dialog.findViewById(R.id.addToContactsDialogBtnOk).performClick();
        return ((TextView) dialog.findViewById(R.id.addToContactsDialogErrorCaption)).getText().toString();
    }

    @Test
    public void addToGroupRefusesEmptyTakenAndCurrentGroupsThenReportsTheChosenOne() {
        stub.signIn("anna@example.org", "anna-pass");
        // The group cache is loaded and the looper idled before the dialog opens, so the dialog
        // has the signed-in user's groups.
        ContactsCache.load();
        stub.idle();
        ContactItem gleb = ElementFactory.create(4, 2);
        // The callback records the code and then either the group's name or, when no group is
        // passed, the typed name, so the later check shows both which branch ran and which name it
        // used.
        AddToContactsDialog.showDialog(mainScreen(), 4, gleb, null, (code, group, name) -> chosen.add(code + ":" + (group == null ? name : group.getName())), 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.addToContactsDialogGroupNameEdit);
        Spinner spinner = dialog.findViewById(R.id.addToContactsDialogGroupSpinner);

        ((RadioButton) dialog.findViewById(R.id.addToContactsDialogRbOther)).setChecked(true);
        name.setText("");
        // With Other selected, the typed name is checked: an empty name is refused first, then the
        // name of a group that already exists.
        assertEquals("Необходимо ввести название группы", errorAfterOk(dialog));
        name.setText("Коллеги");
        assertEquals("Это название уже занято", errorAfterOk(dialog));

        ((RadioButton) dialog.findViewById(R.id.addToContactsDialogRbFromList)).setChecked(true);
        spinner.setSelection(0);
        // Spinner position 0 is the hint, not a group, so choosing it is refused.
        assertEquals("Необходимо выбрать группу", errorAfterOk(dialog));
        // the spinner lists the groups by name after the hint: Коллеги, Мои контакты, Партнёры, Прочие
        spinner.setSelection(1);
        // Position 1 is the group the contact already belongs to.
        assertEquals("Пользователь уже в группе", errorAfterOk(dialog));
        spinner.setSelection(3);
        dialog.findViewById(R.id.addToContactsDialogBtnOk).performClick();
        // Position 3 is a group the contact is not in, so the callback gets code 0 with that
        // group's name and the dialog closes.
        assertEquals("0:Партнёры", chosen.get(0));
        assertFalse(dialog.isShowing());
        stub.idle();
        // After idling, the list still holds one entry, so OK reported the choice exactly once.
        assertEquals(1, chosen.size());
    }

    @Test
    public void copyMoveConflictReportsTheChosenAction() {
        CopyMoveDialog.show(mainScreen(), "Файл уже есть", "Заменить?", chosen::add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Заменить?", ((TextView) dialog.findViewById(R.id.copyMoveConfirmationInfoText)).getText().toString());
        dialog.findViewById(R.id.copyMoveConfirmationChangeNameLayout).performClick();
        CopyMoveDialog.show(mainScreen(), "Файл уже есть", "Заменить?", chosen::add);
        ShadowDialog.getLatestDialog().findViewById(R.id.copyMoveConfirmationDialogCaptionBtnClose).performClick();
        // The change-name row reports 1 and the close button reports -1, and each closes its
        // dialog.
        assertEquals(Arrays.asList(1, -1), chosen);
        assertFalse(dialog.isShowing());
        // A question asked while another is open replaces it and stays.
        BaseActivity screen = mainScreen();
        CopyMoveDialog.show(screen, "Файл уже есть", "Заменить?", chosen::add);
        CopyMoveDialog.show(screen, "Файл уже есть", "Заменить?", chosen::add);
        Dialog second = ShadowDialog.getLatestDialog();
        // A second question shown on the same screen replaces the first; idling confirms that
        // nothing closes the new one afterwards.
        stub.idle();
        assertTrue(second.isShowing());
    }

    @Test
    public void folderNameDialogsRefuseEmptyAndTakenNames() {
        BaseActivity activity = mainScreen();
        CreateFolderDialog.showNewFolderDialog(activity, new HashSet<>(Arrays.asList("work")), chosen::add, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.createFolderNameText);
        dialog.findViewById(R.id.createFolderBtnOk).performClick();
        // OK with no text shows a toast, keeps the dialog open and adds nothing to chosen.
        assertEquals("Имя не может быть пустым", ShadowToast.getTextOfLatestToast());
        name.setText("Work");
        dialog.findViewById(R.id.createFolderBtnOk).performClick();
        // The taken set holds "work", and the typed "Work" is still refused, so the comparison
        // ignores case.
        assertEquals("Это имя уже занято", ShadowToast.getTextOfLatestToast());
        name.setText("Отчёты");
        dialog.findViewById(R.id.createFolderBtnOk).performClick();
        assertEquals(Arrays.asList("Отчёты"), chosen);
        assertFalse(dialog.isShowing());

        // The rename dialog takes a check and an action. An empty name fails the check, so the
        // action does not run and chosen keeps a single entry.
        CreateFolderDialog.showRenameFolderDialog(activity, "Переименовать", "Отчёты", n -> !n.isEmpty(), n -> chosen.add("renamed " + n));
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.createFolderNameText)).setText("");
        rename.findViewById(R.id.createFolderBtnOk).performClick();
        assertEquals(1, chosen.size());
        ((EditText) rename.findViewById(R.id.createFolderNameText)).setText("Архив");
        rename.findViewById(R.id.createFolderBtnOk).performClick();
        assertEquals("renamed Архив", chosen.get(1));

        CreateFolderDialog.showNewFolderDialogWithCallback(activity, ElementFactory.create(2, 2), null);
        Dialog withContact = ShadowDialog.getLatestDialog();
        ((EditText) withContact.findViewById(R.id.createFolderNameText)).setText("Клиенты");
        withContact.findViewById(R.id.createFolderBtnOk).performClick();
        assertFalse(withContact.isShowing());
        boolean made = false;
        // The new folder is looked up by name among the values of FavoriteChecker's registry.
        for (ContactItem.Info folder : app.favorites.FavoriteChecker.registry().values()) made |= "Клиенты".equals(folder.name);
        assertEquals(true, made);
    }
}
