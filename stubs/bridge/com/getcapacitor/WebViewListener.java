/*
 * Stand-in for Capacitor's WebViewListener: only the callback MainActivity overrides. Bridge calls
 * it when a page finishes loading.
 */
package com.getcapacitor;

import android.webkit.WebView;

public abstract class WebViewListener {
    public void onPageLoaded(WebView webView) {}
}
