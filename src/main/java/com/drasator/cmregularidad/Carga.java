/*
 * A full-screen overlay that draws a translucent tint, a pulsing logo, a wave of ten lighting
 * cells and an upper-case title with an optional detail line. While it is on screen it asks for a
 * redraw every 33 ms. Callers get it through en(), which reuses the container's existing overlay
 * or adds a full-size one; mostrar() shows it and restarts the animation clock, and quitar() hides
 * it. onDraw and onLayout both use altoTextos() and altoBoton(), so the drawn block and the
 * optional button stay centred together. As view code, every method runs on the UI thread.
 */
package com.drasator.cmregularidad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.Locale;

/**
 * Pantalla de espera propia de la app: un fondo translúcido que tiñe la
 * pantalla (se ve a través) y encima, en el centro, el logo en grande con una
 * pulsación suave, una fila de cuadraditos animados y un texto en mayúsculas.
 *
 * Un View que se repinta solo (~30 fps) mientras esté visible.
 */
final class Carga extends FrameLayout {

    // Color de un cuadradito apagado
    private static final int APAGADA = 0xFF2A3039;
    /**
     * onDraw indexes this by cell number from 0 to 9, so it must keep at least ten entries.
     */
    private static final int[] COLOR = {                           // color encendido de cada cuadradito
            0xFF22C55E, 0xFF22C55E, 0xFF22C55E, 0xFF22C55E, 0xFF22C55E,
            0xFFFACC15, 0xFFFACC15, 0xFFFACC15, 0xFFEF4444, 0xFFEF4444
    };
    private static final int FONDO = 0xED0C0E11;   // fondo con transparencia

    // Ancho de cuadradito y hueco (dp), retraso entre cuadraditos y ciclos (ms)
    private static final int CAJA = 12, HUECO = 4, RETRASO = 80, CICLO_CAJA = 1400, CICLO_LOGO = 1800;
    // Logo: ancho 150dp con relación natural
    private static final float ANCHO_LOGO = 150f;

    private static final Typeface NEGRITA = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);

    /**
     * One paint serves all ten cells; its colour is reset for each cell before drawing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bitmap filtering smooths the logo while the pulse scales it slightly below its nominal size.
     */
    private final Paint logoPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Shared by the logo and the cells and reset before each use, so onDraw allocates nothing per
     * frame.
     */
    private final RectF rect = new RectF();
    /**
     * Multiplies every dp size below into pixels.
     */
    private final float density;

    /**
     * Stays null when decoding fails; logoHeight() then returns 0 and the cells move up into the
     * logo's space.
     */
    private Bitmap logo;
    /**
     * Time origin of the animation, set only when the overlay goes from hidden to visible, so each
     * showing starts with all cells dark.
     */
    private long desde;
    private String titulo = "";
    private String detalle = "";
    private Button boton; // botón opcional, debajo de los textos

    /**
     * Private: instances come only from en(), which keeps one overlay per container.
     */
    private Carga(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;

        try {
            // The catch takes any Throwable, including out-of-memory errors while decoding, so a
            // missing logo never stops the overlay.
            logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_cm);
        } catch (Throwable ignorado) {
            // Sin logo: la pantalla sale igualmente con los cuadraditos y el texto
        }

        textPaint.setTextAlign(Paint.Align.CENTER);

        setClickable(true); // se traga los toques mientras está abierta
        // FrameLayout skips onDraw by default; without this nothing of the overlay would be
        // painted.
        setWillNotDraw(false);
        // Starts hidden and takes no space until mostrar() is called.
        setVisibility(GONE);
    }

    /** Busca (o crea) la pantalla en el contenido de la actividad. */
    public static Carga en(Activity activity) {
        // Uses the activity's root content container, so the overlay covers the whole screen.
        return en((ViewGroup) activity.findViewById(android.R.id.content));
    }

    /**
     * Busca (o crea) la pantalla dentro de UN CONTENEDOR CONCRETO. Para las
     * pestañas: cada una mete la suya en su propio panel, que al ocultarse se
     * lleva la pantalla con él, sin tocar a las demás.
     */
    public static Carga en(ViewGroup group) {
        // Returns the first overlay already in the container, so repeated calls never stack a
        // second one.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof Carga) return (Carga) group.getChildAt(i);
        }
        Carga carga = new Carga(group.getContext());
        group.addView(carga, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The high elevation keeps it drawn above siblings with lower elevation, even ones added
        // later.
        carga.setElevation(100f); // por encima del contenido del panel
        return carga;
    }

    /** Enseña la pantalla con estos textos (el detalle es opcional). */
    public void mostrar(String titulo, String detalle) {
        // Spanish locale rules give the same casing whatever the device language; a null title
        // becomes empty.
        this.titulo = titulo == null ? "" : titulo.toUpperCase(new java.util.Locale("es", "ES"));
        String nuevo = detalle == null ? "" : detalle;
        // Only a switch between empty and non-empty detail changes altoTextos(), by 18 dp, so only
        // that case needs the button laid out again.
        boolean cambioDeAltura = this.detalle.isEmpty() != nuevo.isEmpty();
        this.detalle = nuevo;

        // The first showing resets the clock and moves the overlay last among its siblings.
        if (getVisibility() != VISIBLE) {
            desde = System.currentTimeMillis();
            setVisibility(VISIBLE);
            bringToFront();
        } else if (!cambioDeAltura) {
            // Ya visible y con el mismo alto: basta con repintar
            invalidate();
            // Returning here skips requestLayout, which would only repeat the same button
            // position.
            return;
        }

        // Recoloca el botón si cambia el alto de los textos
        if (boton != null) requestLayout();

        invalidate();
    }

    /** Fija un botón como último de la pantalla. */
    public void boton(Button nuevo) {
        // Setting the same button again does nothing, so it is not removed and re-added.
        if (nuevo == boton) return;
        if (boton != null) removeView(boton);
        boton = nuevo;
        if (nuevo != null) {
            // A view can have only one parent, and addView would throw if the button still had its
            // old one.
            if (nuevo.getParent() instanceof ViewGroup) {
                ((ViewGroup) nuevo.getParent()).removeView(nuevo);
            }
            addView(nuevo, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // The new button must be measured and placed by onLayout before the block can be centred
        // with it.
        requestLayout();
        invalidate();
    }

    /** Quita la pantalla de carga. */
    public void quitar() {
        // GONE also makes isShown() false, which stops the self-scheduled redraws.
        if (getVisibility() != GONE) setVisibility(GONE);
    }

    /** Está enseñándose la pantalla. */
    public boolean visible() {
        return getVisibility() == VISIBLE;
    }

    /**
     * super places the button by its frame parameters, and this method then overrides that
     * position.
     */
    @Override
    public void onLayout(boolean cambio, int izq, int arr, int der, int aba) {
        super.onLayout(cambio, izq, arr, der, aba);
        View b = boton;
        if (b == null) return;
        int ancho = der - izq;
        // The button is at least 170 dp wide and is centred across the overlay's width.
        int w = Math.max(b.getMeasuredWidth(), Math.round(170 * density));
        int h = b.getMeasuredHeight();
        // Bloque centrado entre textos y botón, con el botón debajo del texto
        float bloque = altoTextos() + altoBoton();
        // Uses the same block top as onDraw, plus the text block and a 22 dp gap, so the button
        // sits right under the drawn text.
        int y = Math.round((aba - arr - bloque) / 2f + altoTextos() + 22 * density);
        b.layout((ancho - w) / 2, y, (ancho + w) / 2, y + h);
    }

    private float altoBoton() {
        // A 22 dp gap plus the button's measured height; this is 0 before the first measure or
        // with no button.
        return boton != null ? 22 * density + boton.getMeasuredHeight() : 0f;
    }

    /** Alto del bloque del logo y los textos (sin botón) */
    private float altoTextos() {
        // At density 2 with a 300×150 logo: 150 px of logo, plus 17+8+17+13.5 dp as 111 px, gives
        // 261 px; a detail adds 36 px more, for 297.
        return logoHeight() + (17 * density + 8 * density + 17 * density + 13.5f * density)
                + (detalle.isEmpty() ? 0f : 6 * density + 12 * density);
    }

    private float logoHeight() {
        // Scales the logo's aspect ratio to a 150 dp width, so a logo twice as wide as tall gets
        // 75 dp of height.
        return logo != null ? ANCHO_LOGO * density * logo.getHeight() / logo.getWidth() : 0f;
    }

    @Override
    public void onDraw(Canvas c) {
        int w = getWidth(), h = getHeight();
        // Skips drawing before the first layout, when there is no size to centre against.
        if (w == 0 || h == 0) return;
        long ahora = System.currentTimeMillis() - desde;

        // Fondo con transparencia (se ve a través)
        c.drawColor(FONDO);

        float anchoLogo = ANCHO_LOGO * density;
        float altoLogo = logoHeight();
        float cubo = CAJA * density;
        float hueco = HUECO * density;
        float altura = 8 * density;
        float margen = 17 * density;
        float tamTitulo = 13.5f * density;
        boolean hayDetalle = !detalle.isEmpty();

        // Bloque de logo, cuadraditos y textos centrado en vertical, con el botón debajo
        float top = (h - altoTextos() - altoBoton()) / 2f;

        // --- Logo, grande y centrado, con una pulsación muy suave -----------
        if (logo != null) {
            // ciclo runs from 0 to 1 every 1800 ms; the cosine makes pulso 0 at both ends and 1 at
            // 900 ms.
            float ciclo = ahora % CICLO_LOGO / (float) CICLO_LOGO;
            float pulso = (float) (1 - Math.cos(ciclo * 2 * Math.PI)) / 2; // 0..1..0
            // At 900 ms the logo is at 96% size and its alpha is round(255×0.6) = 153.
            float escala = 1f - 0.040f * pulso;           // encoge como mucho un 4%
            float anchoReal = anchoLogo * escala;
            float altoReal = altoLogo * escala;
            // The centre stays at the nominal slot, so shrinking keeps the logo in place and never
            // moves the cells.
            float centroY = top + altoLogo / 2f;

            logoPaint.setAlpha(Math.round(255 * (1f - 0.40f * pulso))); // y se aclara un pelín

            rect.set((w - anchoReal) / 2f, centroY - altoReal / 2f,
                    (w + anchoReal) / 2f, centroY + altoReal / 2f);
            c.drawBitmap(logo, null, rect, logoPaint);
        }

        // --- Cuadraditos: se encienden uno tras otro y se apagan ------------
        float y = top + altoLogo + margen;
        // Ten 12 dp cells and nine 4 dp gaps make 136 dp, centred by x.
        float totalCubos = 10 * cubo + 9 * hueco;
        float x = (w - totalCubos) / 2f;
        for (int i = 0; i < 10; i++) {
            // Each cell starts 80 ms after the one before, so cell 3 stays dark until 240 ms and
            // the lights travel as a wave.
            long restado = ahora - i * (long) RETRASO;
            float f = 0f;
            if (restado > 0) {
                // Within each 1400 ms cycle, a cell fades in with smoothstep up to 0.35, stays
                // full until 0.6, then fades out back to dark at 1.0; at fase 0.175, t is 0.5 and
                // f is 0.5.
                float fase = restado % CICLO_CAJA / (float) CICLO_CAJA;
                if (fase < 0.35f) {
                    float t = fase / 0.35f;
                    f = t * t * (3 - 2 * t);
                } else if (fase <= 0.600f) {
                    f = 1f;
                } else {
                    float t = 1f - (fase - 0.600f) / (1f - 0.600f);
                    f = t * t * (3 - 2 * t);
                }
            }
            // f moves each cell from the dark colour toward its own lit colour.
            paint.setColor(mezcla(APAGADA, COLOR[i], f));
            rect.set(x, y, x + cubo, y + altura);
            c.drawRoundRect(rect, 2 * density, 2 * density, paint);
            x += cubo + hueco;
        }

        // --- Texto: en mayúsculas y con separación ---------------------------
        y += altura + margen;
        textPaint.setTypeface(NEGRITA);
        textPaint.setTextSize(tamTitulo);
        textPaint.setLetterSpacing(0.06f);
        textPaint.setColor(0xFFCFD5DC);
        // A baseline at 80% of the text size below y puts the top of the capitals near y.
        c.drawText(titulo, w / 2f, y + tamTitulo * 0.80f, textPaint);

        if (hayDetalle) {
            textPaint.setTypeface(Typeface.DEFAULT);
            float tamDet = 12 * density;
            textPaint.setTextSize(tamDet);
            textPaint.setLetterSpacing(0f);
            textPaint.setColor(0xFF8A939D);
            String texto = detalle;
            float ancho = w - 32 * density;
            // breakText counts the characters that fit in the width left after the ellipsis, and
            // max(0) keeps substring valid when nothing fits.
            if (textPaint.measureText(texto) > ancho) {
                texto = texto.substring(0, Math.max(0, textPaint.breakText(
                        texto, true, ancho - textPaint.measureText("…"), null))) + "…";
            }
            // The detail baseline sits the title's size plus 6 dp lower, matching the 18 dp added
            // in altoTextos().
            c.drawText(texto, w / 2f, y + tamTitulo + 6 * density + tamDet * 0.80f, textPaint);
        }

        // --- Anima solo mientras se ve: en reposo no gasta nada --------------
        if (isShown()) postInvalidateDelayed(33);
    }

    /** Mezcla dos colores RGB (el resultado es opaco): con t=0 el primero y con t=1 el segundo. */
    private static int mezcla(int from, int to, float t) {
        // Each channel is interpolated linearly and rounded, so t = 0.5 gives the average; the
        // input alphas are dropped and the result is always opaque.
        int r = (from >> 16 & 0xFF) + Math.round(((to >> 16 & 0xFF) - (from >> 16 & 0xFF)) * t);
        int g = (from >>  8 & 0xFF) + Math.round(((to >>  8 & 0xFF) - (from >>  8 & 0xFF)) * t);
        int b = (from       & 0xFF) + Math.round(((to       & 0xFF) - (from       & 0xFF)) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
}
