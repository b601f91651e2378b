/*
 * Opens MainActivity with no session and checks that it hands over to EntrarActivity. Linking with
 * the valid key there finishes that screen and starts MainActivity again, now signed in.
 */
package com.drasator.cmregularidad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void sinSesionVaAEntrarYConElCodigoVuelveDentro() throws Exception {
        Pantalla.cm();
        // Without a session, setup starts EntrarActivity, which Pantalla.siguiente() then returns.
        Robolectric.buildActivity(MainActivity.class).setup();
        Activity entrar = Pantalla.siguiente();
        assertEquals(EntrarActivity.class, entrar.getClass());
        assertTrue(Pantalla.textos(entrar).contains("Escribir el código"));
        Vincular.enviar(entrar, Pantalla.cm().llave(), false, null);
        Pantalla.esperar(entrar::isFinishing);
        assertTrue(Cuenta.dentro(entrar));
        // Once linked, the activity started next is MainActivity again.
        assertEquals(MainActivity.class, Pantalla.siguiente().getClass());
    }
}
