/*
 * Delayed task posted by ShowKeyboardListenerRename. When it runs, it reads that listener's
 * activity and text field and asks BaseActivity to show the keyboard.
 */
package app.animation;

import ru.talvovan.app_288000005793.BaseActivity;

class ShowKeyboardRunnableRename implements Runnable {

    final ShowKeyboardListenerRename listener;

    ShowKeyboardRunnableRename(ShowKeyboardListenerRename listener) {

        this.listener = listener;
    }

    public void run()
    {
        BaseActivity.showKeyboard(this.listener.activity, this.listener.text);
    }
}
