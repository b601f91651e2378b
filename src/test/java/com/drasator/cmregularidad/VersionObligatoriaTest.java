package com.drasator.cmregularidad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.ServidorCm;

@RunWith(RobolectricTestRunner.class)
public class VersionObligatoriaTest {

    /** HTTP 426: se guarda la versión mínima y la app queda bloqueada; cuando CM deja de exigirla, se desbloquea. */
    @Test
    public void versionExigidaBloqueaHastaQueCmLaRetira() throws Exception {
        ServidorCm cm = Pantalla.cm();
        Context c = RuntimeEnvironment.getApplication();
        Cuenta.guardar(c, Cuenta.llamar(c, "vincular", new JSONObject().put("llave", cm.llave()), false));
        cm.exigirVersion("9.9.9");
        try {
            Activity cuenta = Robolectric.buildActivity(MiCuentaActivity.class).setup().get();
            Pantalla.esperar(() -> Pantalla.textos(cuenta).contains("Actualiza la app a la versión 9.9.9."));
            assertEquals("9.9.9", Almacen.prefs(c).getString("version_obligatoria", ""));
            assertTrue(VersionObligatoria.bloqueada(c));

            Activity m = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertTrue(Pantalla.textos(m).contains("Actualiza CM Regularidad"));
            // La comprobación en segundo plano sigue recibiendo "actualizar": no se desbloquea.
            for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("version")) t.join(10000);
            Pantalla.esperar(() -> true);
            assertEquals("version_app", cm.ultimaAccion());
            assertTrue(VersionObligatoria.bloqueada(c));
            assertTrue(Pantalla.textos(m).contains("Actualiza CM Regularidad"));
            // «Actualizar» en el aviso descarga la versión nueva y abre el instalador; el bloqueo sigue.
            cm.nuevaVersion("9.9.9", "");
            Tocar.pulsar(cuenta, "Vale");
            Tocar.pulsar(m, "Actualizar");
            Pantalla.esperar(() -> {
                Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return i != null && ApkProvider.uri(m).equals(i.getData());
            });
            assertTrue(VersionObligatoria.bloqueada(c));
            cm.exigirVersion(null);
            cm.nuevaVersion("1.0.5", "");
            // Al volver a abrirla, la comprobación ya no recibe 426: se quita el bloqueo y se recrea.
            ActivityController<MainActivity> otra = Robolectric.buildActivity(MainActivity.class).setup();
            Pantalla.esperar(() -> !VersionObligatoria.bloqueada(c));
            Pantalla.esperar(() -> Pantalla.textos(otra.get()).contains("Parámetros"));
        } finally {
            cm.exigirVersion(null);
            cm.nuevaVersion("1.0.5", "");
        }
    }
}
