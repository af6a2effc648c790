package com.onesignal.core.internal.features

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import com.onesignal.features.IStartupFlagsStore

/**
 * The SharedPreferences-backed store behind [StartupFlagsCache]. A missing entry reads as null;
 * a failed read is logged and rethrown.
 */
internal class PrefsStartupFlagsStore(private val context: Context) : IStartupFlagsStore {
    override fun read(): Set<String>? {
        try {
            // a failed commit taints every later read in this process
            if (commitFailed) {
                // Once a commit has failed, reads throw rather than return possibly stale flags,
                // until the flag is reset.
                throw IllegalStateException("last startup flags commit failed")
            }
            val stored = storageContext(context)
                .getSharedPreferences(STORE, Context.MODE_PRIVATE)
                .getStringSet(KEY_ENABLED, null)

            // a defensive copy, not the live set held by SharedPreferences
            return stored?.toSet()
        } catch (throwable: Throwable) {
            Log.w(TAG, "startup flags unreadable", throwable)
            // Rethrown after logging so the caller decides the fallback.
            throw throwable
        }
    }

    override fun write(keys: Set<String>) {
        // commit, not apply: the outcome is reported through the returned Boolean, and a failure
        // is recorded in [commitFailed] and thrown
        val committed = prefs().edit().putStringSet(KEY_ENABLED, keys).commit()
        // A later successful commit clears the taint, since this is assigned on every write.
        commitFailed = !committed
        if (!committed) {
            throw IllegalStateException("startup flags commit failed")
        }
    }

    /**
     * Reads and writes must resolve the same context, or they would target different files on API
     * 24+.
     */
    private fun prefs(): SharedPreferences = storageContext(context).getSharedPreferences(STORE, Context.MODE_PRIVATE)

    companion object {
        const val STORE = "OneSignalStartupFlags"
        const val TAG = "OneSignal"
        private const val KEY_ENABLED = "enabled"

        // in-process taint (see [write])
        @Volatile
        var commitFailed = false

        /**
         * The device-protected storage context for [STORE] on API 24+, otherwise the
         * application context (or [context] itself when there is none).
         */
        fun storageContext(context: Context): Context {
            val app = context.applicationContext ?: context
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Device-protected storage is readable before the user unlocks the device, so
                // flags are available during direct boot.
                app.createDeviceProtectedStorageContext()
            } else {
                app
            }
        }
    }
}
