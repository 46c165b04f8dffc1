/*
 * Configures a WebView and turns its client events into calls on two optional callbacks. Page
 * start, finish, progress and page-level failures go to LoadingCallback, and visited-URL changes
 * go to UrlChangeCallback. Each callback is read when its event fires, so one set after
 * setupWebView still takes effect, and an unset one is skipped. Links that ask for a new window
 * are caught in onCreateWindow and handed to a separate WebView.
 */
package com.sytaro.zefoynew.utils

import android.content.Context
import android.graphics.Bitmap
import android.os.Message
import android.util.Log
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.HttpURLConnection

class WebViewManager(val context: Context) {
    companion object LogConfig {
        const val TAG = "WebViewManager"
    }

    interface LoadingCallback {
        fun onProgressChanged(progress: Int)

        fun onLoadingStarted()

        fun onLoadingFinished()

        fun onLoadingError(error: String)

        fun onAuthFailed(reason: String)
    }

    interface UrlChangeCallback {
        fun onUrlChanged(url: String)
    }

    /**
     * Only one listener of each kind is held, and setting it again replaces the previous one.
     */
    private var loadingCallback: LoadingCallback? = null
    private var urlChangeCallback: UrlChangeCallback? = null

    fun setLoadingCallback(callback: LoadingCallback) {
        loadingCallback = callback
    }

    fun setUrlChangeCallback(callback: UrlChangeCallback) {
        urlChangeCallback = callback
    }

    fun setupWebView(webView: WebView) {
        webView.settings.apply {
            // JavaScript and DOM storage are enabled for every page this WebView loads.
            javaScriptEnabled = true
            domStorageEnabled = true
            // Lets target="_blank" links reach onCreateWindow below
            setSupportMultipleWindows(true)
        }

        webView.webViewClient =
            object : WebViewClient() {
                override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    Log.d(TAG, "Page started: $url")
                    loadingCallback?.onLoadingStarted()
                }

                override fun onPageFinished(view: WebView, url: String?) {
                    super.onPageFinished(view, url)
                    Log.d(TAG, "Page finished: $url")
                    loadingCallback?.onLoadingFinished()
                }

                override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                    super.doUpdateVisitedHistory(view, url, isReload)
                    // Reloads and null URLs are not reported, so a refresh does not signal a URL
                    // change.
                    if (url != null && !isReload) {
                        urlChangeCallback?.onUrlChanged(url)
                    }
                }

                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    super.onReceivedError(view, request, error)
                    // Failures of subresources such as images or scripts are ignored, and only the
                    // page itself reports an error.
                    if (request.isForMainFrame) {
                        Log.e(TAG, "Main frame error: ${error.errorCode} ${error.description}")
                        loadingCallback?.onLoadingError(error.description.toString())
                    }
                }

                override fun onReceivedHttpError(
                    view: WebView,
                    request: WebResourceRequest,
                    errorResponse: WebResourceResponse,
                ) {
                    super.onReceivedHttpError(view, request, errorResponse)
                    val statusCode = errorResponse.statusCode
                    // Only a 401 or 403 on the page itself becomes onAuthFailed. A 403, for
                    // example, reports "HTTP 403", while a 404 or 500 raises no callback.
                    if (request.isForMainFrame && (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED || statusCode == HttpURLConnection.HTTP_FORBIDDEN)) {
                        Log.w(TAG, "Main frame auth failure: HTTP $statusCode")
                        loadingCallback?.onAuthFailed("HTTP $statusCode")
                    }
                }
            }

        webView.webChromeClient =
            object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    super.onProgressChanged(view, newProgress)
                    // newProgress is a percentage from 0 to 100.
                    loadingCallback?.onProgressChanged(newProgress)
                }

                override fun onCreateWindow(
                    view: WebView,
                    isDialog: Boolean,
                    isUserGesture: Boolean,
                    resultMsg: Message,
                ): Boolean {
                    // A throw-away WebView receives the target="_blank" navigation, which
                    // BlankTargetWebViewClient hands to another app.
                    val blankTargetWebView = WebView(view.context)
                    blankTargetWebView.webViewClient = BlankTargetWebViewClient(LogConfig, this@WebViewManager, blankTargetWebView)
                    // The WebViewTransport in resultMsg carries the new WebView back to the page
                    // that opened it.
                    val transport = resultMsg.obj as WebView.WebViewTransport
                    transport.webView = blankTargetWebView
                    // Sending the message delivers the transport, and without it the new window is
                    // never attached.
                    resultMsg.sendToTarget()
                    // Returning true tells WebView a window was supplied, while false would cancel
                    // the new window.
                    return true
                }
            }
    }

    /**
     * Each call starts a fresh load, and the callbacks set above report its progress.
     */
    fun loadUrlWithHeaders(webView: WebView, url: String) {
        val headers = HashMap<String, String>()
        Log.d(TAG, "Loading URL: $url")
        webView.loadUrl(url, headers)
    }
}
