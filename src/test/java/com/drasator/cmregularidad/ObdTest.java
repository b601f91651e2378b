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
import stubs.ServidorCm;

@RunWith(RobolectricTestRunner.class)
public class ObdTest {

    /** Con el lector WiFi elegido: sin pagar no conecta; pagado, conecta al arrancar y mide la distancia con la velocidad del OBD. */
    @Test
    public void midePorObdConElLectorWifiSoloPagado() throws Exception {
        ServidorCm cm = Pantalla.cm();
        Pantalla.entrar();
        Elm327 elm = Pantalla.elm();
        elm.fijarVelocidad(90);
        Medidor med = Medidor.de(Robolectric.buildActivity(MainActivity.class).setup().get());
        try {
            correr(med, 20);
            assertFalse(med.obdConectado());
            assertEquals("Función de pago bloqueada", med.obd.estado);
            assertEquals(0, med.motor.totalM, 0);

            cm.pagado(true);
            Cuenta.salirLocal(med.app);
            Pantalla.entrar();
            med = Medidor.de(Robolectric.buildActivity(MainActivity.class).setup().get());
            correr(med, 300);
            assertTrue(med.obdConectado());
            assertEquals("OBD", med.motor.medicion());
            assertEquals(90, med.motor.velKmh, 0);
            assertTrue(med.motor.totalM >= 20);
        } finally {
            cm.pagado(false);
            med.obd.parar();
            elm.fijarVelocidad(-1);
        }
    }

    /** Deja correr el Medidor hasta n vueltas o hasta que lleve 20 m. */
    private static void correr(Medidor med, int n) throws InterruptedException {
        for (int i = 0; i < n && med.motor.totalM < 20; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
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
