package com.cleversolutions.ads.mediation

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.cleversolutions.ads.AdSize
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.mediation.MediationHost
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A banner agent: its [view] is placed in the banner container. An agent built with
 * [ownRefresh] refreshes itself, so the container does not refresh it.
 */
abstract class MediationBannerAgent(ownRefresh: Boolean) : MediationAgent() {

    constructor() : this(false)

    open val view: View?
        get() = null

    /** The container may replace this banner after its refresh interval. */
    var refreshable: Boolean = !ownRefresh

    /** Set while the banner is hidden: the container does not refresh it. */
    val refreshPaused = AtomicBoolean(false)

    /**
     * Stays a banner when the manager gives no size.
     */
    var size: AdSize = AdSize.BANNER
        private set

    /** 0 banner, 1 leaderboard, 2 medium rectangle. */
    val sizeId: Int
        get() = when {
            // 250 and above is a medium rectangle, 90 to 249 a leaderboard: heights 50, 90, 250
            // give 0, 1, 2.
            size.height >= 250 -> 2
            size.height >= 90 -> 1
            else -> 0
        }

    override fun initManager(manager: MediationHost, cpm: Double, info: MediationInfo) {
        // Taken before super, and only when the manager has a size.
        manager.adSize?.let { size = it }
        super.initManager(manager, cpm, info)
    }

    open fun pause() {
        // Atomic, so a pause set on one thread is seen by readers on another.
        refreshPaused.set(true)
    }

    open fun resume() {
        refreshPaused.set(false)
    }

    /** The container moved on from this banner after its impression. */
    open fun impressionComplete() {}

    /** Runs [onDestroyMainThread] for [target] on the main thread; null does nothing. */
    fun destroyMainThread(target: Any?) {
        // Nothing to destroy, so nothing is posted.
        if (target == null) return
        CASHandler.main {
            try {
                onDestroyMainThread(target)
            } catch (e: Throwable) {
                warning("Destroy failed: $e")
            }
        }
    }

    /** Removes a view target from its parent. */
    open fun onDestroyMainThread(target: Any) {
        // Any other target is left as is unless a subclass handles it.
        if (target is View) (target.parent as? ViewGroup)?.removeView(target)
    }

    /** Layout of the banner's size in pixels, centered. */
    fun createLayoutParams(): ViewGroup.MarginLayoutParams {
        // Sizes are converted to pixels with the agent's context.
        return FrameLayout.LayoutParams(size.widthPixels(context), size.heightPixels(context), Gravity.CENTER)
    }

    /** Full width of the container, the banner's height, centered. */
    fun createAdaptiveLayout(): ViewGroup.LayoutParams {
        return FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            size.heightPixels(context),
            Gravity.CENTER
        )
    }
}
