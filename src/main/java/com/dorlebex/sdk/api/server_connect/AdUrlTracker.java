/*
 * Sends fire-and-forget GET requests through one OkHttpClient, held by a lazily created singleton.
 * trackUrl builds the request, and a url OkHttp cannot parse is logged and skipped. The call is
 * enqueued on OkHttp's dispatcher threads, so trackUrl returns before the request finishes.
 */
package com.dorlebex.sdk.api.server_connect;

import android.content.Context;

import com.cleversolutions.adapters.dorlebex.DorlebexLogger;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Calls the tracking urls a page reports (a GET whose answer is dropped).
 */
public class AdUrlTracker {
    private static AdUrlTracker instance;
    /**
     * One client serves every call, so connections and threads are pooled.
     */
    private final OkHttpClient client = new OkHttpClient();

    public static synchronized AdUrlTracker getInstance(Context context) {
        if (instance == null) {
            instance = new AdUrlTracker();
        }
        return instance;
    }

    /** The callback, when given, hears the result instead of the log. */
    public void trackUrl(Context context, String url, Callback callback) {
        Request request;
        try {
            // Request.Builder.url throws IllegalArgumentException for a malformed url or one
            // without an http or https scheme.
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            DorlebexLogger.logError("AdUrlTracker", "Bad tracking url: " + url);
            return;
        }
        client.newCall(request).enqueue(callback != null ? callback : new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                DorlebexLogger.logDebug("AdUrlTracker", "Tracking failed: " + url + ": " + e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The response has to be closed, or its connection is not returned to the pool.
                response.close();
            }
        });
    }
}
