/*
 * Runs a fixed ad sequence from one activity. onCreate builds the manager, and its completion
 * listener asks for both full-screen formats. Each successful load event then calls showNext,
 * which uses the step counter to show the interstitial first and the rewarded ad only after the
 * interstitial has closed. Printer sends show callbacks to the shared print helper and runs its
 * continuation on close. The companion's volatile done flag lets a thread outside the activity see
 * when the rewarded ad has closed.
 */
package com.VelveLia.FlightControl

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdPaidCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.impl.BannerContainer

/**
 * The app's part: builds a manager for this app, places a banner, then loads and shows an
 * interstitial and a rewarded ad, printing each callback.
 */
class ExampleActivity : Activity() {
    /**
     * Set once in onCreate from builder.initialize, then read by the completion listener, the load
     * callback and showNext.
     */
    private lateinit var manager: MediationManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(layout)
        val builder = CAS.buildManager()
            .withCasId(BuildConfig.APPLICATION_ID)
            .withCompletionListener {
                print("onCASInitialized: error=${it.error}, country=${it.countryCode}")
                manager.loadInterstitial()
                manager.loadRewardedAd()
            }
        // The settings address becomes a mediation extra only when the launching intent carries
        // it; otherwise no cas_settings_url extra is added.
        intent.getStringExtra(SETTINGS_URL)?.let { builder.withMediationExtras("cas_settings_url", it) }
        manager = builder.initialize(this)
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) {
                print("onAdLoaded: $type")
                // Every load event, of either format, calls showNext again, so the interstitial
                // still goes first. For example, a rewarded load at step 0 with no interstitial
                // ready shows nothing.
                showNext()
            }

            override fun onAdFailedToLoad(type: AdType, error: String?) = print("onAdFailedToLoad: $type $error")
        })
        // The container is given the manager and the banner size, and it only appears once it is
        // added to the vertical layout below.
        val banner = BannerContainer(this, AdSize.BANNER, manager)
        banner.setListener(object : BannerContainer.Listener {
            override fun onBannerLoaded(view: BannerContainer) =
                print("Banner onBannerLoaded: ${view.getChildAt(0)?.javaClass?.simpleName} ${view.size}")

            override fun onBannerFailed(view: BannerContainer, error: AdError) = print("Banner onBannerFailed: ${error.message}")
        })
        layout.addView(banner)
    }

    /** Shows the interstitial once it is ready, then the rewarded ad. */
    private fun showNext() {
        // Step values: 0 nothing shown yet, 1 interstitial on screen, 2 interstitial closed, 3
        // rewarded on screen. Setting step before each show call keeps a later load event from
        // showing the same format twice.
        if (step == 0 && manager.isInterstitialReady) {
            step = 1
            // On close, the continuation moves to step 2 and checks again at once, so a rewarded
            // ad that already loaded is shown without waiting for another load event.
            manager.showInterstitial(this, Printer("Interstitial") { step = 2; showNext() })
        } else if (step == 2 && manager.isRewardedAdReady) {
            step = 3
            manager.showRewardedAd(this, Printer("Rewarded") { done = true })
        }
    }

    private var step = 0

    /**
     * The format text prefixes every printed line. Only onClosed runs next; the other callbacks
     * just print.
     */
    private class Printer(val format: String, val next: () -> Unit) : AdCallback, AdPaidCallback {
        override fun onShown(ad: AdStatusHandler) = print("$format onShown: ${ad.network}")
        override fun onAdRevenuePaid(ad: AdStatusHandler) = print("$format onAdRevenuePaid: ${ad.network} cpm=${ad.cpm}")
        override fun onShowFailed(message: String) = print("$format onShowFailed: $message")
        override fun onClicked() = print("$format onClicked")
        override fun onComplete() = print("$format onComplete")
        override fun onClosed() {
            print("$format onClosed")
            next()
        }
    }

    companion object {
        /** Intent extra: the base address of the settings endpoint. */
        const val SETTINGS_URL = "settings_url"

        /** Set when the rewarded ad has closed. */
        @Volatile
        var done = false

        /**
         * Used by the activity, Printer and the launcher alike; the fixed tag marks each line in
         * the console output.
         */
        fun print(line: String) = println("[FlightControl] $line")
    }
}
