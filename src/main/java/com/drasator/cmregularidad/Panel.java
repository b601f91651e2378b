/*
 * Draws a custom Android view by hand on every frame: a header, one of several screen modes, a
 * column of buttons and an optional numeric keypad, all fed from the shared Motor and its current
 * Tramo. While it draws, each tappable area is recorded in zonas as a rectangle with a string id.
 * The GestureDetector and onTouchEvent look ids up in the list left by the last frame, so a zone
 * exists only if the last onDraw registered it. Ids are either resolved here by interno and
 * internoMedias, which change local state such as the edited field, the keypad entry or the
 * editable table of averages, or handed to the Oyente callback; keypad values reach it through
 * valor. Drawing helpers share one Paint and a few scratch RectF objects and leave them modified,
 * so each helper sets the properties it relies on, and helpers that animate call invalidate() to
 * get the next frame.
 */
package com.drasator.cmregularidad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Vista principal: cabecera, el modo elegido, botones y teclado, todo dibujado a mano.
 *  Los toques se traducen en acciones para el {@link Oyente}. */
final class Panel extends View {

    /**
     * Callback for everything the panel does not resolve itself. boton receives zone ids as drawn,
     * such as "menu", "tramos" or "salida", ids with "_largo" appended after a long press, and
     * fixed ids such as "cerrar", "pausa", "pausa_terminar", "modo", "cajas", "recuperar" and
     * "recuperar_no". valor receives the field named by sel and the number parsed when the
     * keypad's PONER key is pressed.
     */
    public interface Oyente {
        void boton(String id);               // acciones que resuelve la actividad
        void valor(String campo, double v);  // valores puestos a mano con el teclado
    }

    // paleta
    static final int AMARILLO = -670440;
    static final int AZUL = -12877066;
    static final int BORDE = -14473426;
    static final int CAJA = -15263201;
    static final int CIAN = -13058568;
    static final boolean CON_TABLAS = false;
    static final int EXTERIOR = -16052976;
    static final int FONDO = -15724010;
    /**
     * Hold time for the three hold-to-act zones. It is both the postDelayed delay for parcialCero
     * and the divisor in progresoCero, so after 400 ms held the progress bar stands at 0.4.
     */
    static final long MANTENER_MS = 1000L;
    static final int MEDIA_COLOR = -670440;
    static final int MEDIA_ETQ = -1518710;
    static final int MEDIA_FONDO = -14278389;
    static final int MEDIA_FRANJA = -12963055;
    static final int NARANJA = -429290;
    static final int PISTA = -14012875;
    static final int ROJO = -1101274;
    static final int ROJO_ETQ = -943469;
    static final int ROJO_OSC = -14020336;
    static final int SUAVE = -7696231;
    static final int SUAVE2 = -3880495;
    static final int TEXTO = -789258;
    static final int VERDE = -14498466;
    /**
     * Indices are the values of modo: onDraw maps 0 to enlace, 1 to medias, 2 to tablas, 3 to
     * piloto and 4 to analisis. cambiarModo steps over 2 and the header leaves out its dot.
     */
    static final String[] MODOS = {"Enlace", "Medias", "Tablas", "Piloto", "Análisis"};
    /**
     * Static and mutable, so every panel shares it; signo reads it to choose between two decimals
     * (below 1.995 s) and one.
     */
    static boolean CENTESIMAS = true;
    /**
     * Catalogue that cambiarCaja cycles through; every id here has its own case in cajaDato, and
     * util decides which ids are skipped in free measurement.
     */
    static final String[] CAJAS = {
            "cambio", "entiempo", "tiempo", "quedan", "vineta", "referencia",
            "mediaparcial", "mediatramo", "ideal", "llegada", "zona",
            "velocidad", "rumbo", "gps", "calib"};
    // colores de las luces de la regla, del centro hacia fuera
    private static final int[] LUZ_DER = {AMARILLO, AMARILLO, NARANJA, ROJO, ROJO};
    /**
     * Both light arrays are indexed from the centre outward, entry 0 being the light next to the
     * centre; regla reads them only for lights beyond the margin band.
     */
    private static final int[] LUZ_IZQ = {CIAN, CIAN, AZUL, AZUL, AZUL};
    /**
     * Ruler ranges in seconds, in ascending order. The escala field must hold one of these values
     * exactly, because indice finds its position with == and falls back to 0 when there is no
     * match.
     */
    static final double[] ESCALAS = {0.5, 1.0, 2.0, 5.0, 10.0, 20.0, 30.0, 60.0, 120.0, 300.0, 600.0};

    /**
     * Calibration mode: the middle button shows the calibration value, the step buttons are
     * relabelled in percent and avisosCentro adds a calibration notice.
     */
    boolean afinando;
    /**
     * True while the table of averages replaces the centre of the medias mode; it changes what
     * taps, drags and flings do.
     */
    boolean editMedias;
    /**
     * Free measurement: the status texts become MIDIENDO or PAUSA, the status pill gets a "pausa"
     * zone, and cambiarCaja skips boxes for which util is false.
     */
    boolean libre;
    /**
     * Enables the background flash in onDraw while the difference is outside the margin.
     */
    boolean parpadeo;
    private String pulsado;      // zona bajo el dedo, se pinta pulsada
    /**
     * Only read here: it turns the speed box red and can add a radar notice pill.
     */
    boolean radarFuera;
    /**
     * Above 0 it switches on the speed light ruler and the radar colours of the speed in the
     * centre.
     */
    double radarLimite;
    Rally rally;
    String sel;                  // campo que se edita con el teclado
    /**
     * Whether the numeric keypad is shown in the modes with buttons; onDraw forces it off in mode
     * 0.
     */
    boolean teclado;
    /**
     * Pixels per layout unit, recomputed at the start of each onDraw; every dimension on the panel
     * is a multiple of it.
     */
    private float unit;
    private boolean verCrono;
    private boolean verRef;
    /**
     * Text typed on the keypad. Digit keys stop appending at 8 characters, and most selections and
     * confirmations clear it.
     */
    private final StringBuilder entrada = new StringBuilder();
    /**
     * The panel starts in the medias mode.
     */
    int modo = 1;
    /**
     * Tolerance in seconds within which the difference counts as on time (VERDE, EN TIEMPO); it
     * also sets the green band in analisis and the early or late verdict in tablas.
     */
    double margenS = 0.2;
    /**
     * Interval in metres that tablas uses to find the next passing point.
     */
    double tablaPasoM = 100.0;
    long chMs = 0L;              // hora del próximo control horario
    boolean verLuces = true, verParcial = true, verQuedan = true, avisoDeshacer = true;
    int plazoS = 30;             // en cuántos segundos se quiere volver a ir en tiempo
    /**
     * Ids from CAJAS for the data-box slots; slot i is also addressed as "caja_i". The medias mode
     * shows at most three of them and never "cambio".
     */
    String[] cajasSel = {"cambio", "entiempo", "tiempo", "quedan"};
    /**
     * Text of a transient notice that avisosCentro shows for 5 s after avisoAutoMs.
     */
    String avisoAuto = "";
    /**
     * ultimaCorreccionMs gates the undo pill for 5 s; recuperarDesdeMs above 0 marks the start of
     * a recovery window of plazoS seconds, as tested by recuperando.
     */
    long avisoAutoMs = 0L, ultimaCorreccionMs = 0L, recuperarDesdeMs = 0L;
    /**
     * Speed frozen when a recovery starts, rounded to whole km/h, so the display does not move
     * during the window.
     */
    double recuperarKmh = 0.0;
    /**
     * Fill and border used by caja; cajaDato swaps them for one box and restores the defaults
     * right after drawing it.
     */
    private int fondoCaja = CAJA;
    private int bordeCaja = BORDE;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Typeface cond = Typeface.create("sans-serif-condensed", Typeface.BOLD);
    private final Typeface condFino = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
    private final RectF rect = new RectF();
    // zonas táctiles del último dibujo: {RectF, id}
    private final List<Object[]> zonas = new ArrayList<>();
    /**
     * Cache of reference pictures keyed by file path, filled by dibujo.
     */
    private final Map<String, Bitmap> dibujos = new HashMap<>();
    private float hMediaFija = 0;  // altura de la media impuesta (0 = por defecto)
    /**
     * A cell holds Double.NaN while it is empty; mediasEditadas drops such rows.
     */
    final List<double[]> puntos = new ArrayList<>(); // {desde m, km/h}
    /**
     * Selected cell of the table: colSel 0 is the from-km column and 1 the km/h column;
     * guardarEntrada writes into this cell.
     */
    int filaSel = 0;
    int colSel = 1;
    // fila que va a borrarse (pide confirmación) y fila que se arrastra con el dedo
    int filaBorrar = -1, filaArrastre = -1;
    float arrastreDx = 0;
    float arrastreX0 = 0;
    private final RectF rectAux = new RectF();
    /**
     * Current range of the light ruler in seconds. escala(dif) moves it through ESCALAS, so it
     * keeps its value from frame to frame.
     */
    private double escala = 5.0;
    final Motor motor;
    final Oyente oyente;
    private Bitmap logo;
    private final GestureDetector gestos;

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The gesture detector sees every event first; its answer is combined with the raw
        // handling below only in the final return.
        boolean leido = gestos.onTouchEvent(e);
        int acc = e.getActionMasked();
        // The finger is looked up against the zones of the last frame, so what is hit depends on
        // what onDraw registered.
        String z = zona(e.getX(), e.getY());
        // en la tabla de medias, arrastrar una fila a la derecha pide borrarla
        if (editMedias) {
            if (acc == MotionEvent.ACTION_DOWN
                    && z != null && z.startsWith("mcel_")) {
                // Cell ids have the form "mcel_<row>_<column>", so the second part is the row
                // index.
                filaArrastre = Integer.parseInt(z.split("_")[1]);
                arrastreX0 = e.getX(); arrastreDx = 0;
            } else if (acc == MotionEvent.ACTION_MOVE && filaArrastre >= 0) {
                arrastreDx = e.getX() - arrastreX0;
                // Past 2 units to the right the drag is drawn and the event consumed before the
                // hold logic runs; with 10 px per unit that starts at 21 px.
                if (arrastreDx > unit * 2) { invalidate(); return true; }
            } else if (acc == MotionEvent.ACTION_UP
                    || acc == MotionEvent.ACTION_CANCEL) {
                if (filaArrastre >= 0) {
                    // A row is marked for deletion only when released past 12 units (120 px at 10
                    // px per unit) with ACTION_UP; a cancelled gesture never marks one. A release
                    // between 2 and 12 units only redraws and consumes the event, so the drag is
                    // not also taken as a tap.
                    boolean basta = arrastreDx > 12 * unit, fuera = arrastreDx > unit * 2;
                    int f = filaArrastre;
                    filaArrastre = -1; arrastreDx = 0;
                    if (basta && acc == MotionEvent.ACTION_UP) {
                        filaBorrar = f; invalidate(); return true;
                    } else if (fuera) { invalidate(); return true; }
                }
            }
        }
        // mantener pulsado un dato lo pone a cero pasado MANTENER_MS
        if (acc == MotionEvent.ACTION_DOWN && esCero(z)) {
            // removeCallbacks comes first so a repeated press never leaves two pending runnables;
            // the runnable acts only if the finger stays on the same zone until it fires.
            mantenerDesde = System.currentTimeMillis(); mantenerId = z;
            removeCallbacks(parcialCero); postDelayed(parcialCero, MANTENER_MS);
        } else if (acc == MotionEvent.ACTION_MOVE && mantenerDesde > 0
                && (z == null || !z.equals(mantenerId))) {
            mantenerDesde = 0; mantenerId = null; removeCallbacks(parcialCero);
        }
        if (acc == MotionEvent.ACTION_UP || acc == MotionEvent.ACTION_CANCEL) {
            mantenerDesde = 0; mantenerId = null; removeCallbacks(parcialCero);
            pulsado = null; invalidate();
        }
        // True when the detector consumed the event, otherwise the View's default handling
        // decides.
        return leido || super.onTouchEvent(e);
    }

    public Panel(Context ctx, Motor motor, Oyente oyente) {
        super(ctx);
        this.motor = motor;
        this.oyente = oyente;
        // If decoding fails logo stays null and arriba starts the header at the margin.
        try { logo = BitmapFactory.decodeResource(getResources(), R.drawable.logo_cm); }
        catch (Exception e) { logo = null; } // sin logo

        gestos = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) {
                // Records the zone under the finger so boton and botonColor draw it pressed;
                // returning true is what lets the detector report the later tap, long press and
                // fling.
                pulsado = zona(e.getX(), e.getY()); invalidate(); return true;
            }
            @Override public boolean onSingleTapUp(MotionEvent e) {
                String z = zona(e.getX(), e.getY());
                pulsado = null;
                if (z != null) {
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    // The three big data zones become field selections such as "sel_parcial",
                    // which interno handles; "pausa" is left to onSingleTapConfirmed; every other
                    // id goes to interno first and reaches the Oyente only when interno returns
                    // false.
                    if (z.equals("parcial0")) interno("sel_parcial");
                    else if (z.equals("total0")) interno("sel_total");
                    else if (z.equals("media0")) interno("sel_media");
                    else if (!z.equals("pausa") && !interno(z)) oyente.boton(z);
                }
                invalidate();
                return true;
            }
            @Override public boolean onDoubleTap(MotionEvent e) {
                String z = zona(e.getX(), e.getY());
                // A double tap on the pause zone ends the pause; on empty space or the stopwatch
                // area it sends "cerrar". Other zones return false and get no double-tap action.
                if ("pausa".equals(z)) { oyente.boton("pausa_terminar"); invalidate(); return true; }
                if (z == null || z.equals("crono")) { oyente.boton("cerrar"); return true; }
                return false;
            }
            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                // la pausa se confirma aquí para no confundirla con el doble toque
                String z = zona(e.getX(), e.getY());
                if ("pausa".equals(z)) { oyente.boton("pausa"); invalidate(); return true; }
                return false;
            }
            @Override public void onLongPress(MotionEvent e) {
                String z = zona(e.getX(), e.getY());
                if (esCero(z)) return;   // esas zonas las gobierna el mantener
                pulsado = null;
                if (z != null) {
                    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    // The zone id is forwarded with "_largo" appended, so each long-press action
                    // needs its own case in the Oyente.
                    oyente.boton(z + "_largo");
                }
                invalidate();
            }
            @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // Flings are ignored while the table of averages is open so sideways drags of rows
                // are not taken as mode changes.
                if (e1 == null || editMedias) return false;
                // The checks below run in order and the first match wins: right edge, data box,
                // keypad closing, mode change. With a 1000 px wide view the edge fling must start
                // beyond x = 900, a data box needs more than 40 px of mostly horizontal travel,
                // closing the keypad 80 px and a mode change 120 px.
                float dx = e2.getX() - e1.getX(), dy = e2.getY() - e1.getY();
                // desde el borde derecho hacia dentro: pedir el kilometraje a mano
                if (dx < 0 && e1.getX() > getWidth() * 0.9f && Math.abs(dx) > Math.abs(dy)
                        && !teclado) {
                    interno("ref"); pulsado = null;
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    invalidate();
                    return true;
                }
                // sobre una caja de datos: cambia solo esa caja
                String c = zonaCaja(e1.getX(), e1.getY());
                if (c != null && Math.abs(dx) > Math.abs(dy)
                        && Math.abs(dx) > getWidth() * 0.04f) {
                    // The id is "caja_" plus the slot index, so substring(5) is the slot; a
                    // leftward fling picks the next box of the catalogue and a rightward one the
                    // previous.
                    cambiarCaja(Integer.parseInt(c.substring(5)),
                            dx < 0 ? 1 : -1);
                    pulsado = null;
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    invalidate();
                    return true;
                }
                // deslizar a la derecha con el teclado abierto lo cierra
                if (dx > 0 && teclado && Math.abs(dx) > Math.abs(dy) * 1.5
                        && Math.abs(dx) > getWidth() * 0.08f) {
                    interno("k_cerrar"); pulsado = null; invalidate();
                    return true;
                }
                if (Math.abs(dx) > Math.abs(dy) * 1.5 && Math.abs(dx) > getWidth() * 0.12f) {
                    // Leftward goes to the next mode; cambiarModo ignores a step past either end.
                    cambiarModo(dx < 0 ? 1 : -1);
                    pulsado = null;
                    return true;
                }
                return false;
            }
        });
    }

    /** Progreso 0..1 del mantener pulsado sobre ese botón, o 0 si no se mantiene. */
    public float progresoCero(String boton) {
        // Both mantenerId and pulsado must name the button, so the bar falls back to 0 as soon as
        // the finger leaves it. Example: 750 ms held gives 0.75; the value is capped at 1.
        if (mantenerDesde != 0 && boton != null && boton.equals(mantenerId)
                && boton.equals(pulsado))
            return Math.min(1f, (System.currentTimeMillis() - mantenerDesde) / (float) MANTENER_MS);
        return 0f;
    }

    private long mantenerDesde = 0;    // cuándo empezó a mantener (0, suelto)
    private String mantenerId = null;  // qué zona se mantiene
    /**
     * Runs MANTENER_MS after a press on parcial0, total0 or media0. The hold state is cleared
     * before acting; media0 opens the table of averages here, while parcial0 and total0 go to the
     * Oyente under their own ids.
     */
    private final Runnable parcialCero = () -> {
        String cual = mantenerId;
        mantenerDesde = 0; mantenerId = null; pulsado = null;
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        if ("media0".equals(cual)) {              // la media abre la tabla de medias
            if (!editMedias) abrirMedias();
        } else if (cual != null) {
            Panel.this.oyente.boton(cual);
        }
        invalidate();
    };

    /**
     * Lays the header out from both ends inward: logo and status pill from the left, then from the
     * right the menu button, measurement source text, clock with heading beneath, clock icon, mode
     * dots and mode name; the stage name gets whatever gap remains between the pill and the mode
     * name.
     */
    private void arriba(Canvas c, float ancho, float m, float alto, float wMenu, boolean piloto) {
        float cy = m + alto / 2f;
        float x0;
        if (logo != null) {
            float hl = alto * 0.8f;
            float wl = logo.getWidth() * hl / logo.getHeight();
            rect.set(m, cy - hl / 2f, m + wl, hl / 2f + cy);
            c.drawBitmap(logo, null, rect, paint);
            x0 = wl + unit * 1.2f + m;
        } else {
            x0 = m;
        }
        String estado;
        int col;
        // Status text and pill colour come from motor.estado; libre renames the running and
        // neutralised states.
        switch (motor.estado) {
            case EN_TRAMO:
                estado = libre ? "MIDIENDO" : "EN TRAMO";
                col = ROJO;
                break;
            case CUENTA:
                estado = "SALIDA";
                col = AMARILLO;
                break;
            case NEUTRALIZADO:
                estado = libre ? "PAUSA" : "NEUTRALIZADO";
                col = libre ? AMARILLO : AZUL;
                break;
            case FIN:
                estado = "TERMINADO";
                col = PISTA;
                break;
            default:
                estado = "PAUSA";
                col = AMARILLO;
                break;
        }
        // In piloto mode the pill uses a fixed colour constant instead, except in the finished
        // state.
        if (piloto && col != PISTA) col = 1426063360;
        paint.setTypeface(cond); paint.setTextSize(unit * 1.5f);
        paint.setLetterSpacing(0.08f);
        float we = paint.measureText(estado);
        rect.set(x0, cy - unit * 1.5f, we + x0 + 3.6f * unit, unit * 1.5f + cy);
        paint.setColor(col);
        c.drawRoundRect(rect, unit * 0.9f, unit * 0.9f, paint);
        // Dot and label colour depend on the pill colour; texto reuses it through
        // paint.getColor().
        paint.setColor(col == AMARILLO ? -15658735 : -1);
        c.drawCircle(unit * 1.3f + x0, cy, unit * 0.45f, paint);
        texto(c, estado, unit * 2.3f + x0, cy, unit * 1.5f, paint.getColor(), Paint.Align.LEFT, cond);
        if (libre) {
            // In free measurement the status pill doubles as the pause button; its zone reaches
            // 0.8 units beyond the pill sideways and 1 unit up and down.
            RectF zp = new RectF(rect);
            zp.inset(-0.8f * unit, unit * -1.0f);
            zonas.add(new Object[]{zp, "pausa"});
        }
        float xNombre = rect.right + unit * 1.4f;
        paint.setLetterSpacing(0);
        float xMenuDer = ancho - m;
        float xMenu = xMenuDer - wMenu;
        float abajo = m + alto;
        rect.set(xMenu, m, xMenuDer, abajo);
        boton(c, rect, "\u2630", "menu", false, unit * 2.4f);
        String hs = hora(motor.ahora());
        float xd = xMenu - unit * 1.4f;
        paint.setTypeface(condFino); paint.setTextSize(unit * 1.3f);
        String med = motor.medicion();
        // The measurement source is drawn in SUAVE while there was a GPS update within the last 3
        // s or OBD data is arriving, and in AMARILLO otherwise.
        boolean senal = motor.ultimoGpsMs > 0 && System.currentTimeMillis() - motor.ultimoGpsMs < 3000
                || motor.obdConDatos;
        texto(c, med, xd, cy - unit * 0.85f, unit * 1.3f, senal ? SUAVE : AMARILLO,
                Paint.Align.RIGHT, condFino);
        float wMed = paint.measureText(med);
        float xh = xd - (wMed + 0.8f * unit);
        texto(c, hs, xh, cy - unit * 0.85f, unit * 2.3f, piloto ? -1 : TEXTO, Paint.Align.RIGHT, cond);
        // A negative rumbo means no heading is known.
        String rs = motor.rumbo < 0 ? "RUMBO —" : Math.round(motor.rumbo) + "°  " + rumbo(motor.rumbo);
        texto(c, rs, xh, cy + 1.65f * unit, unit * 1.8f, piloto ? -285212673 : TEXTO,
                Paint.Align.RIGHT, cond, 0.05f);
        paint.setTextSize(unit * 2.3f); paint.setTypeface(cond);
        float xr = xh - (paint.measureText(hs) + unit * 0.7f);
        // The clock icon turns yellow when motor.horaFiable() is false.
        int colReloj = !motor.horaFiable() ? AMARILLO : piloto ? -1 : TEXTO;
        float rr = 1.6329999f * unit / 2f;
        iconoReloj(c, xr - rr, cy - unit * 0.85f, rr, motor.relojRally, colReloj);
        float paso = unit * 1.3f;
        // Dots are placed right to left from xp; index 2 is skipped without using space, and the
        // current mode's dot is drawn larger.
        float xp = xr - (rr * 2f + 1.6f * unit);
        // un punto por modo (el de tablas no se muestra)
        for (int i = MODOS.length - 1; i >= 0; i--) {
            if (i != 2) {
                paint.setColor(i == modo ? (piloto ? -1 : ROJO) : (piloto ? 1728053247 : PISTA));
                float rad = i == modo ? 0.55f : 0.4f;
                c.drawCircle(xp, cy, unit * rad, paint);
                xp -= paso;
            }
        }
        float xModo = xp - unit * 0.6f;
        texto(c, MODOS[modo].toUpperCase(Locale.ROOT), xModo, cy, unit * 1.5f,
                piloto ? -570425345 : SUAVE, Paint.Align.RIGHT, cond);
        paint.setTextSize(unit * 1.5f);
        // The name must end before the mode label; the gap is measured at 1.5 units using the
        // label as written in MODOS.
        float xFin = xModo - (paint.measureText(MODOS[modo]) + unit * 2.2f);
        String nombre;
        if (libre) {
            nombre = "MEDICIÓN LIBRE";
        } else if (motor.tramo == null) {
            nombre = "Sin tramo · toca para elegir";
        } else {
            nombre = motor.tramo.nombre.toUpperCase(Locale.ROOT);
        }
        float hueco = xFin - xNombre;
        // With 4 units of gap or less the name and its "tramos" zone are left out.
        if (hueco > 4f * unit) {
            float tam = unit * 2.3f;
            paint.setTypeface(cond); paint.setTextSize(tam);
            String corto;
            // Removes two characters per pass until the text fits or is 3 characters long; if
            // anything was cut, the last remaining character is replaced by an ellipsis. Example:
            // "NOMBRE LARGO" cut to "NOMBRE L" is shown as "NOMBRE …".
            for (corto = nombre; corto.length() > 3 && paint.measureText(corto) > hueco;
                 corto = corto.substring(0, corto.length() - 2)) { }
            String visible = !corto.equals(nombre)
                    ? corto.substring(0, Math.max(1, corto.length() - 1)) + "…" : corto;
            texto(c, visible, xNombre, cy, tam, motor.tramo == null ? AMARILLO : piloto ? -1 : TEXTO,
                    Paint.Align.LEFT, cond);
            // The "tramos" zone covers only the drawn name, at most the gap width.
            zonas.add(new Object[]{new RectF(xNombre, m,
                    xNombre + Math.min(hueco, paint.measureText(visible)), abajo), "tramos"});
        }
    }

    /**
     * Collects up to five pill notices and draws them left to right from x, in this order: zone,
     * radar, transient notice, calibration, undo.
     */
    private void avisosCentro(Canvas c, float x, float y, float der) {
        // avisos en fila: texto, color y acción al tocar (o null)
        List<String> textos = new ArrayList<>();
        List<Integer> colores = new ArrayList<>();
        List<String> accion = new ArrayList<>();
        double dNow = motor.distanciaAhora();
        float zonaProg = -1;   // 0..1 lo que queda de la zona sin control
        Tramo tz = motor.tramo;
        if (tz != null && (motor.estado == Motor.Estado.EN_TRAMO
                || motor.estado == Motor.Estado.NEUTRALIZADO)) {
            // For a no-control zone (tipo 0) the pill counts down the metres to its end and
            // zonaProg is the fraction still left; Math.max(1, …) keeps a zero-length zone from
            // dividing by zero. Example: zone 1000 to 1500 m at d = 1200 gives 300/500 = 0.6.
            Tramo.Zona reg = tz.zonaEn(dNow);
            if (reg != null) {
                if (reg.tipo == 0) {
                    textos.add("SIN CONTROL · " + Math.round(reg.hastaM - dNow) + " M");
                    zonaProg = (float) Math.max(0, Math.min(1,
                            (reg.hastaM - dNow) / Math.max(1, reg.hastaM - reg.desdeM)));
                } else textos.add(reg.texto.toUpperCase(Locale.ROOT));
                colores.add(reg.tipo == 0 ? VERDE : AMARILLO);
                accion.add(null);
            }
        }
        // The radar pill is left out when the centre is already showing the radar ruler, that is
        // on a running stage with a limit set.
        if (radarFuera && !(radarLimite > 0 && motor.estado == Motor.Estado.EN_TRAMO)) {
            textos.add("RADAR " + Math.round(motor.velKmh) + " / " + Math.round(radarLimite));
            colores.add(ROJO); accion.add(null);
        }
        long ahora = System.currentTimeMillis();
        if (!avisoAuto.isEmpty() && ahora - avisoAutoMs < 5000) {
            textos.add(avisoAuto); colores.add(CIAN); accion.add(null);
        }
        // The calibration pill is tappable as "af_sugerida" only when calibracionSugerida returns
        // a value above 0.
        if (afinando) {
            double suge = calibracionSugerida();
            textos.add("CALIBRACIÓN " + Tramo.dec(motor.calib, 4)
                    + (suge > 0 ? " · SUGERIDA " + Tramo.dec(suge, 4) : ""));
            colores.add(VERDE); accion.add(suge > 0 ? "af_sugerida" : null);
        }
        if (avisoDeshacer && ultimaCorreccionMs > 0 && ahora - ultimaCorreccionMs < 5000) {
            textos.add("↶ DESHACER"); colores.add(AZUL); accion.add("deshacer_ult");
        }
        float yT = y + 1.6f * unit;
        for (int i = 0; i < textos.size(); i++) {
            paint.setTypeface(cond); paint.setTextSize(unit * 1.4f);
            paint.setLetterSpacing(0.06f);
            float w = paint.measureText(textos.get(i));
            paint.setLetterSpacing(0);
            // Each pill is its text width plus 2.4 units; once one would pass der, it and all
            // later pills are dropped.
            if (x + w + 2.4f * unit > der) break;       // no cabe: fuera el resto
            // Only the first pill can carry zone progress: zonaProg is set only when the zone pill
            // exists, and that pill is added first. Its width is raised to at least 22 units so
            // the fill is readable.
            boolean anim = i == 0 && zonaProg >= 0;
            if (anim) w = Math.max(w, unit * 22);
            RectF b = new RectF(x, yT - 1.4f * unit, x + w + 2.4f * unit, yT + 1.4f * unit);
            // Background in the pill's own hue with a low fixed alpha.
            paint.setColor((colores.get(i) & 0x00FFFFFF) | 0x33000000);
            c.drawRoundRect(b, unit * 1.4f, unit * 1.4f, paint);
            if (anim) {
                c.save();
                // Clipping to the left zonaProg part lets the darker fill keep the pill's rounded
                // ends.
                c.clipRect(b.left, b.top, b.left + b.width() * zonaProg, b.bottom);
                paint.setColor(0x66000000 | (VERDE & 0xFFFFFF));
                c.drawRoundRect(b, unit * 1.4f, unit * 1.4f, paint);
                c.restore();
            }
            texto(c, textos.get(i), b.centerX(), yT, unit * 1.4f,
                    colores.get(i), Paint.Align.CENTER, cond, 0.06f);
            if (accion.get(i) != null) zonas.add(new Object[]{b, accion.get(i)});
            x = b.right + unit * 0.8f;
        }
    }

    private void ajustado(Canvas c, String txt, float cx, float cy, float max,
                          float altoMax, int color, Paint.Align align) {
        texto(c, txt, cx, cy, ajustarTam(txt, max, altoMax), color, align, cond);
    }

    /**
     * Measures the text at size 100 and scales linearly: size = max·100/width, capped at
     * 1.25·altoMax. Example: 400 px wide at size 100 with max 200 gives 50, cut to 37.5 when
     * altoMax is 30. Empty text falls back to altoMax. It leaves the cond typeface and size 100 on
     * the shared paint.
     */
    private float ajustarTam(String txt, float max, float altoMax) {
        paint.setTypeface(cond); paint.setTextSize(100);
        float w = paint.measureText(txt);
        return Math.min(w > 0 ? max * 100f / w : altoMax, altoMax * 1.25f);
    }

    private void columnaBotones(Canvas c, float x, float y, float w, float h) {
        // Six equal buttons with five gaps fill h; with h = 600 and unit = 10 the gap is 9 and
        // each button 92.5 px high.
        float gap = unit * 0.9f, bh = (h - gap * 5) / 6f;
        boolean m = "media".equals(sel);
        // Labels follow the edited field and calibration mode, but acciones stays the same, so the
        // receiver has to read "+10", "+1" and the rest according to its own state.
        String[] etiquetas = m ? new String[]{"+1", "+0,1", "AF", "REV", "\u22120,1", "\u22121"}
                : afinando ? new String[]{"+0,5%", "+0,01%", "AF", "REV", "\u22120,01%", "\u22120,5%"}
                : new String[]{"+10", "+1", "AF", "REV", "\u22121", "\u221210"};
        String[] acciones = {"+10", "+1", "af", "rev", "-1", "-10"};
        for (int i = 0; i < 6; i++) {
            rect.set(x, y, x + w, y + bh);
            if (i == 2) {
                String txt = afinando ? "AF " + Tramo.dec(motor.calib, 4) : "AF";
                botonColor(c, rect, txt, acciones[i],
                        afinando ? VERDE : PISTA, afinando ? -16509942 : -1,
                        afinando ? unit * 1.7f : unit * 2.5f);
            } else if (i == 3) {
                // REV en rojo mientras el sentido está invertido
                botonColor(c, rect, "REV", acciones[i],
                        motor.inverso ? ROJO : PISTA, -1, unit * 2.5f);
            } else {
                boton(c, rect, etiquetas[i], acciones[i], false,
                        afinando && !m ? unit * 2.0f : unit * 2.5f);
            }
            y += bh + gap;
        }
    }

    private void medias(Canvas c, float x, float y, float w, float der, float h,
                        float altoIzq, float altoBot, float m) {
        double d = motor.distanciaAhora();
        Tramo tr = motor.tramo;
        double impuesta = tr == null ? 0 : tr.mediaEn(d);
        // Sets the height of the imposed-average box to 43 % of the area before columnaIzquierda
        // reads hMediaFija.
        hMediaFija = (h - y) * 0.43f;
        columnaIzquierda(c, x, y, w, altoBot - y, m, impuesta, d);

        float x1 = x + w + m;
        // With the table open it takes the whole centre and the box row, and no data boxes are
        // drawn.
        if (editMedias) { tablaMedias(c, x1, y, der, altoBot); return; }
        centroDiferencia(c, x1, y, der, h);
        // hasta 3 cajas abajo; el cambio de media ya se ve en la columna izquierda
        List<Integer> vivos = new ArrayList<>();
        for (int i = 0; i < cajasSel.length && vivos.size() < 3; i++)
            if (!cajasSel[i].equals("cambio")) vivos.add(i);
        float[] pesos = new float[vivos.size()];
        // Before departure, or while the distance box is asking for input, the weights are
        // flattened because those boxes then hold editable fields.
        boolean quieto = !libre && motor.tramo != null && (motor.estado == Motor.Estado.PARADO
                || motor.estado == Motor.Estado.CUENTA);
        for (int j = 0; j < pesos.length; j++) {
            String id = cajasSel[vivos.get(j)];
            // Default weights. With cajasSel {cambio, entiempo, tiempo, quedan} slots 1, 2 and 3
            // get 1.6, 0.7 and 1.1, so entiempo takes 1.6/3.4, about 47 % of the row.
            pesos[j] = id.equals("entiempo") || id.equals("vineta") ? 1.6f
                    : id.equals("tiempo") ? 0.7f : id.equals("quedan") ? 1.1f
                    : id.equals("referencia") ? 1.3f : 1f;
            if (quieto || pideDistancia()) pesos[j] = id.equals("entiempo") || id.equals("vineta") ? 1.2f : (id.equals("tiempo") || id.equals("quedan")) ? 1.05f : pesos[j];
        }
        RectF[] celdas = fila(x1, altoIzq, der, altoBot, m, pesos);
        for (int j = 0; j < celdas.length; j++) {
            // The box's own zones (recuperar, sel_…) are registered after it and so win over it.
            zonas.add(new Object[]{new RectF(celdas[j]),
                    cajasSel[vivos.get(j)].equals("referencia") ? "verref"
                            : "caja_" + vivos.get(j)});
            cajaDato(c, celdas[j], cajasSel[vivos.get(j)], d);
            // debajo de todo, para que el deslizamiento siempre encuentre la caja
            zonas.add(0, new Object[]{new RectF(celdas[j]), "caja_" + vivos.get(j)});
        }
    }

    /** columna de la izquierda: media impuesta, total y parcial */
    private void columnaIzquierda(Canvas c, float x, float y, float w, float altoTotal,
                                  float m, double impuesta, double d) {
        // Example: altoTotal 400 px, hEje 172 and m 20 leave (400 − 172 − 40)/2 = 94 px each for
        // total and parcial; without the parcial box the total gets 400 − 172 − 20 = 208.
        float hEje = hMediaFija > 0 ? hMediaFija : altoTotal * 0.42f;
        float hcol = verParcial ? (altoTotal - hEje - 2 * m) / 2f : altoTotal - hEje - m;
        rect.set(x, y, x + w, y + hEje);
        paint.setColor(MEDIA_FONDO);
        c.drawRoundRect(rect, unit * 1.5f, unit * 1.5f, paint);
        // The imposed average counts as edited while its field is selected or the table is open;
        // then the animated border replaces the dashed one.
        boolean media = "media".equals(sel) || editMedias;
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(unit * 0.25f);
        paint.setColor(AMARILLO); paint.setPathEffect(discontinua());
        if (!media) c.drawRoundRect(rect, unit * 1.5f, unit * 1.5f, paint);
        paint.setPathEffect(null); paint.setStyle(Paint.Style.FILL);
        if (media) bordeEditando(c, rect, unit * 1.5f);
        // During a recovery the box shows the frozen recovery speed and a shrinking bar instead of
        // the average. Example: plazoS 30 with 12 s elapsed gives frac 0.6 and 18 s shown;
        // invalidate keeps the countdown moving and the whole box becomes the "recuperar" zone.
        if (recuperando() && !media) {
            // mientras se recupera, la media deja sitio a la velocidad y su cuenta atrás
            float frac = 1f - (System.currentTimeMillis() - recuperarDesdeMs) / (plazoS * 1000f);
            paint.setColor(-15784936); c.drawRoundRect(rect, unit * 1.5f, unit * 1.5f, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(unit * 0.4f);
            paint.setColor(VERDE); c.drawRoundRect(rect, unit * 1.5f, unit * 1.5f, paint);
            paint.setStyle(Paint.Style.FILL);
            long seg = (long) Math.ceil(plazoS * frac);
            etiquetaAjustada(c, "VELOCIDAD RECUPERACIÓN", rect.left + unit * 1.2f,
                    y + unit * 1.9f, w - unit * 2.4f, VERDE);
            ajustado(c, String.valueOf(Math.round(recuperarKmh)), rect.centerX(), y + hEje * 0.54f,
                    w - unit * 2.0f, hEje * 0.46f, VERDE, Paint.Align.CENTER);
            RectF b = new RectF(rect.left + unit * 1.2f, rect.bottom - unit * 2.2f,
                    rect.right - unit * 1.2f, rect.bottom - unit * 1.2f);
            texto(c, seg + " s", b.right, b.top - unit * 1.1f, unit * 1.5f, VERDE,
                    Paint.Align.RIGHT, cond);
            paint.setColor(BORDE); c.drawRoundRect(b, unit * 0.5f, unit * 0.5f, paint);
            b.right = b.left + b.width() * Math.max(0, frac);
            paint.setColor(VERDE); c.drawRoundRect(b, unit * 0.5f, unit * 0.5f, paint);
            zonas.add(new Object[]{new RectF(rect), "recuperar"});
            invalidate();
        } else {
        String mediaTxt = media ? "MEDIA IMPUESTA · EDITANDO" : "MEDIA IMPUESTA";
        etiqueta(c, mediaTxt, rect.left + unit * 1.2f, y + unit * 1.7f,
                media ? VERDE : MEDIA_ETQ, Paint.Align.LEFT);
        zonas.add(new Object[]{new RectF(rect), "media0"});
        // The typed entry replaces the value only while this field is edited, the keypad is open
        // and something has been typed.
        String nums = media && teclado && entrada.length() > 0 ? entrada.toString()
                : impuesta > 0 ? Tramo.dec(impuesta, 2) : "—";
        Tramo trm = motor.tramo;
        // No progress bar toward the next change while editing or when there is no next change.
        Tramo.Media prx = trm == null || media ? null : trm.proxima(d);
        if (prx == null) {
            ajustado(c, nums, rect.centerX(), y + hEje * 0.62f, w - unit * 2.0f,
                    hEje * 0.58f, AMARILLO, Paint.Align.CENTER);
        } else {
            // barra inferior con el avance hacia el próximo cambio de media
            float pad = unit * 0.25f;
            float filaDatos = 3.0f * unit;
            RectF barra = new RectF(rect.left + pad,
                    rect.bottom - pad - filaDatos, rect.right - pad, rect.bottom - pad);
            float arriba = y + 3.1f * unit, debajo = barra.top - unit * 0.7f;
            ajustado(c, nums, rect.centerX(), (arriba + debajo) / 2f, w - unit * 2f,
                    (debajo - arriba) * 1.05f, AMARILLO, Paint.Align.CENTER);
            double faltaM = prx.desdeM - d;
            Tramo tramoAct = motor.tramo;
            Tramo.Media meNow = tramoAct.medias.get(tramoAct.indiceMedia(d));
            double tramo = prx.desdeM - meNow.desdeM;
            // Progress over the current average's span: current average from 2000 m, next at 3000
            // m and d = 2600 m give 1 − 400/1000 = 0.6.
            float avance = tramo > 0 ? (float) Math.max(0, Math.min(1, (1 - faltaM / tramo))) : 0;
            int viva = colorRegresivo(faltaM);
            // colorRegresivo returns TEXTO beyond 300 m; the bar uses AMARILLO in that case.
            int gama = viva == TEXTO ? AMARILLO : viva;
            RectF dib = new RectF(rect.left + pad, rect.top + pad, rect.right - pad, rect.bottom - pad);
            // Drawing the full box shape clipped to the bar makes the bar's lower corners follow
            // the box's rounded corners.
            c.save();
            c.clipRect(barra.left, barra.top, barra.right, barra.bottom);
            paint.setColor(MEDIA_FRANJA);
            c.drawRoundRect(dib, unit * 1.3f, unit * 1.3f, paint);
            c.restore();
            c.save();
            c.clipRect(barra.left, barra.top, barra.left + barra.width() * avance, barra.bottom);
            paint.setColor(0x88000000 | (gama & 0x00FFFFFF));
            c.drawRoundRect(dib, unit * 1.3f, unit * 1.3f, paint);
            c.restore();
            texto(c, "→ " + Tramo.dec(prx.kmh, 2) + " en " + Math.round(faltaM) + " m",
                    barra.centerX(), barra.centerY(),
                    unit * 1.7f, -1, Paint.Align.CENTER, cond);
            // Tapping the bar toggles verRef, which swaps the cambio and referencia boxes.
            zonas.add(new Object[]{new RectF(barra), "verref"});
        }
        }
        // The media0 hold progress is drawn along the top of the box.
        if (!media && !editMedias)
            barraMantener(c, new RectF(x, y, x + w, y + hEje), progresoCero("media0"), VERDE, true);

        float yt = y + hEje + m;
        rect.set(x, yt, x + w, yt + hcol);
        boolean editTotal = "total".equals(sel);
        Tramo ttr = motor.tramo;
        // The distance line needs a stage length and is hidden while the total is edited; it is
        // also skipped when running in reverse.
        boolean quedanTz = verQuedan && ttr != null && ttr.longitudM > 0 && !editTotal;
        String totTit = editTotal ? "TOTAL · EDITANDO" : "TOTAL";
        String totVal = editTotal && teclado && entrada.length() > 0 ? entrada.toString() : Tramo.km(d);
        datoGrande(c, rect, totTit, totVal, editTotal, 0.92f);
        zonas.add(new Object[]{new RectF(rect), "total0"});
        if (quedanTz && !motor.inverso) {
            float rx = rect.right - unit * 1.2f, ry = rect.top + unit * 1.8f;
            // alterna cada 5 s entre lo que queda y la longitud del tramo
            boolean mitad = (System.currentTimeMillis() / 5000) % 2 == 1;
            // The remaining distance is clamped at 0 once d passes the stage length.
            String txt = mitad ? ("RECORRIDO  " + Tramo.km(ttr.longitudM) + " km")
                    : ("QUEDAN  " + Tramo.km(Math.max(0, ttr.longitudM - d)) + " km");
            float tq = unit * 1.5f;
            texto(c, txt, rx, ry,
                    Math.min(tq, ajustarTam(txt, rect.width() - 2.4f * unit - 9f * unit, unit * 1.5f) * 0.92f),
                    mitad ? SUAVE2 : AMARILLO, Paint.Align.RIGHT, cond, 0.08f);
            // Requests another frame so the 5-second alternation appears without any outside
            // redraw.
            invalidate();
        }
        if (motor.inverso) {
            // In reverse a red REV badge sits inside the total box; its "rev" zone is added after
            // "total0", so zona picks it where they overlap.
            RectF mr = new RectF(rect.left + unit * 7.5f, rect.top + unit * 0.5f,
                    rect.left + unit * 12.5f, rect.top + unit * 2.9f);
            paint.setColor(ROJO); c.drawRoundRect(mr, unit * 1.2f, unit * 1.2f, paint);
            texto(c, "REV", mr.centerX(), mr.centerY(), unit * 1.4f, -1, Paint.Align.CENTER, cond, 0.1f);
            RectF rz = new RectF(mr);
            rz.inset(-unit * 0.8f, -unit * 0.6f);
            zonas.add(new Object[]{rz, "rev"});
        }
        barraCero(c, rect, progresoCero("total0"));
        // Without the parcial box the column ends after the total.
        if (!verParcial) return;
        float yp = yt + (hcol + m);
        rect.set(x, yp, x + w, yp + hcol);
        boolean editParcial = "parcial".equals(sel);
        // A negative partial distance is shown as 0.
        datoGrande(c, rect, editParcial ? "PARCIAL · EDITANDO" : "PARCIAL",
                editParcial && teclado && entrada.length() > 0 ? entrada.toString()
                : Tramo.km(Math.max(0, motor.parcialAhora())),
                editParcial, 0.92f);
        zonas.add(new Object[]{new RectF(rect), "parcial0"});
        barraCero(c, rect, progresoCero("parcial0"));
    }

    /** Borde discontinuo animado del campo que se edita. */
    private void bordeEditando(Canvas c, RectF b, float r) {
        // The dash offset runs through one pattern length (1.1 + 0.7 = 1.8 units) every 600 ms, so
        // the dashes move with no jump at the wrap.
        float f = (System.currentTimeMillis() % 600) / 600f;
        float off = -f * (unit * 1.8f);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(unit * 0.4f);
        paint.setColor(VERDE); paint.setPathEffect(
                new DashPathEffect(new float[]{1.1f * unit, 0.7f * unit}, off));
        c.drawRoundRect(b, r, r, paint);
        paint.setPathEffect(null); paint.setStyle(Paint.Style.FILL);
        invalidate();   // sigue animando mientras se edita
    }

    /** Dibuja la caja de datos elegida con ese identificador. */
    private void cajaDato(Canvas c, RectF b, String id, double d) {
        // One box per id; each case calls caja with title, value and optional unit, and some add
        // their own zones or extra text.
        Motor mo = motor; Tramo tt = mo.tramo;
        boolean run = mo.estado == Motor.Estado.EN_TRAMO;
        // con verRef la caja del cambio y la de la referencia se intercambian
        if (verRef && id.equals("cambio")) id = "referencia";
        else if (verRef && id.equals("referencia")) id = "cambio";
        switch (id) {
            // Unless a recovery is running, this box shows the vineta content whenever the stage
            // is not running or |diferencia()| is 5 or less.
            case "entiempo": {
                // sin diferencia que recuperar se muestra la viñeta
                if (!recuperando() && (!run || !(Math.abs(mo.diferencia()) > 5))) {
                    cajaDato(c, b, "vineta", d);
                    return;
                }
                if (!run) {
                    caja(c, b, "Para ir en tiempo · " + plazoS + " s", "—", "km/h", -1, 0);
                    return;
                }
                if (recuperando()) {
                    // Fraction of the recovery window left; with plazoS 30 and 6 s elapsed the bar
                    // stands at 0.8.
                    float frac = 1f - (System.currentTimeMillis() - recuperarDesdeMs)
                            / (plazoS * 1000f);
                    fondoCaja = -15784936;
                    caja(c, b, "Recuperando", String.valueOf(Math.round(recuperarKmh)), "km/h",
                            frac, VERDE, VERDE);
                    fondoCaja = CAJA; invalidate();
                } else {
                    // Progress compares current speed with the speed needed: req 80 and 60 km/h
                    // give 0.75; within 1 km/h the value turns green.
                    double req = mo.velocidadParaRecuperar(plazoS);
                    float avance = req > 0
                            ? (float) Math.min(1, mo.velKmh / req) : 0;
                    int color = Math.abs(mo.velKmh - req) <= 1 ? VERDE : AMARILLO;
                    // When cambioPronto() is false the box gets a blue style; the defaults are
                    // restored right after drawing.
                    if (!cambioPronto()) { fondoCaja = -15457473; bordeCaja = AZUL; }
                    caja(c, b, "Para ir en tiempo · " + plazoS + " s",
                            String.valueOf(Math.round(req)), "km/h", avance, color);
                    fondoCaja = CAJA; bordeCaja = BORDE;
                }
                zonas.add(new Object[]{new RectF(b), "recuperar"});
                break;
            }
            case "cambio": {
                Tramo.Media prx = tt == null ? null : tt.proxima(d);
                if (prx != null) {
                    double faltaM = prx.desdeM - d;
                    Tramo.Media meNow = tt.medias.get(tt.indiceMedia(d));
                    double tramoM = prx.desdeM - meNow.desdeM;
                    // Example: current average from 1000 m, next at 1800 m, d = 1600 m: 200 m to
                    // go, progress 1 − 200/800 = 0.75, and colorRegresivo(200) gives AMARILLO for
                    // bar and text.
                    float avance = tramoM > 0 ? (float) (1.0 - faltaM / tramoM) : 0;
                    caja(c, b, "Cambio media en " + Math.round(faltaM) + " m",
                            "→ " + Tramo.dec(prx.kmh, 2), null, avance,
                            colorRegresivo(faltaM), colorRegresivo(faltaM));
                    break;
                }
                caja(c, b, "Cambio media", "--", null, -1, 0);
                break;
            }
            case "tiempo": {
                if (pideDistancia()) {
                    // sin longitud del tramo, la caja pide la distancia
                    boolean editando = "distancia".equals(sel);
                    // A stage length of 0 or less shows "0,00" in red as a prompt to enter it.
                    boolean sinLongitud = tt.longitudM <= 0;
                    String val = editando && teclado && entrada.length() > 0 ? entrada.toString()
                            : sinLongitud ? "0,00" : Tramo.km(tt.longitudM);
                    caja(c, b, editando ? "Distancia · editando" : "Distancia", val, "km", -1, 0,
                            editando ? VERDE : sinLongitud ? ROJO : TEXTO);
                    if (editando) bordeEditando(c, b, unit * 1.3f); else {
                        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(unit * 0.18f);
                        paint.setColor(SUAVE); paint.setPathEffect(discontinua());
                        c.drawRoundRect(b, unit * 1.3f, unit * 1.3f, paint);
                        paint.setPathEffect(null); paint.setStyle(Paint.Style.FILL);
                    }
                    // The box selects the distance field; a second tap on it opens the keypad
                    // through interno.
                    zonas.add(new Object[]{new RectF(b), "sel_distancia"});
                    break;
                }
                String val = "—";
                if (mo.estado != Motor.Estado.PARADO) {
                    // A negative elapsed time is shown as 0.
                    val = mmss(Math.max(0, mo.transcurrido()));
                }
                caja(c, b, "Transcurrido", val, null, -1, 0);
                break;
            }
            case "quedan": {
                // The target is read only with a stage outside free measurement; 0 means no
                // target.
                double objetivo = tt != null && !libre ? tt.objetivoS() : 0;
                boolean parado = mo.estado == Motor.Estado.PARADO || mo.estado == Motor.Estado.CUENTA;
                // antes de salir (o sin objetivo) el tiempo del tramo se puede editar
                if (tt != null && !libre && (parado || objetivo <= 0)) {
                    // Before departure, or with no target, the box becomes the editable stage
                    // time; "sel_tiempotramo" selects it and the keypad then takes min,seg input.
                    boolean editando = "tiempotramo".equals(sel);
                    caja(c, b, editando ? "Tiempo tramo · editando (min,seg)" : "Tiempo tramo",
                            editando && teclado && entrada.length() > 0 ? entrada.toString()
                            : (objetivo <= 0 ? "00:00,00" : ms(objetivo)), null, -1, 0,
                            editando ? VERDE : objetivo <= 0 ? ROJO : TEXTO);
                    if (editando) bordeEditando(c, b, unit * 1.3f); else {
                        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(unit * 0.18f);
                        paint.setColor(SUAVE); paint.setPathEffect(discontinua());
                        c.drawRoundRect(b, unit * 1.3f, unit * 1.3f, paint);
                        paint.setPathEffect(null); paint.setStyle(Paint.Style.FILL);
                    }
                    zonas.add(new Object[]{new RectF(b), "sel_tiempotramo"});
                    break;
                }
                if (objetivo <= 0) { caja(c, b, "Tiempo del tramo", "—", null, -1, 0); break; }
                double resto = parado ? objetivo : objetivo - mo.transcurrido();
                boolean fin = mo.estado == Motor.Estado.FIN;
                // Green within 1 s while running, red once the target is passed. Example: target
                // 600 s with 450 s elapsed leaves 150 s and a bar at 1 − 150/600 = 0.75.
                int color = Math.abs(resto) < 1 && !parado ? VERDE
                        : resto < 0 ? ROJO : TEXTO;
                // At the finish, a remainder under 0.5 s either way earns the "¡Perfecto!" title.
                caja(c, b, fin ? (Math.abs(resto) < 0.5 ? "¡Perfecto! · llegada" : "Llegada · diferencia")
                                : "Tiempo tramo", ms(resto), null,
                        parado ? -1 : (float) Math.max(0, Math.min(1, 1 - resto / objetivo)),
                        color, color);
                // el objetivo arriba a la derecha, solo si cabe junto al título
                if (!fin) {
                    paint.setTypeface(cond); paint.setTextSize(unit * 1.6f);
                    float w = paint.measureText(mmss(objetivo));
                    paint.setTextSize(unit * 1.35f);
                    // The target is drawn only if the free width exceeds 1.25 times the title
                    // width plus 1 unit.
                    if (b.width() - 2.4f * unit - w > paint.measureText("TIEMPO TRAMO") * 1.25f + unit)
                        texto(c, mmss(objetivo), b.right - 1.2f * unit, b.top + 1.7f * unit,
                                unit * 1.6f, AMARILLO, Paint.Align.RIGHT, cond);
                }
                break;
            }
            case "vineta": {
                Tramo.Ref nota = tt == null ? null : tt.proximaRef(d);
                if (nota == null) {
                    // sin referencia: media parcial y media del tramo
                    double vm = mo.mediaParcial(), trn = mo.transcurrido();
                    double mTramo = tt == null ? 0 : tt.mediaEn(d);
                    // Stage average in km/h from metres and seconds (× 3.6), only after 5 s of
                    // running: 5000 m in 300 s gives 60.
                    double mFn = run && trn > 5 ? d / trn * 3.6 : 0;
                    int col = vm <= 0 || mTramo <= 0 ? TEXTO
                            : vm < mTramo - 0.3 ? AZUL : vm > mTramo + 0.3 ? ROJO : VERDE;
                    caja(c, b, "Media parcial",
                            vm > 0 ? Tramo.dec(vm, 1) : "—", "km/h", -1, 0, col);
                    float abajo = b.top + b.height() * 0.84f, derT = b.right - unit * 1.2f;
                    texto(c, mFn > 0 ? Tramo.dec(mFn, 1) : "—", derT, b.top + b.height() * 0.56f,
                            unit * 2.6f, SUAVE2, Paint.Align.RIGHT, cond);
                    texto(c, "MEDIA TRAMO", derT, abajo, unit * 1.2f, SUAVE,
                            Paint.Align.RIGHT, cond, 0.08f);
                    break;
                }
                // The distance to the reference is clamped at 0, so it never shows negative
                // metres.
                double faltaN = Math.max(0, nota.km - d);
                caja(c, b, "", "", null, -1, 0);
                // dibujo a la izquierda, kilómetro y metros a la derecha, texto en medio
                Bitmap ic = dibujo(nota.imagen);
                float ix = b.left + unit * 1.0f, ciy = b.top + unit * 0.8f;
                float ch = b.bottom - unit * 0.8f - ciy;
                if (ic != null && ch > 0) {
                    // The picture is scaled to the box height, but its width is capped at 45 % of
                    // the box and the height recomputed from that width to keep the aspect ratio.
                    float cw = Math.min(ic.getWidth() * ch / ic.getHeight(), b.width() * 0.45f);
                    float cho = ic.getHeight() * cw / ic.getWidth();
                    RectF dc = new RectF(ix, ciy + (ch - cho) / 2f,
                            ix + cw, ciy + (ch + cho) / 2f);
                    c.drawBitmap(ic, null, dc, paint);
                    ix = dc.right + unit * 1.2f;
                }
                String ks = Tramo.km(nota.km) + " km";
                String ps = Math.round(faltaN) + " m";
                paint.setTypeface(cond); paint.setTextSize(unit * 2.2f);
                float wk = paint.measureText(ks);
                paint.setTextSize(unit * 3.6f);
                // The right-hand column is as wide as the wider of the two texts, but at most 55 %
                // of the space right of the picture; both texts are then shrunk to fit it.
                float wn = Math.min(Math.max(wk, paint.measureText(ps)),
                        (b.right - unit * 1.0f - ix) * 0.55f);
                float derN = b.right - unit * 1.0f;
                texto(c, ks, derN, b.top + b.height() * 0.28f,
                        Math.min(unit * 2.2f, ajustarTam(ks, wn, unit * 2.2f)), SUAVE2,
                        Paint.Align.RIGHT, cond);
                texto(c, ps, derN, b.top + b.height() * 0.68f,
                        Math.min(unit * 3.6f, ajustarTam(ps, wn, unit * 3.6f)), colorRegresivo(faltaN),
                        Paint.Align.RIGHT, cond);
                // What remains between picture and numbers goes to the note text; 4 units or less
                // and it is not drawn.
                float aw = derN - wn - unit * 1.2f - ix;
                if (!nota.texto.isEmpty() && aw > unit * 4) {
                    // el texto de la nota en una o dos líneas
                    float ta = unit * 1.7f;
                    paint.setTypeface(cond); paint.setTextSize(ta);
                    String linea1 = nota.texto, linea2 = "";
                    if (paint.measureText(linea1) > aw) {
                        // Finds the longest prefix that fits, then moves the cut back to the last
                        // space before it so a word is not split.
                        int corte = linea1.length();
                        while (corte > 1 && paint.measureText(linea1.substring(0, corte)) > aw) corte--;
                        int esp = linea1.lastIndexOf(' ', corte); if (esp > 0) corte = esp;
                        linea2 = linea1.substring(corte).trim(); linea1 = linea1.substring(0, corte).trim();
                        // The second line loses two characters per pass and gains an ellipsis
                        // until it fits.
                        while (linea2.length() > 1 && paint.measureText(linea2) > aw)
                            linea2 = linea2.substring(0, linea2.length() - 2) + "…";
                    }
                    float cy = b.centerY();
                    if (linea2.isEmpty()) {
                        texto(c, linea1, ix, cy, ta, TEXTO, Paint.Align.LEFT, cond);
                    } else {
                        float off = ta * 0.6f;
                        texto(c, linea1, ix, cy - off, ta, TEXTO, Paint.Align.LEFT, cond);
                        texto(c, linea2, ix, cy + off, ta, TEXTO, Paint.Align.LEFT, cond);
                    }
                }
                break;
            }
            case "llegada": {
                boolean rueda = tt != null && tt.longitudM > 0 && mo.estado != Motor.Estado.PARADO;
                String val = "—";
                if (rueda) {
                    // Ideal arrival = departure + neutralised time + ideal seconds for the whole
                    // length; substring(0, 8) keeps HH:MM:SS from hora's output.
                    val = hora(mo.salidaMs + mo.neutralTotalMs
                            + Math.round(tt.idealSeg(tt.longitudM) * 1000.0)).substring(0, 8);
                }
                caja(c, b, "Llegada ideal", val, null, -1, 0);
                break;
            }
            case "ideal": {
                String val = tt != null && mo.estado != Motor.Estado.PARADO
                        ? mmss(tt.idealSeg(d)) : "—";
                caja(c, b, "Tiempo ideal aquí", val, null, -1, 0);
                break;
            }
            case "referencia": {
                Tramo.Ref nota = tt == null ? null : tt.proximaRef(d);
                if (nota != null) {
                    // Colour follows colorRegresivo of the metres left, ROJO at 100 m or less.
                    double faltaR = nota.km - d;
                    String txt = nota.texto.isEmpty() ? "km " + Tramo.km(nota.km) : nota.texto;
                    caja(c, b, "Referencia en " + Math.round(faltaR) + " m", txt, null, -1, 0,
                            colorRegresivo(faltaR));
                } else caja(c, b, "Referencia", "--", null, -1, 0);
                break;
            }
            case "velocidad": {
                caja(c, b, "Velocidad", String.valueOf(Math.round(mo.velKmh)), "km/h", -1, 0,
                        radarFuera ? ROJO : TEXTO);
                break;
            }
            case "rumbo": {
                String val = mo.rumbo < 0 ? "—" : Math.round(mo.rumbo) + "° " + rumbo(mo.rumbo);
                caja(c, b, "Rumbo", val, null, -1, 0);
                break;
            }
            case "mediaparcial": {
                double vm = mo.mediaParcial();
                caja(c, b, "Media parcial", vm > 0 ? Tramo.dec(vm, 1) : "—", "km/h", -1, 0);
                break;
            }
            case "calib": {
                caja(c, b, "Calibración", Tramo.dec(mo.calib, 4), null, -1, 0);
                break;
            }
            case "mediatramo": {
                double t = mo.transcurrido();
                caja(c, b, "Media del tramo",
                        run && t > 5 ? Tramo.dec(d / t * 3.6, 1) : "—",
                        "km/h", -1, 0);
                break;
            }
            case "gps": {
                // Without any fix the unit is dropped and the value turns yellow; a precision
                // worse than 15 m is yellow too.
                caja(c, b, "Precisión GPS",
                        mo.ultimoFixMs == 0 ? "Sin señal" : "±" + Math.round(mo.precisionM),
                        mo.ultimoFixMs == 0 ? null : "m", -1, 0,
                        mo.ultimoFixMs == 0 || mo.precisionM > 15 ? AMARILLO : TEXTO);
                break;
            }
            case "zona": {
                // la primera zona que aún no ha terminado
                Tramo.Zona regla = null; double faltaZ = 0;
                // Walks tt.zonas in list order and takes the first zone whose end lies beyond d;
                // faltaZ is 0 once inside it.
                if (tt != null) for (Tramo.Zona z : tt.zonas)
                    if (z.hastaM > d) { regla = z; faltaZ = Math.max(0, z.desdeM - d); break; }
                if (regla == null) { caja(c, b, "Próxima zona", "--", null, -1, 0); break; }
                // Inside the zone the box counts down to its end in green; before it, it counts to
                // its start with the colour set by distance.
                if (regla.dentro(d))
                    caja(c, b, regla.tipo == 0
                                    ? "Sin control · acaba en" : "Nota · acaba en",
                            Math.round(regla.hastaM - d) + " m", null, -1, 0, VERDE);
                else
                    caja(c, b, (regla.tipo == 0 ? "Sin control en " : "Nota en ")
                                    + Math.round(faltaZ) + " m",
                            regla.texto.isEmpty() ? "km " + Tramo.km(regla.desdeM) : regla.texto,
                            null, -1, 0, colorRegresivo(faltaZ));
                break;
            }
            default: {
                // An unknown id still gets a box, titled with the id itself.
                caja(c, b, id, "—", null, -1, 0);
                break;
            }
        }
    }

    /**
     * Fills the centre according to motor.estado: a countdown before departure, a start button
     * when stopped, and otherwise the time difference with speed, light ruler and notices.
     */
    private void centroDiferencia(Canvas c, float x, float y, float der, float h) {
        float cx = (x + der) / 2f, w = der - x, hh = h - y;
        switch (motor.estado) {
            case CUENTA: {
                // transcurrido is negative before departure, so atr is the seconds still to go;
                // the last 5 s turn red.
                double atr = -motor.transcurrido();   // segundos que faltan para la salida
                String salida = "SALIDA A LAS " + hora(motor.salidaMs).substring(0, 8);
                etiqueta(c, salida, cx, y + hh * 0.08f, AMARILLO, Paint.Align.CENTER);
                ajustado(c, cuenta(atr), cx, y + hh * 0.48f, w * 0.9f, hh * 0.62f,
                        atr <= 5 ? ROJO : AMARILLO, Paint.Align.CENTER);
                texto(c, "Toca para cambiar la salida", cx, y + hh * 0.90f, unit * 1.6f,
                        SUAVE, Paint.Align.CENTER, condFino);
                // The whole centre becomes the "salida" zone so any tap there changes the
                // departure.
                zonas.add(new Object[]{new RectF(x, y, der, h), "salida"});
                return;
            }
            case PARADO: {
                float pw = w * 0.32f;
                rect.set(cx - pw, y + hh * 0.22f, cx + pw, y + hh * 0.62f);
                if (libre) {
                    // In free measurement the stopped state means paused, and the button sends
                    // "pausa" instead of "salida".
                    botonColorPub(c, rect, "PAUSA · TOCA PARA MEDIR",
                            "pausa", AMARILLO, -15658735, unit * 3.0f);
                    texto(c, "Total y parcial quietos. Solo se actualizan la hora y el GPS"
                            + " (±" + Math.round(motor.precisionM) + " m)",
                            cx, y + hh * 0.75f, unit * 1.6f, SUAVE, Paint.Align.CENTER, condFino);
                    return;
                }
                botonColorPub(c, rect, "PAUSA · TOCA PARA ACTIVAR",
                        "salida", AMARILLO, -15658735, unit * 3.0f);
                String s = motor.tramo == null ? "Primero elige o crea un tramo (toca el nombre, arriba)"
                        : "Datos cargados. Salida ahora, al minuto siguiente o a una hora exacta";
                paint.setTypeface(condFino);
                texto(c, s, cx, y + hh * 0.75f, Math.min(unit * 1.6f, ajustarTam(s, w * 0.95f, unit * 1.6f)),
                        SUAVE, Paint.Align.CENTER, condFino);
                return;
            }
            default: {
                float top = y;
                // The notices that avisosCentro draws last take 3.4 units at the top, so the
                // content starts lower.
                if (hayAvisos()) { hh -= 3.4f * unit; top = y + 3.4f * unit; }  // sitio para los avisos
                boolean pista = motor.estado == Motor.Estado.EN_TRAMO
                        || motor.estado == Motor.Estado.NEUTRALIZADO;
                boolean conRadar = pista && radarLimite > 0;
                double dif = motor.diferencia();
                int color = color(dif);
                String consejo = motor.estado == Motor.Estado.FIN ? "TRAMO TERMINADO"
                        : motor.estado == Motor.Estado.NEUTRALIZADO
                            ? (libre ? "PAUSA · TOCA PARA SEGUIR" : "NEUTRALIZADO · TOCA PARA SEGUIR")
                        : consejo(dif);
                String nTxt = signoLargo(dif);
                // Switches to " min" at the same 59.95 s where signoLargo changes to min:seg.
                String uTxt = Math.abs(dif) >= 59.95 ? " min" : " s";
                boolean enTramo = motor.estado == Motor.Estado.EN_TRAMO;
                int colVel = TEXTO;
                // With a target time the big number becomes a countdown to it, red in the last 5
                // s; otherwise verCrono turns it into a plain stopwatch.
                if (enTramo && motor.objetivoS > 0) {
                    // con tiempo objetivo, cuenta atrás hasta él
                    double resto = motor.objetivoS - motor.transcurrido();
                    nTxt = mmss(Math.max(0, resto));
                    color = resto <= 5 ? ROJO : AMARILLO;
                    consejo = "CUENTA ATRÁS A " + mmss(motor.objetivoS);
                    uTxt = "";
                } else if (enTramo && verCrono) {
                    nTxt = mmss(Math.max(0, motor.transcurrido()));
                    consejo = "CRONÓMETRO · TOCA PARA VOLVER"; uTxt = ""; color = TEXTO;
                }
                // On the stage the number takes 56 % of the width centred at 29 %, leaving the
                // part right of the line at 60 % for the speed.
                float altoN = hh * (pista ? 0.5f : 0.62f);
                float xN = pista ? 0.29f * w + x : cx;
                float anchoN = pista ? 0.56f * w : w * 0.95f;
                if (pista) {
                    // velocidad a la derecha, separada por una línea
                    float xs = x + 0.6f * w;
                    float cxs = (xs + der) / 2f;
                    paint.setColor(BORDE);
                    paint.setStrokeWidth(Math.max(1, unit * 0.15f));
                    c.drawLine(xs, top + 0.12f * altoN, xs, top + 1.06f * altoN, paint);
                    double vel = motor.velKmh;
                    if (conRadar) {
                        // Speed colours by margin below the radar limit. Example with limit 50:
                        // 50.4 is red, 49 orange, 47.5 yellow, 47 plain.
                        if (vel > radarLimite) colVel = ROJO;
                        else if (vel > radarLimite - 1.5) colVel = NARANJA;
                        else if (vel > radarLimite - 3.0) colVel = AMARILLO;
                    }
                    String sv = String.valueOf(Math.round(vel));
                    float tv = ajustarTam(sv, (der - xs) * 0.8f, 0.78f * altoN);
                    texto(c, sv, cxs, top + 0.52f * altoN, tv, colVel, Paint.Align.CENTER, cond);
                    if (conRadar && vel > radarLimite) {
                        String et = "RADAR " + Math.round(radarLimite);
                        paint.setTypeface(cond); paint.setTextSize(unit * 1.7f);
                        paint.setLetterSpacing(0.06f);
                        float wr = paint.measureText(et) + unit * 3.0f;
                        paint.setLetterSpacing(0);
                        float ry = 1.1f * altoN + top;
                        RectF br = new RectF(cxs - wr / 2f, ry - unit * 1.7f, cxs + wr / 2f, ry + unit * 1.7f);
                        // Above the limit the radar badge alternates every 300 ms.
                        boolean destello = System.currentTimeMillis() / 300 % 2 == 0;
                        paint.setColor(destello ? ROJO : 1726951974);
                        c.drawRoundRect(br, unit * 1.7f, unit * 1.7f, paint);
                        texto(c, et, cxs, br.centerY(), unit * 1.7f, -1, Paint.Align.CENTER, cond, 0.06f);
                    } else {
                        String et = conRadar ? "KM/H · RADAR " + Math.round(radarLimite) : "KM/H";
                        texto(c, et, cxs, top + altoN * 1.1f, unit * 1.4f, SUAVE2,
                                Paint.Align.CENTER, cond, 0.08f);
                    }
                    if (conRadar) reglaRadar(c, xs + 1.5f * unit, top + 0.665f * hh, der - unit * 0.5f);
                }
                // The size is fitted to number plus unit; the unit follows the number at 32 % of
                // that size, and nx centres the pair on xN.
                float tamN = ajustarTam(nTxt + uTxt, anchoN, altoN);
                paint.setTypeface(cond); paint.setTextSize(tamN);
                float wN = paint.measureText(nTxt);
                paint.setTextSize(tamN * 0.32f);
                float nx = xN - (paint.measureText(uTxt) + wN) / 2f;
                float nyy = top + altoN * 0.9f;
                paint.setTextSize(tamN); paint.setColor(color);
                paint.setTextAlign(Paint.Align.LEFT);
                c.drawText(nTxt, nx, nyy, paint);
                paint.setTypeface(condFino); paint.setTextSize(tamN * 0.32f);
                paint.setColor(SUAVE2); c.drawText(uTxt, nx + wN, nyy, paint);
                // Neutralised advice is always AZUL; otherwise it shares the number's colour.
                texto(c, consejo, pista ? xN : cx, top + (pista ? 0.665f : 0.72f) * hh, unit * 2.5f,
                        motor.estado == Motor.Estado.NEUTRALIZADO ? AZUL : color,
                        Paint.Align.CENTER, cond, 0.12f);
                if (verLuces) {
                    float pad = w * 0.04f;
                    regla(c, x + pad, top + hh * 0.84f, der - pad, dif);
                }
                // When neutralised the whole area resumes; when running the upper 66 % toggles the
                // stopwatch through "crono".
                if (motor.estado == Motor.Estado.NEUTRALIZADO) {
                    zonas.add(new Object[]{new RectF(x, top, der, h), libre ? "pausa" : "neutralizar"});
                } else if (enTramo) {
                    zonas.add(new Object[]{new RectF(x, top, der, top + hh * 0.66f), "crono"});
                }
                // Called last so its tappable pills are registered after the zones above and win
                // where they overlap.
                avisosCentro(c, x, y, der);
            }
        }
    }

    /**
     * Colour by metres left: above 300 TEXTO, above 200 VERDE, above 100 AMARILLO, anything else
     * ROJO, negatives included. Example: 250 m gives VERDE and exactly 100 m gives ROJO.
     */
    public static int colorRegresivo(double d) {
        return d > 300.0 ? TEXTO : d > 200.0 ? VERDE : d > 100.0 ? AMARILLO : ROJO;
    }

    /** Dato grande editable (total y parcial), con «km» al pie. */
    private float datoGrande(Canvas c, RectF b, String tit, String val, boolean editando, float txt) {
        paint.setColor(editando ? -15784936 : CAJA);
        c.drawRoundRect(b, unit * 1.3f, unit * 1.3f, paint);
        // sin editar, un marco discontinuo indica que se puede tocar
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(unit * 0.18f);
        paint.setColor(SUAVE); paint.setPathEffect(discontinua());
        if (!editando) c.drawRoundRect(b, unit * 1.3f, unit * 1.3f, paint);
        paint.setPathEffect(null); paint.setStyle(Paint.Style.FILL);
        if (editando) bordeEditando(c, b, unit * 1.3f);
        float mx = b.left + unit * 1.2f, yTit = b.top + unit * 1.7f;
        etiqueta(c, tit, mx, yTit, editando ? VERDE : SUAVE, Paint.Align.LEFT);
        float valT = b.top + unit * 3.0f, valH = b.bottom - unit * 2.2f - valT;
        // The value size is fitted to the box width and capped at 1.22 times the space between
        // title and bottom margin.
        float tamGrande = Math.min(valH * 1.22f, ajustarTam(val, b.width() - unit * 2.2f, valH * 1.22f));
        texto(c, val, mx - unit * 0.2f, valT + valH / 2f, tamGrande, TEXTO,
                Paint.Align.LEFT, cond);
        paint.setTypeface(cond); paint.setTextSize(tamGrande);
        float ancho = paint.measureText(val);
        // Right-aligned at the value's right end, so "km" sits at the foot under the last digits.
        texto(c, "km", mx - unit * 0.2f + ancho, b.bottom - unit * 1.3f, unit * 1.5f,
                SUAVE2, Paint.Align.RIGHT, condFino, 0.08f);
        return tamGrande;
    }

    /**
     * Mode 0 layout: speed and day total on the left, a large partial distance in the centre that
     * is reset by holding it, and a row of four boxes with next time control, time left,
     * calibration and GPS precision.
     */
    private void enlace(Canvas c, float x, float y, float w, float der, float h,
                        float altoIzq, float altoBot, float m) {
        float alto = h - y;
        float hc = (alto - m) / 2f;
        rect.set(x, y, x + w, y + hc);
        dato(c, rect, "VELOCIDAD", String.valueOf(Math.round(motor.velKmh)), "km/h");
        rect.set(x, y + hc + m, x + w, h);
        dato(c, rect, "TOTAL DEL DÍA", Tramo.dec(motor.totalM / 1000.0, 2), "km");

        float cx = x + w + m, cw = der - cx, cc = (cx + der) / 2f;
        // The label and a thin bar show hold progress; at 0.5 the bar covers 30 % of the column
        // (60 % times 0.5), and invalidate keeps it growing.
        float prog = progresoCero("parcial0");
        String etq = prog > 0 ? "PARCIAL · SIGUE PULSANDO…" : "PARCIAL · MANTÉN 1 S = 0";
        etiqueta(c, etq, cc, y + unit * 1.6f,
                prog > 0 ? ROJO : SUAVE, Paint.Align.CENTER);
        if (prog > 0) {
            float bx = cx + cw * 0.2f;
            rect.set(bx, y + 3 * unit, bx + cw * 0.6f * prog, y + 3.5f * unit);
            paint.setColor(ROJO); c.drawRoundRect(rect, unit * 0.3f, unit * 0.3f, paint);
            invalidate();
        }
        // parcialAhora is divided by 1000 and printed with two decimals as km.
        ajustado(c, Tramo.dec(motor.parcialAhora() / 1000.0, 2), cc, y + alto * 0.55f, cw * 0.9f,
                alto * 0.7f, TEXTO, Paint.Align.CENTER);
        texto(c, "km", cc, y + alto * 0.9f, unit * 2.2f, SUAVE2, Paint.Align.CENTER, condFino);
        zonas.add(new Object[]{new RectF(cx, y, der, h), "parcial0"});

        RectF[] celdas = fila(x, altoIzq, der, altoBot, m, new float[]{1, 1, 1, 1});
        long ahora = motor.ahora();
        if (chMs > 0) {
            // Seconds to the next control; once passed cuenta prints "+" and the value is red, and
            // in the last minute it is yellow.
            double restan = (chMs - ahora) / 1000.0;
            // substring(0, 5) keeps HH:MM.
            caja(c, celdas[0], "Próximo CH · toca", hora(chMs).substring(0, 5), null, -1, 0);
            caja(c, celdas[1], "Faltan", cuenta(restan), null, -1, 0,
                    restan < 0 ? ROJO : restan < 60 ? AMARILLO : TEXTO);
        } else {
            caja(c, celdas[0], "Próximo CH · toca", "—", null, -1, 0);
            caja(c, celdas[1], "Faltan", "—", null, -1, 0);
        }
        zonas.add(new Object[]{new RectF(celdas[0]), "ch"});
        caja(c, celdas[2], "Calibración", Tramo.dec(motor.calib, 4), null, -1, 0);
        caja(c, celdas[3], "Precisión GPS",
                motor.ultimoFixMs == 0 ? "Sin señal" : Math.round(motor.precisionM) + " m",
                null, -1, 0, motor.ultimoFixMs == 0 || motor.precisionM > 15 ? AMARILLO : TEXTO);
    }

    /** Gráfica de la diferencia con el ideal a lo largo del tramo y un resumen. */
    private void analisis(Canvas c, float x, float y, float der, float h,
                          float altoIzq, float altoBot, float m) {
        // motor.registro is read as {metres, difference} pairs and motor.referencias as entries
        // whose first value is a position in metres.
        List<float[]> datos = motor.registro;
        rect.set(x, y, der, h);
        paint.setColor(CAJA);
        c.drawRoundRect(rect, unit * 1.3f, unit * 1.3f, paint);
        float ax = x + unit * 4.5f, ax1 = der - unit * 1.5f,
                ay = y + unit * 3.2f, ay1 = h - unit * 2.8f;
        etiqueta(c, "DIFERENCIA CON EL IDEAL A LO LARGO DEL TRAMO",
                x + unit * 1.5f, y + unit * 1.7f, SUAVE, Paint.Align.LEFT);
        // The axes never shrink below ±5 s and 1000 m, so short or calm runs still get a usable
        // scale; the range is the ceiling of the largest absolute difference, so a peak of 7.3 s
        // gives ±8 s.
        float maxDif = 5, maxM = 1000, suma = 0, pico = 0, valle = 0;
        for (float[] pt : datos) {   // {metros, diferencia}
            maxDif = Math.max(maxDif, Math.abs(pt[1]));
            maxM = Math.max(maxM, pt[0]);
            suma += Math.abs(pt[1]);
            // pico and valle start at 0, so a run that is only ahead leaves valle at 0, and the
            // other way round.
            pico = Math.max(pico, pt[1]); valle = Math.min(valle, pt[1]);
        }
        float escala = (float) Math.ceil(maxDif), cen = (ay + ay1) / 2f,
                semi = (ay1 - ay) / 2f;
        // franja del margen de tiempo
        float mg = (float) (semi * margenS / escala);
        paint.setColor(0x22000000 | (VERDE & 0xFFFFFF));
        c.drawRect(ax, cen - mg, ax1, cen + mg, paint);
        paint.setColor(BORDE); paint.setStrokeWidth(Math.max(1, unit * 0.12f));
        c.drawLine(ax, cen, ax1, cen, paint);
        int esc = (int) escala;
        texto(c, "+" + esc + " s", ax - unit * 0.6f, ay, unit * 1.2f, SUAVE, Paint.Align.RIGHT, condFino);
        texto(c, "0", ax - unit * 0.6f, cen, unit * 1.2f, SUAVE, Paint.Align.RIGHT, condFino);
        texto(c, "\u2212" + esc + " s", ax - unit * 0.6f, ay1, unit * 1.2f, SUAVE, Paint.Align.RIGHT, condFino);
        texto(c, "0 km", ax, ay1 + unit * 1.6f, unit * 1.2f, SUAVE, Paint.Align.LEFT, condFino);
        texto(c, Tramo.dec(maxM / 1000f, 1) + " km", ax1, ay1 + unit * 1.6f, unit * 1.2f, SUAVE,
                Paint.Align.RIGHT, condFino);

        if (datos.size() < 2) {
            texto(c, "Aquí aparecerá la gráfica cuando empiece el tramo",
                    (ax + ax1) / 2f, cen - unit * 3, unit * 1.8f, SUAVE2,
                    Paint.Align.CENTER, condFino);
        } else {
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(unit * 0.3f);
            paint.setStrokeJoin(Paint.Join.ROUND);
            for (int i = 1; i < datos.size(); i++) {
                float[] a = datos.get(i - 1), b2 = datos.get(i);
                // Each segment takes the colour of its end point's difference; positive
                // differences go up because y is cen minus the scaled value.
                paint.setColor(color(b2[1]));
                float aw = ax1 - ax;
                c.drawLine(a[0] * aw / maxM + ax, cen - a[1] * semi / escala,
                        ax + aw * b2[0] / maxM, cen - semi * b2[1] / escala, paint);
            }
            // un triángulo bajo el eje por cada corrección
            paint.setStyle(Paint.Style.FILL); paint.setColor(AMARILLO);
            for (float[] rl : motor.referencias) {
                // Positions beyond maxM are clamped to the right end of the axis.
                float ax2 = (ax1 - ax) * Math.min(1, rl[0] / maxM) + ax;
                Path tri = new Path();
                tri.moveTo(ax2, ay1 - unit * 0.2f);
                tri.lineTo(ax2 - unit * 0.6f, ay1 + unit * 0.8f);
                tri.lineTo(ax2 + unit * 0.6f, ay1 + unit * 0.8f);
                tri.close(); c.drawPath(tri, paint);
            }
        }

        RectF[] celdas = fila(x, altoIzq, der, altoBot, m, new float[]{1, 1, 1, 1});
        boolean hay = !datos.isEmpty();
        caja(c, celdas[0], "Máximo adelanto", hay ? signo(pico) + " s" : "—",
                null, -1, 0, hay ? ROJO : TEXTO);
        caja(c, celdas[1], "Máximo retraso", hay ? signo(valle) + " s" : "—",
                null, -1, 0, hay ? AZUL : TEXTO);
        // Mean of the absolute differences over all samples.
        caja(c, celdas[2], "Error medio", hay ? Tramo.dec(suma / datos.size(), 1) + " s" : "—",
                null, -1, 0);
        caja(c, celdas[3], "Correcciones", String.valueOf(motor.referencias.size()), null, -1, 0);
    }

    /** Modo piloto: pantalla entera teñida según la diferencia. */
    private void piloto(Canvas c, float w, float h, float m, float hCab) {
        Motor mo = motor;
        // The difference is shown only when running, neutralised or finished; otherwise it is 0
        // and the background plain.
        boolean run = mo.estado == Motor.Estado.EN_TRAMO || mo.estado == Motor.Estado.NEUTRALIZADO
                || mo.estado == Motor.Estado.FIN;
        double dif = run ? mo.diferencia() : 0;
        // Three fixed tint constants: inside the margin, positive difference, negative difference.
        c.drawColor(!run ? FONDO
                : Math.abs(dif) <= margenS ? -15368131 : dif > 0 ? -4645860 : -14856488);
        float top = m + hCab;
        float alto = h - top - m;
        float cx = w / 2f;
        if (mo.estado == Motor.Estado.CUENTA) {
            ajustado(c, cuenta(-mo.transcurrido()), cx, top + alto * 0.5f, w * 0.9f, alto * 0.7f,
                    AMARILLO, Paint.Align.CENTER);
        } else if (!run) {
            texto(c, "Esperando la salida", cx, top + alto / 2f, unit * 4, SUAVE2, Paint.Align.CENTER, cond);
        } else {
            ajustado(c, signoLargo(dif), cx, top + alto * 0.5f, w * 0.94f, alto * 0.72f,
                    -1, Paint.Align.CENTER);
            // Same thresholds as consejo, followed by the imposed average at the current distance
            // rounded to km/h.
            String info = (Math.abs(dif) <= margenS ? "EN TIEMPO" : dif > 0 ? "FRENA" : "ACELERA")
                    + "  ·  " + Math.round(mo.tramo != null ? mo.tramo.mediaEn(mo.distanciaAhora()) : 0.0) + " km/h";
            texto(c, info, cx, top + alto * 0.92f, unit * 4, -285212673, Paint.Align.CENTER, cond, 0.12f);
        }
    }

    /** Regla de 11 luces: el centro es ir en tiempo, a cada lado adelanto o retraso. */
    private void regla(Canvas c, float x, float y, float der, double dif) {
        int n = 11;
        float tr = unit * 1.8f, gap = unit * 0.75f;
        float sl = (der - x - (n - 1) * gap) / n;
        float bb = y - tr / 2f;
        // escala updates the shared range with hysteresis; each light covers a fifth of that
        // range.
        double esc = escala(dif);
        double segPorLuz = esc / 5;   // segundos por luz
        // Example: dif 1.3 s on a 2 s range gives 0.4 s per light and pos 3.25, so the first three
        // lights on the right are full and the fourth a quarter lit.
        double pos = dif / segPorLuz;

        boolean fuera = Math.abs(dif) > esc;
        boolean destello = fuera && System.currentTimeMillis() / 110 % 2 == 0;
        for (int i = 0; i < n; i++) {
            int rel = i - n / 2;
            float xi = x + i * (sl + gap);
            rect.set(xi, bb, xi + sl, bb + tr);
            paint.setColor(BORDE);
            c.drawRoundRect(rect, tr / 2, tr / 2, paint);
            float f; int col = VERDE;
            float marg = (float) margenS;
            if (rel == 0) {
                // The centre light is full inside the margin and dimmed to 0.35 outside it.
                f = Math.abs(dif) <= marg ? 1f : 0.35f;
            } else if ((Math.abs(rel) - 1) * segPorLuz < marg) {
                // luces dentro del margen: siempre en verde
                f = (float) Math.max(0, Math.min(1, Math.abs(pos) - (Math.abs(rel) - 1)));
                // Lights on the side opposite the difference stay off.
                if (Math.signum(pos) != Math.signum(rel)) f = 0;
            } else if (rel > 0) {
                // Beyond the margin the colour comes from LUZ_DER or LUZ_IZQ indexed by distance
                // from the centre minus one. With a 0.2 s margin and 0.4 s per light only the
                // first light on each side lies inside it: (1 − 1)·0.4 = 0 < 0.2, while (2 −
                // 1)·0.4 = 0.4 is not.
                col = LUZ_DER[i - n / 2 - 1];
                f = (float) Math.max(0, Math.min(1, pos - (i - n / 2 - 1)));
            } else {
                col = LUZ_IZQ[-rel - 1];
                f = (float) Math.max(0, Math.min(1, -pos - (-rel - 1)));
            }
            // fuera de escala: todo el lado afectado parpadea
            if (fuera && (dif > 0 && rel > 0 || dif < 0 && rel < 0)) {
                // Past the whole range every light on that side blinks every 110 ms in ROJO or
                // AZUL.
                f = destello ? 1 : 0.25f;
                col = dif > 0 ? ROJO : AZUL;
            }
            if (f <= 0) continue;
            // Halo alpha follows the fill: a full light gets alpha 64.
            paint.setColor((int) (f * 64) << 24 | (col & 0x00FFFFFF));
            rectAux.set(rect); rectAux.inset(-unit * 0.45f, -unit * 0.45f);   // halo
            c.drawRoundRect(rectAux, tr, tr, paint);
            paint.setColor(col);
            c.save();
            // se llena desde el centro hacia fuera
            if (rel > 0) c.clipRect(rect.left, rect.top - tr, rect.left + rect.width() * f, rect.bottom + tr);
            else if (rel < 0) c.clipRect(rect.right - rect.width() * f, rect.top - tr, rect.right, rect.bottom + tr);
            else paint.setAlpha((int) (f * 255));
            c.drawRoundRect(rect, tr / 2, tr / 2, paint);
            c.restore(); paint.setAlpha(255);
        }
        // Labels at ±range and ±half range, printed through etiquetaEscala.
        double mitad = esc / 2;
        double[] vs = {-esc, -mitad, 0, mitad, esc};
        // luces bajo las que va cada rótulo
        int[] idx = {0, 2, 5, 8, 10};
        float ty = y + 2.7f * unit;
        for (int j = 0; j < vs.length; j++) {
            float xi = x + idx[j] * (sl + gap) + sl / 2f;
            String tx = (j == 2 ? "0" : (vs[j] > 0 ? "+" : "\u2212") + etiquetaEscala(Math.abs(vs[j])));
            texto(c, tx, xi, ty, unit * 1.3f, j == 2 ? VERDE
                    : j != 0 && j != 4 ? SUAVE
                    : SUAVE2, Paint.Align.CENTER, condFino);
        }
    }

    /** Regla de 10 luces desde 5 km/h por debajo del límite del radar, de 0,5 en 0,5. */
    private void reglaRadar(Canvas c, float x, float y, float der) {
        int n = 10;
        float tr = unit * 1.5f, gap = unit * 0.45f;
        float sl = (der - x - (n - 1) * gap) / n, bb = y - tr / 2f;
        double vel = motor.velKmh;
        double base = radarLimite - 5.0;
        boolean excede = vel > radarLimite;
        boolean destello = excede && System.currentTimeMillis() / 140 % 2 == 0;
        int[] colores = {VERDE, VERDE, VERDE, VERDE,
                AMARILLO, AMARILLO, AMARILLO, NARANJA, NARANJA, ROJO};
        for (int i = 0; i < n; i++) {
            float xi = x + i * (sl + gap);
            rect.set(xi, bb, xi + sl, bb + tr);
            paint.setColor(BORDE); c.drawRoundRect(rect, tr / 2, tr / 2, paint);
            // Light i covers 0.5 km/h starting at limit − 5 + 0.5·i and fills in proportion.
            // Example: limit 50 at 47.2 km/h lights 0 to 3 fully, light 4 to (47.2 − 47)/0.5 =
            // 0.4, and none of the rest.
            float f = (float) Math.max(0, Math.min(1, (vel - (i * 0.5 + base)) / 0.5));
            int col = colores[i];
            // Above the limit every light is full and they blink together every 140 ms.
            if (excede) { col = destello ? ROJO : -10873070; f = 1; }
            if (f <= 0) continue;
            paint.setColor(col);
            c.save();
            c.clipRect(rect.left, rect.top - tr, rect.left + rect.width() * f, rect.bottom + tr);
            c.drawRoundRect(rect, tr / 2, tr / 2, paint);
            c.restore();
        }
    }

    /** Modo tablas: hora ideal de paso por el siguiente múltiplo de tablaPasoM. */
    private void tablas(Canvas c, float x, float y, float w, float der, float h,
                        float altoIzq, float altoBot, float m) {
        double d = motor.distanciaAhora();
        Tramo tr = motor.tramo;
        float alto = h - y;
        columnaIzquierda(c, x, y, w, alto, m, tr == null ? 0 : tr.mediaEn(d), d);

        float xc = x + w + m, cxc = (xc + der) / 2f, ancho = der - xc;
        RectF[] celdas = fila(x, altoIzq, der, altoBot, m, new float[]{1.3f, 1, 1, 1});
        // Before departure the right side falls back to centroDiferencia.
        if (tr != null && motor.estado != Motor.Estado.PARADO
                && motor.estado != Motor.Estado.CUENTA) {
            // Next multiple strictly ahead: d = 2350 with a 100 m step gives 2400, and exactly
            // 2400 gives 2500.
            double paso = tablaPasoM, dPaso = (Math.floor(d / paso) + 1) * paso;
            double segP = tr.idealSeg(dPaso);
            // Clock time for passing there: departure plus neutralised time plus ideal seconds.
            long turnoP = Math.round(1000.0 * segP) + (motor.salidaMs + motor.neutralTotalMs);
            double faltanS = segP - motor.transcurrido();
            double faltan = dPaso - d;
            etiqueta(c, "PASO EN KM " + Tramo.km(dPaso) + " · FALTAN " + Math.round(faltan) + " M",
                    cxc, y + unit * 1.6f, SUAVE, Paint.Align.CENTER);
            float hHora = alto * 0.42f;
            ajustado(c, hora(turnoP), cxc, y + hHora, ancho * 0.95f, hHora, TEXTO, Paint.Align.CENTER);
            double velMs = motor.velKmh / 3.6;
            // Time to reach the point at the current speed, only above 0.5 m/s (1.8 km/h); below
            // that the verdict is left out.
            double tardaS = velMs > 0.5 ? faltan / velMs : Double.NaN;
            String aviso = "Faltan " + Tramo.dec(Math.max(0, faltanS), 1) + " s";
            if (!Double.isNaN(tardaS)) {
                // Example: 10 s until the ideal time, 50 m left at 36 km/h (10 m/s) takes 5 s, so
                // llega is 5 s early and the advice is to brake.
                double llega = faltanS - tardaS;   // positivo: se llega antes
                aviso += "  ·  " + (llega > margenS ? "llegas antes: frena"
                        : llega < -margenS ? "llegas tarde: acelera"
                        : "llegas en tiempo");
            }
            texto(c, aviso, cxc, y + alto * 0.72f, unit * 2.4f,
                    color(motor.diferencia()), Paint.Align.CENTER, cond);
            float mg = 0.04f * ancho;
            regla(c, xc + mg, y + alto * 0.86f, der - mg, motor.diferencia());
        } else centroDiferencia(c, xc, y, der, h);
        caja(c, celdas[0], "Diferencia ahora",
                motor.estado == Motor.Estado.PARADO ? "—"
                        : signoLargo(motor.diferencia()) + (Math.abs(motor.diferencia()) >= 59.95 ? "" : " s"), null, -1, 0,
                motor.estado == Motor.Estado.PARADO ? TEXTO : color(motor.diferencia()));
        caja(c, celdas[1], "Tablas cada · toca", Math.round(tablaPasoM) + " m", null, -1, 0);
        zonas.add(new Object[]{new RectF(celdas[1]), "tabla"});
        caja(c, celdas[2], "Tiempo tramo",
                motor.estado == Motor.Estado.PARADO ? "—"
                        : mmss(Math.max(0, motor.transcurrido())), null, -1, 0);
        caja(c, celdas[3], "Velocidad", String.valueOf(Math.round(motor.velKmh)), "km/h", -1, 0);
    }

    /** Acciones que resuelve el propio panel; devuelve false si no es suya. */
    private boolean interno(String z) {
        // While the table is open its own ids come first, field selections are swallowed, and the
        // keypad's close and OK keys act on the table.
        if (editMedias) {
            if (internoMedias(z)) return true;
            if (z.startsWith("sel_")) return true;
            if (z.equals("k_cerrar")) { cerrarMedias(); return true; }
            // After saving, the cursor moves from the km cell to the km/h cell of the same row,
            // then to the km cell of the next row; on the last row's km/h cell it stays.
            if (z.equals("k_ok")) {   // guarda y pasa a la siguiente celda
                guardarEntrada();
                if (colSel == 0) colSel = 1;
                else if (filaSel < puntos.size() - 1) { filaSel++; colSel = 0; }
                return true;
            }
        }
        if (z.equals("crono")) { verCrono = !verCrono; return true; }
        if (z.equals("recuperar")) {
            // Outside a running stage the tap does nothing. A tap during a recovery cancels it,
            // and if an average change falls inside the window the Oyente gets "recuperar_no"
            // instead of a new recovery.
            if (motor.estado != Motor.Estado.EN_TRAMO) return true;
            if (recuperando()) { recuperarDesdeMs = 0; return true; }
            if (cambioPronto()) {
                oyente.boton("recuperar_no"); return true;
            }
            // The required speed is frozen here so the display stays constant during the window.
            recuperarKmh = Math.round(motor.velocidadParaRecuperar(plazoS));
            recuperarDesdeMs = System.currentTimeMillis();
            oyente.boton("recuperar");
            return true;
        }
        if (z.equals("verref")) { verRef = !verRef; return true; }
        // Single taps on boxes are consumed here so they never reach the Oyente.
        if (z.startsWith("caja_")) return true;
        if (z.startsWith("sel_")) {   // un segundo toque sobre el mismo campo abre el teclado
            String nuevo = z.substring(4);
            // The first tap selects a field and a second tap on the same field opens the keypad;
            // every tap clears the typed entry.
            if (nuevo.equals(sel) && !teclado) teclado = true;
            else sel = nuevo;
            entrada.setLength(0);
            return true;
        }
        if (z.equals("ref")) {
            // Opening the keypad from the right-edge fling edits the total unless a field is
            // already selected.
            if (sel == null) sel = "total";
            teclado = true; entrada.setLength(0);
            return true;
        }
        if (z.startsWith("k_")) {
            String k = z.substring(2);
            switch (k) {
                case "borrar": {
                    if (entrada.length() > 0) entrada.setLength(entrada.length() - 1);
                    break;
                }
                case "ok": {
                    // el tiempo del tramo va en min,seg; el resto son números decimales
                    Double v = "tiempotramo".equals(sel) ? minSeg(entrada.toString())
                            : Tramo.numero(entrada.toString());
                    // An unparsable entry gives null and nothing is sent, but the keypad still
                    // closes and sel is cleared.
                    if (v != null && sel != null) oyente.valor(sel, v);
                    teclado = false; entrada.setLength(0); sel = null;
                    break;
                }
                case "cerrar": {
                    teclado = false; entrada.setLength(0); sel = null;
                    break;
                }
                case "coma": {
                    // The stage time may hold several commas (min,seg,tenths) but never two in a
                    // row or a leading one; other fields allow one comma and get "0," when it
                    // comes first.
                    if ("tiempotramo".equals(sel)) {
                        if (entrada.length() > 0 && entrada.charAt(entrada.length() - 1) != ',')
                            entrada.append(',');
                    } else if (entrada.indexOf(",") < 0) entrada.append(entrada.length() == 0 ? "0," : ",");
                    break;
                }
                // Digits are appended up to 8 characters.
                default: if (entrada.length() < 8) entrada.append(k);
            }
            return true;
        }
        return false;
    }

    /** Acciones de la tabla de medias. */
    private boolean internoMedias(String z) {
        if (z.equals("m_cerrar")) { cerrarMedias(); return true; }
        // Pending input is saved first, then an empty row is appended and its km cell selected.
        if (z.equals("m_anadir")) { guardarEntrada(); puntos.add(new double[]{Double.NaN, Double.NaN}); filaSel = puntos.size() - 1; colSel = 0; filaBorrar = -1; return true; }
        if (z.equals("m_guardar")) { guardarEntrada(); oyente.boton("medias_guardar"); return true; }
        // Deleting the last row leaves one row starting at 0 with no speed, so the table is never
        // empty; filaSel is clamped to the new size.
        if (z.equals("m_si")) { if (filaBorrar >= 0 && filaBorrar < puntos.size()) puntos.remove(filaBorrar); if (puntos.isEmpty()) puntos.add(new double[]{0, Double.NaN}); filaBorrar = -1; filaSel = Math.min(filaSel, puntos.size() - 1); entrada.setLength(0); return true; }
        if (z.equals("m_no")) { filaBorrar = -1; return true; }
        // guardarEntrada runs before filaSel and colSel change, so pending input lands in the
        // previously selected cell.
        if (z.startsWith("mcel_")) { String[] partes = z.split("_"); guardarEntrada(); filaSel = Integer.parseInt(partes[1]); colSel = Integer.parseInt(partes[2]); filaBorrar = -1; return true; }
        return false;
    }

    /**
     * The margin is inclusive: with margenS 0.2, 0.2 is VERDE, 0.25 ROJO and −0.25 AZUL.
     */
    public int color(double dif) {
        return Math.abs(dif) <= margenS ? VERDE : dif > 0 ? ROJO : AZUL;
    }

    /**
     * Same thresholds as color, so advice and colour agree.
     */
    public String consejo(double dif) {
        return Math.abs(dif) <= margenS ? "EN TIEMPO" : dif > 0 ? "FRENA" : "ACELERA";
    }

    /**
     * The three zones that act after a hold instead of on a long press.
     */
    private static boolean esCero(String z) {
        return "parcial0".equals(z) || "total0".equals(z) || "media0".equals(z);
    }

    /** Escala de la regla: sube en cuanto la diferencia la pasa y baja con holgura (80 %). */
    private double escala(double dif) {
        // Steps up while |dif| exceeds the range and steps down only while it is below 80 % of the
        // next lower range. Example from 5 with dif 0.7: 0.7 < 1.6 goes to 2, 0.7 < 0.8 goes to 1,
        // and 0.7 ≥ 0.4 stops at 1; a later 1.05 moves it back to 2.
        double a = Math.abs(dif);
        while (a > escala && escala < ESCALAS[ESCALAS.length - 1]) escala = ESCALAS[indice(escala) + 1];
        while (indice(escala) > 0 && a < ESCALAS[indice(escala) - 1] * 0.8) escala = ESCALAS[indice(escala) - 1];
        return escala;
    }

    /**
     * Exact match with ==, which works because escala is only ever assigned values taken from
     * ESCALAS.
     */
    private static int indice(double e) {
        for (int i = 0; i < ESCALAS.length; i++) if (ESCALAS[i] == e) return i;
        return 0;
    }

    /** Convierte el dibujo en una silueta clara: la opacidad sale de lo oscuro del original. */
    private static Bitmap integrar(Bitmap de) {
        if (de == null) return null;
        int w = de.getWidth(), h = de.getHeight();
        int[] datos = new int[w * h];
        de.getPixels(datos, 0, w, 0, 0, w, h);
        for (int i = 0; i < datos.length; i++) {
            int pixel = datos[i];
            // Weighted luminance with weights 30, 59 and 11 out of 100, so lum runs from 0 to
            // 25500.
            int lum = (pixel >> 16 & 0xFF) * 30 + (pixel >> 8 & 0xFF) * 59 + (pixel & 0xFF) * 11;
            // Darker and more opaque pixels get more alpha, boosted by 1.3 and clamped: opaque
            // black gives 255·1.3 = 331, clamped to 255, opaque white gives 0, and opaque grey 128
            // gives 127·1.3 = 165.
            int nl = (255 - lum / 100) * (pixel >>> 24) / 255 * 13 / 10;
            // Every pixel gets the same fixed RGB; only alpha varies.
            datos[i] = (Math.max(0, Math.min(255, nl)) << 24) | 0xF3F4F6;
        }
        Bitmap r = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        r.setPixels(datos, 0, w, 0, 0, w, h);
        return r;
    }

    public static String cuenta(double segundos) {
        boolean menos = segundos < 0;
        // Rounds the magnitude up to whole seconds and adds hours from 3600 s. Negative input gets
        // "+" and anything else "−": 65.2 gives "−1:06", −3 gives "+0:03", 0 gives "−0:00".
        long s = (long) Math.ceil(Math.abs(segundos));
        String t = s >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
        return (menos ? "+" : "\u2212") + t;
    }

    /** Abre la tabla de medias del tramo para editarla en el panel. */
    public void abrirMedias() {
        Tramo tr = motor.tramo;
        if (tr == null || libre) return;
        puntos.clear();
        // Rows are {metres, km/h} built from the stage's averages; with none, a single row at 0
        // with no speed is added.
        for (Tramo.Media me : tr.medias) puntos.add(new double[]{me.desdeM, me.kmh});
        if (puntos.isEmpty()) puntos.add(new double[]{0, Double.NaN});
        filaSel = 0; colSel = 1; filaBorrar = -1; filaArrastre = -1;
        // Opens the keypad on the km/h cell of the first row.
        editMedias = true; teclado = true; sel = "mtabla"; entrada.setLength(0);
        invalidate();
    }

    public void cerrarMedias() {
        // puntos is left as it is; only the editing state is reset.
        editMedias = false; teclado = false; sel = null; entrada.setLength(0);
        filaBorrar = -1; filaArrastre = -1;
        invalidate();
    }

    public List<Tramo.Media> mediasEditadas() {
        List<Tramo.Media> out = new ArrayList<>();
        // Only rows with both values, a start of 0 or more and a speed strictly between 0 and 200
        // km/h survive. Example: {1500, 60}, {NaN, 50}, {3000, 70} become 0→60, 1500→60, 3000→70
        // once the row at 0 is added. Duplicate starts are kept.
        for (double[] p : puntos)
            if (!Double.isNaN(p[0]) && !Double.isNaN(p[1]) && p[0] >= 0 && p[1] > 0 && p[1] < 200)
                out.add(new Tramo.Media(p[0], p[1]));
        Collections.sort(out, (p, q) -> Double.compare(p.desdeM, q.desdeM));
        // la primera media tiene que empezar en el km 0
        if (!out.isEmpty() && out.get(0).desdeM > 0)
            out.add(0, new Tramo.Media(0, out.get(0).kmh));
        return out;
    }

    /** Rótulo de la escala: segundos con los decimales justos, o minutos desde 60 s. */
    public static String etiquetaEscala(double s) {
        // For ESCALAS values: 0.5 gets one decimal through Tramo.dec, 2 prints as "2 s", 120 as "2
        // min", 300 as "5 min"; a whole number within 0.001 loses its decimals.
        if (s < 60) {
            String t;
            if (Math.abs(s - Math.round(s)) < 0.001) {
                t = String.valueOf(Math.round(s));
            } else {
                double s10 = 10.0 * s;
                t = Math.abs(s10 - Math.round(s10)) < 0.001 ? Tramo.dec(s, 1) : Tramo.dec(s, 2);
            }
            return t + " s";
        }
        double m = s / 60;
        String t = Math.abs(m - Math.round(m)) < 0.01
                ? String.valueOf(Math.round(m)) : Tramo.dec(m, 1);
        return t + " min";
    }

    /** Con tramo y sin salir (o sin longitud), la caja de tiempo pide la distancia. */
    public boolean pideDistancia() {
        Motor m = motor;
        // A finished stage never asks; before departure it always asks, and afterwards only while
        // the length is 0 or less.
        return m.tramo != null && !libre
                && m.estado != Motor.Estado.FIN
                && (m.estado == Motor.Estado.PARADO || m.estado == Motor.Estado.CUENTA
                    || m.tramo.longitudM <= 0);
    }

    /** Calibración que cuadraría la distancia con las correcciones hechas, o 0 si no hay datos. */
    public double calibracionSugerida() {
        double sumaRef = 0;
        // Sums the second value of every entry in motor.referencias and takes it off the current
        // distance. Example: 10000 m with 200 summed and calibration 1.0 suggests 10000/9800 ≈
        // 1.0204, within the 5 % limit.
        for (float[] r : motor.referencias) sumaRef += r[1];
        double dNow = motor.distanciaAhora();
        // Needs at least one entry and 1000 m covered, and at least 500 m left once the sum is
        // removed.
        if (motor.referencias.isEmpty() || dNow < 1000) return 0;
        double ind = dNow - sumaRef;
        if (ind < 500) return 0;
        double suge = dNow * motor.calib / ind;
        // se descarta si se aleja más de un 5 % de la actual
        if (Math.abs(suge / motor.calib - 1) > 0.05 || Double.isNaN(suge)) return 0;
        return suge;
    }

    /** Cambia la caja i a la siguiente del catálogo que no esté ya elegida. */
    public void cambiarCaja(int i, int sentido) {
        if (i < 0 || i >= cajasSel.length) return;
        int idx = 0;
        // Finds the slot's current id in the catalogue (0 if absent), then steps by sentido with
        // wrap-around, skipping ids held by other slots, for at most CAJAS.length steps. Example:
        // slot 1 with "entiempo" and tiempo and quedan in other slots, moving forward skips both
        // and lands on "vineta".
        for (int n = 0; n < CAJAS.length; n++) if (CAJAS[n].equals(cajasSel[i])) idx = n;
        for (int paso = 0; paso < CAJAS.length; paso++) {
            idx = (idx + sentido + CAJAS.length) % CAJAS.length;
            boolean repetido = false;
            for (int j = 0; j < cajasSel.length; j++)
                if (j != i && cajasSel[j].equals(CAJAS[idx])) repetido = true;
            if (!repetido) break;
        }
        // In free measurement it keeps stepping recursively past ids for which util is false.
        cajasSel[i] = CAJAS[idx];
        // en medición libre se saltan las cajas que necesitan un tramo
        if (libre && !util(CAJAS[idx])) { cambiarCaja(i, sentido); return; }
        // The Oyente gets "cajas" once the slot has its new id.
        oyente.boton("cajas");
    }

    public void cambiarModo(int n) {
        int m = modo + n;
        // No wrap-around: from 1 forward it jumps to 3, and from 4 forward nothing happens.
        if (m == 2) m += n;     // el modo tablas se salta
        if (m >= 0 && m < MODOS.length) { modo = m; oyente.boton("modo"); invalidate(); }
    }

    /** true si el próximo cambio de media llega antes de que acabe el plazo de recuperación. */
    public boolean cambioPronto() {
        Tramo tr = motor.tramo;
        if (tr == null) return false;
        double d = motor.distanciaAhora();
        Tramo.Media sig = tr.proxima(d);
        if (sig == null) return false;
        // Reference speed is the highest of current speed, recovery speed and imposed average, in
        // m/s. Example: plazoS 30 at 72 km/h (20 m/s) makes any change within 20·31 = 620 m count
        // as soon.
        double vRef = Math.max(motor.velKmh, Math.max(motor.velocidadParaRecuperar(plazoS),
                tr.mediaEn(d))) / 3.6;
        return sig.desdeM - d <= vRef * (plazoS + 1);
    }

    public boolean recuperando() {
        // The window also ends as soon as the stage is no longer running.
        return recuperarDesdeMs > 0 && motor.estado == Motor.Estado.EN_TRAMO
                && System.currentTimeMillis() - recuperarDesdeMs < plazoS * 1000L;
    }

    private void etiqueta(Canvas c, String s, float cx, float cy, int color, Paint.Align align) {
        texto(c, s, cx, cy, unit * 1.45f, color, align, condFino, 0.10f);
    }

    /** Etiqueta que se estrecha (espaciado y tamaño) y al final se recorta para caber en max. */
    private void etiquetaAjustada(Canvas c, String s, float x, float y, float max, int color) {
        float tam = unit * 1.45f;
        paint.setTypeface(condFino);
        float esp = 0.1f;
        // Up to six tries: letter spacing steps from 0.1 to 0.065 to about 0.03, then the size
        // shrinks by 8 % per try; any overflow left is cut two characters at a time with an
        // ellipsis, stopping at 4 characters.
        for (int i = 0; i < 6; i++) {
            paint.setTextSize(tam);
            paint.setLetterSpacing(esp);
            if (paint.measureText(s) <= max) break;
            if (esp > 0.03f) esp -= 0.035f;
            else tam *= 0.92f;
        }
        paint.setLetterSpacing(esp);
        String t = s;
        for (; t.length() > 4 && paint.measureText(t) > max; t = t.substring(0, t.length() - 2) + "…") { }
        paint.setLetterSpacing(0);
        texto(c, t, x, y, tam, color, Paint.Align.LEFT, condFino, esp);
    }

    /**
     * Tests the notice conditions so centroDiferencia can reserve room before avisosCentro draws;
     * its radar test checks only that the stage is not running.
     */
    private boolean hayAvisos() {
        long ahora = System.currentTimeMillis();
        Motor mo = motor;
        Tramo tz = mo.tramo;
        if (tz != null && (mo.estado == Motor.Estado.EN_TRAMO
                || mo.estado == Motor.Estado.NEUTRALIZADO)
                && tz.zonaEn(mo.distanciaAhora()) != null) return true;
        return (radarFuera && motor.estado != Motor.Estado.EN_TRAMO)
                || afinando
                || (!avisoAuto.isEmpty() && ahora - avisoAutoMs < 5000)
                || (avisoDeshacer && ultimaCorreccionMs > 0 && ahora - ultimaCorreccionMs < 5000);
    }

    /** Cajas que tienen sentido en medición libre. */
    public static boolean util(String z) {
        // Returns false for the ids listed here, which cambiarCaja skips in free measurement.
        switch (z) {
            case "cambio": case "entiempo": case "quedan": case "referencia":
            case "zona": case "llegada": case "ideal": return false;
            default: return true;
        }
    }

    private void barraCero(Canvas c, RectF b, float prog) {
        barraMantener(c, b, prog, ROJO, false);
    }

    /** Marco y barra de progreso mientras se mantiene pulsado; arriba o abajo de la caja. */
    private void barraMantener(Canvas c, RectF b, float prog, int acento, boolean arriba) {
        // Nothing is drawn without progress; the invalidate at the end keeps the bar growing frame
        // by frame until the hold ends.
        if (prog <= 0) return;
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(unit * 0.35f);
        paint.setColor(acento); c.drawRoundRect(b, unit * 1.3f, unit * 1.3f, paint);
        paint.setStyle(Paint.Style.FILL);
        RectF dib = arriba
                ? new RectF(b.left + unit * 0.9f, b.top + unit * 0.6f,
                        b.right - unit * 0.9f, b.top + unit * 1.5f)
                : new RectF(b.left + unit * 0.9f, b.bottom - unit * 1.6f,
                        b.right - unit * 0.9f, b.bottom - unit * 0.7f);
        // A faint track in the accent hue first, then the filled part in full colour.
        paint.setColor((acento & 0x00FFFFFF) | 0x55000000);
        c.drawRoundRect(dib, unit * 0.45f, unit * 0.45f, paint);
        dib.right = dib.left + dib.width() * prog;
        paint.setColor(acento);
        c.drawRoundRect(dib, unit * 0.45f, unit * 0.45f, paint);
        invalidate();
    }

    private void boton(Canvas c, RectF b, String txt, String id, boolean rojo, float tam) {
        // The pressed look comes from pulsado, set in onDown; the zone is recorded with the button
        // so taps resolve to id.
        boolean apretado = id.equals(pulsado);
        paint.setColor(rojo ? (apretado ? -3923688 : ROJO) : (apretado ? -12894135 : PISTA));
        c.drawRoundRect(b, unit * 1.4f, unit * 1.4f, paint);
        texto(c, txt, b.centerX(), b.centerY(), tam, -1, Paint.Align.CENTER, cond);
        zonas.add(new Object[]{new RectF(b), id});
    }

    private void botonColor(Canvas c, RectF b, String txt, String id, int fondo, int colTexto, float tam) {
        boolean apretado = id.equals(pulsado);
        // The pressed look keeps the hue with a lower alpha; the label shrinks to fit 2 units less
        // than the width.
        paint.setColor(apretado ? (fondo & 0xFFFFFF | 0xCC000000) : fondo);
        c.drawRoundRect(b, unit * 1.4f, unit * 1.4f, paint);
        texto(c, txt, b.centerX(), b.centerY(),
                Math.min(tam, ajustarTam(txt, b.width() - unit * 2.0f, tam)), colTexto,
                Paint.Align.CENTER, cond);
        zonas.add(new Object[]{new RectF(b), id});
    }

    private void botonColorPub(Canvas c, RectF b, String txt, String id, int fondo, int colTexto, float tam) {
        botonColor(c, b, txt, id, fondo, colTexto, tam);
    }

    private void caja(Canvas c, RectF b, String tit, String val, String unidad, float prog, int colBarra) {
        caja(c, b, tit, val, unidad, prog, colBarra, TEXTO);
    }

    /** Caja de dato: título, valor con unidad opcional y barra de progreso si prog >= 0. */
    private void caja(Canvas c, RectF b, String tit, String val, String unidad, float prog,
                      int colBarra, int colTexto) {
        // fondoCaja and bordeCaja let cajaDato restyle a single box.
        paint.setColor(fondoCaja);
        c.drawRoundRect(b, unit * 1.3f, unit * 1.3f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1, unit * 0.1f));
        paint.setColor(bordeCaja);
        c.drawRoundRect(b, unit * 1.3f, unit * 1.3f, paint);
        paint.setStyle(Paint.Style.FILL);
        float tx = b.left + unit * 1.2f;
        etiquetaAjustada(c, tit.toUpperCase(Locale.ROOT), tx, b.top + unit * 1.7f,
                b.width() - unit * 2.4f, SUAVE);
        // The value sits a little higher when a progress bar needs the bottom.
        float vy = b.top + b.height() * (prog >= 0 ? 0.6f : 0.64f);
        float maxT = unit * 3.2f;
        String junto = val + (unidad == null ? "" : "  " + unidad);
        // Value and unit are sized together to fit the box width, at most 3.2 units.
        float tam = Math.min(maxT, ajustarTam(junto, b.width() - 2.4f * unit, unit * 3.2f));
        texto(c, val, tx, vy, tam, colTexto, Paint.Align.LEFT, cond);
        if (unidad != null) {
            paint.setTypeface(cond);
            paint.setTextSize(tam);
            // The unit is placed after the measured width of the value, at 45 % of its size.
            texto(c, unidad, tx + paint.measureText(val) + unit * 0.5f, vy + tam * 0.12f, tam * 0.45f,
                    SUAVE2, Paint.Align.LEFT, condFino);
        }
        if (prog >= 0) {
            float by = b.bottom - 1.1f * unit;
            rect.set(tx, by, b.right - 1.2f * unit, unit * 0.55f + by);
            paint.setColor(PISTA);
            c.drawRoundRect(rect, unit * 0.3f, unit * 0.3f, paint);
            // Progress is clamped to 0..1.
            rect.right = rect.left + rect.width() * Math.max(0, Math.min(1, prog));
            paint.setColor(colBarra);
            c.drawRoundRect(rect, unit * 0.3f, unit * 0.3f, paint);
        }
    }

    private float dato(Canvas c, RectF b, String tit, String val, String unidad, boolean activo) {
        return dato(c, b, tit, val, unidad, activo, 1.0f);
    }

    private float dato(Canvas c, RectF b, String tit, String val, String unidad, boolean activo, float factor) {
        paint.setColor(activo ? -15784936 : CAJA);
        c.drawRoundRect(b, unit * 1.3f, unit * 1.3f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(activo ? unit * 0.35f : Math.max(1, unit * 0.1f));
        paint.setColor(activo ? VERDE : BORDE);
        c.drawRoundRect(b, unit * 1.3f, unit * 1.3f, paint);
        paint.setStyle(Paint.Style.FILL);
        float tx = b.left + 1.2f * unit;
        float ty = b.top + unit * 1.7f;
        etiqueta(c, tit, tx, ty, activo ? VERDE : SUAVE, Paint.Align.LEFT);
        float hv = b.height() - unit * 2.8f;
        // Sized for value, unit and two spaces, scaled by factor, and capped at 95 % of the height
        // under the title.
        float tam = Math.min(0.95f * hv, ajustarTam(val + " " + unidad + "  ", (b.width() - unit * 2.4f) * factor, hv));
        float vy = b.top + unit * 2.8f + hv / 2f;
        texto(c, val, tx, vy, tam, TEXTO, Paint.Align.LEFT, cond);
        paint.setTypeface(cond);
        paint.setTextSize(tam);
        texto(c, unidad, tx + paint.measureText(val) + unit * 0.5f, vy + 0.14f * tam, tam * 0.4f,
                SUAVE2, Paint.Align.LEFT, condFino);
        return tam;
    }

    private void dato(Canvas c, RectF b, String tit, String val, String unidad) {
        dato(c, b, tit, val, unidad, false);
    }

    /** Dibujo de una referencia, cargado del fichero una vez y guardado en caché. */
    private Bitmap dibujo(String ruta) {
        Bitmap bmp = null;
        if (ruta != null && !ruta.isEmpty()) {
            // Failed loads are cached as null too, so a bad path is not read again; once more than
            // 20 entries exist the whole cache is cleared before adding. Catching Throwable also
            // covers errors such as OutOfMemoryError while decoding.
            if (dibujos.containsKey(ruta)) return dibujos.get(ruta);
            try {
                bmp = integrar(BitmapFactory.decodeFile(ruta));
            } catch (Throwable e) { }
            if (dibujos.size() > 20) dibujos.clear();
            dibujos.put(ruta, bmp);
        }
        return bmp;
    }

    private DashPathEffect discontinua() {
        // Built on each call because the dash lengths follow unit.
        return new DashPathEffect(new float[]{1.1f * unit, unit * 0.7f}, 0);
    }

    /** Reparte el ancho de x a der en cajas según sus pesos, separadas por m. */
    private RectF[] fila(float x, float y, float der, float yFin, float m, float[] pesos) {
        float suma = 0;
        for (float p : pesos) suma += p;
        // Gaps are taken off first and the rest split by weight. Example: 1000 px, weights 1, 1
        // and 2 and gaps of 20 leave 960: 240, 240 and 480 px.
        float disponible = der - x - (pesos.length - 1) * m;
        RectF[] out = new RectF[pesos.length];
        for (int i = 0; i < pesos.length; i++) {
            float w = pesos[i] * disponible / suma;
            out[i] = new RectF(x, y, x + w, yFin);
            x += w + m;
        }
        return out;
    }

    /** Pasa lo tecleado a la celda elegida de la tabla de medias (km a metros). */
    private void guardarEntrada() {
        if (entrada.length() != 0 && filaSel >= 0 && filaSel < puntos.size()) {
            Double v = Tramo.numero(entrada.toString());
            if (v != null && v >= 0) {
                double[] p = puntos.get(filaSel);
                // The km column is stored in metres and speeds are rounded to two decimals: 2.5 in
                // column 0 stores 2500, 63.456 in column 1 stores 63.46. Negative or unparsable
                // input is dropped, and the entry is cleared either way.
                p[colSel] = colSel == 0 ? v * 1000.0 : Math.round(v * 100.0) / 100.0;
            }
        }
        entrada.setLength(0);
    }

    public static String hora(long ms) {
        // Uses the device's default time zone; the last digit is tenths of a second, so
        // 14:05:09.873 gives "14:05:09,8". Callers cut it with substring(0, 8) or (0, 5).
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);
        return String.format(Locale.ROOT, "%02d:%02d:%02d,%d",
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND) / 100);
    }

    /** Icono de reloj; con crono dibuja un cronómetro. */
    private void iconoReloj(Canvas c, float cx, float cy, float r, boolean crono, int color) {
        // Style and stroke width are saved and restored; the stroke cap is reset to BUTT
        // afterwards.
        Paint.Style estilo = paint.getStyle();
        float grosor = paint.getStrokeWidth();
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.18f * r);
        paint.setStrokeCap(Paint.Cap.ROUND);
        float xa, ya;
        // The crono variant moves the body down, adds a button on top and a side knob, and points
        // its hand upward.
        if (crono) {
            float rc = r * 0.79f;
            cy += 0.12f * r;
            c.drawCircle(cx, cy, rc, paint);
            float arriba = cy - rc;
            c.drawLine(cx, arriba, cx, arriba - 0.14f * r, paint);
            float bw = 0.22f * r;
            float by = arriba - 0.24f * r;
            c.drawLine(cx - bw, by, cx + bw, by, paint);
            float a = 0.72f * rc;
            float b = 0.9f * rc;
            c.drawLine(cx + a, cy - a, cx + b, cy - b, paint);
            ya = cy - rc * 0.6f;
            xa = cx;
        } else {
            float rc = r * 0.91f;
            c.drawCircle(cx, cy, rc, paint);
            c.drawLine(cx, cy, cx, cy - 0.6f * rc, paint);
            xa = cx + 0.42f * rc;
            ya = cy + rc * 0.28f;
        }
        c.drawLine(cx, cy, xa, ya, paint);
        paint.setStyle(estilo);
        paint.setStrokeWidth(grosor);
        paint.setStrokeCap(Paint.Cap.BUTT);
    }

    /** «min,seg[,décimas]» o solo cifras (los dos últimos dígitos son segundos) a segundos. */
    public static Double minSeg(String s) {
        Double out = null;
        if (s != null && !s.isEmpty()) {
            try {
                // Limit −1 keeps empty trailing parts, so "2," is 2 minutes. Digits only: the last
                // two are seconds, "130" is 90 s, while one or two digits count as minutes, "45"
                // is 2700 s. With commas: "2,30" is 150 s and "2,30,5" is 150.5 s. The comma form
                // gives null when the total is not above 0, and any parse error gives null.
                String[] partes = s.split(",", -1);
                if (partes.length == 1) {
                    if (s.length() >= 3) {
                        return Integer.parseInt(s.substring(0, s.length() - 2)) * 60.0
                                + Integer.parseInt(s.substring(s.length() - 2));
                    }
                    return Integer.parseInt(s) * 60.0;
                }
                double seg = Integer.parseInt(partes[0]) * 60.0
                        + (!partes[1].isEmpty() ? Integer.parseInt(partes[1]) : 0);
                if (partes.length > 2 && !partes[2].isEmpty()) {
                    seg += Double.parseDouble("0." + partes[2]);
                }
                if (seg > 0.0) out = seg;
            } catch (Exception e) { }
        }
        return out;
    }

    public static String mmss(double s) {
        // Rounds to tenths first: 125.46 s gives "2:05,5". From 60 minutes it switches to h:mm:ss
        // without tenths: 3725 s gives "1:02:05".
        long dec = Math.round(s * 10.0);
        long min = dec / 600L;
        long seg = dec / 10L % 60L;
        long dcm = dec % 10L;
        if (min >= 60L) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", min / 60L, min % 60L, seg);
        }
        return String.format(Locale.ROOT, "%d:%02d,%d", min, seg, dcm);
    }

    public static String ms(double s) {
        boolean neg = s < 0.0;
        // Millisecond resolution; negative values carry "+", so −1.5 gives "+0:01,500".
        long mil = Math.round(Math.abs(s) * 1000.0);
        long h = mil / 3600000L;
        long min = mil / 60000L % 60L;
        long seg = mil / 1000L % 60L;
        long resto = mil % 1000L;
        String t = h > 0L
                ? String.format(Locale.ROOT, "%d:%02d:%02d,%03d", h, min, seg, resto)
                : String.format(Locale.ROOT, "%d:%02d,%03d", min, seg, resto);
        return (neg ? "+" : "") + t;
    }

    public static String rumbo(float grados) {
        // Normalises into 0..360 and rounds to the nearest 45° sector: 350° gives 7.8, rounded to
        // 8, index 0, "N"; 200° gives 4.4, "S"; −90° becomes 270°, "O".
        return (new String[]{"N", "NE", "E", "SE", "S", "SO", "O", "NO"})
                [Math.round((grados % 360.0f + 360.0f) % 360.0f / 45.0f) % 8];
    }

    public static String signo(double d) {
        // Two decimals below 1.995 s when CENTESIMAS is set, so 1.994 prints with two decimals and
        // 1.996 with one. When Tramo.dec yields "0,0" or "0,00" no sign is added.
        int decimales = CENTESIMAS && Math.abs(d) < 1.995 ? 2 : 1;
        String s = Tramo.dec(Math.abs(d), decimales);
        if (!s.equals("0,0") && !s.equals("0,00")) {
            return (d > 0.0 ? "+" : "\u2212") + s;
        }
        return s;
    }

    /** Como signo(), pero desde 59,95 s en formato min:seg,décima. */
    public static String signoLargo(double d) {
        double abs = Math.abs(d);
        if (abs < 59.95) {
            return signo(d);
        }
        // Example: 75.34 s is 753 tenths and prints "+1:15,3"; values under 59.95 s go through
        // signo.
        long dec = Math.round(abs * 10.0);
        return (d > 0.0 ? "+" : "\u2212") + (dec / 600L) + ":"
                + String.format(Locale.ROOT, "%02d", dec / 10L % 60L) + "," + (dec % 10L);
    }

    /** Tabla editable de medias: una fila por punto (desde km, km/h). */
    private void tablaMedias(Canvas c, float x, float y, float der, float yFin) {
        rect.set(x, y, der, yFin);
        paint.setColor(CAJA);
        c.drawRoundRect(rect, unit * 1.3f, unit * 1.3f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1, unit * 0.1f));
        paint.setColor(BORDE);
        c.drawRoundRect(rect, unit * 1.3f, unit * 1.3f, paint);
        paint.setStyle(Paint.Style.FILL);
        float x0 = x + unit * 1.2f;
        float ancho = der - x;
        String tit = "MEDIAS DEL TRAMO"
                + (motor.tramo == null ? "" : " · " + motor.tramo.nombre.toUpperCase(Locale.ROOT));
        etiquetaAjustada(c, tit, x0, y + unit * 1.7f, ancho - unit * 6.0f, SUAVE);
        rectAux.set(der - unit * 3.6f, 0.5f * unit + y, der - unit * 0.6f, unit * 3.3f + y);
        boton(c, rectAux, "\u2715", "m_cerrar", false, unit * 1.7f);
        float xKm = x0 + 2.2f * unit;
        float wCol = (der - unit * 1.2f - xKm - unit * 0.6f) / 2f;
        float xMed = xKm + wCol + unit * 0.6f;
        texto(c, "DESDE KM", xKm + unit * 1.0f, y + unit * 4.4f, unit * 1.2f, SUAVE, Paint.Align.LEFT, cond, 0.08f);
        texto(c, "MEDIA KM/H", xMed + unit * 1.0f, y + unit * 4.4f, unit * 1.2f, SUAVE, Paint.Align.LEFT, cond, 0.08f);
        float hFila = 4.4f * unit;
        float hBoton = 3.6f * unit;
        // Rows are drawn while they fit above the buttons; rows past limit are not shown and get
        // no zones.
        float limite = yFin - hBoton - unit * 2.6f;
        float yf = 5.6f * unit + y;
        for (int i = 0; i < puntos.size(); i++) {
            float yb = yf + hFila;
            if (!(yb <= limite)) break;
            double[] ds = puntos.get(i);
            RectF fr = new RectF(x0, yf, der - unit * 1.2f, yb);
            // Only rightward drag offsets are drawn.
            float desp = i == filaArrastre ? Math.max(0, arrastreDx) : 0;
            // A row marked for deletion shows a confirm strip with Sí and No zones instead of its
            // cells; a row being dragged shows "Borrar" beneath its cells.
            if (i == filaBorrar || desp > 0) {
                paint.setColor(-4645860);
                c.drawRoundRect(fr, unit * 1.0f, unit * 1.0f, paint);
                if (i == filaBorrar) {
                    texto(c, "¿Borrar el punto " + (i + 1) + "?", fr.left + unit * 1.2f, fr.centerY(),
                            unit * 1.7f, -1, Paint.Align.LEFT, cond);
                    RectF si = new RectF(fr.right - 13.0f * unit, fr.top + unit * 0.7f,
                            fr.right - 7.4f * unit, fr.bottom - unit * 0.7f);
                    RectF no = new RectF(fr.right - 6.6f * unit, fr.top + unit * 0.7f,
                            fr.right - unit * 1.0f, fr.bottom - unit * 0.7f);
                    paint.setColor(-1);
                    c.drawRoundRect(si, unit * 0.8f, unit * 0.8f, paint);
                    texto(c, "Sí", si.centerX(), si.centerY(), unit * 1.7f, -4645860, Paint.Align.CENTER, cond);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(unit * 0.15f);
                    paint.setColor(-1);
                    c.drawRoundRect(no, unit * 0.8f, unit * 0.8f, paint);
                    paint.setStyle(Paint.Style.FILL);
                    texto(c, "No", no.centerX(), no.centerY(), unit * 1.7f, -1, Paint.Align.CENTER, cond);
                    zonas.add(new Object[]{si, "m_si"});
                    zonas.add(new Object[]{no, "m_no"});
                    yf += hFila + unit * 0.7f;
                    continue;
                }
                texto(c, "Borrar", fr.left + unit * 1.2f, fr.centerY(), unit * 1.7f, -1, Paint.Align.LEFT, cond);
            }
            // la fila se desplaza con el dedo al arrastrarla
            c.save();
            // The translation moves only the drawing, so the cell zones below are offset by desp
            // by hand.
            c.translate(desp, 0);
            texto(c, String.valueOf(i + 1), xKm - unit * 0.6f, fr.centerY(), unit * 1.3f,
                    i == filaSel ? AMARILLO : SUAVE, Paint.Align.RIGHT, cond);
            for (int col = 0; col < 2; col++) {
                float xc = col == 0 ? xKm : xMed;
                RectF celda = new RectF(xc, yf, xc + wCol, yb);
                boolean activa = i == filaSel && col == colSel;
                paint.setColor(activa ? -15784936 : -14999770);
                c.drawRoundRect(celda, unit * 1.0f, unit * 1.0f, paint);
                double v = ds[col];
                // Empty (NaN) cells show a dash in a muted colour; the active cell shows the typed
                // entry.
                String txt = activa && entrada.length() > 0 ? entrada.toString()
                        : Double.isNaN(v) ? (col == 0 ? "— km" : "— km/h")
                        : col == 0 ? Tramo.km(v) : Tramo.dec(v, 2);
                texto(c, txt, unit * 1.2f + celda.left, celda.centerY(), unit * 2.6f,
                        activa ? VERDE : Double.isNaN(v) ? PISTA : TEXTO, Paint.Align.LEFT, cond);
                if (activa) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(unit * 0.25f);
                    paint.setColor(VERDE);
                    paint.setPathEffect(discontinua());
                    c.drawRoundRect(celda, unit * 1.0f, unit * 1.0f, paint);
                    paint.setPathEffect(null);
                    paint.setStyle(Paint.Style.FILL);
                }
                zonas.add(new Object[]{new RectF(celda.left + desp, celda.top, celda.right + desp, celda.bottom),
                        "mcel_" + i + "_" + col});
            }
            c.restore();
            yf += hFila + unit * 0.7f;
        }
        // The hint appears only when there is room under the last row.
        if (yf + unit * 2.0f < limite) {
            texto(c, "Desliza un punto a la derecha para borrarlo", x0, yf + unit * 1.2f, unit * 1.3f,
                    SUAVE, Paint.Align.LEFT, condFino);
        }
        RectF anadir = new RectF(x0, yFin - unit * 1.2f - hBoton,
                x0 + (ancho - 2.4f * unit - unit * 1.0f) / 2f, yFin - unit * 1.2f);
        boton(c, anadir, "+ Añadir punto", "m_anadir", false, unit * 1.8f);
        botonColor(c, new RectF(anadir.right + unit * 1.0f, anadir.top, der - unit * 1.2f, anadir.bottom),
                "Guardar", "m_guardar", VERDE, -16509942, unit * 1.9f);
    }

    private void tecladoNumerico(Canvas c, float x, float y, float der, float yFin) {
        float gap = unit * 0.9f;
        float ancho = der - x;
        String campo = sel;
        // With no field selected the title falls back to the total's.
        if (campo == null) campo = "total";
        String tit;
        if (campo.equals("mtabla")) {
            tit = "PUNTO " + (filaSel + 1) + (colSel == 0 ? " · DESDE KM" : " · MEDIA KM/H");
        } else if (campo.equals("media")) {
            tit = "MEDIA · KM/H";
        } else if (campo.equals("parcial")) {
            tit = "PARCIAL · KM";
        } else if (campo.equals("tiempotramo")) {
            tit = "TIEMPO · MIN , SEG";
        } else if (!campo.equals("distancia")) {
            // antes de salir, el total se usa como distancia del tramo
            Motor.Estado estado = motor.estado;
            // Before departure the total field is titled as the stage distance.
            if (estado != Motor.Estado.PARADO && estado != Motor.Estado.CUENTA) {
                tit = "TOTAL · KM";
            } else {
                tit = "DISTANCIA DEL TRAMO · KM";
            }
        } else {
            tit = "DISTANCIA DEL TRAMO · KM";
        }
        float hCab = unit * 7.0f;
        float yCab = y + hCab;
        rect.set(x, y, der, yCab);
        paint.setColor(-15784936);
        c.drawRoundRect(rect, unit * 1.3f, unit * 1.3f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(unit * 0.3f);
        paint.setColor(VERDE);
        c.drawRoundRect(rect, unit * 1.3f, unit * 1.3f, paint);
        paint.setStyle(Paint.Style.FILL);
        etiqueta(c, tit, x + unit * 1.2f, y + unit * 1.6f, VERDE, Paint.Align.LEFT);
        rect.set(x + ancho - 4.2f * unit, unit * 0.5f + y, der - unit * 0.5f, unit * 3.0f + y);
        boton(c, rect, "\u2715", "k_cerrar", false, unit * 1.6f);
        String txt = entrada.length() == 0 ? "_" : entrada.toString();
        ajustado(c, txt, der - 1.2f * unit, y + 0.64f * hCab, ancho - unit * 2.4f, hCab * 0.5f,
                TEXTO, Paint.Align.RIGHT);
        String[][] teclas = {{"7", "8", "9"}, {"4", "5", "6"}, {"1", "2", "3"}, {",", "0", "\u232b"}};
        float y0 = yCab + gap;
        float hDisp = yFin - y0;
        float hOk = hDisp * 0.2f;
        // The header takes 7 units, the PONER key 20 % of the rest, and four key rows share what
        // is left, with gaps.
        float hT = (hDisp - hOk - gap * 4.0f) / 4.0f;
        float wT = (ancho - 2.0f * gap) / 3.0f;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 3; j++) {
                String t = teclas[i][j];
                // Key ids are "k_coma", "k_borrar" and "k_" plus the digit, all handled by
                // interno.
                String id = t.equals(",") ? "k_coma" : t.equals("\u232b") ? "k_borrar" : "k_" + t;
                float tx = j * (wT + gap) + x;
                float ty = y0 + i * (hT + gap);
                rect.set(tx, ty, tx + wT, ty + hT);
                boton(c, rect, t, id, false, unit * 2.8f);
            }
        }
        rect.set(x, yFin - hOk, der, yFin);
        // PONER draws its own pressed state and registers its own zone instead of calling boton.
        boolean okPulsado = "k_ok".equals(pulsado);
        paint.setColor(okPulsado ? -15368131 : VERDE);
        c.drawRoundRect(rect, unit * 1.4f, unit * 1.4f, paint);
        texto(c, "PONER", rect.centerX(), rect.centerY(), unit * 2.6f, -16509942, Paint.Align.CENTER, cond, 0.1f);
        zonas.add(new Object[]{new RectF(rect), "k_ok"});
    }

    private void texto(Canvas c, String s, float x, float y, float tam, int color, Paint.Align align,
                       Typeface tf) {
        texto(c, s, x, y, tam, color, align, tf, 0.0f);
    }

    /** Texto centrado verticalmente en y. */
    private void texto(Canvas c, String s, float x, float y, float tam, int color, Paint.Align align,
                       Typeface tf, float espaciado) {
        paint.setTypeface(tf);
        paint.setTextSize(tam);
        paint.setLetterSpacing(espaciado);
        paint.setColor(color);
        paint.setTextAlign(align);
        // Shifting by half of ascent plus descent centres the glyphs on y. Letter spacing and
        // alignment are reset afterwards; typeface, size and colour stay on the paint.
        Paint.FontMetrics fm = paint.getFontMetrics();
        c.drawText(s, x, y - (fm.ascent + fm.descent) / 2.0f, paint);
        paint.setLetterSpacing(0.0f);
        paint.setTextAlign(Paint.Align.LEFT);
    }

    /** Zona táctil en ese punto; manda la última añadida. */
    private String zona(float x, float y) {
        // Searches from the end, so zones registered later win where they overlap.
        for (int i = zonas.size() - 1; i >= 0; i--) {
            Object[] z = zonas.get(i);
            if (((RectF) z[0]).contains(x, y)) {
                return (String) z[1];
            }
        }
        return null;
    }

    private String zonaCaja(float x, float y) {
        // Searches from the start and only among "caja_" ids, so it finds the copies medias
        // inserts at index 0 even where other zones cover the box.
        for (Object[] z : zonas) {
            if (((String) z[1]).startsWith("caja_") && ((RectF) z[0]).contains(x, y)) {
                return (String) z[1];
            }
        }
        return null;
    }

    @Override
    public void onDraw(Canvas c) {
        float w = getWidth();
        float h = getHeight();
        // The layout is 100 by 46.2 units, scaled to fit the view: 2000×900 px gives min(20,
        // 19.48) = 19.48 px per unit.
        unit = Math.min(w / 100.0f, h / 46.2f);
        // Zones are rebuilt from scratch on every frame.
        zonas.clear();
        c.drawColor(FONDO);
        // fondo parpadeante fuera del margen, si está activado
        if (parpadeo && motor.estado == Motor.Estado.EN_TRAMO && modo != 3) {
            double dif = motor.diferencia();
            // Flashes every 450 ms while outside the margin, except in piloto mode.
            if (Math.abs(dif) > margenS && System.currentTimeMillis() / 450L % 2L == 0L) {
                c.drawColor(dif > 0.0 ? -12971504 : -15786694);
            }
        }
        float m = unit * 1.8f;
        float gap = unit * 1.1f;
        float hCab = unit * 4.4f;
        float wBot = unit * 11.0f;
        float wIzq = unit * 23.0f;
        float top = m + hCab + gap;
        float abajo = h - m;
        float yCajas = abajo - 8.2f * unit;
        float yFinArriba = yCajas - gap;
        // Piloto draws its tinted background first and the header over it, with no buttons or
        // keypad.
        if (modo == 3) {
            piloto(c, w, h, m, hCab);
            arriba(c, w, m, hCab, wBot, true);
            return;
        }
        arriba(c, w, m, hCab, wBot, false);
        boolean conBotones = modo == 0 || modo == 1 || modo == 2;
        if (modo == 0) {
            // Mode 0 never shows the keypad.
            teclado = false;
        }
        float wTeclado = conBotones && teclado ? unit * 27.0f : 0.0f;
        float der = w - m;
        // The keypad, 27 units wide, sits at the right edge and pushes the button column left.
        float xBot = der - wBot - (wTeclado > 0.0f ? wTeclado + gap : 0.0f);
        float derCentro = conBotones ? xBot - gap : der;
        if (conBotones) {
            columnaBotones(c, xBot, top, wBot, abajo - top);
        }
        if (wTeclado > 0.0f) {
            tecladoNumerico(c, der - wTeclado, top, der, abajo);
        }
        switch (modo) {
            case 0:
                enlace(c, m, top, wIzq, derCentro, yFinArriba, yCajas, abajo, gap);
                break;
            case 1:
                medias(c, m, top, wIzq, derCentro, yFinArriba, yCajas, abajo, gap);
                break;
            case 2:
                tablas(c, m, top, wIzq, derCentro, yFinArriba, yCajas, abajo, gap);
                break;
            case 4:
                analisis(c, m, top, derCentro, yFinArriba, yCajas, abajo, gap);
                break;
            default:
                break;
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // los bordes laterales se reservan para los deslizamientos del panel
        if (Build.VERSION.SDK_INT >= 29) {
            // From API level 29, two strips 40 dp wide and 200 dp tall, centred vertically on the
            // left and right edges, are excluded from system gestures.
            float density = getResources().getDisplayMetrics().density;
            int alto = Math.round(200.0f * density);
            int anchoBorde = Math.round(density * 40.0f);
            List<Rect> list = new ArrayList<>();
            int medio = h / 2;
            int mitad = alto / 2;
            int arriba = medio - mitad;
            int abajo = medio + mitad;
            list.add(new Rect(w - anchoBorde, arriba, w, abajo));
            list.add(new Rect(0, arriba, anchoBorde, abajo));
            setSystemGestureExclusionRects(list);
        }
    }
}
