package com.drasator.cmregularidad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CalibrarActivityTest {

    /** Con dos lecturas (roadbook 5,000 y app 4,965) guarda el factor 5 / 4,965; fuera del 20 % no lo cambia. */
    @Test
    public void calibraConDosLecturasYRechazaLoExagerado() throws Exception {
        Pantalla.cm();
        Pantalla.entrar();
        CalibrarActivity a = Robolectric.buildActivity(CalibrarActivity.class).setup().get();
        Medidor med = Medidor.de(a);
        View raiz = a.getWindow().getDecorView();

        Pantalla.pulsar(raiz, "Calcular con dos lecturas");
        List<EditText> c = campos(ShadowAlertDialog.getLatestAlertDialog());
        c.get(0).setText("5,000");
        c.get(1).setText("4,965");
        aceptar();
        aceptar();
        assertEquals(1.00705, med.motor.calib, 1e-9);
        assertEquals(1.00705f, med.prefs.getFloat("calib", 0), 1e-6);
        assertTrue(med.prefs.getString("calib_hist", "").contains("1.00705"));

        Pantalla.pulsar(raiz, "Escribir a mano");
        campos(ShadowAlertDialog.getLatestAlertDialog()).get(0).setText("1,5");
        aceptar();
        assertTrue(Pantalla.textos(a).toString().contains("más de un 20 %"));
        assertEquals(1.00705, med.motor.calib, 1e-9);
    }

    private static void aceptar() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    private static List<EditText> campos(AlertDialog d) {
        List<EditText> l = new ArrayList<>();
        campos(d.getWindow().getDecorView(), l);
        return l;
    }

    private static void campos(View v, List<EditText> l) {
        if (v instanceof EditText) l.add((EditText) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) campos(((ViewGroup) v).getChildAt(i), l);
    }
}
