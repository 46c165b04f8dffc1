package geometry

class RotationCenter {
    @JvmField
    var x: Float = 0f

    @JvmField
    var y: Float = 0f

    constructor(x: Float, y: Float) {
        this.x = x
        this.y = y
    }

    constructor()

    /**
     * Returns the angle turned around (x, y) from the pointer's start point to its current point,
     * wrapped by one full turn.
     */
    fun angleTurned(track: PointerTrack): Float {
        val angle = AngleMath.angleOf(track.currentX() - x, track.currentY() - y)
        val start = track.start
        val delta = angle - AngleMath.angleOf(start[0] - x, start[1] - y)
        val fullTurn = AngleMath.fullTurn
        val wrapped = AngleMath.wrap(delta, fullTurn)
        // A value just below a full turn counts as no rotation.
        if (wrapped > fullTurn - 0.0001f) {
            return 0.0f
        }
        return wrapped
    }
}
