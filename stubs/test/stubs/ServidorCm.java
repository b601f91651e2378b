/*
 * Stand-in of the CM API server (the real one cannot be had here). It listens on 127.0.0.1 only
 * and answers POST <base>app_api.php, whose JSON body names the action in "a", from its own
 * in-memory team, account and rallies, the way Cuenta.llamar's callers read the replies. Paid
 * features stay locked: OBD is pago true, activa false unless a test sets it paid. Reading a
 * document (leer_documento) is the real server's own reading, not rebuilt: it answers what
 * lectura() was given, else no stages.
 * JDK only, so it also runs alone:
 *
 *     java stubs/test/stubs/ServidorCm.java 8080
 *
 * and the app is pointed at it with -Dcm.servidor=http://127.0.0.1:8080/CManager/AreaPrivada/
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Servidor CM de prueba: un equipo, una cuenta y sus rallies en memoria. */
public final class ServidorCm implements AutoCloseable {
    /** La contraseña con la que empieza la cuenta. */
    public static final String CLAVE = "clave1234";

    private static final SecureRandom AZAR = new SecureRandom();
    private static final String SIGNOS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final HttpServer http;
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, Object> cuenta = new LinkedHashMap<>();
    private final List<Object> vinculaciones = new ArrayList<>();
    private final String llave = codigo(8);
    private String clave = CLAVE;
    private String version = "1.0.5";
    private String notas = "";
    private String minima;
    private String equipoActual;
    private boolean pagado;
    private volatile boolean sinRed;
    private Object rallies = new ArrayList<>();
    private Object lectura;
    private String pendienteTipo;
    private String pendienteValor;
    private String codigo;
    private String accion;
    private Map<String, Object> cuerpo;

    private ServidorCm(int puerto) throws IOException {
        cuenta.put("nombre", "Ana");
        cuenta.put("apellidos", "García");
        cuenta.put("direccion", "Calle Mayor 1");
        cuenta.put("cp", "28001");
        cuenta.put("poblacion", "Madrid");
        cuenta.put("provincia", "Madrid");
        cuenta.put("telefono", "600000000");
        cuenta.put("telefono_verificado", true);
        cuenta.put("email", "ana@example.com");
        cuenta.put("email_verificado", true);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        http.createContext("/", this::atender);
        http.start();
    }

    public static ServidorCm arrancar(int puerto) throws IOException {
        return new ServidorCm(puerto);
    }

    public static void main(String[] args) throws IOException {
        ServidorCm s = arrancar(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Servidor CM en " + s.base() + " · código de vinculación " + s.llave());
    }

    public int puerto() { return http.getAddress().getPort(); }

    /** Lo que la app toma como WEB (propiedad "cm.servidor"). */
    public String base() { return "http://127.0.0.1:" + puerto() + "/CManager/AreaPrivada/"; }

    /** El código de vinculación que da el jefe de equipo. */
    public String llave() { return llave; }

    /** El último código mandado por SMS o email. */
    public synchronized String ultimoCodigo() { return codigo; }

    public synchronized String ultimaAccion() { return accion; }

    public synchronized Map<String, Object> ultimoCuerpo() { return cuerpo; }

    public synchronized void nuevaVersion(String v, String n) { version = v; notas = n; }

    /** Versión mínima que se exige (null: ninguna). */
    public synchronized void exigirVersion(String v) { minima = v; }

    /** El usuario ya está en otro equipo: vincular pide confirmación. */
    public synchronized void otroEquipo(String nombre) { equipoActual = nombre; }

    public synchronized void pagado(boolean p) { pagado = p; }

    /** Los rallies del equipo (texto JSON de una lista) que da anota_rallies. */
    public synchronized void rallies(String json) { rallies = new Lector(json).valor(); }

    /** La lectura (texto JSON) que da leer_documento. */
    public synchronized void lectura(String json) { lectura = json == null ? null : new Lector(json).valor(); }

    /** Mientras vale true corta cada conexión sin responder, como una red caída. */
    public void sinRed(boolean s) { sinRed = s; }

    @Override
    public void close() { http.stop(0); }

    public void cerrar() { close(); }

    private void atender(HttpExchange x) throws IOException {
        String ruta = x.getRequestURI().getPath();
        if (sinRed) {
            x.close();
            return;
        }
        if (ruta.endsWith(".apk")) {
            enviar(x, 200, "application/vnd.android.package-archive", "PK paquete de prueba".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, Object> r = new LinkedHashMap<>();
        int code;
        if (!ruta.endsWith("app_api.php") || !x.getRequestMethod().equals("POST")) {
            code = 404;
            r.put("ok", false);
            r.put("error", "No encontrado");
        } else {
            Map<String, Object> b;
            try {
                Object v = new Lector(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).valor();
                b = v instanceof Map ? mapa(v) : new LinkedHashMap<>();
            } catch (RuntimeException e) {
                b = new LinkedHashMap<>();
            }
            String auth = x.getRequestHeaders().getFirst("Authorization");
            if (!b.containsKey("token") && auth != null && auth.startsWith("Bearer ")) b.put("token", auth.substring(7));
            synchronized (this) {
                code = responder(b, r);
            }
        }
        enviar(x, code, "application/json; charset=utf-8", escribir(r).getBytes(StandardCharsets.UTF_8));
    }

    private int responder(Map<String, Object> b, Map<String, Object> r) {
        accion = texto(b.get("a"));
        cuerpo = b;
        r.put("ok", true);
        boolean antigua = minima != null && comparar(texto(b.get("version")), minima) < 0;
        if (antigua) {
            // The lock stays in every reply; only version_app still answers, so the app can update.
            r.put("actualizar", true);
            r.put("version_obligatoria", minima);
        }
        if (accion.equals("version_app")) {
            r.put("version", version);
            r.put("notas", notas);
            r.put("url", base() + "cmregularidad.apk");
            return 200;
        }
        if (antigua) {
            r.put("ok", false);
            r.put("error", "Actualiza la app a la versión " + minima + ".");
            return 426;
        }
        if (accion.equals("vincular")) return vincular(b, r);
        if (!tokens.contains(texto(b.get("token")))) {
            r.put("ok", false);
            r.put("error", "La sesión ha caducado. Vuelve a vincular la app.");
            return 401;
        }
        switch (accion) {
            case "cuenta":
                r.put("cuenta", cuenta);
                r.put("vinculaciones", vinculaciones);
                r.put("provincias", List.of("Barcelona", "Madrid", "Sevilla", "Valencia", "Zaragoza"));
                return 200;
            case "cuenta_guardar":
                for (String k : new String[] {"nombre", "apellidos", "direccion", "cp", "poblacion", "provincia"})
                    if (b.containsKey(k)) cuenta.put(k, texto(b.get(k)));
                r.put("cuenta", cuenta);
                r.put("usuario", usuario());
                return 200;
            case "contacto_cambiar":
                pendienteTipo = texto(b.get("tipo"));
                pendienteValor = texto(b.get("valor"));
                codigo = String.valueOf(100000 + AZAR.nextInt(900000));
                r.put("envio", "enviado");
                return 200;
            case "contacto_codigo":
                if (codigo == null || !codigo.equals(texto(b.get("codigo"))) || !texto(b.get("tipo")).equals(pendienteTipo)) {
                    r.put("ok", false);
                    r.put("error", "El código no es correcto.");
                    return 200;
                }
                cuenta.put(pendienteTipo, pendienteValor);
                cuenta.put(pendienteTipo + "_verificado", true);
                codigo = null;
                r.put("cuenta", cuenta);
                return 200;
            case "clave_cambiar":
                if (!clave.equals(texto(b.get("actual")))) {
                    r.put("ok", false);
                    r.put("error", "La contraseña actual no es correcta.");
                    return 200;
                }
                clave = texto(b.get("nueva"));
                return 200;
            case "desvincular":
                vinculaciones.removeIf(v -> texto(mapa(v).get("miembro_id")).equals(texto(b.get("miembro_id"))));
                r.put("vinculaciones", vinculaciones);
                if (vinculaciones.isEmpty()) r.put("equipo", null);
                return 200;
            case "anota_rallies":
                r.put("rallies", rallies);
                return 200;
            case "leer_documento":
                if (lectura != null) {
                    r.putAll(mapa(lectura));
                } else {
                    r.put("tramos", new ArrayList<>());
                }
                return 200;
            default:
                r.put("ok", false);
                r.put("error", "Acción desconocida");
                return 404;
        }
    }

    private int vincular(Map<String, Object> b, Map<String, Object> r) {
        if (!llave.equals(texto(b.get("llave")))) {
            r.put("ok", false);
            r.put("error", "El código no es válido o ha caducado.");
            return 200;
        }
        if (equipoActual != null && !Boolean.TRUE.equals(b.get("confirmar"))) {
            r.put("ok", false);
            r.put("confirmar", true);
            r.put("equipo_actual", equipoActual);
            return 200;
        }
        equipoActual = null;
        String token = codigo(32);
        tokens.add(token);
        Map<String, Object> equipo = new LinkedHashMap<>();
        equipo.put("id", 1);
        equipo.put("nombre", "Escudería Prueba");
        Map<String, Object> coche = new LinkedHashMap<>();
        coche.put("id", 7);
        coche.put("nombre", "Coche 7");
        Map<String, Object> vinculada = new LinkedHashMap<>();
        vinculada.put("miembro_id", 11);
        vinculada.put("equipo", equipo.get("nombre"));
        vinculada.put("rol", "Copiloto");
        vinculada.put("coche", coche.get("nombre"));
        vinculada.put("activa", true);
        vinculaciones.clear();
        vinculaciones.add(vinculada);
        Map<String, Object> obd = new LinkedHashMap<>();
        obd.put("pago", true);
        obd.put("activa", pagado);
        r.put("token", token);
        r.put("usuario", usuario());
        r.put("equipo", equipo);
        r.put("vehiculos", List.of(coche));
        r.put("vinculada", vinculada);
        r.put("obd", obd);
        return 200;
    }

    /** La cuenta tal como la ve la sesión de la app. */
    private Map<String, Object> usuario() {
        Map<String, Object> usuario = new LinkedHashMap<>();
        usuario.put("id", 1);
        usuario.put("nombre", cuenta.get("nombre"));
        usuario.put("email", cuenta.get("email"));
        return usuario;
    }

    private static void enviar(HttpExchange x, int code, String tipo, byte[] datos) throws IOException {
        x.getResponseHeaders().set("Content-Type", tipo);
        x.sendResponseHeaders(code, datos.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(datos);
        }
    }

    private static String codigo(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append(SIGNOS.charAt(AZAR.nextInt(SIGNOS.length())));
        return s.toString();
    }

    /** Compara versiones de números con puntos ("1.0.10" > "1.0.9"). */
    private static int comparar(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(numero(x, i), numero(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    private static int numero(String[] p, int i) {
        try {
            return i < p.length ? Integer.parseInt(p[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String texto(Object o) {
        if (o instanceof Double && (Double) o == Math.rint((Double) o)) return String.valueOf(((Double) o).longValue());
        return o == null ? "" : String.valueOf(o);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> mapa(Object o) {
        return (Map<String, Object>) o;
    }

    private static String escribir(Object o) {
        StringBuilder s = new StringBuilder();
        escribir(o, s);
        return s.toString();
    }

    private static void escribir(Object o, StringBuilder s) {
        if (o instanceof Map) {
            s.append('{');
            boolean primero = true;
            for (Map.Entry<String, Object> e : mapa(o).entrySet()) {
                if (!primero) s.append(',');
                primero = false;
                escribir(e.getKey(), s);
                s.append(':');
                escribir(e.getValue(), s);
            }
            s.append('}');
        } else if (o instanceof List) {
            s.append('[');
            for (int i = 0; i < ((List<?>) o).size(); i++) {
                if (i > 0) s.append(',');
                escribir(((List<?>) o).get(i), s);
            }
            s.append(']');
        } else if (o instanceof String) {
            s.append('"');
            for (char c : ((String) o).toCharArray()) {
                if (c == '"' || c == '\\') s.append('\\').append(c);
                else if (c < 0x20) s.append(String.format("\\u%04x", (int) c));
                else s.append(c);
            }
            s.append('"');
        } else if (o instanceof Double) {
            s.append(texto(o));
        } else {
            s.append(o);
        }
    }

    /** Lector JSON mínimo: objetos, listas, textos, números, true, false y null. */
    private static final class Lector {
        private final String t;
        private int i;

        Lector(String t) { this.t = t; }

        Object valor() {
            blancos();
            char c = t.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                blancos();
                if (t.charAt(i) == '}') { i++; return m; }
                do {
                    blancos();
                    String k = (String) valor();
                    blancos();
                    esperar(':');
                    m.put(k, valor());
                    blancos();
                } while (t.charAt(i++) == ',');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                blancos();
                if (t.charAt(i) == ']') { i++; return l; }
                do {
                    l.add(valor());
                    blancos();
                } while (t.charAt(i++) == ',');
                return l;
            }
            if (c == '"') {
                StringBuilder s = new StringBuilder();
                i++;
                while ((c = t.charAt(i++)) != '"') {
                    if (c == '\\') {
                        c = t.charAt(i++);
                        if (c == 'u') { c = (char) Integer.parseInt(t.substring(i, i + 4), 16); i += 4; }
                        else if (c == 'n') c = '\n';
                        else if (c == 't') c = '\t';
                        else if (c == 'r') c = '\r';
                        else if (c == 'b') c = '\b';
                        else if (c == 'f') c = '\f';
                    }
                    s.append(c);
                }
                return s.toString();
            }
            for (String p : new String[] {"true", "false", "null"})
                if (t.startsWith(p, i)) { i += p.length(); return p.equals("null") ? null : Boolean.valueOf(p); }
            int desde = i;
            while (i < t.length() && "+-0123456789.eE".indexOf(t.charAt(i)) >= 0) i++;
            return Double.valueOf(t.substring(desde, i));
        }

        private void esperar(char c) {
            if (t.charAt(i++) != c) throw new IllegalArgumentException("JSON no válido");
        }

        private void blancos() {
            while (i < t.length() && Character.isWhitespace(t.charAt(i))) i++;
        }
    }
}
