package com.onesignal.core.internal.features

import android.content.Context
import android.util.Log
import com.onesignal.common.AppContext
import com.onesignal.features.IStartupFlagsStore
import com.onesignal.features.StartupFlags
import com.onesignal.features.StartupFlagsLatch

/**
 * The process-level owner of the [StartupFlagsLatch], backed by [PrefsStartupFlagsStore].
 */
object StartupFlagsCache {
    @Volatile
    private var latch = StartupFlagsLatch()

    /**
     * The startup flags, snapshotted through the process latch. Falls back to [AppContext] when
     * [context] yields null.
     */
    fun snapshot(context: () -> Context?): StartupFlags =
        latch.snapshot {
            // The context supplier is evaluated only inside the latch's loader, not on every call.
            storeFor(context() ?: AppContext.get())
        }

    private fun storeFor(context: Context?): IStartupFlagsStore? {
        if (context == null) {
            // no application context: all flags are off for this process
            Log.e(
                PrefsStartupFlagsStore.TAG,
                "startup flags: no application context, all off for this process",
            )
        }

        // A null store is handed to the latch, which determines the resulting all-off flags.
        return context?.let { PrefsStartupFlagsStore(it) }
    }

    /**
     * Mirrors [currentFlags] into the on-disk store through the process latch.
     */
    fun write(
        context: Context,
        currentFlags: () -> List<String>,
    ) {
        latch.mirror(PrefsStartupFlagsStore(context), currentFlags)
    }

    /**
     * Reads the stored flags through a fresh latch, bypassing the process latch's state.
     */
    internal fun readFile(context: Context?): StartupFlags =
        StartupFlagsLatch().snapshot { context?.let { PrefsStartupFlagsStore(it) } }

    /**
     * Test-only: clears the commit taint and swaps in a fresh latch, seeded with [flags] when
     * they are given.
     */
    internal fun setSnapshotForTest(flags: StartupFlags?) {
        // The taint is shared across the process, so it is cleared here or a failed commit from an
        // earlier test would leak into the next.
        PrefsStartupFlagsStore.commitFailed = false
        val fresh = StartupFlagsLatch()
        // Snapshotting once through the fixed store seeds the latch before it is published.
        flags?.let { fresh.snapshot { FixedStore(it.keys) } }
        latch = fresh
    }

    private class FixedStore(
        private val keys: Set<String>,
    ) : IStartupFlagsStore {
        override fun read(): Set<String> = keys

        /**
         * Writes are discarded so test seeding never touches disk.
         */
        override fun write(keys: Set<String>) {}
    }
}
