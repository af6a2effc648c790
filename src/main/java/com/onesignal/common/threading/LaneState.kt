/*
 * Enumerates the five states a lane can be in, from COLD through CLOSED.
 */
package com.onesignal.common.threading

internal enum class LaneState {
    COLD,
    STARTING,
    DRAINING,
    READY,
    CLOSED,
}
