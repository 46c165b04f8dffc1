package work.constraints

import app.support.WorkSpec
import work.trackers.ConstraintTracker

/**
 * Checks one kind of constraint: whether a work spec has it, and whether the tracked state of type
 * [T] breaks it.
 */
abstract class ConstraintController<T>(val tracker: ConstraintTracker) {
    abstract fun isConstrained(workSpec: WorkSpec): Boolean

    abstract fun isConstraintBroken(pass: T): Boolean
}
