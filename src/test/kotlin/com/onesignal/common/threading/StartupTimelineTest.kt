/*
 * Checks the StartupTimeline summary. The io and all-lanes ready stamps fill in as lanes build,
 * and a new init attempt clears the earlier init stamps. Unset stamps print as "-" and set ones as
 * a number of milliseconds, so the patterns match \d+ or -.
 */
package com.onesignal.common.threading

import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartupTimelineTest {
    @Before
    fun reset() {
        StartupTimeline.resetForTest()
    }

    @Test
    fun `lanes marked ready give the io and all-lanes stamps`() {
        val pools = LazyDispatcherPools()
        try {
            // One empty coroutine on ioScope builds only the IO lane, so only io_ready_ms gets a
            // value.
            runBlocking { pools.ioScope.async { }.await() }
            assertSummary(" io_ready_ms=\\d+ lanes_ready_ms=- ")

            // prewarm builds the remaining lanes in the background. Once all are ready,
            // lanes_ready_ms gets a value too.
            pools.prewarm()
            assertTrue(awaitPoolsReady({ pools }))
            assertSummary(" io_ready_ms=\\d+ lanes_ready_ms=\\d+ ")
        } finally {
            pools.shutdown()
        }
    }

    @Test
    fun `a second init attempt clears the earlier init stamps`() {
        StartupTimeline.initAttempt()
        StartupTimeline.initQueued()
        StartupTimeline.initStarted()
        StartupTimeline.initEnded("success")
        // After one full attempt, every stamp is set and the result is success.
        assertSummary(" init_attempts=1 init_queued_ms=\\d+ init_started_ms=\\d+ init_ended_ms=\\d+ init_result=success ")

        StartupTimeline.initAttempt()
        // The second attempt raises the count to 2, resets queued, started and ended to "-", and
        // sets the result back to pending.
        assertSummary(" init_attempts=2 init_queued_ms=- init_started_ms=- init_ended_ms=- init_result=pending ")
    }

    private fun assertSummary(pattern: String) {
        val summary = StartupTimeline.summary()
        assertTrue(summary, Regex(pattern).containsMatchIn(summary))
    }
}
