/*
 * Watches one activity instance, given at construction, and records whether it started and whether
 * it was destroyed. When any activity pauses after the watched one was destroyed without starting,
 * queueStop checks that activity's token and hash code against the recreation target. On a match
 * it posts ActivityThread's performStopActivity to the front of the main queue.
 * currentlyRecreatingToken must be set before that pause, or no match is found.
 */
package recreate

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log

private const val TAG = "RecreateLifecycle"

/**
 * Watches the activity being relaunched through ActivityThread. When the old instance is destroyed
 * without having stopped, its pause queues the stop the platform would otherwise skip.
 */
class RecreateLifecycleCallbacks(activity: Activity) : Application.ActivityLifecycleCallbacks {
    /** The token of the activity being recreated; set on the main thread before the relaunch. */
    @JvmField
    var currentlyRecreatingToken: Any? = null

    private var activity: Activity? = activity
    /**
     * The hash is kept so the match still works after the activity reference is cleared.
     */
    private val recreatingHashCode = activity.hashCode()
    private var started = false
    private var destroyed = false
    private var stopQueued = false

    override fun onActivityStarted(activity: Activity) {
        if (this.activity === activity) {
            started = true
        }
    }

    override fun onActivityPaused(activity: Activity) {
        // stopQueued lets this queue at most once. A failed attempt leaves it false, so a later
        // pause tries again.
        if (destroyed && !stopQueued && !started && queueStop(activity)) {
            stopQueued = true
            currentlyRecreatingToken = null
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (this.activity === activity) {
            // Dropping the reference keeps these callbacks from holding the destroyed activity.
            this.activity = null
            destroyed = true
        }
    }

    private fun queueStop(activity: Activity): Boolean = try {
        val token = RecreateReflection.tokenField!!.get(activity)
        if (token !== currentlyRecreatingToken || activity.hashCode() != recreatingHashCode) {
            false
        } else {
            val activityThread = RecreateReflection.mainThreadField!!.get(activity)
            // Posting to the front of the queue runs the stop before any main-thread messages
            // already waiting.
            RecreateReflection.mainHandler.postAtFrontOfQueue {
                try {
                    val compat = RecreateReflection.stopActivityCompatMethod
                    // The three-argument form is used when present, and the two-argument one
                    // otherwise.
                    if (compat != null) {
                        compat.invoke(activityThread, token, false, "AppCompat recreation")
                    } else {
                        RecreateReflection.stopActivityMethod!!.invoke(activityThread, token, false)
                    }
                } catch (e: Throwable) {
                    Log.e(TAG, "Exception while invoking performStopActivity", e)
                }
            }
            true
        }
    } catch (e: Throwable) {
        // Any reflection failure, including a missing field behind !!, returns false.
        Log.e(TAG, "Exception while fetching field values", e)
        false
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
