package com.onesignal.common.threading

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** Base thread-name prefix. */
const val BASE_THREAD_NAME = "OneSignal"

private const val POOL_MAX = 3
private const val BOUNDED_QUEUE = 200
private const val KEEP_ALIVE_SECONDS = 30L

/**
 * The SDK's named lanes, each backed by its own thread pool.
 */
enum class Lane(
    val threadName: String,
    val core: Int,
    val max: Int,
    val queueCapacity: Int = BOUNDED_QUEUE,
    val priority: Int = Thread.NORM_PRIORITY,
) {
    IO("$BASE_THREAD_NAME-IO", 1, POOL_MAX),
    DEFAULT("$BASE_THREAD_NAME-Default", 1, POOL_MAX),
    SERIAL_IO("$BASE_THREAD_NAME-SerialIO", 1, 1),
    INGRESS("$BASE_THREAD_NAME-Ingress", 1, 1),
}

/**
 * Backs a [Lane] with a [ThreadPoolExecutor] that keeps [Lane.core] threads, grows up to
 * [Lane.max] threads and queues up to [Lane.queueCapacity] tasks. Threads above the core
 * size are evicted after the keep-alive; core threads are kept.
 */
internal fun newLaneExecutor(lane: Lane): ThreadPoolExecutor {
    // Threads beyond core start only once queueCapacity tasks are queued; with the queue full and
    // max threads busy, further submissions are rejected by the default handler.
    val pool =
        ThreadPoolExecutor(
            lane.core,
            lane.max,
            KEEP_ALIVE_SECONDS,
            TimeUnit.SECONDS,
            LinkedBlockingQueue(lane.queueCapacity),
            LaneThreadFactory(lane),
        )
    // Core threads are never reclaimed; only threads above core time out after 30 seconds.
    pool.allowCoreThreadTimeOut(false)
    return pool
}
