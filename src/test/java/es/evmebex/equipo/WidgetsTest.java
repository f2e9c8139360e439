/*
 * Robolectric tests for the four home-screen widgets, run against ServidorEquipo, which serves
 * stubs/host/datos.json over HTTPS. A new server is started before each test and stopped after it.
 * The helpers bind a widget id, send it a broadcast, wait for the drawing threads, and read back
 * the texts in the view the shadow AppWidgetManager holds. Each test sets its token in the
 * "ue_widget" preferences first, because that is what the widgets send to the server.
 */
package es.evmebex.equipo;

import static es.evmebex.equipo.Lanzador.esperar;
import static es.evmebex.equipo.Lanzador.textos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * Per the assertions below, ANA has events and one ticket in each state, and LUIS has no
     * tickets.
     */
    static final String ANA = MainActivityTest.TOKEN;
    static final String LUIS = "89abcdef0123456789abcdef0123456789abcdef";

    private final Context app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager mgr = AppWidgetManager.getInstance(app);
    private final SharedPreferences prefs = app.getSharedPreferences("ue_widget", 0);
    private HttpsServer servidor;

    @Before
    public void arrancar() throws Exception {
        // Clears the intent filters of the AppWidgetProvider receivers, so each broadcast reaches
        // only the widget class it names.
        Lanzador.soloExplicitos(app);
        servidor = ServidorEquipo.iniciar(Paths.get("stubs/host/datos.json"), Paths.get("target/grangala.p12"));
    }

    @After
    public void parar() {
        // A delay of 0 closes the listener at once, freeing port 443 for the next test's @Before.
        servidor.stop(0);
    }

    private void token(String t) {
        // commit() writes synchronously, so the token is stored before the next broadcast.
        prefs.edit().putString("token", t).commit();
    }

    /** Coloca el widget y lo dibuja como lo pide el sistema; devuelve lo que muestra. */
    private List<String> poner(int id, Class<?> clase) throws Exception {
        // Binding the id and then sending an update is the same order the system uses when a
        // widget is placed.
        shadowOf(mgr).bindAppWidgetId(id, new ComponentName(app, clase));
        return actualizar(id, clase);
    }

    /** Manda el broadcast al proveedor, espera a que dibuje y devuelve lo que muestra el widget. */
    private List<String> enviar(int id, Intent i) throws Exception {
        // esperar sends the broadcast, idles the main looper, and waits up to 30 s for each new
        // "Thread-" thread. It idles again so the views those threads post are applied.
        esperar(() -> app.sendBroadcast(i));
        // Returns the non-empty TextView texts in depth-first order, so list positions follow the
        // layout.
        return textos(shadowOf(mgr).getViewFor(id));
    }

    private List<String> actualizar(int id, Class<?> clase) throws Exception {
        return enviar(id, new Intent(app, clase).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
    }

    /**
     * delta is added to the month offset the widget keeps; 0 returns to the current month (see
     * below).
     */
    private List<String> mover(int id, int delta) throws Exception {
        return enviar(id, new Intent(app, WidgetMes.class).setAction(WidgetMes.MOVER)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("delta", delta));
    }

    /**
     * Builds the expected heading with the same "MMMM yyyy" pattern and Spanish locale the server
     * uses for its month title.
     */
    private static String titulo(int meses) {
        return LocalDate.now().plusMonths(meses).format(DateTimeFormatter.ofPattern("MMMM yyyy", ServidorEquipo.ES));
    }

    @Test
    public void calendarioMioYGlobal() throws Exception {
        token(ANA);
        List<String> mio = poner(1, WidgetMio.class);
        List<String> global = poner(2, WidgetGlobal.class);
        assertTrue(mio.get(0).contains("Calendario de Ana"));
        assertTrue(mio.contains("Montaje escenario · Palacio"));
        assertFalse(mio.contains("Gala · Teatro Real"));
        assertTrue(global.get(0).contains("Calendario global"));
        assertTrue(global.contains("Gala · Teatro Real"));
        // The server's "hoy · " heading for the first day is shown upper-cased.
        assertTrue(global.stream().anyMatch(t -> t.startsWith("HOY · ")));
    }

    @Test
    public void calendarioSinTokenConTokenMaloYSinRed() throws Exception {
        assertTrue(poner(1, WidgetMio.class).contains("Abre la app → Calendario → 📲 Widget para activarlo."));
        // A well-formed token that matches no person makes the server answer with an error, and
        // the widget shows it.
        token("ffffffffffffffffffffffffffffffffffffffff");
        assertTrue(actualizar(1, WidgetMio.class).contains("Enlace no válido: vuelve a activar el widget desde la app."));
        token(ANA);
        // One good update first gives WidgetMio data to fall back on once the server is gone.
        actualizar(1, WidgetMio.class);
        servidor.stop(0);
        List<String> mio = actualizar(1, WidgetMio.class);
        assertTrue(mio.contains("Montaje escenario · Palacio"));
        // With the server stopped, the earlier events are still shown, under a line starting "sin
        // red · ".
        assertTrue(mio.stream().anyMatch(t -> t.startsWith("sin red · ")));
        // WidgetGlobal never loaded successfully, so it has nothing to show but the offline
        // message.
        assertTrue(poner(2, WidgetGlobal.class).contains("Sin conexión. Se actualizará solo."));
    }

    @Test
    public void mesConChipsYFlechas() throws Exception {
        token(ANA);
        shadowOf(mgr).bindAppWidgetId(3, new ComponentName(app, WidgetMes.class));
        Bundle alto = new Bundle();
        alto.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 100);
        // The first update runs with a maximum height of 100 recorded in this widget's options.
        mgr.updateAppWidgetOptions(3, alto);
        List<String> mes = actualizar(3, WidgetMes.class);
        // The month title is the second text of the month widget.
        assertEquals(titulo(0), mes.get(1));
        // Today's cell reads the day number followed by " +1", and the next text is the title of
        // the event shown for that day.
        int hoy = mes.indexOf(LocalDate.now().getDayOfMonth() + " +1");
        assertEquals("Ensayo general", mes.get(hoy + 1));

        assertEquals(titulo(1), mover(3, 1).get(1));
        prefs.edit().putInt("mes_off_3", 24).commit();
        mover(3, 1);
        // Moving +1 from an offset of 24 leaves it at 24, so the stored offset goes no higher than
        // 24.
        assertEquals(24, prefs.getInt("mes_off_3", 0));
        assertEquals(titulo(0), mover(3, 0).get(1));

        prefs.edit().putInt("mes_off_3", 2).commit();
        // Deleting the widget must remove its mes_off_<id> key, so a later widget with the same id
        // starts at the current month.
        enviar(3, new Intent(app, WidgetMes.class).setAction(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 3));
        assertFalse(prefs.contains("mes_off_3"));
    }

    @Test
    public void ticketsCuentasFilasYVacio() throws Exception {
        token(ANA);
        List<String> t = poner(4, WidgetTickets.class);
        assertTrue(t.containsAll(List.of("⏳ 1 por revisar", "↩️ 1 devueltos", "✅ 1 aceptados",
                "Taxi aeropuerto · por revisar", "Cena equipo · aceptado")));
        // A ticket whose text starts with "Parking" must not appear in Ana's list.
        assertFalse(t.stream().anyMatch(s -> s.startsWith("Parking")));
        token(LUIS);
        // With a token that has no tickets, the widget shows the empty message.
        assertTrue(actualizar(4, WidgetTickets.class).contains("Aún no has subido ningún ticket."));
    }
}
