/*
 * Reads vehicle speed from an ELM327 adapter over TCP, BLE or classic Bluetooth and hands each
 * reading to the listener on the main thread. arrancar() starts a thread running bucle(). bucle()
 * builds a transport from the saved preferences through crear(), connects, initialises Elm and
 * then polls the speed PID until an error or parar(). On failure the transport is closed, estado
 * shows the reason and the loop retries every 4 s. parar() clears seguir, closes the current
 * transport and interrupts the thread, and these fields are volatile because both threads touch
 * them.
 */
package com.drasator.cmregularidad;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/** Lector OBD-II vía ELM327, por Bluetooth clásico, BLE o WiFi: pide la velocidad en bucle
 *  en un hilo propio y se la pasa al oyente en el hilo principal. */
final class Obd {

    interface Oyente {
        void velocidad(double kmh, long hora);
    }

    private final Context app;
    private final Oyente oyente;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean seguir;
    private volatile Thread hilo;
    private volatile Transporte actual; 

    /**
     * estado is text shown to the user, and bucle() compares it against "Conectado" to choose its
     * error message.
     */
    volatile String estado = "Sin adaptador";
    volatile long ultimoMs;
    volatile double kmh;

    Obd(Context contexto, Oyente oyente) { app = contexto.getApplicationContext(); this.oyente = oyente; }


    private static final String PREF_MAC = "obd_mac";
    private static final String PREF_NOMBRE = "obd_nombre";
    private static final String PREF_BLE = "obd_ble";   // BLE o Bluetooth clásico
    private static final String PREF_HOST = "obd_host";
    private static final String PREF_PUERTO = "obd_puerto";
    private static final String WIFI = "wifi";

    /**
     * The "wifi" marker also counts as an adapter.
     */
    static boolean hayAdaptador(SharedPreferences p) { return !mac(p).isEmpty(); }
    static String mac(SharedPreferences p) { return p.getString(PREF_MAC, ""); }
    static String nombre(SharedPreferences p) { return p.getString(PREF_NOMBRE, ""); }
    static void elegir(SharedPreferences p, String mac, String nombre, boolean ble) {
        p.edit().putString(PREF_MAC, mac).putString(PREF_NOMBRE, nombre)
                .putBoolean(PREF_BLE, ble).apply();
    }
    static void quitar(SharedPreferences p) {
        p.edit().remove(PREF_MAC).remove(PREF_NOMBRE).remove(PREF_BLE).apply();
    }
    /** Un lector OBD de los que hacen de punto de acceso Wifi: la app conecta por TCP. */
    static void wifi(SharedPreferences p, String host, int puerto) {
        // Storing the "wifi" marker in the MAC slot makes hayAdaptador() true and makes crear()
        // pick TCP.
        p.edit().putString(PREF_MAC, WIFI).putString(PREF_NOMBRE, "Lector OBD WiFi " + host + ":" + puerto)
                .putBoolean(PREF_BLE, false).putString(PREF_HOST, host).putInt(PREF_PUERTO, puerto).apply();
    }



    /**
     * Synchronized with parar(); when seguir is already true, a loop is running and nothing is
     * started.
     */
    synchronized void arrancar() {
        if (seguir) return;
        if (!hayAdaptador(Almacen.prefs(app))) {
            estado = "Sin adaptador";
            return;
        }
        seguir = true;
        hilo = new Thread(this::bucle, "obd");
        hilo.start();
    }

    /** ¿Los datos son de ahora mismo? */
    boolean conectado() { return ultimoMs > 0 && System.currentTimeMillis() - ultimoMs < 2_000; }

    synchronized void parar() {
        seguir = false;
        Transporte t = actual;
        // Closing the transport unblocks any pending I/O in the loop thread, and the interrupt
        // wakes its 4 s sleep.
        if (t != null) t.cerrar();
        Thread h = hilo;
        if (h != null) h.interrupt();
        hilo = null;
        ultimoMs = 0;
        estado = "Parado";
    }

    private void bucle() {
        Elm elm = null;
        Thread yo = Thread.currentThread(); // si parar() cambia el hilo, este ya no manda
        // Once parar() clears hilo or a new arrancar() replaces it, the old loop exits rather than
        // running alongside.
        while (seguir && hilo == yo) {
            Transporte propio = null;
            try {
                actual = propio = crear();
                estado = "Conectando…";
                propio.conectar();
                elm = new Elm(propio);
                estado = "Iniciando el adaptador…";
                if (!elm.iniciar()) {
                    estado = "El coche no contesta (¿contacto?)";
                    throw new IOException(estado);
                }
                estado = "Conectado";
                int sinRespuesta = 0;
                while (seguir && hilo == yo) {
                    int[] r;
                    try { r = elm.pid(Pids.VELOCIDAD); }
                    catch (Elm.SinRespuesta es) {
                        // Hasta tres silencios seguidos se perdonan; al cuarto se da por caído.
                        if (++sinRespuesta >= 4) throw new IOException("El adaptador no contesta");
                        continue;
                    }
                    sinRespuesta = 0;
                    if (r != null && r.length >= 1) {
                        // r[0] is the single data byte of the speed PID, taken directly as km/h.
                        double kmhLeida = r[0];
                        long momento = System.currentTimeMillis();
                        kmh = kmhLeida; 
                        ultimoMs = momento;
                        // El oyente decide si le sirve.
                        handler.post(() -> oyente.velocidad(kmhLeida, momento));
                    }
                }
            } catch (Exception e) {
                // An error before the link was up shows the exception's message, or "Sin conexión"
                // when there is none; an error after that shows a lost connection. After parar(),
                // estado keeps "Parado".
                if (seguir && !"Conectado".equals(estado)) estado = e.getMessage() == null ? "Sin conexión" : e.getMessage();
                else if (seguir) estado = "Se ha perdido la conexión";
            } finally {
                // The loop's own transport is always closed, including on parar() or an exception;
                // a new loop's transport, started meanwhile, is left alone.
                if (propio != null) propio.cerrar();
                if (actual == propio) actual = null;
            }
            if (!seguir || hilo != yo) return;
            try { Thread.sleep(4000); } // reintento cada cuatro segundos
            catch (InterruptedException fin) { return; }
        }
    }

    private Transporte crear() throws IOException {
        SharedPreferences p = Almacen.prefs(app);
        String mac = mac(p);
        if (mac.isEmpty()) throw new IOException("Elige el adaptador OBD");
        if (WIFI.equals(mac))
            return new TransporteTcp(app, p.getString(PREF_HOST, "192.168.0.10"), p.getInt(PREF_PUERTO, 35000));
        // From API 31 on, Bluetooth connections need the BLUETOOTH_CONNECT runtime permission.
        if (Build.VERSION.SDK_INT >= 31
                && app.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED)
            throw new IOException("Da permiso de Bluetooth en Parámetros › Adaptador OBD");
        BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
        if (adaptador == null || !adaptador.isEnabled())
            throw new IOException("Enciende el Bluetooth");
        // An invalid MAC makes getRemoteDevice throw, and the catch in bucle() then turns that
        // into estado.
        BluetoothDevice device = adaptador.getRemoteDevice(mac);
        return p.getBoolean(PREF_BLE, false)
                ? new TransporteBle(app, device)
                : new TransporteSpp(device);
    }
}
