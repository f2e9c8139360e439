/*
 * Stand-in for Capacitor's Bridge: holds the WebView that shows the web app and tells the
 * registered listeners when a page has loaded. Only the members MainActivity calls are here.
 */
package com.getcapacitor;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

public class Bridge {

    private final WebView webView;
    private final List<WebViewListener> listeners = new ArrayList<>();

    Bridge(Activity activity) {
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                for (WebViewListener l : listeners) l.onPageLoaded(view);
            }
        });
    }

    public WebView getWebView() {
        return webView;
    }

    public void addWebViewListener(WebViewListener listener) {
        listeners.add(listener);
    }
}
