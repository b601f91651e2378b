/*
 * Links this app with CM Manager using a typed code, a pasted link or a scanned QR. `abrir` shows
 * a dialog whose text box feeds `codigo`, which reduces the input to an 8-character key, or sends
 * the user to `EscanerActivity`. `enviar` posts the key through `Cuenta.llamar` on a background
 * thread and handles the reply on the UI thread. A team-change reply opens a confirmation dialog
 * that resends the key with `confirmar`. `aviso` uses a toast inside `EscanerActivity` and a
 * dialog elsewhere.
 */
package com.drasator.cmregularidad;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Vincular esta app con CM Manager: escribir el código a mano en un cuadro, o leer su QR con el escáner. */
final class Vincular {
    /**
     * Finds the key inside a pasted link as an 8-character alphanumeric K query parameter;
     * `codigo` uppercases the text first, so a lowercase k also matches.
     */
    private static final Pattern EN_ENLACE = Pattern.compile("[?&]K=([A-Z0-9]{8})");

    private Vincular() {}

    /** Diálogo con la caja de texto para el código (o el enlace entero), y botón para leer su QR. */
    public static void abrir(Activity a) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(Hoja.texto(a, "Escribe o pega el código que te ha dado el jefe de equipo"
                + " en CM Manager (8 letras y números), o lee su QR.", 15, Hoja.TENUE, false));
        EditText campo = new EditText(a);
        campo.setHint("Código (p. ej. MTM5-FBU8)");
        // The caps flag only asks the keyboard for capitals; `codigo` still uppercases, so pasted
        // lowercase text is accepted.
        campo.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        campo.setTextSize(22);
        campo.setGravity(Gravity.CENTER);
        campo.setTextColor(Hoja.TINTA);
        campo.setHintTextColor(Hoja.APAGADO);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Hoja.dp(a, 10);
        box.addView(campo, lp);

        new Hoja(a)
                .setTitle("Vincular con CM Manager")
                .setView(box)
                .setNegativeButton("Cancelar", null)
                .setNeutralButton("Leer el QR", (d, w) -> a.startActivity(new Intent(a, EscanerActivity.class)))
                .setPositiveButton("Vincular", (d, w) -> {
                    String llave = codigo(campo.getText().toString());
                    if (llave == null) {
                        aviso(a, "Código no válido", "Son 8 letras y números (sin O ni I)."
                                + " Puedes pegar también el enlace entero.");
                        return;
                    }
                    // The first attempt goes without `confirmar` and without a callback; a
                    // team-change reply is handled inside `enviar`.
                    enviar(a, llave, false, null);
                })
                .show();
    }

    /** Aviso: un diálogo normal, o un toast si viene del escáner. */
    public static void aviso(Activity a, String titulo, String mensaje) {
        // Nothing is shown once the activity is finishing, which can happen while the request was
        // running.
        if (a.isFinishing()) return;
        if (a instanceof EscanerActivity) {
            Toast.makeText(a, titulo + ". " + mensaje, Toast.LENGTH_LONG).show();
        } else {
            new Hoja(a).setTitle(titulo).setMessage(mensaje).setPositiveButton("Vale", null).show();
        }
    }

    /** Extrae la llave del código o del enlace; null si no hay ninguna. */
    public static String codigo(String s) {
        if (s == null) return null;
        // Example: "…?k=abcd1234" becomes "…?K=ABCD1234", and the pattern returns "ABCD1234"
        // without looking at the rest of the text.
        String t = s.trim().toUpperCase(Locale.ROOT);
        Matcher m = EN_ENLACE.matcher(t);
        if (m.find()) return m.group(1);
        // Without a link, separators are stripped: "mtm5-fbu8" becomes "MTM5FBU8", which has 8
        // characters and is returned; 7 or 9 remaining characters give null.
        String limpio = t.replaceAll("[^A-Z0-9]", "");
        return limpio.matches("[A-Z0-9]{8}") ? limpio : null;
    }

    /** Canjea la llave con el servidor en un hilo aparte y muestra el resultado. */
    public static void enviar(Activity a, String llave, boolean confirmar, Runnable alTerminar) {
        // Read on the calling thread before the request, so the routing below reflects the session
        // as it was before this link.
        boolean dentro = Cuenta.dentro(a);
        new Thread(() -> {
            JSONObject cuerpo = new JSONObject();
            try {
                cuerpo.put("llave", llave);
                // Only the resend from the team-change dialog carries `confirmar`.
                if (confirmar) cuerpo.put("confirmar", true);
            } catch (Exception ignored) {}
            JSONObject r = Cuenta.llamar(a, "vincular", cuerpo, true);
            // The request runs off the UI thread; every dialog, toast and navigation step is
            // posted back here.
            a.runOnUiThread(() -> {
                if (a.isFinishing()) return;
                // Ya estás en otro equipo: se pide confirmación y se reenvía con "confirmar".
                if (!r.optBoolean("ok") && r.optBoolean("confirmar") && !confirmar) {
                    // The server's error text is used if present; otherwise the message names
                    // `equipo_actual`. Requiring `!confirmar` keeps a confirmed resend from asking
                    // again.
                    String msg = r.optString("error", "Ya estás en el equipo «" + r.optString("equipo_actual")
                            + "»: se te quitará de ese equipo.");
                    new Hoja(a).setTitle("¿Cambiar de equipo?").setMessage(msg)
                            .setNegativeButton("No", (d, w) -> { if (alTerminar != null) alTerminar.run(); })
                            .setPositiveButton("Sí, cambiar de equipo",
                                    (d, w) -> enviar(a, llave, true, alTerminar))
                            .setCancelable(false).show();
                    return;
                }
                String titulo;
                String msg;
                if (r.optBoolean("ok")) {
                    // The reply is saved before any routing or finishing of the activity.
                    Cuenta.guardar(a, r);
                    JSONObject vinculada = r.optJSONObject("vinculada");
                    if (vinculada == null) {
                        titulo = "Vinculada";
                        msg = "Ya estás dentro con tu cuenta de CM Manager.";
                    } else {
                        titulo = "Vinculada";
                        // Example: equipo "A", empty rol and coche "7" give "Vinculada · Equipo A
                        // · 7"; the extra paragraph is added when the reply has no equipo object.
                        msg = "Vinculada · Equipo " + vinculada.optString("equipo")
                                + (vinculada.optString("rol").isEmpty() ? "" : " · " + vinculada.optString("rol"))
                                + (vinculada.optString("coche").isEmpty() ? "" : " · " + vinculada.optString("coche"))
                                + (r.optJSONObject("equipo") == null
                                        ? "\n\nEsta app no está entre las que ha elegido el jefe de equipo:"
                                          + " la cuenta funciona, pero sin los rallies del equipo."
                                        : "");
                    }
                    // Desde Entrar, o sin sesión previa: se va a la pantalla principal.
                    if (a instanceof EntrarActivity || !dentro) {
                        Toast.makeText(a, msg, Toast.LENGTH_LONG).show();
                        // `CLEAR_TOP` removes activities above an existing `MainActivity`;
                        // `alTerminar` never runs on this path or the scanner path.
                        a.startActivity(new Intent(a, MainActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        a.finish();
                        return;
                    }
                    // Desde el escáner: un toast y se cierra.
                    if (a instanceof EscanerActivity) {
                        Toast.makeText(a, msg, Toast.LENGTH_LONG).show();
                        a.finish();
                        return;
                    }
                } else if (r.optBoolean("_red")) {
                    // A reply flagged `_red` is shown under the no-connection title with its error
                    // text as is.
                    titulo = "Sin conexión";
                    msg = r.optString("error");
                } else {
                    titulo = "No se ha podido vincular";
                    msg = r.optString("error", "Revisa el código y la conexión.");
                }
                aviso(a, titulo, msg);
                // Runs after failures and after a success shown by dialog, so the caller can react
                // once the outcome is known.
                if (alTerminar != null) alTerminar.run();
            });
        }, "vincular").start();
    }
}
