// Stand-in for the Vungle SDK (not the real SDK): only what the adapters call, written from their calls.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vungle.warren.error.VungleException;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Loads answer on the main thread and fill by default. playAd reports start, creative id, viewed
 * (the impression), rewarded, then the end of the ad; playing an ad that is not loaded reports an
 * error with code 10. Loads before init fail with code 9.
 */
public class Vungle {
    private static Context appContext;
    private static Integer nextLoadError;
    private static final HashSet<String> loaded = new HashSet<>();

    /** Test hook: the next load (fullscreen or banner) fails with this exception code. By default every load fills. */
    public static void failNextLoad(int exceptionCode) {
        nextLoadError = exceptionCode;
    }

    /** The pending test failure, cleared once taken; before init every load fails with code 9. */
    private static VungleException takeLoadError() {
        Integer code = nextLoadError;
        nextLoadError = null;
        if (appContext == null) return new VungleException(9);
        return code == null ? null : new VungleException(code);
    }

    static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    static Context getAppContext() {
        return appContext;
    }

    public static void init(String appId, Context context, final InitCallback callback) {
        appContext = context.getApplicationContext();
        // Always succeeds and ignores the app ID; Vungle reports onError when initialization
        // fails.
        if (callback != null) post(callback::onSuccess);
    }

    /** A bid token for the placement (the size argument is not used by the stand-in). */
    public static String getAvailableBidTokens(Context context, String placementId, int size) {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static void loadAd(String placementId, String markup, AdConfig config, LoadAdCallback callback) {
        load(loaded, placementId, callback);
    }

    /** Stand-in only: the load of a fullscreen ad or a banner; a filled placement goes into loaded. */
    static void load(final Set<String> loaded, final String placementId, final LoadAdCallback callback) {
        final VungleException error = takeLoadError();
        post(() -> {
            if (error != null) {
                if (callback != null) callback.onError(placementId, error);
            } else {
                loaded.add(placementId);
                if (callback != null) callback.onAdLoad(placementId);
            }
        });
    }

    public static boolean canPlayAd(String placementId, String markup) {
        return loaded.contains(placementId);
    }

    public static void playAd(final String placementId, String markup, AdConfig config, final PlayAdCallback callback) {
        final boolean ready = loaded.remove(placementId);
        if (callback == null) return;
        if (!ready) {
            post(() -> callback.onError(placementId, new VungleException(10)));
            return;
        }
        // No ad is shown here; Vungle plays the ad full screen around these callbacks.
        post(() -> {
            callback.onAdStart(placementId);
            callback.creativeId("creative-" + placementId);
            callback.onAdViewed(placementId);
            callback.onAdRewarded(placementId);
        });
        post(() -> {
            callback.onAdEnd(placementId, true, false);
            callback.onAdEnd(placementId);
        });
    }
}
