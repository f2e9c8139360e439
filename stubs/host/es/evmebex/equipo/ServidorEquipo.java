/*
 * Stand-in for the team's server, only for tests and the start command: serves the JSON the widgets
 * read, computed from a data file and today's date, over HTTPS on 127.0.0.1:443 with the build's
 * self-signed certificate for grangala.example. The data file holds "personas" (token, nombre),
 * "eventos" (fecha as yyyy-MM-dd or days from today, hora, titulo, sitio, color, fondo, letra,
 * personas) and "tickets" (persona, texto, estado revisar/devuelto/aceptado, emoji). The month view
 * shows every event; the calendar shows the person's ("mio") or everyone's ("global").
 * Uso: java ... es.evmebex.equipo.ServidorEquipo datos.json almacen.p12
 */
package es.evmebex.equipo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServidorEquipo {

    static final Locale ES = new Locale("es", "ES");

    public static void main(String[] args) throws Exception {
        iniciar(Paths.get(args[0]), Paths.get(args[1]));
        System.out.println("Servidor del equipo en https://grangala.example/ (127.0.0.1:443)");
    }

    static HttpsServer iniciar(Path datos, Path almacen) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(almacen.toFile())) {
            ks.load(in, "equipo".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "equipo".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/ue-widget/", ex -> {
            int codigo = 200;
            String r;
            try {
                JSONObject o = responder(new JSONObject(Files.readString(datos)), ex);
                if (o.has("error")) codigo = 404;
                r = o.toString();
            } catch (Exception e) {
                r = "{\"error\": " + JSONObject.quote("Error del servidor: " + e.getMessage()) + "}";
                codigo = 500;
            }
            byte[] b = r.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(codigo, b.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(b);
            }
        });
        s.start();
        return s;
    }

    static JSONObject responder(JSONObject datos, HttpExchange ex) throws Exception {
        String[] partes = ex.getRequestURI().getPath().split("/");
        // /ue-widget/{calendario|tickets}/{token}
        String persona = null;
        JSONArray personas = datos.getJSONArray("personas");
        for (int i = 0; partes.length == 4 && i < personas.length(); i++) {
            if (personas.getJSONObject(i).getString("token").equals(partes[3])) {
                persona = personas.getJSONObject(i).getString("nombre");
            }
        }
        if (persona == null) return new JSONObject().put("error", "Enlace no válido: vuelve a activar el widget desde la app.");
        String q = ex.getRequestURI().getQuery() == null ? "" : ex.getRequestURI().getQuery();
        LocalDate hoy = LocalDate.now();
        if (partes[2].equals("tickets")) return tickets(datos, persona);
        if (!partes[2].equals("calendario")) return new JSONObject().put("error", "No existe " + partes[2]);
        String mes = parametro(q, "mes");
        if (mes != null) return mes(datos, YearMonth.parse(mes), hoy);
        boolean global = "global".equals(parametro(q, "alcance"));
        String dias = parametro(q, "dias");
        JSONObject r = new JSONObject().put("alcance", global ? "global" : "mio")
                .put("titulo", global ? "Calendario global" : "Calendario de " + persona);
        JSONArray lista = new JSONArray();
        for (int i = 0; i < (dias == null ? 7 : Integer.parseInt(dias)); i++) {
            LocalDate d = hoy.plusDays(i);
            JSONArray cosas = new JSONArray();
            for (JSONObject e : eventos(datos, d)) {
                if (!global && !e.optJSONArray("personas").toString().contains("\"" + persona + "\"")) continue;
                cosas.put(new JSONObject().put("hora", e.optString("hora")).put("titulo", e.optString("titulo"))
                        .put("sitio", e.optString("sitio")).put("color", e.optString("color")));
            }
            String titulo = (i == 0 ? "hoy · " : i == 1 ? "mañana · " : "")
                    + d.format(DateTimeFormatter.ofPattern("EEEE d MMM", ES));
            lista.put(new JSONObject().put("titulo", titulo).put("cosas", cosas));
        }
        return r.put("dias", lista);
    }

    static JSONObject mes(JSONObject datos, YearMonth mes, LocalDate hoy) throws Exception {
        JSONArray semanas = new JSONArray();
        LocalDate d = mes.atDay(1).with(DayOfWeek.MONDAY);
        while (!d.isAfter(mes.atEndOfMonth())) {
            JSONArray semana = new JSONArray();
            for (int i = 0; i < 7; i++, d = d.plusDays(1)) {
                JSONArray cosas = new JSONArray();
                for (JSONObject e : eventos(datos, d)) {
                    cosas.put(new JSONObject().put("t", e.optString("titulo")).put("fondo", e.optString("fondo"))
                            .put("barra", e.optString("color")).put("letra", e.optString("letra")));
                }
                semana.put(new JSONObject().put("n", d.getDayOfMonth()).put("fecha", d.toString())
                        .put("fuera", !YearMonth.from(d).equals(mes)).put("cosas", cosas));
            }
            semanas.put(semana);
        }
        return new JSONObject().put("titulo", mes.format(DateTimeFormatter.ofPattern("MMMM yyyy", ES)))
                .put("hoy", hoy.toString()).put("semanas", semanas);
    }

    static JSONObject tickets(JSONObject datos, String persona) throws Exception {
        JSONObject cuentas = new JSONObject().put("revisar", 0).put("devuelto", 0).put("aceptado", 0);
        JSONArray lista = new JSONArray();
        JSONArray todos = datos.optJSONArray("tickets");
        for (int i = 0; todos != null && i < todos.length(); i++) {
            JSONObject t = todos.getJSONObject(i);
            if (!persona.equals(t.getString("persona"))) continue;
            String estado = t.getString("estado");
            cuentas.put(estado, cuentas.getInt(estado) + 1);
            lista.put(new JSONObject().put("emoji", t.optString("emoji")).put("texto", t.optString("texto"))
                    .put("estado", estado.equals("revisar") ? "por revisar" : estado)
                    .put("color", estado.equals("revisar") ? "#f59e0b" : estado.equals("devuelto") ? "#e11d48" : "#16a34a"));
        }
        return new JSONObject().put("cuentas", cuentas).put("lista", lista);
    }

    /** Los eventos de un día, por hora; los de todo el día primero. */
    static java.util.List<JSONObject> eventos(JSONObject datos, LocalDate dia) throws Exception {
        java.util.List<JSONObject> r = new java.util.ArrayList<>();
        JSONArray todos = datos.optJSONArray("eventos");
        for (int i = 0; todos != null && i < todos.length(); i++) {
            JSONObject e = todos.getJSONObject(i);
            String f = e.getString("fecha");
            if ((f.contains("-") && f.length() == 10 ? LocalDate.parse(f) : LocalDate.now().plusDays(Integer.parseInt(f))).equals(dia)) r.add(e);
        }
        r.sort(java.util.Comparator.comparing(e -> e.optString("hora")));
        return r;
    }

    static String parametro(String q, String nombre) {
        for (String p : q.split("&")) if (p.startsWith(nombre + "=")) return p.substring(nombre.length() + 1);
        return null;
    }
}
