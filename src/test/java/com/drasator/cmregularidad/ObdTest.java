package com.drasator.cmregularidad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.Elm327;

@RunWith(RobolectricTestRunner.class)
public class ObdTest {

    /** Con el lector WiFi elegido, la app conecta al arrancar y mide la distancia con la velocidad del OBD. */
    @Test
    public void midePorObdConElLectorWifi() throws Exception {
        Pantalla.cm();
        Pantalla.entrar();
        Elm327 elm = Pantalla.elm();
        elm.fijarVelocidad(90);
        Medidor med = Medidor.de(Robolectric.buildActivity(MainActivity.class).setup().get());
        try {
            for (int i = 0; i < 300 && med.motor.totalM < 20; i++) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
            }
            assertTrue(med.obdConectado());
            assertEquals("OBD", med.motor.medicion());
            assertEquals(90, med.motor.velKmh, 0);
            assertTrue(med.motor.totalM >= 20);
        } finally {
            med.obd.parar();
            elm.fijarVelocidad(-1);
        }
    }

    /** Sin el contacto puesto el lector contesta pero el coche no: no hay velocidad y se dice por qué. */
    @Test
    public void sinContactoDiceQueElCocheNoContesta() throws Exception {
        Elm327 elm = Pantalla.elm();
        elm.contacto(false);
        Obd obd = new Obd(RuntimeEnvironment.getApplication(), (kmh, hora) -> { throw new AssertionError(); });
        try {
            obd.arrancar();
            Pantalla.esperar(() -> "El coche no contesta (¿contacto?)".equals(obd.estado));
            assertFalse(obd.conectado());
        } finally {
            obd.parar();
            elm.contacto(true);
        }
    }

    /** Averías guardadas (modo 03) y VIN (0902) del coche a través del lector WiFi. */
    @Test
    public void leeAveriasYVin() throws Exception {
        Elm327 elm = Pantalla.elm();
        TransporteTcp t = new TransporteTcp(RuntimeEnvironment.getApplication(), "127.0.0.1", elm.puerto());
        t.conectar();
        try {
            Elm e = new Elm(t);
            assertTrue(e.iniciar());
            assertEquals(elm.averias(), e.averias());
            assertEquals(Elm327.VIN, e.vin());
        } finally {
            t.cerrar();
        }
    }
}
