package androidx.dynamicanimation.animation

import android.content.SharedPreferences
import android.util.Log
import android.view.ViewGroup
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.material.motion.MaterialBackOrchestrator
import com.sytaro.zefoynew.SettingsActivity
import com.sytaro.zefoynew.ads.AdSdkInitializer
import com.sytaro.zefoynew.ads.AppOpenAdManager
import com.sytaro.zefoynew.auth.AuthStateManager
import core.DeferredRunnable
import prefs.PersistedQueue
import shared.IntentDelivery
import widget.DetachableView
import java.util.ArrayDeque

/**
 * Runs one action chosen by kind. The target must have the type that the chosen branch casts it
 * to, or run() throws ClassCastException. Kinds with no branch treat the target as a String.
 */
class a_2(target: Any?, kind: Int) : Runnable {
    @JvmField
    val a_5: Int = kind

    @JvmField
    val b: Any? = target

    // Writes the queued strings, each followed by the separator, to preferences.
    private fun a() {
        val queue = b as PersistedQueue
        // Holding the deque's monitor stops writers that lock it from changing the queue mid-join.
        // Every entry gets a trailing separator: ["a","b"] with "," stores "a,b,". An empty queue
        // stores an empty string.
        synchronized(queue.items as ArrayDeque<*>) {
            val editor = (queue.preferences as SharedPreferences).edit()
            val key = queue.key as String
            val builder = StringBuilder()
            for (s in queue.items as ArrayDeque<String>) {
                builder.append(s)
                builder.append(queue.separator as String)
            }
            // commit() writes synchronously, so the calling thread blocks until the value is
            // stored.
            editor.putString(key, builder.toString()).commit()
        }
    }

    override fun run() {
        when (a_5) {
            3 -> {
                val deferred = b as DeferredRunnable
                val runnable = deferred.runnable
                // The runnable is cleared only after it returns, so one that throws stays set.
                if (runnable != null) {
                    runnable.run()
                    deferred.runnable = null
                }
            }
            16 -> (b as MaterialBackOrchestrator).startListeningForBackCallbacksWithPriorityOverlay()
            19 -> AdSdkInitializer.dispatchInitializationStatus(b as InitializationStatus)
            20 -> AppOpenAdManager.runPostedTask(b as kotlin.jvm.internal.Ref.BooleanRef)
            25 -> a()
            26 -> {
                val delivery = b as IntentDelivery
                Log.w("FirebaseMessaging", "Service took too long to process intent: " + delivery.intent.action + " finishing.")
                // Resolves the completion with null, ending the wait even though processing did
                // not report back.
                delivery.completion.trySetResult(null)
            }
            27 -> {
                // Restarts the app from its launch activity.
                val settingsActivity = b as SettingsActivity
                val launchIntentForPackage = settingsActivity.packageManager.getLaunchIntentForPackage(settingsActivity.packageName)
                if (launchIntentForPackage != null) {
                    // The flags are clear top (67108864), new task (268435456) and clear task
                    // (32768). Together they start the launch activity in a fresh task with
                    // nothing left above it.
                    launchIntentForPackage.addFlags(67108864)
                }
                if (launchIntentForPackage != null) {
                    launchIntentForPackage.addFlags(268435456)
                }
                if (launchIntentForPackage != null) {
                    launchIntentForPackage.addFlags(32768)
                }
                settingsActivity.startActivity(launchIntentForPackage)
                settingsActivity.finish()
                // Ending the process right after the start request means the app comes back up
                // with no in-memory state carried over.
                Runtime.getRuntime().exit(0)
            }
            28 -> {
                val view = (b as DetachableView).view
                val parent = view.parent
                // A view with no parent, or whose parent is not a ViewGroup, is left as it is.
                if (parent is ViewGroup) {
                    parent.removeView(view)
                }
            }
            else -> AuthStateManager.notifyAuthenticationFailed(b as String)
        }
    }
}
