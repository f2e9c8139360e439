/*
 * Hosts the web app in the bridge's WebView and adds the native pieces a WebView lacks. Download
 * links go to the system DownloadManager. A JavaScript object named UEAppNativa offers printing,
 * storing the widget link and pinning widgets, and window.print is rewired to it on every page
 * load. Widget taps arrive as intents with a ue_url extra, read both in onCreate and in
 * onNewIntent. The token saved here goes into the same shared preferences the calendar widgets
 * read, and storing it asks every placed widget to redraw.
 */
package es.evmebex.equipo;

import android.app.DownloadManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {

    /**
     * Puente nativo expuesto a la web como UEAppNativa: imprime, guarda el
     * enlace del widget y ancla los widgets sin salir de la app.
     */
    private class PuenteNativo {
        @JavascriptInterface
        public void imprimir(String titulo) {
            // JavascriptInterface methods are called off the UI thread, while WebView and print
            // calls belong on it, so the work is posted there.
            runOnUiThread(() -> {
                WebView wv = getBridge().getWebView();
                PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
                // A null or empty title falls back to the same fixed job name the injected script
                // uses.
                String nombre = (titulo == null || titulo.isEmpty()) ? "Gran Gala" : titulo;
                PrintDocumentAdapter adapter = wv.createPrintDocumentAdapter(nombre);
                // A4 is only the preselected paper size for the print job.
                PrintAttributes attrs = new PrintAttributes.Builder()
                        .setMediaSize(PrintAttributes.MediaSize.ISO_A4).build();
                pm.print(nombre, adapter, attrs);
            });
        }

        @JavascriptInterface
        public void guardarToken(String token) {
            // Anything other than exactly 40 lowercase hex characters is silently ignored, leaving
            // the stored token unchanged.
            if (token == null || !token.matches("[a-f0-9]{40}")) return;
            SharedPreferences p = getSharedPreferences(WidgetCalendario.PREFS, MODE_PRIVATE);
            // Writing and broadcasting only on change means repeated calls with the same token do
            // not redraw the widgets.
            if (!token.equals(p.getString("token", ""))) {
                p.edit().putString("token", token).apply();
                WidgetCalendario.actualizarTodos(getApplicationContext());
            }
        }

        @JavascriptInterface
        public String ponerWidget(String forma, String token) {
            // The return values "enlace no válido", "manual" and "ok" are read by the page. Unlike
            // guardarToken, a valid token is stored and the widgets refreshed even when it is
            // unchanged.
            if (token == null || !token.matches("[a-f0-9]{40}")) return "enlace no válido";
            getSharedPreferences(WidgetCalendario.PREFS, MODE_PRIVATE)
                    .edit().putString("token", token).apply();
            WidgetCalendario.actualizarTodos(getApplicationContext());

            // Antes de Android 8 no se pueden anclar widgets desde la app.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return "manual";

            AppWidgetManager mgr = getSystemService(AppWidgetManager.class);
            // A null manager or a launcher without pin support both send the user to add the
            // widget by hand.
            if (mgr == null || !mgr.isRequestPinAppWidgetSupported()) return "manual";

            // Comparing on the literals keeps a null forma safe. Any value other than "global",
            // "mes" or "tickets", including null, picks WidgetMio.
            Class<?> clase = "global".equals(forma) ? WidgetGlobal.class
                    : "mes".equals(forma) ? WidgetMes.class
                    : "tickets".equals(forma) ? WidgetTickets.class
                    : WidgetMio.class;
            ComponentName cn = new ComponentName(MainActivity.this, clase);
            try {
                // True only means the launcher received the request, not that the user accepted
                // it.
                return mgr.requestPinAppWidget(cn, null, null) ? "ok" : "manual";
            } catch (Exception e) {
                return "manual";
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView wv = getBridge().getWebView();

        // En un WebView los enlaces de descarga los debe atender la app: se
        // entregan al gestor de descargas del teléfono, que avisa en notificaciones.
        wv.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            // Only https links are handed to DownloadManager; an http or blob link just shows the
            // toast.
            if (url == null || !url.startsWith("https://")) {
                Toast.makeText(this, "Este archivo no se puede descargar desde la app.", Toast.LENGTH_LONG).show();
                return;
            }
            try {
                // The file name comes from the URL, the Content-Disposition header and the MIME
                // type together.
                String nombre = URLUtil.guessFileName(url, contentDisposition, mimetype);
                DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                // Se pasa la sesión (cookies).
                String cookies = CookieManager.getInstance().getCookie(url);
                // DownloadManager makes its own request outside the WebView. The header is skipped
                // when CookieManager holds no cookies for the URL.
                if (cookies != null) req.addRequestHeader("Cookie", cookies);
                req.addRequestHeader("User-Agent", userAgent);
                req.setMimeType(mimetype);
                req.setTitle(nombre);
                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // The file lands in the public Downloads folder under the guessed name.
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nombre);
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                dm.enqueue(req);
                Toast.makeText(this, "Descargando " + nombre, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, "No se pudo descargar el archivo.", Toast.LENGTH_LONG).show();
            }
        });

        // Puente nativo para imprimir y para los widgets.
        wv.addJavascriptInterface(new PuenteNativo(), "UEAppNativa");

        // En cada página cargada se conecta `window.print()` al puente nativo.
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView view) {
                // The added class on the root element lets the page's CSS tell it is running
                // inside the app.
                view.evaluateJavascript(
                    "window.print=function(){UEAppNativa.imprimir(document.title||'Gran Gala')};"
                    + "document.documentElement.classList.add('ue-app-nativa');", null);
            }
        });

        // Handles a widget tap that started the activity.
        abrirDesdeWidget(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles a widget tap that reaches an already running activity.
        abrirDesdeWidget(intent);
    }

    /**
     * Un widget manda aquí la dirección de su calendario para que la app
     * navegue dentro.
     */
    private void abrirDesdeWidget(Intent intent) {
        if (intent == null) return;
        String url = intent.getStringExtra("ue_url");
        if (url == null || !url.startsWith("https://grangala.example/")) return;
        // onCreate reads getIntent() again when the activity is recreated, so without removal the
        // same address would be loaded again.
        intent.removeExtra("ue_url"); // una sola vez
        WebView wv = getBridge().getWebView();
        // Posting queues the load on the WebView's thread instead of loading inside the current
        // call.
        wv.post(() -> wv.loadUrl(url));
    }
}
