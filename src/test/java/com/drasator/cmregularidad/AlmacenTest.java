/*
 * Checks how Almacen keeps rallies and the current rally and tramo in its preferences. It covers
 * falling back to the loose-tramos rally (Rally.SUELTOS) when data is missing or broken, clamping
 * indexes that point outside the lists, adding that rally only once, and a full save-and-read
 * round trip of every field. Each test writes through Almacen and then reads back through the same
 * class. Each test relies on starting with empty preferences.
 */
package com.drasator.cmregularidad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlmacenTest {
    /**
     * Robolectric gives each test a new application, so the preferences behind this context start
     * empty.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Sin datos o con datos rotos solo están los sueltos, sin tramo en uso. */
    @Test
    public void vacioORoto() {
        // With nothing stored, the list read back holds exactly one rally, the loose one.
        assertEquals(Arrays.asList(Rally.SUELTOS), nombres());
        assertNull(Almacen.tramoActual(ctx));
        // The stored value is not valid JSON, so reading must fall back to the default list
        // instead of failing.
        Almacen.prefs(ctx).edit().putString("rallies", "{roto").apply();
        assertEquals(Arrays.asList(Rally.SUELTOS), nombres());
        assertTrue(Almacen.rally(ctx).sueltos());
    }

    /** Índices fuera de la lista: el rally cae en el primero (y se guarda en él); el tramo, ninguno. */
    @Test
    public void indicesFueraDeRango() {
        Rally norte = new Rally("Norte");
        norte.tramos.add(new Tramo("TR 1"));
        norte.tramos.add(new Tramo("TR 2"));
        // Only two rallies exist, so the stored rally index 7 is out of range and resolves to the
        // first one, Norte; tramo index 1 picks TR 2.
        Almacen.guardarRallies(ctx, new ArrayList<>(Arrays.asList(norte, new Rally(Rally.SUELTOS))));
        Almacen.prefs(ctx).edit().putInt("rally", 7).putInt("tramo", 1).apply();
        assertEquals("TR 2", Almacen.tramoActual(ctx).nombre);
        List<Tramo> t = Almacen.tramos(ctx);
        t.add(new Tramo("TR 3"));
        // Saving goes to the same resolved rally, so Norte grows to three tramos and no new rally
        // is created.
        Almacen.guardar(ctx, t);
        assertEquals(Arrays.asList("Norte", Rally.SUELTOS), nombres());
        assertEquals(3, Almacen.rallies(ctx).get(0).tramos.size());
        // With tramos at indexes 0 to 2, both 3 and -1 are out of range and leave no current
        // tramo.
        Almacen.elegir(ctx, 3);
        assertNull(Almacen.tramoActual(ctx));
        Almacen.elegir(ctx, -1);
        assertNull(Almacen.tramoActual(ctx));
        // Choosing a rally leaves actual() at 0, even though the tramo choice was -1 just before.
        Almacen.elegirRally(ctx, 1);
        assertEquals(0, Almacen.actual(ctx));
    }

    /** Los sueltos se añaden si faltan y se guardan una sola vez; los nombres antiguos valen. */
    @Test
    public void sueltos() {
        Almacen.guardarRallies(ctx, new ArrayList<>(Arrays.asList(new Rally("Norte"))));
        // Norte is the only stored rally, so the loose rally is appended and sueltos() gives its
        // index, 1.
        assertEquals(1, Almacen.sueltos(ctx));
        Almacen.elegirRally(ctx, Almacen.sueltos(ctx));
        Almacen.guardar(ctx, Arrays.asList(new Tramo("Subida")));
        // After several reads and a save, the list still holds a single loose rally.
        assertEquals(Arrays.asList("Norte", Rally.SUELTOS), nombres());
        assertEquals("Subida", Almacen.rallies(ctx).get(1).tramos.get(0).nombre);
        assertTrue(Almacen.rallies(ctx).get(0).tramos.isEmpty());
        // A rally named "Mis tramos" is taken as the loose one, so no SUELTOS rally is added and
        // sueltos() points at it.
        Almacen.guardarRallies(ctx, new ArrayList<>(Arrays.asList(new Rally("Norte"), new Rally("Mis tramos"))));
        assertEquals(Arrays.asList("Norte", "Mis tramos"), nombres());
        assertEquals(1, Almacen.sueltos(ctx));
    }

    /** Todo lo de un rally y sus tramos sigue igual al volver a leerlo. */
    @Test
    public void todoSobreviveALaRelectura() throws Exception {
        // Every field gets a value other than its default, so any field lost on save or read
        // changes the JSON string compared below.
        Rally r = new Rally("Norte");
        r.fecha = "01/06/2099";
        r.velMaxKmh = 50;
        r.radarPct = 20;
        r.sinControlTrasM = 800;
        r.notas = "Sin controles en el primer km";
        r.estado = 1;
        r.provisional = true;
        r.relojFuente = 2;
        r.relojAjusteMs = -250;
        r.relojOficial = true;
        Tramo t = new Tramo("S1 TR1");
        t.longitudM = 7500;
        t.tiempoRbS = 600;
        t.enlaceM = 1200;
        t.medias.add(new Tramo.Media(0, 50));
        t.medias.add(new Tramo.Media(2500, 45));
        t.zonas.add(new Tramo.Zona(1000, 2000, Tramo.Zona.NOTA, "cruce"));
        Tramo.Ref ref = new Tramo.Ref(1250, "cruce a la dcha.", 40.4, -3.7);
        ref.parcialM = 300;
        ref.num = 4;
        ref.imagen = "ref4.png";
        ref.plus = "8CGRC78X+2Q";
        t.refs.add(ref);
        r.tramos.add(t);
        Almacen.guardarRallies(ctx, new ArrayList<>(Arrays.asList(new Rally(Rally.SUELTOS), r)));
        assertEquals(r.json().toString(), Almacen.rallies(ctx).get(1).json().toString());
    }

    /**
     * Gives the rally names in stored order, so whole lists can be compared in one assertion.
     */
    private List<String> nombres() {
        List<String> n = new ArrayList<>();
        for (Rally r : Almacen.rallies(ctx)) n.add(r.nombre);
        return n;
    }
}
