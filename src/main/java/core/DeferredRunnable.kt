package core

/**
 * Holds a runnable that is run once and then cleared.
 */
class DeferredRunnable(@JvmField var runnable: Runnable?)
