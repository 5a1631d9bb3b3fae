package com.cleversolutions.internal.services

import android.app.Application
import android.util.Log
import com.cleversolutions.adapters.AdColonyAdapter
import com.cleversolutions.adapters.AdMobAdapter
import com.cleversolutions.adapters.DorlebexAdapter
import com.cleversolutions.adapters.InMobiAdapter
import com.cleversolutions.adapters.IronSourceAdapter
import com.cleversolutions.adapters.PSVTargetAdapter
import com.cleversolutions.adapters.SuperAwesomeAdapter
import com.cleversolutions.adapters.UnityAdsAdapter
import com.cleversolutions.adapters.VungleAdapter
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationInitListener
import com.cleversolutions.internal.AdSettings
import com.cleversolutions.internal.mediation.NetworkInfo
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds one adapter per ad network under its network name, and hands the adapters their
 * settings and the debug and mute changes.
 */
internal class AdapterRegistry : MediationInitListener {

    /** Adapters by network name. */
    val adapters: MutableMap<String, MediationAdapter> = ConcurrentHashMap()

    /**
     * Adapters registered later get the current value in register.
     */
    var mutedAdSounds = false
        set(value) {
            field = value
            for (adapter in adapters.values) adapter.onMuteAdSoundsChanged(value)
        }

    /**
     * Creates and registers every adapter, once.
     */
    @Synchronized
    fun register(application: Application) {
        // Synchronized with this check, so a second call does nothing and the adapters are not
        // created twice.
        if (adapters.isNotEmpty()) return
        adapters["AdMob"] = AdMobAdapter()
        adapters["AdColony"] = AdColonyAdapter()
        adapters["IronSource"] = IronSourceAdapter()
        adapters["UnityAds"] = UnityAdsAdapter()
        adapters["Vungle"] = VungleAdapter()
        adapters["InMobi"] = InMobiAdapter()
        adapters["SuperAwesome"] = SuperAwesomeAdapter()
        adapters["PSVTarget"] = PSVTargetAdapter()
        adapters["Dorlebex"] = DorlebexAdapter()
        // A mute set before registration found no adapters to tell, so it is passed on here.
        if (mutedAdSounds) {
            for (adapter in adapters.values) adapter.onMuteAdSoundsChanged(true)
        }
    }

    /**
     * Registers the adapters for the core's application and gives them the debug mode.
     */
    fun start() {
        // Repeated calls only send the debug mode again, since registration happens once.
        register(AdsCore.contextService.application)
        tasks()
    }

    /**
     * Passes the current debug mode on to every adapter.
     */
    fun tasks() {
        val debug = AdsCore.isDebugMode
        for (adapter in adapters.values) adapter.onDebugModeChanged(debug)
    }

    /**
     * Hands each adapter of a network that the loaded [settings] list its entry: its app settings
     * from [AdSettings.networkSettings], else its first entry in [AdSettings.networks]; then
     * starts its initialization.
     */
    fun prepareAdapters(settings: AdSettings) {
        for ((net, adapter) in adapters) {
            // An entry in networkSettings wins over the networks list. Networks found in neither
            // are skipped and not initialized.
            val info = settings.networkSettings?.get(net)?.let { NetworkInfo(net, "", it) }
                ?: settings.networks.firstOrNull { it.net == net }
                ?: continue
            // Set before initialize, so the adapter starts with this network's settings.
            adapter.networkInfo = info
            // This registry is the listener and hears onMediationInitialized.
            adapter.initialize(this)
        }
    }

    override fun onMediationInitialized(wrapper: MediationAdapter) {
        if (AdsCore.isDebugMode) Log.d("CAS", "Adapter ${wrapper.net} initialized with state ${wrapper.state}")
    }

    fun getAdapter(net: String): MediationAdapter? = adapters[net]

    /**
     * Same result as getAdapter.
     */
    fun findAdapter(net: String): MediationAdapter? = getAdapter(net)

    companion object {
        // One registry shared by the whole process.
        val instance = AdapterRegistry()
    }
}
