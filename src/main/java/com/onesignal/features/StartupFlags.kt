package com.onesignal.features

/**
 * The flag keys read at startup, and where they came from.
 */
class StartupFlags(
    val keys: Set<String>,
    val source: StartupFlagsSource,
) {
    /**
     * Matching is by exact enum name. Stored keys that match no flag are ignored.
     */
    fun isEnabled(flag: FeatureFlag): Boolean = flag.name in keys
}
