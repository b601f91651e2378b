/*
 * Main screen of the app, built entirely in code. onCreate checks two gates first: a blocking
 * version and a signed-in account. It then builds a header, a content frame and a five-button tab
 * bar, and mostrar swaps the frame between the home cover, the documents list and the settings
 * list. Settings rows write straight into the shared preferences held by the Medidor and then call
 * recargarParametros, so it rereads them and the list is rebuilt. Documents come from the camera
 * or the system picker, pass through onActivityResult into per-section URI lists in preferences,
 * and go on to LectorDocumentos, with a queue for pages added while a read is running. onResume
 * registers refrescar as the Medidor's screen callback and onPause removes it, so live status
 * repaints only while this screen is in front.
 */
package com.drasator.cmregularidad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pantalla principal: inicio, documentos y parámetros, con la barra de
 * pestañas de abajo y el menú lateral. */
public class MainActivity extends Activity {

    /**
     * Section names. The array index is the section number used in the preference keys doc_N and
     * doc_N_paginas, in docVer and docEligiendo, and as the position in the picker dialog, so
     * reordering entries would attach stored pages to a different section.
     */
    private static final String[] DOCS = {"Reglamento particular", "Tabla de medias", "Carné de ruta", "Roadbook", "Otro documento"};
    /**
     * Subtitles shown for a section that has no pages. They run parallel to DOCS, so both arrays
     * must keep the same length and order.
     */
    private static final String[] DOCS_SUB = {
            "Las reglas del rally",
            "Distancias y cambios de media de cada tramo",
            "Horas de enlaces, tramos y neutralizaciones",
            "Referencias y viñetas con total y parcial",
            "Lo que quieras tener a mano"};
    /**
     * Screen density factor read in onCreate. px multiplies by it, so px gives 0 for everything if
     * it is called before onCreate sets this value.
     */
    private float dp;
    /**
     * The five bottom tab views in bar order. Each carries its destination as an Integer tag,
     * which mostrar compares with the current tab to colour it.
     */
    private final List<TextView> pestanas = new ArrayList<>();
    private FrameLayout contenido;
    /**
     * Current content tab as passed to mostrar: 0 home, 2 documents, 3 settings; no shown call
     * passes 1. Menu highlighting, rotation handling and refrescar all branch on this value.
     */
    private int pestana = 0;
    private final Typeface cond = Typeface.create("sans-serif-condensed", Typeface.BOLD);
    private final Typeface condFino = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
    /**
     * Three status cells of the systems card: index 0 GPS, 1 OBD, 2 time. tarjetaSistemas fills
     * them, sistema repaints them, and they are replaced each time the settings list is rebuilt.
     */
    private final android.widget.LinearLayout[] sis = new android.widget.LinearLayout[3];
    private final TextView[] sisEstado = new TextView[3];
    private final TextView[] sisSub = new TextView[3];
    /**
     * Status pill and detail line of the systems card. refrescar touches them only while tab 3 is
     * shown, after parametros has created them.
     */
    private TextView dobleTxt;
    private TextView medDetalle;
    /**
     * Home cover created by inicio; refrescarPortada writes into it while tab 0 is visible.
     */
    private Portada portada;
    // Apartado al que va lo que vuelve de la cámara o del selector.
    private int docEligiendo = -1;
    // Apartado abierto en la pestaña de documentos (-1: la lista).
    private int docVer = -1;
    /**
     * File name of the photo the camera is writing. It is kept in the saved state so the result
     * can still be found if the activity is recreated while the camera app is open.
     */
    private String fotoPendiente;
    /**
     * Progress line of the current documents view. It is recreated on every rebuild and updated by
     * refrescar from LectorDocumentos.progreso.
     */
    private TextView docProgreso;
    /**
     * Photos taken in a row for the same section. They pile up while the user answers «Hacer otra
     * foto» and are handed over together on «Leer ya».
     */
    private final List<Uri> fotosNuevas = new ArrayList<>();
    // Páginas que esperan a que termine la lectura en curso.
    private final LinkedHashMap<Integer, List<Uri>> colaLectura = new LinkedHashMap<>();
    /**
     * Set once the update offer has been shown, so this activity instance asks at most once even
     * though onResume checks on every return.
     */
    private boolean preguntadoActualizar;

    private android.view.View barraArriba;
    private android.view.View menuFlotante;
    /**
     * Shared measurement object. It is set to null when a blocking version is detected, and the
     * lifecycle methods and refrescar return early when it is null.
     */
    private Medidor med;
    /**
     * Static, so the deactivated-device notice is shown once per process rather than on every
     * onResume.
     */
    private static boolean avisadoDesactivado;
    // Paleta del listado de parámetros
    private static final int A_FONDO = 0xFF0C0E11;   // fondo general
    private static final int A_BLOQUE = 0xFF14171C;  // tarjeta
    private static final int A_RAYA = 0xFF22262D;    // divisor de fila
    private static final int A_TINTA = 0xFFEEF1F4;   // texto principal
    private static final int A_TENUE = 0xFF9AA3AD;   // texto secundario
    private static final int A_SUAVE = 0xFFC4C9D1;   // icono de fila
    private static final int A_ROJO = 0xFFF32D21;    // acento rojo
    /**
     * Near-black used for the status bar and the header.
     */
    private static final int NEGRO = 0xFF0B0D10;

    @Override
    public void onCreate(android.os.Bundle estado) {
        super.onCreate(estado);
        // Restores the document-picking state before the early returns below, so a camera or
        // picker result arriving after recreation still finds its section and file.
        if (estado != null) {
            docEligiendo = estado.getInt("docEligiendo", -1);
            fotoPendiente = estado.getString("fotoPendiente");
            docVer = estado.getInt("docVer", -1);
        }
        dp = getResources().getDisplayMetrics().density;
        // Versión obligatoria: pantalla de aviso; se vuelve a comprobar
        // en segundo plano y, si ya no bloquea, se recrea la actividad.
        if (VersionObligatoria.bloqueada(this)) {
            VersionObligatoria.pantalla(this);
            // The recheck runs off the UI thread and recreate is posted back with runOnUiThread.
            // The rest of onCreate is skipped, so no screen is built and med stays null while
            // blocked.
            new Thread(() -> {
                if (!VersionObligatoria.comprobar(this)) {
                    runOnUiThread(this::recreate);
                }
            }, "version").start();
            return;
        }
        // Sin cuenta: a entrar antes de nada.
        if (!Cuenta.dentro(this)) {
            startActivity(new Intent(this, EntrarActivity.class));
            finish();
            return;
        }
        // Obtained only after both gates pass. Later lifecycle methods check med for null, which
        // covers the blocked path that returns above.
        med = Medidor.de(this);

        getWindow().setStatusBarColor(NEGRO);
        getWindow().setNavigationBarColor(0xFF101216);
        android.widget.LinearLayout raiz = new android.widget.LinearLayout(this);
        raiz.setOrientation(android.widget.LinearLayout.VERTICAL);
        raiz.setBackgroundColor(0xFF101216);
        raiz.setFitsSystemWindows(true);

        // Cabecera: logo y botón del menú.
        android.widget.LinearLayout top = new android.widget.LinearLayout(this);
        top.setBackgroundColor(NEGRO);
        top.setGravity(android.view.Gravity.CENTER_VERTICAL);
        top.setPadding(px(14), px(10), px(4), px(10));
        android.widget.ImageView logo = new android.widget.ImageView(this);
        logo.setImageResource(R.drawable.logo_cm);
        logo.setAdjustViewBounds(true);
        logo.setScaleType(android.widget.ImageView.ScaleType.FIT_START);
        logo.setContentDescription("CM Regularidad 1.0.5");
        // El logo ocupa lo que le queda y empuja el menú a la derecha.
        android.widget.LinearLayout logoBox = new android.widget.LinearLayout(this);
        // A fixed 24 dp height with adjustViewBounds lets the logo's width follow its aspect
        // ratio.
        logoBox.addView(logo, new android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT, px(24)));
        top.addView(logoBox, new android.widget.LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // Tres rayas: abre el menú lateral. Caja de 48 dp.
        android.widget.ImageView menuBtn = new android.widget.ImageView(this);
        menuBtn.setImageResource(R.drawable.tab_menu);
        menuBtn.setColorFilter(A_TINTA);
        menuBtn.setScaleType(android.widget.ImageView.ScaleType.CENTER);
        menuBtn.setContentDescription("Menú");
        android.util.TypedValue borderless = new android.util.TypedValue();
        // If the theme does not define a borderless ripple, the button simply has no touch
        // feedback.
        if (getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, borderless, true)) {
            menuBtn.setBackgroundResource(borderless.resourceId);
        }
        menuBtn.setOnClickListener(v -> menuLateral());
        // A 48 dp square keeps a full-size touch target even though the icon is smaller and
        // centred.
        android.widget.LinearLayout.LayoutParams botonLp = new android.widget.LinearLayout.LayoutParams(px(48), px(48));
        botonLp.setMarginStart(px(4));
        top.addView(menuBtn, botonLp);
        // Kept so aplicarOrientacion can hide the header in landscape.
        barraArriba = top;
        raiz.addView(top);

        // En horizontal la cabecera se oculta y el botón del menú flota
        // arriba a la derecha.
        android.widget.FrameLayout cuerpo = new android.widget.FrameLayout(this);
        contenido = new android.widget.FrameLayout(this);
        cuerpo.addView(contenido, new android.widget.FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        android.widget.ImageView flotante = new android.widget.ImageView(this);
        flotante.setImageResource(R.drawable.tab_menu);
        flotante.setColorFilter(A_TINTA);
        flotante.setScaleType(android.widget.ImageView.ScaleType.CENTER);
        flotante.setContentDescription("Menú");
        // Translucent oval so the floating button stays visible over content. The stroke is at
        // least 1 pixel even where px(1) would round to 0.
        android.graphics.drawable.GradientDrawable fondoFlotante = new android.graphics.drawable.GradientDrawable();
        fondoFlotante.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        fondoFlotante.setColor(0x99101216);
        fondoFlotante.setStroke(Math.max(1, px(1)), 0x3323272E);
        flotante.setBackground(fondoFlotante);
        flotante.setElevation(px(4));
        flotante.setOnClickListener(v -> menuLateral());
        android.widget.FrameLayout.LayoutParams flotanteLp = new android.widget.FrameLayout.LayoutParams(px(48), px(48),
                android.view.Gravity.TOP | android.view.Gravity.END);
        flotanteLp.setMargins(0, px(12), px(14), 0);
        cuerpo.addView(flotante, flotanteLp);
        menuFlotante = flotante;
        raiz.addView(cuerpo, new android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        // Applied once here with the starting configuration; onConfigurationChanged applies it
        // again when it is called with a new one.
        aplicarOrientacion(getResources().getConfiguration());

        // Barra de pestañas de abajo, con una raya fina encima.
        android.widget.LinearLayout tabs = new android.widget.LinearLayout(this);
        tabs.setPadding(0, px(6), 0, px(8));
        // Two colour layers. The lower one shows only through the 1 dp top inset of the upper one,
        // which draws the hairline; at density 3 that is a 3 px line above the bar.
        tabs.setBackground(new android.graphics.drawable.LayerDrawable(new android.graphics.drawable.Drawable[]{
                new android.graphics.drawable.ColorDrawable(0xFF23272E),
                new android.graphics.drawable.ColorDrawable(0xFF101216)}) {
            {
                setLayerInset(1, 0, px(1), 0, 0);
            }
        });
        String[] nombres = {"Inicio", "Medición", "Rally", "Documentos", "Parámetros"};
        int[] iconos = {R.drawable.tab_inicio, R.drawable.tab_panel, R.drawable.tab_tramos,
                R.drawable.tab_documentos, R.drawable.tab_config};
        // indice de pestaña real: 0..3, -1 = abrir la medición, -2 = abrir tramos
        final int[] destinos = {0, -1, -2, 2, 3};
        // Bar position and destination differ. Medición (-1) and Rally (-2) launch activities,
        // Documentos maps to tab 2 and Parámetros to tab 3, so tab 1 is never reached from here.
        for (int i = 0; i < 5; i++) {
            TextView t = texto(nombres[i], 12, 0xFF7C8590, condFino);
            t.setGravity(android.view.Gravity.CENTER);
            t.setPadding(0, px(4), 0, px(2));
            // Icono encima de la etiqueta.
            android.graphics.drawable.Drawable tabIco = getDrawable(iconos[i]);
            if (tabIco != null) {
                // Compound drawables need explicit bounds; a 28 dp square keeps every icon the
                // same size whatever its own size.
                tabIco.setBounds(0, 0, px(28), px(28));
                t.setCompoundDrawables(null, tabIco, null, null);
            }
            t.setCompoundDrawablePadding(px(3));
            android.util.TypedValue tv = new android.util.TypedValue();
            if (getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, tv, true)) {
                // The ripple is set as foreground so it draws over icon and text without replacing
                // the background.
                t.setForeground(getDrawable(tv.resourceId));
            }
            final int destino = destinos[i];
            // The tag holds the destination, not the bar position. mostrar highlights the tab
            // whose tag equals the current tab, so the two launcher tabs (tags -1 and -2) are
            // never highlighted.
            t.setTag(destino);
            t.setOnClickListener(v -> {
                if (destino == -1) {
                    abrirMedicion();
                } else if (destino == -2) {
                    startActivity(new Intent(this, TramosActivity.class));
                } else {
                    mostrar(destino);
                }
            });
            pestanas.add(t);
            tabs.addView(t, new android.widget.LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        raiz.addView(tabs);

        setContentView(raiz);
        // Permission request code 1; onRequestPermissionsResult treats any code other than 2 as
        // this one. Notification permission is only requested from API 33, so older systems ask
        // for location alone.
        if (!med.permisoGps()) {
            requestPermissions(android.os.Build.VERSION.SDK_INT >= 33
                    ? new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.POST_NOTIFICATIONS}
                    : new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
        // Starts on the home tab; onResume then calls mostrar again with the same value.
        mostrar(0);
    }

    /** Horizontal: sin cabecera y con el menú flotante. Vertical: cabecera
     *  y sin menú flotante. */
    private void aplicarOrientacion(android.content.res.Configuration cfg) {
        // Exactly one of the header and the floating menu button is visible at a time.
        boolean horizontal = cfg.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        if (barraArriba != null) {
            barraArriba.setVisibility(horizontal ? android.view.View.GONE : android.view.View.VISIBLE);
        }
        if (menuFlotante != null) {
            menuFlotante.setVisibility(horizontal ? android.view.View.VISIBLE : android.view.View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration nueva) {
        super.onConfigurationChanged(nueva);
        aplicarOrientacion(nueva);
        // Los documentos se redibujan al girar.
        if (pestana == 2) {
            mostrar(2);
        }
    }

    /**
     * Abre TramoActivity: si la medición está corriendo en un tramo,
     * entra a él; si no, entra libre.
     */
    private void abrirMedicion() {
        Motor.Estado estado = med.motor.estado;
        // Only a running, non-free measurement counts as being in a stage: in the stage, counting
        // down to the start, or neutralised. Any other state, including FIN, or free mode opens
        // TramoActivity with the libre extra.
        boolean enTramo = !med.libre && (estado == Motor.Estado.EN_TRAMO
                || estado == Motor.Estado.CUENTA || estado == Motor.Estado.NEUTRALIZADO);
        if (enTramo) {
            abrirTramo();
        } else {
            startActivity(new Intent(this, TramoActivity.class).putExtra("libre", true));
        }
    }

    private void abrirTramo() {
        startActivity(new Intent(this, TramoActivity.class));
    }

    /** Abre un documento guardado con la app que lo sepa mostrar. */
    private void abrirDocumento(String direccion) {
        try {
            Uri uri = Uri.parse(direccion);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The MIME type comes from the content resolver and may be null. Any exception,
            // whether from a missing handler app or a URI that can no longer be read, ends in the
            // same notice.
            intent.setDataAndType(uri, getContentResolver().getType(uri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (Exception e) {
            Dialogos.aviso(this, "No se puede abrir. Puede que el archivo se haya borrado: elígelo otra vez.");
        }
    }

    /** Portada de la pestaña de inicio. */
    private android.view.View inicio() {
        // A new Portada is created each time the home tab is shown; the field points to it so
        // refrescarPortada paints the visible one.
        portada = new Portada(this);
        portada.iniciar(this::abrirTramo);
        return portada;
    }

    private android.widget.LinearLayout columna() {
        android.widget.LinearLayout col = new android.widget.LinearLayout(this);
        col.setOrientation(android.widget.LinearLayout.VERTICAL);
        // Shared padding for tab columns; documentos overrides the bottom value.
        col.setPadding(px(16), px(16), px(16), px(24));
        return col;
    }

    /**
     * Fila de apartado: título y subtítulo; toda la fila es el botón.
     */
    private void fila(android.widget.LinearLayout col, String t, String s, Runnable onClick) {
        android.widget.LinearLayout box = new android.widget.LinearLayout(this);
        box.setOrientation(android.widget.LinearLayout.VERTICAL);
        box.setPadding(0, px(10), 0, px(10));
        box.addView(texto(t, 17, 0xFFF3F4F6, cond));
        box.addView(texto(s, 13, 0xFF8A9099, condFino));
        android.util.TypedValue tv = new android.util.TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true)) {
            box.setForeground(getDrawable(tv.resourceId));
        }
        box.setOnClickListener(v -> onClick.run());
        // Separador por arriba salvo en la primera fila del grupo.
        if (col.getChildCount() > 1) {
            android.view.View sep = new android.view.View(this);
            sep.setBackgroundColor(0xFF23272E);
            col.addView(sep, new android.widget.LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, px(1))));
        }
        col.addView(box);
    }

    /** Botón de texto pequeño (acción del apartado). */
    private TextView botonTexto(String t, Runnable onClick) {
        TextView boton = texto(t, 14, 0xFFFFFFFF, cond);
        boton.setPadding(px(14), px(8), px(14), px(8));
        // Fill and border use the same colour, so the border does not show.
        boton.setBackground(redondo(0xFF2A2E35, 0xFF2A2E35));
        boton.setOnClickListener(v -> onClick.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = px(8);
        boton.setLayoutParams(lp);
        return boton;
    }

    /** Título de grupo del listado de parámetros (mayúsculas, rojo). */
    private void grupo(android.widget.LinearLayout col, String titulo) {
        TextView t = texto(titulo.toUpperCase(), 12, A_ROJO, cond);
        t.setLetterSpacing(0.1f);
        t.setPadding(px(6), px(20), 0, px(8));
        col.addView(t);
    }

    /** Contenedor redondo de un bloque de ajustes. */
    private android.widget.LinearLayout bloque(android.widget.LinearLayout col) {
        android.widget.LinearLayout b = new android.widget.LinearLayout(this);
        b.setOrientation(android.widget.LinearLayout.VERTICAL);
        android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
        g.setColor(A_BLOQUE);
        g.setCornerRadius(px(16));
        b.setBackground(g);
        col.addView(b, new android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        return b;
    }

    /**
     * Línea de ajuste: icono a la izquierda, todo el ancho tocable, texto
     * de acción a la derecha (o «›»). Las filas consecutivas van separadas
     * por una línea que empieza bajo el texto. Devuelve el contenedor por
     * si se quiere añadir un interruptor.
     */
    private android.widget.LinearLayout filaA(android.widget.LinearLayout bloque, int icoDraw, String titulo,
                                              String subtitulo, String derecha, Runnable onClick) {
        // The separator starts 58 dp in: 16 dp row padding, plus the 24 dp icon, plus 18 dp text
        // padding. This lines it up under the title rather than the icon.
        if (bloque.getChildCount() > 0) {
            android.view.View sep = new android.view.View(this);
            sep.setBackgroundColor(A_RAYA);
            android.widget.LinearLayout.LayoutParams sp = new android.widget.LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1);
            sp.leftMargin = px(58);
            bloque.addView(sep, sp);
        }
        // Only the row with icon 10 and the exact title «Cerrar sesión» is painted red. «Pantalla
        // completa» also uses icon 10 but keeps the normal colours.
        boolean rojo = icoDraw == Iconos.SALIR && titulo.equals("Cerrar sesión");
        android.widget.LinearLayout fila = new android.widget.LinearLayout(this);
        fila.setGravity(android.view.Gravity.CENTER_VERTICAL);
        fila.setMinimumHeight(px(64));
        fila.setPadding(px(16), px(10), px(14), px(10));

        android.widget.ImageView ico = new android.widget.ImageView(this);
        ico.setImageDrawable(new Iconos(icoDraw, rojo ? A_ROJO : A_SUAVE, px(24)));
        fila.addView(ico, new android.widget.LinearLayout.LayoutParams(px(24), px(24)));

        android.widget.LinearLayout textos = new android.widget.LinearLayout(this);
        textos.setOrientation(android.widget.LinearLayout.VERTICAL);
        textos.setPadding(px(18), 0, px(8), 0);
        textos.addView(texto(titulo, 16, rojo ? A_ROJO : A_TINTA, cond));
        // A null or empty subtitle adds no second line; otherwise the subtitle is cut at two
        // lines.
        if (subtitulo != null && !subtitulo.isEmpty()) {
            TextView s = texto(subtitulo, 12, A_TENUE, condFino);
            s.setMaxLines(2);
            textos.addView(s);
        }
        fila.addView(textos, new android.widget.LinearLayout.LayoutParams(
                0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        // The chevron «›» is drawn at 24 sp bold; any other right-hand text is a smaller 14 sp
        // regular label.
        if (derecha != null) {
            fila.addView(texto(derecha, derecha.equals("›") ? 24 : 14, A_TENUE,
                    derecha.equals("›") ? cond : condFino));
        }
        // Without a click action the row gets neither ripple nor listener, so information rows
        // stay inert. filaInterruptorA relies on this and adds its own.
        if (onClick != null) {
            android.util.TypedValue tv = new android.util.TypedValue();
            if (getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true)) {
                fila.setForeground(getDrawable(tv.resourceId));
            }
            fila.setOnClickListener(v -> onClick.run());
        }
        bloque.addView(fila);
        return fila;
    }

    /** Línea A con un interruptor propio a la derecha. */
    private void filaInterruptorA(android.widget.LinearLayout bloque, int ico, String titulo, String sub,
                                  boolean on, AlCambiar onCambio) {
        // Built with no right-hand text and no action, so the switch becomes the last child and
        // the row's click can be set here.
        android.widget.LinearLayout fila = filaA(bloque, ico, titulo, sub, null, null);
        android.widget.Switch sw = new android.widget.Switch(this);
        // The switch is checked before the listener is attached, so setting the initial value does
        // not fire onCambio or reread the settings.
        sw.setChecked(on);
        sw.setOnCheckedChangeListener((b, v) -> {
            // Each change writes through the caller's lambda and then rereads settings. The list
            // is not rebuilt, because the switch already shows the new value.
            onCambio.cambio(v);
            med.leerAjustes();
        });
        fila.addView(sw);
        android.util.TypedValue tv = new android.util.TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true)) {
            fila.setForeground(getDrawable(tv.resourceId));
        }
        // Tapping anywhere on the row toggles the switch, which in turn fires the listener above.
        fila.setOnClickListener(v -> sw.toggle());
    }

    /** Callback mínimo (un valor) para los interruptores de ajustes. */
    public interface AlCambiar { void cambio(boolean v); }

    /** Fila del menú lateral: icono + etiqueta; la activa, con acento.
     *  Toda la fila toca. */
    private android.view.View filaMenu(int icono, String texto, boolean activa, Runnable onClick) {
        android.widget.LinearLayout fila = new android.widget.LinearLayout(this);
        fila.setGravity(android.view.Gravity.CENTER_VERTICAL);
        fila.setMinimumHeight(px(50));
        fila.setPadding(px(12), 0, px(12), 0);
        // Only the active entry gets a translucent red rounded background; inactive entries have
        // just the ripple.
        if (activa) {
            android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
            g.setColor(0x33F32D21);
            g.setCornerRadius(px(12));
            fila.setBackground(g);
        }
        android.util.TypedValue tv = new android.util.TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true)) {
            fila.setForeground(getDrawable(tv.resourceId));
        }
        android.widget.ImageView ico = new android.widget.ImageView(this);
        ico.setImageResource(icono);
        ico.setColorFilter(activa ? 0xFFEF3226 : A_TENUE);
        fila.addView(ico, new android.widget.LinearLayout.LayoutParams(px(24), px(24)));
        TextView t = texto(texto, 16, activa ? A_TINTA : 0xFFD5DAE0, activa ? cond : condFino);
        t.setPadding(px(16), 0, 0, 0);
        fila.addView(t);
        fila.setOnClickListener(v -> onClick.run());
        android.widget.LinearLayout.LayoutParams fp = new android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        fp.setMargins(0, px(2), 0, px(2));
        fila.setLayoutParams(fp);
        return fila;
    }

    /**
     * Menú lateral desde la derecha, alto y estrecho. Se cierra tocando
     * fuera o al elegir.
     */
    private void menuLateral() {
        // A plain Dialog styled as a side panel. Each entry dismisses it before acting, so the
        // panel does not stay over the next screen.
        android.app.Dialog dlg = new android.app.Dialog(this);
        dlg.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        android.widget.LinearLayout col = new android.widget.LinearLayout(this);
        col.setOrientation(android.widget.LinearLayout.VERTICAL);
        col.setBackgroundColor(0xFF1A1E24);
        col.setPadding(px(14), px(22), px(14), px(16));
        android.widget.ImageView logo = new android.widget.ImageView(this);
        logo.setImageResource(R.drawable.logo_cm);
        logo.setAdjustViewBounds(true);
        android.widget.LinearLayout.LayoutParams logoLp =
                new android.widget.LinearLayout.LayoutParams(px(120), android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        logoLp.setMargins(px(10), 0, 0, px(10));
        col.addView(logo, logoLp);
        // Cuenta, equipo y tramo cargado.
        org.json.JSONObject miEquipo = Cuenta.equipo(this);
        TextView nombre = texto(Cuenta.nombre(this), 16, A_TINTA, cond);
        nombre.setPadding(px(10), px(4), px(10), 0);
        col.addView(nombre);
        // med can be null after a version block, hence the check before reading the loaded stage.
        Tramo tramo = med == null ? null : med.motor.tramo;
        // The subtitle is «team · stage» when the team object has a non-empty name, otherwise only
        // the stage name or «Sin tramo».
        TextView sub = texto((miEquipo != null && !miEquipo.optString("nombre").isEmpty()
                ? miEquipo.optString("nombre") + " · " : "") + (tramo != null ? tramo.nombre : "Sin tramo"), 13, A_TENUE, condFino);
        sub.setPadding(px(10), px(2), px(10), px(12));
        col.addView(sub);
        col.addView(raya());

        col.addView(hueco(8));
        col.addView(filaMenu(R.drawable.tab_inicio, "Inicio",
                pestana == 0, () -> { dlg.dismiss(); mostrar(0); }));
        col.addView(filaMenu(R.drawable.tab_panel, "Medición (sin tramo)",
                false, () -> { dlg.dismiss(); abrirMedicion(); }));
        col.addView(filaMenu(R.drawable.tab_tramos, "Tramos y medias",
                false, () -> { dlg.dismiss(); startActivity(new Intent(MainActivity.this, TramosActivity.class)); }));
        col.addView(filaMenu(R.drawable.tab_documentos, "Documentos",
                pestana == 2, () -> { dlg.dismiss(); mostrar(2); }));
        col.addView(filaMenu(R.drawable.tab_config, "Parámetros",
                pestana == 3, () -> { dlg.dismiss(); mostrar(3); }));
        col.addView(hueco(8));
        col.addView(raya());

        col.addView(hueco(8));
        col.addView(filaMenu(R.drawable.tab_panel, "Abrir pantalla de control",
                false, () -> { dlg.dismiss(); abrirTramo(); }));
        col.addView(filaMenu(R.drawable.tab_actualizar, "Buscar actualizaciones",
                false, () -> { dlg.dismiss(); buscarActualizacion(); }));
        col.addView(filaMenu(R.drawable.tab_config, "Mi cuenta",
                false, () -> { dlg.dismiss(); startActivity(new Intent(MainActivity.this, MiCuentaActivity.class)); }));
        col.addView(filaMenu(R.drawable.tab_lista, "Vincular con CM Manager",
                false, () -> { dlg.dismiss(); Vincular.abrir(MainActivity.this); }));
        col.addView(filaMenu(R.drawable.tab_salir, "Salir de la cuenta",
                false, () -> { dlg.dismiss(); salirCuenta(); }));
        // Versión abajo del todo.
        col.addView(new android.view.View(this), new android.widget.LinearLayout.LayoutParams(1, 0, 1f));
        TextView pie = texto("CM Regularidad 1.0.5", 12, 0xFF7C8590, condFino);
        pie.setPadding(px(10), 0, 0, 0);
        col.addView(pie);

        android.widget.ScrollView scroll = new android.widget.ScrollView(this);
        // fillViewport lets the weighted spacer expand. Without it the column would wrap its
        // content and the footer would sit right under the last entry.
        scroll.setFillViewport(true);
        scroll.addView(col);
        dlg.setContentView(scroll);

        android.view.Window w = dlg.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0xFF1A1E24));
            w.setGravity(android.view.Gravity.TOP | android.view.Gravity.END);
            // The width is the smaller of 320 dp and 82 % of the screen. For example, at density 3
            // on a 1080 px screen that is 960 against 885.6, giving 885 px.
            w.setLayout(Math.min(px(320), (int) (getResources().getDisplayMetrics().widthPixels * 0.82f)),
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT);
            w.setDimAmount(0.55f);
            w.getAttributes().windowAnimations = android.R.style.Animation_Translucent;
        }
        dlg.show();
    }

    /**
     * Documentos del rally: la lista de apartados o, con uno abierto, sus
     * documentos. Con «+» se suben fotos o PDF y la app los lee.
     */
    private android.view.View documentos() {
        android.widget.FrameLayout root = new android.widget.FrameLayout(this);
        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        android.widget.LinearLayout col = columna();
        // Inferior holgado: el botón "+" queda encima de la lista.
        col.setPadding(px(16), px(16), px(16), px(96));
        sv.addView(col);
        root.addView(sv);

        // Progreso de la lectura en curso.
        docProgreso = texto("", 14, 0xFFF5C518, cond);
        docProgreso.setPadding(0, 0, 0, px(6));

        if (docVer < 0) {
            // Lista de apartados.
            col.addView(texto("Documentos", 22, 0xFFF3F4F6, cond));
            TextView intro = texto("Toca un apartado para ver sus documentos. Con «+» subes más "
                    + "(foto, galería o PDF): la app los lee y crea el rally con sus tramos.",
                    14, 0xFF8A9099, condFino);
            intro.setPadding(0, 0, 0, px(10));
            col.addView(intro);
            col.addView(docProgreso);
            android.widget.LinearLayout grupo = tarjeta(col, "DEL RALLY");
            for (int i = 0; i < DOCS.length; i++) {
                // The count uses the same page list as the section view, including the single-URI
                // fallback.
                int n = paginas(i).size();
                String sub = n == 0 ? DOCS_SUB[i]
                        : (n + (n == 1 ? " documento" : " documentos") + " · toca para verlos");
                final int apartado = i;
                // Opening a section is a full rebuild of tab 2 with docVer set.
                fila(grupo, DOCS[i], sub, () -> { docVer = apartado; mostrar(2); });
            }
        } else {
            // Un apartado abierto: sus documentos.
            TextView atras = texto("‹ Documentos", 15, 0xFFF19A93, cond);
            atras.setPadding(0, 0, 0, px(6));
            // Going back to the list is also a rebuild, with docVer reset to -1.
            atras.setOnClickListener(v -> { docVer = -1; mostrar(2); });
            col.addView(atras);
            col.addView(texto(DOCS[docVer], 22, 0xFFF3F4F6, cond));
            col.addView(docProgreso);
            List<Uri> fotos = paginas(docVer);
            TextView notaLectura;
            if (fotos.isEmpty()) {
                notaLectura = texto("Aún no hay documentos aquí. Pulsa «+» para hacer una foto, "
                        + "elegir de la galería o un PDF.", 14, 0xFF8A9099, condFino);
                notaLectura.setPadding(0, px(16), 0, 0);
            } else {
                // Texto que la app ha leído de los documentos.
                android.widget.LinearLayout btnsUtil = new android.widget.LinearLayout(this);
                btnsUtil.setPadding(0, px(6), 0, px(6));
                btnsUtil.addView(botonTexto("Ver lo que ha leído", () -> verLeido(docVer)));
                col.addView(btnsUtil);
                notaLectura = texto("Toca un documento para abrirlo · desliza a la derecha para borrarlo",
                        12, 0xFF8A9099, condFino);
                notaLectura.setPadding(0, 0, 0, px(4));
            }
            col.addView(notaLectura);
            // Titles are read once per rebuild. The reader fills them in, and leerDocumento's
            // callback rebuilds the tab so new titles appear.
            org.json.JSONObject titulosGuardados = titulos();
            for (int i = 0; i < fotos.size(); i++) {
                final Uri foto = fotos.get(i);
                // Miniatura + nombre; toca → lo abre. Detrás, el botón
                // «Borrar» rojo que se ve al deslizar a la derecha.
                android.widget.LinearLayout file = new android.widget.LinearLayout(this);
                file.setGravity(android.view.Gravity.CENTER_VERTICAL);
                file.setPadding(px(10), px(10), px(12), px(10));
                file.setBackground(redondo(0xFF171A1F, 0xFF23272E));
                android.widget.ImageView miniatura = new android.widget.ImageView(this);
                miniatura.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
                // Null for PDFs, non-images or unreadable URIs; those rows show the documents icon
                // instead.
                Bitmap mini = miniatura(foto);
                if (mini != null) {
                    miniatura.setImageBitmap(mini);
                } else {
                    // PDF u otro no decodificable: icono.
                    miniatura.setImageResource(R.drawable.tab_documentos);
                    miniatura.setColorFilter(0xFF8A9099);
                }
                file.addView(miniatura, new android.widget.LinearLayout.LayoutParams(px(56), px(56)));
                android.widget.LinearLayout textos = new android.widget.LinearLayout(this);
                textos.setOrientation(android.widget.LinearLayout.VERTICAL);
                textos.setPadding(px(14), 0, 0, 0);
                // Sin título leído todavía: «Documento N» mientras la app lee.
                String nombre = titulosGuardados.optString(foto.toString(), "");
                textos.addView(texto(nombre.isEmpty() ? "Documento " + (i + 1) : nombre, 16, 0xFFF3F4F6, cond));
                // An empty title means the page is not read yet, so the second line says
                // «Leyendo…» in yellow. Once titled, it shows the page's position in grey.
                textos.addView(texto((nombre.isEmpty() ? "Leyendo…" : "Documento " + (i + 1))
                                + " · toca para abrirlo",
                        12, nombre.isEmpty() ? 0xFFF5C518 : 0xFF8A9099, condFino));
                file.addView(textos, new android.widget.LinearLayout.LayoutParams(
                        0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                // The red frame holds the delete label underneath and the row on top. Sliding the
                // row right uncovers the label, and clipToOutline keeps it inside the rounded
                // shape.
                android.widget.FrameLayout conBorrar = new android.widget.FrameLayout(this);
                conBorrar.setBackground(redondo(0xFFB91C1C, 0xFFB91C1C));
                conBorrar.setClipToOutline(true);
                TextView btnBorrar = texto("  Borrar", 15, 0xFFFFFFFF, cond);
                android.graphics.drawable.Drawable icoTrash = new Iconos(Iconos.PAPELERA, 0xFFFFFFFF, px(22));
                icoTrash.setBounds(0, 0, px(22), px(22));
                btnBorrar.setCompoundDrawables(icoTrash, null, null, null);
                btnBorrar.setGravity(android.view.Gravity.CENTER_VERTICAL);
                btnBorrar.setPadding(px(18), 0, 0, 0);
                conBorrar.addView(btnBorrar, new android.widget.FrameLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
                conBorrar.addView(file, new android.widget.FrameLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
                // Each lambda captures its own URI, index and title, so deferred callbacks act on
                // the row they were built for.
                Runnable abrir = () -> abrirDocumento(foto.toString());
                final int iFinal = i;
                // Cancelling, pressing back or answering «No» animates the row back to 0. Only
                // «Borrar» removes the page, through Duplicados, and then rebuilds the tab.
                deslizarParaBorrar(file, abrir, () -> {
                    // Confirmación; si no, la fila vuelve a su sitio.
                    new AlertDialog.Builder(this)
                            .setTitle("¿Borrar «"
                                    + (nombre.isEmpty() ? "Página " + (iFinal + 1) : nombre) + "»?")
                            .setMessage("Se quita de la lista de documentos. El rally y los "
                                    + "tramos que ya creó se quedan.")
                            .setOnCancelListener(d ->
                                    file.animate().translationX(0).setDuration(180).start())
                            .setNegativeButton("No", (d, w) ->
                                    file.animate().translationX(0).setDuration(180).start())
                            .setPositiveButton("Borrar", (d, w) -> {
                                Duplicados.quitar(this, foto);
                                mostrar(2);
                            })
                            .show();
                });
                android.widget.LinearLayout.LayoutParams conBorrarLp =
                        new android.widget.LinearLayout.LayoutParams(
                                android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                conBorrarLp.topMargin = px(8);
                col.addView(conBorrar, conBorrarLp);
            }
        }
        // «+» flotante. En la lista pregunta el apartado; dentro de uno,
        // sube a ese mismo.
        TextView plus = new TextView(this);
        plus.setText("+");
        plus.setTextSize(30);
        plus.setTextColor(0xFFFFFFFF);
        plus.setGravity(android.view.Gravity.CENTER);
        android.graphics.drawable.GradientDrawable fondoPlus = new android.graphics.drawable.GradientDrawable();
        fondoPlus.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        fondoPlus.setColor(0xFFEF3226);
        plus.setBackground(fondoPlus);
        plus.setElevation(px(6));
        plus.setContentDescription("Subir documentos");
        plus.setOnClickListener(v -> {
            // Inside a section it uploads there directly; from the list it first asks which
            // section.
            if (docVer >= 0) {
                subir(docVer);
            } else {
                // Desde la lista: elige el apartado y sube directo.
                new AlertDialog.Builder(this)
                        .setTitle("¿Qué documento subes?")
                        .setItems(DOCS, (d, which) -> {
                            // docVer is set and the tab rebuilt before the upload dialog, so the
                            // user is already in that section's view when the result comes back.
                            docVer = which;
                            mostrar(2);
                            subir(which);
                        })
                        .show();
            }
        });
        android.widget.FrameLayout.LayoutParams flp = new android.widget.FrameLayout.LayoutParams(px(60), px(60),
                android.view.Gravity.BOTTOM | android.view.Gravity.END);
        flp.setMargins(0, 0, px(20), px(20));
        root.addView(plus, flp);
        return root;
    }

    /**
     * Deslizar la fila a la derecha la aparta y deja ver el botón de
     * borrar; pasado el 40 % del ancho pide borrar. Un toque sin mover
     * abre el documento; un movimiento vertical se deja al scroll.
     */
    private void deslizarParaBorrar(View fila, Runnable alTocar, Runnable alBorrar) {
        // System touch slop: movement below it on both axes still counts as a tap.
        int umbral = ViewConfiguration.get(this).getScaledTouchSlop();
        // One-element arrays, because the lambda can capture only effectively final locals but
        // needs state that changes across events.
        float[] inicioX = {0f};
        float[] inicioY = {0f};
        boolean[] deslizando = {false};
        boolean[] desplazando = {false};
        fila.setOnTouchListener((v, ev) -> {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    inicioX[0] = ev.getRawX();
                    inicioY[0] = ev.getRawY();
                    deslizando[0] = false;
                    desplazando[0] = false;
                    v.setPressed(true);
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    float dx = ev.getRawX() - inicioX[0];
                    float dy = ev.getRawY() - inicioY[0];
                    // The gesture is classified once, on the first move past the slop. A
                    // rightward, mostly horizontal move becomes a slide; anything else (left,
                    // vertical or steeply diagonal) becomes scrolling. The choice holds until the
                    // finger lifts.
                    if (!deslizando[0] && !desplazando[0]) {
                        if (Math.abs(dx) > umbral || Math.abs(dy) > umbral) {
                            if (dx > umbral && Math.abs(dx) > Math.abs(dy)) {
                                deslizando[0] = true;
                                // Stops the ScrollView from taking the gesture once the slide has
                                // been claimed.
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                            } else {
                                desplazando[0] = true;
                            }
                        }
                    }
                    if (deslizando[0]) {
                        // Translation is clamped at 0, so the row can only move right of its
                        // resting place.
                        v.setTranslationX(Math.max(0f, dx));
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP:
                    v.setPressed(false);
                    if (deslizando[0]) {
                        // The threshold is 40 % of the row width. On a 1000 px row, a release at
                        // 450 px parks the row at 450 px (45 %) and asks for confirmation, while a
                        // release at 300 px slides it back.
                        if (v.getTranslationX() > v.getWidth() * 0.4f) {
                            v.animate().translationX(v.getWidth() * 0.45f).setDuration(120).start();
                            alBorrar.run();
                        } else {
                            v.animate().translationX(0).setDuration(180).start();
                        }
                    } else if (!desplazando[0]) {
                        alTocar.run();
                    }
                    return true;
                // On cancel, for example when a parent takes over the gesture, the row returns to
                // rest without acting.
                case MotionEvent.ACTION_CANCEL:
                    v.setPressed(false);
                    v.animate().translationX(0).setDuration(180).start();
                    return true;
                // Returning true for the handled actions keeps the event stream coming to this
                // listener. That is why the tap is run here rather than through a click listener.
                default:
                    return false;
            }
        });
    }

    /**
     * Dialogo del «+»: cámara, galería o archivo. El resultado vuelve a
     * onActivityResult.
     */
    private void subir(int apartado) {
        new AlertDialog.Builder(this)
                .setTitle("Subir a «" + DOCS[apartado] + "»")
                .setItems(new String[]{"Hacer foto", "Elegir de la galería (una o varias)",
                        "Elegir archivo (PDF)"}, (d, which) -> {
                    if (which == 0) {
                        hacerFoto(apartado);
                    } else if (which == 1) {
                        elegirGaleria(apartado);
                    } else {
                        elegirDocumento(apartado);
                    }
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private void hacerFoto(int apartado) {
        docEligiendo = apartado;
        // The name combines the section and the current time, so consecutive photos do not
        // overwrite each other. It is kept in fotoPendiente for onActivityResult.
        String archivo = fotoPendiente = "doc_" + apartado + "_" + System.currentTimeMillis() + ".jpg";
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri = ApkProvider.uriFoto(this, archivo);
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // ClipData carrying the output URI makes the read and write grant flags apply to that URI.
        intent.setClipData(ClipData.newRawUri("foto", uri));
        try {
            // Request code 8 marks camera results; both pickers use 7.
            startActivityForResult(intent, 8);
        } catch (Exception e) {
            Dialogos.aviso(this, "Este móvil no tiene cámara disponible.");
        }
    }

    private void elegirGaleria(int apartado) {
        // docEligiendo tells onActivityResult which section the result belongs to, since the
        // result does not carry it.
        docEligiendo = apartado;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            startActivityForResult(intent, 7);
        } catch (Exception e) {
            Dialogos.aviso(this, "No se puede abrir la galería en este móvil.");
        }
    }

    private void elegirDocumento(int apartado) {
        docEligiendo = apartado;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // A broad type with an EXTRA_MIME_TYPES filter, so the picker offers PDFs and images
        // together.
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/pdf", "image/*"});
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            startActivityForResult(intent, 7);
        } catch (Exception e) {
            Dialogos.aviso(this, "No se puede elegir archivos en este móvil.");
        }
    }

    /** Páginas guardadas de un apartado (con la antigua de una sola página
     *  como respaldo). */
    private List<Uri> paginas(int apartado) {
        List<Uri> lista = new ArrayList<>();
        try {
            // Stored as a JSON array of URI strings. A corrupt value stops parsing, keeping
            // whatever entries were read before the error.
            JSONArray arr = new JSONArray(med.prefs.getString("doc_" + apartado + "_paginas", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                lista.add(Uri.parse(arr.getString(i)));
            }
        } catch (Exception ignorar) {
        }
        String una = med.prefs.getString("doc_" + apartado, "");
        // The single-URI key doc_N is a fallback, used only when the array gives nothing.
        if (lista.isEmpty() && !una.isEmpty()) {
            lista.add(Uri.parse(una));
        }
        return lista;
    }

    /** Guarda las páginas sin repetidas (la lista queda también sin ellas). */
    private void guardarPaginas(int apartado, List<Uri> lista, String nombre) {
        // Synchronised on Duplicados.class, so other code locking the same class does not
        // interleave with this write.
        synchronized (Duplicados.class) {
            JSONArray arr = new JSONArray();
            // LinkedHashSet drops repeats but keeps first-seen order: [a, b, a] becomes [a, b].
            // The caller's list is rewritten with that result.
            Set<String> unicas = new LinkedHashSet<>();
            for (Uri uri : lista) {
                unicas.add(uri.toString());
            }
            lista.clear();
            for (String direccion : unicas) {
                arr.put(direccion);
                lista.add(Uri.parse(direccion));
            }
            // doc_N is kept equal to the first page, or empty when there are none, so the fallback
            // in paginas agrees with the array.
            med.prefs.edit().putString("doc_" + apartado + "_paginas", arr.toString())
                    .putString("doc_" + apartado, lista.isEmpty() ? "" : lista.get(0).toString()).apply();
        }
    }

    /** Títulos leídos de cada documento, por su dirección. */
    private JSONObject titulos() {
        try {
            // Maps each page's URI string to the title the reader found. Data that cannot be
            // parsed yields an empty map, which makes every page look unread.
            return new JSONObject(med.prefs.getString("doc_titulos", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private Bitmap miniatura(Uri uri) {
        try {
            String tipo = getContentResolver().getType(uri);
            // A known non-image type returns null at once; a null type still attempts a decode.
            if (tipo != null && !tipo.startsWith("image/")) {
                return null;
            }
            BitmapFactory.Options opciones = new BitmapFactory.Options();
            // Decodes at 1/16 of each dimension, so a 4000 × 3000 photo becomes about 250 × 187
            // pixels, enough for the 56 dp thumbnail.
            opciones.inSampleSize = 16;
            try (InputStream entrada = getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(entrada, null, opciones);
            }
        } catch (Exception e) {
            return null;
        }
    }

    private void leerDocumento(int apartado, List<Uri> lista) {
        // The default form announces the read and shows its result message.
        leerDocumento(apartado, lista, true);
    }

    private void leerDocumento(int apartado, List<Uri> lista, boolean avisar) {
        if (lista.isEmpty()) {
            return;
        }
        // Con una lectura en marcha, se encola (sin repetir páginas).
        if (LectorDocumentos.ocupado()) {
            List<Uri> cola = colaLectura.get(apartado);
            if (cola == null) {
                cola = new ArrayList<>();
                colaLectura.put(apartado, cola);
            }
            for (Uri uri : lista) {
                if (!cola.contains(uri)) {
                    cola.add(uri);
                }
            }
            return;
        }
        // Silent reads from leerPendientes skip both this notice and the result dialog below.
        if (avisar) {
            Dialogos.aviso(this, lista.size() == 1 ? "Leyendo el documento…"
                    : "Leyendo " + lista.size() + " documentos: el primero lo tienes en seguida");
        }
        // The callback receives a message and a finished flag; every call rebuilds tab 2 if it is
        // visible, so progress and new titles show.
        LectorDocumentos.leer(this, apartado, lista, (mensaje, terminado) -> {
            if (pestana == 2 && !isFinishing()) {
                mostrar(2);
            }
            if (!mensaje.isEmpty() && avisar) {
                // A dialog needs a live activity; if it is finishing or destroyed, the message
                // falls back to a Toast on the application context.
                if (!isFinishing() && !isDestroyed()) {
                    new AlertDialog.Builder(this).setTitle(DOCS[apartado]).setMessage(mensaje)
                            .setPositiveButton("Vale", null).show();
                } else {
                    Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_LONG).show();
                }
            }
            if (terminado) {
                // Sigue con lo encolado que aún esté en la lista y sin leer.
                JSONObject tits = titulos();
                // Queued sections are taken in order, and pages deleted meanwhile or already
                // titled are dropped. The first section with pages left starts a new, announced
                // read and ends this callback. If nothing is left, untitled pages are picked up
                // silently.
                while (!colaLectura.isEmpty()) {
                    Map.Entry<Integer, List<Uri>> siguiente = colaLectura.entrySet().iterator().next();
                    colaLectura.remove(siguiente.getKey());
                    List<Uri> sinLeer = new ArrayList<>();
                    for (Uri uri : siguiente.getValue()) {
                        if (paginas(siguiente.getKey()).contains(uri)
                                && tits.optString(uri.toString(), "").isEmpty()) {
                            sinLeer.add(uri);
                        }
                    }
                    if (!sinLeer.isEmpty()) {
                        leerDocumento(siguiente.getKey(), sinLeer, true);
                        return;
                    }
                }
                if (!isFinishing()) {
                    leerPendientes();
                }
            }
        });
    }

    /** Lee, sin avisar, el primer apartado con páginas aún sin título. */
    private void leerPendientes() {
        // Skips when a read is running, because that read's completion calls back here, or when
        // med was cleared.
        if (LectorDocumentos.ocupado() || med == null) {
            return;
        }
        JSONObject tits = titulos();
        // Scans sections 0 to 4 and reads only the first with untitled pages; the end of that read
        // calls this again for the next one.
        for (int i = 0; i < DOCS.length; i++) {
            List<Uri> sinLeer = new ArrayList<>();
            for (Uri uri : paginas(i)) {
                if (tits.optString(uri.toString(), "").isEmpty()) {
                    sinLeer.add(uri);
                }
            }
            if (!sinLeer.isEmpty()) {
                leerDocumento(i, sinLeer, false);
                return;
            }
        }
    }

    /** Todo lo leído de un apartado, seleccionable y para copiar. */
    private void verLeido(int apartado) {
        StringBuilder sb = new StringBuilder();
        List<Uri> lista = paginas(apartado);
        JSONObject tits = titulos();
        for (int i = 0; i < lista.size(); i++) {
            sb.append("—— ");
            // Untitled pages fall back to their position, for example «Documento 2» for the
            // second.
            sb.append(tits.optString(lista.get(i).toString(), "Documento " + (i + 1)));
            sb.append(" ——\n");
            sb.append(LectorDocumentos.texto(this, lista.get(i)));
            sb.append("\n\n");
        }
        String leido = sb.toString();
        TextView t = new TextView(this);
        t.setText(leido);
        t.setTextIsSelectable(true);
        t.setTextSize(13);
        t.setTypeface(Typeface.MONOSPACE);
        t.setPadding(px(18), px(10), px(18), px(10));
        ScrollView sv = new ScrollView(this);
        sv.addView(t);
        new AlertDialog.Builder(this)
                .setTitle("Leído de «" + DOCS[apartado] + "»")
                .setView(sv)
                .setPositiveButton("Copiar", (d, w) -> {
                    ClipboardManager portapapeles = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    if (portapapeles != null) {
                        // Copies the same text shown in the dialog. If the clipboard service is
                        // null nothing is copied, but the notice still shows.
                        portapapeles.setPrimaryClip(ClipData.newPlainText("leído", leido));
                    }
                    Dialogos.aviso(this, "Copiado: pégalo en el chat de Claude para ajustar la lectura");
                })
                .setNegativeButton("Cerrar", null)
                .show();
    }

    /** Cerrar la cuenta CM en este móvil. Los rallies y tramos locales
     *  se quedan. */
    private void salirCuenta() {
        Dialogos.confirmar(this, "¿Salir de la cuenta CM en este móvil?", () -> {
            // Only the local session is closed; the login screen replaces this one.
            Cuenta.salirLocal(this);
            startActivity(new Intent(this, EntrarActivity.class));
            finish();
        });
    }

    private void ofrecerActualizacion() {
        // The offer appears only when there is a newer version, it was not postponed, nothing is
        // being measured and this instance has not asked yet. The flag is set before the dialog
        // opens.
        if (isFinishing() || med == null || preguntadoActualizar
                || !Actualizador.hayNueva(this) || Actualizador.aplazada(this) || med.enMarcha()) return;
        preguntadoActualizar = true;
        String notas = Actualizador.notas(this);
        new android.app.AlertDialog.Builder(this)
                .setTitle("Nueva versión de CM Regularidad")
                .setMessage("Hay una versión nueva (" + Actualizador.version(this) + "; tienes la "
                        + "1.0.5" + ")."
                        + (notas.isEmpty() ? "" : "\n\n" + notas)
                        + "\n\n¿Descargarla e instalarla ahora? Se conservan los tramos y los ajustes.")
                .setPositiveButton("Actualizar", (d, w) -> Actualizador.descargar(this))
                .setNegativeButton("Ahora no", (d, w) -> Actualizador.aplazar(this))
                .show();
    }

    /** Comprobación manual: dice si hay o no hay versión nueva. */
    private void buscarActualizacion() {
        // The manual check passes true and shows a loading overlay, removed as soon as the check
        // returns, whatever the outcome.
        Carga.en(this).mostrar("Buscando actualizaciones…", "Preguntando a CM por la última versión");
        Actualizador.comprobar(this, true, () -> {
            Carga.en(this).quitar();
            if (Actualizador.hayNueva(this)) {
                new android.app.AlertDialog.Builder(this)
                        .setTitle("Nueva versión " + Actualizador.version(this))
                        .setMessage(Actualizador.notas(this).isEmpty()
                                ? "¿Descargarla e instalarla ahora?" : Actualizador.notas(this))
                        .setPositiveButton("Actualizar", (d, w) -> Actualizador.descargar(this))
                        .setNegativeButton("Ahora no", null).show();
            } else {
                // No newer version can mean either up to date or a failed check; ultimaOk
                // separates the two messages.
                Dialogos.aviso(this, Actualizador.ultimaOk
                        ? "Tienes la última versión (1.0.5)"
                        : "No se ha podido comprobar: revisa la conexión a internet y vuelve a "
                                + "intentarlo");
            }
        });
    }

    /** Calculadora de tiempo = distancia × 3,6 / media: rellenas dos
     *  datos y calcula el tercero. */
    private void calculadora() {
        android.widget.LinearLayout col = new android.widget.LinearLayout(this);
        col.setOrientation(android.widget.LinearLayout.VERTICAL);
        col.setPadding(px(20), px(8), px(20), 0);
        android.widget.EditText campoDistancia = Dialogos.campo(this, "Distancia (metros)", android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        android.widget.EditText campoMedia = Dialogos.campo(this, "Media (km/h)", android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        android.widget.EditText campoTiempo = Dialogos.campo(this, "Tiempo (seg. o m:ss)", android.text.InputType.TYPE_CLASS_TEXT);
        TextView res = new TextView(this);
        res.setTextSize(18);
        res.setTypeface(cond);
        res.setPadding(0, px(12), 0, px(4));
        TextView ayuda = new TextView(this);
        ayuda.setTextSize(13);
        ayuda.setText("Deja vacío el dato que quieras saber.\nEjemplo: 500 m a 20 km/h → 1:30,00 (90 s).");
        for (android.view.View vista : new android.view.View[]{campoDistancia, campoMedia, campoTiempo, res, ayuda}) col.addView(vista);
        Runnable calc = () -> {
            Double dist = Tramo.numero(campoDistancia.getText().toString());
            // This local Double shadows the med field inside the lambda, so the Medidor is not
            // reachable here.
            Double med = Tramo.numero(campoMedia.getText().toString());
            Double tiem = leerSegundos(campoTiempo.getText().toString());
            String out;
            // The empty field decides what is computed. Time: 500 m at 20 km/h gives 500 × 3.6 ÷
            // 20 = 90 s. Speed: 500 m in 90 s gives 20 km/h. Distance: 20 km/h for 90 s gives 500
            // m. Three filled fields, fewer than two usable values, or a zero speed or time as
            // divisor fall through to «Rellena dos datos.».
            if (dist != null && med != null && med > 0 && campoTiempo.getText().toString().trim().isEmpty()) {
                double seg = dist * 3.6 / med;
                out = "Tiempo: " + tiempoTexto(seg) + "\n" + Tramo.dec(dist, 0) + " × 3,6 ÷ "
                        + Tramo.dec(med, 2) + " = " + Tramo.dec(seg, 2) + " s";
            } else if (dist != null && tiem != null && tiem > 0 && campoMedia.getText().toString().trim().isEmpty()) {
                double kmh = dist * 3.6 / tiem;
                out = "Media: " + Tramo.dec(kmh, 2) + " km/h\n" + Tramo.dec(dist, 0)
                        + " × 3,6 ÷ " + Tramo.dec(tiem, 2) + " s";
            } else if (med != null && tiem != null && campoDistancia.getText().toString().trim().isEmpty()) {
                double metros = med * tiem / 3.6;
                out = "Distancia: " + Tramo.dec(metros, 1) + " m\n" + Tramo.dec(med, 2) + " × "
                        + Tramo.dec(tiem, 2) + " s ÷ 3,6";
            } else {
                out = "Rellena dos datos.";
            }
            res.setText(out);
        };
        android.text.TextWatcher tw = new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Recomputes after every edit in any of the three fields.
            @Override public void afterTextChanged(android.text.Editable s) { calc.run(); }
        };
        campoDistancia.addTextChangedListener(tw);
        campoMedia.addTextChangedListener(tw);
        campoTiempo.addTextChangedListener(tw);
        // Run once so the result line shows the prompt before any typing.
        calc.run();
        new AlertDialog.Builder(this)
                .setTitle("Calculadora de tiempos")
                .setView(col)
                .setPositiveButton("Cerrar", null)
                .show();
    }

    /** Segundos de un texto «s», «m:ss» o «h:mm:ss»; null si no se entiende. */
    public static Double leerSegundos(String texto) {
        String limpio = texto.trim();
        if (limpio.isEmpty()) {
            return null;
        }
        // Each colon-separated part is folded in base 60: «1:30» gives 1 × 60 + 30 = 90, and
        // «1:02:05» gives (1 × 60 + 2) × 60 + 5 = 3725. Any part that Tramo.numero rejects makes
        // the whole result null.
        String[] partes = limpio.split(":");
        double total = 0;
        for (String parte : partes) {
            Double n = Tramo.numero(parte);
            if (n == null) {
                return null;
            }
            total = total * 60 + n;
        }
        return total;
    }

    /** Tiempo como «m:ss,cc» (o «h:mm:ss,cc» con horas). */
    public static String tiempoTexto(double segundos) {
        // Rounding to hundredths first avoids a 60 in the seconds: 89.996 s becomes 9000 and
        // prints «1:30,00». With hours, 3725.5 s gives 372550, that is 1 h, 2 min, 5 s and 50
        // hundredths, printed «1:02:05,50».
        long centesimas = Math.round(segundos * 100);
        long horas = centesimas / 360000;
        long minutos = centesimas / 6000 % 60;
        long segs = centesimas / 100 % 60;
        long cent = centesimas % 100;
        // Locale.ROOT keeps ASCII digits whatever the device language; the comma is literal.
        String resto = String.format(Locale.ROOT, "%02d,%02d", segs, cent);
        String inicio = horas > 0
                ? horas + ":" + String.format(Locale.ROOT, "%02d", minutos)
                : String.valueOf(minutos);
        return inicio + ":" + resto;
    }

    /** Elegir adaptador OBD de los emparejados; el elegido se guarda y
     *  el motor lo conecta. */
    private void elegirObd() {
        // From API 31 Bluetooth needs a runtime permission. The request uses code 2, and
        // onRequestPermissionsResult reopens this chooser if the first permission is granted.
        if (android.os.Build.VERSION.SDK_INT >= 31
                && checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.BLUETOOTH_CONNECT,
                    android.Manifest.permission.BLUETOOTH_SCAN}, 2);
            Dialogos.aviso(this, "Da permiso de Bluetooth y vuelve a tocar «Adaptador OBD»");
            return;
        }
        List<String> nombres = new ArrayList<>();
        List<android.bluetooth.BluetoothDevice> disps = new ArrayList<>();
        // Any exception while listing paired devices leaves the device list short or empty, but
        // the WiFi and «Ninguno» entries are still offered.
        try {
            android.bluetooth.BluetoothAdapter bt = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
            if (bt != null) {
                for (android.bluetooth.BluetoothDevice d : bt.getBondedDevices()) {
                    disps.add(d);
                    String n = d.getName() == null ? d.getAddress() : d.getName();
                    // Low-energy devices are marked so they can be told apart from classic ones
                    // with the same name.
                    nombres.add(n + (d.getType() == android.bluetooth.BluetoothDevice.DEVICE_TYPE_LE ? " · BLE" : ""));
                }
            }
        } catch (Exception ignorar) {
        }
        nombres.add("Lector OBD WiFi…");
        nombres.add("Ninguno");
        new AlertDialog.Builder(this)
                .setTitle("Adaptador OBD (emparejado en Ajustes › Bluetooth)")
                .setItems(nombres.toArray(new String[0]), (d, w) -> {
                    // Positions follow the list built above: the paired devices first, then WiFi
                    // at index disps.size(), then «Ninguno». With two paired devices, 0 and 1 pick
                    // them, 2 is WiFi and 3 removes the adapter.
                    if (w < disps.size()) {
                        android.bluetooth.BluetoothDevice sel = disps.get(w);
                        Obd.elegir(med.prefs, sel.getAddress(),
                                sel.getName() == null ? sel.getAddress() : sel.getName(),
                                sel.getType() == android.bluetooth.BluetoothDevice.DEVICE_TYPE_LE);
                    } else if (w == disps.size()) {
                        // Lector OBD por WiFi: dirección IP:puerto.
                        android.widget.EditText campo = Dialogos.campo(this,
                                "192.168.0.10:35000", android.text.InputType.TYPE_CLASS_TEXT);
                        campo.setText("192.168.0.10:35000");
                        Dialogos.conCampo(this, "Lector OBD WiFi",
                                "Conecta el móvil a la red WiFi del lector y escribe su dirección.",
                                campo, () -> {
                                    // The text after the first colon is the port. A missing or
                                    // non-numeric port falls back to 35000, so «host» and
                                    // «host:abc» both use 35000, while «host:35001» uses 35001.
                                    String[] p = campo.getText().toString().trim().split(":");
                                    int puerto;
                                    try { puerto = p.length > 1 ? Integer.parseInt(p[1].trim()) : 35000; }
                                    catch (Exception e) { puerto = 35000; }
                                    Obd.wifi(med.prefs, p[0].trim(), puerto);
                                    // Any running connection is stopped before starting with the
                                    // new settings, then the list is reread and rebuilt. The WiFi
                                    // branch does this in its own callback and returns, so the
                                    // shared lines below run only for the other choices.
                                    if (med.obd != null) med.obd.parar();
                                    med.empezarObd();
                                    recargarParametros();
                                });
                        return;
                    } else {
                        Obd.quitar(med.prefs);
                    }
                    if (med.obd != null) med.obd.parar();
                    med.empezarObd();
                    recargarParametros();
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private void elegirMargen() {
        String[] etiquetas = {"±0,2 s", "±0,3 s", "±0,5 s", "±1,0 s", "±2,0 s"};
        new android.app.AlertDialog.Builder(this)
                .setTitle("En verde si la diferencia es menor de…")
                .setItems(etiquetas, (dlg, which) -> {
                    // Labels and values are parallel arrays: choosing «±1,0 s» (index 3) stores
                    // 1.0.
                    float[] margenes = {0.2f, 0.3f, 0.5f, 1f, 2f};
                    med.prefs.edit().putFloat("margen", margenes[which]).apply();
                    recargarParametros();
                }).show();
    }

    private void elegirPlazo() {
        // The chosen index maps to 15, 30 or 60 s, stored under plazo.
        int[] plazos = {15, 30, 60};
        String[] etiquetas = {"En 15 s", "En 30 s", "En 60 s"};
        new android.app.AlertDialog.Builder(this)
                .setTitle("Recuperar el cero…")
                .setItems(etiquetas, (dlg, which) -> {
                    med.prefs.edit().putInt("plazo", plazos[which]).apply();
                    recargarParametros();
                }).show();
    }

    /** Antelación del aviso de cambio de media. */
    private void elegirAviso() {
        String[] etiquetas = {"No avisar antes", "50 m antes", "100 m antes", "200 m antes", "300 m antes", "500 m antes"};
        new AlertDialog.Builder(this)
                .setTitle("Avisar del cambio de media")
                .setItems(etiquetas, (dlg, which) -> {
                    // Index 0 stores 0 m, which the settings list shows as «Solo al llegar».
                    int[] metros = {0, 50, 100, 200, 300, 500};
                    med.prefs.edit().putInt("avisoM", metros[which]).apply();
                    recargarParametros();
                }).show();
    }

    private void pasoTabla() {
        String[] etiquetas = {"Cada 50 m", "Cada 100 m", "Cada 200 m", "Cada 250 m", "Cada 500 m", "Cada km"};
        new AlertDialog.Builder(this)
                .setTitle("Tablas de tiempos de paso")
                .setItems(etiquetas, (dlg, which) -> {
                    // «Cada km» (index 5) stores 1000.
                    int[] pasos = {50, 100, 200, 250, 500, 1000};
                    med.prefs.edit().putInt("tablaPaso", pasos[which]).apply();
                    recargarParametros();
                }).show();
    }

    private void queVer() {
        String[] nombres = {"Barra de luces", "Centésimas cerca del cero", "Parcial",
                "Km que quedan (en el total)", "Aviso para deshacer una corrección"};
        String[] claves = {"verLuces", "verCentesimas", "verParcial", "verQuedan", "avisoDeshacer"};
        // Dialog toggles change only this array, and the keys are in the same order as the labels.
        // Preferences are written on «Guardar», so cancelling leaves the settings untouched.
        boolean[] marca = {med.verLuces, med.verCentesimas, med.verParcial, med.verQuedan, med.avisoDeshacer};
        new AlertDialog.Builder(this)
                .setTitle("Qué ver en pantalla")
                .setMultiChoiceItems(nombres, marca, (d, which, on) -> marca[which] = on)
                .setPositiveButton("Guardar", (dlg, w) -> {
                    android.content.SharedPreferences.Editor ed = med.prefs.edit();
                    for (int i = 0; i < claves.length; i++) {
                        ed.putBoolean(claves[i], marca[i]);
                    }
                    ed.apply();
                    recargarParametros();
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /** Resumen de lo que se ve en la pantalla de control. */
    private String resumenVer() {
        // Joins the enabled items in a fixed order: with lights and partial on it gives «barra de
        // luces, parcial». With nothing enabled it gives «Solo lo básico».
        List<String> partes = new ArrayList<>();
        if (med.verLuces) {
            partes.add("barra de luces");
        }
        if (med.verCentesimas) {
            partes.add("centésimas");
        }
        if (med.verParcial) {
            partes.add("parcial");
        }
        if (med.verQuedan) {
            partes.add("km que quedan");
        }
        if (med.avisoDeshacer) {
            partes.add("aviso para deshacer");
        }
        return partes.isEmpty() ? "Solo lo básico" : String.join(", ", partes);
    }

    private void vozYPitidos() {
        String[] nombres = {"Decir los cambios de media",
                "Decir la diferencia cada " + med.vozDifS + " s", "Pitidos en la salida"};
        boolean[] marca = {med.vozMedias, med.vozDif, med.pitidos};
        new AlertDialog.Builder(this)
                .setTitle("Voz y pitidos")
                .setMultiChoiceItems(nombres, marca, (d, which, on) -> marca[which] = on)
                .setPositiveButton("Guardar", (d, w) -> {
                    med.prefs.edit()
                            .putBoolean("vozMedias", marca[0])
                            .putBoolean("vozDif", marca[1])
                            .putBoolean("pitidos", marca[2])
                            .apply();
                    recargarParametros();
                    // Spoken only when a voice option ended up on, as an audible confirmation.
                    if (marca[0] || marca[1]) med.hablar("Voz activada");
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /** Listado de parámetros de la app, por grupos. */
    private android.view.View parametros() {
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(A_FONDO);
        LinearLayout col = columna();
        sv.addView(col);
        col.addView(texto("Parámetros", 22, A_TINTA, cond));
        col.addView(texto("Ajustes de la app. Valen para todos los tramos.", 13, A_TENUE, condFino));

        grupo(col, "Medición");
        // The systems card goes first. Its cells start empty, and the refrescar call at the end of
        // mostrar fills them.
        tarjetaSistemas(col);
        LinearLayout medicion = bloque(col);
        filaA(medicion, Iconos.GRADOS, "Calibrar",
                "Calibración " + Tramo.dec(med.motor.calib, 4) + " · recorriendo, con dos lecturas o a mano",
                "›", () -> startActivity(new Intent(this, CalibrarActivity.class)));
        filaA(medicion, Iconos.COPILOTO, "Adaptador OBD",
                Obd.hayAdaptador(med.prefs) ? Obd.nombre(med.prefs) : "Ninguno · el mismo lector que CM OBD",
                "›", this::elegirObd);
        String[] fuentes = {"Automático: OBD si está conectado y, si no, GPS", "Solo GPS", "Solo OBD"};
        // fuente is clamped into 0..2 before indexing, so a stored 5 shows «Solo OBD» and -1 shows
        // the automatic text. The chooser stores the picked position directly.
        filaA(medicion, Iconos.UNION, "Medir los metros con", fuentes[Math.max(0, Math.min(2, med.fuente))], "›",
                () -> new AlertDialog.Builder(this).setTitle("Medir los metros con").setItems(fuentes, (d, w) -> {
                    med.prefs.edit().putInt("fuente", w).apply();
                    recargarParametros();
                }).show());
        filaInterruptorA(medicion, Iconos.WEB, "Ajuste automático por GPS",
                "Al pasar por una referencia grabada, el total se ajusta solo", med.autoGps,
                v -> med.prefs.edit().putBoolean("autoGps", v).apply());

        grupo(col, "Tramo");
        LinearLayout tramo = bloque(col);
        filaA(tramo, Iconos.PALABRAS, "Rally y tramos", "Elegir, crear, pegar de Excel o cargar de CM", "›",
                () -> startActivity(new Intent(this, TramosActivity.class)));
        filaA(tramo, Iconos.UNION, "Margen «en tiempo»",
                "En verde si la diferencia es menor de ±" + Tramo.dec(med.margenS, 1) + " s", "›",
                this::elegirMargen);
        filaA(tramo, Iconos.VOLANTE, "Para ir en tiempo", "Velocidad para recuperar el cero en " + med.plazoS + " s", "›",
                this::elegirPlazo);
        filaA(tramo, Iconos.GRADOS, "Calculadora de tiempos",
                "Tiempo = distancia × 3,6 ÷ media · rellena dos y sale el tercero", "›",
                this::calculadora);

        grupo(col, "Pantalla de control");
        LinearLayout pantalla = bloque(col);
        filaA(pantalla, Iconos.PALABRAS, "Qué ver en pantalla", resumenVer(), "›", this::queVer);
        // Information rows have no action, so they get no ripple or listener.
        filaA(pantalla, Iconos.PALABRAS, "Cajas de abajo", "Se cambian arrastrándolas a izquierda o derecha", null, null);
        filaA(pantalla, Iconos.SALIR, "Pantalla completa", "Dos toques en la pantalla de control la ponen y dos toques la quitan",
                null, null);

        grupo(col, "Avisos");
        LinearLayout avisos = bloque(col);
        filaA(avisos, Iconos.VOZ, "Voz y pitidos",
                (med.vozMedias ? "Medias en voz" : "Medias sin voz") + " · "
                        + (med.vozDif ? "diferencia en voz" : "diferencia sin voz") + " · "
                        + (med.pitidos ? "pitidos de salida" : "sin pitidos"), "›", this::vozYPitidos);
        filaA(avisos, Iconos.ALARMA, "Avisar cambios de media", med.avisoM == 0 ? "Solo al llegar" : med.avisoM + " m antes",
                "›", this::elegirAviso);
        filaInterruptorA(avisos, Iconos.ALARMA, "Pitido fuera de margen",
                "Pita si vas adelantado o retrasado más del margen", med.alertaSonora,
                v -> med.prefs.edit().putBoolean("alertaSonora", v).apply());
        filaInterruptorA(avisos, Iconos.ALARMA, "Fondo que parpadea", "Fuera de margen, para verlo de reojo", med.parpadeo,
                v -> med.prefs.edit().putBoolean("parpadeo", v).apply());
        filaInterruptorA(avisos, Iconos.VOZ, "Silencio", "Sin voz ni pitidos", med.silencio,
                v -> med.prefs.edit().putBoolean("silencio", v).apply());
        filaA(avisos, Iconos.ALARMA, "Alerta de velocidad (radar)",
                "Se pone en cada rally: Rally y tramos › Parámetros del rally", "›",
                () -> startActivity(new Intent(this, TramosActivity.class)));

        grupo(col, "Cuenta");
        LinearLayout cuenta = bloque(col);
        JSONObject equipo = Cuenta.equipo(this);
        filaA(cuenta, Iconos.CUENTA, Cuenta.nombre(this).isEmpty() ? "Mi cuenta" : Cuenta.nombre(this),
                (equipo != null ? "Equipo " + equipo.optString("nombre") + " · " : "")
                        + "Datos, teléfono, email, contraseña y equipo", "›",
                () -> startActivity(new Intent(this, MiCuentaActivity.class)));
        filaA(cuenta, Iconos.UNION, "Vincular con CM Manager", "Con el código o el QR que te da el jefe de equipo",
                "›", () -> Vincular.abrir(this));
        // Shown only while the account reports the device as deactivated.
        if (Cuenta.desactivado(this)) {
            filaA(cuenta, Iconos.ALARMA, "Dispositivo desactivado", Cuenta.desactivadoTexto(this), null, null);
        }

        grupo(col, "App");
        LinearLayout app = bloque(col);
        filaA(app, Iconos.ACTUALIZAR, "Buscar actualizaciones", "Versión 1.0.5", "›", this::buscarActualizacion);
        // The right-hand text is null, so this action row has no chevron.
        filaA(app, Iconos.SALIR, "Cerrar sesión", "Los rallies y tramos se quedan en el móvil", null,
                this::salirCuenta);
        return sv;
    }

    /** Tarjeta con cabecera de título pequeño en mayúsculas. */
    private LinearLayout tarjeta(LinearLayout col, String titulo) {
        LinearLayout caja = new LinearLayout(this);
        caja.setOrientation(LinearLayout.VERTICAL);
        caja.setPadding(px(16), px(12), px(16), px(12));
        caja.setBackground(redondo(0xFF171A1F, 0xFF23272E));
        LinearLayout cabecera = new LinearLayout(this);
        cabecera.setGravity(Gravity.CENTER_VERTICAL);
        TextView t = texto(titulo, 12, 0xFF8A9099, condFino);
        t.setLetterSpacing(0.12f);
        // Weight 1 on the title pushes anything appended later to the right end of the header,
        // which is where tarjetaSistemas puts its status pill.
        cabecera.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        caja.addView(cabecera);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = px(10);
        col.addView(caja, lp);
        return caja;
    }

    /** Tarjeta con el estado de GPS, OBD y hora; la rellena refrescar(). */
    private void tarjetaSistemas(LinearLayout col) {
        LinearLayout caja = tarjeta(col, "SISTEMAS DE MEDICIÓN");
        caja.setBackground(redondo(A_BLOQUE, A_BLOQUE));
        dobleTxt = texto("", 12, 0xFFF3F4F6, cond);
        dobleTxt.setLetterSpacing(0.08f);
        dobleTxt.setPadding(px(10), px(3), px(10), px(3));
        // La pastilla de doble medición va en la cabecera de la tarjeta.
        ((LinearLayout) caja.getChildAt(0)).addView(dobleTxt);
        LinearLayout celdas = new LinearLayout(this);
        celdas.setPadding(0, px(10), 0, 0);
        String[] nombres = {"GPS", "OBD", "HORA"};
        String[] funciones = {"Distancia", "Velocidad", "Oficial"};
        for (int i = 0; i < 3; i++) {
            LinearLayout celda = new LinearLayout(this);
            celda.setOrientation(LinearLayout.VERTICAL);
            celda.setGravity(Gravity.CENTER_HORIZONTAL);
            celda.setPadding(px(6), px(10), px(6), px(10));
            TextView nombre = texto(nombres[i], 18, 0xFFF3F4F6, cond);
            nombre.setLetterSpacing(0.06f);
            celda.addView(nombre);
            TextView funcion = texto(funciones[i].toUpperCase(), 10, 0xFF8A9099, condFino);
            funcion.setLetterSpacing(0.12f);
            celda.addView(funcion);
            sisEstado[i] = texto("", 14, 0xFFF3F4F6, cond);
            sisEstado[i].setPadding(0, px(6), 0, 0);
            sisEstado[i].setLetterSpacing(0.06f);
            celda.addView(sisEstado[i]);
            sisSub[i] = texto("", 11, 0xFF8A9099, condFino);
            sisSub[i].setGravity(Gravity.CENTER);
            celda.addView(sisSub[i]);
            sis[i] = celda;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            // 8 dp gaps between cells but none before the first; equal weights split the width in
            // three.
            if (i > 0) {
                lp.leftMargin = px(8);
            }
            celdas.addView(celda, lp);
        }
        caja.addView(celdas);
        medDetalle = texto("", 12, 0xFF8A9099, condFino);
        medDetalle.setPadding(0, px(8), 0, 0);
        caja.addView(medDetalle);
    }

    /**
     * Parar y poner a cero total, parcial, tiempo y registro, con
     * confirmación. Si la medición era libre, deja de serlo.
     */
    private void pararTodo() {
        Dialogos.confirmar(this, "¿Parar y poner todo a cero (total, parcial, tiempo y registro)?", () -> {
            // Free mode is switched off before zeroing.
            if (med.libre) med.ponerLibre(false);
            med.aCero();
            Dialogos.aviso(this, "Parado y todo a cero");
        });
    }

    private int px(float dp) {
        // Rounds to the nearest pixel: at density 2.75, px(48) is 132 and px(1) is 3. Below
        // density 0.5, px(1) is 0, which is why borders use Math.max(1, px(1)).
        return Math.round(dp * this.dp);
    }

    private android.view.View raya() {
        android.view.View v = new android.view.View(this);
        v.setBackgroundColor(0xFF2A3038);
        v.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1));
        return v;
    }

    private View hueco(int alto) {
        View v = new View(this);
        v.setLayoutParams(new LinearLayout.LayoutParams(1, px(alto)));
        return v;
    }

    private void recargarParametros() {
        med.leerAjustes();
        // The list is rebuilt only when it is visible, so its subtitles show the new values.
        if (pestana == 3) mostrar(3);
    }

    /** Caja redondeada (fondo + borde finos) para tarjetas y filas. */
    private android.graphics.drawable.GradientDrawable redondo(int fondo, int borde) {
        android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
        g.setColor(fondo);
        g.setCornerRadius(px(14));
        g.setStroke(Math.max(1, px(1)), borde);
        return g;
    }

    /** Cambia de pestaña: orientación, color de la barra y contenido. */
    private void mostrar(int pestana) {
        this.pestana = pestana;
        // Documentos gira con el sensor; el resto va en horizontal.
        int orientacion = pestana == 2
                ? android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                : android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        // The same orientation is not requested again; a changed request can rotate the screen.
        if (getRequestedOrientation() != orientacion) {
            setRequestedOrientation(orientacion);
        }
        for (int i = 0; i < pestanas.size(); i++) {
            TextView t = pestanas.get(i);
            // Tags are boxed Integers, so equals compares values. The Documentos and Parámetros
            // entries carry 2 and 3, and Inicio carries 0.
            int color = Integer.valueOf(pestana).equals(t.getTag()) ? 0xFFEF3226 : 0xFF7C8590;
            t.setTextColor(color);
            for (Drawable ico : t.getCompoundDrawables()) {
                if (ico != null) {
                    ico.setTint(color);
                }
            }
        }
        // The whole tab is rebuilt on each call. Fields such as docProgreso, dobleTxt and portada
        // then point to the newly built views.
        contenido.removeAllViews();
        contenido.addView(pestana == 3 ? parametros() : pestana == 2 ? documentos() : inicio());
        // Fills the new views at once instead of waiting for the next Medidor callback.
        refrescar();
    }

    /**
     * Repinta la pestaña visible con el último estado del medidor.
     */
    private void refrescar() {
        if (med == null) return;
        // Versión obligatoria llegada con la app ya abierta: pantalla de
        // aviso y fuera.
        if (med.bloqueada) {
            VersionObligatoria.pantalla(this);
            // Clearing the callback and med stops further repaints, and the null checks elsewhere
            // then skip their work.
            med.pantalla = null;
            med = null;
            return;
        }
        Motor m = med.motor;
        if (pestana == 0 && portada != null) {
            refrescarPortada(m);
        }
        // Progreso de la lectura en la pestaña de documentos.
        if (pestana == 2 && docProgreso != null) {
            String prog = LectorDocumentos.progreso;
            // The text is set only when it changed, so an unchanged progress does not reset the
            // view on every refresh.
            if (!prog.contentEquals(docProgreso.getText())) {
                docProgreso.setText(prog);
            }
            docProgreso.setVisibility(prog.isEmpty() ? android.view.View.GONE
                    : android.view.View.VISIBLE);
        }
        // Pestaña de parámetros: sistemas, doble medición y detalle.
        if (pestana == 3 && dobleTxt != null) {
            boolean gpsOk = med.gpsConSenal();
            if (!med.permisoGps()) {
                sistema(0, 0xFFEF3226, "SIN PERMISO", "Da permiso de ubicación");
            } else if (med.gpsApagado) {
                sistema(0, 0xFFEF3226, "APAGADO", "Enciende la ubicación");
            } else if (gpsOk) {
                // Green for an accuracy of 15 m or better, yellow above that: 12 m shows a green
                // «±12 m», 22 m a yellow one.
                int precCol = m.precisionM <= 15 ? 0xFF22C55E : 0xFFF5C518;
                sistema(0, precCol, "ACTIVO", "±" + Math.round(m.precisionM) + " m");
            } else {
                sistema(0, 0xFFF5C518, "BUSCANDO", "Satélites…");
            }
            boolean obdOk = med.obdConectado();
            if (obdOk) {
                sistema(1, 0xFF22C55E, "ACTIVO", Math.round(med.obd.kmh) + " km/h");
            } else if (!Obd.hayAdaptador(med.prefs)) {
                sistema(1, 0xFF2A2E35, "SIN ADAPTADOR", "Elígelo abajo");
            } else {
                sistema(1, 0xFFF5C518, "CONECTANDO", med.obd == null ? "" : med.obd.estado);
            }
            // HORA: de dónde sale la hora oficial.
            String src = m.origenHora();
            if ("OFICIAL".equals(src)) {
                sistema(2, 0xFF22C55E, "OFICIAL", "Reloj del rally");
            } else if ("GPS".equals(src)) {
                sistema(2, 0xFF22C55E, "OFICIAL", "Del GPS");
            } else if ("ROA".equals(src)) {
                sistema(2, 0xFF22C55E, "OFICIAL", "Internet (ROA)");
            } else {
                // When fuenteHora is 3 the detail says the phone clock was chosen in the rally;
                // otherwise it says an official source is still awaited.
                String det = m.fuenteHora == 3 ? "Elegido en el rally"
                        : "Esperando GPS o Internet";
                sistema(2, 0xFFF5C518, "DEL MÓVIL", det);
            }
            // Both sources give «DOBLE MEDICIÓN» in green, one gives «SOLO OBD» or «SOLO GPS» in
            // yellow, and none gives «SIN MEDICIÓN» in red.
            boolean dual = obdOk && gpsOk;
            dobleTxt.setText(dual ? "DOBLE MEDICIÓN" : obdOk ? "SOLO OBD" : gpsOk ? "SOLO GPS" : "SIN MEDICIÓN");
            int dualC = dual ? 0xFF22C55E : (obdOk || gpsOk) ? 0xFFF5C518 : 0xFFEF3226;
            dobleTxt.setBackground(redondo(dual ? 0xFF14321F : (obdOk || gpsOk ? 0xFF2A2410 : 0xFF2A1110), dualC));
            dobleTxt.setTextColor(dual ? 0xFF6EE7A0 : dualC);
            // With GPS signal the detail shows speed, calibration to four decimals and the first
            // eight characters of the formatted time; without it, a placement hint.
            medDetalle.setText(gpsOk
                    ? Math.round(m.velKmh) + " km/h · calibración " + Tramo.dec(m.calib, 4)
                    + " · hora " + Panel.hora(m.ahora()).substring(0, 8)
                    : "Para medir bien, el móvil cerca del parabrisas y con la ubicación en alta precisión.");
        }
    }

    private void refrescarPortada(Motor m) {
        // Botón de parar solo durante los estados de marcha (y al terminar).
        Motor.Estado estado = m.estado;
        // The stop action is handed to the cover only in these four states; any other state passes
        // null.
        boolean enMarcha = estado == Motor.Estado.EN_TRAMO || estado == Motor.Estado.CUENTA
                || estado == Motor.Estado.NEUTRALIZADO || estado == Motor.Estado.FIN;
        portada.parar(enMarcha ? this::pararTodo : null);
        Tramo t = m.tramo;
        // El nombre del rally solo si hay uno de verdad.
        boolean conRally = med.rally != null && !med.libre && !med.rally.sueltos();
        String nombreT = (conRally ? med.rally.nombre + " \u00b7 " : "")
                + (t == null ? "Sin tramo" : t.nombre);
        String gps = med.gpsConSenal() ? "GPS \u00b1" + Math.round(m.precisionM) + " m" : "GPS buscando";
        String hoy = "Hora " + Panel.hora(m.ahora()).substring(0, 8) + (m.horaFiable() ? "" : " (móvil)");
        switch (m.estado) {
            case EN_TRAMO:
                double dif = m.diferencia();
                String signo = "EN TRAMO · " + Panel.signoLargo(dif);
                // The seconds suffix is added only while the difference is under 59.95 s either
                // way; the negated comparison also adds it when the difference is NaN.
                if (!(Math.abs(dif) >= 59.95)) signo += " S";
                portada.poner(signo, nombreT,
                        "Total " + Tramo.km(m.distanciaAhora()) + " km · "
                                + Panel.mmss(Math.max(0, m.transcurrido())), true);
                break;
            case CUENTA:
                // The negated elapsed time is formatted and its first character dropped.
                portada.poner("SALIDA EN " + Panel.cuenta(-m.transcurrido()).substring(1),
                        nombreT, "A las " + Panel.hora(m.salidaMs).substring(0, 8), true);
                break;
            case NEUTRALIZADO:
                portada.poner("NEUTRALIZADO", nombreT,
                        "Total " + Tramo.km(m.distanciaAhora()) + " km", true);
                break;
            case FIN:
                portada.poner("TRAMO TERMINADO", nombreT, "El análisis está en la pantalla de control", false);
                break;
            default:
                portada.poner("PARADO", nombreT, gps + " · " + hoy, false);
                break;
        }
    }

    /** Celda de un sistema de medición: fondo y borde según el color del
     *  estado; el gris neutro lleva borde y texto apagados. */
    private void sistema(int i, int color, String estado, String sub) {
        int neutro = 0xFF2A2E35;
        // The neutral grey is recognised by exact value; it gets a dim border and grey status text
        // instead of its own colour.
        boolean neu = color == neutro;
        // Each of the three status colours maps to a dark tint of itself for the fill; any other
        // colour, including the neutral grey, gets the base dark background.
        int fondo = color == 0xFF22C55E ? 0xFF0F2418
                : color == 0xFFF5C518 ? 0xFF2A2410
                : color == 0xFFEF3226 ? 0xFF2A1110 : 0xFF101216;
        sis[i].setBackground(redondo(fondo, neu ? 0xFF23272E : color));
        sisEstado[i].setText(estado);
        sisEstado[i].setTextColor(neu ? 0xFF8A9099 : color);
        sisSub[i].setText(sub);
    }

    /** TextView base (fuente + color). */
    private TextView texto(String t, float sp, int color, Typeface tf) {
        TextView v = new TextView(this);
        v.setText(t);
        v.setTextSize(sp);
        v.setTextColor(color);
        v.setTypeface(tf);
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results return here with docEligiendo and fotoPendiente left unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        int apartado = docEligiendo;
        // No section recorded, or med cleared by a version block: the result is dropped.
        if (apartado < 0 || med == null) {
            return;
        }
        // Cleared so a later stray result cannot land in the same section, while docVer makes the
        // rebuilt tab open this section.
        docEligiendo = -1;
        docVer = apartado;
        if (requestCode == 8) {
            // Foto hecha: se añade y se ofrece hacer otra antes de leer.
            if (fotoPendiente != null && ApkProvider.foto(this, fotoPendiente).exists()) {
                Uri uri = ApkProvider.uriFoto(this, fotoPendiente);
                fotoPendiente = null;
                List<Uri> lista = paginas(apartado);
                lista.add(uri);
                fotosNuevas.add(uri);
                guardarPaginas(apartado, lista, DOCS[apartado]);
                mostrar(2);
                // Non-cancellable, so the batch is either extended with another shot or read.
                // «Leer ya» copies the batch and clears it before reading, so the next series
                // starts empty.
                new AlertDialog.Builder(this)
                        .setTitle(fotosNuevas.size() == 1 ? "Foto hecha" : fotosNuevas.size() + " fotos")
                        .setMessage("¿Tiene más páginas?")
                        .setPositiveButton("Hacer otra foto", (d, w) -> hacerFoto(apartado))
                        .setNegativeButton("Leer ya", (d, w) -> {
                            List<Uri> leer = new ArrayList<>(fotosNuevas);
                            fotosNuevas.clear();
                            leerDocumento(apartado, leer);
                        })
                        .setCancelable(false)
                        .show();
            }
            return;
        }
        if (requestCode == 7 && data != null) {
            List<Uri> elegidos = new ArrayList<>();
            // Multiple selections arrive as ClipData; a single pick may come only through getData.
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                    elegidos.add(data.getClipData().getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                elegidos.add(data.getData());
            }
            if (elegidos.isEmpty()) {
                return;
            }
            // Permiso de lectura que dure tras reiniciar.
            for (Uri uri : elegidos) {
                // A failed grant is ignored; the page is still saved, though it may become
                // unreadable later.
                try {
                    getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception ignorar) {
                }
            }
            List<Uri> lista = paginas(apartado);
            lista.addAll(elegidos);
            guardarPaginas(apartado, lista, DOCS[apartado]);
            mostrar(2);
            // Only the newly picked URIs are read, not the whole section.
            leerDocumento(apartado, elegidos);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dropping the callback stops the Medidor repainting this screen while it is paused;
        // onResume sets it again.
        if (med != null && med.pantalla != null) {
            med.pantalla = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permisos, int[] resultados) {
        if (med == null) {
            return;
        }
        // Only the first result is checked: fine location for code 1, BLUETOOTH_CONNECT for code
        // 2.
        boolean concedido = resultados.length > 0
                && resultados[0] == android.content.pm.PackageManager.PERMISSION_GRANTED;
        if (requestCode == 2) {
            if (concedido) {
                elegirObd();
            } else {
                Dialogos.aviso(this, "Sin permiso de Bluetooth no se puede usar el adaptador OBD.");
            }
            return;
        }
        // Any code other than 2 is the location request from onCreate.
        if (concedido) {
            med.empezarGps();
        } else {
            Dialogos.aviso(this, "Sin permiso de ubicación la app no puede medir la distancia.");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (med == null) {
            return;
        }
        // A block can come from the Medidor or from the stored version check. Either way the
        // screen is replaced and med is cleared, so nothing else in this method runs.
        if (med.bloqueada || VersionObligatoria.bloqueada(this)) {
            VersionObligatoria.pantalla(this);
            med = null;
            return;
        }
        med.comprobarVersion();
        if (Cuenta.desactivado(this) && !avisadoDesactivado) {
            avisadoDesactivado = true;
            Vincular.aviso(this, "Dispositivo desactivado", Cuenta.desactivadoTexto(this));
        }
        med.leerAjustes();
        med.recargarTramo();
        med.empezarGps();
        med.empezarObd();
        // From here the Medidor can call refrescar; onPause removes it.
        med.pantalla = this::refrescar;
        // The tab is rebuilt so settings, pages and titles changed on other screens show up.
        mostrar(pestana);
        // Tareas de una sola vez sobre los datos guardados.
        if (!med.prefs.getBoolean("juntar_rallies_1", false) && !LectorDocumentos.ocupado()) {
            LectorDocumentos.juntarRallies(this);
            med.prefs.edit().putBoolean("juntar_rallies_1", true).apply();
            // Stages are reloaded after the merge so the Medidor works on the merged data.
            med.recargarTramo();
        }
        if (!med.prefs.getBoolean("relectura_ia_2", false) && !LectorDocumentos.ocupado()) {
            LectorDocumentos.prepararRelectura(this);
            med.prefs.edit().putBoolean("relectura_ia_1", true).putBoolean("relectura_ia_2", true).apply();
        }
        // Picks up pages that still have no title, without announcing it.
        leerPendientes();
        // A downloaded update waiting to be installed takes priority; otherwise a background check
        // may end in ofrecerActualizacion.
        if (Actualizador.pendiente(this)) {
            Actualizador.instalar(this);
        } else {
            Actualizador.comprobar(this, false, this::ofrecerActualizacion);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle estado) {
        super.onSaveInstanceState(estado);
        // Saved so camera or picker results can still be matched to a section, and the open
        // section restored, after the activity is recreated.
        estado.putInt("docEligiendo", docEligiendo);
        estado.putString("fotoPendiente", fotoPendiente);
        estado.putInt("docVer", docVer);
    }

}
