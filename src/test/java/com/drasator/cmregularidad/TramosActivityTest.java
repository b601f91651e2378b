/*
 * Robolectric tests for the rally and stage list screen. They use local helpers instead of Tocar:
 * tapping by exact text, choosing dialog items by index, confirming, and sending raw touch
 * gestures for card taps, swipes and pull-to-refresh. Each test seeds storage through Almacen,
 * opens a fresh TramosActivity, acts on it, then reads the results back from Almacen. Before each
 * test the process-wide Medidor is cleared through reflection. Every helper that acts then idles
 * the main looper, so UI work has run before the asserts.
 */
package com.drasator.cmregularidad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ServidorCm;

@RunWith(RobolectricTestRunner.class)
public class TramosActivityTest {
    /**
     * Exact text of the default clock-source row; tapping it opens the chooser whose item 3 stores
     * relojFuente 3.
     */
    private static final String HORA_AUTO =
            "Automático: la más precisa entre el GPS y la hora oficial de España por Internet";
    private Context ctx;

    /** El Medidor es único por proceso y guarda la app: cada prueba tiene la suya, así que se
     *  empieza sin él (si no, leería el rally de otra prueba y preguntaría la hora fuera). */
    @Before
    public void antes() throws Exception {
        Pantalla.cm();
        ctx = RuntimeEnvironment.getApplication();
        // Sets the private static Medidor field to null through reflection, so the next use builds
        // a Medidor for this test's app.
        Field uno = Medidor.class.getDeclaredField("uno");
        uno.setAccessible(true);
        uno.set(null, null);
    }

    /** «+» → «Rally nuevo»: se guarda lo escrito, queda elegido y sale en la lista de rallies. */
    @Test
    public void rallyNuevo() {
        // Seeds only the stand-alone group, so after creating one rally the list holds two.
        guardar();
        TramosActivity a = abrir();
        tocar(a, "+");
        // In the "+" menu, item 1 creates a new rally; item 0 loads one from CM.
        elegir(1);
        List<EditText> f = vistas(a, EditText.class);
        f.get(0).setText("Rally Norte");
        // Form fields in order: name, date, maximum speed in km/h.
        f.get(1).setText("01/06/2099");
        f.get(2).setText("50");
        tocar(a, HORA_AUTO);
        elegir(3);
        tocar(a, "Guardar");
        Rally r = Almacen.rally(ctx);
        assertEquals("Rally Norte", r.nombre);
        assertEquals("01/06/2099", r.fecha);
        assertEquals(50, r.velMaxKmh, 0);
        assertEquals(3, r.relojFuente);
        assertEquals(2, Almacen.rallies(ctx).size());
        // Switches to the rally list, which must now show the new name.
        tocar(a, "Rally");
        assertTrue(Pantalla.textos(a).contains("Rally Norte"));
    }

    /** Tocar un rally lo elige; sus parámetros se guardan sobre él sin perder sus tramos. */
    @Test
    public void elegirYEditarRally() {
        // Stored order is the stand-alone group, Rally Norte, Rally Sur, so Rally Norte has index
        // 1.
        guardar(rally("Rally Norte", "TR 1"), rally("Rally Sur"));
        TramosActivity a = abrir();
        // A gesture with dx 0 is a tap, which selects the rally.
        gesto(tarjeta(a, "Rally Norte"), 0);
        assertEquals(1, Almacen.rallyActualIdx(ctx));
        tocar(a, "Parámetros");
        List<EditText> f = vistas(a, EditText.class);
        assertEquals("Rally Norte", f.get(0).getText().toString());
        f.get(0).setText("Rally Este");
        // Field 3 holds the radar percentage.
        f.get(3).setText("20");
        tocar(a, "Guardar");
        List<Rally> l = Almacen.rallies(ctx);
        // Renaming keeps the rally in its place and, as the next asserts check, keeps its stages
        // too.
        assertEquals(Arrays.asList(Rally.SUELTOS, "Rally Este", "Rally Sur"), nombres(l));
        assertEquals(20, l.get(1).radarPct, 0);
        assertEquals(1, l.get(1).tramos.size());
        assertTrue(Pantalla.textos(abrir()).contains("Rally Este"));
    }

    /** Borrar rallies: deslizando su tarjeta (el elegido sigue elegido) y con «Borrar rally». */
    @Test
    public void borrarRally() {
        guardar(rally("Rally Norte"), rally("Rally Sur"));
        // Rally Sur is selected at index 2; removing Rally Norte moves it to index 1, yet it must
        // stay selected.
        Almacen.elegirRally(ctx, 2);
        TramosActivity a = abrir();
        // A 1000 px swipe to the right deletes the card after confirmation.
        gesto(tarjeta(a, "Rally Norte"), 1000);
        confirmar();
        assertEquals(Arrays.asList(Rally.SUELTOS, "Rally Sur"), nombres(Almacen.rallies(ctx)));
        assertEquals("Rally Sur", Almacen.rally(ctx).nombre);
        tocar(a, "Parámetros");
        // Deleting the selected rally from its settings falls back to the stand-alone group.
        tocar(a, "Borrar rally");
        confirmar();
        assertEquals(Arrays.asList(Rally.SUELTOS), nombres(Almacen.rallies(ctx)));
        assertTrue(Almacen.rally(ctx).sueltos());
    }

    /** Secciones: por sección y número de tramo; tocar uno lo deja en uso y abre el control. */
    @Test
    public void seccionesYElegirTramo() {
        // The stages are given out of order; the screen groups those without a section first under
        // TRAMOS, then section 1 and section 2.
        guardar(rally("Rally Norte", "S2 TR4", "S1 TR7", "TR 3"));
        TramosActivity a = abrir();
        gesto(tarjeta(a, "Rally Norte"), 0);
        List<String> t = Pantalla.textos(a);
        // retainAll keeps only these headers and names, in screen order, so the list can be
        // compared as it is.
        t.retainAll(Arrays.asList("TRAMOS", "TR 3", "SECCIÓN 1", "S1 TR7", "SECCIÓN 2", "S2 TR4"));
        assertEquals(Arrays.asList("TRAMOS", "TR 3", "SECCIÓN 1", "S1 TR7", "SECCIÓN 2", "S2 TR4"), t);
        tocar(a, "S1 TR7");
        assertEquals("S1 TR7", Almacen.tramoActual(ctx).nombre);
        assertEquals(TramoActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** Tramos sueltos: «+ Tramo» crea uno que queda en uso y «Editar» lo cambia; el rally no se toca. */
    @Test
    public void crearYEditarTramoSuelto() {
        guardar(rally("Rally Norte", "TR 1"));
        // Rally Norte is selected, but a stage made from the Tramos tab goes to the stand-alone
        // group and becomes the current one.
        Almacen.elegirRally(ctx, 1);
        TramosActivity a = abrir();
        tocar(a, "Tramos");
        tocar(a, "+ Tramo");
        List<EditText> f = vistas(a, EditText.class);
        f.get(0).setText("Subida");
        // The decimal comma is accepted: "7,5" km becomes 7500 m.
        f.get(1).setText("7,5");
        // One "km speed" pair per line gives two averages; field 5 gives two zones, one of them
        // written with a semicolon.
        f.get(3).setText("0 50\n2,5 45");
        f.get(5).setText("1 2 S pueblo\n3; 4");
        tocar(a, "Guardar");
        assertEquals(Almacen.sueltos(ctx), Almacen.rallyActualIdx(ctx));
        Tramo t = Almacen.tramoActual(ctx);
        assertEquals("Subida", t.nombre);
        assertEquals(7500, t.longitudM, 0.01);
        assertEquals(2, t.medias.size());
        assertEquals(2, t.zonas.size());
        tocar(a, "Editar");
        // Replacing the averages with the single line "0 60" must keep the length and the single
        // stored stage.
        vistas(a, EditText.class).get(3).setText("0 60");
        tocar(a, "Guardar");
        List<Tramo> l = Almacen.tramos(ctx);
        assertEquals(1, l.size());
        assertEquals(60, l.get(0).medias.get(0).kmh, 0);
        assertEquals(7500, l.get(0).longitudM, 0.01);
        // The rally's own stage list must still hold its one stage.
        assertEquals(1, Almacen.rallies(ctx).get(1).tramos.size());
    }

    /** Borrar un tramo del rally pide confirmación y deja en uso el mismo tramo que antes. */
    @Test
    public void borrarTramo() {
        guardar(rally("Rally Norte", "TR 1", "TR 2", "TR 3"));
        TramosActivity a = abrir();
        gesto(tarjeta(a, "Rally Norte"), 0);
        tocar(a, "TR 3");
        tocar(a, "Editar tramos");
        // Every row has its own "Editar", so the search starts from the row around "TR 2": the
        // grandparent of its text.
        tocar(buscar((View) buscar(a.getWindow().getDecorView(), "TR 2").getParent().getParent(), "Editar"));
        tocar(a, "Borrar");
        confirmar();
        List<Tramo> l = Almacen.tramos(ctx);
        assertEquals(2, l.size());
        assertEquals("TR 1", l.get(0).nombre);
        // The current stage is still TR 3, although its position in the list drops from 2 to 1.
        assertEquals("TR 3", Almacen.tramoActual(ctx).nombre);
    }

    /** «Cargar rally de CM» importa el elegido; tirar hacia abajo lo pone al día con anota_rallies. */
    @Test
    public void cargarDeCmYTirarParaActualizar() throws Exception {
        guardar();
        // Loading from CM needs an open session.
        entrar();
        ServidorCm cm = Pantalla.cm();
        // The test server offers one rally; its ISO start date is expected to appear on screen as
        // dd/MM/yyyy.
        cm.rallies("[{\"nombre\":\"Rally Norte\",\"fecha_ini\":\"2099-06-01\",\"tramos\":"
                + "[{\"nombre\":\"TR 1\",\"km\":7.5,\"medias\":[{\"km\":0,\"media\":50}]}]}]");
        try {
            TramosActivity a = abrir();
            tocar(a, "+");
            // Item 0 loads from CM; the list arrives from the server, so the test waits for the
            // entry before choosing it.
            elegir(0);
            Pantalla.esperar(() -> Pantalla.textos(a).contains("Rally Norte · 01/06/2099"));
            elegir(0);
            Rally r = Almacen.rally(ctx);
            assertEquals("Rally Norte", r.nombre);
            assertEquals("01/06/2099", r.fecha);
            assertEquals(7500, r.tramos.get(0).longitudM, 0.01);
            // The new data changes TR 1, adds TR 2 and offers "Otro". The toast counts one rally,
            // so only the rally already imported is refreshed.
            cm.rallies("[{\"nombre\":\"Rally Norte\",\"tramos\":[{\"nombre\":\"TR 1\",\"km\":8,"
                    + "\"medias\":[{\"km\":0,\"media\":48}]},{\"nombre\":\"TR 2\",\"medias\":[{\"km\":1,\"media\":45}]}]},"
                    + "{\"nombre\":\"Otro\",\"tramos\":[]}]");
            tirar(a);
            Pantalla.esperar(() -> "Actualizado con CM: 1 rally".equals(ShadowToast.getTextOfLatestToast()));
            List<Rally> l = Almacen.rallies(ctx);
            assertEquals(Arrays.asList(Rally.SUELTOS, "Rally Norte"), nombres(l));
            List<Tramo> t = l.get(1).tramos;
            assertEquals(48, t.get(0).medias.get(0).kmh, 0);
            assertEquals(8000, t.get(0).longitudM, 0.01);
            assertEquals("TR 2", t.get(1).nombre);
            assertEquals(2, t.get(1).medias.size());
        } finally {
            // Empties the server's rallies so later tests do not see them.
            cm.rallies("[]");
        }
    }

    // ---- Ayudas --------------------------------------------------------------

    /** Guarda los sueltos y los rallies dados con la hora del móvil: así el Medidor no pregunta
     *  la hora a servidores de fuera. */
    private void guardar(Rally... rs) {
        // The stand-alone group always goes first, as the screen expects it at index 0.
        List<Rally> l = new ArrayList<>();
        l.add(new Rally(Rally.SUELTOS));
        l.addAll(Arrays.asList(rs));
        // Source 3 is the phone's own time, which keeps the Medidor from asking outside servers.
        for (Rally r : l) r.relojFuente = 3;
        Almacen.guardarRallies(ctx, l);
    }

    /**
     * Each stage gets a single average of 50 km/h from km 0.
     */
    private static Rally rally(String nombre, String... tramos) {
        Rally r = new Rally(nombre);
        for (String n : tramos) {
            Tramo t = new Tramo(n);
            t.medias.add(new Tramo.Media(0, 50));
            r.tramos.add(t);
        }
        return r;
    }

    private static List<String> nombres(List<Rally> l) {
        List<String> n = new ArrayList<>();
        for (Rally r : l) n.add(r.nombre);
        return n;
    }

    /**
     * Each call builds a new activity, which reads storage afresh; this is how edits are checked
     * after reopening.
     */
    private static TramosActivity abrir() {
        return Robolectric.buildActivity(TramosActivity.class).setup().get();
    }

    /** Entra con el código del equipo, como desde EntrarActivity. */
    private void entrar() throws Exception {
        // A bare Activity is enough as the host for the linking call.
        Activity e = Robolectric.buildActivity(Activity.class).setup().get();
        Vincular.enviar(e, Pantalla.cm().llave(), false, null);
        Pantalla.esperar(() -> Cuenta.dentro(ctx));
    }

    /**
     * Runs the tasks waiting on the main looper, so clicks and dialogs take effect before the next
     * step.
     */
    private static void listo() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Chooses by position in the latest alert dialog; the positions depend on the order the screen
     * builds its items.
     */
    private static void elegir(int i) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
        listo();
    }

    /**
     * Presses the positive button of the latest alert dialog.
     */
    private static void confirmar() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        listo();
    }

    /**
     * Searches the tree depth-first for exact text, with no visibility check. Unlike Tocar, it
     * also matches EditText, and it returns the first match in tree order.
     */
    private static TextView buscar(View v, String texto) {
        if (v instanceof TextView && texto.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = buscar(((ViewGroup) v).getChildAt(i), texto);
                if (t != null) return t;
            }
        return null;
    }

    private static void tocar(Activity a, String texto) {
        TextView t = buscar(a.getWindow().getDecorView(), texto);
        // On failure the message lists the texts on screen, to show what was there.
        if (t == null) throw new AssertionError("No está «" + texto + "» en " + Pantalla.textos(a));
        tocar(t);
    }

    /** Pulsa la vista o, si no atiende, la primera de fuera que lo hace. */
    private static void tocar(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        // The climb stops at the first view that has a click listener.
        v.performClick();
        listo();
    }

    private static <T extends View> List<T> vistas(Activity a, Class<T> c) {
        List<T> l = new ArrayList<>();
        vistas(a.getWindow().getDecorView(), c, l);
        return l;
    }

    private static <T extends View> void vistas(View v, Class<T> c, List<T> l) {
        if (c.isInstance(v)) l.add(c.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) vistas(((ViewGroup) v).getChildAt(i), c, l);
    }

    /** La parte que se toca o desliza de la tarjeta de un rally. */
    private static View tarjeta(Activity a, String nombre) {
        // The card's touch surface is the grandparent of its name text.
        return (View) buscar(a.getWindow().getDecorView(), nombre).getParent().getParent();
    }

    /** Toque (dx 0) o deslizamiento a la derecha. */
    private static void gesto(View v, float dx) {
        deslizar(v, dx, 0);
    }

    /** Tirar de la lista hacia abajo. */
    private static void tirar(Activity a) {
        deslizar(vistas(a, SwipeRefreshLayout.class).get(0), 0, 600);
    }

    /**
     * Sends down at (1,1), then move and up at (1+dx,1+dy). For example, dx 1000 ends at x 1001,
     * while dx 0 and dy 0 act as a tap.
     */
    private static void deslizar(View v, float dx, float dy) {
        for (int accion : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            boolean ini = accion == MotionEvent.ACTION_DOWN;
            // Event times are 0 and there are no modifiers; only the coordinates matter to the
            // views.
            MotionEvent e = MotionEvent.obtain(0, 0, accion, ini ? 1 : 1 + dx, ini ? 1 : 1 + dy, 0);
            v.dispatchTouchEvent(e);
            // The event goes back to the pool once it has been dispatched.
            e.recycle();
        }
        // Lets the gesture's effects, such as confirm dialogs and refreshes, run before returning.
        listo();
    }
}
