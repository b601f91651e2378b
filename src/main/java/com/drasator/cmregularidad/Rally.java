/*
 * Holds one rally's settings and its list of Tramo sections, and converts them to and from a
 * JSONObject: json writes every field plus each section's own json, and de reads them back with a
 * default for each missing key. limite merges the general speed cap with the radar-based one.
 * cerrado decides from estado and the date whether the rally is closed. sueltos recognises the
 * container names used to group loose sections.
 */
package com.drasator.cmregularidad;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Rally = colección de tramos cronometrados. Los sueltos se guardan en uno especial. */
final class Rally {
    static final String SUELTOS = "Tramos sueltos";

    String nombre, fecha = "";
    double velMaxKmh = 0, radarPct = 0, sinControlTrasM = 1000;
    String notas = "";
    int estado = 0;      /** 0 en curso; 2 completado */
    boolean provisional = false;   /** solo se guarda si es true */
    int relojFuente = 0;
    long relojAjusteMs = 0;
    boolean relojOficial = false;
    final List<Tramo> tramos = new ArrayList<>();

    public JSONObject json() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("nombre", nombre); o.put("fecha", fecha);
        o.put("vel_max", velMaxKmh); o.put("radar_pct", radarPct);
        o.put("sin_control_m", sinControlTrasM); o.put("notas", notas);
        o.put("estado", estado);
        // Only written when true, so de's default of false restores an absent key and a rally
        // saved without it reads back as not provisional.
        if (provisional) o.put("provisional", true);
        o.put("reloj_fuente", relojFuente);
        o.put("reloj_ajuste_ms", relojAjusteMs);
        o.put("reloj_oficial", relojOficial);
        JSONArray jt = new JSONArray();
        for (Tramo t : tramos) jt.put(t.json());
        o.put("tramos", jt);
        return o;
    }
    public static Rally de(JSONObject o) {
        // A missing name falls back to "Rally"; every other missing key gets the same default the
        // field has at construction.
        Rally r = new Rally(o.optString("nombre", "Rally"));
        r.fecha = o.optString("fecha", "");
        r.velMaxKmh = o.optDouble("vel_max", 0);
        r.radarPct = o.optDouble("radar_pct", 0);
        r.sinControlTrasM = o.optDouble("sin_control_m", 1000);
        r.notas = o.optString("notas", "");
        r.estado = o.optInt("estado", 0);
        r.provisional = o.optBoolean("provisional", false);
        r.relojFuente = o.optInt("reloj_fuente", 0);
        r.relojAjusteMs = o.optLong("reloj_ajuste_ms", 0);
        r.relojOficial = o.optBoolean("reloj_oficial", false);
        JSONArray jt = o.optJSONArray("tramos");
        if (jt != null) for (int i = 0; i < jt.length(); i++) {
            JSONObject jo = jt.optJSONObject(i);
            // Array entries that are not JSON objects are skipped instead of aborting the whole
            // load.
            if (jo != null) r.tramos.add(Tramo.de(jo));
        }
        return r;
    }

    public Rally(String nombre) { this.nombre = nombre; }

    /** Límite de velocidad combinando el genérico (vmáx) y el del radar (+%). Coge
     * el MÁS BAJO de los dos; 0 si no hay ninguno. */
    public double limite(double radaresKmh) {
        // Each cap that is unset or zero becomes Double.MAX_VALUE so it can never win the min;
        // e.g. velMaxKmh 90, radarPct 10 and radaresKmh 80 give c2 = 88 and a limit of 88, while
        // with neither cap set the result is 0.
        double c1 = velMaxKmh > 0 ? velMaxKmh : Double.MAX_VALUE;
        double c2 = (radarPct > 0 && radaresKmh > 0) ? radaresKmh * (1 + radarPct / 100.0) : Double.MAX_VALUE;
        double l = Math.min(c1, c2);
        return l == Double.MAX_VALUE ? 0 : l;
    }

    /**
     * ¿Está CERRADO el rally? Con estado distinto de 0, solo si es completado (2).
     * Con estado 0: cerrado si su fecha ya pasó (al final de ese día); con fecha futura,
     * sin fecha o con fecha no válida → abierto.
     */
    public boolean cerrado() {
        if (estado != 0) return estado == 2;
        if (!LectorDocumentos.fechaValida(fecha)) return false;
        try {
            // Splits day, month and year on '/', '.' or '-'; e.g. "5/3/24" gives year 24, raised
            // to 2024, and a deadline of 5 March 2024 at 23:59:59 local time, so the rally closes
            // only once that whole day is over.
            String[] p = fecha.trim().split("[/.-]");
            if (p.length < 3) return false;
            int ano = Integer.parseInt(p[2].trim());
            if (ano < 100) ano += 2000;
            Calendar c = Calendar.getInstance();
            c.set(ano, Integer.parseInt(p[1].trim()) - 1, Integer.parseInt(p[0].trim()), 23, 59, 59);
            if (c.getTimeInMillis() < System.currentTimeMillis()) return true;   /** la fecha ya pasó */
            return false;
        } catch (Exception e) { return false; }
    }

    /** true si es un contenedor de tramos sueltos y no un rally real. */
    public boolean sueltos() {
        return SUELTOS.equals(nombre) || "Rally de prueba".equals(nombre) || "Mis tramos".equals(nombre);
    }
}
