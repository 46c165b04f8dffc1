package filter

/** Decides whether a value is passed on. */
fun interface EmitFilter {
    fun test(value: Any?): Boolean
}
