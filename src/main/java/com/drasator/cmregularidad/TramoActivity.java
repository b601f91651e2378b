/*
 * Runs the measuring screen of a regularity stage: it shows a full-window Panel and turns the
 * panel's values and button presses into changes on the shared Motor and on the current Tramo. The
 * Medidor from Medidor.de supplies the motor, the settings, GPS and OBD, and persistence. onResume
 * copies the settings into the panel and installs the med.pantalla hook that redraws it. onPause
 * removes that hook and saves, while the measurement itself keeps running. Tramo edits are written
 * back through Almacen only when the stored current tramo has the same name. A side menu and small
 * input dialogs reach the less frequent actions.
 */
package com.drasator.cmregularidad;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ScrollView;

/**
 * Receives every panel event through valor (typed numbers) and boton (named actions); each case
 * acts on motor or the current tramo and usually ends with med.guardar().
 */
public class TramoActivity extends Activity implements Panel.Oyente {
    /**
     * Shared measuring object; it keeps running after this screen pauses, so its state outlives
     * the activity.
     */
    private Medidor med;
    /**
     * Alias of med.motor, taken once in onCreate.
     */
    private Motor motor;
    /**
     * Stays null when onCreate finishes early, which is why onResume and onPause return at once in
     * that case.
     */
    private Panel panel;
    /**
     * Full-screen toggle read by pantallaCompleta; false means system bars shown.
     */
    private boolean completa;

    @Override
    public void onCreate(Bundle s) {
        super.onCreate(s);

        med = Medidor.de(this);
        // A blocked measurer or a required update closes the screen before the panel exists,
        // leaving panel null.
        if (med.bloqueada || VersionObligatoria.bloqueada(this)) { finish(); return; }
        motor = med.motor;
        // The "libre" extra defaults to false, so a plain launch measures a stage rather than free
        // driving.
        med.ponerLibre(getIntent().getBooleanExtra("libre", false));

        // Keeps the display on for the whole stage while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        panel = new Panel(this, motor, this);
        // Restores the last mode, with 1 as default; e.g. a stored 4 survives only when the motor
        // is in FIN and the run is not libre.
        panel.modo = med.prefs.getInt("modo", 1);
        // While a stage is running or in free mode, mode 4 is replaced by 1, and free mode always
        // starts in 1.
        if (med.libre || motor.estado != Motor.Estado.FIN) {
            if (panel.modo == 4 || med.libre) panel.modo = 1;
        }
        // Mode 2 is never restored at launch; it falls back to 1.
        if (panel.modo == 2) panel.modo = 1;
        setContentView(panel);
        pantallaCompleta();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (panel == null) return;
        // Settings and the tramo are reloaded on every resume so that changes made on other
        // screens show here without recreating the activity.
        med.leerAjustes();
        med.recargarTramo();
        panel.margenS = med.margenS;
        panel.tablaPasoM = med.tablaPasoM;
        panel.chMs = med.chMs;
        panel.verLuces = med.verLuces;
        panel.verParcial = med.verParcial;
        panel.verQuedan = med.verQuedan;
        panel.parpadeo = med.parpadeo;
        panel.avisoDeshacer = med.avisoDeshacer;
        // Static flag, so it affects every Panel instance, not just this one.
        Panel.CENTESIMAS = med.verCentesimas;
        panel.plazoS = med.plazoS;
        panel.rally = med.rally;
        // Cajas como las eligió el usuario (sin reordenar)
        String[] cajas = (med.libre
                ? med.prefs.getString("cajas_libre", "tiempo,mediatramo,mediaparcial,gps") : med.cajas).replace("radar", "zona")
                .split(",");
        // Only a list of exactly four boxes is used; e.g. "tiempo,gps" has two entries, so the
        // panel keeps its previous boxes.
        if (cajas.length == 4) {
            panel.cajasSel = cajas;
        }
        panel.libre = med.libre;
        // GPS and OBD are started on every resume; onPause does not stop them, matching the
        // measurement continuing off screen.
        med.empezarGps();
        med.empezarObd();
        // Hook called by the measurer to refresh the screen; it closes the screen if the measurer
        // became blocked, otherwise copies zone and auto-warning state into the panel and redraws.
        med.pantalla = () -> {
            if (med.bloqueada) { salir(); return; }
            panel.radarFuera = med.radarFuera;
            panel.radarLimite = med.radarLimite;
            panel.avisoAuto = med.avisoAuto;
            panel.avisoAutoMs = med.avisoAutoMs;
            panel.invalidate();
        };
        pantallaCompleta();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (panel == null) return;
        // La medida sigue viva; se libera solo la pantalla
        if (med.pantalla != null) med.pantalla = null;
        // The mode is persisted before saving so the next onCreate can restore it.
        med.prefs.edit().putInt("modo", panel.modo).apply();
        med.guardar();
    }

/**
 * Re-applies the bar visibility when focus returns, as the system may show bars again after
 * dialogs or app switches.
 */
@Override public void onWindowFocusChanged(boolean f) { super.onWindowFocusChanged(f); if(f && panel!=null) pantallaCompleta(); }
/**
 * Back first leaves full screen; only a second press closes the activity.
 */
@Override public void onBackPressed() { if (completa) { completa=false; pantallaCompleta(); } else super.onBackPressed(); }

    // ===== Panel =====
    @Override public void valor(String cual, double v) {
        switch (cual) {
            case "tiempotramo":   // tiempo del tramo
                Tramo tt = motor.tramo;
                // The stage time is stored only for a real stage and a positive value; free mode
                // and zero are ignored.
                if (tt != null && !med.libre && v > 0) {
                    tt.tiempoRbS = v;
                    guardarTramo(tt);
                    Dialogos.aviso(this, "Tiempo del tramo: " + Panel.ms(v));
                }
                break;
            case "total":
                // Aquí, en marcha, total y referencia son lo mismo
                if (motor.estado == Motor.Estado.EN_TRAMO || motor.estado == Motor.Estado.NEUTRALIZADO) {
                    motor.referencia(v * 1000);
                    panel.ultimaCorreccionMs = System.currentTimeMillis();
                } else {
                    Tramo t = motor.tramo;
                    if (t != null && v > 0 && !med.libre) {
                        t.longitudM = v * 1000;
                        guardarTramo(t);
                        Dialogos.aviso(this, "Distancia del tramo: " + Tramo.dec(v, 2) + " km");
                    }
                }
                break;
            case "distancia":  // longitud del tramo
                Tramo t2 = motor.tramo;
                if (t2 != null && !med.libre && v > 0) {
                    t2.longitudM = v * 1000;
                    guardarTramo(t2);
                    Dialogos.aviso(this, "Distancia del tramo: " + Tramo.dec(v, 3) + " km");
                }
                break;
            case "parcial":
                motor.ponerParcial(v * 1000);
                break;
            case "media":
                cambiarMedia(v);
                break;
        }
        med.vibrar(60);
        med.guardar();
    }

    /**
     * Changes the average of the segment under the current distance; values outside (0, 200] and a
     * tramo without averages are ignored.
     */
    private void cambiarMedia(double v) {
        Tramo t = motor.tramo;
        if (t == null || t.medias.isEmpty() || v <= 0 || v > 200) return;
        // Index of the average segment that contains the current distance.
        int i = t.indiceMedia(motor.distanciaAhora());
        // La media del punto actual, redondeada a centésimas
        t.medias.set(i, new Tramo.Media(t.medias.get(i).desdeM, Math.round(v * 100) / 100.0));
        // In free mode the average lives in preferences only, and the stored tramos are left
        // alone.
        if (med.libre) {
            med.prefs.edit().putFloat("media_libre", (float) (Math.round(v * 100) / 100.0)).apply();
            return;
        }
        java.util.List<Tramo> lt = Almacen.tramos(this);
        int ai = Almacen.actual(this);
        // Writes back only if the selected stored tramo has the same name, so another tramo is
        // never overwritten.
        if (ai >= 0 && ai < lt.size() && lt.get(ai).nombre.equals(t.nombre)) {
            lt.set(ai, t);
            Almacen.guardar(this, lt);
        }
    }

    @Override public void boton(String cual) {
        switch (cual) {
            case "menu": menu(); break;
            case "af": panel.afinando = !panel.afinando; med.vibrar(40); break;
            case "af_sugerida": {
                double c = panel.calibracionSugerida();
                // A suggestion of zero or less means none is available, and nothing happens.
                if (c <= 0) return;
                // The new calibration is applied and persisted only after the user confirms.
                Dialogos.confirmar(this, "¿Poner la calibración en " + Tramo.dec(c, 4)
                        + "? (ahora " + Tramo.dec(motor.calib, 4) + ")", () -> {
                    motor.calib = c;
                    med.prefs.edit().putFloat("calib", (float) c).apply();
                });
                break; }
            case "ch": horaCh(); break;
            case "+1": ajustar(1); break;
            case "-1": ajustar(-1); break;
            case "+10": ajustar(10); break;
            case "-10": ajustar(-10); break;
            case "parcial0":  // parcial a cero
                motor.parcialACero(); med.vibrar(60); med.guardar(); break;
            case "total0":   // total a cero: en marcha, como referencia
                // While running, zeroing the total is recorded as a reference to 0 and timed;
                // stopped, the distance is just cleared.
                if (motor.estado == Motor.Estado.EN_TRAMO || motor.estado == Motor.Estado.NEUTRALIZADO) {
                    motor.referencia(0); panel.ultimaCorreccionMs = System.currentTimeMillis();
                } else motor.distM = 0;
                med.vibrar(60); med.guardar(); break;
            case "pausa": { // parado o terminado: arranca; en marcha: neutraliza
                // Stopped or finished starts the stage now; any other state, including the
                // countdown, goes to neutralizar.
                if (motor.estado == Motor.Estado.PARADO || motor.estado == Motor.Estado.FIN) {
                    med.programar(motor.ahora()); med.vibrar(60); med.guardar();
                } else { motor.neutralizar(); med.vibrar(60); med.guardar(); } break; }
            case "pausa_terminar":
                // Only a running stage or one with some distance can be finished; otherwise the
                // press is ignored without vibration or save.
                if (motor.estado != Motor.Estado.EN_TRAMO && motor.estado != Motor.Estado.NEUTRALIZADO
                        && !(motor.distM > 0)) return;
                med.aCero(); panel.modo = 1; med.vibrar(200); med.hablar("Terminado");
                Dialogos.aviso(this, "Terminado: todo a cero");
                break;
            case "neutralizar": motor.neutralizar(); med.guardar(); break;
            case "rev": motor.inverso = !motor.inverso; med.vibrar(60);
                med.hablar(motor.inverso ? "Marcha atrás" : "Marcha adelante"); med.guardar(); break;
            case "tabla": { // paso de las filas de las tablas de tiempos
                // Labels and metre values are parallel arrays: the chosen index w picks the same
                // position in both, e.g. w = 3 gives 250 m.
                String[] pasos = {"Cada 50 m", "Cada 100 m", "Cada 200 m",
                        "Cada 250 m", "Cada 500 m", "Cada km"};
                int[] val = {50, 100, 200, 250, 500, 1000};
                new android.app.AlertDialog.Builder(this)
                        .setTitle("Tablas de tiempos de paso")
                        .setItems(pasos, (d, w) -> {
                            panel.tablaPasoM = val[w];
                            med.tablaPasoM = val[w];
                            med.prefs.edit().putInt("tablaPaso", val[w]).apply();
                        })
                        .show(); break; }
            case "recuperar":   // consejo/acción: el km/h que toca durante el plazo
                // Speaks the speed to hold, rounded to whole km/h, followed by the time window in
                // seconds.
                med.vibrar(60); med.hablar(Math.round(panel.recuperarKmh)
                        + " durante " + panel.plazoS + " segundos"); break;
            // The panel has already changed its own mode; this only persists it.
            case "modo": med.prefs.edit().putInt("modo", panel.modo).apply(); break;
            case "deshacer_ult":
                // Undoes the newest correction, the last element, and clears the correction
                // timestamp.
                if (!motor.referencias.isEmpty()) {
                    motor.deshacer(motor.referencias.size() - 1);
                    panel.ultimaCorreccionMs = 0;
                    med.vibrar(60); med.guardar();
                } break;
            case "salida": salida(); break;
            case "tramos": abrirTramos(); break;
            case "cerrar": alternarCompleta(); break;
            case "cajas":  // guarda manteniendo el orden original
                // Free mode keeps its own box list under a separate key, so the stage layout is
                // not changed.
                if (med.libre) med.prefs.edit().putString("cajas_libre", String.join(",", panel.cajasSel)).apply();
                else { med.cajas = String.join(",", panel.cajasSel);
                    med.prefs.edit().putString("cajas", med.cajas).apply(); } break;
            case "medias_guardar": { // guarda las medias editadas en los apuntes
                // The edited averages replace all existing ones; an empty list aborts before
                // anything is cleared.
                java.util.List<Tramo.Media> eds = panel.mediasEditadas();
                if (eds.isEmpty()) {
                    Dialogos.aviso(this, "No hay ningún punto completo (km y km/h).");
                    return;
                }
                Tramo td = motor.tramo;
                // Without a tramo the editor still closes and the count is reported, but nothing
                // is stored.
                if (td != null) {
                    td.medias.clear();
                    td.medias.addAll(eds);
                    guardarTramo(td);
                }
                panel.cerrarMedias();
                med.vibrar(60);
                Dialogos.aviso(this, eds.size() + (eds.size() == 1 ? " media guardada" : " medias guardadas"));
                break;
            }
            case "recuperar_no":
                // The message shows plazoS + 1 seconds, e.g. 10 when plazoS is 10.
                Dialogos.aviso(this, "Hay un cambio de media en los próximos "
                        + (panel.plazoS + 1) + " s: ahora no se puede usar");
                break;
        }
    }

    /**
     * Toggles full screen, applies it immediately and gives short haptic feedback.
     */
    private void alternarCompleta() {
        completa = !completa;
        pantallaCompleta();
        med.vibrar(40);
    }

    @SuppressWarnings("deprecation")
    private void pantallaCompleta() {
        View v = getWindow().getDecorView();
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController ic = getWindow().getInsetsController();
            if (ic == null) return;
            if (completa) {
                ic.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                // In full screen a swipe shows the bars only briefly, and they hide again without
                // touching the flag.
                ic.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            } else ic.show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
        } else {
            // Sticky immersive hides the status and navigation bars; LAYOUT_STABLE alone shows
            // them again.
            v.setSystemUiVisibility(completa
                    ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    : View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    // ===== Motor: corregir =====
    private void ajustar(int pasos) {
        String s = panel.sel;
        // Con «af», el botón afina la calibración (salvo en la media)
        if (panel.afinando && !"media".equals(s)) {
            // ±10 moves the calibration by 0.005 and ±1 by 0.0001; e.g. 1.02345 + 0.0001 rounds to
            // 1.02355 at five decimals.
            double paso = (Math.abs(pasos) == 10 ? 0.005 : 0.0001) * Math.signum(pasos);
            motor.calib = Math.round((motor.calib + paso) * 100000) / 100000.0;
            med.prefs.edit().putFloat("calib", (float) motor.calib).apply();
            med.vibrar(30);
            // The calibration path returns before med.guardar; its only persistence is the
            // preference write.
            return;
        }
        if ("media".equals(s)) {
            Tramo t = motor.tramo;
            double v = t == null ? 0 : t.mediaEn(motor.distanciaAhora());
            // ±10 changes the average by 1 km/h and ±1 by 0.1; e.g. 43.2 with +1 gives 43.3.
            // Without a tramo, cambiarMedia ignores it.
            cambiarMedia(v + (Math.abs(pasos) == 10 ? Math.signum(pasos) : 0.1 * Math.signum(pasos)));
        } else if ("total".equals(s)) {
            motor.corregirTotal(pasos);
            panel.ultimaCorreccionMs = System.currentTimeMillis();
        } else if ("parcial".equals(s)) {
            motor.corregirParcial(pasos);
        } else {
            motor.corregir(pasos);
            panel.ultimaCorreccionMs = System.currentTimeMillis();
        }
        med.guardar();
    }

    /**
     * Stores the edited tramo back into the list only when the stored current index points at a
     * tramo of the same name; otherwise the change stays in memory.
     */
    private void guardarTramo(Tramo t) {
        if (med.libre) return;   // la medición libre no toca tramos
        java.util.List<Tramo> lt = Almacen.tramos(this);
        int i = Almacen.actual(this);
        if (i >= 0 && i < lt.size() && lt.get(i).nombre.equals(t.nombre)) { lt.set(i, t); Almacen.guardar(this, lt); }
    }

    // ===== Menú: gris = ahora no se puede; toque = ejecuta y cierra =====
    private void menu() {
        boolean activo = motor.estado == Motor.Estado.EN_TRAMO
                || motor.estado == Motor.Estado.NEUTRALIZADO;
        boolean libre = med.libre;
        String km = Tramo.km(motor.distanciaAhora());

        final android.app.Dialog dlg = new android.app.Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        float d = getResources().getDisplayMetrics().density;
        // Converts dp to pixels; e.g. at density 2.75, 12 dp becomes 33 px.
        java.util.function.IntUnaryOperator px = dp -> Math.round(dp * d);
        android.widget.LinearLayout col = new android.widget.LinearLayout(this);
        col.setOrientation(android.widget.LinearLayout.VERTICAL);
        col.setPadding(px.applyAsInt(12), px.applyAsInt(16), px.applyAsInt(12), px.applyAsInt(16));

        // Cabecera: el tramo y cómo va
        android.widget.TextView nombre = new android.widget.TextView(this);
        nombre.setText(libre ? "Medición libre" : (motor.tramo == null ? "Sin tramo" : motor.tramo.nombre));
        nombre.setTextColor(Hoja.TINTA);
        nombre.setTextSize(18);
        nombre.setTypeface(android.graphics.Typeface.create("sans-serif-condensed", Typeface.BOLD));
        nombre.setPadding(px.applyAsInt(8), 0, px.applyAsInt(8), 0);
        col.addView(nombre);
        // Status line under the title; the countdown case shows the first eight characters of the
        // start time from Panel.hora.
        String estado = switch (motor.estado) {
            case EN_TRAMO -> (libre ? "Midiendo" : "En tramo") + " · " + km + " km · "
                    + Panel.mmss(Math.max(0, motor.transcurrido()));
            case CUENTA -> "Salida a las " + Panel.hora(motor.salidaMs).substring(0, 8);
            case NEUTRALIZADO -> (libre ? "En pausa" : "Neutralizado") + " · " + km + " km";
            case FIN -> "Tramo terminado";
            default -> libre ? "En pausa" : "Parado";
        };
        android.widget.TextView info = new android.widget.TextView(this);
        info.setText(estado);
        info.setTextColor(Hoja.TENUE);
        info.setTextSize(13);
        info.setPadding(px.applyAsInt(8), px.applyAsInt(2), px.applyAsInt(8), px.applyAsInt(6));
        col.addView(info);

        // A one-element array holds dismiss so each row action can close the dialog before doing
        // its work.
        Runnable[] cerrar = {dlg::dismiss};
        if (!libre) {
            grupoMenu(col, "TRAMO");
            filaMenu(col, Iconos.PALABRAS, "Elegir tramo", "Cambiar de tramo o de rally",
                    true, null, () -> { cerrar[0].run(); abrirTramos(); });
            filaMenu(col, Iconos.ALARMA, "Dar la salida",
                    "Ahora, al minuto siguiente o a una hora exacta",
                    motor.tramo != null, "Primero elige un tramo",
                    () -> { cerrar[0].run(); salida(); });
            filaMenu(col, Iconos.COPILOTO, motor.estado == Motor.Estado.NEUTRALIZADO
                            ? "Reanudar" : "Neutralizar",
                    motor.estado == Motor.Estado.NEUTRALIZADO
                            ? "Quitar la neutralización y seguir" : "Parar el tiempo del tramo",
                    activo, "Solo con el tramo en marcha",
                    () -> { cerrar[0].run(); motor.neutralizar(); med.guardar(); });
        }
        grupoMenu(col, libre ? "MIENTRAS MIDES" : "DURANTE EL TRAMO");
        if (!libre)
            filaMenu(col, Iconos.ACTUALIZAR, "Pausa o tiempo extra",
                    "Sumar o restar segundos a la salida",
                    activo, "Solo con el tramo en marcha",
                    () -> { cerrar[0].run(); pausa(); });
        // Toggles the countdown target; a positive objetivoS means one is set. It is enabled only
        // in EN_TRAMO, not while neutralised.
        filaMenu(col, Iconos.ALARMA, motor.objetivoS > 0 ? "Quitar la cuenta atrás" : "Cuenta atrás a un tiempo",
                motor.objetivoS > 0 ? "Vuelve a la diferencia" : "Segundos hasta un tiempo del cronómetro (control horario)",
                motor.estado == Motor.Estado.EN_TRAMO, "Solo con el tramo en marcha",
                () -> { cerrar[0].run();
                    if (motor.objetivoS > 0) { motor.objetivoS = 0; med.guardar(); } else cuentaAtras(); });
        filaMenu(col, Iconos.PAPELERA,
                "Deshacer una corrección",
                motor.referencias.isEmpty() ? "No hay correcciones"
                        : motor.referencias.size() + " correcciones en este tramo",
                !motor.referencias.isEmpty(), "No hay correcciones",
                () -> { cerrar[0].run(); deshacer(); });
        if (!libre) {
            grupoMenu(col, "GRABAR EN EL KM " + km);
            filaMenu(col, Iconos.GRADOS, "Cambio de media", "Una media nueva desde aquí",
                    motor.tramo != null, "Primero elige un tramo",
                    () -> { cerrar[0].run(); grabarMediaAqui(); });
            filaMenu(col, Iconos.WEB, "Referencia", "Con la posición GPS: luego el total se ajusta solo",
                    motor.tramo != null, "Primero elige un tramo",
                    () -> { cerrar[0].run(); grabarReferencia(); });
            filaMenu(col, Iconos.COPILOTO, "Zona sin control", "Desde aquí, los metros del reglamento",
                    motor.tramo != null, "Primero elige un tramo",
                    () -> { cerrar[0].run(); zonaSinControl(); });
        }
        grupoMenu(col, "SONIDO");
        filaMenu(col, Iconos.VOZ, med.silencio ? "Quitar el silencio" : "Silencio",
                med.silencio ? "Vuelven la voz y los pitidos" : "Sin voz ni pitidos",
                true, null, () -> {
            cerrar[0].run();
            med.silencio = !med.silencio;
            med.prefs.edit().putBoolean("silencio", med.silencio).apply();
            Dialogos.aviso(this, med.silencio ? "Silencio: sin voz ni pitidos" : "Voz y pitidos activados");
        });
        if (!libre) {
            grupoMenu(col, "PREPARAR");
            // The simulation row needs a tramo with averages, since the simulated run follows the
            // set average.
            filaMenu(col, Iconos.VOLANTE, motor.simulando ? "Parar la simulación" : "Simular el tramo",
                    motor.simulando ? "Vuelve a medir con el GPS"
                                    : "Recorre el tramo a la media impuesta, sin coche: total, parcial, quedan y viñetas",
                    motor.tramo != null && !motor.tramo.medias.isEmpty(),
                    "Primero elige un tramo con medias",
                    () -> { cerrar[0].run();
                        String aviso;
                        // Both stopping and starting reset everything first; starting then sets
                        // simulando and programs the start directly, not through programar, which
                        // would clear simulando.
                        if (motor.simulando) { motor.simulando = false; med.aCero(); aviso = "Simulación parada"; }
                        else { med.aCero(); motor.simulando = true;
                            med.programar(motor.ahora()); panel.modo = 1;
                            aviso = "Simulando «" + motor.tramo.nombre + "» a la media impuesta"; }
                        Dialogos.aviso(this, aviso); });
        }
        grupoMenu(col, "TERMINAR");
        if (!libre)
            filaMenu(col, Iconos.SALIR, "Terminar tramo", "Para el tiempo y enseña el análisis",
                    activo, "No hay ningún tramo en marcha",
                    () -> { cerrar[0].run(); Dialogos.confirmar(this, "¿Terminar el tramo ahora?", () -> {
                        // Finishing asks for confirmation, then switches the panel to mode 4 and
                        // saves.
                        motor.terminar(); panel.modo = 4; med.guardar(); }); });
        filaMenu(col, Iconos.PAPELERA, "Parar y poner todo a cero", "Total, parcial, tiempo y registro a cero",
                true, null, () -> { cerrar[0].run();
                    Dialogos.confirmar(this, "¿Parar y poner todo a cero (total, parcial y tiempo)?", () -> {
                        med.aCero(); panel.modo = 1; }); });
        filaMenu(col, Iconos.SALIR, "Cerrar esta pantalla", "La medida sigue aunque salgas",
                true, null, () -> { cerrar[0].run(); salir(); });

        ScrollView scroll = new ScrollView(this);
        scroll.addView(col);
        dlg.setContentView(scroll);
        Window w = dlg.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0xFF14171C));
            w.setGravity(Gravity.TOP | Gravity.END);
            // Width is the smaller of 380 dp and 60% of the screen; height fills the screen, and
            // the menu opens at the top end.
            w.setLayout(Math.min(px.applyAsInt(380),
                    (int) (getResources().getDisplayMetrics().widthPixels * 0.6f)),
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT);
            w.setDimAmount(0.55f);
            w.getAttributes().windowAnimations = android.R.style.Animation_Translucent;
        }
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
    }

    /**
     * Adds a red section header with the same padding rules as the rows.
     */
    private void grupoMenu(android.widget.LinearLayout col, String cabecera) {
        android.widget.TextView t = new android.widget.TextView(this);
        t.setText(cabecera);
        t.setTextColor(Hoja.ROJO);
        t.setTextSize(12);
        t.setLetterSpacing(0.1f);
        t.setTypeface(android.graphics.Typeface.create("sans-serif-condensed", Typeface.BOLD));
        float d = getResources().getDisplayMetrics().density;
        t.setPadding(Math.round(8 * d), Math.round(14 * d), 0, Math.round(4 * d));
        col.addView(t);
    }

    /**
     * Adds one menu row. When posible is false it is dimmed to 40% and shows motivoGris instead of
     * the detail, but it stays tappable.
     */
    private void filaMenu(android.widget.LinearLayout col, int icono, String titulo, String detalle,
                          boolean posible, String motivoGris, Runnable accion) {
        float d = getResources().getDisplayMetrics().density;
        android.widget.LinearLayout fila = new android.widget.LinearLayout(this);
        fila.setGravity(Gravity.CENTER_VERTICAL);
        fila.setMinimumHeight(Math.round(56 * d));
        fila.setPadding(Math.round(10 * d), Math.round(6 * d),
                Math.round(10 * d), Math.round(6 * d));
        fila.setAlpha(posible ? 1f : 0.4f);

        android.widget.ImageView img = new android.widget.ImageView(this);
        // The bin icon is tinted only when the row is available.
        img.setImageDrawable(new Iconos(icono, (icono == Iconos.PAPELERA && posible) ? 0xFFF19A93 : 0xFFC4C9D1,
                Math.round(24 * d)));
        fila.addView(img, new android.widget.LinearLayout.LayoutParams(
                Math.round(24 * d), Math.round(24 * d)));

        android.widget.LinearLayout textos = new android.widget.LinearLayout(this);
        textos.setOrientation(android.widget.LinearLayout.VERTICAL);
        textos.setPadding(Math.round(16 * d), 0, 0, 0);
        android.widget.TextView textoTitulo = new android.widget.TextView(this);
        textoTitulo.setText(titulo);
        textoTitulo.setTextColor(Hoja.TINTA);
        textoTitulo.setTextSize(16);
        textoTitulo.setTypeface(android.graphics.Typeface.create("sans-serif-condensed", Typeface.BOLD));
        textos.addView(textoTitulo);
        android.widget.TextView textoDetalle = new android.widget.TextView(this);
        textoDetalle.setText(posible || motivoGris == null ? detalle : motivoGris);
        textoDetalle.setTextColor(Hoja.TENUE);
        textoDetalle.setTextSize(12);
        textoDetalle.setMaxLines(2);
        textos.addView(textoDetalle);
        fila.addView(textos, new android.widget.LinearLayout.LayoutParams(
                0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        android.util.TypedValue tv = new android.util.TypedValue();
        // Uses the theme's touch ripple when the theme provides one.
        if (getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true))
            fila.setForeground(getDrawable(tv.resourceId));
        // A tap on a disabled row only explains why; an enabled row runs its action and then
        // saves, even if the action only opened a dialog.
        fila.setOnClickListener(v -> {
            if (!posible) Dialogos.aviso(this, motivoGris == null ? "Ahora no se puede" : motivoGris);
            else { accion.run(); med.guardar(); }
        });
        col.addView(fila);
    }

    // Cambio de media escrito, desde el km actual
    private void grabarMediaAqui() {
        Tramo t = motor.tramo;
        if (t == null) { Dialogos.aviso(this, "Primero elige un tramo."); return; }
        // The distance is taken when the dialog opens, so driving on while typing does not move
        // the point.
        double km = motor.distanciaAhora();
        android.widget.EditText inp = Dialogos.campo(this, "km/h", InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        Dialogos.conCampo(this, "Media nueva desde el km " + Tramo.km(km),
                "Se graba en el tramo y manda desde aquí hasta el siguiente cambio.", inp,
                () -> {
                    Double v = Tramo.numero(inp.getText().toString());
                    String aviso;
                    if (v == null || v <= 0 || v > 200) {
                        aviso = "Escribe la media, por ejemplo 43";
                    } else {
                        // The value is rounded to hundredths, the same rule as cambiarMedia; the
                        // (0, 200] check runs first.
                        t.grabarMedia(km, Math.round(v * 100) / 100.0);
                        java.util.List<Tramo> lt = Almacen.tramos(this);
                        int ai = Almacen.actual(this);
                        if (ai >= 0 && ai < lt.size() && lt.get(ai).nombre.equals(t.nombre)) {
                            lt.set(ai, t);
                            Almacen.guardar(this, lt);
                        }
                        med.vibrar(60);
                        aviso = "Grabado: km " + Tramo.km(km) + " a " + Tramo.dec(v, 2) + " km/h";
                    }
                    Dialogos.aviso(this, aviso);
                });
    }

    // Referencia con la posición GPS que haya (si hay señal)
    private void grabarReferencia() {
        Tramo t = motor.tramo;
        if (t == null) { Dialogos.aviso(this, "Primero elige un tramo."); return; }
        double km = motor.distanciaAhora();
        android.location.Location loc = motor.ultima;
        android.widget.EditText inp = Dialogos.campo(this, "qué es (ej. cruce a la dcha.)",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        Dialogos.conCampo(this, "Referencia en el km " + Tramo.km(km),
                loc != null ? "Se guarda con la posición del GPS: la próxima vez el total se ajustará solo al pasar por aquí."
                        : "Sin GPS ahora: se guarda solo el km.", inp, () -> {
                    // Without a fix, latitude and longitude are stored as 0 and only the distance
                    // is kept.
                    t.refs.add(new Tramo.Ref(km, inp.getText().toString().trim(),
                            loc == null ? 0 : loc.getLatitude(), loc == null ? 0 : loc.getLongitude()));
                    // Sorting after the add keeps references in order, whatever the order they
                    // were recorded in.
                    t.ordenar();
                    guardarTramo(t); med.vibrar(60);
                    Dialogos.aviso(this, "Referencia grabada en el km " + Tramo.km(km));
                });
    }

    // Zona sin control: los metros del reglamento (p. ej. 1000 m tras una población)
    private void zonaSinControl() {
        Tramo t = motor.tramo;
        if (t == null) { Dialogos.aviso(this, "Primero elige un tramo."); return; }
        double km = motor.distanciaAhora();
        // The default is 1000 unless the rally defines a positive value; a missing rally, zero or
        // a non-number all give 1000.
        double ley = med.rally == null || !(med.rally.sinControlTrasM > 0)
                ? 1000 : med.rally.sinControlTrasM;
        android.widget.EditText inp = Dialogos.campo(this, "metros", InputType.TYPE_CLASS_NUMBER);
        inp.setText(String.valueOf(Math.round(ley)));
        Dialogos.conCampo(this, "Zona sin control desde el km " + Tramo.km(km),
                "Cuántos metros dura (lo del reglamento: p. ej. 1000 m tras una población).", inp,
                () -> {
                    Double m = Tramo.numero(inp.getText().toString());
                    // Empty, unparsable or non-positive input closes the dialog silently without
                    // adding a zone.
                    if (m == null || m <= 0) return;
                    // The zone runs from the captured distance to that distance plus the typed
                    // metres.
                    t.zonas.add(new Tramo.Zona(km, km + m, Tramo.Zona.SIN_CONTROL, "tras población"));
                    t.ordenar();
                    guardarTramo(t);
                    Dialogos.aviso(this, "Zona sin control: km " + Tramo.km(km)
                            + " a " + Tramo.km(km + m));
                });
    }

    // Cuenta atrás a un tiempo del cronómetro (p. ej. el CH)
    private void cuentaAtras() {
        if (motor.estado != Motor.Estado.EN_TRAMO) {
            Dialogos.aviso(this, "Solo durante el tramo."); return; }
        android.widget.EditText inp = Dialogos.campo(this, "m:ss del cronómetro",
                InputType.TYPE_CLASS_TEXT);
        Dialogos.conCampo(this, "Cuenta atrás a un tiempo",
                "Tiempo del cronómetro del tramo al que quieres llegar (ej. 12:30). "
                        + "Mientras, no hay pitidos de diferencia.", inp, () -> {
                    Double s = MainActivity.leerSegundos(inp.getText().toString());
                    // The target must be later than the current elapsed time; e.g. at 700 s
                    // elapsed, a value read as 750 s is accepted and one read as 650 s is refused.
                    if (s == null || s <= motor.transcurrido()) {
                        Dialogos.aviso(this, "Escribe un tiempo mayor que el de ahora ("
                                + Panel.mmss(motor.transcurrido()) + ")");
                        return;
                    }
                    motor.objetivoS = s;
                    med.guardar();
                });
    }

    // Deshacer por apunte: el usuario elige cuál quiere revertir, no siempre el último
    private void deshacer() {
        if (motor.referencias.isEmpty()) {
            Dialogos.aviso(this, "No hay correcciones en este tramo."); return; }
        // Lo último, arriba
        int n = motor.referencias.size();
        String[] txt = new String[n];
        for (int i = 0; i < n; i++) {
            // Each entry is read as r[0] for the position and r[1] for the signed correction in
            // metres.
            float[] r = motor.referencias.get(n - 1 - i);
            txt[i] = "En km " + Tramo.km(r[0]) + " · " + (r[1] >= 0 ? "+" : "−")
                    + Math.round(Math.abs(r[1])) + " m";
        }
        new android.app.AlertDialog.Builder(this)
                .setTitle("¿Qué corrección deshago?")
                .setItems(txt, (d, w) -> {
                    // The list is reversed, so with n = 3 a tap on row 0 undoes index 2, the
                    // newest.
                    motor.deshacer(txt.length - 1 - w);   // w invertido -> índice real
                    med.guardar();
                    Dialogos.aviso(this, "Deshecha");
                })
                .setNegativeButton("Cancelar", null).show();
    }

    // Pausa / tiempo extra: segundos que se SUMAN a la salida (en negativo, se restan)
    private void pausa() {
        if (motor.estado != Motor.Estado.EN_TRAMO
                && motor.estado != Motor.Estado.NEUTRALIZADO) {
            Dialogos.aviso(this, "Solo durante el tramo."); return; }
        android.widget.EditText inp = Dialogos.campo(this, "segundos (ej. 45 o -45)",
                InputType.TYPE_CLASS_NUMBER
                        | InputType.TYPE_NUMBER_FLAG_SIGNED
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        Dialogos.conCampo(this, "Pausa o tiempo extra",
                "Se suma a la hora de salida y se recalcula el tiempo ideal. En negativo, se resta.",
                inp, () -> {
                    // Escriben "−45" con el signo real: se entiende igualmente
                    String s = inp.getText().toString().replace("−", "-").trim();
                    // The sign is removed before parsing, so Tramo.numero only sees the magnitude;
                    // "−45" becomes "-45", then 45, then −45.
                    boolean neg = s.startsWith("-");
                    Double v = Tramo.numero(neg ? s.substring(1) : s);
                    // Unparsable or zero input is ignored without a message.
                    if (v == null || v == 0) return;
                    double seg = neg ? -v : v;
                    motor.pausa(seg);
                    med.guardar();
                    Dialogos.aviso(this, (seg > 0 ? "+" : "") + Tramo.dec(seg, 0)
                            + " s a la salida");
                });
    }

    // Hora del próximo control horario (hh:mm); vacía, lo quita
    private void horaCh() {
        android.widget.EditText inp = Dialogos.campo(this, "hh:mm", InputType.TYPE_CLASS_DATETIME
                | InputType.TYPE_DATETIME_VARIATION_TIME);
        // Pre-fills the existing time as its first five characters.
        if (panel.chMs > 0) inp.setText(Panel.hora(panel.chMs).substring(0, 5));
        Dialogos.conCampo(this, "Próximo control horario",
                "Hora ideal del CH según el carné de ruta. Déjalo vacío para quitarlo.", inp, () -> {
                    String h = inp.getText().toString().trim();
                    // Empty input means 0, which clears the control; other input is read against
                    // the current motor time.
                    Long ms = h.isEmpty() ? Long.valueOf(0L) : Dialogos.leerHora(h, motor.ahora());
                    if (ms == null) {
                        Dialogos.aviso(this, "No entiendo la hora. Escríbela así: 11:05");
                        return;
                    }
                    panel.chMs = ms;
                    med.chMs = ms;
                    med.prefs.edit().putLong("ch", ms).apply();
                });
    }

    /**
     * Asks for an exact start time and starts the stage at it.
     */
    private void horaExacta() {
        android.widget.EditText inp = Dialogos.campo(this, "hh:mm:ss", InputType.TYPE_CLASS_DATETIME
                | InputType.TYPE_DATETIME_VARIATION_TIME);
        // Sugerencia: dentro de dos minutos, con los segundos a cero
        inp.setText(Panel.hora(motor.ahora() + 120_000).substring(0, 6) + "00");
        Dialogos.conCampo(this, "Hora oficial de salida",
                "Hora del carné de ruta (con la hora del GPS).", inp, () -> {
                    Long ms = Dialogos.leerHora(inp.getText().toString(), motor.ahora());
                    if (ms == null)
                        Dialogos.aviso(this, "No entiendo la hora. Escríbela así: 10:43:00");
                    else programar(ms);
        });
    }

    // ===== Salida =====
    private void salida() {
        Tramo t = motor.tramo;
        if (t == null || t.medias.isEmpty()) {
            Dialogos.aviso(this, "Primero elige un tramo con sus medias."); return; }
        // Ofrece el próximo minuto cerrado
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(motor.ahora());
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        c.add(java.util.Calendar.MINUTE, 1);
        long ms = c.getTimeInMillis();
        // The next whole minute is skipped if it is under 10 s away: at 10:42:53, 10:43:00 is 7 s
        // off, so 10:44:00 is offered; at 10:42:30, 10:43:00 stays.
        if (ms - motor.ahora() < 10_000) ms += 60_000;

        String[] opc = {"Al minuto siguiente · " + Panel.hora(ms).substring(0, 8),
                "A una hora exacta…", "Ahora mismo"};
        // Effectively final copy so the dialog lambda can read the offered time.
        long msf = ms;
        Runnable abrir = () -> new android.app.AlertDialog.Builder(this)
                .setTitle("Salida de «" + motor.tramo.nombre + "»")
                .setItems(opc, (d, w) -> {
                    long elegida = msf;
                    // Index 1 opens the exact-time dialog instead, and index 2 replaces the
                    // offered time with now.
                    if (w == 1) { horaExacta(); return; }
                    if (w == 2) elegida = motor.ahora();
                    programar(elegida);
                })
                .setNegativeButton("Cancelar", null).show();
        // Restarting over a running or neutralised stage needs confirmation; otherwise the choice
        // opens directly.
        if (motor.estado == Motor.Estado.EN_TRAMO
                || motor.estado == Motor.Estado.NEUTRALIZADO) Dialogos.confirmar(this,
                "Hay un tramo en marcha. ¿Empezar de nuevo?", abrir);
        else abrir.run();
    }

    /**
     * Any chosen start ends a simulation before programming, then returns the panel to mode 1.
     */
    private void programar(long ms) {
        motor.simulando = false;   // salida real: fuera de la simulación
        med.programar(ms);
        panel.modo = 1;
    }

    // ===== Tramos =====
    private void abrirTramos() {
        // When opened from the tramos list, finishing returns to it instead of stacking a second
        // copy.
        if (getIntent().getBooleanExtra("desde_tramos", false)) finish();
        else startActivity(new Intent(this, TramosActivity.class));
    }

    private void salir() { finish(); }
}
