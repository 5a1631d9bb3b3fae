/*
 * Runs banner mediation for one ad size and hands loaded ads to waiting BannerContainer views.
 * Views wait in loadQueue as weak references, so a collected view drops out; enqueueContainer adds
 * a view and starts a load, restartLoad serves the newest waiting view once an ad is ready, and
 * notifyFailed shows the manager's last-page ad or reports the failure. Other queue changes go
 * through updateQueue, which filters in place. When settings change, cloneWith moves the waiting
 * views to a fresh request and releases this one.
 */
package com.cleversolutions.internal.mediation

import android.util.Log
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.bidding.ErrorLogger
import com.cleversolutions.ads.bidding.ErrorMessages
import com.cleversolutions.ads.mediation.LogBuilder
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationLogger
import com.cleversolutions.internal.AdSettings
import com.cleversolutions.internal.content.BannerContent
import com.cleversolutions.internal.impl.BannerContainer
import com.cleversolutions.internal.lastpagead.LastPageBannerAgent
import com.cleversolutions.internal.services.AdsCore
import java.lang.ref.WeakReference

internal class MediationBannerContainer(
    adType: AdType,
    data: AdSettings,
    floors: FloatArray,
    private val adSize: AdSize
) : MediationRequest(adType, data, floors, adSize) {

    /**
     * New entries are appended; restartLoad and cloneWith take from the end, so the most recently
     * enqueued view is served first.
     */
    private val loadQueue = ArrayList<WeakReference<BannerContainer>>()

    override fun recreate(data: AdSettings, floors: FloatArray): MediationRequest {
        return cloneWith(data, floors)
    }

    /**
     * Each moved view goes through enqueueContainer, which starts a load on the new request; views
     * are taken from the end, so they land in the new queue in reverse order. This request is
     * released only after its queue has been drained.
     */
    fun cloneWith(data: AdSettings, floors: FloatArray): MediationBannerContainer {
        val request = MediationBannerContainer(adType, data, floors, adSize).apply {
            manager = this@MediationBannerContainer.manager
        }
        var container = loadQueue.removeLastOrNull()
        while (container != null) {
            container.get()?.let { request.enqueueContainer(it, null) }
            container = loadQueue.removeLastOrNull()
        }
        release()
        return request
    }

    override val size get() = adSize

    override val typeName get() = LogBuilder.create("Banner").append(adSize).toString()

    override fun restartLoad() {
        super.restartLoad()
        // Loops until one matching view is served; collected references are skipped, and views
        // with another size or manager leave the queue with a warning and are asked to load on
        // their own.
        while (true) {
            val container = loadQueue.removeLastOrNull() ?: break
            val view = container.get() ?: continue
            if (view.size == adSize && view.manager == manager) {
                val agent = pickAgent(true)
                if (agent is MediationBannerAgent) {
                    if (agent.view != null) {
                        view.onBannerReady(BannerContent(agent, this))
                        // One ad serves one view, so if others still wait, the state is reset and
                        // a new load starts for them.
                        if (loadQueue.isNotEmpty()) {
                            resetState()
                            load()
                        }
                        return
                    }
                    agent.warning("Show failed: view is Null")
                    // The agent is marked with a 120000 ms error delay and disposed, and the view
                    // is then re-enqueued below.
                    agent.setErrorDelay("View is Null", 120_000L)
                    agent.safeDisposeAd()
                } else {
                    MediationLogger.log(typeName, ' ', "Loaded invalid banner", Log.WARN, "CAS")
                }
                // Re-enqueueing puts the view back in the queue and starts a new load for it.
                enqueueContainer(view, null)
                return
            }
            val message = "Invalid view removed from queue with size ${view.size} and manager ${view.manager?.managerID}"
            Log.println(Log.WARN, "CAS", "$typeName $message")
            view.tryLoadAd()
        }
        if (AdsCore.isDebugMode) {
            MediationLogger.log(typeName, ' ', "Loaded but listener of Banner Container is not found", Log.DEBUG, "CAS")
        }
    }

    /**
     * Retries only while some view is still waiting for an ad.
     */
    override fun retry() {
        if (loadQueue.isNotEmpty()) {
            load()
        }
    }

    /**
     * Every queued container of that size leaves the queue and loads by itself; others stay.
     */
    fun loadForSize(size: AdSize) {
        updateQueue(1, size)
    }

    fun enqueueContainer(view: BannerContainer, content: BannerContent?) {
        // Removing the view first keeps it from being queued twice when it asks again, even if the
        // checks below then reject it.
        updateQueue(2, view)
        if (view.size != adSize) {
            MediationLogger.log(typeName, ' ', "Try load not match ad size", Log.WARN, "CAS")
            return
        }
        val manager = manager
        if (manager == null || view.manager != manager) {
            MediationLogger.log(typeName, ' ', "Try load not match mediation manager", Log.WARN, "CAS")
            return
        }
        // The impression of the view's previous content is reported only after the size and
        // manager checks pass.
        content?.notifyImpression()
        loadQueue.add(WeakReference(view))
        // The view stays queued even when banners are disabled for the manager.
        if (!manager.isEnabled(AdType.Banner)) {
            view.onBannerEmpty(AdError(AdError.CODE_MANAGER_IS_DISABLED))
            return
        }
        view.context?.let {
            this.context = it
        }
        // While real units load, a view with no ad ready is shown the manager's last-page ad
        // meanwhile, if there is one.
        if (!view.isAdReady && (waterfallManager.getUnits().isNotEmpty()
                    || biddingManager.units.isNotEmpty())) {
            val lastPage = manager.lastPageAdContent
            if (lastPage != null) {
                showLastPage(lastPage, view)
            }
        }
        resetState()
        load()
    }

    /**
     * When the manager has a last-page ad, matching views get it instead of an error; only without
     * one do they receive onBannerEmpty.
     */
    override fun notifyFailed(code: Int) {
        super.notifyFailed(code)
        val lastPage = manager?.lastPageAdContent
        if (lastPage != null) {
            updateQueue(3, lastPage)
        } else {
            updateQueue(0, AdError(code))
        }
    }

    private fun showLastPage(ad: LastPageAdContent, view: BannerContainer) {
        try {
            // A null view context throws inside the try, so it is only logged and the view
            // receives nothing.
            val agent = LastPageBannerAgent(view.context!!, ad, waterfallManager)
            view.onBannerReady(BannerContent(agent, this))
        } catch (e: Throwable) {
            ErrorLogger.logError(e, ErrorMessages.concat("Banner LastPage impression error", ": "), "CAS", e)
        }
    }

    /**
     * @param action value `0` - Failed for Ad size.
     * Value `1` - Filter by Ad Size.
     * Value `2` - Remove item from queue.
     * Value `3` - Impression LastPage.
     */
    private fun updateQueue(action: Int, value: Any?) {
        // Compacts the list in place: kept items are copied down to writeIndex and the tail is
        // removed afterwards. Entries whose container was collected or whose manager differs are
        // never copied, so every action drops them. Example: with [A, B, C] and action 2 for B, A
        // stays at 0, B is skipped, C moves to 1, and index 2 is removed.
        var writeIndex = 0
        for (readIndex in 0..loadQueue.lastIndex) {
            val item = loadQueue[readIndex]
            val container = item.get()
            if (container != null && container.manager == manager) {
                when (action) {
                    0 -> {
                        if (container.size == adSize) {
                            container.onBannerEmpty(value as AdError)
                            // With action 0, a matching container stays queued only if it
                            // autoloads; other sizes are removed.
                            if (!container.isAutoloadEnabled) continue
                        } else continue
                    }
                    1 -> {
                        if (container.size == value) {
                            // With action 1, matching containers load by themselves and leave
                            // the queue.
                            container.tryLoadAd()
                            continue
                        }
                    }
                    // Action 2 drops only the given view and keeps every other live entry.
                    2 -> if (container == value) continue
                    // Action 3 shows the last-page ad on views of this size and keeps them queued;
                    // other sizes are dropped.
                    3 -> {
                        if (container.size == adSize) {
                            showLastPage(value as LastPageAdContent, container)
                        } else continue
                    }
                    else -> {}
                }
                if (writeIndex != readIndex) {
                    loadQueue[writeIndex] = item
                }
                writeIndex++
            }
        }
        if (writeIndex < loadQueue.size && writeIndex <= loadQueue.lastIndex) {
            // Removing from the end avoids shifting the remaining elements.
            for (index in loadQueue.lastIndex downTo writeIndex) {
                loadQueue.removeAt(index)
            }
        }
    }
}
