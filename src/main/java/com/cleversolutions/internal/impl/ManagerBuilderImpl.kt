/*
 * Collects manager options through chained with* calls, each of which stores a value and returns
 * the same builder, then turns them into a MediationManager in initialize. The Activity and
 * Application overloads wrap their arguments into a ContextService and end in the ContextService
 * overload. That overload handles secondary processes and an empty CAS ID. It reuses a manager
 * already registered in AdsCore under the same ID, and otherwise constructs MediationManagerImpl
 * from this builder.
 */
package com.cleversolutions.internal.impl

import android.app.Activity
import android.app.Application
import android.util.Log
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CAS.ManagerBuilder
import com.cleversolutions.ads.mediation.ContextService
import com.cleversolutions.ads.mediation.LogBuilder
import com.cleversolutions.basement.CASUtilities
import com.cleversolutions.internal.ErrorManager
import com.cleversolutions.internal.services.ActivityContext
import com.cleversolutions.internal.services.AdapterRegistry
import com.cleversolutions.internal.services.AdsCore

internal class ManagerBuilderImpl : CAS.ManagerBuilder {

    /** Name of the framework set by [withFramework]. */
    var frameworkName: String? = null
        private set

    /** Version of the framework set by [withFramework]. */
    var frameworkVersion: String? = null
        private set

    var userId = ""
        private set

    /** Test ad mode. By default false. */
    var testAdMode = false
        private set

    /** Flags of the ad types to initialize. */
    var enabledAdTypes = 7
        private set

    var consentFlow: ConsentFlow? = null
        private set

    var initializationListener: InitializationListener? = null
        private set

    /**
     * Stored only by the ContextService overload when running in the main process, and reused by a
     * later initialize(application) call on the same builder.
     */
    var contextService: ContextService? = null
        private set

    var casId = ""
        private set

    /**
     * Each withMediationExtras call adds or overwrites one key.
     */
    var mediationExtras = HashMap<String, String>()
        private set

    /**
     * Same effect as withCasId; whichever of the two is called last wins.
     */
    override fun withManagerId(managerId: String): ManagerBuilder {
        casId = managerId
        return this
    }

    override fun withCasId(casId: String): ManagerBuilder {
        this.casId = casId
        return this
    }

    override fun withUserID(userID: String): ManagerBuilder {
        userId = userID
        return this
    }

    override fun withEnabledAdTypes(enabledAdTypesFlags: Int): ManagerBuilder {
        this.enabledAdTypes = enabledAdTypesFlags
        return this
    }

    override fun withAdTypes(vararg adTypes: AdType): ManagerBuilder {
        // Replaces the current flags rather than extending them; with no arguments the result is
        // 0.
        enabledAdTypes = 0
        for (adType in adTypes) {
            enabledAdTypes = enabledAdTypes or adType.toFlag()
        }
        return this
    }

    override fun withTestAdMode(enable: Boolean): ManagerBuilder {
        testAdMode = enable
        return this
    }

    override fun withConsentFlow(consentFlow: ConsentFlow): ManagerBuilder {
        this.consentFlow = consentFlow
        return this
    }

    override fun withFramework(name: String, version: String): ManagerBuilder {
        frameworkName = name
        frameworkVersion = version
        return this
    }

    override fun withCompletionListener(listener: InitializationListener): ManagerBuilder {
        initializationListener = listener
        return this
    }

    override fun withMediationExtras(key: String, value: String): ManagerBuilder {
        mediationExtras[key] = value
        return this
    }

    override fun initialize(activity: Activity): MediationManager {
        // Keeps both the application and the given activity in the context wrapper.
        return initialize(ActivityContext(activity.application, activity))
    }

    override fun initialize(application: Application): MediationManager {
        val contextService = contextService
        // A context service kept from an earlier initialize takes precedence over the given
        // application.
        return if (contextService != null) initialize(contextService) else
            initialize(ActivityContext(application, null))
    }

    override fun initialize(contextService: ContextService): MediationManager {
        val application = contextService.application
        // Outside the main process only adapters are registered and an ErrorManager for casId is
        // returned; nothing is stored and no listener is called.
        if (!CASUtilities.isMainProcess(application)) {
            AdapterRegistry.instance.register(application)
            return ErrorManager(casId)
        }
        this.contextService = contextService
        val core = AdsCore.instance
        core.setContextService(contextService)
        // Empty CAS ID: test mode substitutes demo; otherwise it throws when there is no listener,
        // or reports the message to the listener with a stub ErrorManager named Invalid and
        // returns that stub. The context service is already set on the core at this point.
        if (casId.isEmpty()) {
            if (testAdMode) {
                casId = "demo"
            } else {
                if (initializationListener == null) {
                    val errorMsg = "The CAS ID cannot be empty together. " +
                            "You can use BuildConfig.APPLICATION_ID to set CAS ID for your application."
                    throw RuntimeException(errorMsg)
                } else {
                    val stubManager = ErrorManager("Invalid")
                    initializationListener?.onCASInitialized(
                        InitialConfiguration(
                            "The CAS ID cannot be empty together. " +
                                    "You can use BuildConfig.APPLICATION_ID to set CAS ID for your application.",
                            stubManager,
                            null,
                            false
                        )
                    )
                    return stubManager
                }
            }
        }
        // Find in existing managers
        val existingManager = core.getManagerById(casId)
        // A manager with the same ID is returned instead of a new one; the listener gets its
        // configuration at once if it is initialized, otherwise it is added to that manager's
        // initializationListeners.
        if (existingManager != null) {
            if (core.isDebugMode) Log.d("CAS", LogBuilder.create(
                "MediationManager with ID ").append(casId).append(" already initialized").toString())
            initializationListener?.let {
                if (existingManager.isInitialized) {
                    it.onCASInitialized(existingManager.createConfiguration(null))
                } else {
                    existingManager.initializationListeners.add(it)
                }
            }
            return existingManager
        }
        // The new manager receives the whole builder and reads its options from it.
        return MediationManagerImpl(this)
    }

}
