package utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * Dialogs showing a view of their own. The view is set when the dialog is first shown, so the
 * caller can still ask for window features (e.g. no title) after creating it.
 */
public class DialogFactory {

    public static Dialog createDialog(Context context, final View content) {
        return new Dialog(context) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(content);
            }
        };
    }

    public static Dialog create(Context context, View content) {
        return createDialog(context, content);
    }
}
