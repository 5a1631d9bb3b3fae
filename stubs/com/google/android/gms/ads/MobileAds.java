// Stand-in for the Google Mobile Ads SDK (not the real SDK): only what the adapters call, written from their calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private static LoadAdError nextLoadError;

    /** Test hook: the next load of any format fails with this code. By default every load fills. */
    public static void failNextLoad(int code) {
        nextLoadError = new LoadAdError(code, "Stand-in load error " + code);
    }

    /** Used by the stand-in's loaders: the pending test failure, cleared once taken. */
    public static LoadAdError takeLoadError() {
        LoadAdError error = nextLoadError;
        nextLoadError = null;
        return error;
    }

    /** Runs on the main thread after the current work, as the SDK's answers do. */
    public static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        if (listener != null) post(() -> listener.onInitializationComplete(new InitializationStatus()));
    }

    /**
     * Muting is ignored in this stub, unlike the Mobile Ads SDK, which mutes ad audio.
     */
    public static void setAppMuted(boolean muted) {
    }
}
