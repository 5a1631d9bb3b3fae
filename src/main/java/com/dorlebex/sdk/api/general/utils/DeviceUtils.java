package com.dorlebex.sdk.api.general.utils;

import android.content.Context;
import android.graphics.Point;
import android.telephony.TelephonyManager;

public class DeviceUtils {
    public static Point getScreenSize(Context context) {
        return DeviceInfo.getScreenSize(context, false);
    }

    /** The advertising id; no provider of it is in this build, so it is empty. */
    public static String getAdvertisingId(Context context) {
        return "";
    }

    public static String getDeviceType(Context context) {
        // A smallest width of 600 dp or more counts as a tablet.
        return ScreenUtils.isTablet(context) ? "tablet" : "phone";
    }

    public static String getOperatorName(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Empty when the device has no telephony service.
        return manager == null ? "" : manager.getNetworkOperatorName();
    }

    /** The screen width (or height) in pixels. */
    public static int getScreenDimension(Context context, boolean width) {
        Point size = getScreenSize(context);
        // Follows the current orientation, so width and height swap on rotation.
        return width ? size.x : size.y;
    }

    public static float dpToPx(float dp) {
        // Uses the system display density, not that of any context.
        return ScreenUtils.convertDpToPixels(dp);
    }
}
