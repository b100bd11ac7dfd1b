/*
 * Same as ShowKeyboardListener but posts ShowKeyboardRunnableRename. showRenameFolderDialog uses
 * it, so the keyboard opens on the prefilled name field 300 ms after the popup shows.
 */
package app.animation;

import android.content.DialogInterface;
import android.widget.EditText;

import ru.talvovan.app_288000005793.BaseActivity;

class ShowKeyboardListenerRename implements DialogInterface.OnShowListener {

    final EditText text;
    final BaseActivity activity;

    ShowKeyboardListenerRename(EditText text, BaseActivity activity)
    {

        this.text = text;
        this.activity = activity;
    }

    @Override
    public void onShow(DialogInterface dialog) {

        this.text.postDelayed(new ShowKeyboardRunnableRename(this), 300L);
    }

}
