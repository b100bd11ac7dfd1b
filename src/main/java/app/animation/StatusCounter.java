package app.animation;

/**
 * The state of an app update: -1 while none is known (nothing in this build reports one), else
 * the step it has reached.
 */
public class StatusCounter {

    private static volatile int updateStatus = -1;

    public static int getUpdateStatus() {
        return updateStatus;
    }
}
