/*
 * The mandatory-version lock. Cuenta.llamar stores the minimum version that the server demands
 * under "version_obligatoria" in Almacen.prefs (HTTP 426 or "actualizar"); while this app's
 * version is below it the app is blocked. pantalla replaces the screen with the notice, and
 * comprobar asks the server again, dropping the stored minimum once a reply no longer demands it.
 */
package com.drasator.cmregularidad;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import org.json.JSONObject;

/** Versión mínima exigida por CM: bloquea la app hasta actualizar. */
final class VersionObligatoria {

    private VersionObligatoria() {}

    /** La versión de la app es menor que la mínima guardada. */
    static boolean bloqueada(Context c) {
        String minima = Almacen.prefs(c).getString("version_obligatoria", "");
        return !minima.isEmpty() && comparar(BuildConfig.VERSION_NAME, minima) < 0;
    }

    /** Compara versiones "1.0.5" número a número. */
    static int comparar(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(numero(x, i), numero(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    private static int numero(String[] p, int i) {
        try { return i < p.length ? Integer.parseInt(p[i].replaceAll("[^0-9]", "")) : 0; }
        catch (NumberFormatException e) { return 0; }
    }

    /** Pantalla de aviso en lugar de la actividad. */
    static void pantalla(Activity a) {
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        col.setBackgroundColor(Hoja.FONDO);
        int p = Hoja.dp(a, 24);
        col.setPadding(p, p, p, p);
        col.addView(Hoja.texto(a, "Actualiza CM Regularidad", 22, Hoja.TINTA, true));
        col.addView(Hoja.texto(a, "CM exige la versión " + Almacen.prefs(a).getString("version_obligatoria", "")
                + " o posterior (tienes la " + BuildConfig.VERSION_NAME + "). La app no se puede usar"
                + " hasta instalarla.", 16, Hoja.TENUE, false));
        Button b = new Button(a);
        b.setText("Actualizar");
        b.setOnClickListener(v -> Actualizador.comprobar(a, true, () -> {
            if (Actualizador.hayNueva(a)) Actualizador.descargar(a);
            else Dialogos.aviso(a, "No se ha podido comprobar: revisa la conexión a internet");
        }));
        col.addView(b);
        a.setContentView(col);
    }

    /** Vuelve a preguntar a CM (red, fuera del hilo principal); true si sigue bloqueada. */
    static boolean comprobar(Context c) {
        JSONObject r = Cuenta.llamar(c, "version_app", null, false);
        if (r.optBoolean("ok") && !r.optBoolean("actualizar") && r.optInt("_http") != 426)
            Almacen.prefs(c).edit().remove("version_obligatoria").apply();
        return bloqueada(c);
    }
}
