package com.onesignal.common.threading

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

// Creates numbered daemon threads named after the lane, using the lane's priority.
internal class LaneThreadFactory(
    private val lane: Lane,
) : ThreadFactory {
    /**
     * Numbering starts at 1, so names run lane-1, lane-2, and so on.
     */
    private val threadNumber = AtomicInteger(1)

    override fun newThread(r: Runnable): Thread =
        Thread(r, "${lane.threadName}-${threadNumber.getAndIncrement()}").apply {
            // Daemon threads do not keep the JVM alive on their own.
            isDaemon = true
            priority = lane.priority
        }
}
