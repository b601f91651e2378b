/*
 * Builds, entirely in code, one screen that switches between several views by emptying and
 * refilling a single scrolling container: the rally list, a rally's sections, the stage list, and
 * editors for a rally or a stage. The flags enRallies and enSecciones, together with the bottom
 * bar's visibility (hidden only in editors), record which view is showing. onRestart,
 * onBackPressed and the pull-to-refresh handler read that state to repaint or to move back.
 * Rallies and stages are read and written through Almacen, and the cached stage list is reloaded
 * after every change of selected rally. Data from CM is fetched on a background thread and applied
 * on the UI thread, either importing one chosen rally or updating local rallies whose names match.
 * Tapping a stage selects it, resets Medidor and opens TramoActivity.
 */
package com.drasator.cmregularidad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ClickableViewAccessibility")
public class TramosActivity extends Activity {

    /**
     * raiz is the one container that every view clears and rebuilds. barra is the bottom bar, and
     * its visibility is the only marker that an editor is open.
     */
    private LinearLayout raiz, barra;
    /**
     * Every path through actualizar must call setRefreshing(false) on this view, or the spinner
     * stays on screen.
     */
    private SwipeRefreshLayout tirar;
    /**
     * Cached stages of the selected rally. Its positions are the indexes passed to Almacen.elegir
     * and compared with Almacen.actual, so it must be reloaded whenever the selected rally or the
     * stored stages change.
     */
    private List<Tramo> tramos;
    /**
     * Display density, set in onCreate before the first px call. px would return 0 if called
     * before that.
     */
    private float dp;
    /**
     * These two flags are never both true: rallies() and secciones() each clear the other flag,
     * and lista() clears both. Both false means the stage list, or an editor when barra is hidden.
     */
    private boolean enRallies, enSecciones;
    /**
     * Floating "+" button over the list; it is shown only in the rallies view.
     */
    private TextView mas;
    private final Typeface cond = Typeface.create("sans-serif-condensed", Typeface.BOLD);

    /**
     * Converts dp to pixels, rounding to the nearest pixel. For example, 16 dp at density 2.75
     * gives 44 px.
     */
    private int px(float d) { return Math.round(d * dp); }

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        // The density must be read before the first px call below; otherwise every padding and
        // size would come out as zero.
        dp = getResources().getDisplayMetrics().density;
        tramos = Almacen.tramos(this);

        LinearLayout cuerpo = new LinearLayout(this);
        cuerpo.setOrientation(LinearLayout.VERTICAL);
        cuerpo.setBackgroundColor(Color.parseColor("#101216"));
        cuerpo.setFitsSystemWindows(true);

        // The ScrollView sits inside the SwipeRefreshLayout, so pulling down while the list is at
        // its top runs actualizar.
        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        int pad = px(16);
        raiz.setPadding(pad, pad, pad, pad);
        sv.addView(raiz);

        // A FrameLayout is used so that the "+" button can float above the scrolling list at the
        // bottom-end corner.
        FrameLayout zona = new FrameLayout(this);
        // Tirar hacia abajo vuelve a leer CM (anota_rallies) y repinta la pantalla.
        tirar = new SwipeRefreshLayout(this);
        tirar.setColorSchemeColors(0xFFEF3226);
        tirar.setProgressBackgroundColorSchemeColor(0xFF171A1F);
        tirar.addView(sv);
        tirar.setOnRefreshListener(this::actualizar);
        zona.addView(tirar);
        mas = new TextView(this);
        mas.setText("+");
        mas.setTextSize(30);
        mas.setTextColor(Color.WHITE);
        mas.setGravity(Gravity.CENTER);
        GradientDrawable fondoMas = new GradientDrawable();
        fondoMas.setShape(GradientDrawable.OVAL);
        fondoMas.setColor(0xFFEF3226);
        mas.setBackground(fondoMas);
        mas.setElevation(px(6));
        mas.setContentDescription("Añadir rally");
        // The dialog offers two items: index 0 imports a rally from CM; any other index opens the
        // editor for a new, unsaved rally.
        mas.setOnClickListener(x -> new AlertDialog.Builder(this)
            .setTitle("Añadir rally")
            .setItems(new String[]{"Cargar rally de CM", "+ Rally nuevo"}, (d, i) -> {
                if (i == 0) cargarDeCm();
                else editarRally(true);
            })
            .setNegativeButton("Cancelar", null).show());
        // A 60 dp circle with a 20 dp margin takes up 80 dp at the bottom. rallies() pads the list
        // by 96 dp so that the last card can still be scrolled clear of it.
        FrameLayout.LayoutParams flap = new FrameLayout.LayoutParams(
                px(60), px(60), Gravity.END | Gravity.BOTTOM);
        flap.setMargins(0, 0, px(20), px(20));
        zona.addView(mas, flap);
        // Height 0 with weight 1 lets this area take all the vertical space left above the bottom
        // bar.
        cuerpo.addView(zona, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // Barra inferior: donde se va y se vuelve. «Tramos» cambia a los sueltos.
        barra = new LinearLayout(this);
        barra.setPadding(0, px(6), 0, px(8));
        // Two solid layers, with the upper one inset 1 dp from the top. This leaves a 1 dp strip
        // of the lighter colour as a divider along the top edge of the bar.
        barra.setBackground(new android.graphics.drawable.LayerDrawable(new Drawable[]{
            new android.graphics.drawable.ColorDrawable(Color.parseColor("#23272E")),
            new android.graphics.drawable.ColorDrawable(Color.parseColor("#101216"))
        }) {{ setLayerInset(1, 0, px(1), 0, 0); }});

        // The bar's children must stay in this order, Atrás 0, Rally 1, Tramos 2, Parámetros 3.
        // marcarBarra and rallies() pick the highlighted button by these indexes.
        barra.addView(botonBarra("Atrás", R.drawable.tab_atras, v -> onBackPressed()));
        barra.addView(botonBarra("Rally", R.drawable.tab_tramos, v -> rallies()));
        barra.addView(botonBarra("Tramos", R.drawable.tab_lista, v -> {
            // Selecting the pseudo-rally of loose stages changes which list Almacen.tramos
            // returns, so the cache is reloaded before the list is drawn.
            Almacen.elegirRally(this, Almacen.sueltos(this));
            tramos = Almacen.tramos(this);
            lista();
        }));
        barra.addView(botonBarra("Parámetros", R.drawable.tab_config, v -> {
            // The loose-stage set has no rally parameters, so only a real rally opens the
            // parameters editor.
            if (Almacen.rally(this).sueltos()) Dialogos.aviso(this, "Los tramos sueltos no tienen parámetros de rally: elige un rally");
            else editarRally(false);
        }));
        cuerpo.addView(barra);
        setContentView(cuerpo);
        // Se empieza por la lista de rallies.
        rallies();
    }

    /**
     * Runs when the screen comes back into view, for example after TramoActivity. Stored stages
     * may have changed elsewhere in the meantime.
     */
    @Override public void onRestart() {
        super.onRestart();
        // En un editor (sin barra) no se toca nada; si no, se repinta la vista
        // en la que se estaba.
        if (barra.getVisibility() != View.VISIBLE) return;
        tramos = Almacen.tramos(this);
        // The same precedence as actualizar: sections first, then rallies, and otherwise the stage
        // list.
        if (enSecciones) secciones(); else if (enRallies) rallies(); else lista();
    }

    /** Atrás: desde un editor, a la lista de tramos; desde la lista de un rally,
     *  a sus secciones; desde las secciones o los sueltos, a los rallies; desde
     *  los rallies, sale de la pantalla. */
    @Override public void onBackPressed() {
        // En un editor (barra oculta), Atrás vuelve a la lista de tramos.
        if (barra != null && barra.getVisibility() != View.VISIBLE) { lista(); return; }
        // Traced cases: in a real rally's stage list (both flags false, not loose), Back goes to
        // its sections. In the rally list, Back finishes the activity. From the sections, or from
        // the loose stages' list, it falls through to rallies().
        if (!enSecciones && (enRallies || !Almacen.rally(this).sueltos())) {
            if (!enRallies) secciones();
            else super.onBackPressed();
            return;
        }
        rallies();
    }

    // ---- Recarga: al tirar hacia abajo --------------------------------------

    /** Vuelve a leer CM, pone al día los rallies ya importados y repinta la
     *  vista en la que se estaba. */
    private void actualizar() {
        // En un editor (barra oculta) no se recarga nada.
        if (barra.getVisibility() != View.VISIBLE) { tirar.setRefreshing(false); return; }
        // The network call runs off the UI thread. All reading of the response and all view work
        // happen inside runOnUiThread.
        new Thread(() -> {
            JSONObject r = Cuenta.llamar(this, "anota_rallies", null, true);
            runOnUiThread(() -> {
                // cambios counts each local rally that was updated, not each rally that CM sent.
                int cambios = 0;
                if (r.optBoolean("ok") && r.optJSONArray("rallies") != null) {
                    // Los datos de CM mandan, pero solo sobre rallies YA
                    // importados (y activos): no se cargan por su cuenta.
                    JSONArray cm = r.optJSONArray("rallies");
                    List<Rally> locales = Almacen.rallies(this);
                    // Matching is by exact name. A CM rally with no local match is ignored, an
                    // inactive one is skipped, and if two local rallies share a name both are
                    // updated and both are counted.
                    for (int i = 0; i < cm.length(); i++) {
                        JSONObject jr = cm.optJSONObject(i);
                        if (jr == null || !jr.optBoolean("activo", true)) continue;
                        for (Rally local : locales) {
                            if (local.nombre.equals(jr.optString("nombre"))) { ponerAlDia(local, jr); cambios++; }
                        }
                    }
                    // The list is written back only when at least one rally was updated, so a
                    // refresh with no matches does not rewrite storage.
                    if (cambios > 0) Almacen.guardarRallies(this, locales);
                }
                // ponerAlDia may have changed the selected rally's stages, so the cache is
                // reloaded before the repaint.
                tramos = Almacen.tramos(this);
                tirar.setRefreshing(false);
                if (enSecciones) secciones();
                else if (enRallies) rallies();
                else lista();
                // Message choice: on failure, the error text is shown, or "sin conexión" if there
                // is none. On success with no matches, a plain refresh notice is shown. Otherwise
                // the count is shown, for example 2 gives "Actualizado con CM: 2 rallies".
                String msg = !r.optBoolean("ok")
                        ? "Pantalla actualizada (CM no contesta: "
                          + r.optString("error", "sin conexión") + ")"
                        : cambios == 0 ? "Pantalla actualizada"
                        : "Actualizado con CM: " + cambios + (cambios == 1 ? " rally" : " rallies");
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            });
        }, "cm-actualizar").start();
    }

    /** Alinear el segundo con el reloj oficial DEL RALLY (el de la organización):
     *  se pide una hora entre 10 y 20 s por delante y se toca YA justo al verla
     *  en ese reloj; la diferencia queda como ajuste. */
    private void alToque(Motor m, int[] fuente, long[] ajuste, boolean[] oficial) {
        // The starting time is the time of the chosen source, plus the current adjustment when the
        // official clock is on, so the target is read off the same clock the user is checking.
        long ya = System.currentTimeMillis() + m.desfasePara(fuente[0])
                + (oficial[0] ? ajuste[0] : 0);
        // Integer division rounds down to the last 10 s mark, and adding 2 steps lands strictly
        // more than 10 s and at most 20 s ahead. For example, 12:00:03.4 rounds down to 12:00:00,
        // giving a target of 12:00:20, 16.6 s away.
        long objetivo = 10_000L * (ya / 10_000L + 2); // múltiplo de 10 s, entre 10 y 20 s por delante
        TextView msg = texto("", 18, 0xFFF3F4F6);
        msg.setPadding(px(20), px(16), px(20), px(8));
        msg.setText("Mira el reloj oficial de la organización y toca YA justo "
                + "cuando marque\n\n" + horaCent(objetivo).substring(0, 8));
        new AlertDialog.Builder(this).setTitle("Sincronizar al toque").setView(msg)
            .setPositiveButton("YA", (d, w) -> {
                // The old adjustment is left out here, so the new error replaces it rather than
                // adding to it.
                long ahora = System.currentTimeMillis() + m.desfasePara(fuente[0]);
                // Example: the target is 12:00:20.000 and the tap happens when the source reads
                // 12:00:19.750. The error is +250 ms, which is stored as the adjustment and shown
                // as "+0,25 s".
                long error = objetivo - ahora; // >0 si el móvil iba por detrás
                String txt;
                // A difference over 60 s is treated as a missed tap. The previous adjustment and
                // official flag stay unchanged.
                if (Math.abs(error) > 60_000) txt = "Más de un minuto de diferencia: prueba otra vez";
                else { ajuste[0] = error; oficial[0] = true;
                    txt = "Ajuste: " + (error >= 0 ? "+" : "−") + seg(Math.abs(error))
                        + ". Guarda el rally para usarlo."; }
                Toast.makeText(this, txt, Toast.LENGTH_LONG).show();
            }).setNegativeButton("Cancelar", null).create().show();
    }

    // ---- Lista de tramos ----------------------------------------------------

    private void lista() {
        enRallies = false;
        enSecciones = false;
        // The "+" button belongs only to the rally list. It is null-checked here even though
        // onCreate has already built it.
        if (mas != null) mas.setVisibility(View.GONE);
        raiz.setPadding(px(16), px(16), px(16), px(16));
        raiz.removeAllViews();
        barra.setVisibility(View.VISIBLE);
        // marcarBarra reads the selected rally, so the highlight matches whether this is a real
        // rally or the loose set.
        marcarBarra();
        // Título según sea un rally o los tramos sueltos.
        boolean suelto = Almacen.rally(this).sueltos();
        raiz.addView(titulo(suelto ? "TRAMOS SUELTOS" : "RALLY"));

        // Datos del rally: nombre, fecha, parámetros de reglamento y el acceso
        // a secciones.
        Rally ra = Almacen.rally(this);
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(px(14), px(12), px(14), px(12));
        card.setBackground(fondo(0xFF171A1F, 0xFF23272E));
        TextView tit = texto(ra.nombre, 22, 0xFFF3F4F6);
        tit.setTypeface(cond);
        card.addView(tit);
        if (!ra.fecha.isEmpty()) card.addView(texto(ra.fecha, 14, 0xFFC4C9D1));
        // Totales del rally: secciones · tramos · km REGULARIDAD + km ENLACES.
        // «+» en los regularidad si falta alguna longitud por rellenar.
        java.util.Set<Integer> secs = new java.util.HashSet<>();
        double kmReg = 0, kmEnl = 0; boolean falta = false;
        for (Tramo t : ra.tramos) {
            int s = orden(t.nombre)[0];
            if (s > 0) secs.add(s);
            // A stage with no length does not add to the regularity total but sets falta. The
            // total is then shown with a trailing "+" to mark it as incomplete.
            if (t.longitudM > 0) kmReg += t.longitudM; else falta = true;
            kmEnl += t.enlaceM;
        }
        // Dos filas: SECCIONES · TRAMOS, y KM REGULARIDAD · KM ENLACES · KM TOTALES.
        LinearLayout totales = fila();
        totales.setPadding(0, px(10), 0, px(2));
        totales.addView(cifra(secs.isEmpty() ? "—" : String.valueOf(secs.size()), "SECCIONES"),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        totales.addView(cifra(String.valueOf(ra.tramos.size()), "TRAMOS"),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        card.addView(totales);
        LinearLayout kms = fila();
        kms.setPadding(0, px(6), 0, px(4));
        // Stored lengths are in metres and shown in km with two decimals. A zero total shows a
        // dash instead of a zero figure.
        kms.addView(cifra(kmReg > 0 ? Tramo.dec(kmReg / 1000, 2) + (falta ? "+" : "") : "—",
                "KM REGULARIDAD"), new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        kms.addView(cifra(kmEnl > 0 ? Tramo.dec(kmEnl / 1000, 2) : "—", "KM ENLACES"),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        double kmTot = kmReg + kmEnl;
        kms.addView(cifra(kmTot > 0 ? Tramo.dec(kmTot / 1000, 2) : "—", "KM TOTALES"),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        card.addView(kms);
        // Alert line: with both limits set it reads, for example, "50 km/h o +20 % sobre la
        // media". With neither set it reads "Sin alerta de velocidad". The no-control distance is
        // always appended, even when it is 0 m.
        card.addView(texto((ra.velMaxKmh > 0 || ra.radarPct > 0
                ? "Alerta de velocidad: "
                  + (ra.velMaxKmh > 0 ? Math.round(ra.velMaxKmh) + " km/h" : "")
                  + (ra.velMaxKmh > 0 && ra.radarPct > 0 ? " o " : "")
                  + (ra.radarPct > 0 ? "+" + Math.round(ra.radarPct) + " % sobre la media" : "")
                : "Sin alerta de velocidad") + " · sin control "
                   + Math.round(ra.sinControlTrasM) + " m tras población", 13, 0xFF8A9099));
        if (!ra.notas.isEmpty()) card.addView(texto(ra.notas, 13, 0xFFC4C9D1));
        TextView ir = texto("Ver los tramos ›", 15, 0xFFF19A93);
        ir.setTypeface(cond);
        ir.setPadding(0, px(8), 0, 0);
        card.addView(ir);
        // Toda la tarjeta es el botón: tocarla entra a las secciones.
        card.setOnClickListener(v -> secciones());
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cp.topMargin = px(10);
        // The summary card appears only for a real rally. The loose set gets a hint pointing to
        // the Rally button instead.
        if (!suelto) raiz.addView(card, cp);
        else raiz.addView(texto("Tramos que no son de ningún rally. Para un rally: botón «Rally».",
                14, 0xFF8A9099));

        // Tarjeta del tramo en uso.
        Tramo actual = Almacen.tramoActual(this);
        LinearLayout enUso = new LinearLayout(this);
        enUso.setOrientation(LinearLayout.VERTICAL);
        enUso.setPadding(px(14), px(12), px(14), px(12));
        enUso.setBackground(fondo(0xFF2A1110, 0xFFEF3226));
        TextView u1 = texto("TRAMO EN USO", 12, 0xFFF19A93);
        u1.setLetterSpacing(0.1f);
        enUso.addView(u1);
        TextView u2 = texto(actual == null ? "Sin tramo" : actual.nombre, 20, 0xFFF3F4F6);
        u2.setTypeface(cond);
        enUso.addView(u2);
        if (actual != null) {
            // Summary, for example: "3 medias · 14,000 km · empieza a 49,80 km/h". Each part after
            // the count is added only when its data exists.
            String r = actual.medias.size() + (actual.medias.size() == 1 ? " media" : " medias");
            if (actual.longitudM > 0) r += " · " + Tramo.km(actual.longitudM) + " km";
            if (!actual.medias.isEmpty()) r += " · empieza a " + Tramo.dec(actual.medias.get(0).kmh, 2) + " km/h";
            enUso.addView(texto(r, 13, 0xFFC4C9D1));
            // Acceso directo a la pantalla de control con el tramo en uso.
            LinearLayout accionEnUso = fila();
            accionEnUso.setPadding(0, px(8), 0, 0);
            accionEnUso.addView(boton("Abrir pantalla de control", true,
                    v -> startActivity(new Intent(this, TramoActivity.class)
                        .putExtra("desde_tramos", true))));
            enUso.addView(accionEnUso);
        }
        LinearLayout.LayoutParams up = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        up.topMargin = px(12);
        raiz.addView(enUso, up);

        LinearLayout cab = fila();
        cab.setPadding(0, px(18), 0, 0);
        cab.addView(titulo("TRAMOS"), new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // editar(-1) opens the editor for a new stage.
        cab.addView(boton("+ Tramo", true, v -> editar(-1)));
        raiz.addView(cab);
        raiz.addView(texto("Toca un tramo para usarlo. Con «Editar» cambias medias, zonas sin control y referencias.",
                14, 0xFF8A9099));

        // sel is a position in the stored stage list. Comparing it with i is only correct because
        // tramos holds that same list in the same order.
        int sel = Almacen.actual(this);
        for (int i = 0; i < tramos.size(); i++) {
            Tramo t = tramos.get(i);
            LinearLayout fila = new LinearLayout(this);
            fila.setOrientation(LinearLayout.HORIZONTAL);
            fila.setGravity(Gravity.CENTER_VERTICAL);
            fila.setPadding(px(14), px(12), px(10), px(12));
            fila.setBackground(fondo(i == sel ? 0xFF2A1110 : 0xFF171A1F,
                                     i == sel ? 0xFFEF3226 : 0xFF23272E));

            LinearLayout info = new LinearLayout(this);
            info.setOrientation(LinearLayout.VERTICAL);
            TextView n = texto(t.nombre, 19, 0xFFF3F4F6);
            n.setTypeface(cond);
            info.addView(n);
            String resumen = t.medias.size() + (t.medias.size() == 1 ? " media" : " medias");
            if (t.longitudM > 0) resumen += " · " + Tramo.km(t.longitudM) + " km";
            if (!t.zonas.isEmpty()) resumen += " · " + t.zonas.size() + (t.zonas.size()==1?" zona":" zonas");
            if (!t.refs.isEmpty()) resumen += " · " + t.refs.size() + " ref.";
            if (!t.medias.isEmpty()) resumen += " · empieza a " + Tramo.dec(t.medias.get(0).kmh, 2) + " km/h";
            if (i == sel) resumen += " · EN USO";
            info.addView(texto(resumen, 13, i == sel ? 0xFFF19A93 : 0xFF8A9099));
            fila.addView(info, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            // A final copy of the loop index, so that each row's listeners keep their own
            // position.
            final int idx = i;
            fila.addView(boton("Editar", false, v -> editar(idx)));
            // Tocar el tramo (fuera de «Editar») lo deja en uso, pone el
            // medidor a cero y abre la pantalla de control.
            fila.setOnClickListener(v -> {
                // The selection is stored first, then Medidor leaves free mode if it is on, is
                // zeroed and reloads the stage. secciones() follows the same sequence for its
                // rows.
                Almacen.elegir(this, idx);
                Medidor med = Medidor.de(this);
                if (med.libre) med.ponerLibre(false);
                med.aCero();
                med.recargarTramo();
                startActivity(new Intent(this, TramoActivity.class).putExtra("desde_tramos", true));
            });

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = px(10);
            raiz.addView(fila, lp);
        }
    }

    // ---- Rallies ------------------------------------------------------------

    /** Marca en la barra inferior dónde está el usuario: 'Rally' iluminado
     *  dentro de un rally y 'Tramos' en los tramos sueltos. */
    private void marcarBarra() {
        boolean suelto = Almacen.rally(this).sueltos();
        final int off = 0xFF7C8590, on = 0xFFEF3226;
        for (int i = 0; i < barra.getChildCount(); i++) {
            // The cast holds because botonBarra builds every child of the bar as a TextView.
            TextView b = (TextView) barra.getChildAt(i);
            int c = (i == 1 && !suelto) || (i == 2 && suelto) ? on : off;
            b.setTextColor(c);
            // The icons were mutated in botonBarra, so tinting one button's icon does not recolour
            // the same drawable elsewhere.
            for (Drawable d : b.getCompoundDrawables()) if (d != null) d.setTint(c);
        }
    }

    /** Pide a CM los rallies del equipo y deja elegir cuál importar. */
    private void cargarDeCm() {
        // The loading overlay is shown before the thread starts and removed first on the UI
        // thread, so every exit path below clears it.
        Carga.en(this).mostrar("Un momento…", "Leyendo los rallies de CM");
        new Thread(() -> {
            JSONObject r = Cuenta.llamar(this, "anota_rallies", null, true);
            runOnUiThread(() -> {
                Carga.en(this).quitar();
                // A failed call shows the error text, or a generic message when none is given, and
                // nothing is stored.
                if (!r.optBoolean("ok")) {
                    Toast.makeText(this, r.optString("error", "No se ha podido leer CM."), Toast.LENGTH_LONG).show();
                    return;
                }
                JSONArray ra = r.optJSONArray("rallies");
                // A missing or empty list shows the optional "aviso" text from the response, or a
                // default message.
                if (ra == null || ra.length() == 0) {
                    Toast.makeText(this, r.optString("aviso", "Tu equipo no tiene rallies en CM."), Toast.LENGTH_LONG).show();
                    return;
                }
                String[] nombres = new String[ra.length()];
                for (int i = 0; i < ra.length(); i++) {
                    JSONObject o = ra.optJSONObject(i);
                    String n = o == null ? "" : o.optString("nombre", "Rally");
                    String f = o == null ? "" : o.optString("fecha_ini", "");
                    // A start date in yyyy-mm-dd form is rearranged with substrings: characters
                    // 8–9 become the day, 5–6 the month and 0–3 the year, giving dd/mm/yyyy. Any
                    // other format is shown as it came.
                    if (f.matches("\\d{4}-\\d{2}-\\d{2}")) f = f.substring(8) + "/" + f.substring(5, 7) + "/" + f.substring(0, 4);
                    // Inactive rallies are still listed, with a suffix; importar turns them away
                    // when chosen.
                    nombres[i] = n + (f.isEmpty() ? "" : " · " + f)
                            + (o != null && !o.optBoolean("activo", true) ? " · pendiente de activar" : "");
                }
                new AlertDialog.Builder(this)
                    .setTitle("¿Qué rally cargo?")
                    .setItems(nombres, (d, w) -> importar(ra.optJSONObject(w)))
                    .setNegativeButton("Cancelar", null).show();
            });
        }, "cm").start();
    }

    /**
     * Importa UN rally de CM: si no hay ninguno con su nombre se crea, se elige
     * y se cargan sus tramos con medias. Un tramo con el mismo nombre se
     * sustituye conservando sus zonas, referencias, tiempo del roadbook y
     * enlace. Un tramo sin medias se omite.
     */
    private void importar(JSONObject o) {
        if (o == null) return;
        // An inactive rally only gets an explanatory dialog; nothing is created, selected or
        // saved.
        if (!o.optBoolean("activo", true)) {
            new AlertDialog.Builder(this)
                .setMessage("«" + o.optString("nombre") + "» está pendiente de activar. "
                    + "Actívalo en CM Manager y vuelve a cargarlo.")
                .setPositiveButton("Vale", null).show();
            return;
        }
        String nombre = o.optString("nombre", "Rally");
        List<Rally> todos = Almacen.rallies(this);
        int idx = -1;
        // The loop has no break, so if several local rallies share the name, the last one is used.
        for (int i = 0; i < todos.size(); i++) if (todos.get(i).nombre.equals(nombre)) idx = i;
        // A new rally is appended and saved before elegirRally runs, so that the index passed to
        // it already exists in storage.
        if (idx < 0) {
            // Rally nuevo: nombre y fecha de CM (aaaa-mm-dd pasa a dd/mm/aaaa).
            Rally nuevo = new Rally(nombre);
            String f = o.optString("fecha_ini", "");
            nuevo.fecha = f.matches("\\d{4}-\\d{2}-\\d{2}")
                ? f.substring(8) + "/" + f.substring(5, 7) + "/" + f.substring(0, 4) : f;
            todos.add(nuevo);
            Almacen.guardarRallies(this, todos);
            idx = todos.size() - 1;
        }
        Almacen.elegirRally(this, idx);
        // From here on, tramos is the selected rally's stage list, and the merge below edits it in
        // place before Almacen.guardar writes it.
        tramos = Almacen.rally(this).tramos;
        JSONArray lista = o.optJSONArray("tramos");
        int cargados = 0, sinMedias = 0;
        if (lista != null) for (int i = 0; i < lista.length(); i++) {
            JSONObject t = lista.optJSONObject(i);
            if (t == null) continue;
            String tnombre = t.optString("nombre", "");
            // When nombre is empty, a name is built from codigo and tramo joined by " · " and
            // trimmed.
            if (tnombre.isEmpty()) tnombre = (t.optString("codigo", "") + " · " + t.optString("tramo", "")).trim();
            if (tnombre.isEmpty()) tnombre = "Tramo";
            Tramo dest = new Tramo(tnombre);
            // Longitud del tramo de regularidad (km de CM), en metros.
            double km = t.isNull("km") ? 0 : t.optDouble("km", 0);
            if (km > 0) dest.longitudM = km * 1000.0;
            JSONArray mm = t.optJSONArray("medias");
            if (mm != null) for (int j = 0; j < mm.length(); j++) {
                JSONObject m = mm.optJSONObject(j);
                // Only entries with a positive average are kept, and each start point is converted
                // to metres. For example, km 2.35 with media 46 becomes Media(2350, 46).
                if (m != null && m.optDouble("media", 0) > 0)
                    dest.medias.add(new Tramo.Media(m.optDouble("km", 0) * 1000.0, m.optDouble("media")));
            }
            // A stage with no usable average is counted in sinMedias and left out of the list.
            if (dest.medias.isEmpty()) { sinMedias++; continue; }
            // If the first average starts after 0, a copy of it at 0 is put in front so the whole
            // stage is covered. For example, 50 km/h from 1200 m adds (0, 50) before it.
            if (dest.medias.get(0).desdeM > 0)
                dest.medias.add(0, new Tramo.Media(0, dest.medias.get(0).kmh));

            // ¿Ya existe un tramo con este nombre? Las medias y la longitud
            // vienen de CM; las zonas, referencias, tiempo del roadbook y
            // enlace se conservan del local.
            int existe = -1;
            // The last stage with the same name wins if there are duplicates.
            for (int j = 0; j < tramos.size(); j++) if (tramos.get(j).nombre.equals(dest.nombre)) existe = j;
            // The replacement keeps zones, references, roadbook time and link distance from the
            // local stage. Averages and length come only from CM, so a CM stage without km leaves
            // the new Tramo's default length.
            if (existe >= 0) {
                Tramo ant = tramos.get(existe);
                dest.zonas.addAll(ant.zonas);
                dest.refs.addAll(ant.refs);
                dest.tiempoRbS = ant.tiempoRbS;
                dest.enlaceM = ant.enlaceM;
                tramos.set(existe, dest);
            } else {
                tramos.add(dest);
            }
            cargados++;
        }
        // The list is saved once after the merge. The placeholder "TR 1" without averages is then
        // removed and the list saved again.
        Almacen.guardar(this, tramos);
        // Se quita un «TR 1» sin medias que haya quedado.
        tramos.removeIf(t -> t.nombre.equals("TR 1") && t.medias.isEmpty());
        Almacen.guardar(this, tramos);
        String msg = "«" + nombre + "»: " + cargados
                + (cargados == 1 ? " tramo cargado" : " tramos cargados") + " de CM";
        if (sinMedias > 0) msg += ". " + sinMedias + " sin medias en CM (no se cargan)";
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        // The sections view reads the cached tramos, which now holds the imported rally.
        secciones();
    }

    /** Saca del nombre del tramo [sección, sector, tramo]; 0 donde no aparece. */
    public static int[] orden(String id) {
        java.util.regex.Matcher ms =
            java.util.regex.Pattern.compile("(?i)(?:\\bS|secci[óo]n\\s*)(\\d{1,2})\\b").matcher(id);
        int s = ms.find() ? Integer.parseInt(ms.group(1)) : 0;
        java.util.regex.Matcher mr =
            java.util.regex.Pattern.compile("(?i)sector\\s*(\\d{1,2})").matcher(id);
        int r = mr.find() ? Integer.parseInt(mr.group(1)) : 0;
        java.util.regex.Matcher mt =
            java.util.regex.Pattern.compile("(?i)\\b(?:TR|TC|tramo|SS|ZR)\\s*(\\d{1,3})").matcher(id);
        int t = mt.find() ? Integer.parseInt(mt.group(1)) : 0;
        return new int[]{s, r, t};
    }

    /** Pastilla de pestaña (abiertos/cerrados); la elegida va resaltada. */
    private TextView pastilla(String txt, boolean on, Runnable alTocar) {
        TextView p = texto(txt, 15, on ? 0xFFFFFFFF : 0xFFC4C9D1);
        p.setTypeface(cond);
        p.setPadding(px(16), px(8), px(16), px(8));
        p.setBackground(fondo(on ? 0xFFEF3226 : 0xFF171A1F, on ? 0xFFEF3226 : 0xFF23272E));
        p.setOnClickListener(v -> alTocar.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = px(8);
        p.setLayoutParams(lp);
        return p;
    }

    /**
     * Full-width, wrap-height layout params with a top margin given in dp.
     */
    private LinearLayout.LayoutParams margenArriba(int arriba) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = px(arriba);
        return lp;
    }

    /** Pone al día un rally YA importado con los datos de CM: cambia medias y
     *  longitud de los tramos que traen medias y crea los que falten. No toca
     *  su nombre, fecha ni parámetros, ni las zonas y referencias. */
    private static void ponerAlDia(Rally dest, JSONObject o) {
        JSONArray lista = o.optJSONArray("tramos");
        if (lista == null) return;
        for (int i = 0; i < lista.length(); i++) {
            JSONObject t = lista.optJSONObject(i);
            if (t == null) continue;
            String tnombre = t.optString("nombre", "");
            if (tnombre.isEmpty()) tnombre = (t.optString("codigo", "") + " · " + t.optString("tramo", "")).trim();
            if (tnombre.isEmpty()) continue;
            java.util.List<Tramo.Media> medias = new java.util.ArrayList<>();
            JSONArray mm = t.optJSONArray("medias");
            if (mm != null) for (int j = 0; j < mm.length(); j++) {
                JSONObject m = mm.optJSONObject(j);
                if (m != null && m.optDouble("media", 0) > 0)
                    medias.add(new Tramo.Media(m.optDouble("km", 0) * 1000.0, m.optDouble("media")));
            }
            if (medias.isEmpty()) continue;
            // Same rule as in importar: a first average starting after 0 gets a copy at 0 put in
            // front.
            if (medias.get(0).desdeM > 0)
                medias.add(0, new Tramo.Media(0, medias.get(0).kmh));
            Tramo dst = null;
            // The last stage with the same name is the one updated.
            for (Tramo x : dest.tramos) if (x.nombre.equals(tnombre)) dst = x;
            if (dst == null) { dst = new Tramo(tnombre); dest.tramos.add(dst); }
            dst.medias.clear();
            dst.medias.addAll(medias);
            // The length is overwritten only when CM gives a positive km, so the local length
            // survives when CM has none.
            double km = t.isNull("km") ? 0 : t.optDouble("km", 0);
            if (km > 0) dst.longitudM = km * 1000.0;
        }
    }

    /** Lista de rallies en dos pestañas: abiertos y cerrados. */
    @SuppressLint("ClickableViewAccessibility")
    private void rallies() {
        enRallies = true;
        enSecciones = false;
        raiz.removeAllViews();
        barra.setVisibility(View.VISIBLE);
        mas.setVisibility(View.VISIBLE);
        // En la barra se ilumina «Rally».
        final int off = 0xFF7C8590, on = 0xFFEF3226;
        // Unlike marcarBarra, this lights "Rally" whatever rally is selected, because the view is
        // the rally list itself.
        for (int i = 0; i < barra.getChildCount(); i++) {
            TextView b = (TextView) barra.getChildAt(i);
            int c = i == 1 ? on : off;
            b.setTextColor(c);
            for (Drawable d : b.getCompoundDrawables()) if (d != null) d.setTint(c);
        }
        // Padding inferior: el + flota sobre la lista (FrameLayout)
        // y la última tarjeta no puede quedar escondida detrás.
        raiz.setPadding(px(16), px(16), px(16), px(96));
        raiz.addView(titulo("RALLIES"));

        List<Rally> todos = Almacen.rallies(this);
        int abiertos = 0, cerrados = 0;
        for (Rally rl : todos) { if (rl.sueltos()) continue; if (rl.cerrado()) cerrados++; else abiertos++; }
        // The chosen tab is kept in the "ver_cerrados" preference, so it survives a restart. Each
        // chip writes it and rebuilds the view.
        boolean muestraCerrados = Almacen.prefs(this).getBoolean("ver_cerrados", false);

        LinearLayout tabs = fila();
        tabs.setPadding(0, px(8), 0, px(4));
        tabs.addView(pastilla("Abiertos · " + abiertos, !muestraCerrados, () -> {
            Almacen.prefs(this).edit().putBoolean("ver_cerrados", false).apply(); rallies(); }));
        tabs.addView(pastilla("Cerrados · " + cerrados, muestraCerrados, () -> {
            Almacen.prefs(this).edit().putBoolean("ver_cerrados", true).apply(); rallies(); }));
        raiz.addView(tabs);

        // enuso is compared with the loop position, so both indexes have to come from the same
        // order of Almacen.rallies.
        int enuso = Almacen.rallyActualIdx(this);
        int mostrados = 0;
        for (int i = 0; i < todos.size(); i++) {
            Rally rl = todos.get(i);
            if (rl.sueltos() || rl.cerrado() != muestraCerrados) continue;
            mostrados++;
            raiz.addView(tarjetaRally(rl, i, i == enuso), margenArriba(10));
        }
        if (mostrados == 0) {
            // A first-use hint appears when there is at most one rally and no real one, for
            // example only the loose set. Otherwise the empty message depends on the tab.
            String aviso = todos.size() <= 1 && abiertos + cerrados == 0
                    ? "Aún no tienes rallies. Pulsa «+» para cargar uno de CM o crear uno nuevo."
                    : muestraCerrados ? "No hay rallies cerrados."
                    : "No hay rallies abiertos. Pulsa «+» para cargar uno de CM o crear uno nuevo.";
            TextView vacio = texto(aviso, 15, 0xFF8A9099);
            vacio.setPadding(0, px(20), 0, 0);
            raiz.addView(vacio);
        } else {
            TextView aviso = texto("Toca un rally para ver sus tramos"
                + " · desliza a la derecha para borrarlo", 12, 0xFF8A9099);
            aviso.setPadding(0, px(10), 0, 0);
            raiz.addView(aviso);
        }
    }

    /** Tarjeta de rally: debajo, el aviso rojo de borrar; encima, el contenido.
     *  Tocarla entra al rally; deslizarla a la derecha pide confirmación para
     *  borrarlo. */
    @SuppressLint("ClickableViewAccessibility")
    private View tarjetaRally(Rally r, int idx, boolean enUso) {
        FrameLayout tarjeta = new FrameLayout(this);
        tarjeta.setBackground(fondo(0xFFB91C1C, 0xFFB91C1C));
        // The outline clip keeps the sliding content and the red layer inside the rounded corners.
        tarjeta.setClipToOutline(true);

        TextView debajo = texto("  Borrar", 15, 0xFFFFFFFF);
        debajo.setTypeface(cond);
        com.drasator.cmregularidad.Iconos papelera = new com.drasator.cmregularidad.Iconos(
                Iconos.PAPELERA, 0xFFFFFFFF, px(22));
        papelera.setBounds(0, 0, px(22), px(22));
        debajo.setCompoundDrawables(papelera, null, null, null);
        debajo.setGravity(Gravity.CENTER_VERTICAL);
        debajo.setPadding(px(18), 0, 0, 0);
        tarjeta.addView(debajo, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout cuerpo = new LinearLayout(this);
        cuerpo.setOrientation(LinearLayout.VERTICAL);
        cuerpo.setPadding(px(14), px(12), px(14), px(12));
        cuerpo.setBackground(fondo(enUso ? 0xFF2A1110 : 0xFF171A1F,
                enUso ? 0xFFEF3226 : 0xFF23272E));

        LinearLayout cab = fila();
        TextView nom = texto(r.nombre, 20, 0xFFF3F4F6);
        nom.setTypeface(cond);
        cab.addView(nom, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView est = texto(r.cerrado() ? "CERRADO" : enUso ? "EN USO" : "ABIERTO",
                11, r.cerrado() ? 0xFF8A9099 : enUso ? 0xFFF19A93 : 0xFF6EE7A0);
        est.setLetterSpacing(0.08f);
        cab.addView(est);
        cuerpo.addView(cab);
        // Totals in metres: kmReg sums regularity lengths, kmEnl sums link distances, and secs
        // collects section numbers from the names.
        double kmReg = 0; double kmEnl = 0; java.util.Set<Integer> secs = new java.util.HashSet<>();
        for (Tramo t : r.tramos) { kmReg += t.longitudM; kmEnl += t.enlaceM;
            int s = orden(t.nombre)[0]; if (s > 0) secs.add(s); }
        // The km figures appear only when positive. The total, regularity plus link, is shown only
        // when there is some link distance.
        String resumen = (r.fecha.isEmpty() ? "Sin fecha" : r.fecha) + " · "
                + (secs.isEmpty() ? "" : secs.size() + (secs.size() == 1 ? " sección · " : " secciones · "))
                + r.tramos.size() + (r.tramos.size() == 1 ? " tramo" : " tramos")
                + (kmReg > 0 ? " · " + Tramo.dec(kmReg / 1000, 2) + " km regularidad" : "")
                + (kmEnl > 0 ? " · " + Tramo.dec((kmReg + kmEnl) / 1000, 2) + " km totales" : "");
        cuerpo.addView(texto(resumen, 13, 0xFFC4C9D1));
        tarjeta.addView(cuerpo, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        deslizarParaBorrar(cuerpo, () -> {
            // Tocado: entra al rally (como las secciones).
            Almacen.elegirRally(this, idx);
            tramos = Almacen.tramos(this);
            secciones();
        }, () -> new AlertDialog.Builder(this)
            .setTitle("¿Borrar «" + r.nombre + "»?")
            .setMessage("Se borran del móvil el rally y sus " + r.tramos.size()
                + " tramos. No se puede deshacer.")
            .setOnCancelListener(d -> cuerpo.animate().translationX(0).setDuration(180).start())
            .setNegativeButton("No", (d, w) -> cuerpo.animate().translationX(0).setDuration(180).start())
            .setPositiveButton("Borrar", (d, w) -> {
                List<Rally> l = Almacen.rallies(this);
                int seleccionado = Almacen.rallyActualIdx(this);
                // Por NOMBRE: el índice de la tarjeta pudo quedar viejo.
                int n = -1;
                // The rally to delete is looked up again by name in a fresh list, stopping at the
                // first match. If it is gone, the view is just rebuilt.
                for (int j = 0; j < l.size(); j++) if (l.get(j).nombre.equals(r.nombre)) { n = j; break; }
                if (n < 0) { rallies(); return; }
                l.remove(n);
                Almacen.guardarRallies(this, l);
                // The selection is kept on the same rally. Deleting the selected one moves to the
                // loose set, and deleting one before it shifts the stored index down. For example,
                // with 3 selected, deleting 1 stores 2.
                if (seleccionado == n) Almacen.elegirRally(this, Almacen.sueltos(this));
                else if (seleccionado > n) Almacen.prefs(this).edit()
                        .putInt("rally", seleccionado - 1).apply();
                tramos = Almacen.tramos(this);
                rallies();
            }).show());
        return tarjeta;
    }

    /**
     * Shows the selected rally's stages grouped and ordered by section, sector and stage number
     * parsed from their names. Each row shows km figures and ideal times, and tapping a row loads
     * that stage.
     */
    private void secciones() {
        enRallies = false;
        enSecciones = true;
        mas.setVisibility(View.GONE);
        raiz.setPadding(px(16), px(16), px(16), px(16));
        raiz.removeAllViews();
        barra.setVisibility(View.VISIBLE);
        marcarBarra();
        Rally ra = Almacen.rally(this);
        LinearLayout cab = fila();
        cab.addView(titulo(ra.nombre.toUpperCase()), new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        cab.addView(boton("Editar tramos", false, v -> lista()));
        raiz.addView(cab);
        if (!ra.fecha.isEmpty()) raiz.addView(texto(ra.fecha, 14, 0xFFC4C9D1));
        raiz.addView(texto(tramos.isEmpty()
                ? "Este rally aún no tiene tramos: cárgalos de CM, súbelos en Documentos o crea uno con «Editar tramos»."
                : "Toca un tramo para cargarlo: se queda en PAUSA esperando la salida.", 14, 0xFF8A9099));

        // Orden numérico por sección, sector y tramo; a igualdad, el de la lista.
        java.util.List<Integer> idx = new java.util.ArrayList<>();
        for (int i = 0; i < tramos.size(); i++) idx.add(i);
        idx.sort((x, y) -> {
            int[] a = orden(tramos.get(x).nombre), b = orden(tramos.get(y).nombre);
            // Comparison is on section, then sector, then stage number, with ties kept in list
            // order. "S2 TR4", "S1 TR7" and "TR 3" sort as TR 3, S1 TR7, S2 TR4; names with no
            // section come first under "TRAMOS".
            for (int k = 0; k < 3; k++) if (a[k] != b[k]) return Integer.compare(a[k], b[k]);
            return Integer.compare(x, y);
        });
        int sel = Almacen.actual(this), lastS = -1, lastR = -1;
        for (int i : idx) {
            Tramo t = tramos.get(i);
            int[] o = orden(t.nombre);
            // A new section header also resets lastR, so a sector number repeated under the next
            // section still gets its header.
            if (o[0] != lastS) {
                TextView sec = texto(o[0] > 0 ? "SECCIÓN " + o[0] : "TRAMOS", 13, 0xFFEF3226);
                sec.setTypeface(cond);
                sec.setLetterSpacing(0.1f);
                sec.setPadding(px(4), px(18), 0, px(4));
                raiz.addView(sec);
                lastS = o[0];
                lastR = -1;
            }
            // Sector headers appear only for a positive sector number.
            if (o[1] != lastR && o[1] > 0) {
                TextView sr = texto("Sector " + o[1], 13, 0xFFC4C9D1);
                sr.setTypeface(cond);
                sr.setPadding(px(4), px(8), 0, px(2));
                raiz.addView(sr);
                lastR = o[1];
            }
            LinearLayout f = new LinearLayout(this);
            f.setOrientation(LinearLayout.VERTICAL);
            f.setPadding(px(14), px(12), px(14), px(12));
            f.setBackground(fondo(i == sel ? 0xFF2A1110 : 0xFF171A1F, i == sel ? 0xFFEF3226 : 0xFF23272E));
            // Nombre arriba y debajo las cifras de km.
            TextView n = texto(t.nombre, 18, 0xFFF3F4F6);
            n.setTypeface(cond);
            f.addView(n);
            LinearLayout info = fila();
            info.setPadding(0, px(6), 0, px(2));
            info.addView(cifra(t.longitudM > 0 ? Tramo.dec(t.longitudM / 1000, 2) : "—", "KM REGULARIDAD"),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            info.addView(cifra(t.enlaceM > 0 ? Tramo.dec(t.enlaceM / 1000, 2) : "—", "KM ENLACE"),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            double kmTot = t.longitudM + t.enlaceM;
            info.addView(cifra(kmTot > 0 ? Tramo.dec(kmTot / 1000, 2) : "—", "KM TOTALES"),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            f.addView(info);
            String resumen = t.medias.size() + (t.medias.size() == 1 ? " media" : " medias");
            if (!t.medias.isEmpty()) resumen += " · empieza a " + Tramo.dec(t.medias.get(0).kmh, 2) + " km/h";
            // Tiempo ideal del tramo entero y la media que resulta.
            if (t.longitudM > 0 && !t.medias.isEmpty()) {
                double ideal = t.idealSeg(t.longitudM);
                resumen += " · ideal " + Tramo.tiempo(ideal)
                    + " · media del tramo " + Tramo.dec(3.6 * t.longitudM / t.idealSeg(t.longitudM), 2) + " km/h";
            }
            if (!t.refs.isEmpty()) resumen += " · " + t.refs.size() + " viñetas";
            f.addView(texto(resumen, 13, 0xFF8A9099));
            final int idxT = i;
            // Same sequence as a row in lista(): store the selection, leave free mode, zero and
            // reload Medidor, then open the control screen.
            f.setOnClickListener(v -> {
                Almacen.elegir(this, idxT);
                Medidor med = Medidor.de(this);
                if (med.libre) med.ponerLibre(false);
                med.aCero();
                med.recargarTramo();
                startActivity(new Intent(this, TramoActivity.class).putExtra("desde_tramos", true));
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = px(8);
            raiz.addView(f, lp);
        }
    }

    /**
     * Formats milliseconds as whole seconds with truncated hundredths, never minutes. 1234 gives
     * "1,23 s" and 65432 gives "65,43 s". Callers pass absolute values.
     */
    private static String seg(long ms) { return String.format(java.util.Locale.ROOT, "%d,%02d s", ms / 1000, ms % 1000 / 10); }

    /**
     * Rally editor. A new rally works on a fresh unsaved object; an existing one starts from
     * Almacen.rally. Nothing is stored until Guardar, and Cancelar returns to the stage list.
     */
    private void editarRally(boolean nuevo) {
        Rally r = nuevo ? new Rally("Rally nuevo") : Almacen.rally(this);
        enRallies = false;
        mas.setVisibility(View.GONE);
        raiz.setPadding(px(16), px(16), px(16), px(16));
        raiz.removeAllViews();
        // Hiding the bar marks editor mode for onBackPressed, onRestart and actualizar.
        barra.setVisibility(View.GONE);
        raiz.addView(titulo(nuevo ? "NUEVO RALLY" : "PARÁMETROS DEL RALLY"));

        raiz.addView(etiqueta("NOMBRE"));
        EditText fNom = campo(r.nombre, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        raiz.addView(fNom);
        raiz.addView(etiqueta("FECHA"));
        EditText fFec = campo(r.fecha, InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        fFec.setHint("dd/mm/aaaa");
        raiz.addView(fFec);
        raiz.addView(etiqueta("ALERTA DE VELOCIDAD · MÁXIMA (KM/H) · VACÍO = NO"));
        EditText fVel = campo(r.velMaxKmh > 0 ? String.valueOf(Math.round(r.velMaxKmh)) : "",
                InputType.TYPE_CLASS_NUMBER);
        fVel.setHint("Ej.: 50");
        raiz.addView(fVel);
        raiz.addView(etiqueta("ALERTA DE VELOCIDAD · % SOBRE LA MEDIA IMPUESTA · VACÍO = NO"));
        EditText fRadar = campo(r.radarPct > 0 ? String.valueOf(Math.round(r.radarPct)) : "",
                InputType.TYPE_CLASS_NUMBER);
        fRadar.setHint("Ej.: 20");
        raiz.addView(fRadar);
        raiz.addView(texto("Si pones las dos, avisa con la más baja. En las zonas sin control no avisa.", 13, 0xFF8A9099));
        raiz.addView(etiqueta("SIN CONTROL TRAS UNA POBLACIÓN O PUNTO (METROS)"));
        EditText fZ = campo(r.sinControlTrasM > 0 ? String.valueOf(Math.round(r.sinControlTrasM)) : "",
                InputType.TYPE_CLASS_NUMBER);
        fZ.setHint("Ej.: 1000");
        raiz.addView(fZ);
        raiz.addView(texto("Lo usa «+ Población en km…» del tramo y «Zona sin control desde aquí» de la pantalla de control.", 13, 0xFF8A9099));
        raiz.addView(etiqueta("ESTADO"));
        // The state is held in a one-element array so the dialog lambda can change it. It indexes
        // lab directly: 0 means by date, 1 open, 2 closed.
        final int[] est = {r.estado};
        String[] lab = {"Según la fecha (cerrado cuando ya ha pasado)", "Abierto", "Cerrado"};
        TextView selE = texto(lab[est[0]], 16, 0xFFF3F4F6);
        selE.setPadding(px(12), px(12), px(12), px(12));
        selE.setBackground(fondo(0xFF171A1F, 0xFF23272E));
        selE.setOnClickListener(v -> new AlertDialog.Builder(this)
            .setTitle("Estado del rally")
            .setSingleChoiceItems(lab, est[0], (d, w) -> { est[0] = w; selE.setText(lab[w]); d.dismiss(); })
            .show());
        raiz.addView(selE);

        // Reloj OFICIAL del rally: el de la organización. Un rally, un reloj.
        // Sin reloj de rally se usa el más preciso de GPS e Internet.
        final int[] fuente = {r.relojFuente};
        final long[] ajuste = {r.relojAjusteMs};
        final boolean[] oficial = {r.relojOficial};
        relojOficial(fuente, ajuste, oficial);

        raiz.addView(etiqueta("NOTAS DEL REGLAMENTO"));
        EditText fNot = campo(r.notas, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        fNot.setMinLines(3);
        fNot.setGravity(Gravity.TOP | Gravity.START);
        fNot.setHint("Ej.: no hay controles secretos en el primer km tras una población ni en el primer km de cada tramo");
        raiz.addView(fNot);

        LinearLayout btns = fila();
        btns.setPadding(0, px(12), 0, 0);
        // Only an existing rally can be deleted here. The rally at the selected index is removed
        // and rally 0 is selected afterwards.
        if (!nuevo) btns.addView(boton("Borrar rally", false, v -> new AlertDialog.Builder(this)
            .setMessage("¿Borrar «" + r.nombre + "» y sus " + r.tramos.size() + " tramos?")
            .setPositiveButton("Borrar", (d, w) -> {
                List<Rally> l = Almacen.rallies(this);
                int i = Almacen.rallyActualIdx(this);
                if (i >= 0 && i < l.size()) l.remove(i);
                Almacen.guardarRallies(this, l);
                Almacen.elegirRally(this, 0);
                tramos = Almacen.tramos(this);
                lista();
            }).setNegativeButton("No", null).show()));
        // A weighted empty view pushes Cancelar and Guardar to the right edge.
        btns.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        btns.addView(boton("Cancelar", false, v -> lista()));
        btns.addView(boton("Guardar", true, v -> {
            String nm = fNom.getText().toString().trim();
            // An empty name is saved as "Rally".
            r.nombre = nm.isEmpty() ? "Rally" : nm;
            r.fecha = fFec.getText().toString().trim();
            // Tramo.numero gives null for an empty or unreadable field, and null is stored as 0,
            // which means the alert or zone is off.
            Double vel = Tramo.numero(fVel.getText().toString());
            Double radar = Tramo.numero(fRadar.getText().toString());
            Double z = Tramo.numero(fZ.getText().toString());
            r.velMaxKmh = vel == null ? 0 : vel; r.radarPct = radar == null ? 0 : radar;
            r.sinControlTrasM = z == null ? 0 : z;
            r.notas = fNot.getText().toString().trim();
            r.estado = est[0];
            r.relojFuente = fuente[0];
            r.relojAjusteMs = ajuste[0];
            r.relojOficial = oficial[0];
            // A new rally is appended, saved and selected at its new last index.
            if (nuevo) {
                List<Rally> l = Almacen.rallies(this);
                l.add(r);
                Almacen.guardarRallies(this, l);
                Almacen.elegirRally(this, l.size() - 1);
            } else {
                // Copia campo a campo sobre el rally guardado.
                Rally vivo = Almacen.rally(this);
                vivo.nombre = r.nombre; vivo.fecha = r.fecha;
                vivo.velMaxKmh = r.velMaxKmh; vivo.radarPct = r.radarPct;
                vivo.sinControlTrasM = r.sinControlTrasM; vivo.notas = r.notas;
                vivo.estado = r.estado;
                vivo.relojFuente = r.relojFuente;
                vivo.relojAjusteMs = r.relojAjusteMs;
                vivo.relojOficial = r.relojOficial;
                Almacen.guardarRally(this, vivo);
            }
            tramos = Almacen.tramos(this);
            // El medidor toma el rally elegido y aplica su reloj.
            Medidor med = Medidor.de(this);
            med.rally = Almacen.rally(this);
            med.aplicarReloj();
            Toast.makeText(this, "Rally guardado", Toast.LENGTH_SHORT).show();
            lista();
        }));
        raiz.addView(btns);
    }

    /** Opciones de la fuente de la hora; el índice es el de Rally.relojFuente. */
    private static final String[] FUENTES_HORA = {
        "Automático: la más precisa entre el GPS y la hora oficial de España por Internet",
        "Solo GPS (satélites)",
        "Solo Internet: Real Observatorio de la Armada (ROA)",
        "Hora del móvil (no recomendado)"};

    /** El reloj oficial del rally: fuente + ajuste + si se manda o no. Un rally,
     *  un reloj. Sin reloj del rally, GPS/ROA van solos y se usa el más preciso. */
    private void relojOficial(final int[] fuente, final long[] ajuste, final boolean[] oficial) {
        Medidor med = Medidor.de(this);
        Motor m = med.motor;
        raiz.addView(etiqueta("RELOJ OFICIAL"));
        // La hora manda y se lee de un vistazo: grande, en su marco.
        LinearLayout marco = new LinearLayout(this);
        marco.setOrientation(LinearLayout.VERTICAL);
        marco.setPadding(px(12), px(10), px(12), px(10));
        marco.setBackground(fondo(0xFF171A1F, 0xFF23272E));
        final TextView hora = texto("", 40, 0xFFF3F4F6);
        hora.setTypeface(cond);
        final TextView info = texto("", 13, 0xFF8A9099);
        marco.addView(hora);
        marco.addView(info);
        raiz.addView(marco);

        // La fuente, como un desplegable: una fila que se toca.
        final TextView selFuente = texto(FUENTES_HORA[fuente[0]], 16, 0xFFF3F4F6);
        selFuente.setPadding(px(12), px(12), px(12), px(12));
        selFuente.setBackground(fondo(0xFF171A1F, 0xFF23272E));
        LinearLayout.LayoutParams pf = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pf.topMargin = px(8);
        selFuente.setLayoutParams(pf);
        selFuente.setOnClickListener(v -> new AlertDialog.Builder(this)
            .setTitle("¿De dónde sale la hora?")
            .setSingleChoiceItems(FUENTES_HORA, fuente[0], (d, w) -> {
                fuente[0] = w;
                selFuente.setText(FUENTES_HORA[w]);
                d.dismiss();
                // Con Automático o Internet se pide ya la hora por Internet.
                if (w == 0 || w == 2) med.sincronizarInternet(true);
            }).show());
        raiz.addView(selFuente);

        // El ajuste y sus botones (tocarlos activa el reloj oficial).
        raiz.addView(etiqueta("AJUSTE CON EL RELOJ DE LA ORGANIZACIÓN"));
        final TextView ajuTxt = texto("", 22, 0xFFF5C518);
        ajuTxt.setTypeface(cond);
        raiz.addView(ajuTxt);
        LinearLayout ajus = fila();
        // The adjustments are in milliseconds, paired by position with the labels. Each tap adds
        // its step and turns the official clock on; for example, two taps on −0,01 give −20 ms.
        long[] deltas = {-1000, -100, -10, +10, +100, +1000};
        String[] lajus = {"−1 s", "−0,1", "−0,01", "+0,01", "+0,1", "+1 s"};
        for (int i = 0; i < deltas.length; i++) {
            final long d = deltas[i];
            TextView ab = boton(lajus[i], false,
                v -> { ajuste[0] += d; oficial[0] = true; });
            LinearLayout.LayoutParams la = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            la.leftMargin = i == 0 ? 0 : px(6);
            ab.setLayoutParams(la);
            ab.setPadding(0, 0, 0, 0);
            ajus.addView(ab);
        }
        raiz.addView(ajus);
        LinearLayout finos = fila();
        finos.setPadding(0, px(8), 0, 0);
        TextView toque = boton("Sincronizar al toque", true,
            v -> alToque(m, fuente, ajuste, oficial));
        toque.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        finos.addView(toque);
        // Clearing the rally clock zeroes the adjustment and turns the official clock off.
        finos.addView(boton("Quitar reloj del rally", false,
            v -> { ajuste[0] = 0; oficial[0] = false; }));
        finos.addView(boton("Comprobar por Internet", false,
            v -> { med.sincronizarInternet(true); Toast.makeText(this, "Preguntando la hora oficial…", Toast.LENGTH_SHORT).show(); }));
        raiz.addView(finos);
        raiz.addView(texto("Si el rally tiene reloj oficial (el de la organización), "
            + "la app enseña ese. Para ponerlo: «Sincronizar al toque» y toca YA "
            + "justo cuando su reloj marque la hora que se pide; después afina con "
            + "±0,01 s. Sin reloj del rally, la app usa sola el más preciso: el GPS "
            + "(satélites) o la hora oficial de España por Internet (ROA).", 13, 0xFF8A9099));

        // A self-reposting runnable keeps the clock current. It stops once the hora view is
        // detached, which happens when another view clears raiz.
        hora.post(new Runnable() { @Override public void run() {
            if (!hora.isAttachedToWindow()) return;
            // Time of the chosen source, plus the rally adjustment when the official clock is on.
            long ahora = System.currentTimeMillis() + m.desfasePara(fuente[0]);
            hora.setText(horaCent(ahora + (oficial[0] ? ajuste[0] : 0)));
            String origen = m.origenPara(fuente[0]);
            long errorMs = m.errorPara(fuente[0]), desfaseMs = m.desfasePara(fuente[0]);
            // Desfase positivo: el reloj del móvil va ATRASADO, y viceversa.
            String desfase = "GPS".equals(origen) ? "GPS (satélites) · ±" + errorMs + " ms"
                : "ROA".equals(origen) ? "Internet · " + RelojOficial.servidor + " · ±" + errorMs + " ms"
                : fuente[0] == 3 ? "Hora del móvil" : "Del móvil: esperando GPS o Internet";
            if (!"MÓVIL".equals(origen)) desfase += " · el móvil va "
                + seg(Math.abs(desfaseMs)) + (desfaseMs > 0 ? " atrasado" : " adelantado");
            info.setText(oficial[0] ? "RELOJ OFICIAL DEL RALLY · sobre " + desfase : desfase);
            hora.setTextColor(oficial[0] ? 0xFF22C55E : 0xFFF3F4F6);
            // The sign decides the wording: a positive adjustment means the organisers' clock is
            // ahead of the source.
            ajuTxt.setText(oficial[0] ? (ajuste[0] == 0 ? "Reloj del rally = " + origen + " (0,00 s)"
                : (ajuste[0] > 0 ? "+" : "−") + seg(Math.abs(ajuste[0]))
                    + (ajuste[0] > 0 ? " · la organización va por delante"
                                     : " · la organización va por detrás"))
                : "Sin reloj del rally: se usa el más preciso");
            hora.postDelayed(this, 40);
        }});
    }

    /** Hora con centésimas: hh:mm:ss,cc. */
    private static String horaCent(long ms) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTimeInMillis(ms);
        return String.format(java.util.Locale.ROOT, "%02d:%02d:%02d,%02d",
                cal.get(java.util.Calendar.HOUR_OF_DAY),
                cal.get(java.util.Calendar.MINUTE),
                cal.get(java.util.Calendar.SECOND),
                cal.get(java.util.Calendar.MILLISECOND) / 10);
    }

    /**
     * Dark, rounded input field with the given text and input type.
     */
    private EditText campo(String text, int input) {
        EditText e = new EditText(this);
        e.setInputType(input);
        e.setText(text);
        e.setTextColor(0xFFF3F4F6);
        e.setTextSize(18);
        e.setBackground(fondo(0xFF171A1F, 0xFF23272E));
        e.setPadding(px(12), px(10), px(12), px(10));
        return e;
    }

    /**
     * Small, spaced, grey caption placed above a field.
     */
    private TextView etiqueta(String t) {
        TextView e = texto(t, 12, 0xFF8A9099);
        e.setLetterSpacing(0.1f);
        e.setPadding(0, px(14), 0, px(4));
        return e;
    }

    /**
     * Stage editor. idx −1 creates a stage named "TR" plus the list size plus one; otherwise the
     * stage at that position of the cached list is edited. The stage is found again by its
     * starting name when saving or deleting.
     */
    private void editar(int idx) {
        Tramo t = idx >= 0 ? tramos.get(idx) : new Tramo("TR " + (tramos.size() + 1));
        // Nombre con el que se ABRIÓ el editor: al guardar o borrar se busca el
        // tramo por él. Si ya no está, se guarda como tramo NUEVO: peor un
        // duplicado que machacar uno ajeno.
        final String nombreAntes = idx >= 0 ? t.nombre : null;
        raiz.removeAllViews();
        barra.setVisibility(View.GONE);
        LinearLayout cab = fila();
        cab.addView(titulo(idx >= 0 ? "EDITAR TRAMO" : "NUEVO TRAMO"), new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        raiz.addView(cab);

        raiz.addView(etiqueta("NOMBRE"));
        EditText fNom = campo(t.nombre, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        raiz.addView(fNom);

        // La longitud se escribe en km y se guarda en metros.
        raiz.addView(etiqueta("LONGITUD DEL TRAMO (KM) · OPCIONAL, PARA TERMINARLO SOLO"));
        EditText fLon = campo(t.longitudM > 0 ? Tramo.km(t.longitudM) : "",
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        fLon.setHint("Ej.: 14,000");
        raiz.addView(fLon);

        // Los km de ENLACE del tramo, del roadbook.
        raiz.addView(etiqueta("KM DEL ENLACE HASTA ESTE TRAMO · OPCIONAL"));
        EditText fEnlace = campo(t.enlaceM > 0 ? Tramo.km(t.enlaceM) : "",
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        fEnlace.setHint("Ej.: 12,400");
        raiz.addView(fEnlace);

        raiz.addView(etiqueta("MEDIAS · UNA POR LÍNEA: KM DONDE EMPIEZA Y MEDIA"));
        raiz.addView(texto("Ejemplo:\n0          49,80\n2,350    46,00\nSe puede copiar de Excel (dos columnas) y pegar aquí.",
                13, 0xFF8A9099));
        final EditText fMed = campo(t.mediasComoTexto(),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        fMed.setMinLines(6);
        fMed.setGravity(Gravity.TOP | Gravity.START);
        fMed.setTypeface(Typeface.MONOSPACE);
        raiz.addView(fMed);

        // Lo que pone el roadbook para el tramo entero: con él se comprueba
        // que las medias (y la longitud de arriba) cuadran entre ellas.
        raiz.addView(etiqueta("TIEMPO DEL ROADBOOK · OPCIONAL, PARA COMPROBAR QUE CUADRA"));
        final EditText fTie = campo(t.tiempoRbS > 0 ? Tramo.tiempo(t.tiempoRbS) : "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        fTie.setHint("Ej.: 14:35  (o 0:14:35)");
        raiz.addView(fTie);

        // Resumen EN VIVO con lo escrito (sin guardar).
        raiz.addView(etiqueta("TIEMPOS (SE CALCULAN SOLOS)"));
        final TextView resumen = texto("", 15, 0xFFF3F4F6);
        resumen.setTypeface(Typeface.MONOSPACE);
        resumen.setPadding(px(12), px(10), px(12), px(10));
        GradientDrawable fondoRes = new GradientDrawable();
        fondoRes.setColor(0xFF171A1F);
        fondoRes.setStroke(Math.max(1, px(1)), 0xFF23272E);
        fondoRes.setCornerRadius(px(10));
        resumen.setBackground(fondoRes);
        raiz.addView(resumen);
        // Live summary built from the unsaved fields. An unreadable length or time counts as 0,
        // and the length is converted from km to metres.
        Runnable recalc = () -> {
            Double lon = Tramo.numero(fLon.getText().toString());
            Double tie = MainActivity.leerSegundos(fTie.getText().toString());
            resumen.setText(Tramo.resumen(Tramo.leerMedias(fMed.getText().toString()),
                    lon == null ? 0 : lon * 1000.0, tie == null ? 0 : tie));
        };
        android.text.TextWatcher tw = new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(android.text.Editable s) { recalc.run(); }
        };
        fLon.addTextChangedListener(tw);
        fMed.addTextChangedListener(tw);
        fTie.addTextChangedListener(tw);
        // Run once at the start so the summary matches the initial values before anything is
        // typed.
        recalc.run();

        raiz.addView(etiqueta("ZONAS SIN CONTROL Y NOTAS · UNA POR LÍNEA"));
        raiz.addView(texto("km desde, km hasta, S (sin control) o N (nota) y el texto.\n"
                + "Ej.:  2,500   3,500   S   tras Villanueva\n"
                + "       4,930   5,100   N   cruce peligroso", 13, 0xFF8A9099));
        final EditText fZonas = campo(t.zonasComoTexto(),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        fZonas.setMinLines(3);
        fZonas.setGravity(Gravity.TOP | Gravity.START);
        fZonas.setTypeface(Typeface.MONOSPACE);
        raiz.addView(fZonas);

        LinearLayout zcab = fila();
        zcab.addView(boton("+ Población en km…", false, v -> {
            EditText f = new EditText(this);
            f.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            f.setHint("km de la población (ej. 2,500)");
            new AlertDialog.Builder(this)
                .setTitle("Zona sin control tras una población")
                .setMessage("Se añade una zona de " + Math.round(Almacen.rally(this).sinControlTrasM)
                        + " m (lo que dice el reglamento del rally).")
                .setView(f)
                .setPositiveButton("Añadir", (d, w) -> {
                    // An unreadable km value closes the dialog without adding anything.
                    Double km = Tramo.numero(f.getText().toString());
                    if (km == null) return;
                    // The zone length is the rally's no-control distance, or 1000 m when that is
                    // 0. For example, km 2.5 with 1000 m adds a tab-separated line from 2500 m to
                    // 3500 m marked S, with a newline before it if needed.
                    double m = Almacen.rally(this).sinControlTrasM > 0
                            ? Almacen.rally(this).sinControlTrasM : 1000.0;
                    // Se AÑADE al final del texto (lo tecleado no se toca).
                    fZonas.append((fZonas.length() > 0 && !fZonas.getText()
                            .toString().endsWith("\n") ? "\n" : "")
                        + Tramo.km(km * 1000) + "\t" + Tramo.km(km * 1000 + m)
                        + "\tS\ttras población\n");
                })
                .setNegativeButton("Cancelar", null).show();
        }));
        raiz.addView(zcab);

        raiz.addView(etiqueta("REFERENCIAS DEL ROADBOOK · UNA POR LÍNEA"));
        raiz.addView(texto("km y lo que es. Ej.:  1,250   cruce a la dcha.\nLas grabadas en el tramo llevan su posición GPS (@…) para el ajuste automático.", 13, 0xFF8A9099));
        final EditText fRefs = campo(t.refsComoTexto(),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        fRefs.setMinLines(3);
        fRefs.setGravity(Gravity.TOP | Gravity.START);
        fRefs.setTypeface(Typeface.MONOSPACE);
        raiz.addView(fRefs);

        LinearLayout pegues = fila();
        pegues.addView(boton("Pegar", false, v -> {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData c = cm == null ? null : cm.getPrimaryClip();
            // Pasting replaces the whole averages text with the first clipboard item as text; the
            // watcher then updates the summary.
            if (c != null && c.getItemCount() > 0) fMed.setText(c.getItemAt(0).coerceToText(this));
            else Toast.makeText(this, "No hay nada copiado.", Toast.LENGTH_SHORT).show();
        }));
        pegues.addView(boton("Comprobar", false, v -> comprobar(fMed.getText().toString())));
        raiz.addView(pegues);

        LinearLayout btns = fila();
        btns.setPadding(0, px(12), 0, 0);
        // Delete is offered only for an existing stage.
        if (idx >= 0) btns.addView(boton("Borrar", false, v -> new AlertDialog.Builder(this)
            .setMessage("¿Borrar «" + t.nombre + "»?")
            .setPositiveButton("Borrar", (d, w) -> {
                // A fresh list is read, and the stage is removed only if the same name is still at
                // that position. Otherwise nothing is deleted and the list is shown again.
                tramos = Almacen.tramos(this);
                // Se borra solo si en ese sitio sigue el mismo tramo.
                if (idx < tramos.size() && tramos.get(idx).nombre.equals(nombreAntes)) {
                    tramos.remove(idx);
                    // The list is never left empty: a placeholder "TR 1" takes the place of the
                    // last stage.
                    if (tramos.isEmpty()) tramos.add(new Tramo("TR 1"));
                    Almacen.guardar(this, tramos);
                    int actual = Almacen.actual(this);
                    // The selection stays on the same stage. It resets to 0 if the deleted stage
                    // was selected or the index is out of range even after the shift, and shifts
                    // down if it came after. For example, current 4 with 2 deleted gives 3.
                    if (actual > tramos.size() || actual == idx) Almacen.elegir(this, 0);
                    else if (actual > idx) Almacen.elegir(this, actual - 1);
                }
                lista();
            }).setNegativeButton("No", null).show()));
        btns.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        btns.addView(boton("Cancelar", false, v -> lista()));
        btns.addView(boton("Guardar", true, v -> {
            List<Tramo.Media> medias = Tramo.leerMedias(fMed.getText().toString());
            // At least one average is required. The return comes before any field of t is changed.
            if (medias.isEmpty()) {
                Toast.makeText(this, "No hay ninguna media válida. Escribe «km media» en cada línea.", Toast.LENGTH_LONG).show();
                return;
            }
            String n = fNom.getText().toString().trim();
            t.nombre = n.isEmpty() ? "Tramo" : n;
            Double lon = Tramo.numero(fLon.getText().toString());
            t.longitudM = lon == null ? 0 : lon * 1000.0;
            Double enl = Tramo.numero(fEnlace.getText().toString());
            t.enlaceM = enl == null ? 0 : enl * 1000.0;
            t.medias.clear();
            t.medias.addAll(medias);
            Double tie = MainActivity.leerSegundos(fTie.getText().toString());
            t.tiempoRbS = tie == null ? 0 : tie;
            t.zonas.clear();
            t.zonas.addAll(Tramo.leerZonas(fZonas.getText().toString()));
            List<Tramo.Ref> refs = Tramo.leerRefs(fRefs.getText().toString());
            // Extra reference data is carried over from the old references before those are
            // cleared, so this call must come before the clear.
            Tramo.conservarExtras(refs, t.refs);
            t.refs.clear();
            t.refs.addAll(refs);
            // Recargar y reubicar por el nombre con el que se abrió (no por
            // el índice).
            tramos = Almacen.tramos(this);
            int posGuardar = -1;
            if (nombreAntes != null)
                for (int i = 0; i < tramos.size(); i++) if (tramos.get(i).nombre.equals(nombreAntes)) { posGuardar = i; break; }
            if (posGuardar >= 0) tramos.set(posGuardar, t);
            else { tramos.add(t); if (idx < 0) Almacen.elegir(this, tramos.size() - 1); }
            Almacen.guardar(this, tramos);
            Toast.makeText(this, "Guardado: " + medias.size() + " medias", Toast.LENGTH_SHORT).show();
            lista();
        }));
        raiz.addView(btns);
    }

    /** Parsea las medias y muestra lo entendido, para cotejarlo con el roadbook. */
    private void comprobar(String texto) {
        List<Tramo.Media> m = Tramo.leerMedias(texto);
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        String msg;
        if (m.isEmpty()) {
            msg = "No he encontrado ninguna media. Cada línea: km donde empieza y media (ej.: 2,350  46).";
        } else {
            Tramo prueba = new Tramo("prueba");
            prueba.medias.addAll(m);
            StringBuilder s = new StringBuilder();
            for (Tramo.Media md : m) {
                s.append("km ").append(Tramo.km(md.desdeM)).append("  →  ")
                        .append(Tramo.dec(md.kmh, 2)).append(" km/h")
                        .append("   (ideal ").append(Panel.mmss(prueba.idealSeg(md.desdeM))).append(")\n");
            }
            dlg.setTitle(m.size() + " medias leídas");
            msg = s.toString();
        }
        dlg.setMessage(msg).setPositiveButton("Vale", null).show();
    }

    // ---- Componentes base ---------------------------------------------------

    /** Tocar lanza alTocar; deslizar a la derecha más del 40 % del ancho deja
     *  la tarjeta desplazada y lanza alBorrar. Un gesto que no es hacia la
     *  derecha queda para la lista. */
    @SuppressLint("ClickableViewAccessibility")
    private void deslizarParaBorrar(View tarjeta, Runnable alTocar, Runnable alBorrar) {
        final int slop = android.view.ViewConfiguration.get(this).getScaledTouchSlop();
        final float[] ini = new float[2];
        final boolean[] mueve = new boolean[2]; // [0]=deslizando a la derecha · [1]=gesto de la lista
        tarjeta.setOnTouchListener((v, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    ini[0] = e.getRawX(); ini[1] = e.getRawY();
                    mueve[0] = mueve[1] = false;
                    v.setPressed(true);
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    float dx = e.getRawX() - ini[0], dy = e.getRawY() - ini[1];
                    // El tipo de gesto se fija una vez pasado el umbral.
                    if (!mueve[0] && !mueve[1]) {
                        if ((Math.abs(dx) > slop || Math.abs(dy) > slop)) {
                            // Más hacia la derecha que en vertical: se desliza la
                            // tarjeta y la lista deja de interceptar; si no, el
                            // gesto es de la lista.
                            if (dx > slop && Math.abs(dx) > Math.abs(dy)) {
                                mueve[0] = true;
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                            } else {
                                mueve[1] = true;
                            }
                        }
                    }
                    // Translation is clamped at 0, so the card cannot be dragged left.
                    if (mueve[0]) v.setTranslationX(Math.max(0, dx));
                    return true;
                }
                case MotionEvent.ACTION_UP:
                    v.setPressed(false);
                    if (mueve[0]) {
                        // Release threshold: on a 1000 px card, more than 400 px parks it at 450
                        // px and calls alBorrar. Anything less slides it back.
                        if (v.getTranslationX() > v.getWidth() * 0.4f) {
                            v.animate().translationX(v.getWidth() * 0.45f).setDuration(120).start();
                            alBorrar.run();
                        } else v.animate().translationX(0).setDuration(180).start();
                    } else if (!mueve[1]) alTocar.run();
                    return true;
                // A cancelled gesture, for example when the list takes over, puts the card back.
                case MotionEvent.ACTION_CANCEL:
                    v.setPressed(false);
                    v.animate().translationX(0).setDuration(180).start();
                    return true;
            }
            return false;
        });
    }

    /**
     * Horizontal row with its children centred vertically.
     */
    private LinearLayout fila() {
        LinearLayout f = new LinearLayout(this);
        f.setOrientation(LinearLayout.HORIZONTAL);
        f.setGravity(Gravity.CENTER_VERTICAL);
        return f;
    }

    private TextView titulo(String s) {
        TextView t = texto(s, 26, 0xFFF3F4F6);
        t.setTypeface(cond);
        return t;
    }

    /** Cifra grande de la celda de los totales: el dato de un vistazo. */
    private LinearLayout cifra(String valor, String etiqueta) {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        TextView v = texto(valor, 22, 0xFFF3F4F6);
        v.setTypeface(cond);
        col.addView(v);
        TextView e = texto(etiqueta, 10, 0xFF8A9099);
        e.setLetterSpacing(0.1f);
        col.addView(e);
        return col;
    }

    private TextView texto(String s, float sp, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        return t;
    }

    /**
     * Rounded button, red when accented and grey otherwise. Its default left margin of 8 dp is
     * replaced when a caller passes its own layout params.
     */
    private Button boton(String txt, boolean acento, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(txt);
        b.setAllCaps(false);
        b.setTextSize(16);
        b.setTypeface(cond);
        b.setTextColor(Color.WHITE);
        b.setBackground(fondo(acento ? 0xFFEF3226 : 0xFF2A2E35, acento ? 0xFFEF3226 : 0xFF2A2E35));
        b.setOnClickListener(l);
        b.setMinHeight(px(44));
        b.setPadding(px(16), 0, px(16), 0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = px(8);
        b.setLayoutParams(lp);
        return b;
    }

    /** Botón de la barra inferior: icono encima y texto debajo. */
    private TextView botonBarra(String txt, int iconoRes, View.OnClickListener l) {
        TextView b = texto(txt, 12, 0xFF7C8590);
        b.setGravity(Gravity.CENTER);
        b.setPadding(0, px(4), 0, px(2));
        Drawable ic = getDrawable(iconoRes);
        if (ic != null) {
            ic = ic.mutate();
            // .mutate(): los drawables se comparten; sin él, teñir uno
            // tiñe también los demás.
            ic.setBounds(0, 0, px(28), px(28));
            ic.setTint(0xFF7C8590);
            b.setCompoundDrawables(null, ic, null, null);
        }
        b.setCompoundDrawablePadding(px(3));
        android.util.TypedValue tv = new android.util.TypedValue();
        // A borderless ripple is added only if the theme defines the attribute.
        if (getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, tv, true))
            b.setForeground(getDrawable(tv.resourceId));
        b.setOnClickListener(l);
        b.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return b;
    }

    /**
     * Rounded 12 dp background with a border of at least 1 px, so it stays visible on low-density
     * screens.
     */
    private GradientDrawable fondo(int color, int borde) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(px(12));
        g.setStroke(Math.max(1, px(1)), borde);
        return g;
    }
}
