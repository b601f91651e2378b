/*
 * Talks to a WiFi ELM327 reader over TCP. conectar() takes the phone's wifi network from Red,
 * registers it as the OBD network through Red.obdWifi (so the process keeps internet on cellular)
 * and binds the socket to it, because the reader's wifi has no internet and the process may be
 * bound elsewhere; with no wifi network the socket uses the default one. cerrar() may run from
 * another thread to unblock a pending read, and releases the OBD network only once.
 */
package com.drasator.cmregularidad;

import android.content.Context;
import android.net.Network;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/** Lector OBD WiFi (ELM327) por TCP, atado a la red wifi del lector. */
final class TransporteTcp implements Transporte {
    private final Context app;
    private final String host;
    private final int puerto;
    private volatile Socket socket;
    private volatile boolean redPuesta;   // se registró la red del OBD en Red
    private InputStream entrada;
    private OutputStream salida;

    TransporteTcp(Context app, String host, int puerto) {
        this.app = app; this.host = host; this.puerto = puerto;
    }

    @Override public void conectar() throws IOException {
        Socket s = new Socket();
        socket = s;
        Network wifi = Red.wifiActual(app);
        if (wifi != null) {
            // Sin esto el socket saldría por la red a la que esté atado el proceso (la móvil).
            Red.obdWifi(app, wifi);
            redPuesta = true;
            wifi.bindSocket(s);
        }
        s.connect(new InetSocketAddress(host, puerto), 5000);
        s.setTcpNoDelay(true);
        entrada = new BufferedInputStream(s.getInputStream());
        salida = s.getOutputStream();
    }

    @Override public void cerrar() {
        Socket s = socket;
        if (s != null) try { s.close(); } catch (IOException ignorado) {}
        // Solo una vez: Obd llama a cerrar() desde parar() y otra vez al salir del bucle.
        synchronized (this) {
            if (!redPuesta) return;
            redPuesta = false;
        }
        Red.obdWifi(app, null);
    }

    @Override public void vaciar() {
        try {
            while (entrada.available() > 0) entrada.read(new byte[entrada.available()]);
        } catch (IOException ignorado) {}
    }

    @Override public void escribir(String texto) throws IOException {
        salida.write(texto.getBytes(StandardCharsets.US_ASCII));
        salida.flush();
    }

    /** Texto hasta el '>' (sin él), o null si no llega en tiempoMs. */
    @Override public String leerHastaPrompt(int tiempoMs) throws IOException {
        StringBuilder r = new StringBuilder();
        long fin = System.currentTimeMillis() + tiempoMs;
        while (true) {
            long queda = fin - System.currentTimeMillis();
            if (queda <= 0) return null;
            socket.setSoTimeout((int) queda);
            int b;
            try { b = entrada.read(); }
            catch (SocketTimeoutException e) { return null; }
            if (b < 0) throw new IOException("El lector OBD cerró la conexión");
            if (b == '>') return r.toString();
            if (b != 0) r.append((char) b);   // algunos clones meten ceros
        }
    }
}
