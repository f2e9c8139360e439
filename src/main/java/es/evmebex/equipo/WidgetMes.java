/*
 * Draws a month calendar home-screen widget in which each day cell shows its number and colored
 * chips for its items. onUpdate repaints each widget id on a background thread, and pintar does
 * the work for one widget. It reads that widget's month offset, downloads the month's JSON using
 * the stored token, caches it per month and falls back to that cache when the download fails. It
 * then builds one row per week. The arrows and the title send MOVER broadcasts back to onReceive,
 * which changes the offset and repaints. A tap on a day cell opens MainActivity at a URL for that
 * day.
 */
package es.evmebex.equipo;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Widget de mes completo. Cada día muestra el número y sus cosas como chips de color.
 * Flechas para ir a otro mes; toca una celda para abrir ese día.
 */
public class WidgetMes extends AppWidgetProvider {

    static final String APP = "https://grangala.example/administracion/equipo";
    /**
     * This action is used for broadcasts the widget sends to itself, and onReceive handles it
     * before handing anything to the superclass.
     */
    static final String MOVER = "es.evmebex.equipo.WIDGET_MES_MOVER";

    /** Vistas fijas de los 7 días de una semana. */
    static final int[] CELDAS = {R.id.uewm_c0, R.id.uewm_c1, R.id.uewm_c2, R.id.uewm_c3, R.id.uewm_c4, R.id.uewm_c5, R.id.uewm_c6};
    /**
     * NUMS and LISTAS run parallel to CELDAS, so the day in column d of a week uses index d in all
     * three arrays.
     */
    static final int[] NUMS = {R.id.uewm_n0, R.id.uewm_n1, R.id.uewm_n2, R.id.uewm_n3, R.id.uewm_n4, R.id.uewm_n5, R.id.uewm_n6};
    static final int[] LISTAS = {R.id.uewm_l0, R.id.uewm_l1, R.id.uewm_l2, R.id.uewm_l3, R.id.uewm_l4, R.id.uewm_l5, R.id.uewm_l6};

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        // goAsync keeps the broadcast alive after onUpdate returns so the network thread can
        // finish, and finish in the finally block releases it even if pintar throws.
        final BroadcastReceiver.PendingResult pr = goAsync();
        final Context ctx = context.getApplicationContext();
        new Thread(() -> {
            try {
                // Widgets are painted one after another, so a slow download for one widget delays
                // the others.
                for (int id : ids) pintar(ctx, mgr, id);
            } finally {
                pr.finish();
            }
        }).start();
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager mgr, int id, Bundle opts) {
        // A resize repaints the widget so the chip count follows its new height.
        onUpdate(context, mgr, new int[]{id});
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (MOVER.equals(intent.getAction())) {
            int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            int delta = intent.getIntExtra("delta", 0);
            // The default of -1 means the broadcast carried no widget id, and such broadcasts are
            // ignored.
            if (id < 0) return;
            SharedPreferences prefs = context.getSharedPreferences(WidgetCalendario.PREFS, Context.MODE_PRIVATE);
            // Delta 0 resets the offset to the current month. Otherwise the delta is added to the
            // stored offset, so a stored 3 with delta -1 becomes 2.
            int off = delta == 0 ? 0 : prefs.getInt("mes_off_" + id, 0) + delta;
            // The offset is clamped to 24 months either way, so 24 plus 1 is stored as 24.
            prefs.edit().putInt("mes_off_" + id, Math.max(-24, Math.min(24, off))).apply();
            onUpdate(context, AppWidgetManager.getInstance(context), new int[]{id});
            return;
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onDeleted(Context context, int[] ids) {
        SharedPreferences.Editor ed = context.getSharedPreferences(WidgetCalendario.PREFS, Context.MODE_PRIVATE).edit();
        // Only the per-widget offsets are removed. The cached month data under the mes_ keys is
        // shared by all widgets and stays.
        for (int id : ids) ed.remove("mes_off_" + id);
        ed.apply();
    }

    /** Intent que mueve el mes (delta 0 = volver al actual). Código único por botón. */
    private static PendingIntent mover(Context context, int id, int delta, int codigo) {
        Intent i = new Intent(context, WidgetMes.class);
        i.setAction(MOVER);
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        i.putExtra("delta", delta);
        // The request code id*10+codigo keeps each button's PendingIntent separate, so
        // FLAG_UPDATE_CURRENT does not overwrite another button's delta. For widget 7 the codes
        // are 71, 72 and 73.
        return PendingIntent.getBroadcast(context, id * 10 + codigo, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static PendingIntent abrir(Context context, String url, int codigo) {
        Intent i = new Intent(context, MainActivity.class);
        i.putExtra("ue_url", url);
        // NEW_TASK is required to start an activity from a widget context.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Each distinct codigo yields its own PendingIntent, so every cell keeps its own ue_url
        // extra.
        return PendingIntent.getActivity(context, codigo, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static void pintar(Context context, AppWidgetManager mgr, int id) {
        String pkg = context.getPackageName();
        SharedPreferences prefs = context.getSharedPreferences(WidgetCalendario.PREFS, Context.MODE_PRIVATE);
        int off = prefs.getInt("mes_off_" + id, 0);

        Calendar base = Calendar.getInstance();
        // Moving to day 1 before adding months stops short months from rolling over. On the 31st
        // with an offset of +1, the result is the first of the next month and not a day that
        // overflows.
        base.set(Calendar.DAY_OF_MONTH, 1);
        base.add(Calendar.MONTH, off);
        // Calendar.MONTH is zero-based, hence the +1. Locale.ROOT keeps the digits ASCII in the
        // yyyy-MM key.
        String mes = String.format(Locale.ROOT, "%04d-%02d", base.get(Calendar.YEAR), base.get(Calendar.MONTH) + 1);

        RemoteViews v = new RemoteViews(pkg, R.layout.uewm_widget);
        v.setOnClickPendingIntent(R.id.uewm_prev, mover(context, id, -1, 1));
        v.setOnClickPendingIntent(R.id.uewm_next, mover(context, id, 1, 2));
        v.setOnClickPendingIntent(R.id.uewm_titulo, mover(context, id, 0, 3));
        // Cell codes are id*1000 + s*7 + d, so 999 stays clear of them while s*7+d is below 999.
        v.setOnClickPendingIntent(R.id.uewm_abrir, abrir(context, APP + "#planning", id * 1000 + 999));
        // Empties the week container so only the rows or notice added below are shown.
        v.removeAllViews(R.id.uewm_semanas);
        v.setTextViewText(R.id.uewm_hora, "");

        String token = prefs.getString("token", "");
        // An empty token means the app has not stored one yet, so only a notice is shown.
        if (token.isEmpty()) {
            aviso(context, v, "Abre una vez la app del equipo para activarlo.");
            mgr.updateAppWidget(id, v);
            return;
        }
        String json;
        String hora;
        try {
            json = WidgetCalendario.bajar("https://grangala.example/ue-widget/calendario/" + token + "?mes=" + mes);
            // Parsing before storing keeps unparsable text and error objects out of the cache.
            boolean error = new JSONObject(json).has("error"); // valida antes de guardar
            // The cache is keyed by month, so each month has its own fallback and its own
            // timestamp.
            if (!error) prefs.edit().putString("mes_" + mes, json).putLong("mes_t_" + mes, System.currentTimeMillis()).apply();
            hora = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
        } catch (Exception e) {
            json = prefs.getString("mes_" + mes, null);
            long t = prefs.getLong("mes_t_" + mes, 0);
            // Shows the time of the last successful fetch for this month, or nothing if it was
            // never fetched.
            hora = t > 0 ? "sin red · " + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(t)) : "";
        }
        v.setTextViewText(R.id.uewm_hora, hora);
        // The download failed and there is no cache for this month.
        if (json == null) {
            v.setTextViewText(R.id.uewm_titulo, mes);
            aviso(context, v, "Sin conexión. Se actualizará solo.");
            mgr.updateAppWidget(id, v);
            return;
        }
        try {
            JSONObject m = new JSONObject(json);
            // An error object from the server is shown as a notice.
            if (m.has("error")) {
                aviso(context, v, m.optString("error"));
                mgr.updateAppWidget(id, v);
                return;
            }
            v.setTextViewText(R.id.uewm_titulo, m.optString("titulo", mes));
            String hoy = m.optString("hoy");
            JSONArray semanas = m.getJSONArray("semanas");
            // Cuántos chips caben: alto real del widget menos cabecera y rótulos.
            Bundle opts = mgr.getAppWidgetOptions(id);
            // Android reports these sizes in dp. The maximum height is used when present, and
            // otherwise the minimum with a default of 300.
            int altoDp = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
            if (altoDp <= 0) altoDp = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 300);
            // With a height of 300 there is 238 left. Five weeks give 47 per week, and (47-16)/15
            // gives 2 chips.
            int altoUtil = altoDp - 46 - 16; // cabecera y rótulos de los días
            int porSemana = altoUtil / Math.max(1, semanas.length());
            int maxChips = Math.max(1, (porSemana - 16) / 15); // ~15 por chip

            int colorSuave = context.getResources().getColor(R.color.uew_suave, null);
            int colorTinta = context.getResources().getColor(R.color.uew_tinta, null);
            for (int s = 0; s < semanas.length(); s++) {
                JSONArray dias = semanas.getJSONArray(s);
                RemoteViews sem = new RemoteViews(pkg, R.layout.uewm_semana);
                for (int d = 0; d < 7 && d < dias.length(); d++) {
                    JSONObject dia = dias.getJSONObject(d);
                    JSONArray cosas = dia.getJSONArray("cosas");
                    // With 5 items and maxChips of 2, extra is 3 and the number reads "14 +3".
                    int extra = cosas.length() - maxChips;
                    String fecha = dia.optString("fecha");
                    sem.setTextViewText(NUMS[d], dia.optInt("n") + (extra > 0 ? " +" + extra : ""));
                    // Today is found by comparing the day's fecha string with the top-level "hoy"
                    // string.
                    if (fecha.equals(hoy)) {
                        sem.setInt(NUMS[d], "setBackgroundResource", R.drawable.uewm_hoy);
                        sem.setTextColor(NUMS[d], Color.WHITE);
                    } else {
                        // Último día de la semana en turquesa.
                        sem.setTextColor(NUMS[d], dia.optBoolean("fuera") ? colorSuave : (d == 6 ? 0xFF0EA5B7 : colorTinta));
                    }
                    // Only the first maxChips items become chips, and the rest are counted in the
                    // "+n" label.
                    for (int c = 0; c < cosas.length() && c < maxChips; c++) {
                        JSONObject cosa = cosas.getJSONObject(c);
                        RemoteViews chip = new RemoteViews(pkg, R.layout.uewm_chip);
                        chip.setInt(R.id.uewm_chip, "setBackgroundColor", WidgetCalendario.color(cosa.optString("fondo")));
                        chip.setInt(R.id.uewm_cb, "setBackgroundColor", WidgetCalendario.color(cosa.optString("barra")));
                        chip.setTextViewText(R.id.uewm_ct, corto(cosa.optString("t")));
                        chip.setTextColor(R.id.uewm_ct, WidgetCalendario.color(cosa.optString("letra")));
                        sem.addView(LISTAS[d], chip);
                    }
                    // Each cell's request code depends on its week and column, so every day keeps
                    // its own URL.
                    sem.setOnClickPendingIntent(CELDAS[d], abrir(context,
                            APP + "?dia=" + fecha + "#planning", id * 1000 + s * 7 + d));
                }
                v.addView(R.id.uewm_semanas, sem);
            }
        } catch (Exception e) {
            // Weeks added before the failure stay, and the notice is appended after them.
            aviso(context, v, "No se pudo leer el calendario.");
        }
        mgr.updateAppWidget(id, v);
    }

    /** Quita el aviso ⚠️ y los prefijos de montaje/desmontaje para que quepa en el chip. */
    static String corto(String t) {
        // "Desmontaje " is removed before "Montaje " because the reverse order would leave "Des".
        // For example, "⚠️ Montaje  Stand" becomes "Stand".
        return t.replace("⚠️", "").replace("Desmontaje ", "").replace("Montaje ", "").replaceAll("\\s+", " ").trim();
    }

    private static void aviso(Context context, RemoteViews v, String texto) {
        // The notice goes into the week container, where the weeks would otherwise appear.
        RemoteViews f = new RemoteViews(context.getPackageName(), R.layout.uew_texto);
        f.setTextViewText(R.id.uew_x, texto);
        v.addView(R.id.uewm_semanas, f);
    }
}
