/*
 * Checks that, with no GPS, the official time comes from the local SNTP stub. The stub runs 1500
 * ms ahead, and the measurement time is reset so a new query is needed. The motor must then report
 * origin "ROA" and a clock within 50 ms of that offset.
 */
package com.drasator.cmregularidad;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RelojOficialTest {

    /** Sin GPS, el Medidor la pide por SNTP y el Motor marca esa hora. */
    @Test
    public void laHoraOficialLlevaElReloj() throws Exception {
        Pantalla.hora().adelanto(1500);
        try {
            // Zero marks the official time as never measured, which forces a fresh SNTP query.
            RelojOficial.medidoEn = 0;
            Pantalla.entrar();
            Medidor med = Medidor.de(RuntimeEnvironment.getApplication());
            Pantalla.esperar(RelojOficial::reciente);
            assertEquals("127.0.0.1", RelojOficial.servidor);
            assertEquals("ROA", med.motor.origenHora());
            assertEquals(1500, med.motor.ahora() - System.currentTimeMillis(), 50);
        } finally {
            // The stub's offset is reset in finally so later tests see the true time.
            Pantalla.hora().adelanto(0);
        }
    }
}
