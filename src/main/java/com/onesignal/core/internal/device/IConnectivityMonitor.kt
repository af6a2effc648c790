package com.onesignal.core.internal.device

/**
 * Watches network connectivity and notifies subscribers when the device goes online.
 */
internal interface IConnectivityMonitor {
    /**
     * Registers a handler that will be invoked each time the device transitions to online.
     */
    fun addOnlineHandler(onOnline: () -> Unit)
}
