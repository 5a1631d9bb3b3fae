// Stand-in for the IronSource SDK (not the real SDK): only what the adapters call, written from their calls.
package com.ironsource.mediationsdk.utils;

public class IronSourceUtils {
    /**
     * Fixed here; IronSource returns the version of its own SDK.
     */
    public static String getSDKVersion() {
        return "7.3.0";
    }
}
