/*
 * Robolectric tests for MainActivity that check the page it loads, its download listener, and the
 * UEAppNativa bridge that the page calls for printing, saving the token and pinning widgets. They
 * also check how it handles the ue_url extra a widget sends. Each test gets a freshly set-up
 * activity from the field initializers. Bridge methods are reached by reflection through
 * Lanzador.llamar. Print jobs land in the static list of the Impresora shadow, which outlives a
 * single test, so the print test clears it before use.
 */
package es.evmebex.equipo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Pair;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Replaces PrintManager with Impresora for every test here, so print requests are recorded instead
 * of reaching the framework.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.Impresora.class)
public class MainActivityTest {

    /**
     * A 40-character hex value that the tests use as a token MainActivity accepts, unlike "ABC"
     * and "no", which it rejects.
     */
    static final String TOKEN = "0123456789abcdef0123456789abcdef01234567";

    /** Anota los trabajos que recibe PrintManager. */
    @Implements(PrintManager.class)
    public static class Impresora {
        /**
         * Static, so it keeps names from earlier tests until someone clears it.
         */
        static final List<String> trabajos = new ArrayList<>();

        @Implementation
        protected PrintJob print(String nombre, PrintDocumentAdapter adapter, PrintAttributes attrs) {
            trabajos.add(nombre);
            return null;
        }
    }

    /**
     * JUnit makes a new instance per test, so each test starts with its own activity already
     * through create, start and resume.
     */
    private MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    private WebView wv = activity.getBridge().getWebView();

    /**
     * Lanzador.llamar gets the object registered as "UEAppNativa" and invokes the first public
     * method with this name; an unknown name throws IllegalArgumentException.
     */
    private Object llamar(String metodo, Object... args) {
        return Lanzador.llamar(wv, metodo, args);
    }

    /**
     * Counts every APPWIDGET_UPDATE broadcast the application has sent so far, so the value is
     * cumulative within a test: 0, then 1, then still 1 in the token test.
     */
    private int actualizaciones() {
        int n = 0;
        for (Intent i : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())) n++;
        }
        return n;
    }

    @Test
    public void abreLaWebDelEquipo() {
        assertEquals("https://grangala.example/administracion/equipo", shadowOf(wv).getLastLoadedUrl());
        assertTrue(wv.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void descargaSoloEnlacesHttps() {
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager sdm = shadowOf(dm);
        // Calls the listener the activity registered directly; the file name comes from the
        // Content-Disposition header and is used for the toast, the title and the destination.
        shadowOf(wv).getDownloadListener().onDownloadStart("https://grangala.example/f/x?id=3", "UA/1",
                "attachment; filename=\"informe.pdf\"", "application/pdf", 10);
        assertEquals("Descargando informe.pdf", ShadowToast.getTextOfLatestToast());
        DownloadManager.Request req = sdm.getRequest(sdm.getRequestCount() - 1);
        assertEquals("informe.pdf", shadowOf(req).getTitle().toString());
        assertEquals("application/pdf", shadowOf(req).getMimeType().toString());
        assertTrue(shadowOf(req).getRequestHeaders().contains(new Pair<>("User-Agent", "UA/1")));
        // The file goes to the Download folder under the name from the header.
        assertTrue(shadowOf(req).getDestination().toString().endsWith("/Download/informe.pdf"));

        // A plain http link is refused with a toast, and the request count stays at the 1 from the
        // https download.
        shadowOf(wv).getDownloadListener().onDownloadStart("http://grangala.example/f/b.pdf", "UA/1", null, "application/pdf", 10);
        assertEquals("Este archivo no se puede descargar desde la app.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, sdm.getRequestCount());
    }

    @Test
    public void imprimeYConectaWindowPrint() throws Exception {
        Impresora.trabajos.clear();
        llamar("imprimir", "Planning");
        // An empty title is printed as "Gran Gala", as the next assertion shows.
        llamar("imprimir", "");
        assertEquals(List.of("Planning", "Gran Gala"), Impresora.trabajos);

        // Calling onPageFinished stands for a finished page load; the activity's listener then
        // runs JavaScript that routes window.print to the bridge and adds the ue-app-nativa class.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, "https://grangala.example/administracion/equipo");
        String js = shadowOf(wv).getLastEvaluatedJavascript();
        assertTrue(js.contains("window.print=function(){UEAppNativa.imprimir("));
        assertTrue(js.contains("classList.add('ue-app-nativa')"));
    }

    @Test
    public void guardarTokenGuardaYRedibujaSoloSiCambia() throws Exception {
        // Binds widget id 7 to WidgetMio so that there is a widget for the token save to redraw.
        shadowOf(AppWidgetManager.getInstance(activity)).bindAppWidgetId(7, new ComponentName(activity, WidgetMio.class));
        // A malformed token is not saved and sends no update.
        llamar("guardarToken", "ABC");
        assertEquals(0, actualizaciones());
        llamar("guardarToken", TOKEN);
        assertEquals(TOKEN, activity.getSharedPreferences("ue_widget", 0).getString("token", ""));
        assertEquals(1, actualizaciones());
        // Saving the same token again sends no second update.
        llamar("guardarToken", TOKEN);
        assertEquals(1, actualizaciones());
    }

    @Test
    public void ponerWidgetContestaSegunElCaso() throws Exception {
        // An invalid token gets "enlace no válido" before pin support is even looked at.
        assertEquals("enlace no válido", llamar("ponerWidget", "mes", "no"));
        shadowOf(AppWidgetManager.getInstance(activity)).setRequestPinAppWidgetSupported(false);
        // When pinning is unsupported the answer is "manual", and the token is still saved.
        assertEquals("manual", llamar("ponerWidget", "mes", TOKEN));
        assertEquals(TOKEN, activity.getSharedPreferences("ue_widget", 0).getString("token", ""));
        shadowOf(AppWidgetManager.getInstance(activity)).setRequestPinAppWidgetSupported(true);
        assertEquals("ok", llamar("ponerWidget", "tickets", TOKEN));
    }

    @Test
    public void abreUnaVezLaDireccionDelWidget() {
        String url = "https://grangala.example/administracion/equipo?dia=2026-12-24#planning";
        Intent i = new Intent(Intent.ACTION_MAIN).putExtra("ue_url", url);
        // The extra is read on launch; idling the main looper runs the work the activity posted.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
        shadowOf(Looper.getMainLooper()).idle();
        WebView w = c.get().getBridge().getWebView();
        assertEquals(url, shadowOf(w).getLastLoadedUrl());
        // The extra is removed after it is loaded, which is what makes the address open only once.
        assertFalse(c.get().getIntent().hasExtra("ue_url"));

        // An address on another host is ignored, so the last loaded URL does not change.
        c.newIntent(new Intent().putExtra("ue_url", "https://otro.example/x"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url, shadowOf(w).getLastLoadedUrl());
        // WidgetTickets.TICKETS arriving through newIntent is loaded.
        c.newIntent(new Intent().putExtra("ue_url", WidgetTickets.TICKETS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WidgetTickets.TICKETS, shadowOf(w).getLastLoadedUrl());
    }
}
