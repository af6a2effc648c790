/*
 * Routes each dispatch to a lane's own thread pool, which is made the first time work arrives or
 * when build is called, and switches to a shared dispatcher capped at the lane's parallelism when
 * the executor cannot be made. A lock together with the volatile state and target fields lets
 * create run at most once. The state moves COLD, STARTING, READY on a build, and DRAINING, CLOSED
 * on close. A lane closed while still COLD never builds, so its dispatcher keeps sending work to
 * the fallback. status and executor read target without taking the lock.
 */
package com.onesignal.common.threading

import java.util.concurrent.ThreadPoolExecutor
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * A [DispatcherLane] on its own [ThreadPoolExecutor], built once on first dispatch or by [build].
 * When the executor cannot be made, the lane runs on a shared dispatcher limited to [Lane.max].
 */
internal class ExecutorDispatcherLane(
    val lane: Lane,
) : DispatcherLane {
    /**
     * Guards the state check and the move out of COLD, so that only one caller ever runs create.
     */
    private val lock = Any()

    /**
     * Volatile so that close's final CLOSED write is seen by readers that don't take the lock.
     */
    @Volatile
    private var state = LaneState.COLD

    /**
     * Volatile so the lock-free fast path in build sees a target that another thread published
     * under the lock.
     */
    @Volatile
    private var target: LaneTarget? = null

    /**
     * The DEFAULT lane falls back onto Dispatchers.Default and every other lane onto
     * Dispatchers.IO, each view capped at lane.max concurrent tasks.
     */
    private val fallback: CoroutineDispatcher =
        (if (lane == Lane.DEFAULT) Dispatchers.Default else Dispatchers.IO).limitedParallelism(lane.max)

    /**
     * Resolves the target on every dispatch, so the first task triggers the build. Later tasks
     * take the cached target, and a null build result sends work to the fallback.
     */
    override val dispatcher: CoroutineDispatcher =
        object : CoroutineDispatcher() {
            override fun dispatch(
                context: CoroutineContext,
                block: Runnable,
            ) {
                (build()?.dispatcher ?: fallback).dispatch(context, block)
            }
        }

    /**
     * Null until the lane is built, and also when it was built on the fallback or closed before
     * building.
     */
    override fun executor(): ThreadPoolExecutor? = target?.executor

    override fun status(): String {
        val current = target
        // A built target without an executor means create failed and the lane runs on the
        // fallback.
        if (current != null && current.executor == null) return "Fallback"
        // If no target exists yet, the lambda throws IllegalStateException from checkNotNull.
        return executorStatus(lane.name) { checkNotNull(current?.executor) { "lane not built" }.isShutdown }
    }

    /**
     * Builds the lane unless it is built already; null when it was closed before it was built.
     */
    fun build(): LaneTarget? {
        // Fast path without the lock once the target has been published.
        target?.let { return it }
        synchronized(lock) {
            // Checked again under the lock, because another caller may have finished building
            // while this one waited.
            target?.let { return it }
            // A non-COLD state here means close already ran, so no executor is made after
            // shutdown.
            if (state != LaneState.COLD) return null
            state = LaneState.STARTING
            // create runs while the lock is held, so concurrent first dispatches wait for this one
            // build.
            val built = StartupTimeline.mainBuildingLane { create() }
            // target is set before state becomes READY, so any caller that sees READY also finds
            // the target.
            target = built
            state = LaneState.READY
            StartupTimeline.laneReady(lane)
            return built
        }
    }

    fun close() {
        val current =
            synchronized(lock) {
                // Moving out of COLD under the lock makes a build that is waiting on the lock
                // return null afterwards.
                state = LaneState.DRAINING
                target
            }
        // Closed outside the lock. If the lane was never built, nothing is closed.
        current?.close()
        state = LaneState.CLOSED
    }

    /**
     * Any Exception from the hooks or from newLaneExecutor yields a target with a null executor,
     * and status then reports "Fallback".
     */
    private fun create(): LaneTarget =
        try {
            DispatcherTestHooks.beforeLaneCreate?.invoke(lane.name)
            val executor = newLaneExecutor(lane)
            DispatcherTestHooks.afterExecutorCreate?.invoke(lane.name, executor)
            LaneTarget(executor.asCoroutineDispatcher(), executor)
        } catch (e: Exception) {
            DispatcherTestHooks.beforeFallbackCreate?.invoke(lane.name)
            LaneTarget(fallback, null)
        }
}
