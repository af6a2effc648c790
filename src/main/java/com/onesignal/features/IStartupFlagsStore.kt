package com.onesignal.features

/**
 * Where the startup flags are kept between process starts.
 */
interface IStartupFlagsStore {
    /** The stored flag keys, or null when nothing has been stored yet. */
    fun read(): Set<String>?

    fun write(keys: Set<String>)
}
