package com.onesignal.common.threading

import java.util.concurrent.ThreadPoolExecutor
import kotlinx.coroutines.CoroutineDispatcher

/**
 * One dispatcher lane.
 *
 * - [dispatcher] — the coroutine dispatcher for this lane.
 * - [executor] — the backing [ThreadPoolExecutor], or null if there is none.
 */
interface DispatcherLane {
    val dispatcher: CoroutineDispatcher

    /**
     * The backing executor, or null if there is none.
     * When executor() returns null, performance metrics show n/a for this lane and leave it out of
     * the totals.
     */
    fun executor(): ThreadPoolExecutor?

    /** Lane state text for the status string, e.g. "Active" or "Fallback". */
    fun status(): String
}
