/*
 * The start of the app here: Robolectric is its Android host. It starts the stand-ins of stubs/
 * (the CM API server and the ELM327 WiFi adapter), launches the launcher activity MainActivity as
 * a user does, and prints the visible texts of each screen: signed out it goes to EntrarActivity;
 * then it links with the stand-in server's key, as typed in "Escribir el código", and shows the
 * main screen.
 *
 *     mvn -B -q test-compile exec:java
 */
package com.drasator.cmregularidad;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Arranque de la app con los servidores de stubs/. */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result r = JUnitCore.runClasses(Arranque.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void arrancar() throws Exception {
        Pantalla.cm();
        Pantalla.elm();
        Robolectric.buildActivity(MainActivity.class).setup();
        Activity entrar = Pantalla.siguiente();
        mostrar(entrar);
        Vincular.enviar(entrar, Pantalla.cm().llave(), false, null);
        Pantalla.esperar(entrar::isFinishing);
        mostrar(Pantalla.siguiente());
    }

    private static void mostrar(Activity a) {
        System.out.println("== " + a.getClass().getSimpleName() + " ==");
        for (String t : Pantalla.textos(a)) System.out.println(t);
    }
}
