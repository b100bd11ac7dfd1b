package helpers;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import ru.talvovan.app_288000005793.BaseActivity;

/**
 * Asks for one line of text; on OK the validator grades it and the grade goes to the callback.
 * Cancel reports nothing.
 */
public class DialogHelper {

    public interface Validator {
        int validate(String text);
    }

    public interface ResultCallback {
        void onResult(int resultCode);
    }

    public static void show(BaseActivity activity, final Validator validator, final ResultCallback callback) {
        final EditText input = new EditText(activity);
        new AlertDialog.Builder(activity)
                .setTitle("Введите код")
                .setView(input)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onResult(validator.validate(input.getText().toString()));
                    }
                })
                .setNegativeButton("Отмена", null)
                .show();
    }
}
