package com.drasator.cmregularidad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MedicionTest {

    /** Salida "ahora mismo" en un tramo a 60 de media y dos segundos de GPS a 60 km/h: lo que marca y en tiempo. */
    @Test
    public void mideUnTramoConElGps() throws Exception {
        Pantalla.cm();
        Pantalla.entrar();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Tramo t = new Tramo("TC 1");
        t.medias.add(new Tramo.Media(0, 60));
        Almacen.guardar(app, new ArrayList<>(List.of(t)));
        Robolectric.buildActivity(MainActivity.class).setup();
        TramoActivity a = Robolectric.buildActivity(TramoActivity.class).setup().get();
        Medidor med = Medidor.de(a);

        a.boton("salida");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowLooper.idleMainLooper();
        assertEquals(Motor.Estado.EN_TRAMO, med.motor.estado);
        LocationManager lm = app.getSystemService(LocationManager.class);
        long desde = System.currentTimeMillis();
        for (int i = 0; i <= 8; i++) {
            if (i > 0) Thread.sleep(250);
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(40);
            l.setLongitude(-3);
            l.setSpeed((float) (60 / 3.6));
            l.setAccuracy(5);
            l.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(l);
            ShadowLooper.idleMainLooper();
        }
        double seg = (System.currentTimeMillis() - desde) / 1000.0;
        assertEquals(seg * 60 / 3.6, med.motor.distM, 3);
        assertEquals(seg, med.motor.ideal(), 0.2);
        assertEquals(0, med.motor.diferencia(), 0.2);
    }
}
