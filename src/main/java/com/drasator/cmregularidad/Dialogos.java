/*
 * Static helpers that build small interface pieces for an activity: a long toast, a large centred
 * text field, a dialog that wraps a message and a field, a Yes/No confirmation, and a parser that
 * turns a typed time into epoch milliseconds. The callbacks run only on the positive button;
 * cancelling just closes the dialog. Everything here creates views, so callers use it on the UI
 * thread.
 */
package com.drasator.cmregularidad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

/**
 * Diálogos y avisos sencillos de la app: avisos breves, un diálogo con un
 * campo de texto, confirmaciones Sí/No y la lectura de horas escritas a mano.
 */
final class Dialogos {

    private Dialogos() {
    }

    // Avisos breves: Toast
    public static void aviso(Activity a, String txt) {
        Toast.makeText(a, txt, Toast.LENGTH_LONG).show();
    }

    // Campo de texto grande y centrado
    public static EditText campo(Activity a, String sugerencia, int tipo) {
        EditText e = new EditText(a);
        e.setHint(sugerencia);
        e.setInputType(tipo);
        e.setTextSize(24);
        e.setGravity(Gravity.CENTER);
        // Selecting all on focus lets a new entry replace the old value without deleting it first.
        e.setSelectAllOnFocus(true);
        return e;
    }

    // Diálogo con un mensaje y un campo; Aceptar ejecuta la acción
    public static void conCampo(Activity a, String titulo, String msg, EditText campo,
                         Runnable alAceptar) {
        LinearLayout caja = new LinearLayout(a);
        caja.setOrientation(LinearLayout.VERTICAL);
        // 20 dp of side padding, half of that at the top and none at the bottom, in pixels.
        int relleno = (int) (20 * a.getResources().getDisplayMetrics().density);
        caja.setPadding(relleno, relleno / 2, relleno, 0);
        TextView texto = new TextView(a);
        texto.setText(msg);
        texto.setTextColor(0xFFC4C9D1);
        texto.setTextSize(15);
        caja.addView(texto);
        caja.addView(campo);
        // The callback reads the field itself; this dialog passes no value to it.
        Dialog d = new AlertDialog.Builder(a)
                .setTitle(titulo)
                .setView(caja)
                .setPositiveButton("Aceptar", (x, i) -> alAceptar.run())
                .setNegativeButton("Cancelar", null)
                .create();
        // Asks for the soft keyboard as soon as the window shows, so the user can type straight
        // away.
        d.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        d.show();
        // Focus goes to the field after show(), once it is attached to a visible window.
        campo.requestFocus();
    }

    // confirmación Sí/No
    public static void confirmar(Activity a, String mensaje, Runnable siAlSi) {
        // Only "Sí" runs the action; "No" or dismissing does nothing.
        new AlertDialog.Builder(a).setMessage(mensaje)
                .setPositiveButton("Sí", (x, i) -> siAlSi.run())
                .setNegativeButton("No", null)
                .show();
    }

    /**
     * Lee una hora "HH:MM[:SS]" sobre el día de la referencia y la devuelve en
     * milisegundos. Si queda más de seis horas antes de la referencia, pasa al
     * día siguiente. Devuelve null si no se puede leer.
     */
    public static Long leerHora(String entrada, long referencia) {
        // Colons, dots, commas and spaces all separate fields, so "9.30", "9:30" and "9 30 15" all
        // parse; parts after the third are ignored.
        String[] partes = entrada.trim().split("[:.,\\s]+");
        if (partes.length < 2) return null;
        try {
            int h = Integer.parseInt(partes[0]);
            int m = Integer.parseInt(partes[1]);
            int s = partes.length > 2 ? Integer.parseInt(partes[2]) : 0;
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(referencia);
            // There is no range check; the lenient default Calendar turns minute 75 into the next
            // hour.
            c.set(Calendar.HOUR_OF_DAY, h);
            c.set(Calendar.MINUTE, m);
            c.set(Calendar.SECOND, s);
            c.set(Calendar.MILLISECOND, 0);
            // más de seis horas antes de la referencia: es del día siguiente
            if (c.getTimeInMillis() < referencia - 6 * 3_600_000L)
                c.add(Calendar.DATE, 1);
            // With a 23:00 reference, "01:15" would be 21 h 45 min earlier, so it moves to the
            // next day; "20:00" is only 3 h earlier and stays on the same day.
            return c.getTimeInMillis();
        } catch (NumberFormatException nada) {
            // Any non-numeric part makes the whole entry unreadable.
            return null;
        }
    }
}
