package com.onesignal.features

/**
 * Where a [StartupFlags] snapshot came from.
 */
enum class StartupFlagsSource {
    // Read from the store.
    STORE,

    // The store held nothing yet.
    MISSING,

    // The store could not be read.
    UNREADABLE,

    // There was no store to read.
    NO_STORE,
}
