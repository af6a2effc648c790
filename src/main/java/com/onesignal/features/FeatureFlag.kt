package com.onesignal.features

/**
 * Features that are switched on by the startup flags; a flag is on when its name is stored.
 */
enum class FeatureFlag {
    /**
     * The stored key is the enum name, so renaming a constant turns its flag off.
     */
    SDK_DISPATCHER_BOOTSTRAP,
}
