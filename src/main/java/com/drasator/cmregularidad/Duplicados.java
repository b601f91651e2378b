/*
 * Fingerprints stored pages and removes repeats. revisar first checks that the page is still
 * listed in one of the doc_0…doc_9 page lists. It then builds the page's fingerprint with huella,
 * adds its text, saves it under the page URI in the "doc_meta" JSON, and compares it with every
 * other listed page through iguales. On the first match, one of the two pages is dropped through
 * quitar. Both public methods are synchronized on the class, so a removal never interleaves with a
 * scan, and all shared state lives in the SharedPreferences from Almacen.prefs.
 */
package com.drasator.cmregularidad;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detecta y elimina fotos repetidas. Cada página guarda una huella:
 * MD5 (clave rápida) + dHash de 64 bits.
 *
 * Dos páginas son iguales con el mismo MD5, o si ambas son imágenes con
 * hash prácticamente igual y ≥80% de palabras comunes en su texto.
 */
final class Duplicados {
    // Distancia máxima (bits distintos) entre los dHash de dos fotos parecidas.
    private static final int PARECIDAS = 6;

    private Duplicados() {}

    /**
     * Weighted grey level scaled by 100, since the weights add up to 100; white gives 25500. Only
     * neighbouring values are compared, so the scale doesn't matter.
     */
    private static int gris(int color) {
        return Color.red(color) * 30 + Color.green(color) * 59 + Color.blue(color) * 11;
    }

    /** MD5 + dHash de una página. {img:false} si no es una imagen decodificable. */
    private static JSONObject huella(Context contexto, Uri pagina) throws IOException,
            NoSuchAlgorithmException, JSONException {
        // The page is opened three times: for the MD5 of all its bytes, for its size only, and for
        // a reduced decode. Each stream is closed by its own try block.
        JSONObject r = new JSONObject();
        MessageDigest md = MessageDigest.getInstance("MD5");
        try (InputStream in = contexto.getContentResolver().openInputStream(pagina)) {
            byte[] b = new byte[65536];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(b)) > 0; ) md.update(b, 0, n);
        }
        StringBuilder hex = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, giving a 32-character key.
        for (byte x : md.digest()) hex.append(String.format("%02x", x));
        r.put("md5", hex.toString());

        // Decodificado solo de bounds: no consume memoria de píxeles.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = contexto.getContentResolver().openInputStream(pagina)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        // A width of zero or less means BitmapFactory could not read the bytes as an image; such
        // pages can only match by MD5.
        if (bounds.outWidth <= 0) {
            r.put("img", false);
            return r;
        }
        r.put("img", true);
        // Píxeles de la imagen original.
        r.put("px", (long) bounds.outWidth * bounds.outHeight);

        BitmapFactory.Options reducir = new BitmapFactory.Options();
        // Sampling aims for a shorter side of about 64 px. For example, 3000x4000 gives 3000/64 =
        // 46, and a short side under 128 px keeps 1.
        reducir.inSampleSize = Math.max(1, Math.min(bounds.outWidth, bounds.outHeight) / 64);
        Bitmap small;
        try (InputStream in = contexto.getContentResolver().openInputStream(pagina)) {
            small = BitmapFactory.decodeStream(in, null, reducir);
        }
        // When the reduced decode fails, the record keeps img true and px but has no "d", so
        // iguales reads the hash as 0.
        if (small == null) return r;
        // dHash: 9x8 en gris, compara píxel con su vecino de la derecha.
        Bitmap mini = Bitmap.createScaledBitmap(small, 9, 8, true);
        long hash = 0;
        for (int fila = 0; fila < 8; fila++) {
            for (int col = 0; col < 8; col++) {
                // Shifting before setting leaves the first comparison (row 0, column 0) in the top
                // bit after all 64 steps.
                hash <<= 1;
                if (gris(mini.getPixel(col, fila)) > gris(mini.getPixel(col + 1, fila))) hash |= 1;
            }
        }
        r.put("d", hash);
        return r;
    }

    private static boolean iguales(JSONObject a, JSONObject b) {
        // Identical bytes count as a duplicate whatever else differs. An empty md5 never matches,
        // so records without one skip this test.
        if (!a.optString("md5").isEmpty() && a.optString("md5").equals(b.optString("md5"))) return true;
        long da = a.optLong("d", 0), db = b.optLong("d", 0);
        if (!a.optBoolean("img") || !b.optBoolean("img")) return false;
        // Hashes that differ in 7 bits are rejected; those differing in 6 or fewer go on to the
        // text check.
        if (Long.bitCount(da ^ db) > PARECIDAS) return false;
        Set<String> wa = palabras(a.optString("tx")), wb = palabras(b.optString("tx"));
        // A page with no word of two or more characters never matches by hash alone.
        if (wa.isEmpty() || wb.isEmpty()) return false;
        Set<String> inter = new HashSet<>(wa);
        inter.retainAll(wb);
        Set<String> union = new HashSet<>(wa);
        union.addAll(wb);
        // Shared words over all distinct words: 8 shared out of 10 gives 8 >= 8.0, which matches,
        // while 7 out of 10 does not.
        return inter.size() >= union.size() * 0.8;
    }

    private static Set<String> palabras(String texto) {
        Set<String> r = new HashSet<>();
        // Splits on any run of characters that are neither letters nor digits. Locale.ROOT keeps
        // lowercasing independent of the device language. One-character pieces are dropped.
        for (String w : texto.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (w.length() >= 2) r.add(w);
        }
        return r;
    }

    /** Quita una página de los documentos y de sus metadatos. */
    public static synchronized void quitar(Context c, Uri uri) {
        // Every failure is swallowed. An exception before apply leaves the stored lists untouched.
        try {
            SharedPreferences p = Almacen.prefs(c);
            SharedPreferences.Editor e = p.edit();
            // Only document ids 0 to 9 are checked.
            for (int id = 0; id < 10; id++) {
                JSONArray lista = new JSONArray(p.getString("doc_" + id + "_paginas", "[]"));
                JSONArray sin = new JSONArray();
                boolean esta = false;
                for (int i = 0; i < lista.length(); i++) {
                    // Every occurrence of the URI is dropped, even if it appears several times in
                    // one list.
                    if (lista.getString(i).equals(uri.toString())) esta = true;
                    else sin.put(lista.getString(i));
                }
                if (esta) {
                    e.putString("doc_" + id + "_paginas", sin.toString());
                    // La portada pasa a ser la primera página que queda.
                    String portada = sin.length() == 0 ? "" : sin.getString(0);
                    // The cover becomes an empty string when the document has no pages left.
                    e.putString("doc_" + id, portada);
                }
            }
            // The URI key is removed from these three objects even when no page list contained it.
            for (String clave : new String[]{"doc_meta", "doc_titulos", "doc_textos"}) {
                JSONObject o = new JSONObject(p.getString(clave, "{}"));
                o.remove(uri.toString());
                e.putString(clave, o.toString());
            }
            e.apply();
            // Si la página es una foto propia (ApkProvider), se borra también su fichero.
            String propio = "content://" + c.getPackageName() + ".apk";
            // Only URIs whose authority is this package name plus ".apk" qualify. The last path
            // segment is passed to ApkProvider.foto, and the result of delete is ignored.
            if (propio.equals("content://" + uri.getAuthority()) && uri.getLastPathSegment() != null) {
                ApkProvider.foto(c, uri.getLastPathSegment()).delete();
            }
        } catch (Exception ignorado) {}
    }

    /**
     * Tras guardar (o refrescar) una página: calcula su huella y la
     * compara con las de las demás páginas. Si es duplicada, quita una de
     * las dos y devuelve la quitada; si no, null.
     */
    public static synchronized Uri revisar(Context c, Uri nueva, String texto) {
        try {
            SharedPreferences p = Almacen.prefs(c);
            // ¿Sigue en el almacén?
            boolean viva = false;
            // The scan stops as soon as the URI is found in any list.
            for (int id = 0; id < 10 && !viva; id++) {
                JSONArray lista = new JSONArray(p.getString("doc_" + id + "_paginas", "[]"));
                for (int i = 0; i < lista.length() && !viva; i++) viva = nueva.toString().equals(lista.optString(i));
            }
            // A page already removed, for example by an earlier check, needs no comparison.
            if (!viva) return null;
            JSONObject meta = new JSONObject(p.getString("doc_meta", "{}"));
            JSONObject mia = huella(c, nueva);
            // "t" keeps the full text length for the tie-break, while "tx" keeps at most 3000
            // characters for the word comparison.
            mia.put("t", texto == null ? 0 : texto.length());
            mia.put("tx", texto == null ? "" : (texto.length() > 3000 ? texto.substring(0, 3000) : texto));
            meta.put(nueva.toString(), mia);
            // The fingerprint is saved before comparing, so it stays stored even when no duplicate
            // turns up.
            p.edit().putString("doc_meta", meta.toString()).apply();

            for (int id = 0; id < 10; id++) {
                JSONArray lista = new JSONArray(p.getString("doc_" + id + "_paginas", "[]"));
                for (int i = 0; i < lista.length(); i++) {
                    String otra = lista.getString(i);
                    // Pages never fingerprinted have no entry in meta, so optJSONObject gives null
                    // and they are skipped.
                    if (otra.equals(nueva.toString())) continue;
                    JSONObject huellaOtra = meta.optJSONObject(otra);
                    if (huellaOtra == null || !iguales(mia, huellaOtra)) continue;
                    // Se queda la de más texto; con el mismo texto, la de más
                    // píxeles (con empate se quita la otra).
                    int tn = mia.optInt("t"), to = huellaOtra.optInt("t");
                    // With t 120 against 80, the other page goes; with 80 against 120, the new one
                    // goes; with equal text and equal px, the other page goes because of >=.
                    Uri quitada = tn > to ? Uri.parse(otra) : (tn < to ? nueva
                            : (mia.optLong("px") >= huellaOtra.optLong("px") ? Uri.parse(otra) : nueva));
                    // Only the first match is handled; one removal ends the scan.
                    quitar(c, quitada);
                    return quitada;
                }
            }
        } catch (Exception ignorado) {}
        return null;
    }
}
