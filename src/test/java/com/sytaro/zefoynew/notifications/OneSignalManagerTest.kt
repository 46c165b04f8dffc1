/*
 * Checks that OneSignalManager sends its events to analytics, reading them back from the log lines
 * that Robolectric's ShadowLog captured under the FirebaseAnalytics tag.
 */
package com.sytaro.zefoynew.notifications

import com.sytaro.zefoynew.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class OneSignalManagerTest {
    @Before fun setUp() = TestSupport.freshProcess()

    @Test
    fun eventsGoToAnalyticsPrefixedWithTheServiceAndATimestamp() {
        val manager = OneSignalManager.getInstance(RuntimeEnvironment.getApplication())
        manager.logOneSignalEvent("opened", mapOf("k" to "v", "timestamp" to 1))
        manager.initializeUser()
        // Only lines starting with logEvent: onesignal_ are kept, so other analytics logging in
        // the same process cannot shift the indexes used below.
        val events = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }.filter { it.startsWith("logEvent: onesignal_") }
        // The event name is the text between onesignal_ and the first space, and the two events
        // appear in call order.
        assertEquals(listOf("opened", "user_initialized"), events.map { it.substringAfter("onesignal_").substringBefore(' ') })
        assertTrue(events.all { "notification_service=onesignal" in it })
        assertTrue("k=v" in events[0] && "app_version=1.0" in events[1])
        // The caller's timestamp is replaced by the time of the call.
        assertTrue(Regex("timestamp=(\\d+)").find(events[0])!!.groupValues[1].toLong() > 1)
    }
}
