/*
 * A Drawable that renders one of thirteen line-art glyphs, chosen by an integer code at
 * construction, with a single stroked Paint shared by every shape. Callers pass the code, a color
 * and a pixel side. The framework sizes the drawable from the intrinsic width and height, then
 * calls draw, which maps 24-unit design coordinates onto the bounds. Alpha and color filters go to
 * the same Paint, so they change every stroke at once.
 */
package com.drasator.cmregularidad;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/*
 * Iconos vectoriales sencillos dibujados al vuelo con trazos (rectas y
 * curvas, sin assets) sobre una rejilla de 24 unidades escalada al lado
 * indicado. Cualquier tipo desconocido dibuja el icono de salir.
 */
final class Iconos extends Drawable {

    /**
     * These codes are the only values the switch in draw matches. The order of the cases there
     * does not follow these numbers.
     */
    static final int CUENTA = 0, VOLANTE = 1, UNION = 2, PALABRAS = 3, ALARMA = 4,
            VOZ = 5, MICRO = 6, COPILOTO = 7, ACTUALIZAR = 8, WEB = 9, SALIR = 10,
            GRADOS = 11, PAPELERA = 12;

    private final int tipo;
    /**
     * The side in pixels sets both intrinsic dimensions and the scale factor, so the icon is
     * always square.
     */
    private final int lado;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Iconos(int tipo, int color, int lado) {
        this.tipo = tipo;
        this.lado = lado;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // The width is in grid units because it is applied after the canvas scale. For example, a
        // side of 48 gives a scale of 2, so strokes come out 3.6 px wide.
        paint.setStrokeWidth(1.8f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public int getIntrinsicWidth() {
        return lado;
    }

    @Override
    public int getIntrinsicHeight() {
        return lado;
    }

    @Override
    public void draw(Canvas c) {
        // Save and restore bracket the translate and scale so they do not leak into the caller's
        // canvas. Every case ends with break, so the restore always runs.
        c.save();
        // Only the top-left of the bounds is used. If the bounds are larger than the side, the
        // icon sits in that corner at its intrinsic size.
        c.translate(getBounds().left, getBounds().top);
        c.scale(lado / 24f, lado / 24f);
        // Most cases share this path. Cases that need a second, separate stroke create another
        // Path so the figures are not joined into one outline.
        Path p = new Path();
        switch (tipo) {
            case PALABRAS:
                c.drawRoundRect(new RectF(3, 5, 21, 19), 2, 2, paint);
                c.drawLine(7, 10, 17, 10, paint);
                c.drawLine(7, 14, 13, 14, paint);
                break;
            case UNION:
                p.moveTo(3, 18);
                p.cubicTo(7, 18, 7, 8, 11, 8);
                c.drawPath(p, paint);
                Path p2 = new Path();
                p2.moveTo(13, 16);
                p2.cubicTo(17, 16, 17, 6, 21, 6);
                c.drawPath(p2, paint);
                c.drawLine(11, 8, 13, 16, paint);
                break;
            case VOLANTE:
                c.drawCircle(12, 12, 8.5f, paint);
                c.drawCircle(12, 12, 2.2f, paint);
                c.drawLine(3.8f, 10.5f, 9.8f, 11.5f, paint);
                c.drawLine(20.2f, 10.5f, 14.2f, 11.5f, paint);
                c.drawLine(12, 14.2f, 12, 20.2f, paint);
                break;
            case CUENTA:
                c.drawCircle(12, 8, 4, paint);
                p.moveTo(4, 21);
                p.cubicTo(4, 16, 8, 14, 12, 14);
                p.cubicTo(16, 14, 20, 16, 20, 21);
                c.drawPath(p, paint);
                break;
            case ALARMA:
                p.moveTo(6, 17);
                p.lineTo(6, 11);
                p.cubicTo(6, 7, 9, 5, 12, 5);
                p.cubicTo(15, 5, 18, 7, 18, 11);
                p.lineTo(18, 17);
                p.close();
                c.drawPath(p, paint);
                c.drawLine(4, 17, 20, 17, paint);
                c.drawLine(10, 20, 14, 20, paint);
                break;
            case VOZ:
                p.moveTo(4, 9);
                p.lineTo(8, 9);
                p.lineTo(12, 5);
                p.lineTo(12, 19);
                p.lineTo(8, 15);
                p.lineTo(4, 15);
                p.close();
                c.drawPath(p, paint);
                // Angles are degrees clockwise from the positive x axis, so -60 to +60 draws a
                // wave on the right side. useCenter false draws a bare arc, not a wedge.
                c.drawArc(new RectF(11, 8, 18, 16), -60, 120, false, paint);
                c.drawArc(new RectF(11, 5, 21, 19), -60, 120, false, paint);
                break;
            case MICRO:
                c.drawRoundRect(new RectF(9, 3, 15, 14), 3, 3, paint);
                // Sweeping 0 to 180 draws the lower half of the oval, which forms the cup under
                // the capsule.
                c.drawArc(new RectF(6, 7, 18, 17), 0, 180, false, paint);
                c.drawLine(12, 17, 12, 21, paint);
                break;
            case COPILOTO:
                // Both arcs run from 220 to 320 degrees, which puts them over the top of the dot.
                c.drawArc(new RectF(2, 4, 22, 24), 220, 100, false, paint);
                c.drawArc(new RectF(6, 8, 18, 20), 220, 100, false, paint);
                c.drawCircle(12, 18, 1.5f, paint);
                break;
            case ACTUALIZAR:
                // Starting at 200 and sweeping 250 ends at 450, that is 90 degrees. This leaves a
                // 110-degree gap where the arrowhead path sits.
                c.drawArc(new RectF(4, 4, 20, 20), 200, 250, false, paint);
                p.moveTo(4.5f, 4.5f);
                p.lineTo(4.8f, 9.2f);
                p.lineTo(9.5f, 8.6f);
                c.drawPath(p, paint);
                break;
            case WEB:
                c.drawCircle(12, 12, 9, paint);
                c.drawOval(new RectF(8, 3, 16, 21), paint);
                c.drawLine(3, 12, 21, 12, paint);
                break;
            case SALIR:
            // The default label shares the SALIR body, so any unmatched code draws it. GRADOS and
            // PAPELERA still reach their own cases even though they come after it.
            default:
                p.moveTo(14, 4);
                p.lineTo(5, 4);
                p.lineTo(5, 20);
                p.lineTo(14, 20);
                c.drawPath(p, paint);
                c.drawLine(10, 12, 21, 12, paint);
                Path pf = new Path();
                pf.moveTo(17, 8);
                pf.lineTo(21, 12);
                pf.lineTo(17, 16);
                c.drawPath(pf, paint);
                break;
            case GRADOS:
                // The 180-to-360 sweep draws the upper semicircle of a dial. The needle goes from
                // its centre up and to the right.
                c.drawArc(new RectF(3, 3, 21, 21), 180, 180, false, paint);
                c.drawLine(12, 12, 17, 6.5f, paint);
                c.drawLine(3, 12, 21, 12, paint);
                break;
            case PAPELERA:
                c.drawLine(4, 7, 20, 7, paint); // tapa
                p.moveTo(9, 7);
                p.lineTo(9, 4.5f);
                p.lineTo(15, 4.5f);
                p.lineTo(15, 7); // asa
                c.drawPath(p, paint);
                Path cuerpo = new Path();
                cuerpo.moveTo(6, 7);
                cuerpo.lineTo(7, 20);
                cuerpo.lineTo(17, 20);
                cuerpo.lineTo(18, 7); // cubo
                c.drawPath(cuerpo, paint);
                c.drawLine(10, 11, 10, 16.5f, paint); // ranuras
                c.drawLine(14, 11, 14, 16.5f, paint);
                break;
        }
        c.restore();
    }

    @Override
    public void setAlpha(int a) {
        paint.setAlpha(a);
    }

    @Override
    public void setColorFilter(ColorFilter f) {
        paint.setColorFilter(f);
    }

    @Override
    public int getOpacity() {
        // Strokes cover only part of the square, so the drawable reports itself as translucent.
        return PixelFormat.TRANSLUCENT;
    }
}
