package callback

/**
 * Called once billing is ready, whether or not setup succeeded.
 */
fun interface SubscriptionCallback {
    operator fun invoke()
}
