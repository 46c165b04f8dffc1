/*
 * Marks work with network type 5 as constrained, and treats the constraint as met only when the
 * network is both connected and metered.
 */
package work.constraints

import androidx.work.Logger
import app.support.WorkSpec
import work.network.NetworkState
import work.trackers.ConstraintTracker

class NetworkMeteredController(tracker: ConstraintTracker) :
    ConstraintController<NetworkState>(tracker) {

    override fun isConstrained(workSpec: WorkSpec): Boolean {
        return workSpec.constraints.networkType == 5
    }

    override fun isConstraintBroken(pass: NetworkState): Boolean {
        return (!pass.isConnected || !pass.isMetered)
    }

    companion object {
        private val TAG = Logger.tagWithPrefix("NetworkMeteredCtrlr")
    }
}
