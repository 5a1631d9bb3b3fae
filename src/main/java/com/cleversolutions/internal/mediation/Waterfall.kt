/*
 * Walks an ordered array of mediation units for one ad type, loading them one at a time under a
 * cpm floor kept by the MediationRequest controller. run() moves unitIndex forward, skips units
 * below the current priority, creates agents lazily and gives each network one requesting agent
 * through agentsByNetwork and the LoadTimer. The callbacks onLoaded, onFailedToLoad and
 * onMediationInitialized re-enter that walk. When a pass ends, fallBack lowers priority and calls
 * start() again, or at priority 0 asks the controller to select a winner. unitIndex equal to
 * units.size means exhausted, and start() resets it to 0.
 */
package com.cleversolutions.internal.mediation

import android.content.ActivityNotFoundException
import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInitListener
import com.cleversolutions.ads.mediation.MediationUnit
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.bidding.WRONG_CONFIGURATION_DELAY
import com.cleversolutions.internal.getStateMessage
import com.cleversolutions.internal.services.AdapterRegistry
import com.cleversolutions.internal.services.AdsCore
import java.util.HashMap

/**
 * WaterFall
 */
internal class Waterfall(override val adType: AdType,
                         private val units: Array<MediationUnit>,
                         private var priority: Int,
                         private val controller: MediationRequest)
    : Runnable, MediationInitListener, MediationHost, AgentListener {

    /**
     * Maps each network name to the agent now requesting for it; the entry blocks other units of
     * that network until unregisterAgent removes it.
     */
    private val agentsByNetwork: HashMap<String, MediationAgent> = HashMap()
    /**
     * Starts at units.size, the exhausted state, so nothing loads until start() sets it to 0.
     */
    private var unitIndex: Int = units.size
    private val timer = LoadTimer()

    private val waterfallTitle: String
        get() = "${controller.typeName} Waterfall"

    private fun resetIndex() {
        unitIndex = units.size
    }

    override val adSize: AdSize? get() {
        return controller.size
    }

    override val context: Context get() {
        return controller.context ?: AdsCore.contextService.context
    }

    /**
     * Only the agent the timer waits on moves the walk on; run() then resumes from the current
     * unitIndex, and a failure from any other agent just frees its network slot.
     */
    override fun onFailedToLoad(agent: MediationAgent) {
        unregisterAgent(agent)
        if (timer.isWaitingFor(agent)) {
            timer.cancel()
            run()
        }
    }

    override fun onLoaded(agent: MediationAgent) {
        unregisterAgent(agent)
        if (timer.isWaitingFor(agent))
            timer.cancel()
        // The loaded cpm becomes the floor, so run() stops at a later unit with a lower cpm.
        controller.applyFloor(agent.cpm)

        // A pass still in progress is cut short and fallBack moves to the next priority; if the
        // pass was already exhausted, the controller restarts loading instead.
        if (unitIndex < units.size) {
            resetIndex()
            fallBack(controller)
        } else {
            controller.restartLoad()
        }
    }

    override fun onMediationInitialized(wrapper: MediationAdapter) {
        // Try loading again after initializing network
        run()
    }

    /**
     * When AdsCore queues this runnable, the request is postponed and unitIndex is left unchanged.
     */
    override fun run() {
        if (AdsCore.instance.runOrQueue(this)) {
            if (AdsCore.instance.isDebugMode) {
                Log.println(Log.VERBOSE, "CAS", "$waterfallTitle Request was postponed")
            }
            return
        }

        while (unitIndex < units.size) {
            val unit = units[unitIndex]
            // Skip units with low priority
            if (unit.networkInfo.lvl < priority) {
                unitIndex++
                continue
            }
            // Check floor cpm
            val floor = controller.floor
            // A unit below a positive floor ends the pass: the index is reset and the loop exits
            // into fallBack. For example, floor 1.5 stops at a unit with cpm 1.2.
            if (floor > 0 && unit.cpm < floor) {
                logMessage("Skipped with floor $floor", unit, false)
                resetIndex()
                break
            }
            // createAgent returns false only while the adapter initializes; onMediationInitialized
            // then calls run() again to retry.
            if (unit.statusCode == 1 && !createAgent(unitIndex))
                return

            // The slot is read again because createAgent may have replaced it with an agent; a
            // slot that is still not an agent is skipped.
            val agent = units[unitIndex] as? MediationAgent
            var loading = false
            if (agent != null) {
                when (agent.statusCode) {
                    // Status code 2 ends this run, and the walk waits on that unit.
                    2 -> loading = true
                    else -> {
                        if (agent.isRequestAllowed) {
                            try {
                                // An agent that still holds a content listener is not reloaded; it
                                // gets an error and the walk moves on.
                                if (agent.contentListener != null) {
                                    agent.setError("Agent still visible")
                                } else if (agent.isAdCached) {
                                    // Cached
                                    agent.onRequestSuccess()
                                    loading = true
                                } else {
                                    val network = agent.networkInfo.net
                                    val other = agentsByNetwork[network]
                                    // The same agent may request again, but a second agent of the
                                    // same network gets an error and is passed over.
                                    if (other == null || other == agent) {
                                        agent.log("Begin request", true)
                                        agentsByNetwork[network] = agent
                                        timer.start(agent)
                                        loading = true
                                    } else {
                                        agent.setError("Another is already processed")
                                    }
                                }
                            } catch (throwable: Throwable) {
                                // Any exception while starting becomes a request failure with
                                // WRONG_CONFIGURATION_DELAY, and the finally block reports the
                                // unit in every branch.
                                agent.onRequestFailed(throwable.toString(), 0, WRONG_CONFIGURATION_DELAY)
                            } finally {
                                notifyUnitChanged(agent)
                            }
                            if (loading)
                                return
                        }
                    }
                }
            }
            if (loading)
                return
            unitIndex++
        }
        // Reached after the last unit or after a floor break.
        fallBack(controller)
    }

    /**
     * Unhooks every created agent from this waterfall, disposes its ad and marks the waterfall
     * exhausted; units that are not agents are left untouched.
     */
    fun disposeAgents() {
        timer.cancel()
        units.forEach {
            if (it is MediationAgent) {
                it.manager = null
                it.loadListener = null
                it.safeDisposeAd()
            }
        }
        resetIndex()
    }

    /**
     * Returns the first cached agent in array order. Without a connection, only agents with
     * isShowWithoutNetwork qualify, and the others are logged and passed over.
     */
    fun getReadyAgent(): MediationAgent? {
        val isConnected = AdsCore.instance.networkStateManager.isConnected()
        return units.firstNotNullOfOrNull {
            if (it is MediationAgent && it.isAdCached) { // Cached unit
                if (isConnected || it.isShowWithoutNetwork)
                    it
                else {
                    it.log("Ready but show are not allowed without network connection")
                    null
                }
            } else null
        }
    }

    fun getUnits(): Array<MediationUnit> {
        return units
    }

    fun isExhausted(): Boolean {
        return unitIndex >= units.size
    }

    /**
     * Returns the first cpm below lowerCpm in array order, skipping agents with status code 3 and
     * non-agent units whose cpm is not positive; 0.0 means none was found. For example, cpms 3.0
     * and 2.0 with lowerCpm 2.5 give 2.0.
     */
    fun findLowerCpm(lowerCpm: Double): Double {
        units.forEach {
            if (it is MediationAgent) {
                if (it.statusCode != 3 && it.cpm < lowerCpm)
                    return it.cpm
            } else {
                // Not running and not loaded unit
                val cpm = it.cpm
                if (cpm > 0.0 && cpm < lowerCpm)
                    return cpm
            }
        }
        return 0.0
    }

    fun start(controller: MediationRequest) {
        // An exhausted waterfall starts a fresh pass at index 0, while a pass already underway
        // keeps its index and applies a ready agent's cpm as the floor.
        if (isExhausted()) {
            // Begin again from the first unit
            unitIndex = 0
            if (AdsCore.instance.isDebugMode) {
                Log.println(Log.VERBOSE, "CAS", "$waterfallTitle Begin request with priority $priority")
            }
        } else {
            // Use the ready agent's cpm as floor
            getReadyAgent()?.let {
                controller.applyFloor(it.cpm)
            }
        }

        // run() is posted to CASHandler rather than called directly.
        CASHandler.post(this)
    }

    /**
     * Replaces the unit at index with an agent from its network's adapter. It returns false only
     * while the adapter initializes with this waterfall as listener; true lets run() go on, even
     * when the unit got an error status.
     */
    private fun createAgent(index: Int): Boolean {
        val info = units[index]
        try {
            val wrapper = AdapterRegistry.instance.getAdapter(info.networkInfo.net)
            if (wrapper == null) {
                info.setError("Adapter not found")
                info.statusCode = 5
                return true
            }
            if (wrapper.isInitialized) {
                val agent = when (adType.toFlag()) {
                    // Flag 1 builds a banner and needs controller.size; flags 2 and 4 build
                    // interstitial and rewarded agents.
                    1 -> wrapper.initBanner(info.networkInfo, controller.size!!)
                    2 -> wrapper.initInterstitial(info.networkInfo)
                    4 -> wrapper.initRewarded(info.networkInfo)
                    else -> throw NotImplementedError()
                }
                agent.loadListener = this
                agent.log("Agent created", true)
                // The agent takes over the cpm and network info of the slot it replaces and
                // reports back to this waterfall.
                agent.initManager(this, info.cpm, info.networkInfo)
                units[index] = agent
            } else when (wrapper.state) {
                // Adapter states 1 and 2 start initialization and stop the walk until
                // onMediationInitialized.
                2, 1 -> {
                    info.setError("Initializing")
                    wrapper.initialize(this)
                    return false
                }
                else -> {
                    info.setError(wrapper.errorMessage
                            ?: getStateMessage(wrapper.state))
                    return true
                }
            }
        } catch (ex: ActivityNotFoundException) {
            // Wait until activity set for possible to initialize
            logMessage("Init Agent delayed: $ex", info)
            // Status code stays 1, so a later pass tries creation again.
            info.setError("Wait of Activity")
            info.statusCode = 1
            return true
        } catch (t: Throwable) {
            logMessage("Create failed: ${t.localizedMessage}", info)
            info.setError(t.localizedMessage ?: "")
            // Status code 6 is printed as '_' like 1, but run() creates agents only on 1, so this
            // unit is not retried.
            info.statusCode = 6
            return true
        } finally {
            // Report the unit state
            notifyUnitChanged(units[index])
        }
        return true
    }

    /**
     * The slot is freed only if this agent holds it, so a late callback cannot release another
     * agent's slot.
     */
    override fun unregisterAgent(agent: MediationAgent) {
        if (agentsByNetwork.isNotEmpty()) {
            val network: String = agent.networkInfo.net
            if (agentsByNetwork[network] == agent)
                agentsByNetwork.remove(network)
        }
    }

    /**
     * Every change goes to the controller with event code 2, and status code 8 also triggers
     * controller.load().
     */
    override fun notifyUnitChanged(unit: MediationUnit) {
        controller.dispatchEvent(unit, 2)
        if (unit.statusCode == 8)
            controller.load()
    }

    override fun logMessage(message: String, unit: MediationUnit, isInfo: Boolean) {
        if (AdsCore.instance.isDebugMode)
            Log.println(
                if (isInfo) Log.VERBOSE else Log.DEBUG,
                "CAS",
                "$waterfallTitle [${unit.identifier}] $message"
            )
    }

    override fun logWarning(message: String, unit: MediationUnit) {
        Log.println(Log.WARN, "CAS", "$waterfallTitle [${unit.identifier}] $message")
    }

    private fun fallBack(controller: MediationRequest) {
        val debug = AdsCore.instance.isDebugMode
        // In debug mode, logs one character per unit as a status summary.
        if (debug && units.isNotEmpty()) {
            val builder = StringBuilder()
            builder.append("${this.controller.typeName} Waterfall:")
            units.forEach {
                builder.append(when (it.statusCode) {
                    0 -> if (it.isAdCached) '+' else '*'
                    1, 6 -> '_'
                    2 -> '~'
                    3 -> '-'
                    4 -> 'T'
                    7, 8 -> '>'
                    else -> '?'
                })
            }
            Log.v("CAS", builder.toString())
        }

        // Each call lowers priority by one and starts another pass, first restarting the
        // controller's load when a cached agent exists. For example, starting at priority 2 gives
        // passes at 2, 1 and 0, then selectWinner.
        if (priority > 0) {
            priority--
            if (getReadyAgent() != null)
                controller.restartLoad()
            start(controller)
        } else {
            controller.selectWinner()
        }
    }

    fun detachAgent(agent: MediationAgent) {
        // An agent found in units has its slot rebuilt by createAgent; an agent that is not found
        // only logs a warning.
        val index = units.indexOf(agent)
        if (index < 0) {
            logWarning("Try Free detached agent from waterfall", agent)
        } else {
            createAgent(index)
        }
    }
}
