package com.onesignal.common

import android.content.Context

/**
 * The process-wide application [Context], handed in by the host app; null until then.
 */
object AppContext {
    @Volatile
    private var context: Context? = null

    fun get(): Context? = context

    fun set(context: Context?) {
        // Keeps the application context instead of a shorter-lived one, and keeps the given
        // context when that is null.
        this.context = context?.applicationContext ?: context
    }
}
