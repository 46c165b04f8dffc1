package androidx.dynamicanimation.animation

import geometry.AngleMath
import geometry.PointerTrack

class f_2 {
    @JvmField
    var a: Float = 0f

    @JvmField
    var b: Float = 0f

    constructor(a: Float, b: Float) {
        this.a = a
        this.b = b
    }

    constructor()

    /**
     * Returns the angle turned around (a, b) from the pointer's start point to its current point,
     * wrapped by one full turn.
     */
    fun a(c: PointerTrack): Float {
        val x = c.currentX()
        val originX = this.a
        val y = c.currentY()
        val originY = this.b
        val angle = AngleMath.angleOf(x - originX, y - originY)
        val start = c.start
        val delta = angle - AngleMath.angleOf(start[0] - originX, start[1] - originY)
        val fullTurn = AngleMath.fullTurn
        val wrapped = AngleMath.wrap(delta, fullTurn)
        // A value just below a full turn counts as no rotation.
        if (wrapped > fullTurn - 0.0001f) {
            return 0.0f
        }
        return wrapped
    }
}
