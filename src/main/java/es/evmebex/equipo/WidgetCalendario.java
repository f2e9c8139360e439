/*
 * Base of the home-screen calendar widgets. A subclass supplies the scope through alcance(), and
 * shared code downloads seven days of that scope's calendar as JSON, using the token the app
 * stored, and fills the widget's list. onUpdate moves the work onto a thread kept alive by
 * goAsync, and actualizar draws one widget id at a time. A successful download is cached per scope
 * with its time, and a failed or non-JSON one falls back to that cache, labelled as offline.
 * actualizarTodos is how the app asks every placed widget to redraw.
 */
package es.evmebex.equipo;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Widget de escritorio: baja el calendario en JSON y lo pinta. Si no hay
 * cobertura, muestra lo último que vio, para que no se quede en blanco.
 *
 * Al tocarlo entra a la app y navega hasta el calendario.
 */
public abstract class WidgetCalendario extends AppWidgetProvider {

    /**
     * Holds "token" plus the per-scope cache keys "ultimo_<scope>" and "ultimo_t_<scope>";
     * MainActivity writes the token to the same file.
     */
    static final String PREFS = "ue_widget";

    // A qué lugar de la app se entra al tocar el widget.
    static final String URL_CALENDARIO = "https://grangala.example/administracion/equipo#planning";

    /** Alcance del calendario que se pide; lo define cada forma concreta. */
    protected abstract String alcance();

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        // Descargar fuera del hilo principal.
        final BroadcastReceiver.PendingResult pr = goAsync();
        // The thread gets the application context because the receiver's context is only meant for
        // the broadcast itself.
        final Context app = context.getApplicationContext();
        final String alcance = alcance();
        new Thread(() -> {
            try {
                // Each id downloads on its own, so three widgets of one type make three requests
                // in a row.
                for (int id : ids) actualizar(app, mgr, id, alcance);
            } finally {
                // In finally so the pending broadcast is released even if drawing throws.
                pr.finish();
            }
        }).start();
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager mgr, int id, Bundle options) {
        // A resize redraws only that widget, so the line count follows its new height.
        onUpdate(context, mgr, new int[]{id});
    }

    /** Pide actualizar todos los widgets del calendario que estén puestos. */
    static void actualizarTodos(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        // A widget type missing from this list is not refreshed when the token changes.
        for (Class<?> clase : new Class<?>[]{WidgetMio.class, WidgetGlobal.class, WidgetMes.class, WidgetTickets.class}) {
            int[] ids = mgr.getAppWidgetIds(new ComponentName(context, clase));
            // Types with none placed are skipped. The explicit broadcast makes that class's
            // onUpdate run with these ids.
            if (ids.length > 0) {
                Intent i = new Intent(context, clase);
                i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                context.sendBroadcast(i);
            }
        }
    }

    static void actualizar(Context context, AppWidgetManager mgr, int id, String alcance) {
        RemoteViews vista = new RemoteViews(context.getPackageName(), R.layout.uew_widget);

        // Tocar el widget = abrir el calendario dentro de la app.
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("ue_url", URL_CALENDARIO);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using the widget id as request code keeps one PendingIntent per widget. Otherwise
        // FLAG_UPDATE_CURRENT would make widgets share one.
        PendingIntent pi = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        vista.setOnClickPendingIntent(R.id.uew_raiz, pi);

        // Starts the list empty before rows are appended.
        vista.removeAllViews(R.id.uew_filas);

        boolean global = "global".equals(alcance);
        // Provisional title from the requested scope; a successful response replaces it with the
        // server's title.
        vista.setTextViewText(R.id.uew_titulo, global ? "🌍 Calendario global" : "👷 Mi calendario");
        vista.setTextViewText(R.id.uew_hora, "");

        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = sp.getString("token", "");
        // With no token nothing is downloaded, and only the setup instructions are shown.
        if (token.isEmpty()) {
            texto(context, vista, "Abre la app → Calendario → \uD83D\uDCF2 Widget para activarlo.");
            mgr.updateAppWidget(id, vista);
            return;
        }

        // Cuántas líneas caben según la altura (la máxima o, si no la hay, la
        // mínima). Una línea son ~21 dp; se reservan 44 de cabecera.
        Bundle op = mgr.getAppWidgetOptions(id);
        int altura = op.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
        if (altura <= 0) altura = op.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180);
        // Example: a height of 250 gives (250-44)/21 = 9 lines. The default 180 gives 6. A height
        // of 100 gives 2, raised to the minimum of 3.
        int maxLineas = Math.max(3, (altura - 44) / 21);

        String json;
        String nota;
        try {
            // Se baja el calendario en JSON y el widget se pinta solo.
            json = bajar("https://grangala.example/ue-widget/calendario/" + token
                    + "?alcance=" + alcance + "&dias=7");
            // An error object is shown but not cached, so the last good calendar stays for offline.
            boolean error = new JSONObject(json).has("error"); // si no es JSON de verdad cae al bloque de abajo
            // Separate keys per scope keep one scope from overwriting another's cache. The time
            // feeds the offline label.
            if (!error) sp.edit().putString("ultimo_" + alcance, json).putLong("ultimo_t_" + alcance, System.currentTimeMillis()).apply();
            nota = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
        } catch (Exception e) {
            // Null when this scope was never cached, which leads to the no-connection message.
            json = sp.getString("ultimo_" + alcance, null); // sin cobertura: lo último que vimos
            long t = sp.getLong("ultimo_t_" + alcance, 0);
            // A stored time of 0 means none was saved, so the note stays empty.
            nota = t > 0 ? "sin red · " + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(t)) : "";
        }
        vista.setTextViewText(R.id.uew_hora, nota);

        if (json == null) {
            texto(context, vista, "Sin conexión. Se actualizará solo.");
            mgr.updateAppWidget(id, vista);
            return;
        }

        try {
            JSONObject datos = new JSONObject(json);
            // An error object, including one returned by bajar from an HTTP error body, is shown
            // as the only row.
            if (datos.has("error")) {
                texto(context, vista, datos.optString("error"));
                mgr.updateAppWidget(id, vista);
                return;
            }
            // El título según el alcance que devuelve el servidor.
            boolean pintadoGlobal = "global".equals(datos.optString("alcance"));
            vista.setTextViewText(R.id.uew_titulo, (pintadoGlobal ? "🌍 " : "👷 ") + datos.optString("titulo", "Mi calendario"));

            // A missing "dias" or "cosas" array throws and ends up as the unreadable message.
            JSONArray dias = datos.getJSONArray("dias");
            int usadas = 0;
            // Every row costs one line: day headers, "Nada" and events. With 3 lines and a first
            // day of 5 events, only the header and 2 events fit.
            for (int i = 0; i < dias.length() && usadas < maxLineas; i++) {
                JSONObject dia = dias.getJSONObject(i);

                RemoteViews fecha = new RemoteViews(context.getPackageName(), R.layout.uew_dia);
                fecha.setTextViewText(R.id.uew_d, dia.optString("titulo").toUpperCase(Locale.getDefault()));
                vista.addView(R.id.uew_filas, fecha);
                usadas++;

                JSONArray cosas = dia.getJSONArray("cosas");
                // "Nada" is added only if a line is still free.
                if (cosas.length() == 0 && usadas < maxLineas) {
                    texto(context, vista, "Nada");
                    usadas++;
                }
                for (int j = 0; j < cosas.length() && usadas < maxLineas; j++, usadas++) {
                    JSONObject c = cosas.getJSONObject(j);
                    RemoteViews fila = new RemoteViews(context.getPackageName(), R.layout.uew_fila);
                    // An empty or unknown color string falls back to a fixed purple through
                    // color().
                    fila.setInt(R.id.uew_barra, "setBackgroundColor", color(c.optString("color")));
                    // An event without a time shows "día".
                    fila.setTextViewText(R.id.uew_h, c.optString("hora").isEmpty() ? "día" : c.optString("hora"));
                    fila.setTextViewText(R.id.uew_t, c.optString("titulo") + (c.optString("sitio").isEmpty() ? "" : " · " + c.optString("sitio")));
                    vista.addView(R.id.uew_filas, fila);
                }
            }
        } catch (Exception e) {
            // Rows added before the failure stay, and the message is appended after them.
            texto(context, vista, "No se pudo leer el calendario.");
        }

        // One update covers both a full list and a partly drawn one.
        mgr.updateAppWidget(id, vista);
    }

    /**
     * Appends a single text row; used for instructions, offline and error messages.
     */
    private static void texto(Context context, RemoteViews vista, String mensaje) {
        RemoteViews msg = new RemoteViews(context.getPackageName(), R.layout.uew_texto);
        msg.setTextViewText(R.id.uew_x, mensaje);
        vista.addView(R.id.uew_filas, msg);
    }

    static int color(String hex) {
        // Color.parseColor throws on anything it cannot read, so the fallback replaces it.
        try { return Color.parseColor(hex); } catch (Exception e) { return Color.parseColor("#8e24aa"); }
    }

    static String bajar(String direccion) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(direccion).openConnection();
        // Connecting may take up to 15 s and each read up to 20 s.
        con.setConnectTimeout(15000);
        con.setReadTimeout(20000);
        con.setRequestProperty("Accept", "application/json");
        con.setRequestProperty("User-Agent", "UEApp-Widget/1.2");
        try {
            int codigo = con.getResponseCode();
            // Una respuesta de error puede traer un JSON "error" que también sirve para pintarlo.
            InputStream in = codigo >= 400 ? con.getErrorStream() : con.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while (in != null && (n = in.read(buf)) > 0) out.write(buf, 0, n);
            String cuerpo = out.toString(StandardCharsets.UTF_8.name());
            // An error status whose body has an "error" key is returned as normal, to be shown but
            // not cached.
            if (codigo >= 400 && !cuerpo.contains("\"error\"")) throw new Exception("HTTP " + codigo);
            return cuerpo;
        } finally {
            // In finally so the connection is closed on every path.
            con.disconnect();
        }
    }
}
