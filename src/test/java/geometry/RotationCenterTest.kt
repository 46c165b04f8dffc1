/*
 * Checks RotationCenter.angleTurned, the angle in radians that a pointer's track sweeps around a
 * fixed centre from its start point to its current point, wrapped into one turn.
 */
package geometry

import com.sytaro.zefoynew.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.PI

@RunWith(RobolectricTestRunner::class)
class RotationCenterTest {
    @Before fun setUp() = TestSupport.freshProcess()

    private fun track(startX: Float, startY: Float, x: Float, y: Float) = object : PointerTrack {
        override val start = floatArrayOf(startX, startY)
        override fun currentX() = x
        override fun currentY() = y
    }

    @Test
    fun angleTurnedAroundTheCentreIsWrappedIntoOneTurn() {
        val centre = RotationCenter(10f, 10f)
        assertEquals((PI / 2).toFloat(), centre.angleTurned(track(11f, 10f, 10f, 11f)), 1e-5f)
        // Going from (1, 0) to (0, -1) relative to the centre is -π/2, which is reported as 3π/2
        // after wrapping.
        assertEquals((3 * PI / 2).toFloat(), centre.angleTurned(track(11f, 10f, 10f, 9f)), 1e-5f)
        // Just under a full turn counts as no rotation.
        assertEquals(0f, centre.angleTurned(track(11f, 10f, 11f, 9.99999f)), 0f)
    }
}
