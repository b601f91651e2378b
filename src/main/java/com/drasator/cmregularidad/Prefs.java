/*
 * Reads and writes the app's settings in one private SharedPreferences file, always opened through
 * the application context. The file holds send settings, the chosen OBD adapter, an active flag
 * and free-form values. Writes go through apply, so they are queued rather than confirmed. The
 * adapter entry doubles as a mode switch: it holds a device identifier, or the literal "wifi" when
 * a WiFi reader with a host and port was chosen.
 */
package com.drasator.cmregularidad;

import android.content.Context;
import android.content.SharedPreferences;

/** Preferencias de la app. */
final class Prefs {

    private Prefs() {}

    static final String URL_POR_DEFECTO = "https://servidor.example/obd_api.php";

    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences("cmobd", Context.MODE_PRIVATE);
    }

    public static int envio(Context c) {
        // Defaults to 5 when unset; any stored value below 1, which ajustes can write, reads back
        // as 1.
        return Math.max(1, sp(c).getInt("envio_s", 5));
    }

    /** Uso del GPS del teléfono (encendido por defecto). */
    public static boolean gps(Context c) { return sp(c).getBoolean("gps", true); }

    /** Envío automático (apagado por defecto). */
    public static boolean autoEnviar(Context c) { return sp(c).getBoolean("auto", false); }

    public static String url(Context c) {
        String guardada = sp(c).getString("url", URL_POR_DEFECTO);
        // Una URL con el formato antiguo ("api.php?a=obd") vuelve a la predeterminada.
        if (guardada.contains("api.php?a=obd")) return URL_POR_DEFECTO;
        return guardada;
    }

    public static String token(Context c) {
        return sp(c).getString("token", "");
    }

    /**
     * Token de envío: el de la cuenta vinculada si lo hay; si no, el tecleado en ajustes.
     */
    public static String tokenEnvio(Context c) {
        String cuenta = Cuenta.token(c);
        // Falls back to the typed token only when Cuenta.token returns an empty string; a
        // non-empty account token always wins.
        return cuenta.isEmpty() ? token(c) : cuenta;
    }

    public static void ajustes(Context c, int envio, String url, String token, boolean auto, boolean gps) {
        // All five settings go in one edit, so they are applied together.
        sp(c).edit().putInt("envio_s", envio).putString("url", url)
                .putString("token", token)
                .putBoolean("auto", auto).putBoolean("gps", gps).apply();
    }

    public static void adaptador(Context c, String mac, String nombre, boolean ble) {
        sp(c).edit().putString("adaptador", mac).putString("adaptador_nombre", nombre)
                .putBoolean("adaptador_ble", ble).apply();
    }

    public static String adaptador(Context c) {
        return sp(c).getString("adaptador", "");
    }

    /** Nombre amigable del adaptador, no el identificador Bluetooth o WiFi. */
    public static String adaptadorNombre(Context c) {
        String nombre = sp(c).getString("adaptador_nombre", "");
        // Only the returned label changes; the stored name keeps the original text.
        return nombre.replace("ELM327 WiFi", "Lector OBD WiFi");
    }

    public static boolean adaptadorBle(Context c) {
        return sp(c).getBoolean("adaptador_ble", false);
    }

    // --- Lector OBD por WiFi ---

    public static boolean adaptadorWifi(Context c) {
        // Any later call to adaptador(c, mac, nombre, ble) overwrites the marker and turns WiFi
        // mode off.
        return "wifi".equals(adaptador(c));
    }

    public static void wifi(Context c, String host, int puerto) {
        // Replaces any Bluetooth choice: writes the marker and a name built from host and port,
        // and clears the BLE flag.
        sp(c).edit().putString("adaptador", "wifi")
                .putString("adaptador_nombre", "Lector OBD WiFi " + host + ":" + puerto)
                .putBoolean("adaptador_ble", false)
                .putString("wifi_host", host).putInt("wifi_puerto", puerto).apply();
    }

    public static String wifiHost(Context c) {
        // These defaults apply until wifi() has stored a host and port.
        return sp(c).getString("wifi_host", "192.168.0.10");
    }

    public static int wifiPuerto(Context c) {
        return sp(c).getInt("wifi_puerto", 35000);
    }

    public static void activo(Context c, boolean activo) {
        sp(c).edit().putBoolean("activo", activo).apply();
    }

    public static boolean activo(Context c) {
        return sp(c).getBoolean("activo", false);
    }

    // Valores sueltos por clave
    public static void ponTxt(Context c, String clave, String valor) {
        // Generic keys share the file with the named settings above, so a clave such as "url" or
        // "activo" would overwrite them.
        sp(c).edit().putString(clave, valor).apply();
    }

    public static String txt(Context c, String clave, String def) {
        return sp(c).getString(clave, def);
    }

    public static void ponNum(Context c, String clave, int valor) {
        sp(c).edit().putInt(clave, valor).apply();
    }

    public static int num(Context c, String clave, int def) {
        return sp(c).getInt(clave, def);
    }
}
