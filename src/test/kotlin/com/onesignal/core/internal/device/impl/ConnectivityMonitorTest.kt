/*
 * Checks that ConnectivityMonitor runs its online handler only when the device goes from offline
 * to online. The test drives Robolectric's shadow ConnectivityManager, toggling the default
 * network and feeding a second network through the one callback the monitor registered. The count
 * of handler calls is checked after each step.
 */
package com.onesignal.core.internal.device.impl

import android.content.Context
import android.net.ConnectivityManager
import com.onesignal.core.internal.application.impl.ApplicationService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class ConnectivityMonitorTest {
    @Test
    fun `the online handler runs on each move from offline to online`() {
        val app = RuntimeEnvironment.getApplication()
        // The shadow lets the test flip the default network's active flag and read the registered
        // callbacks.
        val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        var onlineCalls = 0
        ConnectivityMonitor(ApplicationService(app)).addOnlineHandler { onlineCalls++ }
        // single() fails unless the monitor registered exactly one network callback.
        val callback = connectivity.networkCallbacks.single()
        // A second network with netId 2, reported only through the callback.
        val second = ShadowNetwork.newInstance(2)

        connectivity.setDefaultNetworkActive(false)
        // Going offline does not run the handler.
        assertEquals(0, onlineCalls)
        connectivity.setDefaultNetworkActive(true)
        assertEquals(1, onlineCalls)

        callback.onAvailable(second)
        connectivity.setDefaultNetworkActive(false)
        connectivity.setDefaultNetworkActive(true)
        // While the second network is reported available, the default network dropping and
        // returning is expected not to count as coming online.
        assertEquals(1, onlineCalls)

        connectivity.setDefaultNetworkActive(false)
        callback.onLost(second)
        connectivity.setDefaultNetworkActive(true)
        // Once the second network is lost, going offline and back online runs the handler again,
        // for a total of 2.
        assertEquals(2, onlineCalls)
    }
}
