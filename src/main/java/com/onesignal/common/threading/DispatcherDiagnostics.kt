/*
 * Builds readable diagnostics from a DispatcherPools instance and waits for its lanes to become
 * ready. performanceMetrics reads each lane's optional ThreadPoolExecutor for thread, queue and
 * task counts, and dispatcherStatus joins each lane's status() text with scope states probed
 * through scopeStatus. awaitPoolsReady polls a supplier rather than a fixed instance, so each pass
 * sees whatever pools it currently returns. The status helpers turn an exception thrown by their
 * probe into a "Not initialized" line instead of throwing it.
 */
package com.onesignal.common.threading

import kotlinx.coroutines.isActive

// Diagnostics helpers for [DispatcherPools]: metrics, status reporting, and readiness waiting.
private const val TEST_READY_TIMEOUT_MS = 2_000L
/**
 * With the default 2000 ms timeout, this gives at most about 400 checks.
 */
private const val TEST_READY_POLL_MS = 5L
private const val NOT_INITIALIZED = "Not initialized"
private const val UNKNOWN_ERROR = "Unknown error"
private const val NOT_AVAILABLE = "n/a"

/** Rough per-thread stack size used in the memory estimate (~1 MB/thread). */
private const val STACK_KB_PER_THREAD = 1024

/** Lane states that count as "ready" for [awaitPoolsReady]. */
private val READY_STATUSES = setOf("Active", "Fallback")

internal fun performanceMetrics(current: DispatcherPools): String {
    val ioExecutor = current.io.executor()
    val defaultExecutor = current.defaultLane.executor()
    val serialIOExecutor = current.serialIO.executor()
    val ingressExecutor = current.ingress.executor()

    // listOfNotNull drops lanes without an executor.
    val executors = listOfNotNull(ioExecutor, defaultExecutor, serialIOExecutor, ingressExecutor)
    // Sums only the lanes whose executor is present, so a lane with no executor adds nothing to
    // either total.
    val totalCompleted = executors.sumOf { it.completedTaskCount }
    // Only threads that are running tasks count, not idle pool threads; for example, 3 active
    // threads give 3 × 1024 = 3072KB in the memory line.
    val totalActive = executors.sumOf { it.activeCount }

    return """
        OneSignalDispatchers Performance Metrics:
        - IO Pool: ${ioExecutor?.let { "${it.activeCount}/${it.corePoolSize}" } ?: NOT_AVAILABLE} active/core threads
        - IO Queue: ${ioExecutor?.queue?.size ?: NOT_AVAILABLE} pending tasks
        - Default Pool: ${defaultExecutor?.let { "${it.activeCount}/${it.corePoolSize}" } ?: NOT_AVAILABLE} active/core threads
        - Default Queue: ${defaultExecutor?.queue?.size ?: NOT_AVAILABLE} pending tasks
        - SerialIO Queue: ${serialIOExecutor?.queue?.size ?: NOT_AVAILABLE} pending tasks
        - Ingress Queue: ${ingressExecutor?.queue?.size ?: NOT_AVAILABLE} pending tasks
        - Total completed tasks: $totalCompleted
        - Memory usage: ~${totalActive * STACK_KB_PER_THREAD}KB (thread stacks, ~1MB each)
    """.trimIndent()
}

internal fun dispatcherStatus(current: DispatcherPools): String =
    """
        OneSignalDispatchers Status:
        - IO Executor: ${current.io.status()}
        - Default Executor: ${current.defaultLane.status()}
        - SerialIO Executor: ${current.serialIO.status()}
        - Ingress Executor: ${current.ingress.status()}
        - IO Scope: ${scopeStatus("IOScope") { current.ioScope.isActive }}
        - Default Scope: ${scopeStatus("DefaultScope") { current.defaultScope.isActive }}
        - SerialIO Scope: ${scopeStatus("SerialIOScope") { current.serialIOScope.isActive }}
        - Ingress Scope: ${scopeStatus("IngressScope") { current.ingressScope.isActive }}
    """.trimIndent()

/**
 * Polls [DispatcherLane.status] until every lane reports a ready status, or the timeout
 * elapses. Returns whether all lanes became ready.
 */
internal fun awaitPoolsReady(
    pools: () -> DispatcherPools,
    timeoutMs: Long = TEST_READY_TIMEOUT_MS,
): Boolean {
    val deadline = System.currentTimeMillis() + timeoutMs
    // The deadline is taken once on the wall clock; a timeoutMs of zero or less skips the loop and
    // returns false without checking any lane.
    while (System.currentTimeMillis() < deadline) {
        // Calls the supplier again on every pass, so a replaced pools instance is picked up.
        val current = pools()
        val allReady =
            listOf(current.io, current.defaultLane, current.serialIO, current.ingress)
                .all { it.status() in READY_STATUSES }
        if (allReady) return true
        // Blocks the calling thread; an interrupt surfaces as InterruptedException from sleep.
        Thread.sleep(TEST_READY_POLL_MS)
    }
    return false
}

internal fun executorStatus(
    name: String,
    isShutdown: () -> Boolean,
): String =
    try {
        if (isShutdown()) "Shutdown" else "Active"
    } catch (e: Exception) {
        // For example, a probe for "IOScope" that throws with message "x" yields "IOScope Not
        // initialized x"; a null message gives "Unknown error" instead.
        @Suppress("SwallowedException")
        "$name $NOT_INITIALIZED ${e.message ?: UNKNOWN_ERROR}"
    }

internal fun scopeStatus(
    name: String,
    isActive: () -> Boolean,
): String =
    try {
        if (isActive()) "Active" else "Cancelled"
    } catch (e: Exception) {
        @Suppress("SwallowedException")
        "$name $NOT_INITIALIZED ${e.message ?: UNKNOWN_ERROR}"
    }
