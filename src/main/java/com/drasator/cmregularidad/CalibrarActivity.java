/*
 * Screen for setting the global odometer factor held in medidor.motor.calib. onCreate builds the
 * view tree once through pintar, which keeps the views that refrescar later rewrites; onResume
 * starts GPS and hooks refrescar into medidor.pantalla so live readings redraw, and onPause
 * unhooks it. Every way of getting a factor (a measured run, two readings, manual entry, history)
 * goes through proponer, which rejects values outside 0.8–1.2 and asks for confirmation. poner
 * then rounds the value, applies and stores it, and prepends it to a history capped at 20. A run
 * in progress lives in the shared preferences, so it outlasts the screen.
 */
package com.drasator.cmregularidad;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calibración del odómetro: la distancia del GPS se corrige por un factor global
 * (1,0000 = sin corregir) que se aplica a todas las distancias. Formas de
 * obtenerlo:
 *  1. Recorriendo una distancia del roadbook: se mide cuánto marca el GPS entre
 *     dos referencias y se compara con los km del roadbook.
 *  2. Con dos lecturas en una misma referencia: los km del roadbook y los de la
 *     app; la app calcula el factor sin volver a recorrer.
 *  3. Escribiéndolo a mano o recuperándolo del histórico.
 */
public class CalibrarActivity extends Activity {
    /**
     * Display density, set in onCreate before px() is first used.
     */
    private float densidad;
    private final Typeface cond = Typeface.create("sans-serif-condensed", Typeface.BOLD);
    /**
     * Shared object providing the motor readings, the preferences, GPS state and vibration.
     */
    private Medidor medidor;

    /**
     * Set by pintar; refrescar writes into them and returns early while actual is still null.
     */
    private LinearLayout raiz;
    private TextView actual, vivoEstado, vivoMedido, vivoCrudo;
    private Button empezar;

    // Recorrido en marcha, guardado en las preferencias: crudo = crudoM.
    private boolean calibrando() { return medidor.prefs.getBoolean("cal_en_marcha", false); }
    /**
     * Start reading of the raw (uncalibrated) metre counter. It prefers the double stored as raw
     * long bits under "cal_crudo0_d", then a float under "cal_crudo0", and gives 0 when neither
     * key exists.
     */
    private double crudoDesde() {
        if (medidor.prefs.contains("cal_crudo0_d"))
            return Double.longBitsToDouble(medidor.prefs.getLong("cal_crudo0_d", 0));
        return medidor.prefs.getFloat("cal_crudo0", 0f);
    }

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        // Must come before pintar, because every px() call scales by densidad.
        densidad = getResources().getDisplayMetrics().density;
        medidor = Medidor.de(this);
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(0xFF101216);
        sv.setFitsSystemWindows(true);
        raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setPadding(px(16), px(16), px(16), px(24));
        sv.addView(raiz);
        setContentView(sv);
        pintar();
    }

    @Override public void onResume() {
        super.onResume();
        // GPS is started each time the screen becomes visible, and refrescar is registered as the
        // callback that redraws on new readings.
        medidor.empezarGps();
        medidor.pantalla = this::refrescar;
        // Draws the current values at once instead of waiting for the first reading.
        refrescar();
    }
    @Override public void onPause() {
        super.onPause();
        // Only the callback is cleared; the run flag and start reading stay in preferences, so on
        // return the distance is still measured from the same start point.
        if (medidor.pantalla != null) medidor.pantalla = null;
        // El recorrido en marcha no se cancela al salir de la pantalla.
    }

    private void pintar() {
        // Clearing first lets pintar rebuild the whole screen; tarjeta attaches each card to raiz
        // as it is created, so the call order sets the card order.
        raiz.removeAllViews();
        LinearLayout cab = fila();
        cab.addView(titulo("CALIBRAR"), new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        cab.addView(boton("Volver", false, v -> finish()));
        raiz.addView(cab);
        raiz.addView(texto("La calibración corrige los metros que mide el GPS para que "
                + "cuadren con el roadbook del rally. Se aplica a todo: total, parcial, "
                + "km que quedan y cambios de media.", 14, 0xFF8A9099));

        // Valor vigente
        LinearLayout t0 = tarjeta("CALIBRACIÓN ACTUAL");
        actual = texto("", 40, 0xFFF3F4F6); actual.setTypeface(cond);
        t0.addView(actual);
        // Tagged views are looked up again with findViewWithTag in refrescar instead of being kept
        // in fields.
        TextView ex = texto("", 13, 0xFF8A9099); ex.setTag("explica"); t0.addView(ex);

        // (1) Recorriendo una distancia conocida
        LinearLayout t1 = tarjeta("1 · RECORRIENDO UNA DISTANCIA DEL ROADBOOK");
        t1.addView(texto("1. Para en una referencia del roadbook (mejor de 2 km o más, en "
                + "recta y con buena cobertura GPS).\n2. Pulsa «Empezar» y recórrela "
                + "hasta otra referencia.\n3. Pulsa «Terminar» y escribe los km que da "
                + "el roadbook entre las dos.", 14, 0xFFC4C9D1));
        vivoEstado = texto("", 14, 0xFFF5C518); vivoEstado.setPadding(0, px(10), 0, 0);
        t1.addView(vivoEstado);
        vivoMedido = texto("", 44, 0xFFF3F4F6); vivoMedido.setTypeface(cond);
        t1.addView(vivoMedido);
        vivoCrudo = texto("", 13, 0xFF8A9099); t1.addView(vivoCrudo);
        LinearLayout fe = fila();
        fe.setPadding(0, px(10), 0, 0);
        // One button both starts and ends a run, depending on the stored flag; refrescar swaps its
        // label to match.
        empezar = boton("Empezar", true, v -> {
            if (calibrando()) terminar(); else empezar();
        });
        fe.addView(empezar);
        fe.addView(boton("Cancelar", false, v -> {
            // Cancelling only clears the flag; the stored start reading stays until the next
            // empezar overwrites it.
            medidor.prefs.edit().putBoolean("cal_en_marcha", false).apply();
            refrescar();
        }));
        t1.addView(fe);

        // (2) Dos lecturas: roadbook + app
        LinearLayout t2 = tarjeta("2 · CON DOS LECTURAS (SIN VOLVER A RECORRER)");
        t2.addView(texto("Si en una referencia el roadbook dice, por ejemplo, 5,000 km y "
                + "tú marcas 4,965 km, la app calcula la calibración nueva.", 14, 0xFFC4C9D1));
        t2.addView(boton("Calcular con dos lecturas", false, v -> dosLecturas()));

        // (3) A mano e histórico
        LinearLayout t3 = tarjeta("3 · A MANO E HISTÓRICO");
        LinearLayout tf = fila();
        tf.addView(boton("Escribir a mano", false, v -> aMano()));
        tf.addView(boton("Histórico", false, v -> historico()));
        // The reset goes straight to poner, with no confirmation dialog, and passes 0 readings, so
        // its history entry has no real/gps fields.
        tf.addView(boton("Volver a 1,0000", false, v -> poner(1.0, "Sin calibrar", 0, 0)));
        t3.addView(tf);

        // Efectos
        LinearLayout t5 = tarjeta("CÓMO AFECTA A LOS METROS");
        TextView ay = texto("", 14, 0xFFC4C9D1); ay.setTag("ayuda"); t5.addView(ay);

        // Fills the new views with current values.
        refrescar();
    }

    private void empezar() {
        // The start reading is saved as the raw bits of a double, because a float keeps only about
        // 7 significant digits and would round a long metre count.
        medidor.prefs.edit()
                .putBoolean("cal_en_marcha", true)
                .putLong("cal_crudo0_d", Double.doubleToRawLongBits(medidor.motor.crudoM))
                .apply();
        medidor.vibrar(80);
        refrescar();
    }

    private void terminar() {
        // Uses raw metres, so the factor relates roadbook distance to uncorrected GPS distance
        // whatever the current calibration.
        double recorrido = medidor.motor.crudoM - crudoDesde();
        // Shorter runs are refused, and so is a negative difference; the run flag stays set so
        // driving can go on.
        if (recorrido < 200) {
            Toast.makeText(this, "Hace falta recorrer al menos 200 m (mejor 2 km o más).",
                    Toast.LENGTH_LONG).show();
            return;
        }
        EditText e = campoNum("km del roadbook (ej. 2,350)");
        new AlertDialog.Builder(this)
                .setTitle("¿Cuántos km da el roadbook?")
                .setMessage("Has recorrido " + Tramo.km(recorrido) + " km según el GPS "
                        + "(sin calibrar).")
                .setView(e)
                .setPositiveButton("Calcular", (d, w) -> {
                    Double rb = Tramo.numero(e.getText().toString());
                    // An unreadable, zero or negative entry closes the dialog without any change.
                    if (rb == null || rb <= 0) return;
                    // Roadbook metres divided by raw metres: 2,350 km in the roadbook over 2340
                    // raw m gives 2350 / 2340 ≈ 1.00427.
                    double nuevo = rb * 1000 / recorrido;
                    // The real and raw metres travel on to poner to be kept in the history entry.
                    proponer(nuevo, "Recorrido " + Tramo.km(rb * 1000) + " km", rb * 1000, recorrido);
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private void dosLecturas() {
        LinearLayout cont = new LinearLayout(this);
        cont.setOrientation(LinearLayout.VERTICAL);
        cont.setPadding(px(20), px(8), px(20), 0);
        EditText rb = campoNum("km que dice el roadbook (ej. 5,000)");
        EditText app = campoNum("km que marca la app (ej. 4,965)");
        cont.addView(rb); cont.addView(app);
        new AlertDialog.Builder(this)
                .setTitle("Calibrar con dos lecturas")
                .setView(cont)
                .setPositiveButton("Calcular", (d, w) -> {
                    Double r = Tramo.numero(rb.getText().toString());
                    Double a = Tramo.numero(app.getText().toString());
                    if (r == null || a == null || r <= 0 || a <= 0) return;
                    // The app reading already includes the current factor, so it is scaled by
                    // roadbook/app: with calib 1.0000, roadbook 5,000 and app 4,965 the result is
                    // 5 / 4.965 ≈ 1.00705.
                    double nuevo = medidor.motor.calib * r / a;
                    proponer(nuevo, "Roadbook " + Tramo.km(r * 1000) + " / app "
                            + Tramo.km(a * 1000), r * 1000, a * 1000 / medidor.motor.calib);
                })
                .setNegativeButton("Cancelar", null).show();
    }

    private void aMano() {
        EditText e = campoNum("ej. 1,0035");
        // Pre-filled with the current factor to 4 decimals.
        e.setText(Tramo.dec(medidor.motor.calib, 4));
        new AlertDialog.Builder(this)
                .setTitle("Calibración a mano")
                .setView(e)
                .setPositiveButton("Guardar", (d, w) -> {
                    Double v = Tramo.numero(e.getText().toString());
                    if (v == null) return;
                    // There is no range check here; proponer rejects anything outside 0.8–1.2.
                    proponer(v, "A mano", 0, 0);
                })
                .setNegativeButton("Cancelar", null).show();
    }

    private void historico() {
        try {
            // The history is a JSON array stored as a string, newest first because poner prepends.
            JSONArray a = new JSONArray(medidor.prefs.getString("calib_hist", "[]"));
            if (a.length() == 0) {
                Toast.makeText(this, "Aún no hay calibraciones guardadas.", Toast.LENGTH_SHORT).show();
                return;
            }
            String[] items = new String[a.length()];
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                // A missing "valor" reads as NaN, and missing text fields read as empty strings.
                items[i] = Tramo.dec(o.optDouble("valor"), 4) + " · "
                        + o.optString("fecha") + " · " + o.optString("origen");
            }
            new AlertDialog.Builder(this)
                    .setTitle("Volver a una calibración")
                    .setItems(items, (d, w) -> {
                        // w is the tapped index, which lines up with the items built above in the
                        // same order.
                        JSONObject o = a.optJSONObject(w);
                        if (o != null) proponer(o.optDouble("valor"),
                                "Del histórico (" + o.optString("fecha") + ")", 0, 0);
                    })
                    .setNegativeButton("Cerrar", null).show();
        } catch (Exception ignored) { }
    }

    /** Muestra el factor propuesto y la corrección resultante antes de guardarlo. */
    private void proponer(double nuevo, String origen, double reales, double medidos) {
        // Written as a negated range so that NaN (for example a history entry without a value)
        // fails as well as 1.25 or 0.75.
        if (!(nuevo >= 0.8 && nuevo <= 1.2)) {
            new AlertDialog.Builder(this)
                    .setMessage("Sale " + Tramo.dec(nuevo, 4) + ": más de un 20 % de "
                            + "diferencia. Revisa los datos.")
                    .setPositiveButton("Vale", null).show();
            return;
        }
        double ant = medidor.motor.calib;
        // Change in metres per km: (1.0035 − 1.0000) × 1000 = 3.5 m per km, shown as 35 m over 10
        // km.
        double difMPorKm = (nuevo - ant) * 1000;
        new AlertDialog.Builder(this)
                .setTitle("Calibración nueva: " + Tramo.dec(nuevo, 4))
                .setMessage("Antes: " + Tramo.dec(ant, 4) + "\n"
                        + "Cambio: " + (difMPorKm >= 0 ? "+" : "−")
                        + Tramo.dec(Math.abs(difMPorKm), 1) + " m por km\n\n"
                        + "En 10 km son " + (difMPorKm >= 0 ? "+" : "−")
                        + Math.round(Math.abs(difMPorKm) * 10) + " m.")
                .setPositiveButton("Guardar", (d, w) -> poner(nuevo, origen, reales, medidos))
                .setNegativeButton("Cancelar", null).show();
    }

    private void poner(double valor, String origen, double reales, double medidos) {
        // Rounds to 5 decimals, e.g. 1.0042735 becomes 1.00427.
        double v = Math.round(valor * 100000.0) / 100000.0;
        // The factor takes effect in memory at once; it is also saved as a float under "calib",
        // and any run in progress is ended whichever method produced the value.
        medidor.motor.calib = v;
        medidor.prefs.edit().putFloat("calib", (float) v)
                .putBoolean("cal_en_marcha", false).apply();
        try {
            JSONArray a = new JSONArray(medidor.prefs.getString("calib_hist", "[]"));
            JSONObject o = new JSONObject();
            // This date text is what historico later shows for the entry.
            o.put("fecha", new SimpleDateFormat("dd/MM/yyyy HH:mm", new Locale("es", "ES"))
                    .format(new Date()));
            o.put("valor", v);
            o.put("origen", origen);
            // Only the measured methods pass positive real metres, so only their entries carry
            // real and gps.
            if (reales > 0) { o.put("real", reales); o.put("gps", medidos); }
            JSONArray n = new JSONArray();
            n.put(o);
            // The new entry goes first, followed by at most 19 older ones, so the history holds
            // the 20 newest; a JSON error skips only the history, since the factor is already
            // saved.
            for (int i = 0; i < Math.min(a.length(), 19); i++) n.put(a.get(i));
            medidor.prefs.edit().putString("calib_hist", n.toString()).apply();
        } catch (Exception ignored) { }
        // Feedback and redraw happen even if the history update failed.
        medidor.vibrar(60);
        Toast.makeText(this, "Calibración guardada: " + Tramo.dec(v, 4),
                Toast.LENGTH_SHORT).show();
        refrescar();
    }

    private void refrescar() {
        // The callback may arrive before pintar has built the views.
        if (actual == null) return;
        double c = medidor.motor.calib;
        actual.setText(Tramo.dec(c, 4));
        View ex = raiz.findViewWithTag("explica");
        // Deviation in percent: calib 1.0035 gives 0.35 %, shown as 3.5 m per km (pct × 10); below
        // 0.005 % it counts as no correction.
        double pct = (c - 1.0) * 100;
        if (ex instanceof TextView)
            ((TextView) ex).setText(Math.abs(pct) < 0.005
                    ? "Sin corrección: se usan los metros del GPS tal cual."
                    : "Se " + (pct > 0 ? "suman " : "restan ") + Tramo.dec(Math.abs(pct) * 10, 1)
                    + " m por km (" + (pct > 0 ? "+" : "−") + Tramo.dec(Math.abs(pct), 2) + " %).");
        View ay = raiz.findViewWithTag("ayuda");
        if (ay instanceof TextView)
            ((TextView) ay).setText("Con " + Tramo.dec(c, 4) + ":\n"
                    + "· 1 km medido por el GPS = " + Tramo.dec(1000 * c, 1) + " m\n"
                    + "· 10 km = " + Tramo.dec(10 * c, 3) + " km\n"
                    + "· Si cada km del roadbook te sobran o faltan metros, cámbiala: "
                    + "1 m por km = 0,0010.\n"
                    + "· En el tramo, el botón AF ajusta la calibración en fino (±0,01 % y "
                    + "±0,5 %) y propone una según tus correcciones.");
        if (calibrando()) {
            // Clamped at zero, so a raw counter below the start reading shows 0 and not a negative
            // distance.
            double met = Math.max(0, medidor.motor.crudoM - crudoDesde());
            vivoEstado.setText(medidor.gpsConSenal()
                    ? "MIDIENDO… (GPS ±" + Math.round(medidor.motor.precisionM) + " m)"
                    : "MIDIENDO… ESPERANDO GPS");
            // Shows the calibrated distance, e.g. 2000 raw m at 1.0035 gives 2007 m, with the raw
            // figure on the line below.
            vivoMedido.setText(Tramo.km(met * c) + " km");
            vivoCrudo.setText("GPS sin calibrar: " + Tramo.km(met) + " km");
            // Keeps the label in step with the toggle at the Empezar button.
            empezar.setText("Terminar");
        } else {
            vivoEstado.setText(medidor.gpsConSenal() ? "Listo. GPS ±"
                    + Math.round(medidor.motor.precisionM) + " m" : "Sin GPS: sal a cielo abierto");
            vivoMedido.setText("—");
            vivoCrudo.setText("");
            empezar.setText("Empezar");
        }
    }

    // ---- widgets ----

    private LinearLayout tarjeta(String t) {
        // Builds a titled card, adds it to raiz at once and returns it so the caller can add
        // content.
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(px(16), px(12), px(16), px(14));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF171A1F); bg.setCornerRadius(px(14));
        // The border is at least 1 px even on low-density screens, where px(1) could round to 0.
        bg.setStroke(Math.max(1, px(1)), 0xFF23272E);
        c.setBackground(bg);
        TextView tt = texto(t, 12, 0xFF8A9099);
        tt.setLetterSpacing(0.1f);
        tt.setPadding(0, 0, 0, px(6));
        c.addView(tt);
        // Full width, natural height.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = px(12);
        raiz.addView(c, lp);
        return c;
    }

    private LinearLayout fila() {
        LinearLayout l = new LinearLayout(this);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    private EditText campoNum(String sugerencia) {
        EditText e = new EditText(this);
        e.setHint(sugerencia);
        // Numeric keyboard with decimals; the text is then read back through Tramo.numero, which
        // returns null when it cannot read it.
        e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        e.setTextSize(22);
        e.setGravity(Gravity.CENTER);
        return e;
    }

    private TextView titulo(String t) {
        TextView v = texto(t, 26, 0xFFF3F4F6); v.setTypeface(cond); return v;
    }

    private TextView texto(String t, float sp, int color) {
        TextView v = new TextView(this);
        v.setText(t); v.setTextSize(sp); v.setTextColor(color); return v;
    }

    private Button boton(String t, boolean primario, View.OnClickListener oc) {
        Button b = new Button(this);
        b.setText(t);
        b.setAllCaps(false); b.setTextSize(16); b.setTypeface(cond);
        b.setTextColor(0xFFFFFFFF);
        GradientDrawable g = new GradientDrawable();
        // The primary button is filled red and all others dark grey.
        g.setColor(primario ? 0xFFEF3226 : 0xFF2A2E35);
        g.setCornerRadius(px(12)); b.setBackground(g);
        b.setOnClickListener(oc);
        b.setMinHeight(px(44)); b.setPadding(px(16), 0, px(16), 0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = px(8); lp.topMargin = px(6); b.setLayoutParams(lp);
        return b;
    }

    /**
     * Converts dp to whole pixels, e.g. 16 dp at density 2.0 becomes 32 px.
     */
    private int px(float dpv) { return Math.round(dpv * densidad); }
}
