/*
 * Routes IronSource demand-only interstitial and rewarded callbacks, which identify ads only by
 * instance id, to per-instance mediation agents. createAgent builds an agent for an id and records
 * it in one of two maps by type. Each callback looks the id up in the matching map and forwards
 * the event, doing nothing when no agent is found. The agents themselves only start loads and
 * shows by instance id.
 */
package com.cleversolutions.adapters.ironsource

import android.app.Activity
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASHandler
import com.ironsource.environment.ContextProvider
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.utils.IronSourceUtils

internal class DemandOnlyListener : ISDemandOnlyInterstitialListener,
    ISDemandOnlyRewardedVideoListener {

    /**
     * Interstitial agent bound to one demand-only instance id, which is also its creative
     * identifier; its load and show results arrive through the enclosing listener's interstitial
     * callbacks.
     */
    private class DemandOnlyInterstitialAgent(
        private val instanceId: String
    ) : MediationAgent() {
        override val versionInfo: String get() = IronSourceUtils.getSDKVersion()
        override val isShowWithoutNetwork get() = false
        override val creativeIdentifier: String get() = instanceId

        /**
         * If the SDK already holds a ready interstitial for this id, loaded is reported at once
         * and no new load is made; otherwise a load starts against the activity from findActivity.
         */
        override fun requestAd() {
            if (IronSource.isISDemandOnlyInterstitialReady(instanceId)) {
                onAdLoaded()
            } else {
                val activity = findActivity()
                IronSource.loadISDemandOnlyInterstitial(activity, instanceId)
            }
        }

        override fun showAd() {
            if (IronSource.isISDemandOnlyInterstitialReady(instanceId)) {
                val context = context
                // The agent's context is passed to ContextProvider only when it is an Activity;
                // any other context leaves the provider as it was.
                if (context is Activity) {
                    ContextProvider.getInstance().updateActivity(context)
                }
                IronSource.showISDemandOnlyInterstitial(instanceId)
            } else {
                // No show is started here, so the failure is reported directly instead of through
                // a callback.
                showFailed("Ad Not Ready")
            }
        }
    }

    /**
     * Rewarded counterpart of the interstitial agent, using the rewarded-video availability, load
     * and show calls for the same instance id.
     */
    private class DemandOnlyRewardedAgent(
        private val instanceId: String
    ) : MediationAgent() {
        override val versionInfo: String get() = IronSourceUtils.getSDKVersion()
        override val isShowWithoutNetwork get() = false
        override val creativeIdentifier: String get() = instanceId

        override fun requestAd() {
            if (IronSource.isISDemandOnlyRewardedVideoAvailable(instanceId)) {
                onAdLoaded()
            } else {
                val activity = findActivity()
                IronSource.loadISDemandOnlyRewardedVideo(activity, instanceId)
            }
        }

        override fun showAd() {
            if (IronSource.isISDemandOnlyRewardedVideoAvailable(instanceId)) {
                val context = context
                if (context is Activity) {
                    ContextProvider.getInstance().updateActivity(context)
                }
                IronSource.showISDemandOnlyRewardedVideo(instanceId)
            } else {
                showFailed("Ad Not Ready")
            }
        }
    }

    /**
     * Keyed by instance id; creating a second agent of the same type for an id replaces the first,
     * so later callbacks reach only the newer one.
     */
    private val interstitialAgents = HashMap<String, MediationAgent>()
    private val rewardedAgents = HashMap<String, MediationAgent>()

    // Type 2 is interstitial, any other type is rewarded
    fun createAgent(id: String, type: Int): MediationAgent {
        val agent = if (type == 2) {
            DemandOnlyInterstitialAgent(id)
        } else {
            DemandOnlyRewardedAgent(id)
        }
        // The map entry is written inside the block given to CASHandler.main, while the agent is
        // returned at once; a callback for this id handled before that block runs finds no entry
        // and is ignored.
        CASHandler.main {
            if (type == 2) {
                interstitialAgents[id] = agent
            } else {
                rewardedAgents[id] = agent
            }
        }
        return agent
    }

    // region Interstitial

    override fun onInterstitialAdClicked(instanceId: String?) {
        // A null instance id never matches, because only non-null ids are stored, so such
        // callbacks are dropped by the safe call.
        interstitialAgents[instanceId]?.onAdClicked()
    }

    override fun onInterstitialAdClosed(instanceId: String?) {
        interstitialAgents[instanceId]?.onAdClosed()
    }

    override fun onInterstitialAdLoadFailed(instanceId: String?, error: IronSourceError?) {
        interstitialAgents[instanceId]?.reportLoadError(error)
    }

    override fun onInterstitialAdOpened(instanceId: String?) {
        interstitialAgents[instanceId]?.onAdShown()
    }

    override fun onInterstitialAdReady(instanceId: String?) {
        interstitialAgents[instanceId]?.onAdLoaded()
    }

    override fun onInterstitialAdShowFailed(instanceId: String?, error: IronSourceError?) {
        // A missing error or error message is reported as "Empty error".
        interstitialAgents[instanceId]?.showFailed(error?.errorMessage ?: "Empty error")
    }

    // endregion

    // region Rewarded

    override fun onRewardedVideoAdClicked(instanceId: String?) {
        rewardedAgents[instanceId]?.onAdClicked()
    }

    override fun onRewardedVideoAdClosed(instanceId: String?) {
        rewardedAgents[instanceId]?.onAdClosed()
    }

    override fun onRewardedVideoAdLoadFailed(instanceId: String?, error: IronSourceError?) {
        rewardedAgents[instanceId]?.reportLoadError(error)
    }

    override fun onRewardedVideoAdLoadSuccess(instanceId: String?) {
        rewardedAgents[instanceId]?.onAdLoaded()
    }

    override fun onRewardedVideoAdOpened(instanceId: String?) {
        rewardedAgents[instanceId]?.onAdShown()
    }

    override fun onRewardedVideoAdRewarded(instanceId: String?) {
        // The reward is forwarded as onAdCompleted; closing arrives separately through
        // onRewardedVideoAdClosed.
        rewardedAgents[instanceId]?.onAdCompleted()
    }

    override fun onRewardedVideoAdShowFailed(instanceId: String?, error: IronSourceError?) {
        rewardedAgents[instanceId]?.showFailed(error?.errorMessage ?: "Empty error")
    }

    // endregion

}
