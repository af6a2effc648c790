package com.onesignal.common.threading

import java.util.concurrent.ThreadPoolExecutor

// region Internal Test Hooks

/**
 * Internal test hooks for driving the concurrency/shutdown edge paths deterministically.
 * Every hook is `null` unless set by a test; [reset] clears them all.
 * @suppress
 */
@Suppress("TooManyFunctions")
internal object DispatcherTestHooks {
    @Volatile
    var beforeLaneCreate: ((String) -> Unit)? = null

    @Volatile
    var afterExecutorCreate: ((String, ThreadPoolExecutor?) -> Unit)? = null

    @Volatile
    var beforeFallbackCreate: ((String) -> Unit)? = null

    @Volatile
    var beforeLazyWarm: ((String) -> Unit)? = null

    @Volatile
    var beforeLazyPrewarmStart: (() -> Unit)? = null

    @Volatile
    var beforePoolChoice: (() -> Unit)? = null

    @Volatile
    var duringChoiceHandoff: (() -> Unit)? = null

    /**
     * The object lives for the whole process, so call this between tests or a leftover hook fires
     * in later ones.
     */
    fun reset() {
        beforeLaneCreate = null
        afterExecutorCreate = null
        beforeFallbackCreate = null
        beforeLazyWarm = null
        beforeLazyPrewarmStart = null
        beforePoolChoice = null
        duringChoiceHandoff = null
    }
}

// endregion
