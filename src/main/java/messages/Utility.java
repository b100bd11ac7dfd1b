package messages;

import logging.Logger;

/**
 * Warnings about calls that reach a screen before its controller exists.
 */
public class Utility {

    public static void warn(String controllerName, String method) {
        Logger.logNullReference(controllerName, method);
    }
}
