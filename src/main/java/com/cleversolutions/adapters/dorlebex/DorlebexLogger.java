package com.cleversolutions.adapters.dorlebex;

import android.util.Log;

import com.dorlebex.sdk.api.general.utils.SdkDebug;

/**
 * Log of the Dorlebex library: errors always, debug lines only while SdkDebug is enabled.
 */
public final class DorlebexLogger {
    private static final String TAG = "Dorlebex";

    public static void logDebug(String message) {
        logDebug(TAG, message);
    }

    public static void logDebug(String tag, String message) {
        // Checked on every call, so toggling SdkDebug takes effect at once.
        if (SdkDebug.enabled) {
            Log.d(tag, message);
        }
    }

    public static void logError(String message) {
        logError(TAG, message);
    }

    public static void logError(String tag, String message) {
        // Errors are logged whatever the debug setting.
        Log.e(tag, message);
    }
}
