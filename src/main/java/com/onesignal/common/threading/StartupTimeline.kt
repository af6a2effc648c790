/*
 * Records cold-start milestones in atomics and renders them as one log line. Callers stamp the
 * pool choice, each lane becoming ready, and the queue, start and end of init; each stamp is
 * first-write-wins through compareAndSet against UNSET, so repeated calls are ignored. Two
 * MainTimer instances add up main-thread time spent waiting for init or building a lane. summary()
 * prints every stamp relative to process start, or to the pool choice when that is unknown, and
 * anrSummary() returns nothing once init ended 30 seconds or more ago.
 */
package com.onesignal.common.threading

import android.os.Build
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

// Internal timing aggregates for cold-start debugging. Values are milliseconds since
// process start when available, otherwise since the dispatcher pool choice.
object StartupTimeline {
    /**
     * Sentinel for "not recorded": every stamp only overwrites it, and summaryAt prints "-" for
     * it.
     */
    private const val UNSET = -1L

    private val processStart = AtomicLong(UNSET)
    private val poolsChosen = AtomicLong(UNSET)
    @Volatile
    private var pools = "unknown"
    @Volatile
    private var choice = "unknown"
    private val ioReady = AtomicLong(UNSET)
    private val lanesReady = AtomicLong(UNSET)
    private val readyLaneBits = AtomicInteger(0)
    private val initAttempts = AtomicInteger(0)
    private val initQueued = AtomicLong(UNSET)
    private val initStarted = AtomicLong(UNSET)
    private val initEnded = AtomicLong(UNSET)
    @Volatile
    private var initResult = "pending"
    private val reported = AtomicBoolean(false)
    private val mainWait = MainTimer()
    private val mainLaneBuild = MainTimer()
    /**
     * Only touched after isMainThread() returned true, so a single thread reads and writes it.
     */
    private var mainTimingLane = false

    /**
     * Needed because processStart is declared as UNSET and only resetForTest asks the platform for
     * the real start time.
     */
    init {
        resetForTest()
    }

    fun poolsChosen(mode: String, detail: String) {
        // Only the first call records anything; later calls keep the earlier time, mode and
        // detail.
        if (!poolsChosen.compareAndSet(UNSET, now())) {
            return
        }
        pools = mode
        choice = detail
    }

    fun laneReady(lane: Lane) {
        val at = now()
        if (lane == Lane.IO) {
            ioReady.compareAndSet(UNSET, at)
        }

        // Mask with one bit per lane; with 4 lanes this is 0b1111 = 15, reached only once every lane
        // has reported ready.
        val all = (1 shl Lane.entries.size) - 1
        // Lock-free loop that sets this lane's bit: with bits 0b0101 and lane ordinal 1, next is
        // 0b0111; if the bit was already set, nothing is written, and a lost compareAndSet retries
        // with fresh bits.
        while (true) {
            val bits = readyLaneBits.get()
            val next = bits or (1 shl lane.ordinal)
            if (bits == next || readyLaneBits.compareAndSet(bits, next)) {
                // lanesReady is stamped by whichever call completes the mask, and only once.
                if (next == all) {
                    lanesReady.compareAndSet(UNSET, at)
                }
                return
            }
        }
    }

    fun initAttempt() {
        // The first attempt keeps any stamps already made; each later attempt clears the init
        // stamps, result and report claim, while the attempt count itself keeps growing.
        if (initAttempts.incrementAndGet() == 1) {
            return
        }
        listOf(initQueued, initStarted, initEnded).forEach { it.set(UNSET) }
        initResult = "pending"
        reported.set(false)
    }

    fun initQueued() {
        initQueued.compareAndSet(UNSET, now())
    }

    fun initStarted() {
        initStarted.compareAndSet(UNSET, now())
    }

    fun initEnded(result: String) {
        if (initEnded.compareAndSet(UNSET, now())) {
            initResult = result
        }
    }

    fun <T> mainWaitingForInit(block: () -> T): T =
        if (!isMainThread()) {
            block()
        } else {
            mainWait.time(block)
        }

    fun <T> mainBuildingLane(block: () -> T): T =
        if (!isMainThread() || mainTimingLane) {
            block()
        } else {
            mainTimingLane = true
            try {
                mainLaneBuild.time(block)
            } finally {
                // The flag is cleared even when the block throws.
                mainTimingLane = false
            }
        }

    /**
     * Returns true to a single caller until the next retry or reset clears the flag.
     */
    fun claimReport(): Boolean = reported.compareAndSet(false, true)

    fun summary(): String {
        val origin = origin()
        val wait = mainWait.read()
        val build = mainLaneBuild.read()
        val builder = StringBuilder()
        builder.append("startup_timeline pools=").append(pools)
        builder.append(" choice=\"").append(choice).append('"')
        builder.append(" pools_chosen_ms=").append(summaryAt(origin, poolsChosen.get()))
        builder.append(" io_ready_ms=").append(summaryAt(origin, ioReady.get()))
        builder.append(" lanes_ready_ms=").append(summaryAt(origin, lanesReady.get()))
        builder.append(" init_attempts=").append(initAttempts.get())
        builder.append(" init_queued_ms=").append(summaryAt(origin, initQueued.get()))
        builder.append(" init_started_ms=").append(summaryAt(origin, initStarted.get()))
        builder.append(" init_ended_ms=").append(summaryAt(origin, initEnded.get()))
        builder.append(" init_result=").append(initResult)
        builder.append(" main_wait_ms=").append(wait.ms)
        builder.append(" main_waits=").append(wait.count).append(wait.ongoing("main_wait"))
        builder.append(" main_lane_build_ms=").append(build.ms).append(build.ongoing("main_lane_build"))
        builder.append(" origin=").append(originName())
        return builder.toString()
    }

    fun anrSummary(): String? {
        val ended = initEnded.get()
        // With init ended at 5_000 and now 40_000, the gap of 35_000 reaches the 30_000 limit and
        // null is returned; while init has not ended the summary is always returned.
        if (ended != UNSET && now() - ended >= ANR_RELEVANCE_MS) {
            return null
        }
        return summary()
    }

    internal fun resetForTest() {
        processStart.set(processStartUptime())
        listOf(poolsChosen, ioReady, lanesReady, initQueued, initStarted, initEnded).forEach {
            it.set(UNSET)
        }
        mainWait.reset()
        mainLaneBuild.reset()
        readyLaneBits.set(0)
        initAttempts.set(0)
        pools = "unknown"
        choice = "unknown"
        initResult = "pending"
        reported.set(false)
    }

    private fun origin(): Long {
        val start = processStart.get()
        // Falls back to the pool-choice time; if neither is known, every offset prints as "-".
        return if (start != UNSET) start else poolsChosen.get()
    }

    private fun originName(): String = if (processStart.get() != UNSET) "process" else "pools"

    private const val NANOS_PER_MS = 1_000_000L
    private const val ANR_RELEVANCE_MS = 30_000L

    private fun processStartUptime(): Long =
        try {
            // Process.getStartUptimeMillis exists only from API 24, so older devices measure from
            // the pool choice.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Process.getStartUptimeMillis()
            } else {
                UNSET
            }
        } catch (_: RuntimeException) {
            UNSET
        }

    private fun now(): Long =
        try {
            SystemClock.uptimeMillis()
        } catch (_: RuntimeException) {
            // Fallback clock in milliseconds when SystemClock throws.
            System.nanoTime() / NANOS_PER_MS
        }

    private fun isMainThread(): Boolean =
        try {
            Looper.myLooper() == Looper.getMainLooper()
        } catch (_: RuntimeException) {
            false
        }

    private fun summaryAt(origin: Long, value: Long): String =
        if (value == UNSET || origin == UNSET) {
            "-"
        } else {
            (value - origin).toString()
        }

    private class Timing(
        val ms: Long,
        val count: Int,
        val running: Boolean,
    ) {
        /**
         * For name "main_wait" this appends " main_wait_ongoing=true" while a timing is in
         * progress.
         */
        fun ongoing(name: String): String = if (running) " ${name}_ongoing=true" else ""
    }

    private class MainTimer {
        private var total = 0L
        private var count = 0
        private var since = UNSET

        fun <T> time(block: () -> T): T {
            val start = now()
            synchronized(this) {
                since = start
                count++
            }
            // The elapsed time is added in finally, so a block that throws still counts.
            try {
                return block()
            } finally {
                val end = now()
                synchronized(this) {
                    since = UNSET
                    total += end - start
                }
            }
        }

        @Synchronized
        fun read(): Timing {
            val running = since != UNSET
            // Includes the running stretch: total 100, since 500 and now 530 give ms 130 with
            // running true.
            val active = if (running) now() - since else 0L
            return Timing(total + active, count, running)
        }

        @Synchronized
        fun reset() {
            total = 0L
            count = 0
            since = UNSET
        }
    }
}
