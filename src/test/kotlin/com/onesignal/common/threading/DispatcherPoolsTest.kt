/*
 * Exercises the lane pools end to end: thread names per lane, lanes that stay cold until used, the
 * fallback when an executor cannot be made, background prewarm, bootstrap pools built at once, and
 * a lane closed before it was built. DispatcherTestHooks inject failures and record calls. Pools
 * registered through open are shut down after each test, and the hooks are reset there as well.
 */
package com.onesignal.common.threading

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DispatcherPoolsTest {
    /**
     * Only pools passed through open are shut down in tearDown. Tests that call shutdown
     * themselves don't register their pools.
     */
    private val opened = mutableListOf<DispatcherPools>()

    @After
    fun tearDown() {
        opened.forEach { it.shutdown() }
        // The hooks are global, so they are reset to keep one test's injections out of the next.
        DispatcherTestHooks.reset()
    }

    @Test
    fun `work runs on its lane's named thread`() {
        val pools = open(LazyDispatcherPools())

        // Each dispatch builds its lane, so the thread name carries that lane's prefix.
        assertTrue(threadOf(pools.ioScope).startsWith("OneSignal-IO-"))
        assertTrue(threadOf(pools.defaultScope).startsWith("OneSignal-Default-"))
        assertTrue(threadOf(pools.serialIOScope).startsWith("OneSignal-SerialIO-"))
        assertTrue(threadOf(pools.ingressScope).startsWith("OneSignal-Ingress-"))
    }

    @Test
    fun `a lazy lane stays cold until it is used`() {
        val pools = open(LazyDispatcherPools())
        // Before any dispatch, the IO pool reports n/a and the executor reads "Not initialized". A
        // 50 ms wait for readiness returns false.
        assertTrue(performanceMetrics(pools).contains("IO Pool: n/a"))
        assertTrue(dispatcherStatus(pools).contains("IO Executor: IO Not initialized"))
        assertFalse(awaitPoolsReady({ pools }, timeoutMs = 50))

        // This first IO dispatch builds only the IO lane, which is why the Default pool still
        // reads n/a below.
        threadOf(pools.ioScope)

        val metrics = performanceMetrics(pools)
        assertFalse(metrics, metrics.contains("IO Pool: n/a"))
        assertTrue(metrics, metrics.contains("Default Pool: n/a"))
        assertEquals("Active", pools.io.status())
    }

    @Test
    fun `a lane whose executor cannot be made runs on the shared fallback`() {
        val fellBack = CopyOnWriteArrayList<String>()
        // Only the SERIAL_IO creation throws, so the other three lanes still get their own
        // executors.
        DispatcherTestHooks.beforeLaneCreate = { if (it == "SERIAL_IO") throw IllegalStateException("no threads") }
        DispatcherTestHooks.beforeFallbackCreate = { fellBack.add(it) }
        val pools = open(LazyDispatcherPools())

        // SERIAL_IO is not DEFAULT, so its fallback is the capped Dispatchers.IO view, whose
        // threads are named DefaultDispatcher-worker.
        assertTrue(threadOf(pools.serialIOScope).startsWith("DefaultDispatcher-worker"))
        // The fallback hook fires exactly once, and only for the failed lane.
        assertEquals(listOf("SERIAL_IO"), fellBack)
        assertEquals("Fallback", pools.serialIO.status())
        assertNull(pools.serialIO.executor())
        // With no executor, the queue metric for the lane reads n/a.
        assertTrue(performanceMetrics(pools).contains("SerialIO Queue: n/a"))
    }

    @Test
    fun `prewarm builds every lane in the background`() {
        val warmed = CopyOnWriteArrayList<String>()
        DispatcherTestHooks.beforeLazyWarm = { warmed.add(it) }
        val pools = open(LazyDispatcherPools())

        pools.prewarm()

        assertTrue(awaitPoolsReady({ pools }))
        // The lanes are warmed in Lane.entries order.
        assertEquals(Lane.entries.map { it.name }, warmed)
    }

    @Test
    fun `bootstrap pools are built at once and shut down with their scopes`() {
        // Not registered with open, because the test shuts these pools down itself.
        val pools = BootstrapDispatcherPools()
        assertEquals(
            listOf("Active", "Active", "Active", "Active"),
            listOf(pools.io, pools.defaultLane, pools.serialIO, pools.ingress).map { it.status() },
        )

        pools.shutdown()

        val status = dispatcherStatus(pools)
        assertTrue(status, status.contains("IO Executor: Shutdown"))
        assertTrue(status, status.contains("Ingress Executor: Shutdown"))
        assertTrue(status, status.contains("IO Scope: Cancelled"))
        assertTrue(status, status.contains("Ingress Scope: Cancelled"))
    }

    @Test
    fun `a lane closed before it was built builds nothing afterwards`() {
        val pools = LazyDispatcherPools()
        // Shutdown while every lane is still COLD moves them to closed, so a later build returns
        // null.
        pools.shutdown()

        val thread = runBlocking { withContext(pools.io.dispatcher) { Thread.currentThread().name } }

        // A dispatch after close still runs, on the fallback, and no executor is ever made.
        assertTrue(thread.startsWith("DefaultDispatcher-worker"))
        assertNull(pools.io.executor())
    }

    private fun open(pools: DispatcherPools) = pools.also { opened.add(it) }

    /**
     * Runs one coroutine on the scope and returns the name of the thread it ran on, which is also
     * the first dispatch that builds a lazy lane.
     */
    private fun threadOf(scope: CoroutineScope): String =
        runBlocking { scope.async { Thread.currentThread().name }.await() }
}
