/*
 * Posts each WebViewManager URL change to the UI thread inside a MainActivityMessage with 1.
 */
package app.ui

import com.sytaro.zefoynew.MainActivity
import com.sytaro.zefoynew.utils.WebViewManager

class WebViewUrlCallback(val activity:MainActivity) : WebViewManager.UrlChangeCallback {
    override fun onUrlChanged(url: String) {
        activity.runOnUiThread(MainActivityMessage(activity, 1, url))
    }
}
