/*
 * Checks the update choice InAppUpdateManager makes each time MainActivity resumes. The flows it
 * starts are read from the AppUpdateManager log, and the restart button from the view tree.
 * available() sets the update info the next check returns, and install states are pushed with
 * sendInstallStateForTest. A flexible flow is the default, and high priority or staleness make it
 * immediate. A type that is not allowed starts no flow, an in-progress update resumes, and a
 * downloaded update offers restart.
 */
package com.sytaro.zefoynew

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.model.AppUpdateType.FLEXIBLE
import com.google.android.play.core.install.model.AppUpdateType.IMMEDIATE
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** InAppUpdateManager on MainActivity's resume, against the Play In-App Update stand-in. */
@RunWith(RobolectricTestRunner::class)
class InAppUpdateTest {
    @Before fun setUp() = TestSupport.freshProcess()

    /**
     * Sets the update info the next check reports: availability, the allowed update types,
     * priority and staleness.
     */
    private fun available(types: Set<Int>, priority: Int = 0, staleness: Int? = null) {
        AppUpdateManager.updateInfoForTest = AppUpdateInfo(UpdateAvailability.UPDATE_AVAILABLE, types, priority, staleness)
    }

    /** The update types of the flows started so far, in order. */
    private fun flowsStarted() = ShadowLog.getLogsForTag("AppUpdateManager")
        .filter { it.msg.startsWith("Update flow started, type ") }.map { it.msg.substringAfterLast(' ').toInt() }

    /**
     * Searches the view tree depth first for a shown TextView reading "RESTART", so a hidden
     * button counts as absent.
     */
    private fun restartButton(view: View): TextView? = when {
        view is TextView && view.text == "RESTART" && view.isShown -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { restartButton(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun everyResumeStartsFlexibleUpdateAndItsDownloadOffersRestart() {
        available(setOf(FLEXIBLE, IMMEDIATE))
        val controller = TestSupport.launchMain()
        assertEquals(listOf(FLEXIBLE), flowsStarted())
        controller.pause().resume()
        TestSupport.idle(100)
        // Each resume checks again and starts another flexible flow.
        assertEquals(listOf(FLEXIBLE, FLEXIBLE), flowsStarted())
        AppUpdateManager.sendInstallStateForTest(InstallState(InstallStatus.DOWNLOADING, 25, 100))
        TestSupport.idle(100)
        // A download still in progress offers no restart yet.
        assertNull(restartButton(controller.get().window.decorView))
        AppUpdateManager.sendInstallStateForTest(InstallState(InstallStatus.DOWNLOADED))
        TestSupport.idle(500)
        // Once the state is DOWNLOADED, the restart button appears.
        assertNotNull(restartButton(controller.get().window.decorView))
    }

    @Test
    fun highPriorityOrStaleUpdateIsImmediate() {
        available(setOf(FLEXIBLE, IMMEDIATE), priority = 4)
        val controller = TestSupport.launchMain()
        available(setOf(FLEXIBLE, IMMEDIATE), priority = 3, staleness = 3)
        controller.pause().resume()
        TestSupport.idle(100)
        // Priority 4 makes the first check immediate, and priority 3 with staleness 3 makes the
        // second one immediate too.
        assertEquals(listOf(IMMEDIATE, IMMEDIATE), flowsStarted())
    }

    @Test
    fun typeNotAllowedStartsNoFlow() {
        available(setOf(IMMEDIATE))
        TestSupport.launchMain()
        // With only IMMEDIATE allowed for a normal update, the manager picks FLEXIBLE, finds it
        // not allowed, logs that and starts nothing.
        assertEquals(emptyList<Int>(), flowsStarted())
        assertTrue(ShadowLog.getLogsForTag("InAppUpdateManager").any { it.msg == "Update type $FLEXIBLE not allowed" })
    }

    @Test
    fun updateInProgressIsResumedImmediately() {
        AppUpdateManager.updateInfoForTest =
            AppUpdateInfo(UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS, setOf(FLEXIBLE, IMMEDIATE))
        TestSupport.launchMain()
        // An update already in progress is resumed with the immediate type.
        assertEquals(listOf(IMMEDIATE), flowsStarted())
    }

    @Test
    fun updateFoundDownloadedOnResumeRestartsToComplete() {
        // No update is available, but the install status is DOWNLOADED, so the resume check alone
        // offers the restart button.
        AppUpdateManager.updateInfoForTest =
            AppUpdateInfo(UpdateAvailability.UPDATE_NOT_AVAILABLE, status = InstallStatus.DOWNLOADED)
        val activity = TestSupport.launchMain().get()
        restartButton(activity.window.decorView)!!.performClick()
        // Clicking restart completes the update.
        assertTrue(ShadowLog.getLogsForTag("AppUpdateManager").any { it.msg == "Update completed" })
    }

    @Test
    fun failedCheckIsLogged() {
        AppUpdateManager.updateCheckErrorForTest = IllegalStateException("no Play Store")
        TestSupport.launchMain()
        val error = ShadowLog.getLogsForTag("InAppUpdateManager").single { it.msg == "Failed to check for updates" }
        // The exception the check failed with is logged as the throwable of that message.
        assertEquals("no Play Store", error.throwable.message)
    }
}
