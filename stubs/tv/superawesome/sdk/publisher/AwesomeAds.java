// Stand-in for the SuperAwesome (AwesomeAds) SDK (not the real SDK): only what the adapters call, written from their calls.
package tv.superawesome.sdk.publisher;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

/** Loads answer on the main thread through the SAInterface listener and fill by default. */
public class AwesomeAds {
    private static SAEvent nextLoadError;

    /**
     * Test hook: the next load (banner, interstitial or video) answers with this event instead of
     * adLoaded, e.g. SAEvent.adEmpty (no fill) or SAEvent.adFailedToLoad. By default every load fills.
     */
    public static void failNextLoad(SAEvent event) {
        nextLoadError = event;
    }

    static SAEvent takeLoadError() {
        SAEvent event = nextLoadError;
        nextLoadError = null;
        return event;
    }

    static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    /**
     * Empty here; AwesomeAds initializes its SDK.
     */
    public static void init(Application application, boolean loggingEnabled) {
    }
}
