/*
 * Calls add and remove on both WebMessageForwarder copies against a Robolectric WebView. Each of
 * the four calls must throw an UnsupportedOperationException whose message mentions the WebView
 * APK. That error is how WebViewCompat refuses a feature the WebView lacks, so it shows each
 * forwarder passed its call through.
 */
package com.iab.omid.library

import android.webkit.WebView
import androidx.webkit.WebViewCompat
import com.sytaro.zefoynew.TestSupport
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Both OMID copies of WebMessageForwarder hand their calls to WebViewCompat; this host's WebView has no web message listener. */
@RunWith(RobolectricTestRunner::class)
class WebMessageForwardersTest {
    @Before fun setUp() = TestSupport.freshProcess()

    @Test
    fun addAndRemoveReachWebViewCompat() {
        val view = WebView(RuntimeEnvironment.getApplication())
        val listener = WebViewCompat.WebMessageListener { _, _, _, _, _ -> }
        // Each lambda builds its own forwarder, so nothing carries over from an add to the
        // following remove.
        val calls = listOf<() -> Unit>(
            { com.iab.omid.library.applovin.utils.WebMessageForwarder().addWebMessageListener(view, "omid", setOf("*"), listener) },
            { com.iab.omid.library.applovin.utils.WebMessageForwarder().removeWebMessageListener(view, "omid") },
            { com.iab.omid.library.ironsrc.utils.WebMessageForwarder().addWebMessageListener(view, "omid", setOf("*"), listener) },
            { com.iab.omid.library.ironsrc.utils.WebMessageForwarder().removeWebMessageListener(view, "omid") },
        )
        for (call in calls) {
            val error = assertThrows(UnsupportedOperationException::class.java) { call() }
            // The message check tells this refusal apart from any other
            // UnsupportedOperationException.
            assertTrue(error.message!!.contains("WebView APK"))
        }
    }
}
