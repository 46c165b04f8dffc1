/*
 * Passes web message listener calls straight through to the static WebViewCompat methods, so
 * callers can use an instance instead of static calls.
 */
package com.iab.omid.library.applovin.utils;

import android.webkit.WebView;

import java.util.Set;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewCompat.WebMessageListener;

/** Forwards to WebViewCompat's web message listener calls. */
public class WebMessageForwarder {
    public void removeWebMessageListener(WebView view, String jsObjectName) {
        // The listener is matched by the jsObjectName it was added under.
        WebViewCompat.removeWebMessageListener(view, jsObjectName);
    }

    public void addWebMessageListener(WebView view, String jsObjectName, Set<String> allowedOriginRules, WebMessageListener listener) {
        WebViewCompat.addWebMessageListener(view, jsObjectName, allowedOriginRules, listener);
    }
}
