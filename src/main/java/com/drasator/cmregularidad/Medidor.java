/*
 * Runs the measurement as a single shared instance: it loads the saved state and the settings into
 * Motor, and listens to GPS fixes and OBD speeds. A main-thread loop every 100 ms advances Motor,
 * then turns its state into speech, beeps and vibration. The same loop drives the screen callback,
 * saves state every 2 seconds and triggers the periodic version and time checks. The GPS callbacks
 * and the loop both run on the main looper, so Motor is only touched from that thread. parar()
 * ends everything for good by setting bloqueada.
 */
package com.drasator.cmregularidad;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * Estado único de la medición: lee GPS y OBD,
 * y avisa con voz, pitidos y vibración.
 */
final class Medidor implements LocationListener {

    /**
     * Name given to the free-measurement tramo; recargarTramo compares against it to tell whether
     * the free tramo is already loaded.
     */
    static final String LIBRE = "Medición libre";

    /**
     * Created by the first call to de() and then reused, so every screen shares one Motor, one GPS
     * listener and one voice.
     */
    private static Medidor uno;

    final Context app;
    final SharedPreferences prefs;
    final Motor motor = new Motor();
    Rally rally;
    Obd obd;
    boolean gpsActivo;
    boolean gpsApagado;

    boolean libre;
    boolean autoGps;
    boolean avisoDeshacer;
    boolean verLuces;
    boolean verCentesimas;
    boolean verParcial;
    boolean verQuedan;
    boolean alertaSonora;
    boolean parpadeo;
    boolean silencio;
    int plazoS = 30;
    String cajas = "cambio,entiempo,tiempo,quedan";
    /** Velocidad por encima del límite del radar en el tramo; el panel lo copia. */
    boolean radarFuera;
    /** Límite del radar en el punto actual (0 sin límite); el panel lo copia. */
    double radarLimite;
    String avisoAuto = "";
    long avisoAutoMs = 0;

    boolean vozMedias;
    boolean vozDif, pitidos;
    int vozDifS = 30, avisoM, tablaPasoM;
    float margenS;
    long chMs;

    // se llama en cada vuelta del bucle para refrescar la pantalla
    Runnable pantalla;
    /**
     * Once true, tick returns without posting itself again and empezarGps refuses to start;
     * nothing in this class sets it back to false.
     */
    volatile boolean bloqueada;

    private final Handler h = new Handler(Looper.getMainLooper());
    private TextToSpeech voz;
    private ToneGenerator tono;
    private boolean vozLista;
    /**
     * mediaAnunciada holds the index of the last announced media, and avisoAnunciado the index
     * whose approach was already spoken; -1 means none, so the next check announces again.
     */
    private int mediaAnunciada = -1, avisoAnunciado = -1;
    private Tramo.Zona zonaAnunciada;
    private long ultimoRadar, ultimoMargen;
    /**
     * Rounded km of the references already applied by the GPS auto-adjust, so each one corrects
     * the distance only once per run; programar and aCero empty it.
     */
    private final java.util.Set<Long> refsAuto = new java.util.HashSet<>();
    /**
     * ultimoPitido holds the last countdown second beeped, 0 once the start signal has sounded,
     * and MIN_VALUE after programar.
     */
    private long ultimaVozDif, ultimoPitido = Long.MIN_VALUE, ultimoGuardado, ultimaVersion;
    private volatile boolean sincronizando;
    private long ultimaSincro;

    /**
     * Distance source: 0 uses OBD whenever it is connected, 1 never uses OBD, 2 always uses OBD
     * distance (see tick).
     */
    int fuente = 0;

    private Medidor(Context c) {
        app = c;
        prefs = Almacen.prefs(c);
        // Motor state is restored before the tramo is chosen, so a measurement in progress
        // survives a restart.
        motor.recuperar(prefs);
        rally = Almacen.rally(c);
        aplicarReloj();
        libre = prefs.getBoolean("libre", false);
        motor.tramo = libre ? tramoLibre() : Almacen.tramoActual(c);
        leerAjustes();
        try {
            // If the tone generator cannot be created, tono stays null and pitar does nothing.
            tono = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        } catch (Exception ignored) {
            // sin pitidos
        }
        // Speech starts asynchronously; until this callback reports success, vozLista stays false
        // and hablar is silent.
        voz = new TextToSpeech(c, s -> {
            if (s == TextToSpeech.SUCCESS) {
                voz.setLanguage(new Locale("es", "ES"));
                vozLista = true;
            }
        });
        // When resuming inside a tramo, the current media is marked as announced so it is not
        // spoken again on the first tick.
        if (motor.tramo != null && motor.estado == Motor.Estado.EN_TRAMO) {
            mediaAnunciada = motor.tramo.indiceMedia(motor.distM);
        }
        // Starts the 100 ms loop on the main thread.
        h.post(tick);
    }

    public static Medidor de(Context c) {
        // The application context is kept so the singleton does not hold on to an activity; later
        // calls ignore their argument.
        if (uno == null) uno = new Medidor(c.getApplicationContext());
        return uno;
    }

    public void leerAjustes() {
        SharedPreferences p = prefs;
        vozMedias = p.getBoolean("vozMedias", true);
        vozDif = p.getBoolean("vozDif", false);
        pitidos = p.getBoolean("pitidos", true);
        avisoM = p.getInt("avisoM", 100);
        margenS = p.getFloat("margen", 0.2f);
        tablaPasoM = p.getInt("tablaPaso", 100);
        chMs = p.getLong("ch", 0);
        motor.calib = p.getFloat("calib", 1f);
        alertaSonora = p.getBoolean("alertaSonora", false);
        parpadeo = p.getBoolean("parpadeo", false);
        silencio = p.getBoolean("silencio", false);
        autoGps = p.getBoolean("autoGps", true);
        avisoDeshacer = p.getBoolean("avisoDeshacer", true);
        verLuces = p.getBoolean("verLuces", true);
        verCentesimas = p.getBoolean("verCentesimas", true);
        verParcial = p.getBoolean("verParcial", true);
        verQuedan = p.getBoolean("verQuedan", true);
        plazoS = p.getInt("plazo", 30);
        fuente = p.getInt("fuente", 0);
        cajas = p.getString("cajas", "cambio,entiempo,tiempo,quedan");
    }

    // el reloj de la medida sigue la configuración del rally (Rally.relojFuente)
    public void aplicarReloj() {
        if (rally == null) return;
        motor.fuenteHora = rally.relojFuente;
        motor.relojRally = rally.relojOficial;
        // The rally's adjustment applies only when the official clock is used; otherwise the
        // offset is 0.
        motor.ajusteMs = motor.relojRally ? rally.relojAjusteMs : 0;
        // Time sources 1 and 3 skip the internet sync; every other source requests one, still
        // subject to its throttle.
        if (motor.fuenteHora != 1 && motor.fuenteHora != 3) sincronizarInternet(false);
    }

    public void sincronizarInternet(boolean forzar) {
        // como mucho cada 20 minutos, salvo que se fuerce
        long ahora = android.os.SystemClock.elapsedRealtime();
        // One sync at a time. Without forzar, a new one waits 20 minutes after the last attempt.
        if (sincronizando || (!forzar && ultimaSincro > 0 && ahora - ultimaSincro < 20 * 60000L))
            return;
        sincronizando = true;
        ultimaSincro = ahora;
        new Thread(() -> {
            try {
                // After a failure, the last attempt is moved back 19 minutes, so the 20-minute
                // check allows a retry about one minute later.
                if (!RelojOficial.sincronizar()) ultimaSincro = ahora - 19 * 60000L; // reintento pronto
            } finally {
                sincronizando = false;
            }
        }, "hora").start();
    }

    public void comprobarVersion() {
        ultimaVersion = System.currentTimeMillis();
        new Thread(() -> {
            // If the version check reports true, the measurement is stopped on the main thread via
            // parar.
            if (VersionObligatoria.comprobar(app)) h.post(this::parar);
        }, "version").start();
    }

    // ---- GPS --------------------------------------------------------------

    public boolean permisoGps() {
        return app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public void empezarGps() {
        if (gpsActivo || bloqueada || !permisoGps()) return;
        try {
            lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            // minTime and minDistance of 0 ask for every fix, delivered on the main looper, the
            // same thread that runs tick.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, Looper.getMainLooper());
            gpsActivo = true;
            // Listening can start with the provider switched off; gpsApagado then shows it until
            // onProviderEnabled.
            gpsApagado = !lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (SecurityException | IllegalArgumentException e) {
            // sin sistema de localización
        }
    }

    private LocationManager lm;

    @Override public void onLocationChanged(Location loc) {
        motor.nuevaPosicion(loc);
        ajusteAutomatico(loc);
    }

    private void ajusteAutomatico(Location loc) {
        Tramo t = motor.tramo;
        // Auto-adjust only acts during a tramo, and only when the user enabled it.
        if (!autoGps || t == null || motor.estado != Motor.Estado.EN_TRAMO) return;
        if (loc.getAccuracy() > 20) return; // con mala cobertura no se ajusta solo
        double distActual = motor.distanciaAhora();
        for (int i = 0; i < t.refs.size(); i++) {
            Tramo.Ref r = t.refs.get(i);
            // References without coordinates are skipped unless completar can give them a position
            // from this fix.
            if (!r.conPosicion() && !r.completar(loc.getLatitude(), loc.getLongitude())) continue;
            if (refsAuto.contains(Math.round(r.km))) continue;
            // solo referencias cercanas a la distancia medida
            if (Math.abs(r.km - distActual) > 1000) continue;
            float[] d = new float[1];
            Location.distanceBetween(loc.getLatitude(), loc.getLongitude(), r.lat, r.lon, d);
            // Example: measured 5185 and reference 5200 while standing within 15 m of it: the
            // distance is set to 5200 and the message reads "AJUSTE GPS +15 m".
            if (d[0] > 15) continue; // aún lejos de la referencia
            refsAuto.add(Math.round(r.km));
            motor.referencia(r.km);
            avisoAuto = "AJUSTE GPS " + (r.km - distActual >= 0 ? "+" : "−") + Math.round(Math.abs(r.km - distActual)) + " m";
            avisoAutoMs = System.currentTimeMillis();
            vibrar(80);
            guardar();
        }
    }

    @Override public void onProviderEnabled(String p) { gpsApagado = false; }
    @Override public void onProviderDisabled(String p) { gpsApagado = true; }
    @Override public void onStatusChanged(String p, int estado, Bundle extras) {}

    public boolean gpsConSenal() {
        // The signal counts as present only while the last fix is less than 3 seconds old.
        return motor.ultimoGpsMs > 0 && System.currentTimeMillis() - motor.ultimoGpsMs < 3000;
    }

    // ---- OBD --------------------------------------------------------------

    public void empezarObd() {
        // The adapter is created once; each reading is handed straight to Motor with its speed and
        // time.
        if (obd == null) obd = new Obd(app, (kmh, ms) -> motor.nuevaVelocidadObd(kmh, ms));
        // Calling this again after the adapter preference changes starts or stops the connection
        // to match; while the account has the paid feature locked it stays stopped.
        if (Obd.hayAdaptador(prefs) && !Cuenta.bloqueada(app)) obd.arrancar(); else obd.parar();
        if (Cuenta.bloqueada(app)) obd.estado = "Función de pago bloqueada";
    }

    public boolean obdConectado() {
        return obd != null && obd.conectado();
    }

    // con medida en curso o con el coche moviéndose
    public boolean enMarcha() {
        return motor.estado == Motor.Estado.EN_TRAMO
                || motor.estado == Motor.Estado.CUENTA
                || motor.estado == Motor.Estado.NEUTRALIZADO
                || motor.velKmh > 3;
    }

    // ---- bucle y ayudas ---------------------------------------------------

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Returning without posting again ends the loop for good.
            if (bloqueada) return;
            // The state is saved before tick so that the EN_TRAMO-to-FIN transition can be
            // detected and announced once.
            Motor.Estado antes = motor.estado;
            motor.distanciaObd = fuente == 2 || (fuente == 0 && obdConectado());
motor.obdConDatos = fuente != 1 && obdConectado();
motor.soloEnMarcha = libre;
motor.simular(System.currentTimeMillis());
motor.tick();
            if (antes == Motor.Estado.EN_TRAMO && motor.estado == Motor.Estado.FIN) {
                hablar("Fin de tramo");
                guardar();
            }
            avisos();
            // The free mode never keeps ServicioMedida active, even during a measurement.
            boolean pasando = !libre && (motor.estado == Motor.Estado.EN_TRAMO
                    || motor.estado == Motor.Estado.CUENTA
                    || motor.estado == Motor.Estado.NEUTRALIZADO);
            ServicioMedida.poner(app, pasando);
            if (pantalla != null) pantalla.run();
            long ahora = System.currentTimeMillis();
            if (ahora - ultimoGuardado > 2000) {
                guardar();
                ultimoGuardado = ahora;
            }
            if (ahora - ultimaVersion > 5 * 60000L) comprobarVersion();
            // sincronizarInternet limits itself to one attempt per 20 minutes, so calling it on
            // every tick is cheap.
            if (motor.fuenteHora == 0 || motor.fuenteHora == 2) sincronizarInternet(false);
            // Reposting at the end keeps one pending tick at a time.
            h.postDelayed(this, 100);
        }
    };

    // ---- lo que se dice y pita -------------------------------------------

    private void avisos() {
        // cuenta atrás
        if (motor.estado == Motor.Estado.CUENTA && pitidos) {
            // Before the start transcurrido is negative: at -3.4 s, falta = ceil(3.4) = 4. Each
            // whole second from 5 down to 1 beeps once, because ultimoPitido remembers it.
            long falta = (long) Math.ceil(-motor.transcurrido());
            if (falta <= 5 && falta >= 1 && falta != ultimoPitido) {
                ultimoPitido = falta;
                pitar(ToneGenerator.TONE_PROP_BEEP, 150);
            }
        }
        // salida
        if (motor.estado == Motor.Estado.EN_TRAMO && ultimoPitido != 0 && motor.transcurrido() < 1.5) {
            ultimoPitido = 0;
            if (pitidos) pitar(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 700);
            vibrar(400);
            mediaAnunciada = 0;
            avisoAnunciado = -1;
            Tramo t = motor.tramo;
            if (vozMedias && t != null && !t.medias.isEmpty())
                hablar("Salida. Media " + numero(t.medias.get(0).kmh));
        }
        // Without a tramo with medias there is nothing to announce, and the radar flags are
        // cleared for the screen.
        if (motor.estado != Motor.Estado.EN_TRAMO || motor.tramo == null || motor.tramo.medias.isEmpty()) {
            radarFuera = false;
            radarLimite = 0;
            return;
        }

        Tramo t = motor.tramo;
        double dist = motor.distanciaAhora();
        int m = t.indiceMedia(dist);
        // A change of media index always vibrates, and also speaks when vozMedias is on.
        if (m != mediaAnunciada) {
            mediaAnunciada = m;
            vibrar(250);
            if (vozMedias) hablar("Media " + numero(t.medias.get(m).kmh));
        } else if (m + 1 < t.medias.size() && avisoAnunciado != m + 1) {
            double falta = t.medias.get(m + 1).desdeM - dist;
            if (falta <= avisoM) {
                avisoAnunciado = m + 1;
                if (vozMedias)
                    hablar("En " + (Math.round(falta / 10) * 10) + " metros, media " + numero(t.medias.get(m + 1).kmh));
            }
        }

        // zonas y radar
        long ahora = System.currentTimeMillis();
        Tramo.Zona z = t.zonaEn(dist);
        // Entering a zone speaks its text; leaving a zone of type 0 also announces its end; moving
        // between other zones speaks only on entry.
        if (z != zonaAnunciada) {
            if (z != null) {
                vibrar(150);
                hablar(z.tipo == Tramo.Zona.SIN_CONTROL ? "Zona sin control" + (z.texto.isEmpty() ? "" : ", " + z.texto) : z.texto);
            } else if (zonaAnunciada != null && zonaAnunciada.tipo == Tramo.Zona.SIN_CONTROL) {
                hablar("Fin de zona sin control");
            }
            zonaAnunciada = z;
        }
        radarLimite = rally == null ? 0 : rally.limite(t.mediaEn(dist));
        // Zones of type 0 are exempt from the speed limit.
        radarFuera = radarLimite > 0 && motor.velKmh > radarLimite
                && !(z != null && z.tipo == Tramo.Zona.SIN_CONTROL);
        // Repeats the radar warning at most every 4 seconds while above the limit.
        if (radarFuera && ahora - ultimoRadar > 4000) {
            ultimoRadar = ahora;
            pitar(ToneGenerator.TONE_CDMA_ALERT_NETWORK_LITE, 400);
            hablar("Radar, " + Math.round(motor.velKmh));
        }

        // pitido si la diferencia se sale del margen, sin tiempo objetivo activo
        double dif = motor.diferencia();
        // Margin beep: only without a target time, after the first 5 seconds, at most every 2
        // seconds; the tone depends on the sign of the difference.
        if (alertaSonora && motor.objetivoS <= 0 && Math.abs(dif) > margenS && motor.transcurrido() > 5 && ahora - ultimoMargen > 2000) {
            ultimoMargen = ahora;
            pitar(dif > 0 ? ToneGenerator.TONE_PROP_BEEP2 : ToneGenerator.TONE_PROP_ACK, 180);
        }
        // aviso al llegar al tiempo objetivo
        if (motor.objetivoS > 0 && motor.transcurrido() >= motor.objetivoS) {
            motor.objetivoS = 0; // una sola vez
            pitar(ToneGenerator.TONE_PROP_BEEP, 300);
            vibrar(200);
        }

        // Spoken difference every vozDifS seconds, saying "En tiempo" when it is inside margenS.
        if (vozDif && motor.objetivoS <= 0 && System.currentTimeMillis() - ultimaVozDif > vozDifS * 1000L && motor.transcurrido() > 5) {
            ultimaVozDif = System.currentTimeMillis();
            double d = motor.diferencia();
            hablar(Math.abs(d) <= margenS ? "En tiempo"
                    : numero(Math.abs(d)) + (d > 0 ? " adelantado" : " atrasado"));
        }
    }

    public static String numero(double v) {
        // Close to a whole number it prints the integer: 2.96 gives "3". Otherwise 0.3 gives one
        // decimal and 0.25 two, via Tramo.dec.
        if (Math.abs(v - Math.round(v)) < 0.05) return String.valueOf(Math.round(v));
        return Tramo.dec(v, Math.abs(v * 10 - Math.round(v * 10)) < 0.01 ? 1 : 2);
    }

    public void hablar(String s) {
        // QUEUE_FLUSH cuts off whatever is being spoken, so the newest message always wins.
        if (vozLista && !silencio) voz.speak(s, TextToSpeech.QUEUE_FLUSH, null, "cmr");
    }

    public void pitar(int tipo, int ms) {
        if (tono != null && !silencio) {
            try {
                tono.startTone(tipo, ms);
            } catch (Exception ignored) {
                // un pitido perdido no es un problema
            }
        }
    }

    public void vibrar(int ms) {
        Vibrator v = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // -1 is the platform's default amplitude.
        if (v != null && v.hasVibrator()) v.vibrate(VibrationEffect.createOneShot(ms, -1));
    }

    // ---- acciones comunes -------------------------------------------------

    public void programar(long epoch) {
        // Clears every announcement and auto-adjust record, so the new start is announced from
        // scratch.
        motor.programarSalida(epoch);
        refsAuto.clear();
        zonaAnunciada = null;
        ultimoPitido = Long.MIN_VALUE;
        mediaAnunciada = -1;
        avisoAnunciado = -1;
        // If the scheduled time has already passed, ultimoPitido is set to a non-zero value so the
        // start signal can still sound.
        if (motor.estado == Motor.Estado.EN_TRAMO) ultimoPitido = 1;
        guardar();
    }

    public void aCero() {
        motor.aCero();
        mediaAnunciada = -1;
        avisoAnunciado = -1;
        zonaAnunciada = null;
        refsAuto.clear();
        guardar();
    }

    public void ponerLibre(boolean on) {
        // Does nothing when the mode is unchanged and a tramo is loaded, except when switching the
        // free mode on again after it reached FIN, which resets it.
        if (on == libre && (motor.tramo != null && (!on || motor.estado != Motor.Estado.FIN))) return;
        motor.aCero();
        libre = on;
        prefs.edit().putBoolean("libre", on).apply();
        recargarTramo();
        guardar();
    }

    public void recargarTramo() {
        // vuelve a leer el rally y el tramo actual
        rally = Almacen.rally(app);
        aplicarReloj();
        if (libre) {
            // The free tramo is rebuilt only when another tramo is loaded, so an ongoing free
            // measurement keeps its tramo.
            if (motor.tramo == null || !motor.tramo.nombre.equals(LIBRE)) motor.tramo = tramoLibre();
            return;
        }
        Tramo nuevo = Almacen.tramoActual(app);
        if (motor.estado == Motor.Estado.EN_TRAMO || motor.estado == Motor.Estado.CUENTA
                || motor.estado == Motor.Estado.NEUTRALIZADO) {
            // con medida en marcha no se cambia el tramo por debajo
            if (motor.tramo != null && (nuevo == null || !LectorDocumentos.mismo(nuevo.nombre, motor.tramo.nombre)))
                return;
        }
        motor.tramo = nuevo;
    }

    public Tramo tramoLibre() {
        Tramo t = new Tramo(LIBRE);
        // A single media from distance 0, using the saved free speed (50 km/h by default).
        t.medias.add(new Tramo.Media(0, prefs.getFloat("media_libre", 50f)));
        return t;
    }

    public void guardar() {
        SharedPreferences.Editor e = prefs.edit();
        motor.guardar(e);
        // apply writes in the background, which is why tick can call this every 2 seconds.
        e.apply();
    }

    public void parar() {
        bloqueada = true;
        h.removeCallbacks(tick);
        if (lm != null) {
            try { lm.removeUpdates(this); } catch (Exception ignored) {}
        }
        if (obd != null) obd.parar();
        gpsActivo = false;
        if (voz != null) voz.shutdown();
        if (tono != null) { tono.release(); tono = null; }
        // The screen is refreshed one last time so it can show the stopped state.
        if (pantalla != null) pantalla.run();
    }
}
