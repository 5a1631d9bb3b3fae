package com.dorlebex.sdk.api.general.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.WindowManager;

import java.util.TimeZone;
import java.util.UUID;

/**
 * Screen, app and connection facts of this device, as the pages receive them.
 */
public class DeviceInfo {
    /**
     * Made once, when the class first loads; a new process gives a new id.
     */
    private static final String SESSION_ID = UUID.randomUUID().toString();

    /** The size of the app's display area, without system decorations. */
    public static Point getDisplaySize(Context context) {
        return getScreenSize(context, false);
    }

    /** The screen size in pixels; the real size includes system decorations. */
    public static Point getScreenSize(Context context, boolean realSize) {
        Point size = new Point();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (realSize) {
            // getRealSize counts the status and navigation bars; getSize leaves them out.
            windowManager.getDefaultDisplay().getRealSize(size);
        } else {
            windowManager.getDefaultDisplay().getSize(size);
        }
        return size;
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Empty when the package info cannot be read.
            return "";
        }
    }

    public static long getAppVersionCode(Context context) {
        try {
            // 0 when the package info cannot be read; the long code also carries the major version
            // in its upper 32 bits.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) {
            return 0;
        }
    }

    /** "wifi", "mobile" (or another type name) for the active connection, "none" without one. */
    public static String getConnectionType(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Type names such as WIFI or MOBILE become "wifi" or "mobile".
        return info == null ? "none" : info.getTypeName().toLowerCase();
    }

    /** The subtype of the active connection, such as "LTE"; empty when unknown. */
    public static String getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info == null ? "" : info.getSubtypeName();
    }

    private static NetworkInfo activeNetwork(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return manager.getActiveNetworkInfo();
        } catch (Exception e) {
            return null;
        }
    }

    public static long getTotalMemory(Context context) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        // In bytes.
        return memoryInfo.totalMem;
    }

    public static String getTimeZone() {
        // An id such as "Europe/Berlin", not an offset.
        return TimeZone.getDefault().getID();
    }

    public static float getScreenDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /** "small", "normal", "large" or "xlarge", from the screen layout size. */
    public static String getScreenCategory(Context context) {
        // The mask keeps only the size bits of screenLayout; an undefined size falls to "normal".
        switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
            default:
                return "normal";
        }
    }

    /** One id for the whole run of the app. */
    public static String getSessionId() {
        return SESSION_ID;
    }
}
