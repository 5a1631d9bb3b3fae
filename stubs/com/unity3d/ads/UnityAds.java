// Stand-in for the Unity Ads SDK (not the real SDK): only what the adapters call, written from their calls.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;

/**
 * Loads answer on the main thread and fill by default. A show reports start, then completion in
 * the COMPLETED state; showing a placement that is not loaded reports NOT_READY.
 */
public class UnityAds {
    private static UnityAdsLoadError nextLoadError;
    private static final HashSet<String> loaded = new HashSet<>();

    /**
     * Test hook: the next load fails with this error (interstitial and rewarded loads; banners
     * fail with BannerErrorCode.NO_FILL for NO_FILL and UNKNOWN for the others). By default every
     * load fills.
     */
    public static void failNextLoad(UnityAdsLoadError error) {
        nextLoadError = error;
    }

    /** Used by the stand-in's loaders: the pending test failure, cleared once taken. */
    public static UnityAdsLoadError takeLoadError() {
        UnityAdsLoadError error = nextLoadError;
        nextLoadError = null;
        return error;
    }

    public static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    public static void initialize(Context context, String gameId, boolean testMode,
                                  final IUnityAdsInitializationListener listener) {
        // Always completes and ignores the game ID; Unity Ads can report onInitializationFailed
        // instead.
        if (listener != null) post(listener::onInitializationComplete);
    }

    public static String getVersion() {
        // Fixed here; Unity Ads returns its own version.
        return "4.6.1";
    }

    public static void load(final String placementId, final IUnityAdsLoadListener listener) {
        final UnityAdsLoadError error = takeLoadError();
        post(() -> {
            if (error != null) {
                listener.onUnityAdsFailedToLoad(placementId, error, "Stand-in load error " + error.name());
            } else {
                loaded.add(placementId);
                listener.onUnityAdsAdLoaded(placementId);
            }
        });
    }

    public static void show(Activity activity, final String placementId, final IUnityAdsShowListener listener) {
        final boolean ready = loaded.remove(placementId);
        if (!ready) {
            post(() -> listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY,
                    "Placement " + placementId + " is not ready"));
            return;
        }
        post(() -> listener.onUnityAdsShowStart(placementId));
        post(() -> listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED));
    }

    public enum UnityAdsInitializationError {
    }

    public enum UnityAdsLoadError {
        INITIALIZE_FAILED,
        INVALID_ARGUMENT,
        NO_FILL,
        TIMEOUT
    }

    public enum UnityAdsShowError {
        NOT_READY,
        INTERNAL_ERROR,
        TIMEOUT
    }

    public enum UnityAdsShowCompletionState {
        /**
         * Unity Ads also has SKIPPED.
         */
        COMPLETED
    }
}
