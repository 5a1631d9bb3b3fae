package com.cleversolutions.internal.impl

import android.content.Context
import android.os.Bundle
import com.cleversolutions.basement.CASAnalytics
import java.lang.reflect.Method

/**
 * Sends analytics events to Firebase Analytics, found by reflection so the app may leave it out.
 *
 * @throws ClassNotFoundException when Firebase Analytics is not in the app
 */
internal class FirebaseAnalyticsImpl(context: Context) : CASAnalytics.Handler {

    private val analytics: Any
    private val logEvent: Method

    init {
        val type = Class.forName("com.google.firebase.analytics.FirebaseAnalytics")
        // getInstance is static, so the receiver is null. A null instance fails here with an
        // exception.
        analytics = type.getMethod("getInstance", Context::class.java).invoke(null, context)!!
        // The method is looked up once. Errors thrown inside logEvent reach log wrapped in
        // InvocationTargetException.
        logEvent = type.getMethod("logEvent", String::class.java, Bundle::class.java)
    }

    override fun log(eventName: String, content: Bundle) {
        logEvent.invoke(analytics, eventName, content)
    }
}
