/*
 * Tracks a regularity stage: the position sources feed metres into sumar(), and tick() moves the
 * state machine along, logs the gap to the ideal time and ends the stage at its length.
 * nuevaPosicion(), nuevaVelocidadObd() and simular() are the position sources, and distanciaObd
 * and simulando decide which of them counts. ahora() builds the stage clock from the phone time,
 * the chosen source's offset and ajusteMs, and every stage time uses that clock. A freshly built
 * Motor must have recuperar() called before it resumes a saved stage, and tick() must be called
 * often.
 */
package com.drasator.cmregularidad;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** La máquina de estados del tramo: hora de referencia, tiempo transcurrido y distancia,
 *  que se integra a partir de la velocidad del GPS o del OBD y se corrige con referencias. */
final class Motor {

    /**
     * Transitions: aCero() leads to PARADO, programarSalida() to CUENTA or EN_TRAMO, tick() from
     * CUENTA to EN_TRAMO, neutralizar() toggles EN_TRAMO and NEUTRALIZADO, and terminar() leads to
     * FIN or PARADO.
     */
    enum Estado { PARADO, CUENTA, EN_TRAMO, NEUTRALIZADO, FIN }

    long salidaMs, neutralDesdeMs, neutralTotalMs;
    /**
     * distM and parcialM are floored at 0 by sumar(), but totalM is not, so with inverso set it
     * can go negative.
     */
    double distM, parcialM, totalM, objetivoS;  // total = todo lo sumado, sin reseteos
    double calib = 1.0; // factor de calibración sobre la distancia integrada
    double crudoM; // la integración sin aplicar calib
    double velKmh;
    /**
     * ultimoFixMs is the instant extrapolation counts from, ultimoGpsMs is when any location last
     * arrived, and parcialDesdeMs of 0 means no average is shown.
     */
    long ultimoFixMs, ultimoGpsMs, parcialDesdeMs;
    // Precisión horizontal del último fix.
    float precisionM = 99f;
    // Rumbo del último fix con velocidad. -1 = sin dato.
    float rumbo = -1f;
    Tramo tramo;
    /**
     * Previous location, which gives the interval and the start speed for the next step.
     */
    Location ultima;
    long desfaseMs;     // último desfase aplicado; se usa cuando no hay fuente reciente
    boolean horaGps;    // llegó al menos una hora del GPS
    // Fuente de hora elegida: 0 automática, 1 GPS, 2 oficial, 3 móvil.
    int fuenteHora;
    long ajusteMs;      // corrección de la hora, encima del desfase
    // Hora del GPS menos hora del móvil (mediana de las muestras). Con gpsHoraEn = 0 o
    // antiguo, el GPS no cuenta como fuente.
    long desfaseGpsMs;
    /**
     * Holds SystemClock.elapsedRealtime(), so changing the phone's wall clock does not affect the
     * 120 s freshness check.
     */
    long gpsHoraEn;
    // Error del reloj del GPS (mitad del rango central de lo muestreado).
    long errorGpsMs = 250L;
    // Con el reloj oficial del rally llevando la hora, esta se da por fiable.
    boolean relojRally;
    // Últimas quince muestras del desfase GPS: la mediana da el desfase y la mitad del rango
    // intercuartílico, el error.
    private final long[] muestrasGps = new long[15];
    /**
     * nMuestras counts filled slots up to 15, and iMuestra is the slot that is overwritten next in
     * the ring.
     */
    private int nMuestras, iMuestra;

    private boolean gpsReciente() {
        return gpsHoraEn > 0 && SystemClock.elapsedRealtime() - gpsHoraEn < 120_000;
    }

    /**
     * The chosen offset is kept in desfaseMs as the fallback for when no source is recent; with
     * the phone source the previous fallback is left untouched.
     */
    long desfaseFuente() {
        long f = desfasePara(fuenteHora);
        if (fuenteHora != FUENTE_MOVIL)
            desfaseMs = f;
        return f;
    }
    // En automático, entre GPS y reloj oficial recientes gana el de menor error; a igualdad,
    // el GPS. Una fuente fija deja fuera a la otra.
    long desfasePara(int fuente) {
        if (fuente == FUENTE_MOVIL) return 0; // la hora del móvil, sin desfase
        // Sin ninguna fuente reciente queda el último desfase aplicado.
        boolean gps = fuente != FUENTE_OFICIAL && gpsReciente();
        boolean roa = fuente != FUENTE_GPS && RelojOficial.reciente();
        if (gps && roa)
            return errorGpsMs <= RelojOficial.errorMs ? desfaseGpsMs : RelojOficial.desfaseMs;
        if (gps)
            return desfaseGpsMs;
        if (roa)
            return RelojOficial.desfaseMs;
        return desfaseMs;
    }
    /**
     * Returns -1 when the name resolves to MÓVIL, that is, with the phone source or no recent
     * clock.
     */
    long errorPara(int fuente) {
        String origen = origenPara(fuente);
        return "GPS".equals(origen) ? errorGpsMs : "ROA".equals(origen) ? RelojOficial.errorMs : -1;
    }
    /**
     * relojRally only renames the origin to OFICIAL; the offset still comes from desfaseFuente().
     */
    String origenHora() { return relojRally ? "OFICIAL" : origenPara(fuenteHora); }
    // Mismo criterio que desfasePara(), pero devuelve el nombre de la fuente.
    String origenPara(int fuente) {
        if (fuente == FUENTE_MOVIL) return "MÓVIL";
        boolean gps = fuente != FUENTE_OFICIAL && gpsReciente();
        boolean roa = fuente != FUENTE_GPS && RelojOficial.reciente();
        if (gps && roa)
            return errorGpsMs <= RelojOficial.errorMs ? "GPS" : "ROA";
        if (gps)
            return "GPS";
        if (roa)
            return "ROA";
        return "MÓVIL";
    }
    /**
     * Every call refreshes desfaseMs as a side effect; for example, a phone time of 10:00:00.000
     * with an offset of +1200 and an ajusteMs of -200 gives 10:00:01.000.
     */
    long ahora() { return System.currentTimeMillis() + desfaseFuente() + ajusteMs; }
    /**
     * The time is unreliable only when a GPS, official or automatic source has fallen back to the
     * phone clock and relojRally is off.
     */
    boolean horaFiable() { return relojRally || !"MÓVIL".equals(origenHora()) || fuenteHora == FUENTE_MOVIL; }
    private static final int FUENTE_GPS = 1;
    private static final int FUENTE_OFICIAL = 2;
    private static final int FUENTE_MOVIL = 3;

    /**
     * Also stops parcialAhora() from extrapolating outside the stage.
     */
    boolean soloEnMarcha; // los metros solo se suman en tramo

    /**
     * When true, GPS fixes neither integrate metres nor set velKmh or ultimoFixMs, and only OBD
     * readings are counted; obdConDatos is read only by medicion().
     */
    boolean distanciaObd;
    boolean obdConDatos;
    boolean inverso; // los metros se restan en vez de sumarse

    private long ultimoObdMs;
    private double ultimaObdKmh;
    boolean simulando;
    private long ultimaSimMs;
    /**
     * Elapsed seconds frozen by terminar() and reported while in FIN.
     */
    private double finTranscurrido;

    Estado estado = Estado.PARADO;

    // registro: [metros, diferencia con el ideal] cada 20 m del tramo.
    // referencias: [metros, corrección aplicada], para poder deshacerlas.
    final List<float[]> registro = new ArrayList<>();
    final List<float[]> referencias = new ArrayList<>();
    /**
     * Starting at -1 makes the first entry appear once the distance reaches 19 m, and each later
     * entry 20 m after the previous one.
     */
    private double ultimoRegistroM = -1;

    /**
     * Receives metres that are already calibrated; inverso flips the sign, and the partial and
     * stage distances are clamped at 0. For example, with inverso set, distM 5 and m 8, distM
     * becomes 0 while totalM drops by 8.
     */
    private void sumar(double m) {
        if (soloEnMarcha && estado != Estado.EN_TRAMO) return; 
        if (inverso) m = -m;
        totalM += m;
        parcialM = Math.max(0, parcialM + m);
        if (estado == Estado.EN_TRAMO) distM = Math.max(0, distM + m);
    }

    /**
     * Keeps totalM, crudoM, calib and the clock state; only the stage and the partial are reset.
     */
    void aCero() {
        estado = Estado.PARADO;
        distM = 0;
        parcialM = 0;
        parcialDesdeMs = 0;
        salidaMs = 0;
        neutralTotalMs = 0;
        objetivoS = 0;
        inverso = false;
        finTranscurrido = 0;
        registro.clear();
        referencias.clear();
        ultimoRegistroM = -1;
        simulando = false;
    }

    /**
     * MIXTO needs OBD data together with a GPS fix less than 3 s old.
     */
    String medicion() {
        boolean fixFresco = ultimoGpsMs > 0 && System.currentTimeMillis() - ultimoGpsMs < 3_000;
        if (obdConDatos && fixFresco) return "MIXTO";
        if (obdConDatos || distanciaObd) return "OBD";
        return "GPS";
    }
    /**
     * Shifts parcialM by the gap between the target and the extrapolated value; for example, if
     * parcialAhora() gives 120 and mTotal is 100, parcialM drops by 20.
     */
    void ponerParcial(double mTotal) { parcialM += mTotal - parcialAhora(); }

    void parcialACero() {
        // Subtracting the extrapolated value leaves parcialM negative by the pending
        // extrapolation, so parcialAhora() reads about 0 from this moment.
        parcialM -= parcialAhora();
        parcialDesdeMs = System.currentTimeMillis();
    }

    // Parcial extrapolado con la última velocidad, hasta 1,5 s después del último fix.
    double parcialAhora() {
        if (ultimoFixMs != 0 && (!soloEnMarcha || estado == Estado.EN_TRAMO)) {
            // Example: at 72 km/h (20 m/s) and 1 s after the fix with calib 1, it adds 20 m; the
            // 1.5 s cap limits this to 30 m.
            double seg = Math.min(1.5, (System.currentTimeMillis() - ultimoFixMs) / 1000.0);
            return Math.max(0, parcialM + (inverso ? -1 : 1) * velKmh / 3.6 * seg * calib);
        }
        return parcialM;
    }

    // Media en km/h desde que se puso el parcial a cero; 0 los primeros cinco segundos.
    double mediaParcial() {
        if (parcialDesdeMs == 0) return 0;
        double seg = (System.currentTimeMillis() - parcialDesdeMs) / 1000.0;
        // Example: 2000 m in 100 s gives 2000 / 100 × 3.6 = 72 km/h.
        return seg < 5 ? 0 : parcialAhora() / seg * 3.6;
    }

    // Distancia del tramo extrapolada con la última velocidad, hasta 1,5 s después del último fix.
    double distanciaAhora() {
        // Extrapolates only in EN_TRAMO, so the distance stays still while NEUTRALIZADO.
        if (estado == Estado.EN_TRAMO && ultimoFixMs != 0) {
            double seg = Math.min(1.5, (System.currentTimeMillis() - ultimoFixMs) / 1000.0);
            return Math.max(0, distM + (inverso ? -1 : 1) * velKmh / 3.6 * seg * calib);
        }
        return distM;
    }

    // Corrige tramo (dejándolo en las referencias) y parcial a la vez.
    void corregir(double metros) {
        if (estado == Estado.EN_TRAMO || estado == Estado.NEUTRALIZADO) {
            distM = Math.max(0, distM + metros);
            // Stores the resulting distance and the applied metres so deshacer() can reverse them.
            referencias.add(new float[] {(float) distM, (float) metros});
        }
        parcialM = Math.max(0, parcialM + metros); // el parcial no tiene registro
    }

    /**
     * This floor is -1 rather than 0, and nothing is added to referencias.
     */
    void corregirParcial(double metros) { parcialM = Math.max(-1, parcialM + metros); }
    // Corrige solo la distancia del tramo, dejándolo en las referencias.
    void corregirTotal(double metros) {
        if (estado == Estado.EN_TRAMO || estado == Estado.NEUTRALIZADO) {
            distM = Math.max(0, distM + metros);
            referencias.add(new float[] {(float) distM, (float) metros});
        }
    }
    void referencia(double metros) {
        // The correction is measured against the extrapolated distance; for example, with
        // distanciaAhora() at 1530 and a reference of 1500, the correction is -30.
        double correccion = metros - distanciaAhora();
        distM = metros;
        // Restarting the extrapolation here stops up to 1.5 s of speed from being added on top of
        // the given metres.
        ultimoFixMs = System.currentTimeMillis();
        referencias.add(new float[] {(float) metros, (float) correccion});
    }

    // Quita una referencia y devuelve su corrección.
    void deshacer(int i) {
        // An index out of range is ignored.
        if (i >= 0 && i < referencias.size()) {
            float[] ref = referencias.remove(i);
            // Subtracts the stored correction from the current distance and floors it at 0; the
            // later references keep their recorded metres, and the indices of those after i shift
            // down by one.
            distM = Math.max(0, distM - ref[1]);
            ultimoFixMs = System.currentTimeMillis();
        }
    }

    /**
     * h is on the ahora() clock, and a start that is already past goes straight to EN_TRAMO; the
     * partial and the totals are not reset.
     */
    void programarSalida(long h) {
        salidaMs = h;
        neutralTotalMs = 0;
        objetivoS = 0;
        inverso = false;
        distM = 0;
        registro.clear();
        referencias.clear();
        ultimoRegistroM = -1;
        estado = ahora() >= salidaMs ? Estado.EN_TRAMO : Estado.CUENTA;
    }

    /**
     * Pushes the start later, lengthening the countdown or shortening the elapsed time; for
     * example, 2.5 s adds 2500 ms.
     */
    void pausa(double segundos) { salidaMs += Math.round(segundos * 1000); }

    void neutralizar() {
        if (estado == Estado.EN_TRAMO) {
            estado = Estado.NEUTRALIZADO;
            // The pause span is measured on the ahora() clock and added to neutralTotalMs when the
            // stage resumes.
            neutralDesdeMs = ahora();
        } else if (estado == Estado.NEUTRALIZADO) {
            neutralTotalMs += ahora() - neutralDesdeMs;
            estado = Estado.EN_TRAMO;
        }
    }

    void terminar() {
        // An open neutralization is closed first so that its span counts before the elapsed time
        // is frozen.
        if (estado == Estado.NEUTRALIZADO) {
            neutralTotalMs += ahora() - neutralDesdeMs;
            estado = Estado.EN_TRAMO;
        }
        if (estado == Estado.EN_TRAMO || estado == Estado.NEUTRALIZADO) {
            finTranscurrido = transcurrido();
            estado = Estado.FIN;
        } else {
            // From CUENTA, PARADO or FIN the state drops to PARADO without freezing any time.
            estado = Estado.PARADO;
        }
    }

    void tick() {
        if (estado == Estado.CUENTA && ahora() >= salidaMs) {
            estado = Estado.EN_TRAMO;
            distM = 0;
        }
        if (estado == Estado.EN_TRAMO) {
            double d = distanciaAhora();
            if (d - ultimoRegistroM >= 20) {
                registro.add(new float[] {(float) d, (float) diferencia()});
                ultimoRegistroM = d;
            }
            // Finishes on the raw distM rather than the extrapolated distance, and only when the
            // stage has a positive length.
            if (tramo != null && tramo.longitudM > 0 && distM >= tramo.longitudM) terminar();
        }
    }

    // Segundos de tramo sin contar las neutralizaciones.
    double transcurrido() {
        if (estado == Estado.FIN) return finTranscurrido;
        // A neutralized stage freezes at neutralDesdeMs. For example, a start at 10:00:00 with now
        // at 10:05:00 and 30 s neutralized gives 270 s; in CUENTA the result is a negative
        // countdown.
        return ((estado == Estado.NEUTRALIZADO ? neutralDesdeMs : ahora()) - salidaMs - neutralTotalMs) / 1000.0;
    }

    double ideal() { return tramo == null ? 0 : tramo.idealSeg(distanciaAhora()); }

    // Segundos de adelanto (positivo) o de retraso (negativo) frente al ideal.
    double diferencia() {
        // Positive when the ideal time for the current distance exceeds the real elapsed time,
        // which means the car is ahead.
        if (tramo != null && !tramo.medias.isEmpty()) return ideal() - transcurrido();
        return 0;
    }

    // Velocidad en km/h para estar en la distancia ideal dentro de seg segundos.
    double velocidadParaRecuperar(double seg) {
        if (tramo != null && !tramo.medias.isEmpty())
            return Math.max(0, (tramo.distanciaIdeal(transcurrido() + seg) - distanciaAhora()) / seg * 3.6);
        return 0;
    }

    void nuevaPosicion(Location loc) {
        long ahoraMs = System.currentTimeMillis();
        // Only timed fixes from the "gps" provider feed the clock samples.
        if (loc.getTime() > 0 && "gps".equals(loc.getProvider())) {
            long nanos = loc.getElapsedRealtimeNanos();
            // Hora del móvil en el instante del fix, no en el de su entrega.
            long momento = nanos > 0
                    ? ahoraMs - (SystemClock.elapsedRealtimeNanos() - nanos) / 1_000_000
                    : ahoraMs;
            // Each sample is the GPS time minus the phone time, in ms.
            muestrasGps[iMuestra] = loc.getTime() - momento;
            iMuestra = (iMuestra + 1) % muestrasGps.length;
            if (nMuestras < muestrasGps.length) nMuestras++;
            long[] orden = Arrays.copyOf(muestrasGps, nMuestras);
            Arrays.sort(orden);
            // The median sits at orden[7] with 15 samples. From 5 samples on, the error is half
            // the spread between the quartiles with a 5 ms floor; for example, with 8 samples it
            // is (orden[6] - orden[2]) / 2.
            desfaseGpsMs = orden[nMuestras / 2];
            errorGpsMs = nMuestras < 5 ? 250 : Math.max(5, (orden[nMuestras * 3 / 4] - orden[nMuestras / 4]) / 2);
            gpsHoraEn = SystemClock.elapsedRealtime();
            horaGps = true;
        }
        precisionM = loc.hasAccuracy() ? loc.getAccuracy() : 99f;
        double v = loc.hasSpeed() ? loc.getSpeed() : 0;
        if (ultima != null) {
            // Uses the interval between fix times, and if that is not positive or exceeds 5 s it
            // uses the phone time since the last arrival instead.
            double seg = (loc.getTime() - ultima.getTime()) / 1000.0;
            if (seg <= 0 || seg > 5)
                seg = (ahoraMs - (ultimoGpsMs <= 0 ? ultimoFixMs : ultimoGpsMs)) / 1000.0;
            // With both speeds it takes their average over the interval (trapezoid rule);
            // otherwise it uses the straight-line distance.
            double m = loc.hasSpeed() && ultima.hasSpeed()
                    ? (ultima.getSpeed() + v) / 2 * seg
                    : loc.distanceTo(ultima);
            // Parado: el ruido de posición no suma metros.
            if (v < 0.6 && (!ultima.hasSpeed() || ultima.getSpeed() < 0.6)) m = 0;
            // Rejects steps at 70 m/s (252 km/h) or faster and gaps of 60 s or more; in OBD or
            // simulation mode those sources do the integration.
            if (m > 0 && seg > 0 && seg < 60 && m / seg < 70 && !distanciaObd && !simulando) {
                crudoM += m;
                // crudoM accumulates uncalibrated metres, and sumar() gets them with calib
                // applied.
                sumar(m * calib);
            }
        }
        if (!distanciaObd && !simulando) velKmh = 3.6 * v;
        // The heading is taken only above 1.5 m/s, where it is meaningful.
        if (loc.hasBearing() && v > 1.5) rumbo = loc.getBearing();
        ultima = loc;
        ultimoGpsMs = ahoraMs;
        if (!distanciaObd && !simulando) ultimoFixMs = ahoraMs;
    }

    void nuevaVelocidadObd(double kmh, long momento) {
        // With OBD distance off, the timestamp is cleared so that a later reading does not
        // integrate across the gap.
        if (!distanciaObd) {
            ultimoObdMs = 0;
            return;
        }
        if (ultimoObdMs > 0) {
            double seg = (momento - ultimoObdMs) / 1000.0;
            // Gaps of 2 s or more skip integration but still update the last reading; for example,
            // 50 and 60 km/h over 0.5 s give 55 / 3.6 × 0.5 ≈ 7.64 m.
            if (seg > 0 && seg < 2) {
                double m = (ultimaObdKmh + kmh) / 2 / 3.6 * seg;
                if (m > 0) {
                    crudoM += m;
                    sumar(m * calib);
                }
            }
        }
        ultimoObdMs = momento;
        ultimaObdKmh = kmh;
        velKmh = kmh;
        ultimoFixMs = momento;
    }

    // Avanza a la media del tramo, como si se condujera perfecto.
    void simular(long ahoraMs) {
        // The first call only records the time; later calls advance at tramo.mediaEn(distM), with
        // each step capped at 1 s.
        if (simulando && estado == Estado.EN_TRAMO && tramo != null) {
            if (ultimaSimMs > 0) {
                double seg = Math.min(1.0, (ahoraMs - ultimaSimMs) / 1000.0);
                double media = tramo.mediaEn(distM);
                sumar(media / 3.6 * seg);
                velKmh = media;
                ultimoFixMs = ahoraMs;
            }
            ultimaSimMs = ahoraMs;
            return;
        }
        // Clearing the timestamp keeps a restarted simulation from integrating the idle gap.
        ultimaSimMs = 0;
    }

    /**
     * Distances are stored as float, while crudoM is stored as raw long bits to keep full double
     * precision; calib is read back from "calib" but not written here.
     */
    void guardar(SharedPreferences.Editor e) {
        e.putString("m_estado", estado.name());
        e.putLong("m_salida", salidaMs);
        e.putLong("m_neutralDesde", neutralDesdeMs);
        e.putLong("m_neutralTotal", neutralTotalMs);
        e.putFloat("m_dist", (float) distM);
        e.putFloat("m_parcial", (float) parcialM);
        e.putFloat("m_total", (float) totalM);
        e.putFloat("m_fin", (float) finTranscurrido);
        e.putLong("m_desfase", desfaseMs);
        e.putBoolean("m_inverso", inverso);
        e.putLong("m_crudo_d", Double.doubleToRawLongBits(crudoM));
        e.putFloat("m_objetivo", (float) objetivoS);
        e.putLong("m_parcialDesde", parcialDesdeMs);
    }

    void recuperar(SharedPreferences p) {
        try {
            // An unknown stored name falls back to PARADO.
            estado = Estado.valueOf(p.getString("m_estado", "PARADO"));
        } catch (Exception e) {
            estado = Estado.PARADO;
        }
        salidaMs = p.getLong("m_salida", 0);
        neutralDesdeMs = p.getLong("m_neutralDesde", 0);
        neutralTotalMs = p.getLong("m_neutralTotal", 0);
        distM = p.getFloat("m_dist", 0f);
        parcialM = p.getFloat("m_parcial", 0f);
        totalM = p.getFloat("m_total", 0f);
        finTranscurrido = p.getFloat("m_fin", 0f);
        desfaseMs = p.getLong("m_desfase", 0);
        calib = p.getFloat("calib", 1f);
        inverso = p.getBoolean("m_inverso", false);
        // El crudo se guarda en double; si no está, se lee el antiguo en float.
        crudoM = p.contains("m_crudo_d") ? Double.longBitsToDouble(p.getLong("m_crudo_d", 0))
                : p.getFloat("m_crudo", 0f);
        objetivoS = p.getFloat("m_objetivo", 0f);
        parcialDesdeMs = p.getLong("m_parcialDesde", 0);
    }
}
