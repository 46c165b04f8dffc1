package com.iab.omid.library.applovin.utils;

import android.webkit.WebView;

import java.util.Set;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewCompat.WebMessageListener;

/**
 * Forwards to WebViewCompat: the two-argument a removes a listener, the four-argument
 * a adds one.
 */
public class i_2 {
    public void a(WebView view, String s) {
        WebViewCompat.removeWebMessageListener(view, s);
    }

    public void a(WebView view, String s, Set<String> set, WebMessageListener listener) {
        WebViewCompat.addWebMessageListener(view, s, set, listener);
    }
}
