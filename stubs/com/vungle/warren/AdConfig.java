// Stand-in for the Vungle SDK (not the real SDK): only what the adapters call, written from their calls.
package com.vungle.warren;

public class AdConfig {
    /**
     * Empty here; Vungle applies the mute setting to the ads it plays.
     */
    public void setMuted(boolean muted) {
    }

    /** Banner sizes in dp. */
    public enum AdSize {
        BANNER(320, 50),
        BANNER_LEADERBOARD(728, 90),
        VUNGLE_MREC(300, 250);

        private final int width;
        private final int height;

        AdSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
