/*
 * Makes one ExecutorDispatcherLane per Lane entry and, for each one, a scope whose dispatcher is
 * that lane's lazy dispatcher. Subclasses decide when the lanes build through prewarm. shutdown
 * cancels the four scopes and then closes every lane.
 */
package com.onesignal.common.threading

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * The four lanes and their scopes that [LazyDispatcherPools] and [BootstrapDispatcherPools] share.
 */
internal abstract class LanePools : DispatcherPools {
    /**
     * The list follows Lane.entries order, so indexing by ordinal in the lines below picks the
     * matching lane.
     */
    protected val lanes = Lane.entries.map { ExecutorDispatcherLane(it) }

    override val io: DispatcherLane = lanes[Lane.IO.ordinal]
    override val defaultLane: DispatcherLane = lanes[Lane.DEFAULT.ordinal]
    override val serialIO: DispatcherLane = lanes[Lane.SERIAL_IO.ordinal]
    override val ingress: DispatcherLane = lanes[Lane.INGRESS.ordinal]

    override val ioScope = scopeOf(io)
    override val defaultScope = scopeOf(defaultLane)
    override val serialIOScope = scopeOf(serialIO)
    override val ingressScope = scopeOf(ingress)

    override fun shutdown() {
        // The scopes are cancelled before their lanes close.
        listOf(ioScope, defaultScope, serialIOScope, ingressScope).forEach { it.cancel() }
        lanes.forEach { it.close() }
    }

    /**
     * SupervisorJob keeps one failing child from cancelling its siblings or the scope.
     */
    private fun scopeOf(lane: DispatcherLane) = CoroutineScope(SupervisorJob() + lane.dispatcher)
}
