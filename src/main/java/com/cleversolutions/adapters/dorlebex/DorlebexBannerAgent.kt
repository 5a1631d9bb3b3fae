/*
 * Wraps the Dorlebex banner view so the mediation banner agent can use it. Each request builds a
 * new view on the main thread, sets this agent as its listener and starts a load. The SDK
 * callbacks then report success or failure. loadPending lets the error and no-offer callbacks
 * report at most one failure per request. failCount carries the count of consecutive errors from
 * one request to the next.
 */
package com.cleversolutions.adapters.dorlebex

import android.app.Activity
import android.graphics.Color
import android.view.ViewGroup
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.dorlebex.sdk.api.DorlebexSDK
import com.dorlebex.sdk.api.ui_views.new_dorlebex_banner.DorlebexBannerView

internal class DorlebexBannerAgent : MediationBannerAgent(), com.dorlebex.sdk.api.ui_views.dorlebex_banner.DorlebexBannerListener {
    private var bannerView: DorlebexBannerView? = null
    /**
     * Set by each request and cleared by the first no-offer or error callback, so a late duplicate
     * callback is ignored.
     */
    private var loadPending = false
    /**
     * Consecutive error count; onBannerReady resets it to zero, and so does the drop in
     * onBannerError.
     */
    private var failCount = 0
    override val view: DorlebexBannerView?
        get() = bannerView

    override fun disposeAd() {
        super.disposeAd()
        // destroyMainThread ends in onDestroyMainThread, which detaches the listener and destroys
        // the web view of the current banner.
        destroyMainThread(view)
        bannerView = null
    }

    override val versionInfo: String
        get() = DorlebexSDK.getSDKVersion()

    /**
     * Detaches this listener before destroyWebView() so no callback reaches an agent whose view is already torn
     * down.
     */
    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is DorlebexBannerView) {
            target.setDorlebexBannerListener(null)
            target.destroyWebView()
        }
    }

    override fun onRequestMainThread() {
        val context = context
        val banner = DorlebexBannerView(context)
        // Uses the agent's context when it is an Activity, otherwise whatever activity
        // contextService can supply, which may be null.
        banner.setActivity(if (context is Activity) context else contextService.activityOrNull)
        banner.setBannerPosition(com.dorlebex.sdk.api.ui_views.new_dorlebex_banner.BannerPosition.BOTTOM_CENTER)
        banner.setDorlebexBannerListener(this)
        banner.release()
        // The view is stored before load() so that callbacks and disposeAd can reach it.
        bannerView = banner
        loadPending = true
        // If isShowing() already reports a banner on screen, success is reported at once and load() is skipped.
        if (banner.isShowing()) {
            onAdLoaded()
        } else {
            banner.load()
        }
    }

    override fun requestAd() {
        requestMainThread()
    }

    // No fill
    override fun onBannerNoOffers() {
        if (loadPending) {
            loadPending = false
            onAdFailedToLoad("No Fill", AdError.CODE_NO_FILL)
        }
    }

    // Banner loaded
    override fun onBannerReady() {
        failCount = 0
        val view = view
        if (view != null) {
            val context = context
            // If the context is not an Activity, setActivity receives null here.
            view.setActivity(context as? Activity)
            // Sizes the view to the standard banner dimensions converted to pixels for this
            // context.
            view.layoutParams = ViewGroup.LayoutParams(AdSize.BANNER.widthPixels(context), AdSize.BANNER.heightPixels(context))
            view.setBackgroundColor(Color.TRANSPARENT)
            view.show()
            onAdLoaded()
        } else {
            onAdFailedToLoad("Ad loaded but view is null", AdError.CODE_INTERNAL_ERROR, 120f)
        }
    }

    // Load error; the second failure in a row drops the banner
    override fun onBannerError(error: String?) {
        if (loadPending) {
            loadPending = false
            // Trace: the first error makes failCount 1 and is reported with the SDK message. A
            // second error before any onBannerReady makes it 2, which takes the else branch,
            // disposes the view and resets the count to 0.
            failCount++
            if (failCount < 2) onAdFailedToLoad(error, AdError.CODE_INTERNAL_ERROR)
            else {
                disposeAd()
                failCount = 0
                onAdFailedToLoad("Session ignored", AdError.CODE_INTERNAL_ERROR, 560f)
            }
        }
    }

    // Banner closed
    override fun onBannerClose() {
        warning("Banner closed callback")
    }
}
