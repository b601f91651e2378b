package com.drasator.cmregularidad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ServidorCm;

@RunWith(RobolectricTestRunner.class)
public class ActualizadorTest {
    private ServidorCm cm;

    @Before
    public void entrar() throws Exception {
        cm = Pantalla.cm();
        Pantalla.entrar();
    }

    @After
    public void dejar() {
        cm.nuevaVersion("1.0.5", "");
        cm.sinRed(false);
    }

    /** Al arrancar ofrece la versión nueva; "Ahora no" la aplaza y no se vuelve a ofrecer. */
    @Test
    public void ofreceLaNuevaAlArrancarYAhoraNoLaAplaza() throws Exception {
        cm.nuevaVersion("1.0.6", "Medias más finas");
        Robolectric.buildActivity(MainActivity.class).setup();
        Pantalla.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String texto = shadowOf(d).getMessage().toString();
        assertTrue(texto, texto.contains("1.0.6") && texto.contains("Medias más finas"));
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Pantalla.esperar(() -> Actualizador.aplazada(RuntimeEnvironment.getApplication()));

        Robolectric.buildActivity(MainActivity.class).setup();
        Pantalla.esperar(() -> true);
        assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** La búsqueda manual distingue versión nueva, al día y sin conexión. */
    @Test
    public void buscarDiceSiHayNuevaSiEstaAlDiaYSiNoHayRed() throws Exception {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        Pantalla.esperar(() -> Actualizador.ultimaOk);
        Tocar.pulsar(m, "Parámetros");

        Tocar.pulsar(m, "Buscar actualizaciones");
        Pantalla.esperar(() -> "Tienes la última versión (1.0.5)".equals(ShadowToast.getTextOfLatestToast()));

        cm.sinRed(true);
        Tocar.pulsar(m, "Buscar actualizaciones");
        Pantalla.esperar(() -> ShadowToast.getTextOfLatestToast().startsWith("No se ha podido comprobar"));
        assertFalse(Actualizador.ultimaOk);

        cm.sinRed(false);
        cm.nuevaVersion("1.0.6", "");
        Tocar.pulsar(m, "Buscar actualizaciones");
        Pantalla.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Nueva versión 1.0.6", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** "Actualizar" descarga el paquete y abre el instalador; si queda pendiente, se instala al volver. */
    @Test
    public void descargaEInstalaElPaquete() throws Exception {
        cm.nuevaVersion("1.0.6", "");
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        Pantalla.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent i = esperarInstalador();
        assertEquals(ApkProvider.uri(m), i.getData());
        assertEquals("PK paquete de prueba", Files.readString(ApkProvider.fichero(m).toPath()));
        assertTrue(Actualizador.pendiente(m));

        Robolectric.buildActivity(MainActivity.class).setup();
        assertNotSame(i, esperarInstalador());
    }

    private static Intent esperarInstalador() throws InterruptedException {
        Intent[] i = new Intent[1];
        Pantalla.esperar(() -> {
            Intent s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (s != null && Intent.ACTION_VIEW.equals(s.getAction())) i[0] = s;
            return i[0] != null;
        });
        assertEquals("application/vnd.android.package-archive", i[0].getType());
        return i[0];
    }
}
