package com.onesignal.common.threading

import com.onesignal.common.AppContext
import com.onesignal.debug.internal.logging.Logging

/**
 * Owns the SDK's current [DispatcherPools], chosen once from the startup flags on first use.
 */
internal object SdkDispatchers {
    @Volatile
    private var current: DispatcherPools? = null

    val pools: DispatcherPools
        get() = current ?: synchronized(this) { current ?: choose(null) }

    /** Shuts the current pools down and chooses again with [override]. */
    fun resetForTest(override: Boolean?) {
        synchronized(this) {
            // The old pools are shut down before new ones are chosen.
            current?.shutdown()
            choose(override)
        }
    }

    private fun choose(override: Boolean?): DispatcherPools {
        val choice = choosePools(override) { AppContext.get() }
        StartupTimeline.poolsChosen(choice.mode, choice.detail)
        if (choice.warn) {
            Logging.warn(choice.summary, choice.failure)
        } else {
            Logging.info(choice.summary)
        }
        DispatcherTestHooks.duringChoiceHandoff?.invoke()
        // Always set under the caller's lock. Readers outside the lock see the old value until
        // this point.
        current = choice.pools
        return choice.pools
    }
}
