package com.cleversolutions.internal.services

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Handler
import com.cleversolutions.basement.CASHandler

/**
 * Network state from connectivity broadcasts (before API 21). Without a context the state is
 * unknown and counts as connected.
 */
@SuppressLint("MissingPermission")
@Suppress("DEPRECATION")
internal class LegacyNetworkStateManager(context: Context?) : NetworkStateManager() {

    /**
     * Null when no context was given. isConnected then reports true, so posted work never waits.
     */
    private val manager = context?.applicationContext
        ?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    init {
        context?.applicationContext?.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The broadcast also comes when a connection is lost, so waiting work runs only
                // when the state reads connected again.
                if (isConnected) onConnected()
            }
        }, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    /**
     * Without a manager no handler is given, so work runs on the thread that posts it.
     */
    override fun getHandler(): Handler? = if (manager != null) CASHandler.handler else null

    override fun isConnected(): Boolean {
        val manager = manager ?: return true
        return manager.activeNetworkInfo?.isConnected == true
    }
}
