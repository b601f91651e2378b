/*
 * Stand-in for an ELM327 OBD-II WiFi adapter: a TCP server on 127.0.0.1 of this machine that
 * speaks the ELM327 command language to a simulated car on ISO 15765-4 CAN (11 bit, 500 kb/s).
 * The car drives a 60 s loop (stopped, accelerates to 90 km/h, cruises, brakes), has two stored
 * trouble codes (P0133, P0420) and a VIN. The adapter keeps its settings across TCP connections,
 * as the chip does; only ATZ, ATWS and ATD reset them. Replies follow the chip: echo when on,
 * CR line ends (CR LF with ATL1), "OK", "?", "NO DATA", "SEARCHING..." before the first request
 * after an automatic protocol, CAN multi-frame "0:" lines, and the '>' prompt. Uses only the JDK:
 *
 *     java stubs/test/stubs/Elm327.java 35000      (0 = any free port)
 *
 * Tests start it in-process with Elm327.arrancar(0) and read the port with puerto().
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** Adaptador ELM327 WiFi simulado, con un coche simulado detrás. */
public final class Elm327 implements AutoCloseable {

    /** VIN del coche simulado. */
    public static final String VIN = "VSSZZZ6JZ9R056423";
    private static final String VERSION = "ELM327 v1.5";
    private static final String[] PROTOCOLOS = {"", "SAE J1850 PWM", "SAE J1850 VPW", "ISO 9141-2",
            "ISO 14230-4 (KWP 5BAUD)", "ISO 14230-4 (KWP FAST)", "ISO 15765-4 (CAN 11/500)",
            "ISO 15765-4 (CAN 29/500)", "ISO 15765-4 (CAN 11/250)", "ISO 15765-4 (CAN 29/250)",
            "SAE J1939 (CAN 29/250)", "USER1 (CAN 11/125)", "USER2 (CAN 11/50)"};
    private static final int PROTOCOLO_COCHE = 6;
    /** PIDs de modo 01 que contesta el coche. */
    private static final Set<Integer> PIDS = Set.of(0x00, 0x01, 0x04, 0x05, 0x0C, 0x0D, 0x11, 0x1F, 0x20, 0x21);

    private final ServerSocket servidor;
    private final List<Socket> clientes = new CopyOnWriteArrayList<>();
    private final long inicio = System.nanoTime();

    // Estado del chip y del coche; se toca con this tomado.
    private boolean eco, saltoLinea, espacios, cabeceras;
    private int protocolo;            // 0 = automático; se guarda como en el chip (sobrevive a ATZ)
    private boolean encontrado;       // la búsqueda automática ya dio con el protocolo
    private String ultimo = "";       // una línea vacía repite el último comando
    private boolean contacto = true;
    private int velocidadFija = -1;
    private final List<String> averias = new ArrayList<>(List.of("P0133", "P0420"));

    private Elm327(ServerSocket servidor) {
        this.servidor = servidor;
        porDefecto();
    }

    /** Arranca el adaptador en 127.0.0.1:puerto (0 = uno libre) y atiende en hilos propios. */
    public static Elm327 arrancar(int puerto) throws IOException {
        Elm327 e = new Elm327(new ServerSocket(puerto, 4, InetAddress.getLoopbackAddress()));
        Thread t = new Thread(e::aceptar, "elm327-" + e.puerto());
        t.setDaemon(true);
        t.start();
        return e;
    }

    public int puerto() { return servidor.getLocalPort(); }

    /** Deja de escuchar y corta las conexiones abiertas. */
    public void cerrar() {
        try { servidor.close(); } catch (IOException ignorado) {}
        for (Socket s : clientes) try { s.close(); } catch (IOException ignorado) {}
    }

    @Override public void close() { cerrar(); }

    /** Velocidad que el coche da ahora mismo en el PID 0D, en km/h. */
    public synchronized int velocidad() {
        if (velocidadFija >= 0) return velocidadFija;
        return (int) Math.round(Math.max(0, Math.min(255, recorrido(segundos()))));
    }

    /** Fija la velocidad del coche; con un valor negativo vuelve al recorrido simulado. */
    public synchronized void fijarVelocidad(int kmh) { velocidadFija = Math.min(kmh, 255); }

    /** Da o quita el contacto: sin él, la ECU no contesta (el adaptador sigue vivo). */
    public synchronized void contacto(boolean puesto) { contacto = puesto; }

    /** Averías guardadas ahora (el modo 04 las borra). */
    public synchronized List<String> averias() { return new ArrayList<>(averias); }

    public static void main(String[] args) throws Exception {
        Elm327 e = arrancar(args.length > 0 ? Integer.parseInt(args[0]) : 35000);
        System.out.println("ELM327 simulado en 127.0.0.1:" + e.puerto());
        Thread.currentThread().join();
    }

    // ---- conexión ----

    private void aceptar() {
        while (!servidor.isClosed()) {
            try {
                Socket s = servidor.accept();
                clientes.add(s);
                Thread t = new Thread(() -> atender(s), "elm327-cliente");
                t.setDaemon(true);
                t.start();
            } catch (IOException fin) { return; }
        }
    }

    private void atender(Socket s) {
        try (s) {
            s.setTcpNoDelay(true);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            StringBuilder linea = new StringBuilder();
            int b;
            while ((b = in.read()) >= 0) {
                if (b == '\r') {
                    String r = responder(linea.toString());
                    linea.setLength(0);
                    out.write(r.getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                } else if (b >= 0x20 && linea.length() < 128) {
                    linea.append((char) b);   // el chip ignora LF y otros de control
                }
            }
        } catch (IOException cortada) {
            // el cliente se fue o se cerró el adaptador
        } finally {
            clientes.remove(s);
        }
    }

    // ---- el chip ----

    /** Todo lo que sale por una línea recibida: eco, respuesta, línea en blanco y prompt. */
    synchronized String responder(String recibido) {
        StringBuilder r = new StringBuilder();
        if (eco) r.append(recibido).append(saltoLinea ? "\r\n" : "\r");
        String orden = recibido.replace(" ", "").toUpperCase();
        if (orden.isEmpty()) orden = ultimo;
        if (!orden.isEmpty()) {
            ultimo = orden;
            List<String> lineas = ejecutar(orden);
            // ATL se aplica ya a su propia respuesta.
            String fin = saltoLinea ? "\r\n" : "\r";
            for (String l : lineas) r.append(l).append(fin);
            r.append(fin);
        }
        return r.append('>').toString();
    }

    private void porDefecto() {
        eco = true; saltoLinea = false; espacios = true; cabeceras = false;
        encontrado = false;
    }

    private List<String> ejecutar(String orden) {
        if (orden.startsWith("AT")) return List.of(at(orden.substring(2)));
        if (!orden.matches("[0-9A-F]+") || orden.length() < 2) return List.of("?");
        // Un dígito suelto al final es el número de respuestas que se esperan (ELM ≥ 1.3).
        if (orden.length() % 2 == 1) orden = orden.substring(0, orden.length() - 1);
        if (orden.length() > 14) return List.of("?");
        return obd(bytes(orden));
    }

    private String[] at(String a) {
        switch (a) {
            case "Z": porDefecto(); return new String[]{"", "", VERSION};
            case "WS": porDefecto(); return new String[]{"", VERSION};
            case "D": porDefecto(); return ok();
            case "I": return new String[]{VERSION};
            case "@1": return new String[]{"OBDII to RS232 Interpreter"};
            case "E0": eco = false; return ok();
            case "E1": eco = true; return ok();
            case "L0": saltoLinea = false; return ok();
            case "L1": saltoLinea = true; return ok();
            case "S0": espacios = false; return ok();
            case "S1": espacios = true; return ok();
            case "H0": cabeceras = false; return ok();
            case "H1": cabeceras = true; return ok();
            case "AT0": case "AT1": case "AT2": return ok();
            case "LP": return ok();
            case "PC": encontrado = false; return ok();
            case "RV": return new String[]{contacto ? "14.2V" : "12.4V"};
            case "DP":
                if (protocolo != 0) return new String[]{PROTOCOLOS[protocolo]};
                return new String[]{encontrado ? "AUTO, " + PROTOCOLOS[PROTOCOLO_COCHE] : "AUTO"};
            case "DPN":
                if (protocolo != 0) return new String[]{Integer.toHexString(protocolo).toUpperCase()};
                return new String[]{"A" + (encontrado ? PROTOCOLO_COCHE : 0)};
            default:
                // ATST hh; ATSP h / ATSP Ah (se guarda) y ATTP h / ATTP Ah (no).
                if (a.matches("ST[0-9A-F]{2}")) return ok();
                if (a.matches("(SP|TP)A?[0-9A-C]")) {
                    int p = Integer.parseInt(a.substring(a.length() - 1), 16);
                    protocolo = a.length() == 4 ? 0 : p;   // "SPA6": automático, probando antes el 6
                    encontrado = false;
                    return ok();
                }
                return new String[]{"?"};
        }
    }

    private static String[] ok() { return new String[]{"OK"}; }

    /** Manda la petición al bus y da las líneas que verá el cliente. */
    private List<String> obd(int[] peticion) {
        List<String> r = new ArrayList<>();
        int p = protocolo;
        if (p == 0) {
            if (!encontrado) r.add("SEARCHING...");
            if (!contacto) { r.add(encontrado ? "NO DATA" : "UNABLE TO CONNECT"); return r; }
            encontrado = true;
            p = PROTOCOLO_COCHE;
        }
        if (p != PROTOCOLO_COCHE) {
            r.add(p <= 2 ? "NO DATA" : p <= 5 ? "BUS INIT: ...ERROR" : "CAN ERROR");
            return r;
        }
        int[] respuesta = contacto ? ecu(peticion) : null;
        if (respuesta == null) r.add("NO DATA");
        else r.addAll(tramas(respuesta));
        return r;
    }

    /** Tramas CAN de la ECU 7E8 tal como las enseña el chip (con CAF: sin PCI ni relleno si
     *  no hay cabeceras). */
    private List<String> tramas(int[] datos) {
        List<String> r = new ArrayList<>();
        String sep = espacios ? " " : "";
        if (datos.length <= 7) {
            r.add((cabeceras ? "7E8" + sep + hex(new int[]{datos.length}, sep) : "") + hex(datos, sep));
            return r;
        }
        // Primera trama con 6 bytes y las consecutivas con 7, numeradas 1…F, 0…
        if (!cabeceras) r.add(String.format("%03X", datos.length));
        for (int i = 0, n = 0; i < datos.length; n++) {
            int cuantos = n == 0 ? 6 : 7;
            int[] trozo = java.util.Arrays.copyOfRange(datos, i, Math.min(datos.length, i + cuantos));
            i += cuantos;
            if (cabeceras) {
                int[] pci = n == 0 ? new int[]{0x10 | (datos.length >> 8), datos.length & 0xFF}
                                   : new int[]{0x20 | (n & 0xF)};
                r.add("7E8" + sep + hex(pci, sep) + hex(trozo, sep));
            } else {
                r.add(Integer.toHexString(n & 0xF).toUpperCase() + ":" + sep + hex(trozo, sep));
            }
        }
        return r;
    }

    private static String hex(int[] b, String sep) {
        StringBuilder s = new StringBuilder();
        for (int x : b) s.append(String.format("%02X", x)).append(sep);
        return s.toString();
    }

    private static int[] bytes(String h) {
        int[] b = new int[h.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    // ---- el coche ----

    /** Respuesta de la ECU (servicio + 0x40 y datos), o null si calla. */
    private int[] ecu(int[] q) {
        int modo = q[0];
        List<Integer> r = new ArrayList<>();
        r.add(modo + 0x40);
        switch (modo) {
            case 0x01:
                if (q.length < 2) return new int[]{0x7F, modo, 0x13};
                for (int i = 1; i < q.length; i++) {
                    int[] d = pid(q[i]);
                    if (d == null) continue;
                    r.add(q[i]);
                    for (int x : d) r.add(x);
                }
                if (r.size() == 1) return null;
                break;
            case 0x03:
                r.add(averias.size());
                for (String a : averias) {
                    int primero = "PCBU".indexOf(a.charAt(0)) << 2 | (a.charAt(1) - '0');
                    r.add(primero << 4 | Character.digit(a.charAt(2), 16));
                    r.add(Integer.parseInt(a.substring(3), 16));
                }
                break;
            case 0x04:
                averias.clear();
                break;
            case 0x07:
                r.add(0);
                break;
            case 0x09:
                if (q.length != 2) return new int[]{0x7F, modo, 0x13};
                r.add(q[1]);
                if (q[1] == 0x00) { r.add(0x40); r.add(0); r.add(0); r.add(0); }   // solo el 02
                else if (q[1] == 0x02) { r.add(1); for (char c : VIN.toCharArray()) r.add((int) c); }
                else return null;
                break;
            default:
                return new int[]{0x7F, modo, 0x11};   // servicio no soportado
        }
        return r.stream().mapToInt(Integer::intValue).toArray();
    }

    /** Datos de un PID de modo 01, o null si el coche no lo tiene. */
    private int[] pid(int pid) {
        if (!PIDS.contains(pid)) return null;
        double t = segundos();
        int kmh = velocidad();
        boolean acelera = velocidadFija < 0 && t % 60 >= 3 && t % 60 < 15;
        switch (pid) {
            case 0x00: case 0x20: {
                long mascara = 0;
                for (int i = 1; i <= 32; i++) if (PIDS.contains(pid + i)) mascara |= 1L << (32 - i);
                return new int[]{(int) (mascara >> 24) & 0xFF, (int) (mascara >> 16) & 0xFF,
                        (int) (mascara >> 8) & 0xFF, (int) mascara & 0xFF};
            }
            case 0x01: return new int[]{(averias.isEmpty() ? 0 : 0x80) | averias.size(), 0x07, 0x65, 0x00};
            case 0x04: return new int[]{acelera ? 180 : kmh > 0 ? 70 : 50};        // carga, A·100/255 %
            case 0x05: return new int[]{90 + 40};                                   // 90 °C
            case 0x0C: {
                int rpm4 = (kmh == 0 ? 820 : 1200 + kmh * 22) * 4;
                return new int[]{rpm4 >> 8, rpm4 & 0xFF};
            }
            case 0x0D: return new int[]{kmh};
            case 0x11: return new int[]{acelera ? 150 : kmh > 0 ? 60 : 38};         // mariposa
            case 0x1F: { int s = (int) Math.min(t, 65535); return new int[]{s >> 8, s & 0xFF}; }
            case 0x21: return averias.isEmpty() ? new int[]{0, 0} : new int[]{0, 37};  // km con MIL
            default: return null;
        }
    }

    private double segundos() { return (System.nanoTime() - inicio) / 1e9; }

    /** Recorrido de 60 s: parado 3 s, acelera 12 s hasta 90, va a 90 ± 3 durante 30 s, frena
     *  12 s y vuelve a parar. */
    private static double recorrido(double t) {
        double c = t % 60;
        if (c < 3) return 0;
        if (c < 15) return 90 * (c - 3) / 12;
        if (c < 45) return 90 + 3 * Math.sin((c - 15) * Math.PI / 10);
        if (c < 57) return 90 * (57 - c) / 12;
        return 0;
    }
}
