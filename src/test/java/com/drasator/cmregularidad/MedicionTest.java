package com.drasator.cmregularidad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MedicionTest {
    private Application app;
    private TramoActivity pantalla;
    private Medidor med;

    /** Salida "ahora mismo" en un tramo a 60 de media y dos segundos de GPS a 60 km/h: los metros de ese tiempo, y en tiempo. */
    @Test
    public void mideUnTramoConElGps() throws Exception {
        salir(new Rally(Rally.SUELTOS), new Tramo("TC 1"));
        Intent servicio = shadowOf(app).getNextStartedService();
        assertEquals(ServicioMedida.class.getName(), servicio.getComponent().getClassName());
        long primero = gps(60), ultimo = primero;
        for (int i = 0; i < 8; i++) {
            Thread.sleep(250);
            ultimo = gps(60);
        }
        assertEquals((ultimo - primero) / 1000.0 * 60 / 3.6, med.motor.distM, 0.01);
        assertEquals(0, med.motor.diferencia(), 0.2);
    }

    /** Con radar al 10 % sobre la media de 60 (límite 66), a 80 km/h avisa en pantalla y de viva voz, salvo en la zona sin control. */
    @Test
    public void avisaDelRadarFueraDeLaZonaSinControl() throws Exception {
        Rally r = new Rally("Rally de prueba");
        r.radarPct = 10;
        Tramo t = new Tramo("TC 2");
        t.zonas.add(new Tramo.Zona(0, 15, Tramo.Zona.SIN_CONTROL, ""));
        salir(r, t);
        TextToSpeech voz = ReflectionHelpers.getField(med, "voz");
        shadowOf(voz).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        gps(80);
        assertFalse(med.radarFuera);
        for (int i = 0; i < 30 && med.motor.distM < 20; i++) {
            Thread.sleep(100);
            gps(80);
        }
        assertEquals(66, med.radarLimite, 1e-9);
        assertTrue(med.radarFuera);
        assertTrue(ReflectionHelpers.<Panel>getField(pantalla, "panel").radarFuera);
        assertEquals("Radar, 80", shadowOf(voz).getLastSpokenText());
    }

    /** Antes de salir, un toque en la caja «Tiempo tramo» la elige para escribirlo y otro abre el teclado. */
    @Test
    public void laCajaDelTiempoDelTramoSeEligeConUnToque() throws Exception {
        abrir(new Rally(Rally.SUELTOS), new Tramo("TC 3"));
        Panel panel = ReflectionHelpers.getField(pantalla, "panel");
        panel.layout(0, 0, 1600, 720);
        panel.draw(new Canvas(Bitmap.createBitmap(1600, 720, Bitmap.Config.ARGB_8888)));
        RectF caja = null;
        for (Object[] z : ReflectionHelpers.<List<Object[]>>getField(panel, "zonas"))
            if ("sel_tiempotramo".equals(z[1])) caja = (RectF) z[0];
        tocar(panel, caja);
        assertEquals("tiempotramo", panel.sel);
        tocar(panel, caja);
        assertTrue(panel.teclado);
    }

    private static void tocar(Panel panel, RectF caja) {
        long t = SystemClock.uptimeMillis();
        panel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, caja.centerX(), caja.centerY(), 0));
        panel.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, caja.centerX(), caja.centerY(), 0));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** Guarda el rally con el tramo (media 60) y sale "ahora mismo" desde la pantalla de control. */
    private void salir(Rally r, Tramo t) throws Exception {
        abrir(r, t);
        pantalla.boton("salida");
        Tocar.elegir("Ahora mismo");
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(Motor.Estado.EN_TRAMO, med.motor.estado);
    }

    /** Guarda el rally con el tramo (media 60) y abre la pantalla de control. */
    private void abrir(Rally r, Tramo t) throws Exception {
        Pantalla.cm();
        Pantalla.entrar();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        t.medias.add(new Tramo.Media(0, 60));
        r.tramos.add(t);
        Almacen.guardarRallies(app, new ArrayList<>(List.of(r)));
        Robolectric.buildActivity(MainActivity.class).setup();
        pantalla = Robolectric.buildActivity(TramoActivity.class).setup().get();
        med = Medidor.de(pantalla);
    }

    /** Un fix del GPS a esa velocidad, con la hora de ahora, y una vuelta del bucle del Medidor; da esa hora. */
    private long gps(double kmh) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(40);
        l.setLongitude(-3);
        l.setSpeed((float) (kmh / 3.6));
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return l.getTime();
    }
}
