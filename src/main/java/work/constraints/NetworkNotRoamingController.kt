package work.constraints

import androidx.work.Logger
import app.support.WorkSpec
import work.network.NetworkState
import work.trackers.ConstraintTracker

class NetworkNotRoamingController(tracker: ConstraintTracker) :
    ConstraintController<NetworkState>(tracker) {

    override fun isConstrained(workSpec: WorkSpec): Boolean {
        // Applies only to work specs whose networkType is 4.
        return workSpec.constraints.networkType == 4
    }

    /**
     * Broken when disconnected or when isRoaming is true, so only a connected network that is not
     * roaming satisfies it.
     */
    override fun isConstraintBroken(pass: NetworkState): Boolean {
        return (!pass.isConnected || pass.isRoaming)
    }

    companion object {
        private val TAG = Logger.tagWithPrefix("NetworkNotRoamingCtrlr")
    }
}
