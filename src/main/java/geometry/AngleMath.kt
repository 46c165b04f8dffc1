package geometry

import kotlin.math.atan2

/** Angles in radians. */
object AngleMath {
    /** One full turn, 2π. */
    @JvmField
    val fullTurn: Float = (2 * Math.PI).toFloat()

    /** The angle of the vector (dx, dy) from the positive x axis. */
    @JvmStatic
    fun angleOf(dx: Float, dy: Float): Float = atan2(dy, dx)

    /** [value] brought into 0 until [turn]. */
    @JvmStatic
    fun wrap(value: Float, turn: Float): Float = value.mod(turn)
}
