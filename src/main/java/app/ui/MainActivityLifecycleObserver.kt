package app.ui

import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.sytaro.zefoynew.MainActivity

/**
 * Dismisses the pro subscription dialog on both pause and destroy, so it is closed whenever the
 * activity leaves the foreground.
 */
class MainActivityLifecycleObserver(val activity: MainActivity) : DefaultLifecycleObserver {
    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        // Activity is being destroyed - clean up any showing dialogs
        Log.d("MainActivity", "Activity destroyed - dismissing dialogs if showing")
        // The same dismissal runs on destroy as well as on pause.
        activity.dismissProSubscriptionDialogIfShowing()
    }


    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        // Activity is being paused - clean up any showing dialogs
        Log.d("MainActivity", "Activity paused - dismissing dialogs if showing")
        activity.dismissProSubscriptionDialogIfShowing()
    }
}
