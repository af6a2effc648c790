/*
 * Checks how choosePools maps the startup-flag snapshot to a pools mode, a summary string and a
 * warn flag, including an explicit override and a choice that throws. Each resulting choice has
 * its pools shut down before the assertions. AppContext, the cached snapshot and the hooks are
 * cleared before and after each test, so every choice starts from no snapshot.
 */
package com.onesignal.common.threading

import android.content.Context
import com.onesignal.common.AppContext
import com.onesignal.core.internal.features.PrefsStartupFlagsStore
import com.onesignal.core.internal.features.StartupFlagsCache
import com.onesignal.features.FeatureFlag.SDK_DISPATCHER_BOOTSTRAP
import com.onesignal.features.StartupFlags
import com.onesignal.features.StartupFlagsSource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PoolChoiceTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    @Before
    @After
    fun reset() {
        // A null AppContext keeps a choice from finding an application through the global.
        AppContext.set(null)
        StartupFlagsCache.setSnapshotForTest(null)
        DispatcherTestHooks.reset()
    }

    @Test
    fun `the cached flag picks the pools and tells why`() {
        // The flag is in the cached keys, so bootstrap pools are chosen without a warning.
        assertChoice("bootstrap", "on; pools=bootstrap", false, cached(SDK_DISPATCHER_BOOTSTRAP.name))
        // The snapshot came from the store but lacks the flag, so lazy pools are chosen and
        // nothing is logged as a warning.
        assertChoice("lazy", "off, flag not in cache; pools=lazy", false, cached())
        // With no snapshot and nothing written, the store reads as empty, and lazy pools are
        // chosen without a warning.
        assertChoice("lazy", "off, no cache yet; pools=lazy", false, fromDisk(app))
        // With commitFailed set, the cache reads as unreadable, which gives lazy pools with a
        // warning.
        assertChoice("lazy", "off, cache unreadable; pools=lazy", true, fromDisk(app, commitFailed = true))
        // A null context means there is no store to read, so lazy pools are chosen with a warning.
        assertChoice("lazy", "off, no application; pools=lazy", true, fromDisk(null))
    }

    @Test
    fun `an override skips the cache and a failed choice falls back to lazy pools`() {
        // The override true skips the cache and reports "test" as the reason.
        assertChoice("bootstrap", "test; pools=bootstrap", false, choosePools(true) { app })

        val failure = IllegalStateException("hook")
        // Throwing from the hook makes the whole choice fail, and the expected result is lazy
        // pools with the same exception kept in failure.
        DispatcherTestHooks.beforePoolChoice = { throw failure }
        val failed = choosePools(null) { app }
        assertChoice("lazy", "off, choice failed; pools=lazy", true, failed)
        assertSame(failure, failed.failure)
    }

    private fun cached(vararg keys: String): PoolChoice {
        StartupFlagsCache.setSnapshotForTest(StartupFlags(keys.toSet(), StartupFlagsSource.STORE))
        return choosePools(null) { app }
    }

    private fun fromDisk(context: Context?, commitFailed: Boolean = false): PoolChoice {
        // Clearing the snapshot forces this choice to read the store.
        StartupFlagsCache.setSnapshotForTest(null)
        PrefsStartupFlagsStore.commitFailed = commitFailed
        return choosePools(null) { context }
    }

    private fun assertChoice(mode: String, summary: String, warn: Boolean, choice: PoolChoice) {
        // Shut down first, so the pools are released even when an assertion below fails.
        choice.pools.shutdown()
        assertEquals(mode, choice.mode)
        assertEquals(summary, choice.summary)
        assertEquals(warn, choice.warn)
    }
}
