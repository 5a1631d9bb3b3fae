package com.dorlebex.sdk.api.ui_views.interstitial;

/**
 * Base of the interstitial controllers: the InterstitialAd they drive and the listener types.
 */
public abstract class BaseInterstitial {

    /**
     * Load and display events of the ad.
     */
    public interface InterstitialListener {
        void onInterstitialLoaded();

        void onInterstitialLoadFailed();

        /**
         * Nothing to show; reported apart from a failed load.
         */
        void onInterstitialNoFill();

        void onInterstitialShown();

        void onInterstitialClosed();
    }

    /**
     * Rewarded video events.
     */
    public interface RewardedListener {
        void onRewardEarned();

        void onRewardedVideoStarted();
    }

    /**
     * The ad these listener types are registered on.
     */
    protected InterstitialAd interstitial;
}
