package com.iab.omid.library.ironsrc.utils;

import android.webkit.WebView;

import java.util.Set;

import webmessage.WebMessageListener;
import webmessage.WebMessageListenerRegistry;

/**
 * Forwards to WebMessageListenerRegistry: the two-argument a removes a listener, the four-argument
 * a adds one.
 */
public class i_2 {
    public void a(WebView view, String s) {
        WebMessageListenerRegistry.removeWebMessageListener(view, s);
    }

    public void a(WebView view, String s, Set<String> set, WebMessageListener listener) {
        WebMessageListenerRegistry.addWebMessageListener(view, s, set, listener);
    }
}
