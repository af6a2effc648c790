package com.onesignal.common.threading

import kotlinx.coroutines.CoroutineScope

/**
 * Owns the SDK's named dispatcher lanes and their coroutine scopes.
 */
@Suppress("TooManyFunctions")
interface DispatcherPools {
    // Named lanes; awaitPoolsReady returns true only when all four lanes report "Active" or "Fallback".
    val io: DispatcherLane

    val defaultLane: DispatcherLane

    val serialIO: DispatcherLane

    val ingress: DispatcherLane

    // Coroutine scopes for the lanes.
    val ioScope: CoroutineScope
    val defaultScope: CoroutineScope
    val serialIOScope: CoroutineScope
    val ingressScope: CoroutineScope

    /** Prepares the lanes ahead of use. */
    fun prewarm()

    /** Shuts down the lanes. */
    fun shutdown()
}
