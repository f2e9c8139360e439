/*
 * Shows ticket totals by state and a list of tickets in a home-screen widget. onUpdate repaints
 * each id on a background thread kept alive by goAsync. pintar downloads the tickets JSON with the
 * stored token and caches it under one shared key with a timestamp, falling back to that cache
 * when the download fails. It then fills the three totals and as many rows as the widget height
 * allows. Notices and errors are shown as rows through fila, and taps open the tickets section in
 * MainActivity through WidgetMes.abrir.
 */
package es.evmebex.equipo;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Widget de tickets: totales por estado y lista de tickets. */
public class WidgetTickets extends AppWidgetProvider {

    static final String TICKETS = "https://grangala.example/administracion/equipo#tickets";

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        final BroadcastReceiver.PendingResult pr = goAsync();
        final Context ctx = context.getApplicationContext();
        new Thread(() -> {
            try {
                for (int id : ids) pintar(ctx, mgr, id);
            } finally {
                pr.finish();
            }
        }).start();
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager mgr, int id, Bundle opts) {
        onUpdate(context, mgr, new int[]{id});
    }

    static void pintar(Context context, AppWidgetManager mgr, int id) {
        RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.uewt_widget);
        // Codes 501 and 502 keep the two PendingIntents for this widget distinct from each other.
        v.setOnClickPendingIntent(R.id.uewt_raiz, WidgetMes.abrir(context, TICKETS, id * 1000 + 501));
        v.setOnClickPendingIntent(R.id.uewt_subir, WidgetMes.abrir(context, TICKETS, id * 1000 + 502));
        v.removeAllViews(R.id.uewt_filas);

        SharedPreferences prefs = context.getSharedPreferences(WidgetCalendario.PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString("token", "");
        if (token.isEmpty()) {
            fila(context, v, "", "Abre una vez la app del equipo para activarlo.", "#7c3aed");
            mgr.updateAppWidget(id, v);
            return;
        }
        String json;
        String hora;
        try {
            json = WidgetCalendario.bajar("https://grangala.example/ue-widget/tickets/" + token);
            boolean error = new JSONObject(json).has("error");
            // The cache is one entry for all widgets, unlike the per-month cache in WidgetMes.
            // An error object is not cached.
            if (!error) prefs.edit().putString("tickets", json).putLong("tickets_t", System.currentTimeMillis()).apply();
            hora = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
        } catch (Exception e) {
            json = prefs.getString("tickets", null);
            long t = prefs.getLong("tickets_t", 0);
            // Shows the time of the last successful fetch, or nothing if none was ever stored.
            hora = t > 0 ? "sin red · " + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(t)) : "";
        }
        v.setTextViewText(R.id.uewt_hora, hora);
        if (json == null) {
            fila(context, v, "", "Sin conexión. Se actualizará solo.", "#6b6880");
            mgr.updateAppWidget(id, v);
            return;
        }
        try {
            JSONObject d = new JSONObject(json);
            if (d.has("error")) {
                fila(context, v, "", d.optString("error"), "#e11d48");
                mgr.updateAppWidget(id, v);
                return;
            }
            JSONObject c = d.getJSONObject("cuentas");
            v.setTextViewText(R.id.uewt_rev, "⏳ " + c.optInt("revisar") + " por revisar");
            v.setTextViewText(R.id.uewt_dev, "↩️ " + c.optInt("devuelto") + " devueltos");
            v.setTextViewText(R.id.uewt_ace, "✅ " + c.optInt("aceptado") + " aceptados");

            Bundle opts = mgr.getAppWidgetOptions(id);
            int altoDp = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
            if (altoDp <= 0) altoDp = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180);
            // With the default of 180 there is 62 left, and 62/22 gives 2 rows. At least one row
            // is always allowed.
            int altoUtil = altoDp - 46 - 72; // cabecera, barra de totales y pie
            int porFila = Math.max(1, altoUtil / 22);

            JSONArray lista = d.getJSONArray("lista");
            // An empty list gets a message row instead of ticket rows.
            if (lista.length() == 0) fila(context, v, "", "Aún no has subido ningún ticket.", "#6b6880");
            // Tickets beyond porFila are dropped with no count shown.
            for (int i = 0; i < lista.length() && i < porFila; i++) {
                JSONObject t = lista.getJSONObject(i);
                fila(context, v, t.optString("emoji"), t.optString("texto") + " · " + t.optString("estado"), t.optString("color"));
            }
        } catch (Exception e) {
            // Rows added before the failure remain above this message.
            fila(context, v, "", "No se pudieron leer los tickets.", "#e11d48");
        }
        mgr.updateAppWidget(id, v);
    }

    private static void fila(Context context, RemoteViews v, String emoji, String texto, String color) {
        RemoteViews f = new RemoteViews(context.getPackageName(), R.layout.uew_fila);
        // The color string goes through WidgetCalendario.color to give the left bar's background.
        f.setInt(R.id.uew_barra, "setBackgroundColor", WidgetCalendario.color(color));
        f.setTextViewText(R.id.uew_h, emoji);
        f.setTextViewText(R.id.uew_t, texto);
        v.addView(R.id.uewt_filas, f);
    }
}
