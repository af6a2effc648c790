package com.onesignal.common.threading

import kotlin.concurrent.thread

/**
 * Pools whose lanes stay cold until their first dispatch or [prewarm].
 */
internal class LazyDispatcherPools : LanePools() {
    /** Builds every lane on one background thread and returns at once. */
    override fun prewarm() {
        DispatcherTestHooks.beforeLazyPrewarmStart?.invoke()
        // A daemon thread, so an unfinished prewarm never keeps the process alive. Lanes are built
        // in Lane order.
        thread(name = "$BASE_THREAD_NAME-Prewarm", isDaemon = true) {
            lanes.forEach {
                DispatcherTestHooks.beforeLazyWarm?.invoke(it.lane.name)
                it.build()
            }
        }
    }
}
