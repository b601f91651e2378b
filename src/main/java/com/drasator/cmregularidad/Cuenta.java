/*
 * Keeps the session and team data in one private preferences file and is the single way into the
 * remote API. llamar() builds a JSON POST from the caller's data plus action, device id, token and
 * chosen vehicle. It parses the JSON reply even on HTTP errors and stores side effects such as the
 * minimum version and remote deactivation. Callers pass replies to guardar(), which stores only
 * the keys present. Stored JSON is parsed again on every read, so returned objects are new each
 * call and editing them never changes storage. llamar() does blocking network I/O.
 */
package com.drasator.cmregularidad;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Identidad, token, equipo, vehículos y llamadas a la API de CM.
 */
final class Cuenta {

    /** Área privada web; también es el enlace por defecto para crear equipo.
     * La propiedad del sistema "cm.servidor" la cambia (p. ej. por el servidor de pruebas de stubs/). */
    static final String WEB = System.getProperty("cm.servidor", "https://servidor.example/CManager/AreaPrivada/");

    /** Dirección de la API. */
    static final String API = WEB + "app_api.php";

    private Cuenta() {
    }

    /**
     * The application context gives every caller the same file without holding on to an activity.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences("cmregularidad_cuenta", Context.MODE_PRIVATE);
    }

    public static boolean dentro(Context c) {
        // A session exists only while a non-empty token is stored; salirLocal() clears it.
        return !token(c).isEmpty();
    }

    /**
     * Returns null for a missing, empty or malformed value, and for the literal "null" that
     * guardar() stores when a reply key holds no object.
     */
    private static JSONObject objeto(String raw) {
        try {
            return raw == null || raw.isEmpty() || raw.equals("null") ? null : new JSONObject(raw);
        } catch (Exception e) {
            return null;
        }
    }

    public static JSONObject usuario(Context c) {
        return objeto(prefs(c).getString("usuario", ""));
    }

    public static String token(Context c) {
        return prefs(c).getString("token", "");
    }

    public static String nombre(Context c) {
        JSONObject u = usuario(c);
        return u == null ? "" : u.optString("nombre");
    }

    public static JSONObject equipo(Context c) {
        return objeto(prefs(c).getString("equipo", ""));
    }

    /** El usuario es administrador (jefe) del equipo. */
    public static boolean esJefe(Context c) {
        JSONObject e = equipo(c);
        // Without a stored team, or without the admin flag, the user is not treated as chief.
        return e != null && e.optBoolean("admin");
    }

    /** La función de pago (OBD) está bloqueada para esta cuenta. */
    public static boolean bloqueada(Context c) {
        return prefs(c).getBoolean("obd_bloqueada", false);
    }

    public static void bloqueada(Context c, boolean sim) {
        prefs(c).edit().putBoolean("obd_bloqueada", sim).apply();
    }

    /** Vehículos del equipo guardados en local. */
    public static JSONArray vehiculos(Context c) {
        try {
            // A malformed stored array reads as empty instead of throwing.
            return new JSONArray(prefs(c).getString("vehiculos", "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    public static JSONObject vehiculo(Context c, int id) {
        JSONArray v = vehiculos(c);
        for (int i = 0; i < v.length(); i++) {
            JSONObject o = v.optJSONObject(i);
            // optInt gives 0 for a missing id, so an entry without one matches a lookup for id 0.
            if (o != null && o.optInt("id") == id) return o;
        }
        return null;
    }

    /** Añade o sustituye (por id) un vehículo en la copia local. */
    public static void ponerVehiculo(Context c, JSONObject vehiculo) {
        if (vehiculo == null) return;
        JSONArray actuales = vehiculos(c);
        JSONArray resultado = new JSONArray();
        boolean reemplazado = false;
        for (int i = 0; i < actuales.length(); i++) {
            JSONObject actual = actuales.optJSONObject(i);
            // Every entry with the same id is replaced in place and the order is kept; a vehicle
            // with a new id is added at the end.
            if (actual != null && actual.optInt("id") == vehiculo.optInt("id")) {
                resultado.put(vehiculo);
                reemplazado = true;
            } else {
                resultado.put(actual);
            }
        }
        if (!reemplazado) resultado.put(vehiculo);
        // apply() writes in the background; later reads in this process already see the new value.
        prefs(c).edit().putString("vehiculos", resultado.toString()).apply();
    }

    /** Vehículo guardado con ese bastidor (VIN). */
    public static JSONObject vehiculoDeVin(Context c, String bastidor) {
        if (bastidor == null || bastidor.isEmpty()) return null;
        JSONArray vehiculos = vehiculos(c);
        for (int i = 0; i < vehiculos.length(); i++) {
            JSONObject vehiculo = vehiculos.optJSONObject(i);
            // Matching ignores case, so a VIN read in lower case still finds the stored vehicle.
            if (vehiculo != null && bastidor.equalsIgnoreCase(vehiculo.optString("bastidor"))) return vehiculo;
        }
        return null;
    }

    /** Coche elegido (se envía como vehiculo_id). 0 = todavía sin elegir */
    public static int coche(Context c) {
        // 0 means no car chosen; llamar() only sends vehiculo_id when this is above 0.
        return prefs(c).getInt("coche", 0);
    }

    public static void coche(Context c, int id) {
        // Choosing a car also records that the question was asked.
        prefs(c).edit().putInt("coche", id).putBoolean("coche_preguntado", true).apply();
    }

    /** Si ya se ha preguntado el coche, aunque la respuesta fuera "No" */
    public static boolean cochePreguntado(Context c) {
        return prefs(c).getBoolean("coche_preguntado", false);
    }

    public static void cochePreguntado(Context c, boolean v) {
        prefs(c).edit().putBoolean("coche_preguntado", v).apply();
    }

    // Desactivado: el jefe de equipo retiró este dispositivo.
    public static boolean desactivado(Context c) {
        return prefs(c).getBoolean("desactivado", false);
    }

    public static String desactivadoTexto(Context c) {
        // The stored text is whatever error string came with the deactivating reply.
        return prefs(c).getString("desactivado_txt",
                "El jefe de equipo ha desactivado este dispositivo en CM Manager.");
    }

    /** Enlace para crear equipo; por defecto, el área privada web. */
    public static String crearEquipo(Context c) {
        return prefs(c).getString("crear_equipo", WEB);
    }

    /** Identificador del teléfono: fabricante, modelo y ANDROID_ID. */
    public static String dispositivo(Context c) {
        // ANDROID_ID may come back null; trim then drops the trailing space left after the
        // separator.
        String id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        return (Build.MANUFACTURER + " " + Build.MODEL + " · " + (id == null ? "" : id)).trim();
    }

    /** Guarda usuario, equipo y vehículos. */
    public static void guardar(Context c, JSONObject r) {
        // Keys missing from the reply keep their stored values; an empty token never overwrites
        // the saved one.
        SharedPreferences.Editor e = prefs(c).edit();
        if (r.has("token") && !r.optString("token").isEmpty()) e.putString("token", r.optString("token"));
        if (r.has("usuario")) e.putString("usuario", String.valueOf(r.optJSONObject("usuario")));
        // A null team is stored as an empty string, which equipo() reads as null.
        if (r.has("equipo")) e.putString("equipo", r.isNull("equipo") ? "" : String.valueOf(r.optJSONObject("equipo")));
        if (r.has("vehiculos")) e.putString("vehiculos", String.valueOf(r.optJSONArray("vehiculos")));
        if (r.has("crear_equipo") && !r.optString("crear_equipo").isEmpty())
            e.putString("crear_equipo", r.optString("crear_equipo"));
        JSONObject o = r.optJSONObject("obd");
        // A lock needs pago true and activa false; activa counts as true when absent, so
        // {"pago":true} alone leaves the feature unlocked.
        if (o != null)
            e.putBoolean("obd_bloqueada", o.optBoolean("pago") && !o.optBoolean("activa", true));
        e.apply();
    }

    /** Cierra la sesión solo en local. */
    public static void salirLocal(Context c) {
        // Clears everything, including the chosen car, the asked flag and the deactivation state.
        prefs(c).edit().clear().apply();
    }

    /** Llamada a la API con la acción, el dispositivo y, si hay sesión, el token. */
    public static JSONObject llamar(Context c, String accion, JSONObject datos, boolean conSesion) {
        try {
            // A copy made through its text leaves the caller's object untouched by the fields
            // added below.
            JSONObject cuerpo = datos == null ? new JSONObject() : new JSONObject(datos.toString());
            cuerpo.put("a", accion);
            cuerpo.put("dispositivo", dispositivo(c));
            // With a session, the token goes both in the body and in the Authorization header.
            if (conSesion && dentro(c)) cuerpo.put("token", token(c));
            cuerpo.put("version", "1.0.5");
            cuerpo.put("app", "regularidad");
            cuerpo.put("version_regularidad", "1.0.5");
            if (conSesion && coche(c) > 0) cuerpo.put("vehiculo_id", coche(c));

            HttpURLConnection conexion = Red.abrirInternet(API);
            // Connecting may take up to 15 s and each read up to 30 s before an exception leads to
            // the offline reply.
            conexion.setConnectTimeout(15000);
            conexion.setReadTimeout(30000);
            conexion.setRequestMethod("POST");
            conexion.setDoOutput(true);
            conexion.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (conSesion && dentro(c)) conexion.setRequestProperty("Authorization", "Bearer " + token(c));
            // Closing the stream finishes the request body before the response code is read.
            try (OutputStream o = conexion.getOutputStream()) {
                o.write(cuerpo.toString().getBytes(StandardCharsets.UTF_8));
            }

            int code = conexion.getResponseCode();
            // Codes of 400 and above are read from the error stream so the server's JSON error is
            // still parsed; a null stream gives an empty body, which then counts as not JSON.
            InputStream in = code >= 400 ? conexion.getErrorStream() : conexion.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                in.close();
            }
            JSONObject r;
            try {
                // Anything that does not parse becomes an ok=false reply that names the HTTP code.
                r = new JSONObject(out.toString("UTF-8"));
            } catch (Exception e) {
                // La respuesta no es JSON
                r = new JSONObject().put("ok", false)
                        .put("error", "Respuesta no válida de CM (HTTP " + code + ")");
            }
            // Callers can see the HTTP status in _http, whatever the body said.
            r.put("_http", code);
            // 426 o "actualizar": guarda la versión mínima y devuelve igualmente la respuesta
            if (code == 426 || r.optBoolean("actualizar")) {
                // The minimum version is stored only when the reply carries a non-empty one; the
                // reply is returned unchanged.
                String minima = r.optString("version_obligatoria", "").trim();
                if (!minima.isEmpty())
                    Almacen.prefs(c).edit().putString("version_obligatoria", minima).apply();
            }
            conexion.disconnect();

            // Desactivación remota del dispositivo
            if (r.optBoolean("desactivado")) {
                // The deactivation stays stored until any later reply with ok true.
                prefs(c).edit().putBoolean("desactivado", true)
                        .putString("desactivado_txt", r.optString("error")).apply();
            } else if (r.optBoolean("ok") && desactivado(c)) {
                // Una respuesta correcta quita la desactivación guardada
                prefs(c).edit().remove("desactivado").remove("desactivado_txt").apply();
            }
            // A 429 without a server message gets a wait hint, so callers always have text to
            // show.
            if (code == 429 && r.optString("error").isEmpty())
                r.put("error", "Demasiados intentos. Espera unos minutos.");
            return r;
        } catch (Exception e) {
            // Sin red o error de conexión
            try {
                // _red lets callers tell a network failure apart from an error returned by the
                // server.
                return new JSONObject().put("ok", false)
                        .put("error", "Sin conexión con CM. Revisa los datos móviles o el WiFi.")
                        .put("_red", true);
            } catch (Exception ignorar) {
                return new JSONObject();
            }
        }
    }

    /**
     * Marca por el VIN: se decide por los 3 primeros caracteres (el fabricante).
     */
    public static String marcaDeVin(String vin) {
        // Only the first three characters, upper-cased, are looked up; short or unknown prefixes
        // give "".
        if (vin == null || vin.length() < 3) return "";
        String marca = WMI.get(vin.substring(0, 3).toUpperCase());
        return marca == null ? "" : marca;
    }

    /** El VIN tiene 17 caracteres válidos (sin I, O ni Q). */
    public static boolean vinValido(String vin) {
        // Exactly 17 digits or upper-case letters other than I, O and Q; lower case is rejected.
        return vin != null && vin.matches("[A-HJ-NPR-Z0-9]{17}");
    }

    /**
     * Filled once by the static block below and only read afterwards.
     */
    private static final Map<String, String> WMI = new HashMap<>();

    static {
        // Prefijo WMI y marca, por parejas
        String[] parejas = {
                "VF1", "Renault", "VF2", "Renault", "VF6", "Renault", "VF3", "Peugeot", "VR3", "Peugeot",
                "VF7", "Citroën", "VR7", "Citroën", "VSS", "Seat", "VSK", "Nissan", "VSE", "Suzuki",
                "VSX", "Opel", "UU1", "Dacia", "TMB", "Škoda", "WVW", "Volkswagen", "WV1", "Volkswagen",
                "WV2", "Volkswagen", "WVG", "Volkswagen", "WAU", "Audi", "WUA", "Audi", "WBA", "BMW",
                "WBS", "BMW", "WBY", "BMW", "WMW", "Mini", "WDB", "Mercedes-Benz", "WDD", "Mercedes-Benz",
                "W1K", "Mercedes-Benz", "WP0", "Porsche", "WP1", "Porsche", "W0L", "Opel", "W0V", "Opel",
                "WF0", "Ford", "WME", "Smart", "ZFA", "Fiat", "ZAR", "Alfa Romeo", "ZLA", "Lancia",
                "ZFF", "Ferrari", "ZHW", "Lamborghini", "ZAM", "Maserati", "ZCF", "Abarth", "SAJ", "Jaguar",
                "SAL", "Land Rover", "SCC", "Lotus", "SB1", "Toyota", "SJN", "Nissan", "SHH", "Honda",
                "SHS", "Honda", "JHM", "Honda", "JHL", "Honda", "JMZ", "Mazda", "JM1", "Mazda",
                "JN1", "Nissan", "JN8", "Nissan", "JT2", "Toyota", "JTD", "Toyota", "JTE", "Toyota",
                "JTN", "Toyota", "VNK", "Toyota", "NMT", "Toyota", "JF1", "Subaru", "JF2", "Subaru",
                "JMB", "Mitsubishi", "JMY", "Mitsubishi", "JSA", "Suzuki", "JS2", "Suzuki", "TSM", "Suzuki",
                "KMH", "Hyundai", "TMA", "Hyundai", "NLH", "Hyundai", "KNA", "Kia", "KNE", "Kia",
                "U5Y", "Kia", "YV1", "Volvo", "YS3", "Saab", "VF9", "Bugatti", "SCF", "Aston Martin",
                "SFZ", "McLaren", "TRU", "Audi", "VWV", "Volkswagen", "LSG", "MG", "SDB", "MG"
        };
        // Reads the array as prefix–brand pairs; if a prefix appears twice, the later pair wins.
        for (int i = 0; i < parejas.length; i += 2) WMI.put(parejas[i], parejas[i + 1]);
    }
}
