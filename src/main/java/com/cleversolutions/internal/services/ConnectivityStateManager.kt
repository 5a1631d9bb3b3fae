/*
 * Reports connectivity to the NetworkStateManager base. A callback registered at construction
 * calls onConnected whenever any network becomes available. isConnected queries the active network
 * on demand, and a lost network is noticed only through that query.
 */
package com.cleversolutions.internal.services

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler

/**
 * Network state from [ConnectivityManager] network callbacks (API 21 and later).
 */
@SuppressLint("MissingPermission")
@Suppress("DEPRECATION")
internal class ConnectivityStateManager(
    context: Context,
    private val handler: Handler
) : NetworkStateManager() {

    private val manager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    init {
        // The default request matches any network. The callback is not unregistered here.
        manager.registerNetworkCallback(
            android.net.NetworkRequest.Builder().build(),
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    onConnected()
                }
            })
    }

    override fun getHandler(): Handler = handler

    override fun isConnected(): Boolean {
        // Missing active network info counts as disconnected.
        return manager.activeNetworkInfo?.isConnected == true
    }
}
