/*
 * Wraps one of several small actions in a single Runnable, picking the action by an integer kind
 * and casting the stored target to whatever type that action needs. Depending on the kind, it runs
 * a deferred task once, persists a queue of strings, ends a messaging intent that ran too long,
 * restarts the app, detaches a view or forwards ad and auth events.
 */
package core

import android.content.Intent
import android.util.Log
import android.view.ViewGroup
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.material.motion.MaterialBackOrchestrator
import com.sytaro.zefoynew.SettingsActivity
import com.sytaro.zefoynew.ads.AdSdkInitializer
import com.sytaro.zefoynew.ads.AppOpenAdManager
import com.sytaro.zefoynew.auth.AuthStateManager
import kotlin.jvm.internal.Ref
import prefs.PersistedQueue
import shared.IntentDelivery
import widget.DetachableView

class ActionRunnable(target: Any?, kind: Int) : Runnable {
    @JvmField
    val kind: Int = kind

    @JvmField
    val target: Any? = target

    // Writes the queued strings, each followed by the separator, to preferences.
    private fun storeQueue() {
        val queue = target as PersistedQueue
        // The list stays locked while it is read and written, so code that also synchronizes on it
        // cannot change it mid-loop.
        synchronized(queue.items) {
            val editor = queue.preferences.edit()
            val builder = StringBuilder()
            for (item in queue.items) {
                builder.append(item)
                // For items "a" and "b" with separator "," the stored string is "a,b,", with a
                // trailing separator.
                builder.append(queue.separator)
            }
            editor.putString(queue.key, builder.toString()).commit()
        }
    }

    override fun run() {
        when (kind) {
            3 -> {
                val deferred = target as DeferredRunnable
                val runnable = deferred.runnable
                if (runnable != null) {
                    runnable.run()
                    // The field is cleared only after run returns, so a throwing runnable stays
                    // set; otherwise a repeat call does nothing.
                    deferred.runnable = null
                }
            }
            16 -> (target as MaterialBackOrchestrator).startListeningForBackCallbacksWithPriorityOverlay()
            19 -> AdSdkInitializer.dispatchInitializationStatus(target as InitializationStatus)
            20 -> AppOpenAdManager.onShowAdTimeout(target as Ref.BooleanRef)
            25 -> storeQueue()
            26 -> {
                val delivery = target as IntentDelivery
                Log.w("FirebaseMessaging", "Service took too long to process intent: " + delivery.intent.action + " finishing.")
                // trySetResult does not throw if the task has already been completed elsewhere.
                delivery.completion.trySetResult(null)
            }
            27 -> {
                // Restarts the app from its launch activity.
                val settingsActivity = target as SettingsActivity
                val launchIntentForPackage = settingsActivity.packageManager.getLaunchIntentForPackage(settingsActivity.packageName)
                if (launchIntentForPackage != null) {
                    // Together these flags start the launch activity in a fresh task with nothing
                    // left above it.
                    launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }
                settingsActivity.startActivity(launchIntentForPackage)
                settingsActivity.finish()
                // Ends the current process once the new activity is requested, discarding all
                // in-memory state.
                Runtime.getRuntime().exit(0)
            }
            28 -> {
                val view = (target as DetachableView).view
                val parent = view.parent
                // A view with no parent, or a non-ViewGroup parent, is left as it is.
                if (parent is ViewGroup) {
                    parent.removeView(view)
                }
            }
            else -> AuthStateManager.notifyAuthenticationFailed(target as String)
        }
    }
}
