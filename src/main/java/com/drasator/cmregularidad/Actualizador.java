/*
 * App updates from CM. comprobar asks the server ("version_app") for the newest version, its notes
 * and the package address, and keeps them in Almacen.prefs; automatic checks are made at most
 * every six hours, manual ones always. descargar saves the package where ApkProvider serves it
 * and instalar hands it to the package installer. "Ahora no" postpones the offer of that version.
 */
package com.drasator.cmregularidad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/** Busca, descarga e instala versiones nuevas de la app. */
final class Actualizador {

    /** La última comprobación tuvo respuesta de CM. */
    static volatile boolean ultimaOk;

    private Actualizador() {}

    private static SharedPreferences prefs(Context c) { return Almacen.prefs(c); }

    static String version(Context c) { return prefs(c).getString("act_version", ""); }

    static String notas(Context c) { return prefs(c).getString("act_notas", ""); }

    /** CM tiene una versión mayor que la instalada. */
    static boolean hayNueva(Context c) {
        return !version(c).isEmpty() && VersionObligatoria.comparar(version(c), BuildConfig.VERSION_NAME) > 0;
    }

    static boolean aplazada(Context c) { return version(c).equals(prefs(c).getString("act_aplazada", "")); }

    static void aplazar(Context c) { prefs(c).edit().putString("act_aplazada", version(c)).apply(); }

    /** Pregunta a CM en un hilo aparte y luego ejecuta fin en el hilo principal. */
    static void comprobar(Activity a, boolean manual, Runnable fin) {
        if (!manual && System.currentTimeMillis() - prefs(a).getLong("act_cuando", 0) < 6 * 3600_000L) {
            a.runOnUiThread(fin);
            return;
        }
        new Thread(() -> {
            JSONObject r = Cuenta.llamar(a, "version_app", null, false);
            ultimaOk = r.optBoolean("ok") && !r.optString("version").isEmpty();
            if (ultimaOk) prefs(a).edit().putString("act_version", r.optString("version"))
                    .putString("act_notas", r.optString("notas")).putString("act_url", r.optString("url"))
                    .putLong("act_cuando", System.currentTimeMillis()).apply();
            a.runOnUiThread(fin);
        }, "actualizar").start();
    }

    /** Descarga el APK donde lo sirve ApkProvider y lo instala. */
    static void descargar(Activity a) {
        Carga.en(a).mostrar("Descargando la versión " + version(a) + "…", "No cierres la app");
        new Thread(() -> {
            File f = ApkProvider.fichero(a), tmp = new File(f.getPath() + ".part");
            boolean ok = false;
            try {
                f.getParentFile().mkdirs();
                HttpURLConnection conexion = Red.abrirInternet(prefs(a).getString("act_url", ""));
                conexion.setConnectTimeout(15000);
                conexion.setReadTimeout(30000);
                try (InputStream in = conexion.getInputStream(); OutputStream o = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) o.write(buf, 0, n);
                }
                conexion.disconnect();
                ok = tmp.renameTo(f);
                if (ok) prefs(a).edit().putString("act_descargada", version(a)).apply();
            } catch (Exception e) {
                tmp.delete();
            }
            boolean bien = ok;
            a.runOnUiThread(() -> {
                Carga.en(a).quitar();
                if (bien) instalar(a);
                else Dialogos.aviso(a, "No se ha podido descargar la actualización");
            });
        }, "descargar").start();
    }

    /** Hay un APK nuevo descargado esperando a instalarse. */
    static boolean pendiente(Context c) {
        return hayNueva(c) && version(c).equals(prefs(c).getString("act_descargada", ""))
                && ApkProvider.fichero(c).exists();
    }

    /** Abre el instalador de paquetes con el APK descargado. */
    static void instalar(Activity a) {
        try {
            a.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(ApkProvider.uri(a), "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            Dialogos.aviso(a, "No se ha podido abrir el instalador");
        }
    }
}
