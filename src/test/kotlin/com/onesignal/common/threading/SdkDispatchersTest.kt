/*
 * Checks that SdkDispatchers picks bootstrap or lazy pools from the startup-flag cache when it
 * chooses again, and that StartupTimeline records the mode and reason. setUp supplies the
 * application, clears the snapshot and resets the timeline. tearDown shuts down whichever pools
 * are current.
 */
package com.onesignal.common.threading

import com.onesignal.common.AppContext
import com.onesignal.core.internal.features.StartupFlagsCache
import com.onesignal.features.FeatureFlag.SDK_DISPATCHER_BOOTSTRAP
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SdkDispatchersTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        AppContext.set(app)
        StartupFlagsCache.setSnapshotForTest(null)
        StartupTimeline.resetForTest()
    }

    @After
    fun tearDown() {
        SdkDispatchers.pools.shutdown()
    }

    @Test
    fun `the cached bootstrap flag gives bootstrap pools`() {
        // Written while the snapshot is cleared, so the next choice reads this flag from the
        // store.
        StartupFlagsCache.write(app) { listOf(SDK_DISPATCHER_BOOTSTRAP.name) }

        // Shuts down any earlier pools and chooses again with no override.
        SdkDispatchers.resetForTest(null)

        assertTrue(SdkDispatchers.pools is BootstrapDispatcherPools)
        // The summary begins with the chosen mode, followed by the quoted reason.
        assertTrue(StartupTimeline.summary().startsWith("startup_timeline pools=bootstrap choice=\"on\""))
    }

    @Test
    fun `no cached flags give lazy pools`() {
        // Nothing is written in this test, and the expected reason is "off, no cache yet".
        SdkDispatchers.resetForTest(null)

        assertTrue(SdkDispatchers.pools is LazyDispatcherPools)
        assertTrue(StartupTimeline.summary().startsWith("startup_timeline pools=lazy choice=\"off, no cache yet\""))
    }
}
