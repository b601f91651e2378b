/*
 * Shared by the start (Arranque) and the tests: the stand-ins of stubs/ started once per JVM, with
 * the app pointed at them through its settings, and helpers that drive Robolectric's main looper
 * and read what a screen shows.
 */
package com.drasator.cmregularidad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.Elm327;
import stubs.ServidorCm;
import stubs.ServidorHora;

/** Servidores de stubs/ y lectura de la pantalla bajo Robolectric. */
public final class Pantalla {
    private static ServidorCm cm;
    private static Elm327 elm;
    private static ServidorHora hora;

    private Pantalla() {}

    /**
     * El servidor CM de stubs/; la app lo usa por la propiedad "cm.servidor". Con él arranca el
     * servidor de hora (SNTP) de stubs/, que la app pregunta por la propiedad "cm.hora".
     */
    public static synchronized ServidorCm cm() throws Exception {
        if (cm == null) {
            cm = ServidorCm.arrancar(0);
            System.setProperty("cm.servidor", cm.base());
            try {
                hora = ServidorHora.arrancar(123);
            } catch (java.net.SocketException ocupado) {
                // El puerto 123 de esta máquina ya lo tiene otro servidor de hora, o no se puede abrir.
            }
            System.setProperty("cm.hora", "127.0.0.1");
        }
        return cm;
    }

    /** El servidor de hora de stubs/ (arrancado con {@link #cm()}). */
    public static ServidorHora hora() throws Exception {
        cm();
        return hora;
    }

    /** El ELM327 de stubs/, elegido como lector OBD WiFi en los ajustes de la app. */
    public static synchronized Elm327 elm() throws Exception {
        if (elm == null) elm = Elm327.arrancar(0);
        Obd.wifi(Almacen.prefs(RuntimeEnvironment.getApplication()), "127.0.0.1", elm.puerto());
        return elm;
    }

    /**
     * Entra con la llave del servidor como un usuario en una app recién arrancada: el Medidor es
     * único en la app y guarda el contexto de la primera prueba, así que se hace otro, y el
     * servicio de medida se da por parado.
     */
    public static void entrar() throws Exception {
        ReflectionHelpers.setStaticField(Medidor.class, "uno", null);
        ReflectionHelpers.setStaticField(ServicioMedida.class, "activo", false);
        ReflectionHelpers.setStaticField(ServicioMedida.class, "ultimoIntento", 0L);
        Activity a = Robolectric.buildActivity(EntrarActivity.class).setup().get();
        Vincular.enviar(a, cm().llave(), false, null);
        esperar(a::isFinishing);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** Deja correr el hilo principal hasta que se cumpla la condición (10 s como mucho). */
    public static void esperar(BooleanSupplier hecho) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (hecho.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("No ha pasado a tiempo");
    }

    /** Arranca la actividad a la que la app ha saltado por último. */
    public static Activity siguiente() {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (i == null) return null;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
            return Robolectric.buildActivity(c, i).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Los textos visibles de la actividad y, encima, del diálogo abierto. */
    public static List<String> textos(Activity a) {
        List<String> l = new ArrayList<>();
        textos(a.getWindow().getDecorView(), l);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) textos(d.getWindow().getDecorView(), l);
        return l;
    }

    private static void textos(View v, List<String> l) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) l.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) textos(((ViewGroup) v).getChildAt(i), l);
    }
}
