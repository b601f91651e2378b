/*
 * The app's store of rallies and their stages, kept as one JSON array under "rallies" in the
 * app's SharedPreferences, with the index of the chosen rally under "rally" and of the chosen
 * stage under "tramo". The list always holds the container of loose stages (Rally.SUELTOS).
 */
package com.drasator.cmregularidad;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/** Rallies y tramos guardados en el móvil. */
final class Almacen {
    private Almacen() {}

    static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences("cmregularidad", Context.MODE_PRIVATE);
    }

    /** Todos los rallies; nunca vacía: siempre está el de los tramos sueltos. */
    static List<Rally> rallies(Context c) {
        List<Rally> l = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(prefs(c).getString("rallies", "[]"));
            for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i) != null) l.add(Rally.de(a.getJSONObject(i)));
        } catch (JSONException e) { l.clear(); }
        boolean hay = false;
        for (Rally r : l) hay |= r.sueltos();
        if (!hay) l.add(new Rally(Rally.SUELTOS));
        return l;
    }

    static void guardarRallies(Context c, List<Rally> l) {
        JSONArray a = new JSONArray();
        try { for (Rally r : l) a.put(r.json()); } catch (JSONException e) { return; }
        prefs(c).edit().putString("rallies", a.toString()).apply();
    }

    /** Índice guardado del rally elegido (puede quedar fuera de la lista). */
    static int rallyActualIdx(Context c) { return prefs(c).getInt("rally", 0); }

    private static int valido(int i, List<?> l) { return i >= 0 && i < l.size() ? i : 0; }

    static Rally rally(Context c) {
        List<Rally> l = rallies(c);
        return l.get(valido(rallyActualIdx(c), l));
    }

    /** Elige otro rally y su primer tramo. */
    static void elegirRally(Context c, int i) {
        prefs(c).edit().putInt("rally", i).putInt("tramo", 0).apply();
    }

    static void guardarRally(Context c, Rally r) {
        List<Rally> l = rallies(c);
        l.set(valido(rallyActualIdx(c), l), r);
        guardarRallies(c, l);
    }

    /** Índice del contenedor de tramos sueltos. */
    static int sueltos(Context c) {
        List<Rally> l = rallies(c);
        for (int i = 0; i < l.size(); i++) if (l.get(i).sueltos()) return i;
        return 0;
    }

    static List<Tramo> tramos(Context c) { return rally(c).tramos; }

    static int actual(Context c) { return prefs(c).getInt("tramo", 0); }

    /** Tramo en uso, o null si el rally no tiene ese tramo. */
    static Tramo tramoActual(Context c) {
        List<Tramo> t = tramos(c);
        int i = actual(c);
        return i >= 0 && i < t.size() ? t.get(i) : null;
    }

    static void elegir(Context c, int i) { prefs(c).edit().putInt("tramo", i).apply(); }

    /** Guarda la lista de tramos del rally elegido. */
    static void guardar(Context c, List<Tramo> tramos) {
        Rally r = rally(c);
        List<Tramo> copia = new ArrayList<>(tramos);
        r.tramos.clear();
        r.tramos.addAll(copia);
        guardarRally(c, r);
    }
}
