package com.cleversolutions.ads;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Size of a banner in dp: one of the standard sizes, an adaptive banner (full width, height
 * chosen by the width) or an inline banner (given width, height up to a maximum).
 */
public final class AdSize {
    private static final int MODE_STANDARD = 0;
    private static final int MODE_ADAPTIVE = 1;
    private static final int MODE_INLINE = 2;

    /** Standard banner 320x50. */
    public static final AdSize BANNER = new AdSize(320, 50, MODE_STANDARD);
    /** Leaderboard banner 728x90. */
    public static final AdSize LEADERBOARD = new AdSize(728, 90, MODE_STANDARD);
    /** Medium rectangle 300x250. */
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250, MODE_STANDARD);

    private final int width;
    private final int height;
    private final int mode;

    private AdSize(int width, int height, int mode) {
        this.width = width;
        this.height = height;
        this.mode = mode;
    }

    /**
     * Adaptive banner for a width of at most {@code maxWidthDp} (the screen width when it is
     * narrower): 90 dp high from 728 dp wide, else 50 dp.
     */
    public static AdSize getAdaptiveBanner(Context context, int maxWidthDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Screen width in dp, truncated: 1080 px at density 2.625 gives 411 dp.
        int screenWidth = (int) (metrics.widthPixels / metrics.density);
        // A zero or negative maxWidthDp means no limit beyond the screen width.
        int width = maxWidthDp > 0 ? Math.min(maxWidthDp, screenWidth) : screenWidth;
        // A width of 800 dp gives a height of 90; a width of 411 dp gives 50.
        return new AdSize(width, width >= 728 ? 90 : 50, MODE_ADAPTIVE);
    }

    /** Inline banner of {@code width} dp and at most {@code maxHeight} dp high. */
    public static AdSize getInlineBanner(int width, int maxHeight) {
        // Values are not checked, and maxHeight is stored as the height.
        return new AdSize(width, maxHeight, MODE_INLINE);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isAdaptive() {
        return mode == MODE_ADAPTIVE;
    }

    public boolean isInline() {
        return mode == MODE_INLINE;
    }

    public int widthPixels(Context context) {
        // Rounded to the nearest pixel: 50 dp at density 2.625 gives 131 px.
        return Math.round(width * context.getResources().getDisplayMetrics().density);
    }

    public int heightPixels(Context context) {
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The largest standard size that fits in this one, or null when none does.
     */
    public AdSize findClosestSize() {
        // Checked from the largest area down. A 728x250 size gets MEDIUM_RECTANGLE and a 320x100
        // size gets BANNER.
        if (width >= MEDIUM_RECTANGLE.width && height >= MEDIUM_RECTANGLE.height)
            return MEDIUM_RECTANGLE;
        if (width >= LEADERBOARD.width && height >= LEADERBOARD.height)
            return LEADERBOARD;
        if (width >= BANNER.width && height >= BANNER.height)
            return BANNER;
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AdSize)) return false;
        AdSize other = (AdSize) o;
        return width == other.width && height == other.height && mode == other.mode;
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal sizes hash alike.
        return (width * 31 + height) * 31 + mode;
    }

    @Override
    public String toString() {
        String prefix = mode == MODE_ADAPTIVE ? "Adaptive" : mode == MODE_INLINE ? "Inline" : "";
        return prefix + "(" + width + "x" + height + ")";
    }
}
