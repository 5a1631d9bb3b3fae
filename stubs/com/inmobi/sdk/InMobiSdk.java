// Stand-in for the InMobi SDK (not the real SDK): only what the adapters call, written from their calls.
package com.inmobi.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.ads.InMobiAdRequestStatus;

import org.json.JSONObject;

/**
 * Loads and preloads answer on the main thread and fill by default; a preload (fetch) answers with
 * an AdMetaInfo that carries a bid price (AdMetaInfo.getBid), so a bidding round can run.
 */
public class InMobiSdk {
    private static InMobiAdRequestStatus nextLoadError;

    /** Test hook: the next load or preload fails with this status code. By default every load fills. */
    public static void failNextLoad(InMobiAdRequestStatus.StatusCode code) {
        nextLoadError = new InMobiAdRequestStatus(code);
    }

    /** Used by the stand-in's loaders: the pending test failure, cleared once taken. */
    public static InMobiAdRequestStatus takeLoadError() {
        InMobiAdRequestStatus error = nextLoadError;
        nextLoadError = null;
        return error;
    }

    public static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    public static void init(Context context, String accountId, JSONObject consent,
                            final SdkInitializationListener listener) {
        // Always succeeds here, whatever the account id; the real init can report an error.
        if (listener != null) post(() -> listener.onInitializationComplete(null));
    }

    public static String getVersion() {
        return "10.1.3";
    }
}
