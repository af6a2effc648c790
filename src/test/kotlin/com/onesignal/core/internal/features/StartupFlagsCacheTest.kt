/*
 * Checks that StartupFlagsCache writes flag keys to the on-device store and that readFile reports
 * the store's current contents and source. snapshot keeps its first read for the rest of the
 * process. The cases for nothing written, no context and a failed write are covered too. The
 * snapshot is cleared before and after each test. failingCommit wraps the app so every commit
 * fails.
 */
package com.onesignal.core.internal.features

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import com.onesignal.features.FeatureFlag.SDK_DISPATCHER_BOOTSTRAP
import com.onesignal.features.StartupFlagsSource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartupFlagsCacheTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    @Before
    @After
    fun freshLatch() {
        StartupFlagsCache.setSnapshotForTest(null)
    }

    @Test
    fun `written flags are read back and the snapshot keeps them until the next start`() {
        // Writes the bootstrap flag, which readFile then reports as enabled from STORE.
        StartupFlagsCache.write(app) { listOf(SDK_DISPATCHER_BOOTSTRAP.name) }

        val stored = StartupFlagsCache.readFile(app)
        assertEquals(StartupFlagsSource.STORE, stored.source)
        assertTrue(stored.isEnabled(SDK_DISPATCHER_BOOTSTRAP))
        // This first snapshot call latches the stored keys, which still include the flag.
        assertTrue(StartupFlagsCache.snapshot { app }.isEnabled(SDK_DISPATCHER_BOOTSTRAP))

        // Clearing the store changes what readFile sees but not the latched snapshot, which stays
        // on until the next start.
        StartupFlagsCache.write(app) { emptyList() }
        assertFalse(StartupFlagsCache.readFile(app).isEnabled(SDK_DISPATCHER_BOOTSTRAP))
        assertTrue(StartupFlagsCache.snapshot { app }.isEnabled(SDK_DISPATCHER_BOOTSTRAP))
    }

    @Test
    fun `a missing, unreadable or absent store reads as all off`() {
        // Nothing written gives MISSING, and a null context gives NO_STORE. Both read as all off.
        assertEquals(StartupFlagsSource.MISSING, StartupFlagsCache.readFile(app).source)
        assertEquals(StartupFlagsSource.NO_STORE, StartupFlagsCache.readFile(null).source)

        // A failed commit makes write throw IllegalStateException.
        assertThrows(IllegalStateException::class.java) {
            StartupFlagsCache.write(failingCommit()) { listOf(SDK_DISPATCHER_BOOTSTRAP.name) }
        }
        // After that failed write, reading the app's own store reports UNREADABLE with no keys.
        val unreadable = StartupFlagsCache.readFile(app)
        assertEquals(StartupFlagsSource.UNREADABLE, unreadable.source)
        assertTrue(unreadable.keys.isEmpty())
    }

    // The app's storage, except that every commit fails.
    private fun failingCommit(): Context =
        object : ContextWrapper(app) {
            // Returning the wrapper here means code that asks for the application context gets the
            // failing wrapper rather than app.
            override fun getApplicationContext(): Context = this

            // The same holds for the device-protected storage context, so that path also gets the
            // failing wrapper.
            override fun createDeviceProtectedStorageContext(): Context = this

            override fun getSharedPreferences(name: String?, mode: Int): SharedPreferences {
                val prefs = super.getSharedPreferences(name, mode)
                // Every SharedPreferences call goes to the real prefs except edit.
                return object : SharedPreferences by prefs {
                    override fun edit(): SharedPreferences.Editor =
                        object : SharedPreferences.Editor by prefs.edit() {
                            // putStringSet is dropped and returns this editor, so nothing is
                            // stored.
                            override fun putStringSet(key: String?, values: MutableSet<String>?) = this

                            // commit reports failure.
                            override fun commit() = false
                        }
                }
            }
        }
}
