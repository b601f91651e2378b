/*
 * Extracts a location from free text, as decimal "lat, lng" or as an Open Location Code, and
 * converts between coordinates and those codes. codificar always yields the 11-character form
 * (eight digits, '+', two). decodificar turns a full code into its cell centre. recuperar rebuilds
 * a short code by borrowing leading digits from a reference point. buscar ties these together but
 * decodes only full codes.
 */
package com.drasator.cmregularidad;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Open Location Code (Plus Code) con alfabeto de OLC. */
final class PlusCode {

    private static final String ALF = "23456789CFGHJMPQRVWX";
    /**
     * Degrees covered by one digit in each of the five pairs; each step is a twentieth of the one
     * before.
     */
    private static final double[] RES = {20, 1, 0.05, 0.0025, 0.000125};

    private PlusCode() {}

    /** Busca en un texto unas coordenadas decimales o un plus code. Devuelve
     * {lat, lng, plus code ("" si eran coordenadas)}; las coordenadas vienen 0,0 cuando el
     * plus code no es completo o no se pudo decodificar. */
    public static Object[] buscar(String texto) {
        if (texto == null) return null;
        // Coordenadas "lat, lng" en decimal.
        Matcher coordenadas = Pattern.compile("(-?\\d{1,2}\\.\\d{3,})\\s*,\\s*(-?\\d{1,3}\\.\\d{3,})")
                .matcher(texto);
        if (coordenadas.find())
            return new Object[]{Double.parseDouble(coordenadas.group(1)), Double.parseDouble(coordenadas.group(2)), ""};
        Matcher m = Pattern.compile("(?i)\\b([23456789CFGHJMPQRVWX]{4,8}\\+[23456789CFGHJMPQRVWX]{2,3})\\b")
                .matcher(texto);
        while (m.find()) {
            String c = m.group(1).toUpperCase(Locale.ROOT);
            // Digits before '+' must come in pairs (4, 6 or 8), so a 5- or 7-digit match is
            // skipped and the search goes on.
            if (c.indexOf('+') % 2 != 0) continue;          // descarta códigos malformados
            if (completo(c)) {
                double[] ll = decodificar(c);
                if (ll != null) return new Object[]{ll[0], ll[1], c};
            }
            // The first well-formed match ends the search even when it cannot be decoded.
            return new Object[]{0.0, 0.0, c};               // sin coordenadas propias
        }
        return null;
    }

    public static String codificar(double lat, double lng) {
        double la = Math.min(89.9999999, Math.max(-90, lat)) + 90;
        // Wraps any longitude into [0, 360): -200 gives -20 % 360 = -20, then +360 and % 360 give
        // 340.
        double lo = (((lng + 180) % 360) + 360) % 360;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            // Clamping keeps floating-point drift from producing an index outside the 20-symbol
            // alphabet.
            int ai = Math.min(19, Math.max(0, (int) Math.floor(la / RES[i])));
            int oi = Math.min(19, Math.max(0, (int) Math.floor(lo / RES[i])));
            la -= ai * RES[i];
            lo -= oi * RES[i];
            sb.append(ALF.charAt(ai)).append(ALF.charAt(oi));
            // Trace for 0,0: la=90 and lo=180 give digits 4 and 9 ('6','F'), the remainders 10 and
            // 0 give 'G','2', and the rest are '2', so 6FG22222+22.
            if (i == 3) sb.append('+');
        }
        return sb.toString();
    }

    public static boolean completo(String pluscode) {
        return pluscode.indexOf('+') == 8;
    }

    /** Decodifica un plus code completo a su centro. Devuelve {lat, lng} o null. */
    public static double[] decodificar(String pluscode) {
        String c = pluscode.toUpperCase(Locale.ROOT).replace("+", "").replace("0", "");
        // Fewer than two digits, or an odd count below 11, cannot form whole pairs.
        if (c.length() < 2 || (c.length() % 2 == 1 && c.length() < 11)) return null;
        double lat = 0, lng = 0, res = 0, lres = 0;
        int lim = Math.min(10, c.length());
        for (int i = 0; i + 1 < lim; i += 2) {
            int a = ALF.indexOf(c.charAt(i));
            int b = ALF.indexOf(c.charAt(i + 1));
            if (a < 0 || b < 0) return null;
            lres = RES[i / 2];
            lat += a * lres;
            lng += b * lres;
            res = lres;
        }
        for (int i = 10; i < c.length(); i++) {
            int v = ALF.indexOf(c.charAt(i));
            if (v < 0) return null;
            res /= 5;
            lres /= 4;
            // Digits past the tenth split the cell into 5 rows by 4 columns: the row v/4 adds
            // latitude and the column v%4 adds longitude.
            lat += (v / 4) * res;
            lng += (v % 4) * lres;
        }
        // Adding half the last step returns the cell centre; for 6FG22222+22 this is about
        // 0.0000625, 0.0000625.
        return new double[]{lat + res / 2 - 90, lng + lres / 2 - 180};
    }

    /** Plus code corto → su centro, reconstruyéndolo contra la referencia. */
    public static double[] recuperar(String pc, double refLat, double refLng) {
        String c = pc.toUpperCase(Locale.ROOT);
        if (completo(c)) return decodificar(c);
        int i = c.indexOf('+');
        if (i < 2 || i > 8) return null;
        int missing = 8 - i;
        // Size in degrees of the cell fixed by the missing prefix: 4 missing digits give 20^0 = 1,
        // and 2 give 20.
        double res = Math.pow(20, 2 - missing / 2.0);
        double areaEdge = res / 2;
        double[] full = decodificar(codificar(refLat, refLng).substring(0, missing) + c);
        if (full == null) return null;
        // Moves to the neighbouring cell when the result is more than half a cell from the
        // reference. With res 1, a reference latitude of 40.9 and a decoded 40.1, 40.4 > 40.1, so
        // the latitude becomes 41.1.
        if ((refLat + areaEdge < full[0]) && (full[0] - res >= -90)) {
            full[0] = full[0] - res;
        } else if ((refLat - areaEdge > full[0]) && (full[0] + res <= 90)) {
            full[0] = full[0] + res;
        }
        if (refLng + areaEdge < full[1]) {
            full[1] = full[1] - res;
        } else if (refLng - areaEdge > full[1]) {
            full[1] = full[1] + res;
        }
        return full;
    }
}
