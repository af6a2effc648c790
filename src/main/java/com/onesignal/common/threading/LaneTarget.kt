package com.onesignal.common.threading

import java.util.concurrent.ThreadPoolExecutor
import kotlinx.coroutines.CoroutineDispatcher

// The dispatcher a lane runs on, plus the executor behind it when the lane owns one.
internal class LaneTarget(
    val dispatcher: CoroutineDispatcher,
    val executor: ThreadPoolExecutor?,
) {
    /**
     * Does nothing when the lane uses a shared dispatcher with no executor of its own.
     */
    fun close() {
        executor?.shutdownNow()
    }
}
