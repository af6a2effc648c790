/*
 * Calls a handler whenever the device gains an internet-capable network after having none. Each
 * handler gets its own callback, which tracks live networks and the online flag under a lock. It
 * seeds the flag from the current connection state, so a device that is already online does not
 * fire on the first onAvailable.
 */
package com.onesignal.core.internal.device.impl

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.onesignal.core.internal.application.IApplicationService
import com.onesignal.core.internal.device.IConnectivityMonitor
import com.onesignal.debug.internal.logging.Logging

internal class ConnectivityMonitor(private val applicationService: IApplicationService) : IConnectivityMonitor {
    private class OnlineCallback(private var online: Boolean, private val onOnline: () -> Unit) :
        ConnectivityManager.NetworkCallback() {
        /**
         * A set rather than a flag, so that losing one of several networks does not mark the
         * device offline.
         */
        private val networks = mutableSetOf<Network>()

        override fun onAvailable(network: Network) {
            val cameOnline = synchronized(this) {
                networks.add(network)

                val wasOnline = online
                online = true

                // True only on an offline-to-online transition.
                !wasOnline
            }

            // Runs outside the lock, so a slow handler never holds it.
            if (cameOnline) {
                onOnline()
            }
        }

        override fun onLost(network: Network) {
            synchronized(this) {
                networks.remove(network)
                // For example, with Wi-Fi and cellular both up, losing Wi-Fi leaves cellular, and
                // online stays true.
                if (networks.isEmpty()) {
                    online = false
                }
            }
        }
    }

    override fun addOnlineHandler(onOnline: () -> Unit) {
        try {
            val context = applicationService.appContext
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return

            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()

            val online = isOnline(connectivityManager)
            connectivityManager.registerNetworkCallback(request, OnlineCallback(online, onOnline))
        } catch (t: Throwable) {
            Logging.warn("ConnectivityMonitor: unable to register network callback", t)
        }
    }

    @Suppress("DEPRECATION")
    private fun isOnline(connectivityManager: ConnectivityManager): Boolean =
        connectivityManager.activeNetworkInfo?.isConnected ?: false
}
