package com.onesignal.common.threading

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
