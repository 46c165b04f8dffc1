/*
 * Shows a short toast saying a link could not be opened, using the WebViewManager's context.
 */
package com.sytaro.zefoynew.utils

import android.widget.Toast
import com.sytaro.zefoynew.R

class FallbackRunnable(val webViewManager: WebViewManager) : Runnable {
    override fun run() {
        Toast.makeText(
            webViewManager.context,
            webViewManager.context.getString(R.string.unable_to_open_link),
            Toast.LENGTH_SHORT,
        ).show()
    }
}
