package com.onesignal.features

/**
 * Reads the startup flags once and keeps that snapshot for its whole life, so flags written later
 * take effect at the next process start.
 */
class StartupFlagsLatch {
    private val lock = Any()

    @Volatile
    private var latched: StartupFlags? = null

    /**
     * The first call runs [loader] and reads its store; every later call returns that result.
     */
    fun snapshot(loader: () -> IStartupFlagsStore?): StartupFlags {
        // Once a snapshot is latched, this path takes no lock.
        latched?.let { return it }
        synchronized(lock) {
            // An all-off result is latched too, so a missing or unreadable store is not read again
            // in this process.
            return latched ?: load(loader).also { latched = it }
        }
    }

    /**
     * Writes [currentFlags] to [store]; the latched snapshot stays as it is. A failed write
     * propagates.
     */
    fun mirror(
        store: IStartupFlagsStore,
        currentFlags: () -> List<String>,
    ) {
        // Shares the lock with snapshot, so a write never overlaps the first read.
        synchronized(lock) {
            store.write(currentFlags().toSet())
        }
    }

    private fun load(loader: () -> IStartupFlagsStore?): StartupFlags {
        val store = loader() ?: return StartupFlags(emptySet(), StartupFlagsSource.NO_STORE)
        val keys =
            try {
                store.read()
            } catch (e: Exception) {
                return StartupFlags(emptySet(), StartupFlagsSource.UNREADABLE)
            }
        return if (keys == null) {
            StartupFlags(emptySet(), StartupFlagsSource.MISSING)
        } else {
            StartupFlags(keys, StartupFlagsSource.STORE)
        }
    }
}
