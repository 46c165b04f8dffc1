package executor

/** Runs font callbacks, e.g. on the caller's handler. */
fun interface CallbackExecutor {
    fun execute(command: Runnable)
}
