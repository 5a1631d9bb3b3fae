/*
 * Holds library-wide state in a singleton: one settings object, the most recently initialized
 * manager, and a factory for builders. A builder collects options through chained with-calls and
 * finishes with one of three initialize overloads, each returning a manager.
 */
package com.cleversolutions.ads.android

import android.app.Activity
import android.app.Application
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.mediation.ContextService
import com.cleversolutions.internal.impl.AdsSettingsImpl
import com.cleversolutions.internal.impl.ManagerBuilderImpl

/**
 * Entry point of the library: global [settings], the last built [manager] and
 * [buildManager] to build one.
 */
object CAS {

    @JvmField
    val settings: AdsSettings = AdsSettingsImpl()

    /** The last initialized manager. */
    @JvmStatic
    var manager: MediationManager? = null

    @JvmStatic
    fun getSDKVersion(): String = "3.1.9"

    /**
     * Each call returns a new builder, so options set on one builder are not seen by another.
     */
    @JvmStatic
    fun buildManager(): ManagerBuilder = ManagerBuilderImpl()

    interface ManagerBuilder {
        fun withManagerId(managerId: String): ManagerBuilder
        fun withCasId(casId: String): ManagerBuilder
        fun withUserID(userID: String): ManagerBuilder
        /** Flags of [AdType.toFlag]. */
        fun withEnabledAdTypes(enabledAdTypesFlags: Int): ManagerBuilder
        // This is an alternative to the flag mask. For example, Banner and Rewarded match the mask
        // 1 or 4, which is 5.
        fun withAdTypes(vararg adTypes: AdType): ManagerBuilder
        fun withTestAdMode(enable: Boolean): ManagerBuilder
        fun withConsentFlow(consentFlow: ConsentFlow): ManagerBuilder
        fun withFramework(name: String, version: String): ManagerBuilder
        fun withCompletionListener(listener: InitializationListener): ManagerBuilder
        fun withMediationExtras(key: String, value: String): ManagerBuilder
        fun initialize(activity: Activity): MediationManager
        fun initialize(application: Application): MediationManager
        fun initialize(contextService: ContextService): MediationManager
    }
}
