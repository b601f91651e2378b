/*
 * Drives document reading end to end in Robolectric: after signing in, it opens Documentos, picks
 * a section and returns photos or a PDF as if from the gallery or the camera. It then waits on
 * LectorDocumentos.ocupado() until reading ends. The ServidorCm reply is scripted with lectura()
 * per test. Assertions check the rally, the tramos and the stored page lists that Almacen holds.
 * One case covers the server's parsed answer, two cover the fallback to text read on the phone,
 * and one covers dropping duplicate pages. Pages are PNGs drawn with AWT or PDFs built with PDFBox
 * in temporary files.
 */
package com.drasator.cmregularidad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.ServidorCm;

@RunWith(RobolectricTestRunner.class)
public class LectorDocumentosTest {

    @Before
    public void medidorNuevo() {
        // Medidor.de guarda uno por proceso; Robolectric da a cada prueba una aplicación nueva.
        ReflectionHelpers.setStaticField(Medidor.class, "uno", null);
    }

    @After
    public void limpiar() throws Exception {
        // Clears the scripted reading reply after each test, so one test's answer does not reach
        // the next.
        Pantalla.cm().lectura(null);
    }

    /** Una foto de la galería se lee (Tesseract) y la respuesta del servidor crea el rally y su tramo. */
    @Test
    public void laFotoDeLaGaleriaCreaElRallyYSusTramos() throws Exception {
        ServidorCm cm = Pantalla.cm();
        // The scripted reply gives distances in km and the time as h:mm:ss; the assertions below
        // check their conversion.
        cm.lectura("{\"ok\":true,\"rally\":{\"nombre\":\"Rally Sierra Norte\",\"fecha\":\"14/03/2027\","
                + "\"vel_max\":50,\"radar_pct\":10,\"sin_control_m\":500,\"notas\":\"Salida en la plaza\"},"
                + "\"tramos\":[{\"nombre\":\"TC 1\",\"seccion\":\"1\",\"km\":8.5,\"enlace\":3.2,\"tiempo\":\"0:12:00\","
                + "\"medias\":[{\"km\":0,\"media\":48},{\"km\":4.5,\"media\":52}],"
                + "\"zonas\":[{\"desde\":2,\"hasta\":2.4,\"tipo\":\"N\",\"texto\":\"Pueblo\"}],"
                + "\"refs\":[{\"km\":1.2,\"texto\":\"Cruce a la derecha\"}]}]}");
        Activity main = dentro();
        Uri foto = foto(1, "RALLY SIERRA NORTE", "TC 1 MEDIA 48");
        elegirEnGaleria(main, 1, foto);

        assertTrue(Pantalla.textos(main).contains("Rally «Rally Sierra Norte»: TC 1 listo"));
        assertEquals("leer_documento", cm.ultimaAccion());
        // Section 1 of the picker is sent with tipo medias.
        assertEquals("medias", cm.ultimoCuerpo().get("tipo"));
        // foto() writes a PNG, yet the upload goes out as image/jpeg.
        assertEquals("image/jpeg", cm.ultimoCuerpo().get("mime"));
        // The text recognised on the phone is still available for the same uri.
        String leido = LectorDocumentos.texto(main, foto);
        assertTrue(leido, leido.contains("SIERRA NORTE") && leido.contains("MEDIA 48"));

        Rally r = Almacen.rally(main);
        // Rally fields are copied as given, with numbers as doubles: 50 becomes 50.0, 10 becomes
        // 10.0 and 500 becomes 500.0.
        assertEquals("Rally Sierra Norte 14/03/2027 50.0 10.0 500.0 Salida en la plaza",
                r.nombre + " " + r.fecha + " " + r.velMaxKmh + " " + r.radarPct + " " + r.sinControlTrasM + " " + r.notas);
        Tramo t = Almacen.tramoActual(main);
        // Section "1" prefixes the name as "S1 · TC 1"; 8.5 km becomes 8500 m, 3.2 km becomes 3200
        // m and 0:12:00 becomes 720 s.
        assertEquals("S1 · TC 1 8500.0 3200.0 720.0", t.nombre + " " + t.longitudM + " " + t.enlaceM + " " + t.tiempoRbS);
        assertEquals("0.0→48.0 4500.0→52.0", t.medias.get(0).desdeM + "→" + t.medias.get(0).kmh
                + " " + t.medias.get(1).desdeM + "→" + t.medias.get(1).kmh);
        // Zone type "N" is stored as 1; zone and reference km become metres, so 2 to 2.4 gives
        // 2000 to 2400 and 1.2 gives 1200.
        assertEquals("2000.0-2400.0 1 Pueblo · 1200.0 Cruce a la derecha", t.zonas.get(0).desdeM + "-" + t.zonas.get(0).hastaM
                + " " + t.zonas.get(0).tipo + " " + t.zonas.get(0).texto + " · " + t.refs.get(0).km + " " + t.refs.get(0).texto);
    }

    /** Si el servidor no lee la página (sin cupo), vale la tabla de medias leída en el móvil, con coma o punto decimal. */
    @Test
    public void sinLecturaDelServidorValeLaDelMovil() throws Exception {
        // The server refuses the reading, so only the phone's own text can produce the tramo.
        Pantalla.cm().lectura("{\"ok\":false,\"error\":\"No te quedan lecturas este mes\"}");
        Activity main = dentro();
        // "12,50 km" gives 12500 m; "0,00 50" and "4.20 45" give averages from 0 m and from 4200
        // m, so comma and point are both read as decimal marks.
        elegirEnGaleria(main, 1, foto(1, "TC 3 Alto del Puerto", "Distancia 12,50 km", "0,00 50", "4.20 45"));

        assertTrue(Pantalla.textos(main).toString(),
                Pantalla.textos(main).contains("Rally «Rally de los documentos»: TC 3 · Alto del Puerto listo"));
        Tramo t = Almacen.tramoActual(main);
        assertEquals("TC 3 · Alto del Puerto 12500.0 0.0→50.0 4200.0→45.0", t.nombre + " " + t.longitudM + " "
                + t.medias.get(0).desdeM + "→" + t.medias.get(0).kmh + " " + t.medias.get(1).desdeM + "→" + t.medias.get(1).kmh);
    }

    /** Un PDF de dos páginas se trocea en imágenes (PdfRenderer) y cada página da su tramo. */
    @Test
    public void elPdfSeLeePaginaAPagina() throws Exception {
        Pantalla.cm().lectura("{\"ok\":false,\"error\":\"No te quedan lecturas este mes\"}");
        Activity main = dentro();
        File f = Files.createTempFile("tabla", ".pdf").toFile();
        f.deleteOnExit();
        // Builds a two-page A4 PDF, one tramo per page, with 20-pt bold lines starting at (60,
        // 760) and spaced 40 pt apart.
        try (PDDocument pdf = new PDDocument()) {
            for (String[] lineas : new String[][] {{"TC 3 Alto del Puerto", "Distancia 12,50 km", "0,00 50", "4,20 45"},
                    {"TC 4 Valle Hondo", "Distancia 8,00 km", "0,00 40"}}) {
                PDPage pagina = new PDPage(PDRectangle.A4);
                pdf.addPage(pagina);
                try (PDPageContentStream t = new PDPageContentStream(pdf, pagina)) {
                    t.beginText();
                    t.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 20);
                    t.newLineAtOffset(60, 760);
                    for (String l : lineas) {
                        t.showText(l);
                        t.newLineAtOffset(0, -40);
                    }
                    t.endText();
                }
            }
            pdf.save(f);
        }
        // The PDF goes through the same gallery path as photos; each page is turned into an image
        // and read on its own.
        elegirEnGaleria(main, 1, Uri.fromFile(f));

        List<String> tramos = new ArrayList<>();
        for (Tramo t : Almacen.rally(main).tramos)
            tramos.add(t.nombre + " " + t.longitudM + " " + t.medias.get(0).desdeM + "→" + t.medias.get(0).kmh);
        // Each page becomes one tramo, in page order.
        assertEquals(List.of("TC 3 · Alto del Puerto 12500.0 0.0→50.0", "TC 4 · Valle Hondo 8000.0 0.0→40.0"), tramos);
    }

    /**
     * De cuatro fotos elegidas, dos son el mismo fichero y otra la misma página más pequeña: se
     * quitan la primera del par (a igualdad, se queda la nueva) y la pequeña; la página distinta queda.
     */
    @Test
    public void dePaginasRepetidasSeQuedaLaMejor() throws Exception {
        Activity main = dentro();
        // a and b are drawn identically; pequena is the same page at 0.9 scale; c is a different
        // page.
        Uri a = foto(1, "REGLAMENTO PARTICULAR", "VELOCIDAD MAXIMA"), b = foto(1, "REGLAMENTO PARTICULAR", "VELOCIDAD MAXIMA"),
                pequena = foto(0.9, "REGLAMENTO PARTICULAR", "VELOCIDAD MAXIMA"), c = foto(1, "CARNE DE RUTA", "CONTROL HORARIO");
        elegirEnGaleria(main, 0, a, b, pequena, c);

        // Section 0 keeps only b, the later of the equal pair, and c; a and the smaller copy are
        // dropped.
        assertEquals(new JSONArray(List.of(b.toString(), c.toString())).toString(), Almacen.prefs(main).getString("doc_0_paginas", ""));
        assertFalse(Almacen.prefs(main).getString("doc_meta", "").contains(a.toString()));
        // All four pages are counted as read, and two of them are reported as repeated.
        assertTrue(Pantalla.textos(main).toString(), Pantalla.textos(main).contains("Documentos leídos: 4 páginas, 0 tramos"
                + "\n\nHabía 2 repetidas: me he quedado con las mejores y he borrado las otras."));
    }

    /** La cámara guarda la foto por ApkProvider en la uri que le da la app; "Leer ya" la añade y la lee. */
    @Test
    public void laFotoDeLaCamaraPasaPorElProveedor() throws Exception {
        Activity main = dentro();
        tocar(main, "Documentos");
        ArrayList<View> mas = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(mas, "Subir documentos", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        mas.get(0).performClick();
        // Item 1 picks section 1, as in elegirEnGaleria.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Tocar.elegir("Hacer foto");
        Intent camara = shadowOf(main).getNextStartedActivityForResult().intent;
        Uri salida = camara.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // The output uri handed to the camera belongs to the app's own provider authority.
        assertEquals("com.drasator.cmregularidad.apk", salida.getAuthority());
        // Writes the image into the provider uri, as a camera app would, before reporting success.
        try (java.io.OutputStream o = main.getContentResolver().openOutputStream(salida)) {
            o.write(Files.readAllBytes(new File(foto(1, "TC 5 MEDIA 40").getPath()).toPath()));
        }
        // The result carries no data intent, because the photo is already at the EXTRA_OUTPUT uri.
        shadowOf(main).receiveResult(camara, Activity.RESULT_OK, null);
        Tocar.pulsar(main, "Leer ya");
        Pantalla.esperar(() -> !LectorDocumentos.ocupado());
        // The camera photo ends up as the only page of section 1.
        assertEquals(new JSONArray(List.of(salida.toString())).toString(), Almacen.prefs(main).getString("doc_1_paginas", ""));
        assertTrue(LectorDocumentos.texto(main, salida).contains("MEDIA 40"));
    }

    /** Entra con el código y abre la pantalla principal. */
    private static Activity dentro() throws Exception {
        String llave = Pantalla.cm().llave();
        Activity entrar = Robolectric.buildActivity(EntrarActivity.class).setup().get();
        // Links with the valid key; once EntrarActivity finishes, the next started activity is the
        // main screen.
        Vincular.enviar(entrar, llave, false, null);
        Pantalla.esperar(entrar::isFinishing);
        return Pantalla.siguiente();
    }

    /** Documentos › «+» › apartado › galería, y la galería devuelve las fotos; espera a que acabe la lectura. */
    static void elegirEnGaleria(Activity main, int apartado, Uri... fotos) throws Exception {
        tocar(main, "Documentos");
        ArrayList<View> mas = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(mas, "Subir documentos", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        mas.get(0).performClick();
        // The first dialog chooses the section and the second, item 1, chooses the gallery.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(apartado);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent pedido = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pedido.getAction());
        Intent elegidas = new Intent();
        // Several uris travel as ClipData items, the first in the clip and the rest added in
        // order.
        ClipData clip = ClipData.newRawUri("fotos", fotos[0]);
        for (int i = 1; i < fotos.length; i++) clip.addItem(new ClipData.Item(fotos[i]));
        elegidas.setClipData(clip);
        shadowOf(main).receiveResult(pedido, Activity.RESULT_OK, elegidas);
        // Como Pantalla.esperar, con más tiempo: el OCR de varias páginas es lento en una máquina cargada.
        for (long fin = System.currentTimeMillis() + 60_000; LectorDocumentos.ocupado() && System.currentTimeMillis() < fin; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails here if reading is still running after 60 s.
        assertFalse(LectorDocumentos.ocupado());
        // One last run of the main looper, so the messages posted when reading ends reach the
        // screen before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the first view whose text contains the given string; it throws if there is none.
     */
    private static void tocar(Activity a, String texto) {
        ArrayList<View> v = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(v, texto, View.FIND_VIEWS_WITH_TEXT);
        v.get(0).performClick();
    }

    /** Foto PNG de una página con letras grandes y claras (a escala 1: 1000 px de ancho), en una carpeta temporal. */
    static Uri foto(double escala, String... lineas) throws Exception {
        // At scale 1 with two lines the image is 1100 × 260 px; at 0.9 it is 990 × 234 px.
        BufferedImage bi = new BufferedImage((int) (1100 * escala), (int) ((100 + 80 * lineas.length) * escala),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bi.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
        // The scale is applied after the white fill, so the drawing uses scale-1 coordinates and a
        // smaller scale gives the same page shrunk.
        g.scale(escala, escala);
        g.setColor(Color.BLACK);
        // El escudo del rally a la izquierda, como en la cabecera de sus documentos.
        g.fillRect(20, 20, 160, 160);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 44));
        // Each line's baseline is at y = 100 + 80·i, starting at x = 220, to the right of the
        // black block.
        for (int i = 0; i < lineas.length; i++) g.drawString(lineas[i], 220, 100 + 80 * i);
        g.dispose();
        File f = Files.createTempFile("pagina", ".png").toFile();
        f.deleteOnExit();
        ImageIO.write(bi, "png", f);
        return Uri.fromFile(f);
    }
}
