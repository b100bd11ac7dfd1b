package app.animation;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

import ru.talvovan.app_288000005793.BaseActivity;

/**
 * Touches of a text with links: each tap, or press held as long as a long click, is handed to a
 * callback with where it was (on screen and in the view), the view and its text; the callback
 * finds the link under it.
 */
public class LinkTouchMethod extends LinkMovementMethod {

    public interface Callback {
        void onTouch(TouchData data, boolean fromLongClick);
    }

    public static class TouchData {
        public float screenX, screenY;
        public float x, y;
        public TextView view;
        public Spannable text;
    }

    private final Callback callback;
    private long downTime = 0;

    private LinkTouchMethod(Callback callback) {
        this.callback = callback;
    }

    public static MovementMethod create(BaseActivity activity, Callback callback) {
        return new LinkTouchMethod(callback);
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downTime = event.getEventTime();
                return true;
            case MotionEvent.ACTION_UP:
                TouchData data = new TouchData();
                data.screenX = event.getRawX();
                data.screenY = event.getRawY();
                data.x = event.getX();
                data.y = event.getY();
                data.view = widget;
                data.text = buffer;
                callback.onTouch(data, event.getEventTime() - downTime >= ViewConfiguration.getLongPressTimeout());
                return true;
            default:
                return super.onTouchEvent(widget, buffer, event);
        }
    }
}
