// Stand-in for the AdColony SDK (not the real SDK): only what the adapters call, written from their calls.
package com.adcolony.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Requests answer on the main thread and fill by default. The SDK version reads empty until
 * configure has run, which is how the adapters tell that AdColony is not initialized.
 */
public class AdColony {
    private static Context appContext;
    private static AdColonyZone nextNotFilledZone;
    private static AdColonyRewardListener rewardListener;
    private static int rewardListenerSerial;
    private static final HashMap<String, AdColonyZone> zones = new HashMap<>();

    /**
     * Test hook: the next request is answered with onRequestNotFilled for a zone of this type
     * (1 = banner, 0 = fullscreen) and validity. By default every request fills.
     */
    public static void failNextLoad(int zoneType, boolean zoneValid) {
        nextNotFilledZone = new AdColonyZone(null, zoneType, zoneValid);
    }

    static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    public static boolean configure(Context context, AdColonyAppOptions options, String appId) {
        appContext = context.getApplicationContext();
        return true;
    }

    public static String getSDKVersion() {
        return appContext != null ? "4.8.0" : "";
    }

    public static AdColonyZone getZone(String zoneId) {
        return zones.get(zoneId);
    }

    private static AdColonyZone takeNotFilledZone(String zoneId) {
        AdColonyZone zone = nextNotFilledZone;
        nextNotFilledZone = null;
        if (zone == null) return null;
        zone = new AdColonyZone(zoneId, zone.getZoneType(), zone.isValid());
        zones.put(zoneId, zone);
        return zone;
    }

    /** Answers a request on the main thread: not filled for the test's zone, else filled (a zone of zoneType). */
    private static void request(final String zoneId, final int zoneType, final Consumer<AdColonyZone> notFilled,
                                final Runnable filled) {
        final AdColonyZone zone = takeNotFilledZone(zoneId);
        post(() -> {
            if (zone != null) {
                notFilled.accept(zone);
            } else {
                zones.put(zoneId, new AdColonyZone(zoneId, zoneType, true));
                filled.run();
            }
        });
    }

    public static void requestAdView(final String zoneId, final AdColonyAdViewListener listener,
                                     final AdColonyAdSize size, AdColonyAdOptions options) {
        request(zoneId, 1, listener::onRequestNotFilled,
                () -> listener.onRequestFilled(new AdColonyAdView(appContext, zoneId, size)));
    }

    public static void requestInterstitial(final String zoneId, final AdColonyInterstitialListener listener,
                                           AdColonyAdOptions options) {
        request(zoneId, 0, listener::onRequestNotFilled,
                () -> listener.onRequestFilled(new AdColonyInterstitial(zoneId, listener, rewardListenerSerial)));
    }

    /** The global reward listener; a shown ad rewards it only if it was set after that ad loaded. */
    public static void setRewardListener(AdColonyRewardListener listener) {
        rewardListener = listener;
        rewardListenerSerial++;
    }

    static void reward(int loadedAtSerial) {
        if (rewardListener != null && rewardListenerSerial > loadedAtSerial) {
            rewardListener.onReward(new AdColonyReward());
        }
    }

    /**
     * Always succeeds in this stub with a random token, and onFailure is never called, unlike
     * AdColony, which can report a failure.
     */
    public static void collectSignals(final AdColonySignalsListener listener) {
        post(() -> listener.onSuccess(UUID.randomUUID().toString().replace("-", "")));
    }
}
