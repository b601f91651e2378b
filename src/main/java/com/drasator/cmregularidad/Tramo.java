/*
 * Models one stage of the roadbook: its length, roadbook time and link distance, plus zones,
 * references and speed averages, all positioned in metres from the stage start. The user edits
 * each list as text; leerZonas, leerRefs and leerMedias parse it, and the *ComoTexto methods write
 * it back in a form those parsers accept. idealSeg, distanciaIdeal, indiceMedia and proxima treat
 * medias as a stepwise speed profile and assume it is sorted by desdeM. leerMedias and grabarMedia
 * keep that order, while de keeps whatever order was stored. de and json turn one stage into one
 * JSON object and back.
 */
package com.drasator.cmregularidad;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Un tramo: datos del roadbook ligados a sus medias. */
final class Tramo {
    String nombre;
    double longitudM;                       // longitud del tramo, metros
    /**
     * Zero means no roadbook time, so objetivoS falls back to the time computed from the speed
     * averages.
     */
    double tiempoRbS;                       // tiempo roadbook, s (0 = desconocido)
    double enlaceM;                         // enlace, metros (0 = no hay)
    final List<Zona> zonas = new ArrayList<>();
    final List<Ref> refs = new ArrayList<>();
    /**
     * The last average has no end: idealSeg and distanciaIdeal extend it indefinitely, even past
     * longitudM.
     */
    final List<Media> medias = new ArrayList<>();

    public Tramo(String nombre) {
        this.nombre = nombre;
    }

    /** Velocidad media: desde un punto del tramo (metros) hasta el siguiente cambio. */
    public static final class Media {
        final double desdeM;
        final double kmh;

        public Media(double desdeM, double kmh) {
            this.desdeM = desdeM;
            this.kmh = kmh;
        }
    }

    /** Una zona del roadbook: de… hasta… (metros de tramo). tipo = 0 sin control / 1 nota. */
    public static final class Zona {
        static final int SIN_CONTROL = 0;
        static final int NOTA = 1;
        final double desdeM;
        final double hastaM;
        final int tipo;
        /**
         * Never null: the constructor turns null into an empty string.
         */
        final String texto;

        public Zona(double desdeM, double hastaM, int tipo, String texto) {
            this.desdeM = desdeM;
            this.hastaM = hastaM;
            this.tipo = tipo;
            this.texto = texto == null ? "" : texto;
        }

        /**
         * The interval includes desdeM but not hastaM, so where one zone ends and the next begins,
         * the point belongs to the next zone.
         */
        public boolean dentro(double m) {
            return m >= desdeM && m < hastaM;
        }
    }

    /** Zonas escritas a mano, una por línea: "desde  hasta  [S|N]  [texto]" (km). */
    public static List<Zona> leerZonas(String texto) {
        List<Zona> salida = new ArrayList<>();
        if (texto == null) {
            return salida;
        }
        for (String linea : texto.split("\\r?\\n")) {
            String[] trozos = linea.trim().split("[\\s;|]+", 4);
            if (trozos.length < 2) {
                continue;
            }
            Double desdeKm = numero(trozos[0]);
            Double hastaKm = numero(trozos[1]);
            // Lines with an unreadable bound, or with an end at or before the start, are dropped,
            // so every zone keeps hastaM > desdeM.
            if (desdeKm == null || hastaKm == null || hastaKm <= desdeKm) {
                continue;
            }
            int tipo = Zona.SIN_CONTROL;            // por defecto: sin control
            String textoZona = "";
            if (trozos.length >= 3) {
                String tercero = trozos[2];
                if (tercero.equalsIgnoreCase("N")) {
                    tipo = Zona.NOTA;
                } else if (!tercero.equalsIgnoreCase("S")) {
                    textoZona = tercero;            // si no es la letra, ya es el texto
                }
                if (trozos.length == 4) {
                    textoZona = textoZona.isEmpty() ? trozos[3] : textoZona + " " + trozos[3];
                }
            }
            salida.add(new Zona(desdeKm * 1000.0, hastaKm * 1000.0, tipo, textoZona.trim()));
        }
        Collections.sort(salida, (a, b) -> Double.compare(a.desdeM, b.desdeM));
        return salida;
    }

    public static final class Ref {
        final double km;            // posición, metros
        final String texto;
        /**
         * conPosicion treats exactly 0,0 as no position, so a real point at 0,0 cannot be stored.
         */
        double lat;                 // GPS, si se tiene (0 = sin GPS)
        double lon;
        double parcialM = -1.0;     // parcial, metros (-1 = no hay)
        int num = 0;                // número de referencia (0 = sin número)
        String imagen = "";         // imagen asociada
        String plus = "";           // plus code, para recuperar la posición

        public Ref(double km, String texto, double lat, double lon) {
            this.km = km;
            this.texto = texto == null ? "" : texto;
            this.lat = lat;
            this.lon = lon;
        }

        public boolean conPosicion() {
            return lat != 0.0 || lon != 0.0;
        }

        /** Recupera las coordenadas a partir del plus code (necesita una posición de referencia
         *  cercana). Si la referencia ya era con GPS, no hace nada. */
        public boolean completar(double refLat, double refLon) {
            if (conPosicion() || plus.isEmpty()) {
                return conPosicion();
            }
            double[] coordenadas = PlusCode.recuperar(plus, refLat, refLon);
            if (coordenadas == null) {
                return false;
            }
            lat = coordenadas[0];
            lon = coordenadas[1];
            return true;
        }
    }

    /** Las referencias se editan como texto. La fila puede llevar GPS:
     *  "0,55  Puente @40.000000,-3.000000"  —  km, descripción y al final @lat,lon (opcional). */
    public static List<Ref> leerRefs(String texto) {
        List<Ref> salida = new ArrayList<>();
        if (texto == null) {
            return salida;
        }
        for (String linea : texto.split("\\r?\\n")) {
            linea = linea.trim();
            if (linea.isEmpty()) {
                continue;
            }
            double lat = 0.0;
            double lon = 0.0;
            int arroba = linea.lastIndexOf(" @");
            if (arroba > 0) {
                // If only the latitude parses, it is kept and the longitude stays 0. In every case
                // the "@..." suffix is removed from the line.
                String[] partes = linea.substring(arroba + 2).split(",");
                try {
                    lat = Double.parseDouble(partes[0]);
                    lon = Double.parseDouble(partes[1]);
                } catch (Exception noEsGps) {
                    // lo que no se pueda leer del GPS se queda a 0
                }
                linea = linea.substring(0, arroba).trim();
            }
            String[] trozos = linea.split("[\\t;|]+|\\s+", 2);
            Double km = numero(trozos[0]);
            // Negative km values are rejected. The text after the first separator is kept whole as
            // the description.
            if (km == null || km < 0) {
                continue;                             // sin número de km, no es una referencia
            }
            salida.add(
                    new Ref(km * 1000.0, trozos.length > 1 ? trozos[1].trim() : "", lat, lon));
        }
        Collections.sort(salida, (a, b) -> Double.compare(a.km, b.km));
        return salida;
    }

    /** Copia a cada referencia nueva los datos que no van en el texto (parcial, número, imagen,
     *  plus code y, si no tiene GPS, la posición) de la anterior que esté a menos de 1 m. */
    public static void conservarExtras(List<Ref> nuevas, List<Ref> anteriores) {
        for (Ref ref : nuevas) {
            for (Ref anterior : anteriores) {
                if (Math.abs(ref.km - anterior.km) < 1.0) {
                    ref.parcialM = anterior.parcialM;
                    ref.num = anterior.num;
                    ref.imagen = anterior.imagen;
                    ref.plus = anterior.plus;
                    if (!ref.conPosicion()) {
                        ref.lat = anterior.lat;
                        ref.lon = anterior.lon;
                    }
                    break;
                }
            }
        }
    }

    /** Velocidades medias: una por línea, "desde  velocidad" (km y km/h). */
    public static List<Media> leerMedias(String texto) {
        List<Media> salida = new ArrayList<>();
        if (texto == null) {
            return salida;
        }
        for (String linea : texto.split("\\r?\\n")) {
            linea = linea.trim();
            if (linea.isEmpty()) {
                continue;
            }
            // Acepta separador de tabulador, punto y coma, barra vertical o espacios.
            String[] trozos = linea.split("[\\t;|]+|\\s{1,}");
            List<Double> numeros = new ArrayList<>();
            for (String trozo : trozos) {
                Double valor = numero(trozo);
                if (valor != null) {
                    numeros.add(valor);
                }
            }
            if (numeros.size() < 2) {
                continue;                             // líneas sin dos números: se ignoran
            }
            double desdeKm = numeros.get(0);
            double kmh = numeros.get(1);
            if (kmh <= 0 || kmh > 200 || desdeKm < 0) {
                continue;
            }
            salida.add(new Media(desdeKm * 1000, kmh));
        }
        // The list is sorted before the check below, so the inserted average copies the speed of
        // the lowest start.
        Collections.sort(salida, (a, b) -> Double.compare(a.desdeM, b.desdeM));
        // La primera media vale desde el km 0.
        if (!salida.isEmpty() && salida.get(0).desdeM > 0) {
            salida.add(0, new Media(0, salida.get(0).kmh));
        }
        return salida;
    }

    /** Acepta "8", "8,3" o "8.3", con o sin "km" o "km/h". */
    public static Double numero(String texto) {
        if (texto == null) {
            return null;
        }
        String t = texto.trim().replace("km/h", "").replace("km", "");
        if (t.isEmpty()) {
            return null;
        }
        // Si aparecen los dos separadores, el decimal es el que va el último.
        String decimal;
        if (t.contains(",") && t.contains(".")) {
            // For example, "1.234,5" has its comma last, so the dots go and the comma becomes the
            // decimal: 1234.5. "1,234.5" has its dot last, so the commas go: 1234.5. A single
            // "8,3" becomes 8.3.
            decimal = t.lastIndexOf(',') > t.lastIndexOf('.')
                    ? t.replace(".", "").replace(',', '.')
                    : t.replace(",", "");
        } else {
            decimal = t.replace(',', '.');
        }
        try {
            double salida = Double.parseDouble(decimal);
            // parseDouble accepts "NaN" and "Infinity", so those are turned into null here too.
            return Double.isNaN(salida) || Double.isInfinite(salida) ? null : salida;
        } catch (NumberFormatException noEsNumero) {
            return null;
        }
    }

    /** El objetivo del tramo: el tiempo del roadbook si lo hay; si no, el ideal según las medias. */
    public double objetivoS() {
        if (tiempoRbS > 0) {
            return tiempoRbS;
        }
        return longitudM > 0 && !medias.isEmpty() ? idealSeg(longitudM) : 0;
    }

    /** Tiempo teórico hasta una posición, con las medias tal como están. */
    public double idealSeg(double hastaM) {
        if (medias.isEmpty() || hastaM <= 0) {
            return 0;
        }
        double salida = 0;
        for (int indice = 0; indice < medias.size(); indice++) {
            Media media = medias.get(indice);
            double desde = media.desdeM;
            double hasta = indice + 1 < medias.size() ? medias.get(indice + 1).desdeM : Double.MAX_VALUE;
            if (hastaM <= desde) {
                break;
            }
            double tramoM = Math.min(hastaM, hasta) - desde;
            if (media.kmh > 0) {
                salida += tramoM / (media.kmh / 3.6);
            }
            if (hastaM <= hasta) {
                break;
            }
        }
        return salida;
    }

    /** Posición (en metros de tramo) que se habrá recorrido a un tiempo ideal concreto: el inverso
     *  de idealSeg. Avanza tramo a tramo y, a velocidad constante, da la distancia justa. */
    public double distanciaIdeal(double tiempoS) {
        // Zero-speed spans are skipped here just as idealSeg gives them no time, so the two stay
        // inverse. With the same medias and tiempoS 80: the first span lasts 60 s, so the result
        // is 1000 + 20 × 25 = 1500 m.
        if (medias.isEmpty() || tiempoS <= 0) {
            return 0;
        }
        double acumuladoS = 0;
        for (int i = 0; i < medias.size(); i++) {
            Media media = medias.get(i);
            double velMs = media.kmh / 3.6;
            if (velMs <= 0) {
                continue;
            }
            double hastaM = i + 1 < medias.size() ? medias.get(i + 1).desdeM : Double.MAX_VALUE;
            double duracionS = (hastaM - media.desdeM) / velMs;
            if (tiempoS <= acumuladoS + duracionS) {
                return media.desdeM + (tiempoS - acumuladoS) * velMs;
            }
            acumuladoS += duracionS;
        }
        // Reached only when no average has a positive speed, because the last span is effectively
        // endless.
        return 0;
    }

    /** La media en la que cae una posición. */
    public int indiceMedia(double m) {
        // Keeps the last average whose start is at or before m, which relies on sorted medias.
        // Positions before the first start map to index 0.
        int indice = 0;
        for (int i = 0; i < medias.size(); i++) {
            if (medias.get(i).desdeM <= m) {
                indice = i;
            }
        }
        return indice;
    }

    /** La velocidad en la que cae una posición. */
    public double mediaEn(double m) {
        return medias.isEmpty() ? 0 : medias.get(indiceMedia(m)).kmh;
    }

    /** La zona en la que cae una posición: antes una sin control; si no, la primera nota. */
    public Zona zonaEn(double m) {
        // Returns null when no zone contains m. If several SIN_CONTROL zones overlap, the first
        // one in list order wins.
        Zona notaEncontrada = null;
        for (Zona zona : zonas) {
            if (zona.dentro(m)) {
                if (zona.tipo == Zona.SIN_CONTROL) {
                    return zona;
                }
                if (notaEncontrada == null) {
                    notaEncontrada = zona;        // una nota cualquiera queda como respaldo
                }
            }
        }
        return notaEncontrada;
    }

    /** La referencia más cercana por delante de una posición. */
    public Ref proximaRef(double m) {
        Ref mejor = null;
        for (Ref ref : refs) {
            // Only references more than 1 m ahead count, so one being passed right now is not
            // returned. The scan does not depend on the list order.
            if (ref.km > m + 1.0 && (mejor == null || ref.km < mejor.km)) {
                mejor = ref;
            }
        }
        return mejor;
    }

    /** La media que viene por delante: la primera que empieza más allá de donde se va. */
    public Media proxima(double m) {
        // Relies on sorted medias. It needs a start strictly beyond m, so an average starting
        // exactly at m is not returned.
        for (Media media : medias) {
            if (media.desdeM > m) {
                return media;
            }
        }
        return null;
    }

    public static String km(double metros) {
        return dec(metros / 1000.0, 3);
    }

    /**
     * Formats with Locale.US to get a dot, then swaps it for a comma. The output therefore always
     * uses a decimal comma, which numero reads back.
     */
    public static String dec(double valor, int decimales) {
        String txt = String.format(Locale.US, "%." + decimales + "f", valor);
        return txt.replace('.', ',');
    }

    public static String tiempo(double segundos) {
        // Rounds to tenths of a second. For example, 3725.46 s gives 37255 tenths, so h 1, m 2, s
        // 5, d 5, printed as "1:02:05,5". Under an hour the form is "m:ss,d".
        long decimas = Math.round(segundos * 10);
        long h = decimas / 36000;
        long m = (decimas / 600) % 60;
        long s = (decimas / 10) % 60;
        long d = decimas % 10;
        String sm = h > 0
                ? h + ":" + String.format(Locale.ROOT, "%02d", m)
                : String.valueOf(m);
        return sm + ":" + String.format(Locale.ROOT, "%02d", s) + "," + d;
    }

    // ---- persistencia (un objeto JSON por tramo) ----

    public static Tramo de(JSONObject objeto) {
        // Stored values are already in metres and km/h. Missing fields fall back to the same
        // defaults the constructors use, and array entries that are not arrays are skipped. Lists
        // are filled in stored order without sorting, so ordenar matters afterwards.
        Tramo salida = new Tramo(objeto.optString("nombre", "Tramo"));
        salida.longitudM = objeto.optDouble("longitud", 0);
        salida.tiempoRbS = objeto.optDouble("tiempo_rb", 0);
        salida.enlaceM = objeto.optDouble("enlace", 0);
        JSONArray zonas = objeto.optJSONArray("zonas");
        if (zonas != null) {
            for (int indice = 0; indice < zonas.length(); indice++) {
                JSONArray z = zonas.optJSONArray(indice);
                if (z != null) {
                    salida.zonas.add(new Zona(z.optDouble(0, 0), z.optDouble(1, 0),
                            z.optInt(2, Zona.SIN_CONTROL), z.optString(3, "")));
                }
            }
        }
        JSONArray refs = objeto.optJSONArray("refs");
        if (refs != null) {
            for (int indice = 0; indice < refs.length(); indice++) {
                JSONArray r = refs.optJSONArray(indice);
                if (r == null) {
                    continue;
                }
                // Indices 0 to 7 must match the order in which json writes each reference.
                Ref ref = new Ref(r.optDouble(0, 0), r.optString(1, ""), r.optDouble(2, 0), r.optDouble(3, 0));
                ref.parcialM = r.optDouble(4, -1);
                ref.num = r.optInt(5, 0);
                ref.imagen = r.optString(6, "");
                ref.plus = r.optString(7, "");
                salida.refs.add(ref);
            }
        }
        JSONArray medias = objeto.optJSONArray("medias");
        if (medias != null) {
            for (int indice = 0; indice < medias.length(); indice++) {
                JSONArray m = medias.optJSONArray(indice);
                if (m != null) {
                    salida.medias.add(new Media(m.optDouble(0, 0), m.optDouble(1, 0)));
                }
            }
        }
        return salida;
    }

    public JSONObject json() throws JSONException {
        JSONObject salida = new JSONObject();
        salida.put("nombre", nombre);
        salida.put("longitud", fin(longitudM, 0));
        // tiempo_rb and enlace are written only when positive, and de restores them as 0 when they
        // are absent.
        if (fin(tiempoRbS, 0) > 0) {
            salida.put("tiempo_rb", tiempoRbS);
        }
        if (fin(enlaceM, 0) > 0) {
            salida.put("enlace", enlaceM);
        }
        JSONArray zonas = new JSONArray();
        for (Zona zona : this.zonas) {
            zonas.put(new JSONArray().put(fin(zona.desdeM, 0)).put(fin(zona.hastaM, 0)).put(zona.tipo).put(zona.texto));
        }
        salida.put("zonas", zonas);
        JSONArray refs = new JSONArray();
        for (Ref ref : this.refs) {
            refs.put(new JSONArray().put(fin(ref.km, 0)).put(ref.texto).put(fin(ref.lat, 0)).put(
                    fin(ref.lon, 0)).put(fin(ref.parcialM, -1)).put(ref.num).put(ref.imagen).put(ref.plus));
        }
        salida.put("refs", refs);
        JSONArray medias = new JSONArray();
        for (Media media : this.medias) {
            // Averages with a speed that is not positive or not finite are dropped when saving.
            if (fin(media.kmh, 0) > 0) {
                medias.put(new JSONArray().put(fin(media.desdeM, 0)).put(media.kmh));
            }
        }
        salida.put("medias", medias);
        return salida;
    }

    /** Los números "no finitos" no son JSON válido; al guardar se protege también a mano. */
    public static double fin(double valor, double porDefecto) {
        // For example, fin(NaN, -1) gives -1 and fin(3.5, -1) gives 3.5.
        return Double.isNaN(valor) || Double.isInfinite(valor) ? porDefecto : valor;
    }

    /** Las velocidades medias como texto: "desde  velocidad" por línea. */
    public String mediasComoTexto() {
        StringBuilder salida = new StringBuilder();
        for (Media media : medias) {
            // For example, Media(2500, 60) is written as "2,500\t60,00", which leerMedias reads
            // back as 2500 m at 60 km/h.
            salida.append(km(media.desdeM)).append('\t').append(dec(media.kmh, 2)).append('\n');
        }
        return salida.toString();
    }

    /** Las referencias como texto; el GPS, si lo hay, va al final como "@lat,lon". */
    public String refsComoTexto() {
        StringBuilder salida = new StringBuilder();
        for (Ref ref : refs) {
            salida.append(km(ref.km)).append('\t').append(ref.texto);
            if (ref.conPosicion()) {
                // Locale.ROOT gives dot decimals, so leerRefs can split the pair on the comma.
                salida.append(" @").append(String.format(Locale.ROOT, "%.6f,%.6f", ref.lat, ref.lon));
            }
            salida.append('\n');
        }
        return salida.toString();
    }

    /** Las zonas como texto: De / A / tipo / texto. */
    public String zonasComoTexto() {
        StringBuilder salida = new StringBuilder();
        for (Zona zona : zonas) {
            salida.append(km(zona.desdeM)).append('\t')
                  .append(km(zona.hastaM)).append('\t')
                  .append(zona.tipo == Zona.SIN_CONTROL ? "S" : "N")
                  .append('\t').append(zona.texto).append('\n');
        }
        return salida.toString();
    }

    /** Resumen del cálculo del tiempo del tramo, un apartado por cada media, para que el
     *  copiloto vea de dónde sale el tiempo y pueda repasarlo. */
    public static String resumen(List<Media> medias, double longitudM, double tiempoRbS) {
        if (medias.isEmpty()) {
            return "Sin medias.";
        }
        StringBuilder texto = new StringBuilder();
        double totalS = 0;
        boolean calculadoTodo = true;
        for (int indice = 0; indice < medias.size(); indice++) {
            Media media = medias.get(indice);
            double hastaM = indice + 1 < medias.size() ? medias.get(indice + 1).desdeM : longitudM;
            texto.append("Km ").append(km(media.desdeM)).append(" a ").append(dec(media.kmh, 2)).append(" km/h");
            if (hastaM > media.desdeM && media.kmh > 0) {
                double tramoM = hastaM - media.desdeM;
                double tramoS = tramoM * 3.6 / media.kmh;
                totalS += tramoS;
                texto.append("\n   ").append(km(tramoM)).append(" km → ").append(tiempo(tramoS));
            } else {
                texto.append("\n   hasta el final (falta la longitud)");
                calculadoTodo = false;
            }
            texto.append('\n');
        }
        if (calculadoTodo && longitudM > 0) {
            texto.append("\nTOTAL ").append(km(longitudM)).append(" km → ")
                 .append(tiempo(totalS)).append("  (media ").append(dec(3.6 * longitudM / totalS, 2))
                 .append(" km/h)");
            if (tiempoRbS > 0) {
                double difS = totalS - tiempoRbS;
                texto.append("\nRoadbook ").append(tiempo(tiempoRbS)).append(
                        Math.abs(difS) < 1.0 ? " → CUADRA" : " → NO CUADRA").append(" (")
                     .append(difS >= 0 ? "+" : "−").append(dec(Math.abs(difS), 1)).append(" s)");
                if (Math.abs(difS) >= 1.0) {
                    texto.append("\nRevisa los km y las medias.");
                }
            }
        }
        return texto.toString();
    }

    /**
     * medias is not sorted here; leerMedias and grabarMedia already keep it ordered.
     */
    public void ordenar() {
        Collections.sort(zonas, (a, b) -> Double.compare(a.desdeM, b.desdeM));
        Collections.sort(refs, (a, b) -> Double.compare(a.km, b.km));
    }

    /** Apunta la velocidad del tramo en un punto. Si ya había media en ese punto
     *  (a menos de 5 m), la sobrescribe. */
    public void grabarMedia(double desdeM, double kmh) {
        // Only the first average within 5 m is replaced, and it keeps its own start. For example,
        // an existing average at 1000 m and grabarMedia(1003, 70) give Media(1000, 70).
        for (int indice = 0; indice < medias.size(); indice++) {
            if (Math.abs(medias.get(indice).desdeM - desdeM) < 5) {
                medias.set(indice, new Media(medias.get(indice).desdeM, kmh));
                return;
            }
        }
        medias.add(new Media(desdeM, kmh));
        // Re-sorting keeps the order that idealSeg, indiceMedia and proxima rely on.
        Collections.sort(medias, (a, b) -> Double.compare(a.desdeM, b.desdeM));
    }
}
