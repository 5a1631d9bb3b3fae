package com.cleversolutions.adapters.dorlebex;

/**
 * The dialogs' log; see DorlebexLogger.
 */
public final class SdkLog {
    public static void error(String tag, String message) {
        // Always logged, whatever the debug setting.
        DorlebexLogger.logError(tag, message);
    }
}
