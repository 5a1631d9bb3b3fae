package com.dorlebex.sdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cleversolutions.adapters.dorlebex.DorlebexLogger;
import com.dorlebex.sdk.api.general.EventMessage;
import com.dorlebex.sdk.api.general.database.DatabaseManager;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Entry point of the library. Initialization fetches the configuration from the library's server,
 * whose base address is the system property "dorlebex.server" (default
 * https://sdk.dorlebex.example/), at {base}dorlebex/config.json?publisher_id=..&auth_token=..
 * &app_id=..&sdk_version=..; the answer is a JSON object of named properties, such as
 * "DorlebexBannerPresenter": {"style_id": "..", "html_url": ".."}.
 */
public class DorlebexSDK {
    public static final String SERVER_PROPERTY = "dorlebex.server";
    private static final String DEFAULT_SERVER = "https://sdk.dorlebex.example/";
    private static final OkHttpClient client = new OkHttpClient();
    /**
     * volatile because it is set on the main thread and may be read from any thread.
     */
    private static volatile boolean initialised;
    private static String publisherId;
    private static String authToken;
    private static String appId;

    public interface InitListener {
        void onInitSuccess();

        void onInitError(String error);
    }

    public static String getSDKVersion() {
        return "8.9.7";
    }

    public static boolean isInitialised() {
        return initialised;
    }

    public static String getPublisherID() {
        return publisherId;
    }

    public static String getAuthToken() {
        return authToken;
    }

    /** The app id given at initialization; null means the package name. */
    public static String getAppId() {
        return appId;
    }

    /**
     * Stores every object of the configuration under its name through DatabaseManager, with
     * html_url resolved against the configuration's address. Then, on the main thread, the SDK
     * counts as initialised, EventMessage 1 is posted on the default EventBus and the listener
     * hears the result.
     */
    public static void initialize(Context context, String publisherId, String authToken, String appId,
                                  final InitListener listener) {
        // Stored before the request, so the getters give these values even if initialization
        // fails.
        DorlebexSDK.publisherId = publisherId;
        DorlebexSDK.authToken = authToken;
        DorlebexSDK.appId = appId;
        final DatabaseManager database = DatabaseManager.getInstance(context);
        final HttpUrl configUrl;
        try {
            configUrl = HttpUrl.get(System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER))
                    .resolve("dorlebex/config.json").newBuilder()
                    .addQueryParameter("publisher_id", publisherId)
                    .addQueryParameter("auth_token", authToken)
                    .addQueryParameter("app_id", appId != null ? appId : context.getPackageName())
                    .addQueryParameter("sdk_version", getSDKVersion())
                    .build();
        } catch (Exception e) {
            finish(listener, "Bad server address: " + e.getMessage());
            return;
        }
        // OkHttp runs these callbacks on its own threads, and finish moves the result to the main
        // thread.
        client.newCall(new Request.Builder().url(configUrl).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                finish(listener, "Config request failed: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the body on every path, errors included.
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        // A non-2xx answer counts as a failure, and nothing is stored.
                        throw new IOException("HTTP " + response.code());
                    }
                    JSONObject config = new JSONObject(body.string());
                    for (Iterator<String> names = config.keys(); names.hasNext(); ) {
                        String name = names.next();
                        // Names whose value is not a JSON object are skipped.
                        JSONObject properties = config.optJSONObject(name);
                        if (properties == null) {
                            continue;
                        }
                        // A relative html_url is resolved against the config address. If resolve
                        // returns null, the value is kept as given. has() keeps a missing html_url
                        // from being added.
                        HttpUrl page = configUrl.resolve(properties.optString("html_url"));
                        if (properties.has("html_url") && page != null) {
                            properties.put("html_url", page.toString());
                        }
                        // Stored one name at a time, so an error part way through leaves the
                        // earlier names stored.
                        database.setProperties(name, properties);
                    }
                } catch (Exception e) {
                    // A parse or storage error reports failure, and initialised is not set here.
                    finish(listener, "Config not read: " + e);
                    return;
                }
                finish(listener, null);
            }
        });
    }

    private static void finish(final InitListener listener, final String error) {
        // Posted even for an early error, so the listener always hears on the main thread, after
        // initialize has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    DorlebexLogger.logError("DorlebexSDK", error);
                    if (listener != null) {
                        listener.onInitError(error);
                    }
                    return;
                }
                // Set before the event and the listener, so both see the SDK initialised.
                initialised = true;
                EventBus.getDefault().post(new EventMessage(1));
                if (listener != null) {
                    listener.onInitSuccess();
                }
            }
        });
    }
}
