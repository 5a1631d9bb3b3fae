package com.dorlebex.sdk.api.general.utils;

/**
 * Debug switch of the library: debug log lines and web contents debugging.
 */
public class SdkDebug {
    /**
     * Off by default; true turns on the debug output.
     */
    public static boolean enabled = false;
}
