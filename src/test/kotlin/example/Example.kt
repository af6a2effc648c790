/*
 * Acts as the host app for a whole startup. It supplies the application, stamps the init steps,
 * writes and reads back the bootstrap flag, then takes the SDK pools and runs one task on each
 * scope. It prewarms, prints readiness, status and metrics, and toggles connectivity to trigger
 * the online handler. Finally it ends init, prints the timeline and shuts the pools down.
 */
package example

import android.content.Context
import android.net.ConnectivityManager
import com.onesignal.common.AppContext
import com.onesignal.common.threading.SdkDispatchers
import com.onesignal.common.threading.StartupTimeline
import com.onesignal.common.threading.awaitPoolsReady
import com.onesignal.common.threading.dispatcherStatus
import com.onesignal.common.threading.performanceMetrics
import com.onesignal.core.internal.application.impl.ApplicationService
import com.onesignal.core.internal.device.impl.ConnectivityMonitor
import com.onesignal.core.internal.features.StartupFlagsCache
import com.onesignal.features.FeatureFlag
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Plays the host app: run with `mvn -B -q test -Dtest=Example`.
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Set before the pools are chosen, because the choice looks up the application through
        // AppContext.
        AppContext.set(app)
        StartupTimeline.initAttempt()
        StartupTimeline.initQueued()

        // The flag only affects pools chosen after this write. If SdkDispatchers already chose
        // pools in this process, they stay as they are.
        StartupFlagsCache.write(app) { listOf(FeatureFlag.SDK_DISPATCHER_BOOTSTRAP.name) }
        val stored = StartupFlagsCache.readFile(app)
        println("Startup flags stored: ${stored.keys} (${stored.source})")

        StartupTimeline.initStarted()
        // The first read of pools makes the choice, and later reads return the same pools.
        val pools = SdkDispatchers.pools
        for ((lane, scope) in listOf(
            "IO" to pools.ioScope,
            "Default" to pools.defaultScope,
            "SerialIO" to pools.serialIOScope,
            "Ingress" to pools.ingressScope,
        )) {
            // Each task's thread name shows which executor or fallback served that lane.
            println("$lane work ran on ${runBlocking { scope.async { Thread.currentThread().name }.await() }}")
        }

        // On pools whose lanes are already built, each build takes the fast path and returns the
        // existing target.
        pools.prewarm()
        // Passed as a supplier, so the wait always reads the current pools.
        println("Pools ready: ${awaitPoolsReady({ SdkDispatchers.pools })}")
        println(dispatcherStatus(SdkDispatchers.pools))
        println(performanceMetrics(SdkDispatchers.pools))

        val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        ConnectivityMonitor(ApplicationService(app)).addOnlineHandler { println("Online handler: device came online") }
        println("Going offline")
        // Going offline and then back online is the transition that runs the handler.
        connectivity.setDefaultNetworkActive(false)
        println("Going online")
        connectivity.setDefaultNetworkActive(true)

        StartupTimeline.initEnded("success")
        println(StartupTimeline.summary())

        SdkDispatchers.pools.shutdown()
        // Status printed after shutdown shows the executors and scopes in their closed state.
        println(dispatcherStatus(SdkDispatchers.pools))
    }
}
