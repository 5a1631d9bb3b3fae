/*
 * Static helpers that read display metrics and configuration: dp-to-pixel conversion, width in dp,
 * diagonal inches, orientation and a tablet test.
 */
package com.dorlebex.sdk.api.general.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class ScreenUtils {
    public static float convertDpToPixels(float dp) {
        // Reads the system resources instead of a context, so the result follows the device's
        // default density; e.g. 10 dp at density 3.0 gives 30 px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static int getScreenWidthDp(Context context) {
        return context.getResources().getConfiguration().screenWidthDp;
    }

    /** The diagonal of the screen in inches. */
    public static double getScreenSizeInches(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixels divided by dots per inch gives inches; e.g. 1080 px at 420 dpi is about 2.57 in.
        double width = metrics.widthPixels / (double) metrics.xdpi;
        double height = metrics.heightPixels / (double) metrics.ydpi;
        return Math.sqrt(width * width + height * height);
    }

    /** Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE. */
    public static int getOrientation(Activity activity) {
        return activity.getResources().getConfiguration().orientation;
    }

    public static boolean isTablet(Context context) {
        // The cutoff is a smallest width of 600 dp, so a phone 411 dp wide is not a tablet in
        // either orientation.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
