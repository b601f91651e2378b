/*
 * Runs the calibration screen in Robolectric and sets the calibration factor twice. The first time
 * it is computed from two distance readings and saved, checked in the motor, the preferences and
 * the history. The second time a hand-typed factor is rejected, leaving the factor unchanged.
 */
package com.drasator.cmregularidad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalibrarActivityTest {

    /** Con dos lecturas (roadbook 5,000 y app 4,965) guarda el factor 5 / 4,965; fuera del 20 % no lo cambia. */
    @Test
    public void calibraConDosLecturasYRechazaLoExagerado() throws Exception {
        Pantalla.cm();
        Pantalla.entrar();
        CalibrarActivity a = Robolectric.buildActivity(CalibrarActivity.class).setup().get();
        Medidor med = Medidor.de(a);

        Tocar.pulsar(a, "Calcular con dos lecturas");
        Tocar.escribir(a, 0, "5,000");
        Tocar.escribir(a, 1, "4,965");
        Tocar.pulsar(a, "Calcular");
        Tocar.pulsar(a, "Guardar");
        // 5 / 4.965 = 1.0070493…, and the 1e-9 tolerance shows the factor kept is that value
        // rounded to five decimals, 1.00705.
        assertEquals(1.00705, med.motor.calib, 1e-9);
        assertEquals(1.00705f, med.prefs.getFloat("calib", 0), 1e-6);
        // The saved value is also appended to the text kept under calib_hist.
        assertTrue(med.prefs.getString("calib_hist", "").contains("1.00705"));

        Tocar.pulsar(a, "Escribir a mano");
        Tocar.escribir(a, 0, "1,5");
        // A typed 1,5 is outside the 20 % band, so saving only shows the warning.
        Tocar.pulsar(a, "Guardar");
        assertTrue(Pantalla.textos(a).toString().contains("más de un 20 %"));
        assertEquals(1.00705, med.motor.calib, 1e-9);
    }
}
