package com.dorlebex.sdk.api.ui_views.interstitial;

/**
 * Base of the interstitial controllers: the InterstitialAd they drive and the listener types.
 */
public abstract class BaseInterstitial {

    /**
     * Load and display events: f() loaded, a() load failed, b() no fill, e() shown, g() closed.
     */
    public interface InterstitialListener {
        void f();

        void a();

        void b();

        void e();

        void g();
    }

    /**
     * Rewarded video events: c() reward earned, d() video started.
     */
    public interface RewardedListener {
        void c();

        void d();
    }

    protected InterstitialAd interstitial;
}
