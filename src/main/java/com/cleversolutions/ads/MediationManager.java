package com.cleversolutions.ads;

import android.app.Activity;

import com.cleversolutions.basement.CASEvent;

/**
 * A mediation manager of one CAS id: loads and shows its ad formats.
 * Built by {@code CAS.buildManager()}.
 */
public interface MediationManager {

    String getManagerID();

    boolean isDemoAdMode();

    /** Load events of all formats. */
    CASEvent<AdLoadCallback> getOnAdLoadEvent();

    /** Status changes of the mediation units. */
    CASEvent<AdStatusListener> getOnStatusChanged();

    /**
     * None has flag 0, so it stands for no format in the enabled mask.
     */
    void setEnabled(AdType type, boolean enabled);

    boolean isEnabled(AdType type);

    boolean isInterstitialReady();

    void loadInterstitial();

    /**
     * The activity hosts the ad, and the callback hears only this show's events.
     */
    void showInterstitial(Activity activity, AdCallback callback);

    boolean isRewardedAdReady();

    void loadRewardedAd();

    void showRewardedAd(Activity activity, AdCallback callback);

    /** Skips the next return-to-app ad. */
    void skipNextAppReturnAds();

    /** Shows an interstitial when the user returns to the app. */
    void enableAppReturnAds(AdCallback callback);

    void disableAppReturnAds();

    boolean isFullscreenAdVisible();

    LastPageAdContent getLastPageAdContent();

    void setLastPageAdContent(LastPageAdContent content);
}
