// Stand-in for Play In-App Update (com.google.android.play:app-update), package
// com.google.android.play.core.appupdate. No update is available unless a test sets
// AppUpdateManager.updateInfoForTest (or makes the check fail with
// AppUpdateManager.updateCheckErrorForTest); a test drives install states to the registered listeners with
// AppUpdateManager.sendInstallStateForTest. Starting a flow or completing an update only logs.
// Own code written from the app's calls.
package com.google.android.play.core.appupdate

import android.content.Context
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import java.util.concurrent.CopyOnWriteArraySet

object AppUpdateManagerFactory {
    @JvmStatic
    fun create(context: Context): AppUpdateManager = AppUpdateManager()
}

class AppUpdateManager internal constructor() {
    val appUpdateInfo: Task<AppUpdateInfo>
        get() = updateCheckErrorForTest?.let { Tasks.forException<AppUpdateInfo>(it) }
            ?: Tasks.forResult(updateInfoForTest ?: AppUpdateInfo(UpdateAvailability.UPDATE_NOT_AVAILABLE))

    fun registerListener(listener: InstallStateUpdatedListener) {
        listeners.add(listener)
    }

    fun unregisterListener(listener: InstallStateUpdatedListener) {
        listeners.remove(listener)
    }

    fun startUpdateFlowForResult(
        appUpdateInfo: AppUpdateInfo,
        activityResultLauncher: ActivityResultLauncher<IntentSenderRequest>,
        options: AppUpdateOptions,
    ): Boolean {
        Log.d(TAG, "Update flow started, type ${options.appUpdateType()}")
        return true
    }

    fun completeUpdate(): Task<Void?> {
        Log.d(TAG, "Update completed")
        return Tasks.forResult(null)
    }

    companion object {
        private const val TAG = "AppUpdateManager"
        private val listeners = CopyOnWriteArraySet<InstallStateUpdatedListener>()

        /** Test hook: the AppUpdateInfo every manager returns; null means no update available. */
        @JvmStatic
        @Volatile
        var updateInfoForTest: AppUpdateInfo? = null

        /** Test hook: the error every update check fails with; null means the check answers. */
        @JvmStatic
        @Volatile
        var updateCheckErrorForTest: Exception? = null

        /** Test hook: hands [state] to every registered listener, on the caller's thread. */
        @JvmStatic
        fun sendInstallStateForTest(state: InstallState) {
            listeners.forEach { it.onStateUpdate(state) }
        }
    }
}

class AppUpdateInfo(
    private val availability: Int,
    private val allowedUpdateTypes: Set<Int> = emptySet(),
    private val priority: Int = 0,
    private val stalenessDays: Int? = null,
    private val status: Int = InstallStatus.UNKNOWN,
) {
    fun updateAvailability(): Int = availability
    fun isUpdateTypeAllowed(appUpdateType: Int): Boolean = appUpdateType in allowedUpdateTypes
    fun updatePriority(): Int = priority
    fun clientVersionStalenessDays(): Int? = stalenessDays
    fun installStatus(): Int = status
}

class AppUpdateOptions private constructor(private val type: Int) {
    fun appUpdateType(): Int = type

    class Builder internal constructor(private val type: Int) {
        fun build() = AppUpdateOptions(type)
    }

    companion object {
        @JvmStatic
        fun newBuilder(appUpdateType: Int) = Builder(appUpdateType)
    }
}
