/*
 * Presents an InMobi banner as a mediation banner, with an optional bidding unit. The banner is
 * built lazily by a request or a preload and wrapped in a FrameLayout, and that container is what
 * view returns. Without a bidding unit, a request loads the banner directly; with one, both load
 * and preload go through the banner's preload manager. The single listener passes fetch results to
 * the bidding unit and load results and clicks to this agent. disposeAd destroys the banner in
 * onDestroyMainThread and clears the banner and container references.
 */
package com.cleversolutions.adapters.inmobi

import android.app.Activity
import android.content.Context
import android.widget.FrameLayout
import android.widget.RelativeLayout

import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.listeners.BannerAdEventListener
import com.inmobi.sdk.InMobiSdk

class BannerAgent(
        private val placementId: Long,
        biddingUnit: AdapterBiddingUnit?
) : MediationBannerAgent(), AdapterBiddingUnit.Preloader {

    private var container: FrameLayout? = null
    private var banner: InMobiBanner? = null
    private var creativeId: String? = null
    /**
     * Made once and handed to every banner that createBanner builds; its biddingUnit decides the
     * load path in onRequestMainThread.
     */
    private val listener = BannerListener(biddingUnit)

    override val view: FrameLayout?
        get() = container

    override fun disposeAd() {
        super.disposeAd()
        // The banner is destroyed on the main thread before both references are dropped.
        destroyMainThread(banner)
        setContainer(null)
        banner = null
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        (target as? InMobiBanner)?.destroy()
    }

    override val creativeIdentifier: String? get() {
        return creativeId
    }

    override val versionInfo: String get() {
        return InMobiSdk.getVersion()
    }

    override fun onRequestMainThread() {
        // An existing banner, for example one made by startPreload, is reused so that its
        // preloaded content is the one loaded.
        val banner = banner ?: createBanner(findActivity())
        if (listener.biddingUnit == null) banner.load(findActivity())
        else banner.getPreloadManager().load()
    }

    override fun requestAd() {
        requestMainThread()
    }

    fun setContainer(parent: FrameLayout?) {
        container = parent
    }

    fun setCreativeId(value: String?) {
        creativeId = value
    }

    fun createBanner(activity: Activity): InMobiBanner {
        // The old banner is destroyed before it is replaced; an error is only logged, so the new
        // banner is still built.
        try {
            banner?.destroy()
        } catch (e: Throwable) {
            warning("Destroy error: $e")
        }
        val newBanner = InMobiBanner(activity, placementId)
        // Auto-refresh and animation are both off, so the banner changes only when this agent
        // requests a load.
        newBanner.setEnableAutoRefresh(false)
        newBanner.setAnimationType(InMobiBanner.AnimationType.ANIMATION_OFF)
        newBanner.setListener(listener)
        newBanner.setExtras(AgentUtils.createExtras(this))
        // The banner and its container share the same layout params, copied into
        // RelativeLayout.LayoutParams for the container.
        val params = createLayoutParams()
        newBanner.layoutParams = params
        // The container is built on the application context, while the banner itself uses the
        // activity.
        val root = FrameLayout(activity.applicationContext)
        root.layoutParams = RelativeLayout.LayoutParams(params)
        root.addView(newBanner)
        banner = newBanner
        setContainer(root)
        return newBanner
    }

    /**
     * Builds the banner on findActivity's activity if there is none yet and starts a preload; the
     * listener passes the fetch result to the bidding unit.
     */
    override fun startPreload(context: Context, bidding: AdapterBiddingUnit) {
        val banner = banner ?: createBanner(findActivity())
        banner.getPreloadManager().preload()
    }

    private inner class BannerListener(val biddingUnit: AdapterBiddingUnit?) : BannerAdEventListener() {

        override fun onAdLoadSucceeded(banner: InMobiBanner, metaInfo: AdMetaInfo) {
            // The creative id is stored before loaded is reported, so creativeIdentifier already
            // holds it.
            setCreativeId(metaInfo.creativeID)
            onAdLoaded()
        }

        override fun onAdFetchFailed(banner: InMobiBanner, status: InMobiAdRequestStatus) {
            // A fetch failure goes only to the bidding unit; with no bidding unit it is ignored.
            biddingUnit?.onFetchFailed(this@BannerAgent, status)
        }

        override fun onAdClicked(banner: InMobiBanner, map: Map<Any, Any>) {
            this@BannerAgent.onAdClicked()
        }

        override fun onAdLoadFailed(banner: InMobiBanner, status: InMobiAdRequestStatus) {
            // The InMobi status is converted by AgentUtils.toBiddingError into the message and
            // code that are reported.
            val error = AgentUtils.toBiddingError(status)
            onAdFailedToLoad(error.message, error.code)
        }

        override fun onAdFetchSuccessful(banner: InMobiBanner, metaInfo: AdMetaInfo) {
            biddingUnit?.onFetchSucceeded(this@BannerAgent, metaInfo)
        }
    }
}
