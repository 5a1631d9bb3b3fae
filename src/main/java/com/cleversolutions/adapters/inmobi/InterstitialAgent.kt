/*
 * Presents an InMobi interstitial as a mediation agent, with an optional bidding unit. The
 * interstitial is built lazily by a request or a preload and is bound at construction to a
 * listener that is made once per agent. Without a bidding unit a request calls load; with one,
 * both load and preload go through the preload manager. The listener passes fetch results to the
 * bidding unit and passes load, display, dismiss, click and reward-unlock events to the agent.
 * isAdCached needs both the base cached state and a live interstitial, which disposeAd clears.
 */
package com.cleversolutions.adapters.inmobi

import android.app.Activity
import android.content.Context

import com.cleversolutions.ads.mediation.MediationAgent
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener
import com.inmobi.sdk.InMobiSdk

class InterstitialAgent(
        private val placementId: Long,
        biddingUnit: AdapterBiddingUnit?
) : MediationAgent(), AdapterBiddingUnit.Preloader {

    private var interstitial: InMobiInterstitial? = null
    private var creativeId: String? = null

    private val listener = InterstitialListener(biddingUnit)

    fun setCreativeId(creativeId: String?) {
        this.creativeId = creativeId
    }

    override fun disposeAd() {
        super.disposeAd()
        // Only the reference is cleared; after this isAdCached is false and showAd reports a show
        // failure.
        interstitial = null
    }

    override val creativeIdentifier: String? get() {
        return creativeId
    }

    override val versionInfo: String get() {
        return InMobiSdk.getVersion()
    }

    override val isAdCached: Boolean get() {
        return super.isAdCached && interstitial != null
    }

    override fun onRequestMainThread() {
        // An interstitial left by startPreload is reused so that the preloaded ad is the one
        // loaded.
        val ad = interstitial ?: createInterstitial(findActivity())
        if (listener.biddingUnit == null) ad.load()
        else ad.getPreloadManager().load()
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun showAd() {
        interstitial?.let {
            // The ad is shown only when it exists and reports ready; in every other case the code
            // falls through to the show failure below.
            if (it.isReady()) return it.show()
        }
        showFailed("Ad not ready")
    }

    fun createInterstitial(activity: Activity): InMobiInterstitial {
        // The listener is fixed when the interstitial is constructed, so every event from this ad
        // goes to this agent.
        val ad = InMobiInterstitial(activity, placementId, listener)
        ad.setExtras(AgentUtils.createExtras(this))
        interstitial = ad
        return ad
    }

    override fun startPreload(context: Context, bidding: AdapterBiddingUnit) {
        // The preload context is used when it is an Activity; otherwise the agent's own activity
        // is found.
        val ad = interstitial ?: createInterstitial(if (context is Activity) context else findActivity())
        ad.getPreloadManager().preload()
    }

    override val isShowWithoutNetwork: Boolean get() {
        return false
    }

    private inner class InterstitialListener(
            val biddingUnit: AdapterBiddingUnit?
    ) : InterstitialAdEventListener() {

        override fun onAdLoadSucceeded(inMobiInterstitial: InMobiInterstitial, metaInfo: AdMetaInfo) {
            // The creative id is stored before loaded is reported, so creativeIdentifier already
            // holds it.
            setCreativeId(metaInfo.creativeID)
            onAdLoaded()
        }

        override fun onAdDismissed(inMobiInterstitial: InMobiInterstitial) {
            onAdClosed()
        }

        override fun onAdDisplayFailed(inMobiInterstitial: InMobiInterstitial) {
            // A display failure is reported as a show failure with the text "Internal".
            showFailed("Internal")
        }

        override fun onAdDisplayed(inMobiInterstitial: InMobiInterstitial, metaInfo: AdMetaInfo) {
            onAdShown()
        }

        override fun onAdFetchFailed(inMobiInterstitial: InMobiInterstitial, status: InMobiAdRequestStatus) {
            // A fetch failure goes only to the bidding unit; with no bidding unit it is ignored.
            biddingUnit?.onFetchFailed(this@InterstitialAgent, status)
        }

        override fun onRewardsUnlocked(inMobiInterstitial: InMobiInterstitial, map: Map<Any, Any>) {
            // Reward unlocking is reported as completion; the reward map is not read.
            onAdCompleted()
        }

        override fun onAdLoadFailed(inMobiInterstitial: InMobiInterstitial, inMobiAdRequestStatus: InMobiAdRequestStatus) {
            // The InMobi status is converted by AgentUtils.toBiddingError into the message and
            // code that are reported.
            val error = AgentUtils.toBiddingError(inMobiAdRequestStatus)
            onAdFailedToLoad(error.message, error.code)
        }

        override fun onAdFetchSuccessful(inMobiInterstitial: InMobiInterstitial, metaInfo: AdMetaInfo) {
            biddingUnit?.onFetchSucceeded(this@InterstitialAgent, metaInfo)
        }

        override fun onAdClicked(inMobiInterstitial: InMobiInterstitial, map: Map<Any, Any>) {
            this@InterstitialAgent.onAdClicked()
        }
    }
}
