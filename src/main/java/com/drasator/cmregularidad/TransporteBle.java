/*
 * Talks to a Bluetooth Low Energy ELM327 through GATT. conectar() connects, discovers services
 * and takes the first service that has both a writable and a notifying characteristic (FFE0/FFE1,
 * FFF0/FFF1/FFF2 and the like), then turns notifications on through the CCCD and waits until that
 * is confirmed. escribir() sends in 20-byte pieces, one GATT write at a time. Notified bytes pile
 * up in recibido until leerHastaPrompt finds the '>' prompt. The GATT callbacks run on a binder
 * thread, so every shared field is guarded by cerrojo; cerrar() wakes anyone waiting there.
 */
package com.drasator.cmregularidad;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/** ELM327 por Bluetooth de bajo consumo (GATT): escribe en una característica y lee por
 *  notificaciones de otra. */
@SuppressWarnings("deprecation")
final class TransporteBle implements Transporte {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    private static final int TROZO = 20;   // lo que cabe en una escritura con el MTU por defecto

    private final Context app;
    private final BluetoothDevice device;
    private final Object cerrojo = new Object();
    // Todo lo de abajo se toca con cerrojo tomado.
    private final StringBuilder recibido = new StringBuilder();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic escritura;
    private boolean listo, escribiendo;
    private String fallo;   // por qué se cayó el enlace, o null

    TransporteBle(Context app, BluetoothDevice device) { this.app = app; this.device = device; }

    @Override public void conectar() throws IOException {
        BluetoothGatt g = device.connectGatt(app, false, callback, BluetoothDevice.TRANSPORT_LE);
        if (g == null) throw new IOException("No se pudo abrir el Bluetooth");
        synchronized (cerrojo) {
            if (fallo == null) gatt = g;
            esperar(15_000, () -> listo);
            if (gatt == null) { g.close(); throw new IOException(fallo); }
            if (!listo) throw new IOException(fallo != null ? fallo : "El adaptador BLE no contesta");
        }
    }

    @Override public void cerrar() {
        BluetoothGatt g;
        synchronized (cerrojo) {
            if (fallo == null) fallo = "Cerrado";
            g = gatt;
            gatt = null;
            cerrojo.notifyAll();
        }
        if (g != null) { g.disconnect(); g.close(); }
    }

    @Override public void vaciar() {
        synchronized (cerrojo) { recibido.setLength(0); }
    }

    @Override public void escribir(String texto) throws IOException {
        byte[] todo = texto.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < todo.length; i += TROZO) {
            byte[] trozo = Arrays.copyOfRange(todo, i, Math.min(todo.length, i + TROZO));
            synchronized (cerrojo) {
                if (fallo != null) throw new IOException(fallo);
                BluetoothGattCharacteristic c = escritura;
                int tipo = (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                        ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                        : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
                boolean ok;
                escribiendo = true;
                if (Build.VERSION.SDK_INT >= 33) {
                    ok = gatt.writeCharacteristic(c, trozo, tipo) == BluetoothStatusCodes.SUCCESS;
                } else {
                    c.setWriteType(tipo);
                    c.setValue(trozo);
                    ok = gatt.writeCharacteristic(c);
                }
                // Android admite una sola operación GATT a la vez: se espera a su confirmación.
                if (!ok || !esperar(2000, () -> !escribiendo)) {
                    escribiendo = false;
                    throw new IOException(fallo != null ? fallo : "El adaptador BLE no acepta datos");
                }
            }
        }
    }

    /** Texto hasta el '>' (sin él), o null si no llega en tiempoMs. */
    @Override public String leerHastaPrompt(int tiempoMs) throws IOException {
        synchronized (cerrojo) {
            if (!esperar(tiempoMs, () -> recibido.indexOf(">") >= 0)) {
                if (fallo != null) throw new IOException(fallo);
                return null;
            }
            int fin = recibido.indexOf(">");
            String r = recibido.substring(0, fin);
            recibido.delete(0, fin + 1);
            return r;
        }
    }

    private interface Condicion { boolean vale(); }

    /** Espera con cerrojo tomado hasta que se cumpla, se caiga el enlace o pase el tiempo. */
    private boolean esperar(long ms, Condicion c) throws IOException {
        long fin = System.currentTimeMillis() + ms;
        while (!c.vale()) {
            long queda = fin - System.currentTimeMillis();
            if (fallo != null || queda <= 0) return false;
            try { cerrojo.wait(queda); }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrumpido");
            }
        }
        return true;
    }

    private void caido(String porque) {
        synchronized (cerrojo) {
            if (fallo == null) fallo = porque;
            cerrojo.notifyAll();
        }
    }

    private void llega(byte[] v) {
        if (v == null) return;
        synchronized (cerrojo) {
            for (byte b : v) if (b != 0) recibido.append((char) (b & 0xFF));   // algunos clones meten ceros
            cerrojo.notifyAll();
        }
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override public void onConnectionStateChange(BluetoothGatt g, int estado, int nuevo) {
            if (nuevo == BluetoothProfile.STATE_CONNECTED) {
                if (!g.discoverServices()) caido("No se pudieron leer los servicios BLE");
            } else if (nuevo == BluetoothProfile.STATE_DISCONNECTED) {
                caido("Bluetooth desconectado");
            }
        }

        @Override public void onServicesDiscovered(BluetoothGatt g, int estado) {
            BluetoothGattCharacteristic escribe = null, avisa = null;
            // El primer servicio que tenga una característica para escribir y otra que notifique.
            for (BluetoothGattService s : g.getServices()) {
                escribe = null; avisa = null;
                for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                    int p = c.getProperties();
                    if (escribe == null && (p & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) escribe = c;
                    if (avisa == null && (p & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                            | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) avisa = c;
                }
                if (escribe != null && avisa != null) break;
            }
            if (escribe == null || avisa == null) { caido("El adaptador BLE no tiene puerto serie"); return; }
            synchronized (cerrojo) { escritura = escribe; }
            g.setCharacteristicNotification(avisa, true);
            BluetoothGattDescriptor d = avisa.getDescriptor(CCCD);
            if (d == null) { preparado(); return; }   // hay módulos que notifican sin CCCD
            byte[] valor = (avisa.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                    ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
            boolean ok;
            if (Build.VERSION.SDK_INT >= 33) {
                ok = g.writeDescriptor(d, valor) == BluetoothStatusCodes.SUCCESS;
            } else {
                d.setValue(valor);
                ok = g.writeDescriptor(d);
            }
            if (!ok) caido("No se pudieron activar los avisos BLE");
        }

        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int estado) {
            if (estado == BluetoothGatt.GATT_SUCCESS) preparado();
            else caido("No se pudieron activar los avisos BLE");
        }

        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int estado) {
            synchronized (cerrojo) {
                if (estado != BluetoothGatt.GATT_SUCCESS && fallo == null) fallo = "El adaptador BLE rechazó el envío";
                escribiendo = false;
                cerrojo.notifyAll();
            }
        }

        // Desde API 33 llega la primera con el valor; antes, la segunda con el valor en c.
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v) {
            llega(v);
        }

        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            llega(c.getValue());
        }
    };

    private void preparado() {
        synchronized (cerrojo) { listo = true; cerrojo.notifyAll(); }
    }
}
