package core;

import android.os.Handler;

/**
 * The result of a PendingContactAction, sent as message 15 to the handler that started it.
 * failureCode is 0 on success, otherwise the server's error code (or -1 when it gave none).
 */
public class ContactEvent {

    public final PendingContactAction action;
    public final int failureCode;
    private final Handler handler;

    public ContactEvent(PendingContactAction action, int failureCode, Handler handler) {
        this.action = action;
        this.failureCode = failureCode;
        this.handler = handler;
    }

    /** The handler the action was started with; the result is meant for it. */
    public Handler getHandlerId() {
        return handler;
    }
}
