// Stand-in for the SuperAwesome (AwesomeAds) SDK (not the real SDK): only what the adapters call, written from their calls.
package tv.superawesome.sdk.publisher;

import android.content.Context;

import tv.superawesome.lib.samodelspace.saad.SAAd;

/**
 * Passes listener, lookup, load and play calls to one shared video SAFullscreenAds; unlike the
 * real SDK, its option setters do nothing.
 */
public class SAVideoAd {
    private static final SAFullscreenAds ads = new SAFullscreenAds(true);

    public static void setTestMode(boolean testMode) {
    }

    public static void setSmallClick(boolean smallClick) {
    }

    public static void setCloseButton(boolean closeButton) {
    }

    public static void setCloseButtonWarning(boolean warning) {
    }

    public static void setMuteOnStart(boolean muted) {
    }

    public static void setListener(SAInterface listener) {
        ads.setListener(listener);
    }

    public static boolean hasAdAvailable(int placementId) {
        return ads.hasAdAvailable(placementId);
    }

    public static SAAd getAd(int placementId) {
        return ads.getAd(placementId);
    }

    public static void load(int placementId, Context context) {
        ads.load(placementId);
    }

    public static void play(int placementId, Context context) {
        ads.play(placementId, context);
    }
}
