package com.onesignal.common.threading

/**
 * Pools that build every lane, IO first, when they are created.
 */
internal class BootstrapDispatcherPools : LanePools() {
    init {
        // Runs in init, so every lane is built before the constructor returns.
        prewarm()
    }

    override fun prewarm() {
        lanes.forEach { it.build() }
    }
}
