/*
 * Drives the first-launch flow under Robolectric. The splash screen is started and the intent it
 * fires is read back. The onboarding screen is then built from that intent and paged with its
 * buttons. The first-launch flag read through PreferencesManager decides whether splash routes to
 * onboarding or straight to MainActivity, and the finish and skip buttons clear it. Each test
 * begins from TestSupport.freshProcess, so stored preferences do not carry over between tests.
 */
package com.sytaro.zefoynew

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.sytaro.zefoynew.data.preferences.PreferencesManager
import com.sytaro.zefoynew.ui.onboarding.OnboardingActivity
import com.sytaro.zefoynew.ui.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Onboarding on first launch, from the launcher. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    /**
     * A getter, so each read builds a new PreferencesManager over the current test application
     * instead of keeping one from an earlier test.
     */
    private val prefs get() = PreferencesManager(RuntimeEnvironment.getApplication())

    @Before fun setUp() = TestSupport.freshProcess()

    /**
     * Idles until the activity has started another screen, and keeps that intent as it is seen.
     * Null is returned only if idleUntil comes back without any intent having been started.
     */
    private fun nextOf(activity: Activity): Intent? {
        var next: Intent? = null
        TestSupport.idleUntil { shadowOf(activity).nextStartedActivity?.also { next = it } != null }
        return next
    }

    private fun startApp() = nextOf(Robolectric.buildActivity(SplashActivity::class.java).setup().get())

    private fun onboarding() = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()

    @Test
    fun firstLaunchPagesThroughWithNextToMain() {
        val intent = startApp()!!
        assertEquals(OnboardingActivity::class.java.name, intent.component?.className)
        val activity = Robolectric.buildActivity(OnboardingActivity::class.java, intent).setup().get()
        val next = activity.findViewById<Button>(R.id.btn_next)
        val dots = activity.findViewById<LinearLayout>(R.id.indicator_container)
        assertEquals(4, activity.viewPager.adapter!!.itemCount)
        assertEquals(4, dots.childCount)
        // Three clicks move from page 0 to the last of four pages. After each click the current
        // dot is fully opaque and the one before it is dimmed. For example, page 2 gives dot 2
        // alpha 1 and dot 1 alpha 0.3, and logs page_index=2.
        for (page in 1..3) {
            next.performClick()
            // Lets 500 ms of queued work run, so the page change has been applied before the
            // current item is checked.
            TestSupport.idle(500)
            assertEquals(page, activity.viewPager.currentItem)
            assertEquals(page, activity.currentPage)
            assertEquals(1f, dots.getChildAt(page).alpha)
            assertEquals(0.3f, dots.getChildAt(page - 1).alpha)
            assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.contains("onboarding_page_viewed") && it.msg.contains("page_index=$page") })
        }
        assertEquals(activity.getString(R.string.onboarding_get_started), next.text)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.btn_skip).visibility)
        // The flag is still set on the last page; only the final click clears it.
        assertTrue(prefs.isFirstLaunch())
        next.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
        assertTrue(activity.isFinishing)
        assertFalse(prefs.isFirstLaunch())
    }

    @Test
    fun skipOpensMainAtOnce() {
        val activity = onboarding()
        activity.findViewById<Button>(R.id.btn_skip).performClick()
        assertEquals(0, activity.viewPager.currentItem)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
        assertTrue(activity.isFinishing)
        assertFalse(prefs.isFirstLaunch())
    }

    @Test
    fun secondStartGoesStraightToMain() {
        val first = onboarding()
        first.findViewById<Button>(R.id.btn_skip).performClick()
        shadowOf(first).nextStartedActivity // started intents are app-wide: take this one off first
        // With the flag cleared by the skip, splash now starts MainActivity directly.
        assertEquals(MainActivity::class.java.name, startApp()?.component?.className)
    }
}
