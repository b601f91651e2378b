/*
 * Robolectric UI tests for the account screen, run against the ServidorCm test server. The setup
 * opens a session with the server's key and builds MiCuentaActivity. It then waits until
 * "Contraseña" appears, which shows the account data has loaded. Each test uses Tocar to tap by
 * visible text and type into the n-th field, then checks both the screen texts and what the server
 * last received. Any error dialog is closed with "Vale" before the next step, because Tocar always
 * targets the latest dialog that is showing.
 */
package com.drasator.cmregularidad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.ServidorCm;

@RunWith(RobolectricTestRunner.class)
public class MiCuentaActivityTest {
    /**
     * Test server shared by setup and tests; tests read from it the last action, request body and
     * SMS code it handled.
     */
    private ServidorCm cm;
    /**
     * Account screen built in setup, already showing the loaded account data.
     */
    private Activity a;

    /** Con sesión abierta en el servidor de prueba, Mi cuenta cargada. */
    @Before
    public void dentro() throws Exception {
        cm = Pantalla.cm();
        Context c = RuntimeEnvironment.getApplication();
        // Links with the server's key and stores the reply as the session, so the activity starts
        // with the user already inside.
        Cuenta.guardar(c, Cuenta.llamar(c, "vincular", new JSONObject().put("llave", cm.llave()), false));
        a = Robolectric.buildActivity(MiCuentaActivity.class).setup().get();
        // Reading texts before the account data arrives would fail, so the tests only start once
        // this row is visible.
        Pantalla.esperar(() -> Pantalla.textos(a).contains("Contraseña"));
    }

    /** Muestra los datos de la cuenta; sin nombre no guarda y con nombre manda lo escrito. */
    @Test
    public void muestraYGuardaLosDatos() throws Exception {
        assertTrue(Pantalla.textos(a).contains("García"));
        assertTrue(Pantalla.textos(a).contains("Escudería Prueba · Copiloto · Coche 7"));
        // A name made only of spaces counts as empty; field 0 is the name.
        Tocar.escribir(a, 0, "  ");
        Tocar.pulsar(a, "Guardar");
        assertTrue(Pantalla.textos(a).contains("Falta el nombre"));
        // Closes the error dialog; otherwise the next typing would go into its fields and not the
        // screen's.
        Tocar.pulsar(a, "Vale");
        // The trailing space is written on purpose; the server is expected to receive "Ana"
        // without it.
        Tocar.escribir(a, 0, "Ana ");
        // Field 4 is the town; the surname is left untouched and still has to be sent.
        Tocar.escribir(a, 4, "Alcalá");
        Tocar.pulsar(a, "Guardar");
        // Saving goes through the server, so the test waits for the toast and does not assert
        // right away.
        Pantalla.esperar(() -> "Guardado".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("cuenta_guardar", cm.ultimaAccion());
        assertEquals("Ana", cm.ultimoCuerpo().get("nombre"));
        assertEquals("García", cm.ultimoCuerpo().get("apellidos"));
        assertEquals("Alcalá", cm.ultimoCuerpo().get("poblacion"));
        assertTrue(Pantalla.textos(a).contains("Alcalá"));
        Tocar.escribir(a, 0, "Ana María");
        Tocar.pulsar(a, "Guardar");
        // The toast already says "Guardado" from the first save, so this wait uses the body the
        // server received.
        Pantalla.esperar(() -> "Ana María".equals(cm.ultimoCuerpo().get("nombre")));
        // A fresh main screen must show the new name under Parámetros; contains is used because
        // the name shares its row with other text.
        Activity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        Tocar.pulsar(m, "Parámetros");
        Pantalla.esperar(() -> Pantalla.textos(m).stream().anyMatch(t -> t.contains("Ana María")));
    }

    /** Teléfono nuevo: se manda el código y, al escribirlo, queda cambiado y comprobado. */
    @Test
    public void cambiaElTelefonoConElCodigo() throws Exception {
        // The two spaces and Tocar's fallback to a prefix match select the phone row, whose full
        // text also holds the number.
        Tocar.pulsar(a, "Teléfono  ");
        Tocar.escribir(a, 0, "611222333");
        Tocar.pulsar(a, "Mandar código");
        Pantalla.esperar(() -> Pantalla.textos(a).contains("Te hemos mandado un SMS con un código al teléfono nuevo."));
        // The code is taken from the test server, which stands in for the SMS.
        Tocar.escribir(a, 0, cm.ultimoCodigo());
        Tocar.pulsar(a, "Comprobar");
        Pantalla.esperar(() -> Pantalla.textos(a).contains("Teléfono cambiado y comprobado."));
        assertEquals("telefono", cm.ultimoCuerpo().get("tipo"));
        // The tick in the row shows the new number is now marked as checked.
        assertTrue(Pantalla.textos(a).contains("Teléfono  611222333  ✓"));
    }

    /** Contraseña: la nueva corta no se manda, la actual mala da el error del servidor, la buena la cambia. */
    @Test
    public void cambiaLaClave() throws Exception {
        // Opens the password dialog; field 0 is the current password and field 1 the new one.
        Tocar.pulsar(a, "Contraseña");
        Tocar.escribir(a, 0, ServidorCm.CLAVE);
        Tocar.escribir(a, 1, "abc12");
        Tocar.pulsar(a, "Cambiar");
        // Checked at once with no wait: a five-character new password is refused on the device
        // before any request.
        assertTrue(Pantalla.textos(a).contains("Contraseña corta"));
        Tocar.pulsar(a, "Vale");
        // Each error closes the dialog, so it is opened again for every attempt.
        Tocar.pulsar(a, "Contraseña");
        Tocar.escribir(a, 0, "mala");
        Tocar.escribir(a, 1, "nueva123");
        Tocar.pulsar(a, "Cambiar");
        Pantalla.esperar(() -> Pantalla.textos(a).contains("La contraseña actual no es correcta."));
        Tocar.pulsar(a, "Vale");
        Tocar.pulsar(a, "Contraseña");
        Tocar.escribir(a, 0, ServidorCm.CLAVE);
        // A new password equal to the current one is accepted; the check is made only against the
        // current password.
        Tocar.escribir(a, 1, ServidorCm.CLAVE);
        Tocar.pulsar(a, "Cambiar");
        Pantalla.esperar(() -> Pantalla.textos(a).contains("Contraseña cambiada. Vale ya en todas las apps de CM."));
        // The server must receive the current password under "actual".
        assertEquals(ServidorCm.CLAVE, cm.ultimoCuerpo().get("actual"));
    }

    /** Desvincularse del equipo lo quita de la lista y de la sesión. */
    @Test
    public void desvinculaElEquipo() throws Exception {
        // Tapping the team row asks for confirmation before any request is made.
        Tocar.pulsar(a, "Escudería Prueba");
        assertTrue(Pantalla.textos(a).contains("¿Desvincularte de «Escudería Prueba»?"));
        Tocar.pulsar(a, "Desvincular");
        Pantalla.esperar(() -> Pantalla.textos(a).contains("Sin equipo"));
        assertEquals("desvincular", cm.ultimaAccion());
        // The team is removed from the stored session, but the session itself stays open.
        assertNull(Cuenta.equipo(a));
        assertTrue(Cuenta.dentro(a));
    }

    /** Salir de la cuenta desde Parámetros, confirmado, cierra la sesión y vuelve a Entrar. */
    @Test
    public void salirVuelveAEntrar() {
        // Uses the session opened in setup; no server wait is needed for logging out.
        Activity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        Tocar.pulsar(m, "Parámetros");
        Tocar.pulsar(m, "Cerrar sesión");
        Tocar.pulsar(m, "Sí");
        assertFalse(Cuenta.dentro(m));
        // Logging out finishes the main screen, and the next activity started is the login screen.
        assertTrue(m.isFinishing());
        assertEquals(EntrarActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
    }
}
