/*
 * Reads a photo of a rally document on the device with ML Kit text recognition and QR scanning,
 * and turns it into a JSON object of stages. leer loads a downsampled bitmap, keeps every
 * recognized word with its box, groups the words into rows with filas, and stores the row text in
 * ultimoTexto and the QR hits in qrs. It then pulls regulation values with reglamento and picks
 * either roadbook, which builds one stage of references with cropped drawings saved as PNG files,
 * or tablaMedias, which builds stages of kilometre to average speed pairs. roadbook reads qrs, so
 * leer must fill it for the same photo first.
 */
package com.drasator.cmregularidad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lee roadbooks (o tablas de "medias") usando ML Kit de Google en el propio
 * móvil.
 *
 * Cómo funciona:
 *   - Se usa el reconocimiento de texto "con bloques/líneas/palabras", que da la
 *     caja (left, top, right, bottom) de cada palabra. Con eso se puede
 *     reconstruir la tabla bien, aunque ML Kit no detecte las líneas de la tabla.
 */
final class LectorLocal {

    /**
     * Only static members; the class is never instantiated.
     */
    private LectorLocal() {}

    // ---- patrones de trabajo ----
    // numeros sueltos (1 a 3 cifras, con decimal opcional) que no forman parte de
    // una hora. Con y sin decimal: los "enteros" tambien ayudan a deducir la fila.
    private static final Pattern NUM = Pattern.compile("(?<![\\d:])(\\d{1,3}(?:[.,]\\d{1,3})?)(?![\\d:])");
    /**
     * Separators may be ':' or 'h', so "9:05" and "9h05" match; "12.50" stays a kilometre value.
     * tablaMedias uses it to blank out times before collecting numbers.
     */
    private static final Pattern HORA = Pattern.compile("\\b(\\d{1,2})[:h](\\d{2})(?:[:.m'](\\d{2}))?");
    /**
     * Hours-minutes-seconds written with letters, e.g. "1h 5m 30s" gives groups 1, 5 and 30; the
     * seconds group is optional.
     */
    private static final Pattern HMS = Pattern.compile("(\\d{1,2})\\s*h\\s*(\\d{1,2})\\s*m(?:in)?\\s*(\\d{1,2})?\\s*s?", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the stage label, group 2 its number and group 3 the rest of the row, which
     * tablaMedias uses as a description.
     */
    private static final Pattern TRAMO = Pattern.compile("(?i)\\b(T\\.?\\s?C\\.?|T\\.?\\s?R\\.?|TRAMO|SS|ZR|PR)\\s*[-.º°]?\\s*(\\d{1,2})\\b(.*)");
    private static final Pattern SECCION = Pattern.compile("(?i)\\bsecci[óo]n\\s*[-.º°]?\\s*(\\d{1,2})");
    private static final Pattern SECTOR = Pattern.compile("(?i)\\bsector\\s*[-.º°]?\\s*(\\d{1,2})");
    /**
     * In tablaMedias this stops a label preceded by a speed word from opening a stage, and lets
     * rows with more than four numbers still yield a pair.
     */
    private static final Pattern MEDIA = Pattern.compile("(?i)\\b(media|vm|v\\.?\\s?m\\.?|velocidad media|km/h)\\b");
    /**
     * Group 2 is the first decimal value within 12 non-digit characters after the keyword.
     */
    private static final Pattern DIST = Pattern.compile("(?i)\\b(distancia|long(?:itud)?\\.?|recorrido|km totales)\\b[^\\d]{0,12}(\\d{1,3}[.,]\\d{1,3})");

    /** Último texto leído, fila a fila. */
    static volatile String ultimoTexto = "";

    /** Códigos QR detectados en la foto: {valor, centro vertical}. */
    private static List<Object[]> qrs = new ArrayList<>();

    /** Una palabra reconocida, con su posición en la imagen. */
    public static final class Pieza {
        /**
         * Text of one ML Kit element, usually a single word.
         */
        final String text;
        /**
         * Box in pixels of the downsampled bitmap, the same space roadbook crops from.
         */
        final Rect bounds;
        public Pieza(String text, Rect bounds) { this.text = text; this.bounds = bounds; }
        /**
         * Vertical centre, used both to sort words and to decide which row they join.
         */
        public int cy() { return bounds.centerY(); }
    }

    /** Una fila de la tabla: palabras en la misma altura, de izquierda a derecha. */
    public static final class Fila {
        /**
         * Kept in insertion order until filas sorts each row by left edge.
         */
        final List<Pieza> pieces = new ArrayList<>();
        /**
         * Sentinel values so the first add sets the whole box; filas always adds a word right
         * after creating a row.
         */
        int top = Integer.MAX_VALUE, bottom = 0, left = Integer.MAX_VALUE, right = 0;
        /**
         * Grows the row box to include the new word.
         */
        public void add(Pieza p) {
            pieces.add(p);
            top = Math.min(top, p.bounds.top); bottom = Math.max(bottom, p.bounds.bottom);
            left = Math.min(left, p.bounds.left); right = Math.max(right, p.bounds.right);
        }
        /** Todo el texto de la fila, en orden de izquierda a derecha. */
        public String texto() {
            StringBuilder sb = new StringBuilder();
            // Words joined with single spaces; this string is what every regex in the class
            // parses.
            for (Pieza p : pieces) { sb.append(p.text).append(' '); }
            return sb.toString().trim();
        }
    }

    /** Abre la foto reducida hasta que su lado mayor no pase de 2000 px (evita quedarse sin memoria). */
    private static Bitmap cargar(Context ctx, Uri uri) throws Exception {
        // Two passes: the first reads only the image size without allocating pixels.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(in, null, opts); }
        // Longer side, so portrait and landscape photos get the same limit.
        int ancho = Math.max(opts.outWidth, opts.outHeight);
        int paso = 1;
        // Power-of-two step: a 4032 px side goes 4032, then 2016, then 1008, so paso ends as 4 and
        // the decoded side is about 1008 px.
        while (ancho / paso > 2000) { paso *= 2; }
        // Fresh options so inJustDecodeBounds is no longer set and pixels are really decoded.
        opts = new BitmapFactory.Options();
        opts.inSampleSize = paso;
        Bitmap bmp;
        // The stream is reopened because the first pass consumed it.
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) { bmp = BitmapFactory.decodeStream(in, null, opts); }
        // decodeStream returns null when the data is not a decodable image.
        if (bmp == null) { throw new Exception("No se puede abrir la foto (¿es un PDF? de momento se leen fotos)"); }
        return bmp;
    }

    /** ¿Este numero parece una distancia (con decimal) y no un entero? */
    private static boolean decimal(String n) { return n.contains(",") || n.contains("."); }

    /**
     * Pads one digit to two, so "5" becomes "05".
     */
    private static String dos(String s) { return s.length() == 1 ? "0" + s : s; }

    /**
     * Agrupa las palabras en FILAS por altura vertical: todo lo que está a la misma
     * altura forma la misma fila de la tabla.
     */
    public static List<Fila> filas(List<Pieza> pieces) {
        // Sorts a copy, leaving the caller's list untouched.
        List<Pieza> ord = new ArrayList<>(pieces);
        Collections.sort(ord, (a, b) -> Integer.compare(a.cy(), b.cy()));
        // altura tipica de una palabra = mediana de las alturas de las cajas
        List<Integer> hs = new ArrayList<>();
        for (Pieza p : ord) { hs.add(p.bounds.height()); }
        Collections.sort(hs);
        // Median box height, e.g. heights 10, 12, 30 give 12; the default only applies with no
        // words, when no rows are built anyway.
        int altura = hs.isEmpty() ? 20 : hs.get(hs.size() / 2);

        List<Fila> filas = new ArrayList<>();
        for (Pieza p : ord) {
            // Words come sorted by centre, so a word only needs comparing with the most recent
            // row.
            Fila ult = filas.isEmpty() ? null : filas.get(filas.size() - 1);
            // la misma fila si el centro vertical esta a menos de ~60% de una altura de palabra
            if (ult == null || Math.abs(p.cy() - (ult.top + ult.bottom) / 2) > altura * 0.6) {
                // New row when the centre is more than 0.6 of the median height from the row
                // centre: with height 20 the limit is 12, so against a row spanning 100 to 120
                // (centre 110) a word centred at 115 joins and one at 130 starts a new row.
                ult = new Fila();
                filas.add(ult);
            }
            ult.add(p);
        }
        // dentro de cada fila, de izquierda a derecha
        for (Fila f : filas) {
            // Within a row, words go left to right by left edge.
            Collections.sort(f.pieces, (a, b) -> Integer.compare(a.bounds.left, b.bounds.left));
        }
        return filas;
    }

    /**
     * Procesa la foto con ML Kit y devuelve el JSON de la ruta.
     * modo: 1=medias, 3=roadbook, cualquier otro=decide solo.
     */
    public static JSONObject leer(Context ctx, Uri uri, int modo, String nombreDefecto) throws Exception {
        Bitmap bmp = cargar(ctx, uri);

        // A recognizer per call, closed in finally even when recognition throws.
        TextRecognizer rec = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        Text result;
        try {
            // Tasks.await blocks the calling thread until recognition ends and fails if called on
            // the main thread; rotation 0 takes the bitmap as stored.
            result = Tasks.await(rec.process(InputImage.fromBitmap(bmp, 0)));
        } finally {
            rec.close();
        }

        List<Pieza> pieces = new ArrayList<>();
        StringBuilder todo = new StringBuilder();
        for (Text.TextBlock b : result.getTextBlocks()) {
            todo.append(b.getText()).append('\n');
            for (Text.Line l : b.getLines()) {
                for (Text.Element e : l.getElements()) {
                    if (e.getBoundingBox() != null) {
                        pieces.add(new Pieza(e.getText(), e.getBoundingBox()));
                    }
                }
            }
        }

        List<Fila> filas = filas(pieces);
        // qrs is replaced on every call before roadbook reads it.
        qrs = leerQr(bmp);

        // guardamos el texto por filas (así se ve cada tramo en su línea)
        StringBuilder filasTxt = new StringBuilder();
        for (Fila f : filas) { filasTxt.append(f.texto()).append('\n'); }
        // One line per row, overwriting the previous photo's text.
        ultimoTexto = filasTxt.toString();

        JSONObject salida = new JSONObject();
        salida.put("ok", true);
        salida.put("local", true);
        JSONObject rally = reglamento(todo.toString());
        if (rally.length() > 0) { salida.put("rally", rally); }
        // Mode 3 forces roadbook, mode 1 forces the speed table, any other value lets
        // pareceRoadbook decide.
        JSONArray tramos = (modo == 3 || (modo != 1 && pareceRoadbook(filas)))
                ? roadbook(ctx, bmp, filas, nombreDefecto)
                : tablaMedias(filas);
        salida.put("tramos", tramos);
        // The warning appears only when neither stages nor regulation data were found.
        if (tramos.length() == 0 && rally.length() == 0) {
            salida.put("aviso", "No he encontrado tramos, medias ni viñetas en esta página. "
                    + "Prueba con una foto más recta y con más luz.");
        }
        return salida;
    }

    /** Códigos QR de la imagen: valor (o coordenadas "lat,lon" si el QR trae un punto) y su centro vertical. */
    private static List<Object[]> leerQr(Bitmap bmp) {
        List<Object[]> out = new ArrayList<>();
        BarcodeScanner scanner = BarcodeScanning.getClient(
                new BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build());
        try {
            // Any failure ends the loop; codes added before it are still returned.
            for (Barcode b : Tasks.await(scanner.process(InputImage.fromBitmap(bmp, 0)))) {
                String val = b.getRawValue();
                // A geo point replaces the raw value with "lat,lon".
                if (b.getGeoPoint() != null) {
                    val = b.getGeoPoint().getLat() + "," + b.getGeoPoint().getLng();
                }
                // Codes without a value or a box are skipped, since roadbook needs the vertical
                // centre.
                if (val != null && b.getBoundingBox() != null) {
                    out.add(new Object[]{val, b.getBoundingBox().centerY()});
                }
            }
        } catch (Exception e) {
            // sin QR no pasa nada: la viñeta simplemente saldrá sin coordenadas
        } finally {
            scanner.close();
        }
        return out;
    }

    private static Double num(String s) {
        // Comma becomes dot, so "12,5" gives 12.5; anything unparsable gives null.
        try { return Double.parseDouble(s.replace(',', '.')); } catch (Exception e) { return null; }
    }

    private static List<String> numeros(String texto) {
        List<String> out = new ArrayList<>();
        // Group 1 of every NUM match, in reading order.
        Matcher m = NUM.matcher(texto);
        while (m.find()) { out.add(m.group(1)); }
        return out;
    }

    /** ¿Parece un roadbook? (al menos 4 filas con kilómetro creciente). */
    public static boolean pareceRoadbook(List<Fila> filas) {
        // Only the first decimal of each row counts; a value below the previous one is skipped
        // without resetting the count, so the four rows need not be adjacent. Rows 0,00, 1,25,
        // 1,25, 3,40 give four, since equal values count.
        double prev = -1;
        int seguidos = 0;
        for (Fila f : filas) {
            for (String n : numeros(f.texto())) {
                if (!decimal(n)) { continue; }   // solo distancias (en km), no enteros
                Double v = num(n);
                if (v != null && v >= prev) { seguidos++; prev = v; }
                // Stops after the row's first decimal, counted or not.
                break;
            }
        }
        return seguidos >= 4;
    }

    /**
     * Datos del reglamento leídos del texto (velocidad máxima, tolerancia,
     * zona sin control).
     */
    public static JSONObject reglamento(String texto) throws JSONException {
        JSONObject r = new JSONObject();
        // Lower-cased with newlines turned into spaces, so phrases split across blocks still
        // match.
        String t = texto.toLowerCase(java.util.Locale.ROOT).replace('\n', ' ');
        // velocidad máxima
        Matcher m = Pattern.compile("velocidad m[áa]xima[^\\d]{0,30}(\\d{2,3})\\s*km").matcher(t);
        // "velocidad máxima de 50 km/h" gives 50; only the first match is used.
        if (m.find()) { r.put("vel_max", Integer.parseInt(m.group(1))); }
        // tolerancia de los radares (% sobre la media)
        m = Pattern.compile("(\\d{1,2})\\s*%[^.]{0,60}(media|impuesta)").matcher(t);
        // The first percentage followed within 60 non-period characters by "media" or "impuesta",
        // e.g. "10 % sobre la media" gives 10.
        if (m.find()) { r.put("radar_pct", Integer.parseInt(m.group(1))); }
        // zona sin control junto al núcleo urbano, en metros
        int metros = -1;
        m = Pattern.compile("(\\d{3,4})\\s*m(?:etros)?[^.]{0,80}(poblaci|n[úu]cleo|casco)").matcher(t);
        // Metres are kept only if the word "control" appears anywhere in the text; "500 metros del
        // casco" gives 500.
        if (m.find() && t.contains("control")) { metros = Integer.parseInt(m.group(1)); }
        else {
            m = Pattern.compile("(\\d)\\s*km[^.]{0,80}(poblaci|n[úu]cleo|casco)").matcher(t);
            // Fallback with a single-digit kilometre value, so "1 km del núcleo" gives 1000.
            if (m.find() && t.contains("control")) { metros = Integer.parseInt(m.group(1)) * 1000; }
        }
        // Keys are added only when found; an empty object makes leer omit "rally".
        if (metros >= 0) { r.put("sin_control_m", metros); }
        return r;
    }

    // ---- roadbook: cada fila con km es una viñeta; se recorta su dibujo y se
    // buscan sus coordenadas. Todas las viñetas van en un único tramo. ----
    public static JSONArray roadbook(Context ctx, Bitmap bmp, List<Fila> filas, String nombreDefecto) throws JSONException {
        // tcs and kms are parallel: entry j of each describes the same reference row.
        List<int[]> tcs = new ArrayList<>();           // int[]{indiceDeLaFila}
        List<double[]> kms = new ArrayList<>();        // double[]{km, km_parcial, num}
        String seccion = "", sector = "";
        // Only the first stage label found is kept; later ones are ignored.
        String actual = null;
        double prevKm = -1;
        for (int i = 0; i < filas.size(); i++) {
            String txt = filas.get(i).texto();
            // Section and sector keep the last value seen in the page.
            Matcher sm = SECCION.matcher(txt);   if (sm.find()) { seccion = sm.group(1); }
            Matcher sc = SECTOR.matcher(txt);    if (sc.find()) { sector = sc.group(1); }
            Matcher tm = TRAMO.matcher(txt);
            if (actual == null && tm.find()) {
                // "T.C. 3" becomes "TC 3": dots and spaces are removed from the label.
                actual = tm.group(1).toUpperCase(java.util.Locale.ROOT).replaceAll("[.\\s]", "") + " " + tm.group(2);
            }
            // leer los numeros de la fila, de izquierda a derecha: un entero (< 500)
            // antes de cualquier decimal es el numero de la viñeta; el 1º con DECIMAL
            // es el km de la fila; el 2º, el parcial.
            Double km = null, parcial = null, num = null;
            // Example row "12 4,35 0,80 Cruce" gives num 12, km 4.35 and parcial 0.80; integers
            // after the first decimal are ignored.
            for (String tok : numeros(txt)) {
                Double v = num(tok); if (v == null) { continue; }
                if (!decimal(tok) && num == null && km == null && v < 500) { num = v; continue; }
                if (decimal(tok)) {
                    if (km == null) { km = v; continue; }
                    parcial = v; break;
                }
            }
            // fila de viñeta: el km no puede retroceder (con una pequeña tolerancia)
            // y debe ser menor que 999.
            if (km != null && km >= prevKm - 0.0005 && km < 999) {
                // A row counts when its km is under 999 and not below the previous accepted km
                // minus 0.0005; rejected rows leave prevKm unchanged.
                tcs.add(new int[]{i});
                // parcial -1 marks no partial; without a number the reference gets its 1-based
                // position, since tcs already holds it.
                kms.add(new double[]{km, parcial == null ? -1 : parcial, num == null ? tcs.size() : num});
                prevKm = km;
            }
        }
        JSONArray tramos = new JSONArray();
        // No reference rows means an empty stage list.
        if (tcs.isEmpty()) { return tramos; }

        // Name precedence: stage label, then sector with optional section prefix (section 2,
        // sector 4 gives "S2 · Sector 4"), then nombreDefecto, then "TR 1".
        String nombre = actual != null ? actual
                : (!sector.isEmpty() ? (seccion.isEmpty() ? "" : "S" + seccion + " · ") + "Sector " + sector
                : (nombreDefecto != null && !nombreDefecto.isEmpty() ? nombreDefecto : "TR 1"));
        // With both sector and label, the stage becomes e.g. "S2 · Sector 4 · TC 3".
        String nombreT = (!sector.isEmpty() && actual != null)
                ? (seccion.isEmpty() ? "" : "S" + seccion + " · ") + "Sector " + sector + " · " + actual
                : nombre;

        JSONObject t = new JSONObject();
        t.put("nombre", nombreT);
        if (!seccion.isEmpty()) { t.put("seccion", seccion); }
        JSONArray refs = new JSONArray();
        JSONArray medias = new JSONArray();

        // Crops go under the app's files directory; if it cannot be created, the write throws and
        // is caught below, leaving the reference without an image.
        File dirVin = new File(ctx.getFilesDir(), "vinetas");
        //noinspection ResultOfMethodCallIgnored
        dirVin.mkdirs();
        int ancho = bmp.getWidth(), alto = bmp.getHeight();

        for (int j = 0; j < tcs.size(); j++) {
            int i0 = tcs.get(j)[0];
            // las filas de la viñeta van desde su propia fila hasta la siguiente viñeta
            int i1 = (j + 1 < tcs.size()) ? tcs.get(j + 1)[0] : filas.size();
            Fila hdr = filas.get(i0);
            // The crop starts 6 px above the header row; it ends 6 px above the next reference (at
            // least 20 px lower) or, for the last one, eight header heights below its top, capped
            // at the image: top 900 and bottom 930 give 1140.
            int y0 = Math.max(0, hdr.top - 6);
            // final de la viñeta: hasta el inicio de la siguiente; en la ULTIMA,
            // ocho alturas de su propia fila
            int y1 = (j + 1 < tcs.size()) ? Math.max(y0 + 20, filas.get(i1).top - 6)
                    : Math.min(alto, hdr.top + (hdr.bottom - hdr.top) * 8);
            // final de la parte NUMERICA de la tabla (hasta el ultimo numero de la cabecera)
            int limite = hdr.left;
            // limite ends as the right edge of the rightmost purely numeric word in the header, or
            // the row's left edge if there is none.
            for (Pieza p : hdr.pieces) {
                if (p.text.matches("[\\d.,]+")) { limite = Math.max(limite, p.bounds.right); }
            }
            // texto de la viñeta: palabras que no son numeros, a la derecha de la parte
            // numerica y pasada la mitad izquierda de la foto
            int xref = ancho;
            StringBuilder refTxt = new StringBuilder();
            // Kept words are non-numeric and start both past limite plus 5% of the width and past
            // 45% of it: width 1000 and limite 300 need a left edge beyond 450.
            for (int i = i0; i < i1; i++) {
                for (Pieza p : filas.get(i).pieces) {
                    if (p.bounds.left <= limite + ancho * 0.05
                            || p.text.matches("[\\d.,]+") || p.bounds.left <= ancho * 0.45) { continue; }
                    // xref tracks the leftmost kept word, where the drawing ends.
                    xref = Math.min(xref, p.bounds.left);
                    refTxt.append(p.text).append(' ');
                }
            }
            String refStr = refTxt.toString().trim();
            // media que trae el propio texto de la viñeta
            Matcher vm = Pattern.compile("(?i)(?:media|vm|v\\.m\\.?)\\s*[:=]?\\s*(\\d{2,3}(?:[.,]\\d+)?)")
                    .matcher(refStr);
            // "media: 60" gives 60; it is kept below only if between 10 and 150.
            Double vmean = vm.find() ? num(vm.group(1)) : null;
            // el dibujo va entre la parte numerica y el texto de la viñeta
            int x0 = Math.min(ancho - 10, limite + 8);
            // Without reference text the drawing ends at 75% of the width; otherwise 8 px left of
            // the text.
            xref = xref == ancho ? (int) (ancho * 0.75) : xref - 8;
            // At least 20 px wide and never past the image: limite 300 and text at 600 give x0
            // 308, end 592 and width 284.
            int xrefFinal = Math.max(x0 + 20, Math.min(ancho, xref));
            int wCrop = xrefFinal - x0;

            String img = "";
            try {
                // Crops 20 px or smaller in either direction are skipped.
                if (y1 - y0 > 20 && wCrop > 20) {
                    // Width and height are clamped so the crop stays inside the bitmap.
                    Bitmap crop = Bitmap.createBitmap(bmp, x0, y0,
                            Math.min(ancho - x0, wCrop), Math.min(alto - y0, y1 - y0));
                    // Timestamp plus index keeps names distinct within one call.
                    File f = new File(dirVin, "v_" + System.currentTimeMillis() + "_" + j + ".png");
                    try (FileOutputStream fos = new FileOutputStream(f)) {
                        crop.compress(Bitmap.CompressFormat.PNG, 90, fos);
                    }
                    img = f.getAbsolutePath();
                }
            } catch (Exception ignorado) { /* sin viñeta */ }

            double[] kv = kms.get(j);
            // coordenadas: primero un QR a la altura de la viñeta; si no, un plus code
            // en el texto de sus filas.
            Object[] loc = null;
            // A QR whose centre lies in [y0, y1) is passed to PlusCode.buscar; the first non-null
            // result wins.
            for (Object[] qr : qrs) {
                int qy = (Integer) qr[1];
                if (qy >= y0 && qy < y1) { loc = PlusCode.buscar((String) qr[0]); if (loc != null) { break; } }
            }
            if (loc == null) {
                // Fallback: each row of the reference is tried in order.
                for (int i = i0; i < i1; i++) { loc = PlusCode.buscar(filas.get(i).texto()); if (loc != null) { break; } }
            }
            JSONObject ref = new JSONObject();
            if (loc != null) {
                // lat and lon are written unless both are zero; plus only when its string is not
                // empty.
                if ((Double) loc[0] != 0 || (Double) loc[1] != 0) { ref.put("lat", loc[0]).put("lon", loc[1]); }
                if (!((String) loc[2]).isEmpty()) { ref.put("plus", loc[2]); }
            }
            ref.put("km", kv[0]);
            if (kv[1] >= 0) { ref.put("parcial", kv[1]); }
            // The number is stored as an integer, dropping any fraction.
            ref.put("num", (int) kv[2]);
            ref.put("texto", refStr);
            if (!img.isEmpty()) { ref.put("imagen", img); }
            refs.put(ref);
            // Only averages between 10 and 150 become kilometre to average pairs.
            if (vmean != null && vmean >= 10 && vmean <= 150) {
                medias.put(new JSONObject().put("km", kv[0]).put("media", vmean));
            }
        }

        t.put("refs", refs);
        if (medias.length() > 0) { t.put("medias", medias); }
        // Every reference goes in this single stage.
        tramos.put(t);
        return tramos;
    }

    // ---- tabla de medias (TRAMO por TRAMO) ----
    public static JSONArray tablaMedias(List<Fila> filas) throws JSONException {
        JSONArray tramos = new JSONArray();
        String seccion = "", sector = "";
        // Current stage; rows before the first stage are skipped.
        JSONObject actual = null;
        for (Fila f : filas) {
            String txt = f.texto();
            Matcher sm = SECCION.matcher(txt);   if (sm.find()) { seccion = sm.group(1); }
            Matcher sc = SECTOR.matcher(txt);    if (sc.find()) { sector = sc.group(1); }
            Matcher tm = TRAMO.matcher(txt);
            // A speed word before the label, as in "media TC 3", keeps the row from opening a
            // stage; start is only read when find succeeded.
            boolean conNombre = tm.find() && !MEDIA.matcher(txt.substring(0, tm.start())).find();
            // find(0) restarts the search because find above already consumed the match; a section
            // or sector opens a stage only when none exists yet.
            if (conNombre || (actual == null && (sm.find(0) || sc.find(0)))) {
                actual = new JSONObject();
                String nombre;
                if (conNombre) {
                    // Numbers with optional km or h units are removed from the rest, so "TC 3 Alto
                    // 12,50 km" gives "TC 3 · Alto"; descriptions of two characters or fewer are
                    // dropped.
                    String desc = tm.group(3).replaceAll("[\\d.,:]+\\s*(km|h)?", " ").replaceAll("\\s+", " ").trim();
                    nombre = tm.group(1).toUpperCase(java.util.Locale.ROOT).replaceAll("[.\\s]", "") + " " + tm.group(2)
                            + (desc.length() > 2 ? " · " + desc : "");
                } else {
                    // Example: section 2 and sector 4 give "S2 Sector 4"; with no sector, "TR 1".
                    nombre = (seccion.isEmpty() ? "" : "S" + seccion + " ") + (sector.isEmpty() ? "TR 1" : "Sector " + sector);
                }
                // The sector is prefixed unless the name already mentions it.
                if (!sector.isEmpty() && !nombre.toLowerCase().contains("sector")) {
                    nombre = "Sector " + sector + " · " + nombre;
                }
                actual.put("nombre", nombre.trim());
                if (!seccion.isEmpty()) { actual.put("seccion", seccion); }
                // The stage is appended right away; later puts on actual modify the same object
                // inside tramos.
                actual.put("medias", new JSONArray());
                tramos.put(actual);
            }
            if (actual == null) { continue; }
            Matcher dist = DIST.matcher(txt);
            Matcher enl = Pattern.compile("(?i)\\benlace\\b[^\\d]{0,20}(\\d{1,3}[.,]\\d{1,3})").matcher(txt);
            // A link distance wins over a plain distance in the same row; either overwrites the
            // value of an earlier row.
            if (enl.find()) { actual.put("enlace", num(enl.group(1))); }
            else if (dist.find()) { actual.put("km", num(dist.group(2))); }
            // A time on a row mentioning tiempo, total, ideal or duración becomes the stage time;
            // otherwise on a salida or hora row it becomes the start.
            String h = tiempo(txt);
            if (h != null && txt.toLowerCase().matches(".*(tiempo|total|ideal|duraci).*")) { actual.put("tiempo", h); }
            else if (h != null && txt.toLowerCase().matches(".*(salida|hora).*")) { actual.put("salida", h); }
            // parejas KILÓMETRO → MEDIA: primer decimal pequeño = km; un valor 10-150 = media
            List<String> nums = numeros(txt.replaceAll(HORA.pattern(), " "));
            // Times were blanked first so "10:30" cannot feed the number list.
            Double km = null, mediaf = null;
            for (String n : nums) {
                Double v = num(n);
                if (v == null) { continue; }
                // The first decimal under 400, seen before any average, is the km; the first later
                // value from 10 to 150 is the average: "12,50 60" gives km 12.5 and average 60.
                if (km == null && decimal(n) && v < 400 && mediaf == null) { km = v; continue; }
                if (mediaf == null && v >= 10 && v <= 150) { mediaf = v; }
            }
            if (km == null && mediaf != null && nums.size() >= 2) {
                Double v0 = num(nums.get(0));
                // A row like "0 50" has no decimal; a leading zero then gives km 0.
                if (v0 != null && v0 == 0.0) { km = 0.0; }
            }
            // The pair is stored only with a speed word or at most four numbers in the row.
            if (km != null && mediaf != null && (MEDIA.matcher(txt).find() || nums.size() <= 4)) {
                actual.getJSONArray("medias").put(new JSONObject().put("km", km).put("media", mediaf));
            }
        }
        JSONArray out = new JSONArray();
        for (int i = 0; i < tramos.length(); i++) {
            JSONObject t = tramos.getJSONObject(i);
            // Stages with no pairs, km or time are dropped, including those holding only a link
            // distance.
            if (t.getJSONArray("medias").length() > 0 || t.has("km") || t.has("tiempo")) { out.put(t); }
        }
        return out;
    }

    /**
     * Order: letter form first, then h:mm:ss, then h:mm with ":00" appended, so "Salida 9:05"
     * gives "9:05:00" and "2h 5m" gives "2:05:00"; null when nothing matches.
     */
    public static String tiempo(String txt) {
        Matcher m = HMS.matcher(txt);
        if (m.find()) {
            return Integer.parseInt(m.group(1)) + ":" + dos(m.group(2)) + ":" + dos(m.group(3) == null ? "0" : m.group(3));
        }
        Matcher m2 = Pattern.compile("\\b(\\d{1,2}):(\\d{2}):(\\d{2})\\b").matcher(txt);
        if (m2.find()) { return m2.group(1) + ":" + m2.group(2) + ":" + m2.group(3); }
        Matcher m3 = Pattern.compile("\\b(\\d{1,2}):(\\d{2})\\b").matcher(txt);
        if (m3.find()) { return m3.group(1) + ":" + m3.group(2) + ":00"; }
        return null;
    }
}
