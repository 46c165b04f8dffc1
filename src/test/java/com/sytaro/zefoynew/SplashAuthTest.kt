/*
 * Runs the launch path from SplashActivity through the auth request. Each test resets process
 * state, writes a remote config whose auth_url points at a local MockWebServer with queued
 * answers, marks the first launch done and polls for the intent the splash starts. Assertions read
 * that intent's ticket_url extra, the request the server received, the auth_cache preferences,
 * AuthStateManager's state and last error, toasts, and analytics lines. Cases cover a good ticket,
 * a refresh skipped by age, HTTP, body, network, empty-URL and App Check failures, and a remote
 * config fetch that never answers.
 */
package com.sytaro.zefoynew

import android.content.Context
import android.content.Intent
import com.google.firebase.appcheck.FirebaseAppCheck
import com.sytaro.zefoynew.auth.AuthStateManager
import com.sytaro.zefoynew.data.preferences.PreferencesManager
import com.sytaro.zefoynew.ui.onboarding.OnboardingActivity
import com.sytaro.zefoynew.ui.splash.SplashActivity
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** App start, the splash and the auth ticket, through the launcher. */
@RunWith(RobolectricTestRunner::class)
class SplashAuthTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance per test, so each test gets its own server, which tearDown shuts
     * down.
     */
    private val server = MockWebServer()
    /**
     * The store where the ticket URL and the last refresh time are kept.
     */
    private val authCache get() = app.getSharedPreferences("auth_cache", Context.MODE_PRIVATE)

    @Before fun setUp() = TestSupport.freshProcess()

    @After fun tearDown() = server.shutdown()

    /**
     * extra is raw JSON spliced in after auth_url, so it must begin with a comma. Answers are
     * queued in the order given.
     */
    private fun config(extra: String = "", vararg answers: MockResponse) {
        answers.forEach(server::enqueue)
        TestSupport.remoteConfig("""{"auth_url": "${server.url("/auth")}" $extra}""")
        // With the first launch marked done, the splash routes to MainActivity rather than
        // onboarding.
        PreferencesManager(app).setFirstLaunchCompleted()
    }

    private fun splash() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    /** The activity the splash opens, waiting up to 5 s of real time with the app's clock held (its timeout is 10 s). */
    private fun launch(): Intent? {
        val splash = splash()
        // Each idle(0) sleeps 10 ms of real time but moves the app clock by 0. The 500 polls give
        // about 5 s for background threads, and the splash's own timeout never fires. Returns null
        // if no activity was started.
        repeat(500) { shadowOf(splash).nextStartedActivity?.let { return it }; TestSupport.idle(0) }
        return null
    }

    /**
     * The trailing space keeps a name from matching a longer event name that shares its prefix.
     */
    private fun event(name: String) =
        ShadowLog.getLogsForTag("FirebaseAnalytics").lastOrNull { it.msg.startsWith("logEvent: $name ") }?.msg

    private fun assertMainWithoutTicket(next: Intent?, toast: Boolean) {
        assertEquals(MainActivity::class.java.name, next?.component?.className)
        assertNull(next?.getStringExtra("ticket_url"))
        // Compares the latest toast with auth_error_proceeding. Expecting false accepts either no
        // toast or a different one.
        assertEquals(toast, ShadowToast.getTextOfLatestToast() == app.getString(R.string.auth_error_proceeding))
    }

    @Test
    fun appStartInitialisesFirebaseAndManagers() {
        val app = app as ZefoyApplication
        assertNotNull(event("app_initialized"))
        assertNotNull(app.appOpenAdManager)
        // subscriptionManager is private and may be set after start, so it is read by reflection
        // and polled for up to 5 s of app time.
        val field = ZefoyApplication::class.java.getDeclaredField("subscriptionManager").apply { isAccessible = true }
        assertTrue(TestSupport.idleUntil { field.get(app) != null })
    }

    @Test
    fun ticketFromAuthServerReachesMainActivity() {
        config(answers = arrayOf(MockResponse().setBody("""{"url": "https://ticket.example/t1"}""")))
        // A failure is recorded first, to show that a good ticket puts the state back to
        // authenticated.
        AuthStateManager.markAuthenticationFailed("earlier")
        val next = launch()
        assertEquals(MainActivity::class.java.name, next?.component?.className)
        assertEquals("https://ticket.example/t1", next?.getStringExtra("ticket_url"))
        val request = server.takeRequest()
        assertEquals("POST", request.method)
        assertTrue(request.getHeader("X-Firebase-AppCheck")!!.startsWith("appcheck-"))
        val body = JSONObject(request.body.readUtf8())
        // The POST body is JSON carrying non-empty device_id, user_id and app_version.
        listOf("device_id", "user_id", "app_version").forEach { assertTrue(body.getString(it).isNotEmpty()) }
        // The auth_url from remote config is saved into preferences.
        assertEquals(server.url("/auth").toString(), PreferencesManager(app).getAuthUrl())
        assertEquals("https://ticket.example/t1", authCache.getString("ticket_url", null))
        // The last refresh time is stamped within the past minute.
        assertTrue(System.currentTimeMillis() - authCache.getLong("auth_last_refresh", 0) < 60_000)
        assertTrue(AuthStateManager.isAuthenticated())
    }

    @Test
    fun refreshYoungerThanAuthRefreshIsSkipped() {
        // auth_refresh is 3,600,000 ms and the last refresh was 3,000,000 ms ago. It is younger
        // than the interval, so no request is sent, there is no toast and auth_skipped is logged.
        config(""", "auth_refresh": 3600000""", MockResponse().setBody("""{"url": "https://ticket.example/t2"}"""))
        authCache.edit().putLong("auth_last_refresh", System.currentTimeMillis() - 3_000_000).commit()
        assertMainWithoutTicket(launch(), toast = false)
        assertEquals(0, server.requestCount)
        assertNotNull(event("auth_skipped"))
    }

    @Test
    fun httpErrorShowsToastAndRoutesOn() {
        config(answers = arrayOf(MockResponse().setResponseCode(500)))
        assertMainWithoutTicket(launch(), toast = true)
        // The error text has the form "Auth failed: HTTP <code>".
        assertEquals("Auth failed: HTTP 500", AuthStateManager.getLastError())
    }

    @Test
    fun bodyWithoutUrlRoutesOnWithoutTicket() {
        // A body without a url stores no ticket and leaves the refresh time unstamped. It still
        // counts as authenticated, and no toast is shown.
        config(answers = arrayOf(MockResponse().setBody("not json")))
        assertMainWithoutTicket(launch(), toast = false)
        assertNull(authCache.getString("ticket_url", null))
        assertEquals(0L, authCache.getLong("auth_last_refresh", 0))
        assertTrue(AuthStateManager.isAuthenticated())
    }

    @Test
    fun networkErrorShowsToastAndRoutesOn() {
        // The connection is dropped before any response, which is reported as a network error.
        config(answers = arrayOf(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)))
        assertMainWithoutTicket(launch(), toast = true)
        assertTrue(AuthStateManager.getLastError()!!.startsWith("Network error"))
        assertNotNull(event("auth_request_failed"))
    }

    @Test
    fun emptyAuthUrlShowsToastAndRoutesOn() {
        // An empty auth_url skips the server entirely. The splash toasts and logs auth_error with
        // empty_auth_url, and the state stays authenticated.
        TestSupport.remoteConfig("""{"auth_url": ""}""")
        PreferencesManager(app).setFirstLaunchCompleted()
        assertMainWithoutTicket(launch(), toast = true)
        assertTrue(event("auth_error")!!.contains("empty_auth_url"))
        assertTrue(AuthStateManager.isAuthenticated())
    }

    @Test
    fun appCheckFailureWithoutFallbackFailsAuth() {
        // App Check token requests fail; the fallback is off because the config does not enable
        // it.
        FirebaseAppCheck.failTokensForTest = true
        config(answers = arrayOf(MockResponse().setBody("""{"url": "https://ticket.example/t3"}""")))
        // A stale stamp of 1 is stored. Reading 0 with a default of -1 shows the failure wrote 0
        // back rather than leaving or removing it.
        authCache.edit().putLong("auth_last_refresh", 1L).commit()
        assertMainWithoutTicket(launch(), toast = true)
        assertEquals(0, server.requestCount)
        assertEquals(0L, authCache.getLong("auth_last_refresh", -1))
        assertTrue(AuthStateManager.getLastError()!!.startsWith("App Check token error"))
    }

    @Test
    fun appCheckFailureWithFallbackSendsWithoutToken() {
        FirebaseAppCheck.failTokensForTest = true
        // With app_check_fallback_enabled, the request goes out with an empty App Check header and
        // the ticket still arrives.
        config(""", "app_check_fallback_enabled": true""", MockResponse().setBody("""{"url": "https://ticket.example/t4"}"""))
        assertEquals("https://ticket.example/t4", launch()?.getStringExtra("ticket_url"))
        assertEquals("", server.takeRequest().getHeader("X-Firebase-AppCheck"))
        assertTrue(AuthStateManager.isAuthenticated())
    }

    @Test
    fun splashRoutesOnAfterTenSecondsWhenRemoteConfigNeverAnswers() {
        // NO_RESPONSE accepts the connection but never answers, so the remote config fetch hangs.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        System.setProperty("firebase.remoteconfig.url", server.url("/config").toString())
        val splash = splash()
        // After 9.8 s of app time nothing has started; 400 ms more passes the 10 s timeout.
        TestSupport.idle(9_800)
        assertNull(shadowOf(splash).nextStartedActivity)
        TestSupport.idle(400)
        // The first launch is not marked here, so the timeout routes to onboarding.
        assertEquals(OnboardingActivity::class.java.name, shadowOf(splash).nextStartedActivity?.component?.className)
        assertTrue(event("initialization_timeout")!!.contains("remote_config_complete=false"))
        server.shutdown() // the hung fetch now fails and its late callback runs here, not in the next test
        TestSupport.idle(500)
    }
}
