/*
 * Stand-in for Capacitor's BridgeActivity: an Activity that makes a Bridge, shows its WebView and
 * loads the team web app in it.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

public class BridgeActivity extends Activity {

    static final String INICIO = "https://grangala.example/administracion/equipo";

    private Bridge bridge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(this);
        setContentView(bridge.getWebView());
        bridge.getWebView().loadUrl(INICIO);
    }

    public Bridge getBridge() {
        return bridge;
    }
}
