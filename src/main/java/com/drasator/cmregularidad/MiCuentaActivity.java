/*
 * Builds an account screen entirely in code: a scrolling body that pintar() rebuilds, and a fixed
 * bottom bar with Back and Save. Every server exchange goes through llamar(), which runs
 * Cuenta.llamar on a worker thread and passes only replies with ok=true back on the UI thread; any
 * other reply shows a notice. The fields cuenta, vinculaciones and provincias are the shared state
 * that pintar() draws. Saving, changing phone or email by code, changing the password and
 * unlinking a team each send one request and then repaint from the reply. campos holds the editors
 * from the last pintar(), and guardar() reads the typed values from them.
 */
package com.drasator.cmregularidad;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mi cuenta: datos personales, cambiar el teléfono o el email (se comprueba por código),
 * contraseña y los equipos vinculados. La misma cuenta vale para todas las apps de CM.
 */
public class MiCuentaActivity extends Activity {
  /**
   * ARGB colours: ROJO_CLARO for action text, RAYA for separators, BLOQUE for block backgrounds.
   */
  private static final int ROJO_CLARO = 0xFFFF6B5E, RAYA = 0xFF2E343C, BLOQUE = 0xFF20252C;
  private static final int CLAVE = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
  private static final int TEXTO = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
  /**
   * CLAVES and NOMBRES are parallel by index and must stay the same length; campos has exactly six
   * slots, so a seventh key would overflow it in pintar() and guardar().
   */
  private static final String[] CLAVES = {"nombre", "apellidos", "direccion", "cp", "poblacion", "provincia"};
  private static final String[] NOMBRES = {"Nombre", "Apellidos", "Dirección", "Código postal", "Población", "Provincia"};

  private LinearLayout cuerpo;
  /**
   * Null until the first successful load. While null, guardar() does nothing and pintar() draws
   * only the title.
   */
  private JSONObject cuenta;
  private JSONArray vinculaciones, provincias;
  // Campos de datos, para leerlos al guardar.
  private final EditText[] campos = new EditText[6];
  /**
   * Set only inside the success callback of cargar(). Until then onResume() does not reload, so a
   * screen with no open account never calls the server.
   */
  private boolean cargado;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LinearLayout raiz = new LinearLayout(this);
    raiz.setOrientation(LinearLayout.VERTICAL);
    raiz.setBackgroundColor(Hoja.FONDO);

    ScrollView scroll = new ScrollView(this);
    cuerpo = new LinearLayout(this);
    cuerpo.setOrientation(LinearLayout.VERTICAL);
    cuerpo.setPadding(dp(24), dp(18), dp(24), dp(18));
    scroll.addView(cuerpo);
    // Zero height with weight 1 gives the scroll view all leftover height, which keeps the button
    // bar pinned at the bottom.
    raiz.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

    LinearLayout botones = new LinearLayout(this);
    botones.setPadding(dp(24), dp(8), dp(24), dp(12));
    botones.addView(boton("Atrás", false, v -> finish()),
        new LinearLayout.LayoutParams(0, dp(50), 1f));
    // A 12 dp spacer between two buttons of equal weight, so each takes half of the remaining
    // width.
    botones.addView(new View(this), new LinearLayout.LayoutParams(dp(12), 1));
    botones.addView(boton("Guardar", true, v -> guardar()),
        new LinearLayout.LayoutParams(0, dp(50), 1f));
    raiz.addView(botones);
    setContentView(raiz);

    titulo();
    // Placeholder that stays until pintar() clears the body after the first reply.
    cuerpo.addView(Hoja.texto(this, "Cargando…", 14, Hoja.TENUE, false));
    // With no session the placeholder is replaced and cargar() is skipped. cuenta stays null, so
    // Save does nothing and onResume never loads.
    if (!Cuenta.dentro(this)) {
      cuerpo.removeAllViews();
      titulo();
      cuerpo.addView(Hoja.texto(this, "No hay cuenta abierta en este móvil.", 15, Hoja.TENUE, false));
      return;
    }
    cargar();
  }

  @Override
  public void onResume() {
    super.onResume();
    // La primera vez se carga en onCreate; al volver a la pantalla se recarga.
    if (cargado) cargar();
  }

  /** Bloque redondeado que agrupa las filas. */
  private LinearLayout bloque() {
    LinearLayout b = new LinearLayout(this);
    b.setOrientation(LinearLayout.VERTICAL);
    b.setBackground(Hoja.redondo(this, BLOQUE, 16));
    cuerpo.addView(b, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    return b;
  }

  /** Botón de la barra inferior; el principal va en rojo. */
  private Button boton(String txt, boolean principal, View.OnClickListener f) {
    Button b = new Button(this);
    b.setText(txt);
    b.setAllCaps(false);
    b.setTextSize(16);
    b.setTypeface(Typeface.DEFAULT_BOLD);
    b.setTextColor(0xFFFFFFFF);
    b.setBackground(Hoja.redondo(this, principal ? Hoja.ROJO : Hoja.SECUNDARIO, 14));
    b.setOnClickListener(f);
    return b;
  }

  /** Columna con las vistas de un diálogo. */
  private LinearLayout caja(View... vistas) {
    LinearLayout c = new LinearLayout(this);
    c.setOrientation(LinearLayout.VERTICAL);
    c.setPadding(dp(4), dp(4), dp(4), 0);
    for (View v : vistas) {
      c.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
    return c;
  }

  private EditText campo(String ph, int tipo) {
    EditText e = new EditText(this);
    e.setHint(ph);
    e.setInputType(tipo);
    e.setTextSize(17);
    e.setTextColor(Hoja.TINTA);
    e.setHintTextColor(Hoja.APAGADO);
    e.setSingleLine(true);
    return e;
  }

  private void cargar() {
    // The load request carries no parameters.
    llamar("cuenta", new JSONObject(), d -> {
      cargado = true;
      // optJSONObject gives null when the key is missing, and pintar() then shows only the title.
      cuenta = d.optJSONObject("cuenta");
      vinculaciones = d.optJSONArray("vinculaciones");
      provincias = d.optJSONArray("provincias");
      pintar();
    });
  }

  private int dp(float d) {
    return Hoja.dp(this, d);
  }

  /** Selector de provincia. */
  private void elegirProvincia(EditText destino) {
    // Reached only from the provincia field, which pintar() wires only when provincias is non-null
    // and non-empty.
    int n = provincias.length();
    String[] nombres = new String[n];
    for (int i = 0; i < n; i++) nombres[i] = provincias.optString(i);
    // The tapped index w maps straight to nombres, so the field gets the exact server string.
    new Hoja(this).setTitle("Provincia")
        .setItems(nombres, (d, w) -> destino.setText(nombres[w])).show();
  }

  /** Etiqueta de sección encima de cada bloque de ajustes. */
  private void etiqueta(String s) {
    TextView t = Hoja.texto(this, s.toUpperCase(), 12, Hoja.ROJO, true);
    t.setLetterSpacing(0.1f);
    t.setPadding(dp(4), dp(18), 0, dp(8));
    cuerpo.addView(t);
  }

  /** Fila de ajustes: el concepto a la izquierda y el valor o la acción a la derecha. */
  private LinearLayout fila(LinearLayout en, String izquierda, String derecha, int color, Runnable alTocar) {
    LinearLayout f = new LinearLayout(this);
    f.setGravity(Gravity.CENTER_VERTICAL);
    f.setMinimumHeight(dp(56));
    f.setPadding(dp(16), dp(8), dp(16), dp(8));
    f.addView(Hoja.texto(this, izquierda, 16, Hoja.TINTA, false),
        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
    if (derecha != null) {
      // The "›" chevron is drawn larger (22) than value text (15). A null derecha leaves the row
      // with only its left label.
      f.addView(Hoja.texto(this, derecha, derecha.equals("›") ? 22 : 15, color, true));
    }
    if (alTocar != null) {
      // Toda la fila se puede tocar; si no hay acción, queda plana.
      TypedValue v = new TypedValue();
      // If the theme does not resolve the ripple attribute, the row stays clickable but shows no
      // touch feedback.
      if (getTheme().resolveAttribute(android.R.attr.selectableItemBackground, v, true))
        f.setForeground(getDrawable(v.resourceId));
      f.setOnClickListener(x -> alTocar.run());
    }
    en.addView(f);
    return f;
  }

  private void guardar() {
    if (cuenta == null) return;
    JSONObject o = new JSONObject();
    try {
      // Each value is trimmed and sent under its CLAVES key. The put exception is swallowed, so a
      // failed key is simply missing from the request.
      for (int i = 0; i < CLAVES.length; i++) o.put(CLAVES[i], campos[i].getText().toString().trim());
    } catch (Exception ignore) {
    }
    // Nombre is the only field checked on the device; a name of only spaces trims to empty and is
    // rejected here.
    if (o.optString("nombre").isEmpty()) {
      Vincular.aviso(this, "Falta el nombre", "Escribe tu nombre.");
      return;
    }
    llamar("cuenta_guardar", o, d -> {
      // The old cuenta is kept if the reply lacks one. Local session data is updated only when the
      // reply includes "usuario".
      if (d.optJSONObject("cuenta") != null) cuenta = d.optJSONObject("cuenta");
      if (d.has("usuario")) Cuenta.guardar(this, d);
      Toast.makeText(this, "Guardado", Toast.LENGTH_SHORT).show();
      // The repaint refills every field from cuenta, so the form now shows what the server
      // returned.
      pintar();
    });
  }

  /* ---------- red ---------- */

  /** Llama en segundo plano y, al volver, ejecuta {@code luego} en el hilo de la IU. */
  private void llamar(String accion, JSONObject o, Respuesta luego) {
    // The thread is named after the action. Its result is read only inside runOnUiThread.
    new Thread(() -> {
      JSONObject d = Cuenta.llamar(this, accion, o, true);
      runOnUiThread(() -> {
        // Replies that arrive after the screen starts closing are dropped.
        if (isFinishing()) return;
        if (d.optBoolean("ok")) luego.ok(d);
        else Vincular.aviso(this, "No se ha podido", d.optString("error", "Revisa la conexión."));
      });
    }, accion).start();
  }

  /* ---------- teléfono / email ---------- */

  private void pedirCodigo(String tipo, String cuerpo) {
    // Digits only, large and centred, because the user just copies the received code.
    EditText c = campo("Código", InputType.TYPE_CLASS_NUMBER);
    c.setTextSize(24);
    c.setGravity(Gravity.CENTER);
    new Hoja(this).setTitle("Código").setView(caja(Hoja.texto(this, cuerpo, 14, Hoja.TENUE, false), c))
        .setNegativeButton("Cancelar", null)
        .setPositiveButton("Comprobar", (d, w) -> {
          JSONObject o = new JSONObject();
          try {
            // tipo is the same "telefono" or "email" passed on by cambiarContacto, so the server
            // knows which pending change to confirm.
            o.put("tipo", tipo).put("codigo", c.getText().toString().trim());
          } catch (Exception ignore) {
          }
          llamar("contacto_codigo", o, r -> {
            if (r.optJSONObject("cuenta") != null) cuenta = r.optJSONObject("cuenta");
            Vincular.aviso(this, "Hecho", tipo.equals("telefono") ? "Teléfono cambiado y comprobado." : "Email cambiado y comprobado.");
            pintar();
          });
        }).show();
  }

  private void pintar() {
    // A full rebuild: new EditTexts replace campos, so anything typed but not saved is lost on
    // every repaint, including one after unlinking a team.
    cuerpo.removeAllViews();
    titulo();
    if (cuenta == null) return;

    etiqueta("Datos");
    LinearLayout datos = bloque();
    datos.setPadding(dp(16), dp(6), dp(16), dp(10));
    for (int i = 0; i < CLAVES.length; i++) {
      TextView nombreCampo = Hoja.texto(this, NOMBRES[i], 12, Hoja.TENUE, false);
      nombreCampo.setPadding(0, dp(8), 0, 0);
      datos.addView(nombreCampo);
      // "cp" gets a numeric keyboard; the other fields use word capitalisation.
      campos[i] = campo(NOMBRES[i], CLAVES[i].equals("cp") ? InputType.TYPE_CLASS_NUMBER : TEXTO);
      campos[i].setText(cuenta.optString(CLAVES[i]));
      // La provincia se elige de la lista, no se teclea.
      if (CLAVES[i].equals("provincia") && provincias != null && provincias.length() > 0) {
        // Not focusable, so a tap opens the list instead of the keyboard. With no provincias list
        // the field stays free text.
        campos[i].setFocusable(false);
        // A final copy of the index for the lambda; the loop variable i cannot be captured.
        final int idx = i;
        campos[i].setOnClickListener(x -> elegirProvincia(campos[idx]));
      }
      datos.addView(campos[i]);
    }

    // Acceso: teléfono, email y contraseña.
    etiqueta("Acceso");
    LinearLayout acceso = bloque();
    // A tick is added only when the account reports the phone as verified; the same applies to the
    // email row below.
    fila(acceso, "Teléfono  " + cuenta.optString("telefono")
            + (cuenta.optBoolean("telefono_verificado") ? "  ✓" : ""),
        "Cambiar", ROJO_CLARO, () -> cambiarContacto("telefono"));
    raya(acceso);
    fila(acceso, "Email  " + cuenta.optString("email")
            + (cuenta.optBoolean("email_verificado") ? "  ✓" : ""),
        "Cambiar", ROJO_CLARO, () -> cambiarContacto("email"));
    raya(acceso);
    fila(acceso, "Contraseña", "Cambiar", ROJO_CLARO, this::cambiarClave);

    // Equipos vinculados, uno por fila.
    etiqueta("Equipo");
    LinearLayout lista = bloque();
    // The null check is part of the loop condition, so a missing list simply skips the loop.
    for (int i = 0; vinculaciones != null && i < vinculaciones.length(); i++) {
      JSONObject v = vinculaciones.optJSONObject(i);
      if (v == null) continue;
      StringBuilder s = new StringBuilder(v.optString("equipo"));
      // El rol en texto o, si no lo hay, el rol tal cual.
      String rol = v.optString("rol_txt", v.optString("rol"));
      if (!rol.isEmpty()) s.append(" · ").append(rol);
      if (!v.optString("coche").isEmpty()) s.append(" · ").append(v.optString("coche"));
      // activa defaults to true, so only an explicit false marks the link as disabled.
      if (!v.optBoolean("activa", true)) s.append(" · desactivada");
      // miembro_id and the team name are captured per row, so each dialog unlinks its own row.
      final int miembro = v.optInt("miembro_id");
      String equipo = v.optString("equipo");
      fila(lista, s.toString(), "Desvincular", ROJO_CLARO,
          () -> new Hoja(this).setTitle("¿Desvincularte de «" + equipo + "»?")
              .setMessage("Tu cuenta sigue funcionando, pero sin los rallies de ese equipo.")
              .setNegativeButton("No", null)
              .setPositiveButton("Desvincular", (d, w) -> {
                JSONObject o = new JSONObject();
                try {
                  o.put("miembro_id", miembro);
                } catch (Exception ignore) {
                }
                llamar("desvincular", o, r -> {
                  // The list is replaced only if the reply carries one, but Cuenta.guardar always
                  // receives the reply.
                  if (r.has("vinculaciones")) vinculaciones = r.optJSONArray("vinculaciones");
                  Cuenta.guardar(this, r);
                  pintar();
                });
              }).show());
      raya(lista);
    }
    if (vinculaciones == null || vinculaciones.length() == 0) {
      // A placeholder row with no action, shown when there is no link at all.
      fila(lista, "Sin equipo", null, 0, null);
      raya(lista);
    }
    fila(lista, "Vincular con CM Manager (código del jefe de equipo)", "›", Hoja.TENUE,
        () -> Vincular.abrir(this));

    if (Cuenta.desactivado(this)) {
      // The warning appears only while Cuenta reports the account as disabled, below all blocks.
      TextView av = Hoja.texto(this, "⚠ " + Cuenta.desactivadoTexto(this), 14, 0xFFFFC93C, false);
      av.setPadding(dp(4), dp(12), 0, 0);
      cuerpo.addView(av);
    }
  }

  /** Separador fino entre filas del mismo bloque. */
  private void raya(LinearLayout en) {
    View r = new View(this);
    r.setBackgroundColor(RAYA);
    en.addView(r, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
  }

  /** Título de la pantalla, con la nota de que la cuenta es una sola para toda CM. */
  private void titulo() {
    cuerpo.addView(Hoja.texto(this, "Mi cuenta", 24, Hoja.TINTA, true));
    TextView sub = Hoja.texto(this, "La misma cuenta vale para todas las apps de CM y para CM Manager.", 13, Hoja.TENUE, false);
    sub.setPadding(0, dp(2), 0, dp(4));
    cuerpo.addView(sub);
  }

  private void cambiarClave() {
    EditText a = campo("Contraseña actual", CLAVE), n = campo("Contraseña nueva (6 o más)", CLAVE);
    new Hoja(this).setTitle("Cambiar la contraseña")
        .setView(caja(a, n))
        .setNegativeButton("Cancelar", null)
        .setPositiveButton("Cambiar", (d, w) -> {
          // Length is checked only on the new password: "abc12" (5) is rejected, "abc123" (6) is
          // sent.
          if (n.getText().length() < 6) {
            Vincular.aviso(this, "Contraseña corta", "Tiene que tener 6 caracteres o más.");
            return;
          }
          JSONObject o = new JSONObject();
          try {
            // Unlike other fields, passwords are sent untrimmed, so leading or trailing spaces
            // count.
            o.put("actual", a.getText().toString()).put("nueva", n.getText().toString());
          } catch (Exception ignore) {
          }
          llamar("clave_cambiar", o, r -> Vincular.aviso(this, "Hecho",
              "Contraseña cambiada. Vale ya en todas las apps de CM."));
        }).show();
  }

  private void cambiarContacto(String tipo) {
    boolean tel = tipo.equals("telefono");
    // A phone keyboard for telefono, an email keyboard otherwise.
    EditText v = campo(tel ? "Teléfono móvil nuevo" : "Email nuevo",
        tel ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    new Hoja(this).setTitle(tel ? "Cambiar el teléfono" : "Cambiar el email").setView(caja(v))
        .setNegativeButton("Cancelar", null)
        .setPositiveButton("Mandar código", (d, w) -> {
          JSONObject o = new JSONObject();
          try {
            o.put("tipo", tipo).put("valor", v.getText().toString().trim());
          } catch (Exception ignore) {
          }
          llamar("contacto_cambiar", o, r -> {
            // Only "limite", "sin_sms" and "error" stop here. Any other value, including a missing
            // one, goes on to ask for the code.
            String envio = r.optString("envio");
            if (envio.equals("limite")) {
              Vincular.aviso(this, "Demasiados intentos", "Espera un rato y vuelve a probar.");
              return;
            }
            if (envio.equals("sin_sms") || envio.equals("error")) {
              Vincular.aviso(this, "No se ha podido mandar el código", "Prueba otra vez en un rato.");
              return;
            }
            pedirCodigo(tipo, tel ? "Te hemos mandado un SMS con un código al teléfono nuevo." : "Te hemos mandado un código al email nuevo.");
          });
        }).show();
  }

  /** Respuesta del servidor ya revisada, en el hilo de la IU. */
  public interface Respuesta {
    /**
     * Called only on the UI thread and only with replies whose "ok" is true.
     */
    void ok(JSONObject datos);
  }
}
