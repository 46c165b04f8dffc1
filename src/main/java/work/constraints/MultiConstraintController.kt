/*
 * One controller class covers five constraints chosen by kind: charging, device idle, two network
 * types and battery not low.
 */
package work.constraints

import android.os.Build
import app.support.WorkSpec
import work.network.NetworkState
import work.trackers.ConstraintTracker

// kind selects which constraint this controller checks
class MultiConstraintController(    tracker: ConstraintTracker,
    val kind : Int
): ConstraintController<Any>(tracker) {
    override fun isConstrained(workSpec: WorkSpec)=when(kind){
        0 -> workSpec.constraints.requiresCharging
        1 -> workSpec.constraints.requiresDeviceIdle
        2 -> workSpec.constraints.networkType == 2
        // networkType 6 counts only from Android 11 (R) on.
        3 -> (workSpec.constraints.networkType ==3) || (workSpec.constraints.networkType == 6 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        else -> workSpec.constraints.requiresBatteryNotLow
    }
    /**
     * The tracker value must be a NetworkState for kinds 2 and 3 and a Boolean otherwise, or the
     * cast throws. For example, kind 3 counts as broken when the network is connected but metered.
     */
    override fun isConstraintBroken(pass: Any)=
        when(kind){
            0 -> !(pass as Boolean)
            1 -> !(pass as Boolean)
            2 -> (!(pass as NetworkState).isConnected || !pass.isValidated)
            3 -> (!(pass as NetworkState).isConnected || pass.isMetered)
            else -> !(pass as Boolean)
        }


}
