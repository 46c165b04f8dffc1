package geometry

/** A pointer's start point (x, y) and where it is now. */
interface PointerTrack {
    val start: FloatArray

    fun currentX(): Float

    fun currentY(): Float
}
