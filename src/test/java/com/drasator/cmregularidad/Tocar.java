package com.drasator.cmregularidad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/** Lo que hace el usuario: pulsar lo que lleva un texto y escribir en los campos (del diálogo abierto, si lo hay). */
final class Tocar {
    private Tocar() {}

    /** Pulsa la vista, o la fila que la contiene, con ese texto (o, si no la hay, que empieza por él). */
    static void pulsar(Activity a, String texto) {
        View v = buscar(raiz(a), texto, true);
        if (v == null) v = buscar(raiz(a), texto, false);
        while (v != null && !v.isClickable()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        if (v == null) throw new AssertionError("No hay «" + texto + "» en " + Pantalla.textos(a));
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Elige la opción con ese texto en la lista del diálogo abierto. */
    static void elegir(String texto) {
        org.robolectric.shadows.ShadowAlertDialog d = shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
        d.clickOnItem(java.util.Arrays.asList(d.getItems()).indexOf(texto));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Escribe en el campo n-ésimo (desde 0) de la pantalla. */
    static void escribir(Activity a, int n, String texto) {
        List<EditText> l = new ArrayList<>();
        campos(raiz(a), l);
        l.get(n).setText(texto);
    }

    private static View raiz(Activity a) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : a.getWindow().getDecorView();
    }

    private static View buscar(View v, String texto, boolean entero) {
        if (v.getVisibility() != View.VISIBLE) return null;
        String t = v instanceof TextView && !(v instanceof EditText) ? ((TextView) v).getText().toString() : null;
        if (t != null && (entero ? t.equals(texto) : t.startsWith(texto))) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View h = buscar(((ViewGroup) v).getChildAt(i), texto, entero);
                if (h != null) return h;
            }
        return null;
    }

    private static void campos(View v, List<EditText> l) {
        if (v instanceof EditText) l.add((EditText) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) campos(((ViewGroup) v).getChildAt(i), l);
    }
}
