// Stand-in for the IronSource SDK (not the real SDK): only what the adapters call, written from their calls.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.LevelPlayFullscreenListener;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoManualListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;
import java.util.function.BiConsumer;

/**
 * Loads answer on the main thread and fill by default. A show reports opened, the impression data
 * (0.001 USD, precision "BID") to the impression listeners, the reward for rewarded video, then
 * closed. Banners report their impression once attached to a window.
 */
public class IronSource {
    private static IronSourceError nextLoadError;
    private static int instanceCounter;
    private static final ArrayList<ImpressionDataListener> impressionListeners = new ArrayList<>();
    private static ISDemandOnlyInterstitialListener demandOnlyInterstitialListener;
    private static ISDemandOnlyRewardedVideoListener demandOnlyRewardedListener;
    private static final HashSet<String> readyDemandOnlyInterstitials = new HashSet<>();
    private static final HashSet<String> readyDemandOnlyRewarded = new HashSet<>();
    private static final LevelPlayAd<LevelPlayInterstitialListener> interstitial = new LevelPlayAd<>();
    private static final LevelPlayAd<LevelPlayRewardedVideoManualListener> rewardedVideo = new LevelPlayAd<>();

    /** Test hook: the next load of any format fails with this error code. By default every load fills. */
    public static void failNextLoad(int errorCode) {
        nextLoadError = new IronSourceError(errorCode, "Stand-in load error " + errorCode);
    }

    private static IronSourceError takeLoadError() {
        IronSourceError error = nextLoadError;
        nextLoadError = null;
        return error;
    }

    static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    private static AdInfo newAdInfo() {
        return new AdInfo(String.valueOf(++instanceCounter), UUID.randomUUID().toString());
    }

    private static IronSourceError notReady() {
        return new IronSourceError(0, "No ads to show");
    }

    /**
     * Neither the context nor the app key is used; the listener is simply told of completion on
     * the main thread, where the real SDK initializes against its servers.
     */
    public static void init(Context context, String appKey, final InitializationListener listener) {
        if (listener != null) post(listener::onInitializationComplete);
    }

    public static void addImpressionDataListener(ImpressionDataListener listener) {
        if (!impressionListeners.contains(listener)) impressionListeners.add(listener);
    }

    public static void removeImpressionDataListener(ImpressionDataListener listener) {
        impressionListeners.remove(listener);
    }

    static void reportImpression(AdInfo adInfo) {
        ImpressionData data = new ImpressionData(adInfo.getInstanceId(), 0.001, "BID");
        for (ImpressionDataListener listener : new ArrayList<>(impressionListeners)) {
            listener.onImpressionSuccess(data);
        }
    }

    // region Banner

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity, size);
    }

    public static void loadBanner(final IronSourceBannerLayout layout) {
        final IronSourceError error = takeLoadError();
        post(() -> {
            if (layout.isDestroyed()) return;
            if (error != null) {
                if (layout.getLevelPlayBannerListener() != null)
                    layout.getLevelPlayBannerListener().onAdLoadFailed(error);
            } else {
                AdInfo adInfo = newAdInfo();
                layout.fill(adInfo);
                if (layout.getLevelPlayBannerListener() != null)
                    layout.getLevelPlayBannerListener().onAdLoaded(adInfo);
            }
        });
    }

    public static void destroyBanner(IronSourceBannerLayout layout) {
        layout.destroy();
    }

    // endregion

    // region LevelPlay interstitial and rewarded video

    /** Stand-in only: the listener and the ready ad of one LevelPlay format. */
    private static final class LevelPlayAd<L extends LevelPlayFullscreenListener> {
        private L listener;
        private AdInfo ready;

        void load() {
            final IronSourceError error = takeLoadError();
            post(() -> {
                if (error != null) {
                    if (listener != null) listener.onAdLoadFailed(error);
                } else {
                    ready = newAdInfo();
                    if (listener != null) listener.onAdReady(ready);
                }
            });
        }

        /** Reports opened, the impression and then what the format adds (shown), then closed. */
        void show(final BiConsumer<L, AdInfo> shown) {
            final AdInfo adInfo = ready;
            final L listener = this.listener;
            ready = null;
            if (listener == null) return;
            if (adInfo == null) {
                post(() -> listener.onAdShowFailed(notReady(), null));
                return;
            }
            post(() -> {
                listener.onAdOpened(adInfo);
                reportImpression(adInfo);
                shown.accept(listener, adInfo);
            });
            post(() -> listener.onAdClosed(adInfo));
        }
    }

    public static void setLevelPlayInterstitialListener(LevelPlayInterstitialListener listener) {
        interstitial.listener = listener;
    }

    public static void loadInterstitial() {
        interstitial.load();
    }

    public static boolean isInterstitialReady() {
        return interstitial.ready != null;
    }

    public static void showInterstitial() {
        interstitial.show(LevelPlayInterstitialListener::onAdShowSucceeded);
    }

    public static void setLevelPlayRewardedVideoManualListener(LevelPlayRewardedVideoManualListener listener) {
        rewardedVideo.listener = listener;
    }

    public static void loadRewardedVideo() {
        rewardedVideo.load();
    }

    public static boolean isRewardedVideoAvailable() {
        return rewardedVideo.ready != null;
    }

    public static void showRewardedVideo() {
        rewardedVideo.show((listener, adInfo) -> listener.onAdRewarded(new Placement(), adInfo));
    }

    // endregion

    // region Demand-only

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener) {
        demandOnlyInterstitialListener = listener;
    }

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener) {
        demandOnlyRewardedListener = listener;
    }

    public static boolean isISDemandOnlyInterstitialReady(String instanceId) {
        return readyDemandOnlyInterstitials.contains(instanceId);
    }

    /**
     * The activity is ignored and no ad is fetched; a load only marks the instance id ready unless
     * a test failure is pending.
     */
    public static void loadISDemandOnlyInterstitial(Activity activity, final String instanceId) {
        final IronSourceError error = takeLoadError();
        post(() -> {
            ISDemandOnlyInterstitialListener listener = demandOnlyInterstitialListener;
            if (error != null) {
                if (listener != null) listener.onInterstitialAdLoadFailed(instanceId, error);
            } else {
                readyDemandOnlyInterstitials.add(instanceId);
                if (listener != null) listener.onInterstitialAdReady(instanceId);
            }
        });
    }

    public static void showISDemandOnlyInterstitial(final String instanceId) {
        final ISDemandOnlyInterstitialListener listener = demandOnlyInterstitialListener;
        final boolean ready = readyDemandOnlyInterstitials.remove(instanceId);
        if (listener == null) return;
        if (!ready) {
            post(() -> listener.onInterstitialAdShowFailed(instanceId, notReady()));
            return;
        }
        post(() -> listener.onInterstitialAdOpened(instanceId));
        post(() -> listener.onInterstitialAdClosed(instanceId));
    }

    public static boolean isISDemandOnlyRewardedVideoAvailable(String instanceId) {
        return readyDemandOnlyRewarded.contains(instanceId);
    }

    /**
     * As with demand-only interstitials, the activity is ignored and a load only marks the
     * instance id ready.
     */
    public static void loadISDemandOnlyRewardedVideo(Activity activity, final String instanceId) {
        final IronSourceError error = takeLoadError();
        post(() -> {
            ISDemandOnlyRewardedVideoListener listener = demandOnlyRewardedListener;
            if (error != null) {
                if (listener != null) listener.onRewardedVideoAdLoadFailed(instanceId, error);
            } else {
                readyDemandOnlyRewarded.add(instanceId);
                if (listener != null) listener.onRewardedVideoAdLoadSuccess(instanceId);
            }
        });
    }

    public static void showISDemandOnlyRewardedVideo(final String instanceId) {
        final ISDemandOnlyRewardedVideoListener listener = demandOnlyRewardedListener;
        final boolean ready = readyDemandOnlyRewarded.remove(instanceId);
        if (listener == null) return;
        if (!ready) {
            post(() -> listener.onRewardedVideoAdShowFailed(instanceId, notReady()));
            return;
        }
        post(() -> {
            listener.onRewardedVideoAdOpened(instanceId);
            listener.onRewardedVideoAdRewarded(instanceId);
        });
        post(() -> listener.onRewardedVideoAdClosed(instanceId));
    }

    // endregion
}
