/*
 * Tests the settings screen of the main activity against the Elm327 WiFi reader stub. The test
 * marks the server as paid and logs in. It then clears any stored OBD reader and grants the
 * Bluetooth connect permission. Through Parámetros it picks the WiFi reader at the stub's local
 * address and waits for the Medidor to connect. Finally it switches the distance source to GPS
 * only.
 */
package com.drasator.cmregularidad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Elm327;
import stubs.ServidorCm;

@RunWith(RobolectricTestRunner.class)
public class ParametrosTest {

    /** En Parámetros se elige el lector OBD WiFi por su dirección (y conecta) y con qué se miden los metros. */
    @Test
    public void eligeElLectorWifiYLaFuenteDeLosMetros() throws Exception {
        ServidorCm cm = Pantalla.cm();
        cm.pagado(true);
        Pantalla.entrar();
        Application app = RuntimeEnvironment.getApplication();
        Elm327 elm = Pantalla.elm();
        // Starts with no saved reader, so the connection can only come from the choice made below.
        Obd.quitar(Almacen.prefs(app));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        Medidor med = Medidor.de(m);
        try {
            Tocar.pulsar(m, "Parámetros");
            Tocar.pulsar(m, "Adaptador OBD");
            Tocar.elegir("Lector OBD WiFi…");
            Tocar.escribir(m, 0, "127.0.0.1:" + elm.puerto());
            Tocar.pulsar(m, "Aceptar");
            // Connecting runs in the background, so the test waits rather than asserting right
            // away.
            Pantalla.esperar(med::obdConectado);
            assertTrue(Pantalla.textos(m).contains("Lector OBD WiFi 127.0.0.1:" + elm.puerto()));

            Tocar.pulsar(m, "Medir los metros con");
            Tocar.elegir("Solo GPS");
            // Choosing "Solo GPS" stores source number 1 in the Medidor.
            assertEquals(1, med.fuente);
            assertTrue(Pantalla.textos(m).contains("Solo GPS"));
        } finally {
            // Undone in finally so that, even after a failed assertion, the server stays unpaid
            // and no reader keeps running.
            cm.pagado(false);
            med.obd.parar();
        }
    }
}
