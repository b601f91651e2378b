/*
 * Measures the local clock's offset from time servers with SNTP over UDP. sincronizar walks the
 * server list, preguntar performs one exchange and turns its four timestamps into an offset and a
 * round-trip delay, and escribir and leer convert Unix milliseconds to and from 64-bit NTP
 * timestamps. Results go into shared static fields read by reciente and other callers.
 */
package com.drasator.cmregularidad;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/** Cliente SNTP mínimo por UDP (puerto 123): mide el desfase del reloj local respecto a
 * servidores de hora. */
final class RelojOficial {
    // La propiedad "cm.hora" (servidores separados por comas) los cambia, p. ej. por el de stubs/.
    static final String[] SERVIDORES = System.getProperty("cm.hora", "hora.roa.es,minuto.roa.es,hora.rediris.es,es.pool.ntp.org,time.google.com").split(",");
    static volatile long desfaseMs = 0, medidoEn = 0, errorMs = 0;
    static volatile String servidor = "";

    public RelojOficial() {}

    /** true si hay una medida de las últimas 6 h. */
    public static boolean reciente() { return medidoEn > 0 && SystemClock.elapsedRealtime() - medidoEn < 6 * 3600_000L; }

    /**
     * Offset in seconds between the NTP epoch and the Unix epoch.
     */
    private static final long DESDE_1900 = 2208988800L;
    private static void escribir(byte[] b, int o, long unixMs) {
        long seg = unixMs / 1000 + DESDE_1900;
        // The fraction is milliseconds scaled to units of 1/2^32 s, both halves big-endian; e.g.
        // unixMs 1500 writes seconds 1 + DESDE_1900 and fraction 2^31. Adding 2^31 before the
        // shift in leer rounds back to the nearest millisecond.
        long frac = ((unixMs % 1000) << 32) / 1000;
        for (int i = 3; i >= 0; i--) { b[o + i] = (byte) (seg & 0xFF); seg >>= 8; }
        for (int i = 7; i >= 4; i--) { b[o + i] = (byte) (frac & 0xFF); frac >>= 8; }
    }
    private static long leer(byte[] b, int o) {
        long seg = 0, frac = 0;
        for (int i = 0; i < 4; i++) seg = (seg << 8) | (b[o + i] & 0xFF);
        for (int i = 4; i < 8; i++) frac = (frac << 8) | (b[o + i] & 0xFF);
        return (seg - DESDE_1900) * 1000 + ((frac * 1000 + 0x80000000L) >>> 32);
    }

    /** Una pregunta: {desfase, retardo de ida y vuelta} o null. */
    private static long[] preguntar(String host) {
        try (DatagramSocket s = new DatagramSocket()) {
            s.setSoTimeout(1500);
            InetAddress ip = InetAddress.getByName(host);
            byte[] out = new byte[48]; out[0] = 0x1B;   /** LI=0, VN=3, Mode=3 (cliente) */
            long t1 = System.currentTimeMillis(), m1 = SystemClock.elapsedRealtimeNanos();
            escribir(out, 40, t1);
            s.send(new DatagramPacket(out, 48, ip, 123));
            DatagramPacket p = new DatagramPacket(new byte[48], 48);
            s.receive(p);
            // Arrival time comes from the monotonic clock, so a wall-clock change during the
            // exchange cannot distort it.
            long t4 = t1 + (SystemClock.elapsedRealtimeNanos() - m1) / 1_000_000;
            byte[] b = p.getData();
            if ((b[0] & 0x07) != 4) return null;          /** mode 4 = servidor */
            if ((b[1] & 0xFF) == 0) return null;            /** stratum 0 */
            long t2 = leer(b, 32), t3 = leer(b, 40);
            // E.g. t1 1000, t2 1100, t3 1102, t4 1010 give an offset of (100 + 92) / 2 = 96 ms and
            // a delay of 10 − 2 = 8 ms; a negative delay is stored as 0.
            long desfase = ((t2 - t1) + (t3 - t4)) / 2;
            long retardo = (t4 - t1) - (t3 - t2);
            return new long[] { desfase, retardo < 0 ? 0 : retardo };
        } catch (Exception e) { return null; }           /** sin red / servidor mudo -> probar el siguiente */
    }

    /** Mejor de 4 muestras de cada servidor (gana el menor retardo). true si hay medida. */
    public static boolean sincronizar() {
        // Servers are tried in order and the first one with any valid sample wins. Each query can
        // wait 1500 ms, so this call blocks.
        for (String host : SERVIDORES) {
            long mejorR = Long.MAX_VALUE, mejorD = 0;
            for (int i = 0; i < 4; i++) {
                long[] r = preguntar(host);
                if (r != null && r[1] < mejorR) { mejorR = r[1]; mejorD = r[0]; }
            }
            if (mejorR != Long.MAX_VALUE) {
                // errorMs is half the best round trip; medidoEn uses elapsed realtime, so reciente
                // is unaffected by wall-clock changes.
                desfaseMs = mejorD; errorMs = mejorR / 2; servidor = host;
                medidoEn = SystemClock.elapsedRealtime();
                return true;
            }
        }
        return false;
    }
}
