/*
 * Drives EntrarActivity in Robolectric against the ServidorCm object, whose llave() is a code that
 * links. One test pastes a full link while the server reports another team, answers the confirm
 * dialog and ends signed in on MainActivity. The other checks the three failure paths: a malformed
 * code, a code the server rejects, and no network. Each failure shows its own message and leaves
 * the user outside. The network failure is forced by routing every connection through a proxy on a
 * closed port, then putting the previous selector back.
 */
package com.drasator.cmregularidad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ServidorCm;

@RunWith(RobolectricTestRunner.class)
public class EntrarActivityTest {

    /** Enlace pegado en el cuadro de Entrar, estando en otro equipo: se pregunta, se confirma y se entra. */
    @Test
    public void enlacePegadoConCambioDeEquipo() throws Exception {
        ServidorCm cm = Pantalla.cm();
        // Makes the server report membership of another team; the finally block clears it again,
        // because the setting outlives this test.
        cm.otroEquipo("Rally Club");
        try {
            Activity entrar = Robolectric.buildActivity(EntrarActivity.class).setup().get();
            Tocar.pulsar(entrar, "Escribir el código");
            // The leading space, the lowercase key and the extra parameter show that the key is
            // taken from k= in a pasted link.
            Tocar.escribir(entrar, 0, " https://servidor.example/v?k=" + cm.llave().toLowerCase() + "&x=1");
            Tocar.pulsar(entrar, "Vincular");
            Pantalla.esperar(() -> Pantalla.textos(entrar).contains("¿Cambiar de equipo?"));
            assertTrue(Pantalla.textos(entrar).contains("Ya estás en el equipo «Rally Club»: se te quitará de ese equipo."));
            // While the change-team question is open, the account is still not linked.
            assertFalse(Cuenta.dentro(entrar));
            Tocar.pulsar(entrar, "Sí, cambiar de equipo");
            Pantalla.esperar(entrar::isFinishing);
            // Confirming sends the request again with confirmar set to true in its body.
            assertEquals(Boolean.TRUE, cm.ultimoCuerpo().get("confirmar"));
            assertTrue(Cuenta.dentro(entrar));
            assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                    .getNextStartedActivity().getComponent().getClassName());
        } finally {
            cm.otroEquipo(null);
        }
    }

    /** Código mal escrito, código que el servidor no conoce y sin red: cada uno con su aviso, y se sigue fuera. */
    @Test
    public void codigoMaloOSinRedSigueFuera() throws Exception {
        Pantalla.cm();
        Activity entrar = Robolectric.buildActivity(EntrarActivity.class).setup().get();
        Tocar.pulsar(entrar, "Escribir el código");
        Tocar.escribir(entrar, 0, "ABC-123");
        Tocar.pulsar(entrar, "Vincular");
        // The malformed code is rejected on the spot, because the message is asserted without
        // waiting.
        assertTrue(Pantalla.textos(entrar).contains("Código no válido"));
        Tocar.pulsar(entrar, "Vale");

        // A well-formed code that the server does not know, sent directly so that only the
        // server's answer decides.
        Vincular.enviar(entrar, "ZZZZ2222", false, null);
        Pantalla.esperar(() -> Pantalla.textos(entrar).contains("El código no es válido o ha caducado."));
        assertTrue(Pantalla.textos(entrar).contains("No se ha podido vincular"));
        Tocar.pulsar(entrar, "Vale");

        // Sin red: toda conexión sale por un proxy en un puerto cerrado.
        int cerrado;
        // Binding to port 0 gets a free port; closing the socket at once leaves it with nothing
        // listening, so connections to it are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            cerrado = s.getLocalPort();
        }
        ProxySelector antes = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI u) {
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", cerrado)));
            }
            @Override public void connectFailed(URI u, SocketAddress s, IOException e) {}
        });
        try {
            // Uses the valid key, so only the network failure can stop the link.
            Vincular.enviar(entrar, Pantalla.cm().llave(), false, null);
            Pantalla.esperar(() -> Pantalla.textos(entrar).contains("Sin conexión"));
        } finally {
            // Restored in finally, because the default ProxySelector is global to the JVM and
            // would break later tests.
            ProxySelector.setDefault(antes);
        }
        assertTrue(Pantalla.textos(entrar).contains("Sin conexión con CM. Revisa los datos móviles o el WiFi."));
        assertFalse(Cuenta.dentro(entrar));
        assertFalse(entrar.isFinishing());
    }
}
