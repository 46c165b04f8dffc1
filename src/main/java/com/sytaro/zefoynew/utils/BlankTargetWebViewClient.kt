/*
 * Sends each URL that its WebView tries to load to another app through an ACTION_VIEW intent
 * started from the manager's context, instead of loading it. Web links that no app can open get a
 * fallback posted to the main thread, while about:blank and data: URLs are skipped. In every case
 * the WebView passed to the constructor is then destroyed.
 */
package com.sytaro.zefoynew.utils

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class BlankTargetWebViewClient(
    val logConfig: WebViewManager.LogConfig,
    val webViewManager: WebViewManager,
    val webView: WebView
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()

        Log.d(logConfig.TAG, "Intercepted target=\"_blank\" URL: $url")

        // Handle HTTP/HTTPS URLs specifically
        if (url.startsWith("http://") || url.startsWith("https://")) {
            try {
                // Open in external browser
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                // This flag lets startActivity work when the manager's context is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                webViewManager.context.startActivity(intent)
                Log.d(logConfig.TAG, "Opened target=\"_blank\" link in browser: $url")
            } catch (e: ActivityNotFoundException) {
                Log.e(logConfig.TAG, "No app found to handle URL: $url", e)
                // Only the http and https branch has this fallback; other schemes that fail are
                // just logged.
                Handler(Looper.getMainLooper()).post(FallbackRunnable(webViewManager))
            } catch (e: Exception) {
                Log.e(logConfig.TAG, "Failed to open URL in browser: $url", e)
            }
        } else if (url.startsWith("about:blank") || url.startsWith("data:")) {
            // about:blank and data: URLs are ignored
        } else {
            // Handle other URL schemes specifically
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                webViewManager.context.startActivity(intent)
                Log.d(logConfig.TAG, "Opened non-HTTP URL: $url")
            } catch (e: Exception) {
                Log.e(logConfig.TAG, "Failed to handle non-HTTP URL: $url", e)
            }
        }
        // This runs on every branch, including skipped and failed URLs.
        webView.destroy()
        // Return true to indicate we handled the URL and prevent WebView from loading it
        return true
    }
}
