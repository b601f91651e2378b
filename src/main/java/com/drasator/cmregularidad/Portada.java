/*
 * Paints the cover screen: a tinted background, the logo, a subtitle and a status pill whose dot
 * pulses while active. Below them come up to two detail lines, a pulsing main button with an
 * optional outline stop button, and a footer. Callers push state through poner, iniciar and parar,
 * and each redraws only when something changed. onDraw records the button rectangles that
 * onTouchEvent later hit-tests, so hidden buttons are emptied rather than left stale. Animation
 * runs by each draw scheduling one delayed redraw through latir while the view is shown.
 */
package com.drasator.cmregularidad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

/** Portada animada: latido en la gota de estado y pulso en el botón. */
final class Portada extends View {

    private static final Typeface NEGRITA = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
    /**
     * The paints and the scratch rect are reused across draws, so each block sets the properties
     * it needs (shader, style, alignment) and restores the ones later blocks assume.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint logoPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF rect = new RectF();
    /**
     * Hit areas written by onDraw and read by onTouchEvent; an empty rect means the button is not
     * shown.
     */
    private final RectF boton = new RectF();
    private final RectF botonParar = new RectF();
    private Bitmap logo;
    private Runnable alIniciar;
    private Runnable alParar;
    private RadialGradient brillo;
    /**
     * Cached gradient and the size it was built for.
     */
    private int brilloW, brilloH;
    /**
     * Pressed state of each button, drawn in a darker or brighter colour until release or cancel.
     */
    private boolean pulsado;
    private boolean pulsadoParar;
    private boolean activo;
    private String textoBoton = "ABRIR TRAMO";
    private String estado = "PARADO";
    private String detalle = "";
    private String detalle2 = "";

    public Portada(Context c) {
        super(c);
        try {
            // If decoding fails, logo stays null: the bitmap is skipped and the layout falls back
            // to a 0.30 height ratio or a zero logo height.
            logo = BitmapFactory.decodeResource(c.getResources(), R.drawable.logo_cm);
        } catch (Throwable ignorado) {}
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * True while a latido callback is pending, so at most one is queued.
     */
    private boolean latiendo;
    /**
     * Clears the flag before invalidating so the next onDraw can queue the following frame.
     */
    private final Runnable latido = () -> { latiendo = false; invalidate(); };

    /** Empuja el siguiente fotograma de las animaciones sin crear una loop desatendida. */
    private void latir(long ms) {
        // When the view is not shown, nothing is queued and the animation stops until something
        // else triggers a draw.
        if (!latiendo && isShown()) {
            latiendo = true;
            postDelayed(latido, ms);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (w == 0 || h == 0) return;

        // Escala de dibujo según el lado corto; en apaisado se recalcula con el alto.
        float k = Math.min(w, h) / 1080f * 2.2f;
        float dens = getResources().getDisplayMetrics().density;
        // Scale is relative to a 1080-pixel short side: 1080x2400 gives k = 2.2, and at density 3
        // the floor of 2.25 wins.
        float kLogo = Math.max(k, dens * 0.75f);   // terminal denso: sigue leyéndose
        boolean apaisado = w > h;                  // terminal apaisado
        canvas.drawColor(0xFF0C0E11);            // carbón azulado
        float cx = w * 0.5f;

        // Brillo rojo desde arriba a la derecha; se rehace solo si cambia el tamaño.
        float radioBrillo = Math.max(w, h) * 0.7f;
        // Rebuilt only when the size changes; the shader stays on paint until it is cleared below.
        if (brillo == null || brilloW != w || brilloH != h) {
            brillo = new RadialGradient(w * 0.82f, h * 0.04f, radioBrillo,
                    new int[]{0x47F32D21, 0x00F32D21}, new float[]{0f, 1f}, Shader.TileMode.CLAMP);
            brilloW = w;
            brilloH = h;
        }
        paint.setShader(brillo);
        canvas.drawRect(0, 0, w, h, paint);

        // Rayado diagonal casi invisible sobre el fondo.
        {
            paint.setShader(null);
            paint.setColor(0x09FFFFFF); // casi invisible: carácter de instrumento, no ruido
            paint.setStrokeWidth(dens * 2f);
            float paso = dens * 24f;
            float angulo = 25f;
            // Horizontal run of a line tilted 25 degrees from vertical, h·tan 25° (about 0.47h);
            // starting at minus that run covers the left corner.
            float corrimiento = (float) (h / Math.tan(Math.toRadians(90f - angulo)));
            for (float gx = -corrimiento; gx < w + corrimiento; gx += paso) {
                canvas.drawLine(gx, 0, gx + corrimiento, h, paint);
            }
        }

        // Logo: apaisado se ajusta al alto y deja sitio debajo; vertical usa el ancho.
        float ancho_logo = Math.min(w * (apaisado ? 0.42f : 0.74f), h * 1.2f);
        float cy_logo = h * (apaisado ? 0.40f : 0.42f);
        if (apaisado) {
            // In landscape the scale comes from the height alone. The logo is sized to fit what is
            // left after reserving 30 for the subtitle, 44+250 for the pill and buttons, and a 24
            // margin, all in kLogo units.
            kLogo = Math.max(h / 1080f * 1.35f, dens * 0.55f);
            float ratioLogo = logo != null ? (float) logo.getHeight() / logo.getWidth() : 0.30f;
            float resto = h - 30 * kLogo - (44 + 250) * kLogo - 24 * kLogo;
            float alturaLogo = Math.max(h * 0.12f, resto);
            ancho_logo = Math.min(w * 0.34f, alturaLogo / ratioLogo);
            float altoLogo = ancho_logo * ratioLogo;
            float resto2 = h - 26 * kLogo - altoLogo - (44 + 250) * kLogo;
            // Puts the top of the logo at half the leftover space, never less than 12·kLogo from
            // the top edge.
            cy_logo = Math.max(12 * kLogo, resto2 / 2) + altoLogo / 2;
        }
        if (logo != null) {
            // Escalado proporcional: el alto sale de la relación del bitmap.
            float alto = ancho_logo * logo.getHeight() / logo.getWidth();
            rect.set(cx - ancho_logo / 2, cy_logo - alto / 2,
                    cx + ancho_logo / 2, cy_logo + alto / 2);
            canvas.drawBitmap(logo, null, rect, logoPaint);
        }

        // Subtítulo bajo el logo
        textPaint.setTypeface(NEGRITA);
        textPaint.setTextSize(15 * kLogo);
        textPaint.setLetterSpacing(0.12f);
        textPaint.setColor(Hoja.TINTA);
        // The subtitle baseline sits 30·kLogo below the bottom edge of the logo, or that far below
        // its centre line when there is no logo.
        float y_txt = cy_logo + (logo != null ? (logo.getHeight() * ancho_logo / logo.getWidth()) / 2 : 0) + 30 * kLogo;
        canvas.drawText("COMPETITION MANAGER · REGULARIDAD", cx, y_txt, textPaint);

        // Pastilla de estado; con el estado activo, la gota late.
        float y_estado = y_txt + 26 * kLogo;
        textPaint.setTextSize(13 * kLogo);
        textPaint.setLetterSpacing(0.08f);
        float anchoTxt = textPaint.measureText(estado);
        float pad = 29 * kLogo;
        float altoPastilla = 34 * kLogo;
        // Pill width follows the measured status text plus pad on each side, so the text must be
        // measured after size and spacing are set.
        rect.set(cx - anchoTxt / 2 - pad, y_estado,
                cx + anchoTxt / 2 + pad, y_estado + altoPastilla);
        paint.setColor(activo ? 0xFF341614 : 0xFF1B1F26);
        canvas.drawRoundRect(rect, altoPastilla / 2, altoPastilla / 2, paint);
        float x_gota = rect.left + 20 * kLogo, y_gota = y_estado + altoPastilla / 2;
        if (activo) {
            // Cada latido nace en la gota y se expande desvaneciéndose
            float fase = (System.currentTimeMillis() % 1600) / 1600f;
            // Over a 1.6 s cycle the halo fades from alpha 0x70 to 0 while its radius grows from 5
            // to 14 kLogo; at 800 ms the alpha is 0x38 and the radius 9.5.
            int a = (int) (0x70 * (1 - fase));
            paint.setColor((a << 24) | 0xF32D21);
            canvas.drawCircle(x_gota, y_gota, 5 * kLogo + 9 * kLogo * fase, paint);
            // Gives roughly 15 frames per second while active. This call runs before the button's
            // latir(40), so it sets the pace whenever both apply.
            latir(66);
        }
        paint.setColor(activo ? Hoja.ROJO : 0xFF6B7280);
        canvas.drawCircle(x_gota, y_gota, 5 * kLogo, paint);
        textPaint.setColor(activo ? 0xFFFF7A70 : 0xFFC4C9D1);
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(estado, x_gota + 14 * kLogo, y_gota + 4.6f * kLogo, textPaint);
        // Back to centred text, which all later text assumes.
        textPaint.setTextAlign(Paint.Align.CENTER);

        // Líneas de detalle opcionales
        float y_detalle = y_estado + altoPastilla;
        if (!detalle.isEmpty()) {
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setLetterSpacing(0);
            textPaint.setTextSize(13 * kLogo);
            textPaint.setColor(Hoja.TENUE);
            canvas.drawText(detalle, cx, y_detalle + 26 * kLogo, textPaint);
        }
        if (!detalle2.isEmpty()) {
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setLetterSpacing(0);
            textPaint.setTextSize(11.5f * kLogo);
            textPaint.setColor(0xFF6B7280);
            canvas.drawText(detalle2, cx, y_detalle + 48 * kLogo, textPaint);
        }
        // Top of the button: 30 below the pill without a first detail line, 52 with one, plus 22
        // when the second line is present.
        float y_tras = y_detalle + (detalle.isEmpty() ? 30 : 52) * kLogo
                + (detalle2.isEmpty() ? 0 : 22 * kLogo);

        if (alIniciar != null) {
            // Botón principal
            float bw = Math.min(w * 0.62f, 300 * kLogo), bh = 64 * kLogo;
            float cy_btn = y_tras;
            boton.set(cx - bw / 2, cy_btn, cx + bw / 2, cy_btn + bh);

            // Pulso del botón
            float fase = (System.currentTimeMillis() % 1400) / 1400f;
            // onda swings between 0 and 1 over 1.4 s. The halo grows by up to 10·kLogo with alpha
            // up to 0x55, and the fill moves between two reds unless pressed.
            float onda = (float) (0.5 + 0.5 * Math.sin(fase * 2 * Math.PI));
            float resp = 10 * kLogo * onda;
            paint.setColor(((int) (0x55 * onda) << 24) | 0xF32D21);
            rect.set(boton.left - resp, boton.top - resp, boton.right + resp, boton.bottom + resp);
            canvas.drawRoundRect(rect, bh / 2 + resp, bh / 2 + resp, paint);
            paint.setColor(pulsado ? 0xFFB91C12 : (0xFF000000 | blend(0xF32D21, 0xFF5A4E, onda)));
            canvas.drawRoundRect(boton, bh / 2, bh / 2, paint);

            textPaint.setTypeface(NEGRITA);
            textPaint.setLetterSpacing(0.14f);
            textPaint.setTextSize(22 * kLogo);
            textPaint.setColor(0xFFFFFFFF);
            canvas.drawText(textoBoton, cx, boton.centerY() + 8 * kLogo, textPaint);
            // Queues a frame only when latir(66) above did not, that is, when the pill is idle.
            latir(40);

            // Botón secundario de parada, bajo el principal
            if (alParar != null) {
                float bwP = Math.min(w * 0.62f, 300 * kLogo), bhP = 46 * kLogo;
                float cyP = boton.bottom + 16 * kLogo;
                botonParar.set(cx - bwP / 2, cyP, cx + bwP / 2, cyP + bhP);
                // Outline style is set for this button only and restored to FILL so later shapes
                // are filled again.
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2 * kLogo);
                paint.setColor(pulsadoParar ? 0xFFFFFFFF : 0xFF6B7280);
                canvas.drawRoundRect(botonParar, bhP / 2, bhP / 2, paint);
                paint.setStyle(Paint.Style.FILL);
                textPaint.setTypeface(NEGRITA);
                textPaint.setLetterSpacing(0.1f);
                textPaint.setTextSize(14 * kLogo);
                textPaint.setColor(0xFFC4C9D1);
                canvas.drawText("PARAR Y PONER A CERO", cx, botonParar.centerY() + 5 * kLogo, textPaint);
            } else {
                botonParar.setEmpty();
            }
        } else {
            // Without a main-button action both hit areas are emptied, so the stop button cannot
            // appear on its own.
            boton.setEmpty();
            botonParar.setEmpty();
        }

        // Versión al pie
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setLetterSpacing(0.04f);
        textPaint.setTextSize(11 * kLogo);
        textPaint.setColor(0xFF5A626C);
        canvas.drawText("CM Regularidad 1.0.5",
                cx, h - 18 * kLogo, textPaint);
    }

    /** Los toques sobre los botones pasan por aquí antes de su acción. */
    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** Estado y detalle, sin segunda línea de detalle. */
    public void poner(String estadoTexto, String detalleTexto, boolean vivo) {
        poner(estadoTexto, detalleTexto, "", vivo);
    }

    public void poner(String estadoTexto, String detalleTexto, String detalleTexto2, boolean vivo) {
        // Arguments must be non-null, since equals is called on them and the fields later use
        // isEmpty; identical state returns without a redraw.
        if (estadoTexto.equals(estado) && detalleTexto.equals(detalle) && detalleTexto2.equals(detalle2)
                && vivo == activo) return;
        estado = estadoTexto;
        detalle = detalleTexto;
        detalle2 = detalleTexto2;
        activo = vivo;
        invalidate();
    }

    /** Acción opcional del botón de parada; null lo oculta. */
    public void parar(Runnable cb) {
        // Compared by identity, so passing the same Runnable again does not redraw.
        if (cb == alParar) return;
        alParar = cb;
        invalidate();
    }

    /** Acción del botón principal; null lo oculta. */
    public void iniciar(Runnable cb) {
        if (cb == alIniciar) return;
        alIniciar = cb;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Parar se atiende primero.
        if (alParar != null && !botonParar.isEmpty()) {
            // The stop button is checked first, so a gesture starting on it never reaches the main
            // button.
            boolean dentroP = botonParar.contains(e.getX(), e.getY());
            int accion = e.getActionMasked();
            if (accion == MotionEvent.ACTION_DOWN && dentroP) {
                pulsadoParar = true;
                invalidate();
                return true;
            }
            // Once pressed, the stop button owns the gesture: moves are consumed, and the action
            // runs only if the finger is released inside.
            if (pulsadoParar) {   // toque empezado en el botón, se cierra ahí
                if (accion == MotionEvent.ACTION_UP) {
                    pulsadoParar = false;
                    invalidate();
                    if (dentroP) { performClick(); alParar.run(); }
                    return true;
                }
                if (accion == MotionEvent.ACTION_CANCEL) {
                    pulsadoParar = false;
                    invalidate();
                }
                return true;
            }
        }
        // With no main button the event is not consumed.
        if (alIniciar == null || boton.isEmpty()) return false;
        boolean dentro = boton.contains(e.getX(), e.getY());
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!dentro) return false;        // fuera del botón no se consume el toque
                pulsado = true;
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                return true;                      // captura el gesto entero al empezar en el botón
            case MotionEvent.ACTION_UP:
                // The press flag is copied before it is cleared, so the action fires only for a
                // gesture that began on the button and ends inside it.
                boolean pulsado_ = pulsado;
                pulsado = false;
                invalidate();
                if (pulsado_ && dentro) {
                    performClick();
                    alIniciar.run();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                pulsado = false;
                invalidate();
                return true;
        }
        return true;
    }

    private static int blend(int a, int b, float t) {
        // Mixes each RGB channel linearly, without alpha: t=0 gives a, t=1 gives b, and red at
        // t=0.5 is 243 + 12·0.5 = 249. The caller adds opaque alpha.
        int r = Math.round((a >> 16 & 0xFF) + ((b >> 16 & 0xFF) - (a >> 16 & 0xFF)) * t);
        int gc = Math.round((a >> 8 & 0xFF) + ((b >> 8 & 0xFF) - (a >> 8 & 0xFF)) * t);
        int bl = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return (r << 16) | (gc << 8) | bl;
    }
}
