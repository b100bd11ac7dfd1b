package core;

/**
 * What the app knows of its link with the server: the server's clock, learnt at sign-in, so
 * request tokens carry the server's time even when the device clock is off.
 */
public class NetworkState {

    private static long serverTimeOffset = 0;

    // the server's time in Unix seconds, as seen at sign-in
    public static void setServerTime(long serverSeconds) {
        serverTimeOffset = serverSeconds - System.currentTimeMillis() / 1000;
    }

    public static int currentTime() {
        return (int) (System.currentTimeMillis() / 1000 + serverTimeOffset);
    }
}
