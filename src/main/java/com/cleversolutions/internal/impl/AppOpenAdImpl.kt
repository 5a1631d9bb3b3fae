/*
 * Loads and shows app open ads through the adapter registered under the key AdMob. The first
 * loadAd stores the context, flag and callback and posts this Runnable. run prepares AdsCore and
 * starts adapter initialization, which calls back onMediationInitialized. That callback resolves
 * the ad unit ID, creates the AppOpenAdAdapter and starts the pending load on the main thread.
 * Later loadAd calls go straight to that adapter, or fail with no fill while none exists. show
 * forwards to the same adapter with the content callback and the immersive flag.
 */
package com.cleversolutions.internal.impl

import android.app.Activity
import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.CASAppOpen
import com.cleversolutions.ads.LoadAdCallback
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.mediation.AppOpenAdAdapter
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationInitListener
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.AdSettings
import com.cleversolutions.internal.ErrorManager
import com.cleversolutions.internal.services.AdapterRegistry
import com.cleversolutions.internal.services.AdPreferences
import com.cleversolutions.internal.services.AdsCore

internal class AppOpenAdImpl(managerId: String) : CASAppOpen(), MediationInitListener, Runnable {

    override val managerId: String = managerId

    private var manager: MediationManager? = null
    private var context: Context? = null
    private var adapter: AppOpenAdAdapter? = null
    /**
     * Set by the first loadAd and never reset, so the setup sequence runs at most once per
     * instance.
     */
    private var loadRequested = false
    /**
     * Pending request data, held until startAdapterLoad hands it to the adapter or
     * notifyLoadFailed consumes the callback.
     */
    private var loadFlag = false
    private var loadCallback: LoadAdCallback? = null

    private var immersiveMode = false
    override var contentCallback: AdCallback? = null

    constructor(manager: MediationManager): this(manager.managerID) {
        this.manager = manager
    }

    override fun isAdAvailable(): Boolean {
        return adapter?.isAdAvailable() == true
    }

    override fun loadAd(context: Context, loadFlag: Boolean, listener: LoadAdCallback?) {
        this.context = context
        if (loadRequested) {
            val adapter = adapter
            if (adapter != null) {
                adapter.loadAd(context, loadFlag, listener)
            } else {
                // With no adapter stored, whether setup failed or is still running, the listener
                // gets CODE_NO_FILL on the main thread.
                listener?.let { CASHandler.main { reportLoadError(it, AdError(AdError.CODE_NO_FILL)) } }
            }
        } else {
            loadRequested = true
            this.loadFlag = loadFlag
            listener?.let { loadCallback = it }
            CASHandler.post(this)
        }
    }

    override fun run() {
        context?.let { AdsCore.instance.initContext(it) }

        AdPreferences.saveUsedFormats(AdsCore.instance.prefs, 64)

        // Only the adapter registered as AdMob is used; if it is absent, the pending callback gets
        // CODE_NO_FILL.
        val adapter = AdapterRegistry.instance.adapters["AdMob"]
        if (adapter == null) {
            Log.w("CAS", "AppOpenAd Adapter not found in build")
            notifyLoadFailed(AdError(AdError.CODE_NO_FILL))
        } else {
            adapter.initialize(this)
        }
    }

    override fun onMediationInitialized(wrapper: MediationAdapter) {
        // Falls back to the core context service when no context was stored; the stored context is
        // then cleared so this object stops holding it.
        val initContext = context ?: AdsCore.instance.contextService.context
        context = null
        // Unit ID order: a non-demo manager supplies its settings adUnitId, which requires it to
        // be a MediationManagerImpl; the ID demo or a demo-mode manager uses the fixed unit ID
        // below; any other case loads AdSettings for managerId from the context.
        val unitID = when {
            manager != null && manager?.isDemoAdMode() == false -> {
                (manager as MediationManagerImpl).settings.adUnitId
            }
            managerId == "demo" || manager?.isDemoAdMode() == true -> "ca-app-pub-3940256099942544/3419835294"
            else -> AdSettings.load(initContext, ErrorManager(managerId)).adUnitId
        }
        // A null or empty unit ID ends setup with CODE_CONFIGURATION_ERROR, and no adapter is
        // stored.
        if (unitID.isNullOrEmpty()) {
            notifyLoadFailed(AdError(AdError.CODE_CONFIGURATION_ERROR))
            return
        }
        if (wrapper.isInitialized) {
            if (AdsCore.instance.isDebugMode) Log.d("CAS", "AppOpenAd Adapter initialized")
            val adapter = wrapper.initAppOpenAd(unitID, this)
            if (adapter != null) {
                this.adapter = adapter
                // Loading runs on the main thread; the adapter field is already set, so
                // isAdAvailable and later loadAd calls can use it.
                CASHandler.main {
                    startAdapterLoad(adapter, initContext, this)
                }
            } else {
                Log.w("CAS", "AppOpenAd Adapter not supported required format")
                notifyLoadFailed(AdError(AdError.CODE_INTERNAL_ERROR))
            }
        } else {
            Log.w("CAS", "AppOpenAd Adapter initialization failed")
            notifyLoadFailed(AdError(AdError.CODE_INTERNAL_ERROR))
        }
    }

    override fun setImmersiveMode(isImmersiveMode: Boolean) {
        immersiveMode = isImmersiveMode
    }

    override fun show(activity: Activity) {
        val adapter = adapter
        // Without a loaded ad, the content callback receives the CODE_NOT_READY message and no
        // impression is recorded.
        if (adapter == null || !adapter.isAdAvailable()) {
            contentCallback?.onShowFailed(AdError(AdError.CODE_NOT_READY).message)
            return
        }
        // The impression is recorded with 0.0 before the adapter shows the ad.
        AdsCore.instance.recordImpression(activity, 0.0)
        adapter.show(activity, contentCallback, immersiveMode)
    }

    private fun notifyLoadFailed(error: AdError) {
        // The callback is cleared before dispatch, so each pending request is failed at most once.
        loadCallback?.let {
            loadCallback = null
            CASHandler.main { reportLoadError(it, error) }
        }
    }

    companion object {

        /**
         * Starts loading on the adapter with the pending load request
         * and clears the pending callback.
         */
        private fun startAdapterLoad(adapter: AppOpenAdAdapter,
            initContext: Context,
            owner: AppOpenAdImpl
        ) {
            if (AdsCore.instance.isDebugMode) Log.d("CAS", "AppOpenAd Begin load adapter ad")
            // Reads loadCallback at call time; clearing it afterwards means a later
            // notifyLoadFailed finds nothing to report.
            adapter.loadAd(initContext, owner.loadFlag, owner.loadCallback)
            owner.loadCallback = null
        }

        /**
         * Delivers a load error to the requester's [listener].
         */
        private fun reportLoadError(listener: LoadAdCallback, error: AdError) {
            listener.onAdFailedToLoad(error)
        }
    }

}
