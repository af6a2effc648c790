@file:JvmName("PoolChoiceKt")

package com.onesignal.common.threading

import android.content.Context
import com.onesignal.core.internal.features.FeatureManager
import com.onesignal.features.FeatureFlag
import com.onesignal.features.StartupFlags
import com.onesignal.features.StartupFlagsSource

// Record of the dispatcher-bootstrap choice: which pools were picked and a short
// `detail` explaining why, so observability can log it in one line.
internal class PoolChoice(
    val pools: DispatcherPools,
    // Short reason for the choice, e.g.
    // "on" / "off, cache unreadable" / "off, no cache yet" /
    // "off, no application" / "off, choice failed" / "test".
    val detail: String,
    // true when the cached flag could not be read (NO_STORE = no application /
    // UNREADABLE = cache unreadable), or the decision itself failed. False for a
    // normal cache read or miss and for an explicit override.
    val warn: Boolean,
    // Non-null only when the choice failed and fell back to lazy pools.
    val failure: Throwable? = null,
) {
    // The mode the observability signals report.
    val mode: String get() = if (pools is LazyDispatcherPools) "lazy" else "bootstrap"

    // Single-line summary: "<detail>; pools=<mode>".
    val summary: String get() = "$detail; pools=$mode"
}

// Decides which dispatcher pools to use. An explicit override forces a topology
// without reading the flag; otherwise the cached SDK_DISPATCHER_BOOTSTRAP startup
// flag decides, and anything but an enabled flag yields LazyDispatcherPools.
// Any failure falls back to lazy pools with `warn` set.
internal fun choosePools(
    override: Boolean?,
    context: () -> Context?,
): PoolChoice = try {
    // Runs inside the try so a throwing hook takes the lazy fallback path.
    DispatcherTestHooks.beforePoolChoice?.invoke()
    if (override != null) {
        // An explicit override skips reading the cache and never sets warn.
        PoolChoice(poolsFor(override), "test", warn = false)
    } else {
        chooseFromCache(context)
    }
} catch (t: Throwable) {
    // Any failure, including one from the hook or the flag read, falls back to lazy pools with the
    // cause kept.
    PoolChoice(LazyDispatcherPools(), "off, choice failed", warn = true, failure = t)
}

private fun chooseFromCache(context: () -> Context?): PoolChoice {
    val flags: StartupFlags = FeatureManager.startupFlags(context)
    val enabled = flags.isEnabled(FeatureFlag.SDK_DISPATCHER_BOOTSTRAP)
    val detail = when (flags.source) {
        // The cached flag was read.
        StartupFlagsSource.STORE -> if (enabled) "on" else "off, flag not in cache"
        // No cache written yet.
        StartupFlagsSource.MISSING -> "off, no cache yet"
        // The cached flag could not be read; defaulted off.
        StartupFlagsSource.UNREADABLE -> "off, cache unreadable"
        // No application/context; defaulted off.
        StartupFlagsSource.NO_STORE -> "off, no application"
    }
    // MISSING is a normal first run, so only unreadable or absent storage warns.
    val warn = flags.source == StartupFlagsSource.NO_STORE ||
        flags.source == StartupFlagsSource.UNREADABLE
    return PoolChoice(poolsFor(enabled), detail, warn)
}

private fun poolsFor(enabled: Boolean): DispatcherPools =
    if (enabled) BootstrapDispatcherPools() else LazyDispatcherPools()
