package work.trackers

/** Tracks the device state that a constraint controller checks. */
interface ConstraintTracker
