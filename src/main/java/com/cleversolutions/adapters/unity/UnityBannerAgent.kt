/*
 * Loads a Unity Ads banner for a single placement at the agent's current size and passes the
 * listener results back to the mediation base. A new BannerView is created for each request. Views
 * are torn down through destroyMainThread, both on dispose and after a failed load.
 */
package com.cleversolutions.adapters.unity

import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.unity3d.ads.UnityAds
import com.unity3d.services.banners.BannerErrorCode
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize

internal class UnityBannerAgent(private val placement: String) : MediationBannerAgent(), BannerView.IListener {
    private var bannerView: BannerView? = null
    override val view: BannerView?
        get() = bannerView

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(view)
        bannerView = null
    }

    override val creativeIdentifier: String
        get() = placement

    override val versionInfo: String
        get() = UnityAds.getVersion()

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is BannerView) target.destroy()
    }

    override fun onRequestMainThread() {
        // The banner size comes from the agent's size width and height.
        val view = BannerView(findActivity(), placement, UnityBannerSize(size.width, size.height))
        // The view is stored before load() so that disposeAd or a failure callback can destroy it.
        bannerView = view
        view.setListener(this)
        view.load()
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun onBannerClick(banner: BannerView?) {
        onAdClicked()
    }

    override fun onBannerFailedToLoad(banner: BannerView?, error: BannerErrorInfo?) {
        // The failed view is destroyed and cleared before the failure is reported.
        destroyMainThread(view)
        bannerView = null
        // A null error becomes "Unknown error". NO_FILL maps to the no-fill code. Any other error
        // passes the SDK message on as an internal error.
        if (error == null) onAdFailedToLoad(
            "Unknown error",
            AdError.CODE_INTERNAL_ERROR
        ) else if (error.errorCode == BannerErrorCode.NO_FILL) onAdFailedToLoad(
            "No Fill",
            AdError.CODE_NO_FILL
        ) else onAdFailedToLoad(error.errorMessage, AdError.CODE_INTERNAL_ERROR)
    }

    override fun onBannerLoaded(banner: BannerView?) {
        onAdLoaded()
    }

    /**
     * Leaving the application triggers no mediation event.
     */
    override fun onBannerLeftApplication(banner: BannerView?) {}
}
