/*
 * Static forwarders that send the banner's log lines to DorlebexLogger, which supplies the default
 * tag when none is given and gates the debug calls on SdkDebug.
 */
package com.cleversolutions.adapters.dorlebex;

/**
 * The banner's log; see DorlebexLogger.
 */
public final class AdapterLog {
    public static void debug(String message) {
        DorlebexLogger.logDebug(message);
    }

    public static void debug(String tag, String message) {
        DorlebexLogger.logDebug(tag, message);
    }

    public static void error(String message) {
        DorlebexLogger.logError(message);
    }

    public static void error(String tag, String message) {
        DorlebexLogger.logError(tag, message);
    }
}
