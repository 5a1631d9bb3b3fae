/*
 * Wraps one banner agent for placement in a BannerContainer and registers itself as the agent's
 * content listener on creation. attachTo moves the agent's view into the container in place of
 * whatever it held, resumes the agent and reports the first show. hideIn pauses and hides the view
 * and empties the container. destroy drops the user callback and posts a step that clears both
 * agent listeners and disposes the ad. Pause, view removal, impression and attach calls log
 * exceptions as warnings; a failed attach also makes the container load the next ad.
 */
package com.cleversolutions.internal.content

import android.view.View
import android.view.ViewGroup

import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.impl.BannerContainer
import com.cleversolutions.internal.mediation.AgentListener
import com.cleversolutions.internal.mediation.MediationRequest

internal class BannerContent(
    val agent: MediationBannerAgent,
    controller: MediationRequest
) : AdContent(controller, null) {

    init {
        agent.contentListener = this
    }

    fun setLoadListener(listener: AgentListener?) {
        agent.loadListener = listener
    }

    fun hideIn(container: BannerContainer) {
        // Acts only when the view is not already GONE. A null view also passes this check, so the
        // agent is still paused and the container still emptied.
        if (agent.view?.visibility != View.GONE) {
            try {
                agent.log("Hidden agent", true)
                agent.pause()
            } catch (th: Throwable) {
                agent.warning("Exception on pause: $th")
            }
            agent.view?.visibility = View.GONE
            try {
                container.removeAllViewsInLayout()
            } catch (th: Throwable) {
                agent.warning("Remove all child: $th")
            }
        }
    }

    fun destroy() {
        // The callback is cleared at once, so later dispatches get a null callback, while the
        // agent teardown runs later through CASHandler.post.
        callback = null
        CASHandler.post { destroyAgent(this) }
    }

    fun isRefreshPaused(): Boolean = agent.refreshPaused.get()

    fun isRefreshable(): Boolean = agent.refreshable

    fun notifyImpression() {
        try {
            agent.impressionComplete()
        } catch (th: Throwable) {
            agent.warning("Impression complete: $th")
        }
    }

    fun trackImpression() {
        reportImpressionOnce(agent)
    }

    /**
     * Returns false without touching the container when the view is null or the sizes differ. A
     * view that is already a child of this container is left as it is and true is returned, so
     * nothing is reported again.
     */
    fun attachTo(container: BannerContainer): Boolean {
        val view = agent.view
        if (view == null) {
            agent.warning("Attached banner view are null")
            return false
        }
        if (container.size != agent.size) {
            agent.warning("Size not match with required: ${container.size}")
            return false
        }
        if (view.parent != container) {
            try {
                (view.parent as? ViewGroup)?.removeView(view)
            } catch (th: Throwable) {
                agent.warning("Remove banner from parent: $th")
            }
            try {
                container.removeAllViewsInLayout()
            } catch (th: Throwable) {
                agent.warning("Remove all child: $th")
            }
            return try {
                view.visibility = View.VISIBLE
                container.addView(view)
                agent.resume()
                // isShown stays set after the first attach, so re-attaching after hideIn only
                // logs, with no second reportShown or TryShow event.
                if (isShown) {
                    agent.log("Shown")
                } else {
                    reportShown(agent)
                    reportEvent("TryShow", agent)
                }
                true
            } catch (th: Throwable) {
                // On failure the container is asked to load the next ad, and false is returned.
                agent.warning("Attach banner view: $th")
                container.loadNextAd()
                false
            }
        }
        return true
    }

    override fun onClicked(agent: MediationAgent) {
        // A click that comes before any impression report triggers that report first, so revenue
        // is recorded before the click event goes out.
        reportImpressionOnce(this.agent)
        super.onClicked(agent)
    }

    private companion object {
        fun destroyAgent(banner: BannerContent) {
            // Both listeners are cleared before disposal, so the agent keeps no reference back to
            // this content or its loader.
            with(banner.agent) {
                loadListener = null
                contentListener = null
                safeDisposeAd()
            }
        }
    }
}
