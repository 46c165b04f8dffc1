package recreate

import android.app.Application

/**
 * The two runnables ActivityRecreateTask posts around a relaunch: kind 15 hands the callbacks
 * (first) the token (second) of the activity being recreated; any other kind unregisters the
 * callbacks (second) from the application (first).
 */
class RecreateStep(private val kind: Int, private val first: Any?, private val second: Any?) : Runnable {
    override fun run() {
        if (kind == 15) {
            (first as RecreateLifecycleCallbacks).currentlyRecreatingToken = second
        } else {
            (first as Application).unregisterActivityLifecycleCallbacks(second as RecreateLifecycleCallbacks)
        }
    }
}
