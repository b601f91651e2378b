/*
 * The sign-in screen for a phone without a CM account session. The app is entered by linking it
 * with CM Manager: a typed code or pasted link (Vincular.abrir) or the key's QR (EscanerActivity).
 * Vincular.enviar sends a linked reply from here on to MainActivity. Without a team, the link to
 * create one opens Cuenta.crearEquipo in the browser.
 */
package com.drasator.cmregularidad;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Entrar: vincular la app con la cuenta de CM Manager. */
public class EntrarActivity extends Activity {

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        col.setBackgroundColor(Hoja.FONDO);
        col.setFitsSystemWindows(true);
        int p = Hoja.dp(this, 24);
        col.setPadding(p, p, p, p);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo_cm);
        col.addView(logo, new LinearLayout.LayoutParams(Hoja.dp(this, 160), Hoja.dp(this, 80)));
        col.addView(Hoja.texto(this, "Entra con tu cuenta de CM Manager", 22, Hoja.TINTA, true));
        col.addView(Hoja.texto(this, "Pide al jefe de equipo el código o el QR de la llave"
                + " (CM Manager › Equipo › Vincular).", 15, Hoja.TENUE, false));
        col.addView(boton("Escribir el código", () -> Vincular.abrir(this)));
        col.addView(boton("Leer el QR", () -> startActivity(new Intent(this, EscanerActivity.class))));
        TextView crear = Hoja.texto(this, "¿Aún no tienes equipo? Créalo en CM Manager", 15, Hoja.ROJO, false);
        crear.setGravity(Gravity.CENTER);
        crear.setPadding(0, p, 0, 0);
        crear.setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Cuenta.crearEquipo(this))));
            } catch (Exception e) {
                Dialogos.aviso(this, "No hay navegador para abrir " + Cuenta.crearEquipo(this));
            }
        });
        col.addView(crear);
        setContentView(col);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Vinculada desde el escáner: ya hay sesión, a la pantalla principal.
        if (Cuenta.dentro(this)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    private Button boton(String texto, Runnable accion) {
        Button b = new Button(this);
        b.setText(texto);
        b.setAllCaps(false);
        b.setTextColor(0xFFFFFFFF);
        b.setBackground(Hoja.redondo(this, Hoja.ROJO, 12));
        b.setOnClickListener(v -> accion.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Hoja.dp(this, 12);
        b.setLayoutParams(lp);
        return b;
    }
}
