package com.onesignal.core.internal.features

import android.content.Context
import com.onesignal.features.StartupFlags

/**
 * The SDK's view of its feature flags.
 */
internal object FeatureManager {
    /** The flags of this process start, read once from the on-device cache. */
    fun startupFlags(context: () -> Context?): StartupFlags = StartupFlagsCache.snapshot(context)
}
