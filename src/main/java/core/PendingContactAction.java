package core;

/**
 * A contact operation that was sent to the server and whose result is still to come. The result
 * arrives as a ContactEvent (message 15) that names this action, so a screen that kept the action
 * can tell its own results from others: the action equals the event that reports on it.
 */
public class PendingContactAction {

    @Override
    public boolean equals(Object o) {
        if (o instanceof ContactEvent) return ((ContactEvent) o).action == this;
        return o == this;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
