/*
 * Stand-in for the official time servers that RelojOficial asks by SNTP: a UDP server on
 * 127.0.0.1 of this machine that answers each client request (mode 3) as a stratum 1 server
 * (mode 4) with this machine's clock moved by a settable offset, in 64-bit NTP timestamps.
 * RelojOficial sends to port 123, so the stand-in listens there (root or a low
 * ip_unprivileged_port_start is needed). Uses only the JDK:
 *
 *     java stubs/test/stubs/ServidorHora.java 123
 *
 * and the app asks it with -Dcm.hora=127.0.0.1. Tests start it in-process with arrancar(123).
 */
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** Servidor SNTP simulado con un reloj que va adelantado lo que se le diga. */
public final class ServidorHora implements AutoCloseable {
    private static final long DESDE_1900 = 2208988800L;
    private final DatagramSocket socket;
    private volatile long adelantoMs;

    private ServidorHora(DatagramSocket socket) { this.socket = socket; }

    public static ServidorHora arrancar(int puerto) throws IOException {
        ServidorHora s = new ServidorHora(new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto)));
        Thread t = new Thread(s::atender, "hora-" + puerto);
        t.setDaemon(true);
        t.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        arrancar(args.length > 0 ? Integer.parseInt(args[0]) : 123);
        System.out.println("Servidor de hora en 127.0.0.1:" + (args.length > 0 ? args[0] : "123"));
    }

    /** Cuánto va adelantado (o atrasado, si es negativo) este reloj respecto al de la máquina. */
    public void adelanto(long ms) { adelantoMs = ms; }

    @Override public void close() { socket.close(); }

    private void atender() {
        byte[] b = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(b, 48);
                socket.receive(p);
                long recibido = System.currentTimeMillis() + adelantoMs;
                if (p.getLength() < 48 || (b[0] & 0x07) != 3) continue;
                byte[] r = new byte[48];
                r[0] = 0x1C;   // LI 0, versión 3, modo 4 (servidor)
                r[1] = 1;      // estrato 1
                System.arraycopy(b, 40, r, 24, 8);   // la hora de envío del cliente, como origen
                escribir(r, 16, recibido);
                escribir(r, 32, recibido);
                escribir(r, 40, System.currentTimeMillis() + adelantoMs);
                socket.send(new DatagramPacket(r, 48, p.getSocketAddress()));
            } catch (IOException e) {
                if (socket.isClosed()) return;
            }
        }
    }

    private static void escribir(byte[] b, int o, long ms) {
        long seg = ms / 1000 + DESDE_1900, frac = ((ms % 1000) << 32) / 1000;
        for (int i = 3; i >= 0; i--) { b[o + i] = (byte) seg; seg >>= 8; }
        for (int i = 7; i >= 4; i--) { b[o + i] = (byte) frac; frac >>= 8; }
    }
}
