/*
 * Stand-in for the phone's home screen, on Robolectric: launches MainActivity as the launcher does
 * (with a widget's ue_url when given), hands a token to the page's UEAppNativa bridge, places one
 * of each widget through AppWidgetManager and prints what each one shows.
 * Uso: Lanzador [TOKEN|-] [UE_URL|-] [PASO_DE_MES]
 */
package es.evmebex.equipo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class Lanzador {

    static final Class<?>[] WIDGETS = {WidgetMio.class, WidgetGlobal.class, WidgetMes.class, WidgetTickets.class};

    public static void main(String[] args) {
        System.setProperty("lanzador.args", String.join(" ", args));
        Result r = new JUnitCore().run(Lanzador.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void lanzar() throws Exception {
        String[] a = (System.getProperty("lanzador.args", "") + " - - 0").trim().split(" +");
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (!a[1].equals("-")) i.putExtra("ue_url", a[1]);
        MainActivity act = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView wv = act.getBridge().getWebView();
        System.out.println("WebView: " + shadowOf(wv).getLastLoadedUrl());

        Context ctx = act.getApplicationContext();
        soloExplicitos(ctx);
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        for (int id = 1; id <= WIDGETS.length; id++) {
            shadowOf(mgr).bindAppWidgetId(id, new ComponentName(ctx, WIDGETS[id - 1]));
        }
        // Con token, la página lo guarda y eso redibuja los widgets; sin él, los pide el sistema.
        esperar(() -> {
            if (!a[0].equals("-")) llamar(wv, "guardarToken", a[0]);
            else WidgetCalendario.actualizarTodos(ctx);
        });
        for (int id = 1; id <= WIDGETS.length; id++) {
            System.out.println(WIDGETS[id - 1].getSimpleName() + ": " + textos(shadowOf(mgr).getViewFor(id)));
        }
        int paso = a[2].equals("-") ? 0 : Integer.parseInt(a[2]);
        if (paso != 0) {
            esperar(() -> ctx.sendBroadcast(new Intent(ctx, WidgetMes.class).setAction(WidgetMes.MOVER)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 3).putExtra("delta", paso)));
            System.out.println("WidgetMes (" + paso + "): " + textos(shadowOf(mgr).getViewFor(3)));
        }
    }

    /**
     * Robolectric entrega un broadcast explícito también a los demás receptores cuyo filtro lo
     * acepta; Android solo al nombrado. Sin filtro, los widgets reciben solo lo que se les manda.
     */
    static void soloExplicitos(Context app) {
        for (ShadowApplication.Wrapper w : shadowOf((Application) app).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof AppWidgetProvider) w.intentFilter = new IntentFilter();
        }
    }

    /** Llama a un método del puente UEAppNativa como lo hace la página. */
    static Object llamar(WebView wv, String metodo, Object... args) {
        Object puente = shadowOf(wv).getJavascriptInterface("UEAppNativa");
        try {
            for (Method m : puente.getClass().getMethods()) {
                if (m.getName().equals(metodo)) {
                    m.setAccessible(true);
                    return m.invoke(puente, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        throw new IllegalArgumentException(metodo);
    }

    /** Ejecuta el envío y espera a los hilos de dibujo que arrancan los widgets. */
    static void esperar(Runnable envio) throws InterruptedException {
        Set<Thread> antes = new HashSet<>(Thread.getAllStackTraces().keySet());
        envio.run();
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!antes.contains(t) && t.getName().startsWith("Thread-")) t.join(30000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Los textos que muestra una vista, en orden. */
    static List<String> textos(View v) {
        List<String> r = new ArrayList<>();
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) r.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            r.addAll(textos(((ViewGroup) v).getChildAt(i)));
        }
        return r;
    }
}
