package com.sytaro.zefoynew.update

import android.app.Activity
import android.content.IntentSender
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import com.google.android.gms.tasks.Task
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import initializers.StartupListener

class InAppUpdateManager(
    private val activity: Activity,
    private val updateLauncher: ActivityResultLauncher<IntentSenderRequest>
) {
    /**
     * Built from the Activity passed in, so this manager has the same lifetime as that Activity.
     */
    private val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(activity)

    /**
     * Holds the result of the latest successful check. It stays null until checkForUpdate
     * succeeds.
     */
    private var currentUpdateInfo: AppUpdateInfo? = null

    companion object {
        private const val TAG = "InAppUpdateManager"
        const val DAYS_FOR_FLEXIBLE_UPDATE = 1
        // Staleness in days from which the update type changes to IMMEDIATE
        const val DAYS_FOR_IMMEDIATE_UPDATE = 3
        const val HIGH_PRIORITY_UPDATE = 4

        @JvmStatic
        fun handleCheckForUpdateFailure(exception: Exception) {
            Log.e(TAG, "Failed to check for updates", exception)
        }
    }

    // Listener for update installation state changes
    private val installStateUpdatedListener: InstallStateUpdatedListener = InstallStateUpdatedListener { state: InstallState ->
        when (state.installStatus()) {
            // Reported only while the listener is registered, which startUpdate does for FLEXIBLE
            // updates only.
            InstallStatus.DOWNLOADING -> {
                val bytesDownloaded = state.bytesDownloaded()
                val totalBytesToDownload = state.totalBytesToDownload()
                // Double division keeps a zero total from throwing. 0/0 gives NaN, which toInt
                // turns into 0. For example, 2,500,000 of 10,000,000 bytes gives 25.
                val progress = (bytesDownloaded * 100.0 / totalBytesToDownload).toInt()
                Log.d(TAG, "Downloading update: $progress%")
                onUpdateDownloadProgress(bytesDownloaded, totalBytesToDownload)
            }
            InstallStatus.DOWNLOADED -> {
                Log.d(TAG, "Update downloaded successfully")
                // For a FLEXIBLE update, the new version is applied only after the user presses
                // RESTART on this snackbar.
                popupSnackbarForCompleteUpdate()
            }
            InstallStatus.INSTALLED -> {
                Log.d(TAG, "Update installed successfully")
                // Installation is finished, so no more states need tracking. cleanup() removes the
                // listener in every other case.
                appUpdateManager.unregisterListener(installStateUpdatedListener)
            }
            InstallStatus.FAILED -> {
                Log.e(TAG, "Update failed with error code: ${state.installErrorCode()}")
                onUpdateFailed()
            }
            InstallStatus.CANCELED -> {
                Log.d(TAG, "Update canceled by user")
                onUpdateCanceled()
            }
            else -> {
                Log.d(TAG, "Update status: ${state.installStatus()}")
            }
        }
    }

    /**
     * Determines the appropriate update type based on updatePriority and staleness.
     * If updatePriority >= 4 or staleness reaches the threshold, use IMMEDIATE update.
     */
    private fun determineUpdateType(appUpdateInfo: AppUpdateInfo): Int {
        // Play reports a priority from 0 to 5; 0 is the default when none is set.
        val updatePriority = appUpdateInfo.updatePriority()
        // Null is treated as 0 days, so with priority below 4 the update stays FLEXIBLE. For
        // example, priority 2 with 3 days of staleness gives IMMEDIATE.
        val clientVersionStalenessDays = appUpdateInfo.clientVersionStalenessDays() ?: 0

        Log.d(TAG, "Update priority: $updatePriority, Staleness: $clientVersionStalenessDays days")

        // Branches are tested in order, so priority is checked before staleness.
        return when {
            // High priority updates (4+) require immediate update
            updatePriority >= HIGH_PRIORITY_UPDATE -> {
                Log.d(TAG, "Using IMMEDIATE update due to high priority")
                AppUpdateType.IMMEDIATE
            }

            // Check if update has been pending for too long
            clientVersionStalenessDays >= DAYS_FOR_IMMEDIATE_UPDATE -> {
                Log.d(TAG, "Using IMMEDIATE update due to staleness")
                AppUpdateType.IMMEDIATE
            }

            // Use flexible update for updates that have been pending for some time
            clientVersionStalenessDays >= DAYS_FOR_FLEXIBLE_UPDATE -> {
                Log.d(TAG, "Using FLEXIBLE update")
                AppUpdateType.FLEXIBLE
            }

            // Default to flexible update for newer updates
            else -> {
                Log.d(TAG, "Using FLEXIBLE update (default)")
                AppUpdateType.FLEXIBLE
            }
        }
    }

    /**
     * Checks if an update is available and initiates the update flow if one is.
     */
    fun checkForUpdate() {
        // Async query to Play. The listeners run later, possibly after the Activity has finished,
        // and startUpdate checks for that.
        val appUpdateInfoTask: Task<AppUpdateInfo> = appUpdateManager.appUpdateInfo

        appUpdateInfoTask
            .addOnSuccessListener { appUpdateInfo ->
                currentUpdateInfo = appUpdateInfo

                when (appUpdateInfo.updateAvailability()) {
                    UpdateAvailability.UPDATE_AVAILABLE -> {
                        Log.d(TAG, "Update available")
                        handleUpdateAvailable(appUpdateInfo)
                    }
                    UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> {
                        Log.d(TAG, "Update already in progress")
                        // Resume update flow if in progress
                        resumeUpdateIfNeeded(appUpdateInfo)
                    }
                    UpdateAvailability.UPDATE_NOT_AVAILABLE -> {
                        Log.d(TAG, "No update available")
                    }
                    else -> {
                        Log.d(TAG, "Update availability: ${appUpdateInfo.updateAvailability()}")
                    }
                }
            }
            .addOnFailureListener(StartupListener())
    }

    /**
     * Handles when an update is available by determining type and starting update flow.
     */
    private fun handleUpdateAvailable(appUpdateInfo: AppUpdateInfo) {
        val updateType = determineUpdateType(appUpdateInfo)

        // Check if the determined update type is allowed
        val isAllowed = when (updateType) {
            AppUpdateType.IMMEDIATE -> appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
            AppUpdateType.FLEXIBLE -> appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
            else -> false
        }

        if (isAllowed) {
            startUpdate(appUpdateInfo, updateType)
        } else {
            Log.d(TAG, "Update type $updateType not allowed")
        }
    }

    /**
     * Resumes update flow if an update was previously started but interrupted.
     */
    private fun resumeUpdateIfNeeded(appUpdateInfo: AppUpdateInfo) {
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS &&
            appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
        ) {
            startUpdate(appUpdateInfo, AppUpdateType.IMMEDIATE)
        }
    }

    /**
     * Starts the update flow with the specified update type.
     */
    private fun startUpdate(appUpdateInfo: AppUpdateInfo, updateType: Int) {
        try {
            // Starting the flow needs a live Activity, so this returns quietly when the Activity
            // is finishing or destroyed.
            if (activity.isFinishing || activity.isDestroyed) {
                Log.w(TAG, "Activity is finishing or destroyed, cannot start update")
                return
            }

            // Register listener for flexible updates to track installation state
            if (updateType == AppUpdateType.FLEXIBLE) {
                // Registered before the flow starts so the first DOWNLOADING states are not
                // missed.
                appUpdateManager.registerListener(installStateUpdatedListener)
            }

            // Create the update options
            val updateOptions = AppUpdateOptions.newBuilder(updateType).build()

            // A launcher that isn't ready yet throws IllegalStateException, handled below
            appUpdateManager.startUpdateFlowForResult(
                appUpdateInfo,
                updateLauncher,
                updateOptions
            )

            Log.d(TAG, "Update flow started with type: ${
                if (updateType == AppUpdateType.FLEXIBLE) "FLEXIBLE" else "IMMEDIATE"
            }")

        } catch (e: IntentSender.SendIntentException) {
            Log.e(TAG, "Failed to start update flow", e)
        } catch (e: IllegalStateException) {
            Log.e(TAG, "ActivityResultLauncher not ready yet, update will be retried on next check", e)
            // Don't throw exception - just log and continue
        }
    }

    /**
     * Checks if there is a downloaded flexible update that needs to be installed.
     */
    fun checkForDownloadedUpdate() {
        val appUpdateInfoTask: Task<AppUpdateInfo> = appUpdateManager.appUpdateInfo

        // Finds a FLEXIBLE download that completed while no listener was registered, so the
        // RESTART prompt can still be shown.
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                Log.d(TAG, "Update is downloaded and ready to install")
                popupSnackbarForCompleteUpdate()
            }
        }
    }

    /**
     * Handles the update result from ActivityResultLauncher.
     */
    fun handleUpdateResult(resultCode: Int) {
        when (resultCode) {
            // Nothing more happens here. For FLEXIBLE updates the listener reports the download
            // from this point on.
            Activity.RESULT_OK -> {
                Log.d(TAG, "Update accepted by user")
            }
            Activity.RESULT_CANCELED -> {
                Log.d(TAG, "Update canceled by user")
                onUpdateCanceled()
            }
            else -> {
                Log.d(TAG, "Update failed with result code: $resultCode")
                onUpdateFailed()
            }
        }
    }

    /**
     * Shows a snackbar to notify user that update is ready to be installed.
     */
    private fun popupSnackbarForCompleteUpdate() {
        // Anchored to the content root so it shows regardless of the layout. LENGTH_INDEFINITE
        // keeps it visible until the action is pressed or it is dismissed.
        val snackbar = Snackbar.make(
            activity.window.decorView.findViewById(android.R.id.content),
            "An update has just been downloaded.",
            Snackbar.LENGTH_INDEFINITE
        )
        snackbar.setAction("RESTART") { completeUpdate() }
        snackbar.setActionTextColor(activity.getColor(android.R.color.holo_blue_light))
        snackbar.show()
    }

    /**
     * Completes the flexible update and restarts the app.
     */
    fun completeUpdate() {
        // Installs the downloaded FLEXIBLE update, and Play restarts the app.
        appUpdateManager.completeUpdate()
    }

    /**
     * Called when update download progress is updated.
     */
    private fun onUpdateDownloadProgress(bytesDownloaded: Long, totalBytes: Long) {
        val progress = (bytesDownloaded * 100.0 / totalBytes).toInt()
        Log.d(TAG, "Download progress: $progress%")
    }

    /**
     * Called when update is canceled by user.
     */
    private fun onUpdateCanceled() {
        Log.d(TAG, "Update canceled")
    }

    /**
     * Called when update fails.
     */
    private fun onUpdateFailed() {
        Log.e(TAG, "Update failed")
    }

    /**
     * Removes the install state listener.
     */
    fun cleanup() {
        appUpdateManager.unregisterListener(installStateUpdatedListener)
    }
}
