/*
 * Checks the constraint controllers. isConstrained says whether a WorkSpec asks for the
 * controller's constraint, and isConstraintBroken says whether a tracked value, either a Boolean
 * or a NetworkState, fails it. MultiConstraintController picks its constraint by an integer kind,
 * and the roaming and metered network controllers are checked separately.
 */
package work.constraints

import app.support.WorkSpec
import com.sytaro.zefoynew.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import work.network.NetworkState
import work.trackers.ConstraintTracker

@RunWith(RobolectricTestRunner::class)
class ConstraintControllersTest {
    @Before fun setUp() = TestSupport.freshProcess()

    /**
     * An empty tracker is enough, since the tests call isConstrained and isConstraintBroken
     * directly and never start tracking.
     */
    private val tracker = object : ConstraintTracker {}
    private fun spec(networkType: Int = 0, charging: Boolean = false, idle: Boolean = false, batteryNotLow: Boolean = false) =
        WorkSpec(WorkSpec.Constraints(charging, idle, batteryNotLow, networkType))
    // connected, validated, metered, roaming
    private fun net(c: Boolean, v: Boolean = true, m: Boolean = false, r: Boolean = false) = NetworkState(c, v, m, r)

    @Test
    fun multiControllerChecksTheConstraintOfItsKind() {
        // As the assertions show, kind 0 is charging, 1 is idle, 2 is network type 2, 3 is network
        // types 3 and 6, and 4 is battery not low.
        val kinds = (0..4).map { MultiConstraintController(tracker, it) }
        assertEquals(listOf(true, false, false, false, false), kinds.map { it.isConstrained(spec(charging = true)) })
        assertEquals(listOf(false, true, false, false, false), kinds.map { it.isConstrained(spec(idle = true)) })
        assertEquals(listOf(false, false, false, false, true), kinds.map { it.isConstrained(spec(batteryNotLow = true)) })
        assertEquals(listOf(false, false, true, false, false), kinds.map { it.isConstrained(spec(2)) })
        // Unmetered, and temporarily unmetered from API 30 (the host runs 35).
        assertEquals(listOf(true, true), listOf(3, 6).map { kinds[3].isConstrained(spec(it)) })
        // For charging and battery, only false breaks the constraint.
        assertEquals(listOf(false, true), listOf(true, false).map { kinds[0].isConstraintBroken(it) })
        assertEquals(listOf(false, true), listOf(true, false).map { kinds[4].isConstraintBroken(it) })
        // Kind 2 is broken by a disconnected network and also by a connected one that is not
        // validated.
        assertEquals(listOf(false, true, true), listOf(net(true), net(false), net(true, v = false)).map { kinds[2].isConstraintBroken(it) })
        // Kind 3 is also broken by a metered network, even when it is connected.
        assertEquals(listOf(false, true, true), listOf(net(true), net(false), net(true, m = true)).map { kinds[3].isConstraintBroken(it) })
    }

    @Test
    fun notRoamingIsMetOnlyByAConnectedNetworkThatIsNotRoaming() {
        val controller = NetworkNotRoamingController(tracker)
        assertEquals(listOf(true, false), listOf(4, 5).map { controller.isConstrained(spec(it)) })
        assertEquals(listOf(false, true, true), listOf(net(true), net(true, r = true), net(false)).map { controller.isConstraintBroken(it) })
    }

    @Test
    fun meteredIsMetOnlyByAConnectedMeteredNetwork() {
        val controller = NetworkMeteredController(tracker)
        assertEquals(listOf(true, false), listOf(5, 4).map { controller.isConstrained(spec(it)) })
        // A metered network still breaks the constraint when it is not connected.
        assertEquals(listOf(false, true, true), listOf(net(true, m = true), net(true), net(false, m = true)).map { controller.isConstraintBroken(it) })
    }
}
