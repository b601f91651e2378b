/*
 * Builds a dark bottom-sheet dialog in two stages: the Hoja builder only stores the title,
 * message, custom view, rows, adapter, up to three buttons and listeners, and create() hands the
 * builder to Ventana, whose constructor reads those fields once and builds the whole view tree.
 * The tree is a handle, a title, a scrolling column with message, custom view and rows, an
 * optional fixed-height list, and a button footer, and the window is pinned to the bottom with a
 * dim behind it. Click handlers keep reading the builder, so listeners replaced after create()
 * still take effect, while texts and views do not. When the sheet is cancelable, the content is
 * wrapped in Bajar, which turns downward drags into a slide and cancels the dialog when the drag
 * or fling is large enough.
 */
package com.drasator.cmregularidad;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Hoja inferior oscura de la app, redondeada arriba y con tirador.
 *  API mínima parecida a la de AlertDialog.Builder, pero con cualquier
 *  vista dentro. */
final class Hoja {

    // Paleta de la app.
    static final int FONDO = 0xFF1A1E24;
    static final int SECUNDARIO = 0xFF262B33;
    static final int LINEA = 0xFF2A3038;
    static final int TINTA = 0xFFEEF1F4;
    static final int TENUE = 0xFF9AA3AD;
    static final int ROJO = 0xFFF32D21;
    static final int APAGADO = 0xFF7C8590;

    /**
     * Scales by screen density and rounds to the nearest pixel; for example, at density 2.75, 22dp
     * gives 60.5, which rounds to 61 px.
     */
    public static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /**
     * The same context serves as the Dialog's context and as the context for every view Ventana
     * creates.
     */
    private final Context c;
    private CharSequence titulo;
    private CharSequence mensaje;
    private CharSequence[] items;
    private ListAdapter adaptador;
    private DialogInterface.OnClickListener alItem;
    /**
     * setItems always resets this to -2, and setSingleChoiceItems stores the caller's value, so
     * passing -1 gives rows with marks but none lit. setAdapter leaves it as it is.
     */
    private int marcado = -2; // -2→filas sin marcas; >=-1→filas con marcas; >=0 fila marcada
    /**
     * The slot order is positive, negative, neutral, so setNegativeButton writes slot 1 and
     * setNeutralButton writes slot 2. The footer and the click lookup in Ventana depend on this
     * order.
     */
    private final CharSequence[] textoBoton = new CharSequence[3]; // [+, -, 0]
    private final DialogInterface.OnClickListener[] alBoton = new DialogInterface.OnClickListener[3];
    private View vista;
    private boolean cancelable = true;

    private DialogInterface.OnCancelListener alCancelar;
    private DialogInterface.OnDismissListener alCerrar;

    public Hoja(Context c) {
        this.c = c;
    }

    public Hoja setTitle(CharSequence s) {
        titulo = s;
        return this;
    }

    public Hoja setMessage(CharSequence s) {
        mensaje = s;
        return this;
    }

    /** Con false la hoja ni se cancela ni se puede cerrar arrastrándola. */
    public Hoja setCancelable(boolean b) {
        cancelable = b;
        return this;
    }

    public Hoja setView(View v) {
        vista = v;
        return this;
    }

    /**
     * Resetting marcado keeps an earlier setSingleChoiceItems call from leaving marks on plain
     * rows.
     */
    public Hoja setItems(CharSequence[] items, DialogInterface.OnClickListener l) {
        this.items = items;
        alItem = l;
        marcado = -2;
        return this;
    }

    /** Selección única: cada fila lleva una marca, la actual encendida. Al tocar
     *  se mueve la marca y se llama a l.onClick(dialogo, posición) sin cerrar. */
    public Hoja setSingleChoiceItems(CharSequence[] items, int marcado,
                                     DialogInterface.OnClickListener l) {
        this.items = items;
        this.alItem = l;
        this.marcado = marcado;
        return this;
    }

    /**
     * The adapter is shown in its own list below the scrolling area. It can coexist with items,
     * and both share the same alItem listener.
     */
    public Hoja setAdapter(ListAdapter adapter, DialogInterface.OnClickListener l) {
        adaptador = adapter;
        alItem = l;
        return this;
    }

    /**
     * Each call builds a new, independent view tree from the builder's current state.
     */
    public Ventana create() {
        return new Ventana(this);
    }

    public Ventana show() {
        Ventana d = create();
        d.show();
        return d;
    }

    public Hoja setPositiveButton(CharSequence t, DialogInterface.OnClickListener l) {
        textoBoton[0] = t;
        alBoton[0] = l;
        return this;
    }

    public Hoja setNeutralButton(CharSequence t, DialogInterface.OnClickListener l) {
        textoBoton[2] = t;
        alBoton[2] = l;
        return this;
    }

    public Hoja setNegativeButton(CharSequence t, DialogInterface.OnClickListener l) {
        textoBoton[1] = t;
        alBoton[1] = l;
        return this;
    }

    public Hoja setOnCancelListener(DialogInterface.OnCancelListener l) {
        alCancelar = l;
        return this;
    }

    public Hoja setOnDismissListener(DialogInterface.OnDismissListener l) {
        alCerrar = l;
        return this;
    }

    /** Diálogo que muestra la hoja. Ofrece getButton como AlertDialog. */
    public static final class Ventana extends Dialog {
        private final Hoja b;
        /**
         * A slot stays null when its button text was never set, which is what getButton then
         * returns.
         */
        private final Button[] botones = new Button[3]; // [+, -, 0], por hueco
        private final TextView tit;
        private final LinearLayout zonaVista;
        /**
         * Holds one mark per row, in row order, and only in single-choice mode. The row
         * constructor is called with indices 0, 1, 2 and so on, and adds exactly one mark each, so
         * list index j is row j.
         */
        private final List<TextView> marcas = new ArrayList<>();

        public Ventana(Hoja b) {
            super(b.c);
            this.b = b;
            Context c = b.c;

            // Must run before setContentView, or the window feature request fails.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Applies to the Dialog itself too, so back-press and outside-touch cancellation
            // follow the same flag as the drag gesture.
            setCancelable(b.cancelable);
            if (b.alCancelar != null) setOnCancelListener(b.alCancelar);
            if (b.alCerrar != null) setOnDismissListener(b.alCerrar);

            LinearLayout caja = new LinearLayout(c);
            caja.setOrientation(LinearLayout.VERTICAL);
            // Redondeo solo arriba.
            float r = dp(c, 22);
            GradientDrawable formaCaja = new GradientDrawable();
            formaCaja.setColor(FONDO);
            // The eight values are x/y radius pairs for top-left, top-right, bottom-right and
            // bottom-left, so only the two top corners get rounded.
            formaCaja.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
            caja.setBackground(formaCaja);
            caja.setPadding(0, dp(c, 10), 0, dp(c, 14));

            View tirador = new View(c);
            tirador.setBackground(redondo(c, 0xFF3A414B, 3));
            LinearLayout.LayoutParams lpT = new LinearLayout.LayoutParams(dp(c, 40), dp(c, 5));
            lpT.gravity = Gravity.CENTER_HORIZONTAL;
            lpT.setMargins(0, 0, 0, dp(c, 8));
            caja.addView(tirador, lpT);

            // The title view is always created so that setTitle can show it later. With a null
            // title it is only hidden with GONE.
            tit = texto(c, b.titulo != null ? b.titulo : "", 20, TINTA, true);
            tit.setPadding(dp(c, 22), dp(c, 6), dp(c, 22), dp(c, 6));
            tit.setVisibility(b.titulo != null ? View.VISIBLE : View.GONE);
            caja.addView(tit);

            // Contenido bajo el título: mensaje, vista y filas
            LinearLayout contenido = new LinearLayout(c);
            contenido.setOrientation(LinearLayout.VERTICAL);
            contenido.setPadding(dp(c, 22), 0, dp(c, 22), dp(c, 6));

            if (b.mensaje != null) {
                TextView m = texto(c, b.mensaje, 15, 0xFFC4C9D1, false);
                m.setLineSpacing(0, 1.2f);
                m.setPadding(0, dp(c, 2), 0, dp(c, 10));
                contenido.addView(m);
            }
            // Created even when no view was given, so setView has a fixed container between the
            // message and the rows.
            zonaVista = new LinearLayout(c);
            zonaVista.setOrientation(LinearLayout.VERTICAL);
            contenido.addView(zonaVista);
            if (b.vista != null) ponerVista(b.vista);

            if (b.items != null) {
                for (int i = 0; i < b.items.length; i++) {
                    contenido.addView(fila(c, i));
                }
            }
            ScrollView sc = new ScrollView(c);
            sc.addView(contenido);
            // The weight of 1 lets the scroll area shrink and give way to the list and buttons
            // when the window height is capped.
            caja.addView(sc, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            if (b.adaptador != null) {
                // Kept outside the ScrollView with a fixed 300dp height, so the list scrolls on
                // its own.
                ListView lv = new ListView(c);
                lv.setAdapter(b.adaptador);
                lv.setDivider(new ColorDrawable(LINEA));
                lv.setDividerHeight(1);
                // A tap reports the adapter position to alItem and then always closes, even with
                // no listener.
                lv.setOnItemClickListener((p, v, pos, id) -> {
                    if (b.alItem != null) b.alItem.onClick(this, pos);
                    dismiss();
                });
                LinearLayout.LayoutParams lpL = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(c, 300));
                lpL.setMargins(dp(c, 14), 0, dp(c, 14), dp(c, 6));
                caja.addView(lv, lpL);
            }

            // Botones: positivo arriba; neutral y negativo en fila debajo
            LinearLayout pie = new LinearLayout(c);
            pie.setOrientation(LinearLayout.VERTICAL);
            pie.setPadding(dp(c, 22), dp(c, 6), dp(c, 22), 0);

            if (b.textoBoton[0] != null) {
                botones[0] = boton(c, b.textoBoton[0], true, DialogInterface.BUTTON_POSITIVE);
                pie.addView(botones[0], new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(c, 52)));
            }
            LinearLayout fila = new LinearLayout(c);
            // Neutral is placed first and negative second, so the negative button ends up on the
            // right. Only the second button gets the 8dp left margin, because by then the row has
            // a child.
            int[] orden = {2, 1}; // neutral, negativo (el positivo ya arriba)
            for (int h : orden) {
                if (b.textoBoton[h] == null) continue;
                // The DialogInterface constant is passed to the listener and is also how boton
                // finds the listener slot at click time.
                int hueco = (h == 1) ? DialogInterface.BUTTON_NEGATIVE
                        : DialogInterface.BUTTON_NEUTRAL;
                botones[h] = boton(c, b.textoBoton[h], false, hueco);
                LinearLayout.LayoutParams lpB = new LinearLayout.LayoutParams(
                        0, dp(c, 48), 1f);
                lpB.setMargins(fila.getChildCount() > 0 ? dp(c, 8) : 0,
                        dp(c, 8), 0, 0);
                fila.addView(botones[h], lpB);
            }
            // Empty containers are not added, so their padding never shows when there are no
            // buttons.
            if (fila.getChildCount() > 0) pie.addView(fila);
            if (pie.getChildCount() > 0) caja.addView(pie);

            // Solo si es cancelable se puede cerrar arrastrando hacia abajo.
            setContentView(b.cancelable ? new Bajar(this, caja) : caja);

            // La ventana: fondo transparente y hoja pegada abajo.
            Window w = getWindow();
            if (w != null) {
                w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                w.setGravity(Gravity.BOTTOM);
                // Full width, with the height wrapping the content until the cap below applies.
                w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Oscurece a medias lo de atrás.
                w.setDimAmount(0.55f);
                // Entra y sale deslizando desde abajo.
                w.getAttributes().windowAnimations =
                        android.R.style.Animation_InputMethod;
                // Si desborda, tope al 90 % de la altura de la pantalla.
                int altura = c.getResources().getDisplayMetrics().heightPixels;
                // Posted so it runs after layout, when caja has a real height. For example, with a
                // 2000 px screen and an 1900 px sheet, 1900 exceeds 1800, so the window is fixed
                // to 1800 px and the weighted ScrollView shrinks.
                caja.post(() -> {
                    if (caja.getHeight() > altura * 0.90f)
                        w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (int) (altura * 0.90f));
                });
            }
        }

        private Button boton(Context c, CharSequence txt, boolean principal, int hueco) {
            Button btn = new Button(c);
            btn.setText(txt);
            btn.setAllCaps(false);
            btn.setTextSize(principal ? 17 : 15);
            btn.setTypeface(Typeface.DEFAULT_BOLD);
            btn.setTextColor(principal ? Color.WHITE : TINTA);
            btn.setStateListAnimator(null); // sin la elevación de Material
            btn.setBackground(redondo(c, principal ? ROJO : SECUNDARIO, 14));
            // The listener is looked up in the builder at click time, mapping POSITIVE to 0,
            // NEGATIVE to 1 and anything else to 2. The dialog is dismissed after every button
            // press, with or without a listener.
            btn.setOnClickListener(v -> {
                DialogInterface.OnClickListener alPulsar =
                        b.alBoton[hueco == DialogInterface.BUTTON_POSITIVE ? 0
                                : hueco == DialogInterface.BUTTON_NEGATIVE ? 1 : 2];
                if (alPulsar != null) alPulsar.onClick(this, hueco);
                dismiss();
            });
            return btn;
        }

        /**
         * Each row is wrapped in a vertical container that puts a 1 px divider above every row
         * except the first.
         */
        private View fila(Context c, int i) {
            LinearLayout l = new LinearLayout(c);
            l.setGravity(Gravity.CENTER_VERTICAL);
            l.setMinimumHeight(dp(c, 52));
            l.setPadding(dp(c, 4), dp(c, 10), dp(c, 4), dp(c, 10));
            // Realce al tocar.
            android.util.TypedValue tv = new android.util.TypedValue();
            // The touch highlight is added only when the current theme resolves the attribute, and
            // otherwise the row has none.
            if (c.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true)) {
                l.setForeground(c.getDrawable(tv.resourceId));
            }
            // The mode is fixed per row from marcado at build time.
            boolean conMarcas = b.marcado >= -1;
            if (conMarcas) {
                // The lit mark is a filled circle in red, and the others are hollow circles in the
                // muted color.
                TextView v = texto(c, i == b.marcado ? "\u25CF" : "\u25CB", 18,
                        i == b.marcado ? ROJO : APAGADO, false);
                v.setGravity(Gravity.CENTER);
                marcas.add(v);
                l.addView(v, new LinearLayout.LayoutParams(dp(c, 30),
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // Bold is applied only to the row marked when the sheet is built.
            TextView t = texto(c, b.items[i], 16, TINTA, conMarcas && i == b.marcado);
            t.setPadding(conMarcas ? dp(c, 6) : 0, 0, dp(c, 8), 0);
            l.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            // Plain rows get a trailing chevron in place of a mark.
            if (!conMarcas) l.addView(texto(c, "\u203A", 20, 0xFF4B525C, false));

            // In single-choice mode every mark is repainted so that only row i is lit, then the
            // listener runs and the sheet stays open. Plain rows call the listener and then close.
            l.setOnClickListener(x -> {
                if (conMarcas) {
                    for (int j = 0; j < marcas.size(); j++) {
                        marcas.get(j).setText(j == i ? "\u25CF" : "\u25CB");
                        marcas.get(j).setTextColor(j == i ? ROJO : APAGADO);
                    }
                    if (b.alItem != null) b.alItem.onClick(this, i);
                } else {
                    if (b.alItem != null) b.alItem.onClick(this, i);
                    dismiss();
                }
            });
            LinearLayout cont = new LinearLayout(c);
            cont.setOrientation(LinearLayout.VERTICAL);
            if (i > 0) {
                View linea = new View(c);
                linea.setBackgroundColor(LINEA);
                cont.addView(linea, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
            cont.addView(l);
            return cont;
        }

        private void ponerVista(View v) {
            // A view that still has a parent can't be added again, so it is detached first, which
            // lets the same view move between sheets.
            if (v.getParent() instanceof ViewGroup) {
                ((ViewGroup) v.getParent()).removeView(v);
            }
            zonaVista.addView(v, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        /** Botón por hueco (BUTTON_POSITIVE/NEUTRAL/NEGATIVE) o null. */
        public Button getButton(int whichButton) {
            // Any other constant, or a button that was never set, yields null.
            switch (whichButton) {
                case DialogInterface.BUTTON_POSITIVE: return botones[0];
                case DialogInterface.BUTTON_NEGATIVE: return botones[1];
                case DialogInterface.BUTTON_NEUTRAL: return botones[2];
            }
            return null;
        }

        @Override
        public void setTitle(CharSequence t) {
            // Overrides Dialog.setTitle so the sheet's own title view is used. A null title hides
            // it.
            tit.setText(t);
            tit.setVisibility(t != null ? View.VISIBLE : View.GONE);
        }

        /** Cambia la vista de la hoja por otra. */
        public void setView(View v) {
            // Clears the previous content first, so the area only ever holds the latest view.
            zonaVista.removeAllViews();
            ponerVista(v);
        }
    }

    /**
     * The size is in sp, and the mediana flag only switches the typeface to bold.
     */
    public static TextView texto(Context c, CharSequence t, float sp, int color, boolean mediana) {
        TextView v = new TextView(c);
        v.setText(t);
        v.setTextSize(sp);
        v.setTextColor(color);
        if (mediana) v.setTypeface(Typeface.DEFAULT_BOLD);
        return v;
    }

    /** Rectángulo redondeado liso. */
    public static GradientDrawable redondo(Context c, int color, float dpRadio) {
        // The radius is converted from dp; for example, 14 at density 3 gives 42 px on all four
        // corners.
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(c, dpRadio));
        return g;
    }

    /** FrameLayout que permite cerrar la hoja arrastrándola hacia abajo.
     *  Traduce el movimiento vertical a translationY del hijo; al soltar
     *  cancela el diálogo si bajó más de un cuarto de su altura o se soltó
     *  rápido, y si no la devuelve a su sitio. Fuera de la zona de arriba
     *  no roba el gesto mientras haya dentro algo que aún pueda subir. */
    public static final class Bajar extends FrameLayout {
        private final Dialog dialogo;
        private final View hoja;
        /**
         * A downward move must exceed this many pixels before a drag starts, so small jitters
         * during taps are ignored.
         */
        private final int slop;
        /**
         * desdeArriba records whether the touch began within the sheet's top 64dp, and tirando is
         * true while the sheet follows the finger.
         */
        private boolean desdeArriba, tirando;
        /**
         * Raw screen coordinates of the touch down. y0 is moved to the drag start once dragging
         * begins.
         */
        private float y0, x0;
        private VelocityTracker vel;

        public Bajar(Dialog dialogo, View hoja) {
            super(hoja.getContext());
            this.dialogo = dialogo;
            this.hoja = hoja;
            slop = android.view.ViewConfiguration.get(hoja.getContext())
                    .getScaledTouchSlop();
            // Width matches the frame, and height wraps the sheet.
            addView(hoja, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        /** ¿Hay dentro de `v` algún ScrollView o ListView visible que aún
         *  pueda desplazarse hacia arriba? */
        private static boolean subeAlgo(View v) {
            // Does a depth-first search over the sheet's view tree and stops at the first visible
            // ScrollView or ListView that is scrolled away from its top. Invisible branches are
            // skipped entirely.
            if (v.getVisibility() != View.VISIBLE) return false;
            if ((v instanceof ScrollView || v instanceof ListView)
                    && v.canScrollVertically(-1)) {
                return true;
            }
            if (!(v instanceof ViewGroup)) return false;
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (subeAlgo(g.getChildAt(i))) return true;
            }
            return false;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent e) {
            // The touch down is never intercepted, so taps still reach buttons and rows. A move is
            // taken over only when it goes down by more than the slop, is more vertical than
            // horizontal, and either started near the top or finds nothing inside that can still
            // scroll up. For example, with a 16 px slop, dy 30 and dx 10 intercept, while dy 30
            // and dx 40 don't.
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    y0 = e.getRawY();
                    x0 = e.getRawX();
                    tirando = false;
                    // ¿Empezó el toque en los primeros 64dp de la hoja?
                    int[] l = new int[2];
                    hoja.getLocationOnScreen(l);
                    // The screen position includes the current translation. At density 3, the zone
                    // is the first 192 px below the sheet's top.
                    desdeArriba = e.getRawY() - l[1]
                            < 64 * getResources().getDisplayMetrics().density;
                    return false; // el primer toque siempre al hijo
                case MotionEvent.ACTION_MOVE:
                    float dy = e.getRawY() - y0;
                    if (!tirando && dy > slop && dy > Math.abs(e.getRawX() - x0)
                            && (desdeArriba || !subeAlgo(hoja))) {
                        tirando = true;
                        // Restarting from the current point stops the sheet from jumping down by
                        // the slop distance once it starts moving.
                        y0 = e.getRawY(); // a partir de aquí arrastra ella
                        return true;
                    }
                    return false;
                default:
                    return false;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // This path runs when no child consumed the touch down, for example a touch on empty
            // padding. Returning true for the down keeps the rest of the gesture coming here, and
            // moves are then checked with the same rule the interception uses.
            if (!tirando) {
                // Sin arrastre en curso se consume el toque y el arrastre
                // empieza si el gesto baja lo bastante.
                if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    float dy = e.getRawY() - y0;
                    if (dy > slop && dy > Math.abs(e.getRawX() - x0)
                            && (desdeArriba || !subeAlgo(hoja))) {
                        tirando = true;
                        y0 = e.getRawY();
                    } else return true; // la caja sigue quieta mientras tanto
                } else return e.getActionMasked() == MotionEvent.ACTION_DOWN;
            }

            // The tracker is obtained lazily and recycled when the gesture ends, so one exists
            // only during a drag.
            if (vel == null) vel = VelocityTracker.obtain();
            vel.addMovement(e);
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    // Clamped at 0 so the sheet can't be pulled above its resting position.
                    hoja.setTranslationY(Math.max(0, e.getRawY() - y0));
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // 1000 gives the velocity in pixels per second, which the 1500 threshold below
                    // is measured in.
                    vel.computeCurrentVelocity(1000);
                    float vy = vel.getYVelocity();
                    vel.recycle();
                    vel = null;
                    tirando = false;
                    // For example, with an 800 px sheet, a release below 200 px closes it, as does
                    // a downward fling faster than 1500 px/s. Closing slides the sheet out over
                    // 150 ms and then calls cancel, which runs the cancel listener before
                    // dismissal. Otherwise the sheet springs back to 0.
                    final boolean cerrar = hoja.getTranslationY() > hoja.getHeight() / 4f
                            || vy > 1500;
                    hoja.animate()
                            .translationY(cerrar ? hoja.getHeight() : 0)
                            .setDuration(150)
                            .withEndAction(cerrar ? (Runnable) dialogo::cancel : () -> {})
                            .start();
                    return true;
                default:
                    return true;
            }
        }

        @Override
        public void requestDisallowInterceptTouchEvent(boolean disallow) {
            // Los hijos solo pueden impedir la intercepción si hay dentro
            // algo que aún pueda desplazarse hacia arriba.
            if (disallow && !subeAlgo(hoja)) return;
            super.requestDisallowInterceptTouchEvent(disallow);
        }

    }
}
