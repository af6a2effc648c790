package com.onesignal.debug.internal.logging

import android.util.Log
import com.onesignal.core.internal.features.PrefsStartupFlagsStore

/**
 * The SDK's log, written through [Log] under one tag.
 */
internal object Logging {
    /**
     * Shares the startup flags store's tag, so both log under one tag.
     */
    private const val TAG = PrefsStartupFlagsStore.TAG

    fun info(message: String) {
        Log.i(TAG, message)
    }

    fun warn(
        message: String,
        throwable: Throwable? = null,
    ) {
        Log.w(TAG, message, throwable)
    }
}
