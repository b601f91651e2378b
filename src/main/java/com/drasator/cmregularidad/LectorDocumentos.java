/*
 * Turns rally documents, whether photos or PDFs, into rally, stage, average-speed, zone and
 * reference data stored through Almacen. leer runs on a worker thread and walks each document in
 * order. It splits every PDF into cached JPEG pages with paginasPdf, reads each page first with
 * LectorLocal and then on the server through preparar and Cuenta.llamar, and keeps the local
 * result when the server gives nothing. Each page's result goes to aplicar on the main thread
 * before the next page starts. aplicar and juntarRallies match stages by clave and mismo and fill
 * only the fields that are still empty. The text and title read from each document are kept as
 * JSON maps in preferences, and the static enMarcha and progreso values are shared between the
 * worker and its callers.
 */
package com.drasator.cmregularidad;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Convierte los documentos del rally (reglamento, medias, carne, road
 * book...) en medias, zonas y referencias de los tramos. Las fotos y los PDF
 * se leen en el servidor y, además, con el motor de texto local.
 */
final class LectorDocumentos {
    private LectorDocumentos() {}

    /**
     * Document kinds by index. The tipo given to leer goes to LectorLocal as a number, and
     * preparar clamps it and sends it to the server as one of these names.
     */
    static final String[] TIPOS = {"reglamento", "medias", "carne", "roadbook", "otro"};

    /** Hay una lectura en marcha: no se arranca otra a la vez. */
    private static volatile boolean enMarcha;

    /** Lo que cuenta la lectura en marcha. */
    static volatile String progreso = "";

    /** Nombre con sección: "S1 · TR 3". */
    private static final Pattern SEC = Pattern.compile("^\\s*[sS](\\d+)\\s*·\\s*(.*)$");

    /** Número de tramo al principio de una clave: "tr3…". */
    private static final Pattern NUMTR = Pattern.compile("^tr(\\d+)(?!\\d)");

    /**
     * Reads the flag that leer keeps set for as long as a run is in progress.
     */
    public static boolean ocupado() { return enMarcha; }

    /** Avisos de la lectura: el segundo parámetro dice si la lectura ha terminado. */
    public interface Aviso { void dice(String msg, boolean alTerminar); }

    /**
     * Lee los documentos en un hilo propio y avisa al terminar. Cada página
     * se aplica al rally en cuanto se ha leído.
     */
    public static void leer(Context ctx, int tipo, List<Uri> documentos, Aviso aviso) {
        // Only one read runs at a time. A call made while enMarcha is set, or with an empty list,
        // returns at once and never calls aviso.
        if (enMarcha || documentos.isEmpty()) return;
        enMarcha = true;
        // The worker thread captures only the application context, and the Handler carries results
        // and messages back to the main thread.
        Context app = ctx.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                // Página a página: el resultado se aplica nada más llegar. Los
                // PDF se trocean en imágenes, una por página.
                List<Uri> paginas = new ArrayList<>();
                // origenesPag runs in step with paginas: entry i is the document that page i came
                // from. A 3-page PDF followed by a photo gives paginas [p0, p1, p2, photo] and
                // origenesPag [pdf, pdf, pdf, photo].
                List<Uri> origenesPag = new ArrayList<>();
                for (Uri doc : documentos) {
                    List<Uri> pages = paginasPdf(app, doc);
                    // A null list (not a PDF, or it could not be rendered) and an empty list both
                    // mean the document is read whole, as one page.
                    if (pages == null || pages.isEmpty()) {
                        paginas.add(doc); origenesPag.add(doc);
                    } else for (Uri p : pages) { paginas.add(p); origenesPag.add(doc); }
                }
                // tramos adds up what aplicar reports for each page. sinDatos counts pages that
                // gave neither a server answer nor a usable local one, and duplicados counts hits
                // from the duplicate check.
                int tramos = 0, sinDatos = 0, nPags = paginas.size(), duplicados = 0;
                // El texto leído de cada documento y los documentos repetidos,
                // que ya no se leen.
                Map<Uri, StringBuilder> textoPorDoc = new HashMap<>();
                // Collects the URIs returned by Duplicados.revisar. Any later page whose source
                // document is in this set is skipped.
                Set<Uri> documentosRepetidos = new HashSet<>();
                // Once aguantar is set it stops every further server call in this run. Once
                // aguantarVoz is set, no more intermediate announcements are made.
                String primerFallo = ""; boolean aguantar = false, aguantarVoz = false;
                for (int i = 0; i < paginas.size(); i++) {
                    Uri pagina = paginas.get(i);
                    Uri doc = origenesPag.get(i);
                    if (documentosRepetidos.contains(doc)) continue; // duplicado de uno ya usado
                    // dePdf is true for a rendered PDF page, because its cache-file URI differs
                    // from the document URI.
                    boolean dePdf = !pagina.equals(doc);
                    progreso = nPags == 1 ? "Leyendo el documento…"
                            : "Leyendo " + (i + 1) + " de " + nPags + "…";
                    // El nombre del fichero como título, hasta que se lea algo mejor.
                    if (!textoPorDoc.containsKey(doc))
                        guardarTitulo(app, doc, nombreFichero(app, doc));
                    // Primero el motor de texto local; su texto se acumula por
                    // documento.
                    String ultimoTxt = ""; JSONObject local;
                    // The name of the current stage, or an empty string when there is none, is
                    // passed to the local reader.
                    Tramo cual = Almacen.tramoActual(app);
                    try {
                        local = LectorLocal.leer(app, pagina, tipo,
                                cual == null ? "" : cual.nombre);
                        // The raw text comes from the static LectorLocal.ultimoTexto, read right
                        // after the call. Any Throwable from the local reader leaves local null
                        // and ultimoTxt empty, and the page still goes on to the server.
                        ultimoTxt = LectorLocal.ultimoTexto != null ? LectorLocal.ultimoTexto : "";
                    } catch (Throwable t) { local = null; }
                    StringBuilder sb = textoPorDoc.get(doc);
                    if (sb == null) { sb = new StringBuilder(); textoPorDoc.put(doc, sb); }
                    // Pages of the same PDF are joined with a blank line between them, so the
                    // stored text grows as each page is read.
                    if (!ultimoTxt.isEmpty()) {
                        if (sb.length() > 0) sb.append("\n\n");
                        sb.append(ultimoTxt);
                    }
                    // El acumulado se apunta ya, para que no se pierda si lo que
                    // sigue se cae a mitad.
                    guardarTexto(app, doc, sb.toString());
                    // Documento repetido: se cuenta y no se vuelve a leer.
                    if (!dePdf && !ultimoTxt.isEmpty()) {
                        // The duplicate check runs only for whole documents, not PDF pages, and
                        // only when they produced text. If revisar returns another URI, that
                        // document is marked so its later pages are skipped and this one carries
                        // on. If it returns this document, this one stops here.
                        Uri ya = Duplicados.revisar(app, doc, ultimoTxt);
                        if (ya != null) {
                            duplicados++;
                            documentosRepetidos.add(ya);
                            if (ya.equals(doc)) continue;
                        }
                    }
                    // Con la cuenta desactivada no se manda nada más al servidor.
                    if (Cuenta.desactivado(app)) { aguantar = true; }
                    JSONObject r = null;
                    // A failure while preparing, such as an unreadable photo or a PDF over 12 MB,
                    // leaves r null. Only the first message that has text is kept for the final
                    // report.
                    if (!aguantar) try { r = preparar(app, pagina, tipo); }
                        catch (Exception e) { if (primerFallo.isEmpty() && e.getMessage() != null) primerFallo = e.getMessage(); }
                    // Lectura en el servidor.
                    if (!aguantar && r != null) {
                        try {
                            r.put("pagina", i + 1).put("paginas", nPags);
                            // Los nombres de los tramos que ya conocemos, para que las
                            // páginas siguientes no inventen otros.
                            JSONArray conocidos = new JSONArray();
                            // Every stage of the current rally that already holds data is sent by
                            // name. On success the server response replaces the request body as r.
                            for (Tramo t : Almacen.rally(app).tramos)
                                if (!vacio(t)) conocidos.put(t.nombre);
                            r.put("tramos_conocidos", conocidos);
                            JSONObject ia = Cuenta.llamar(app, "leer_documento", r, true);
                            // A response with ok true becomes r. Otherwise r turns null, and the
                            // page may still fall back to the local result.
                            if (ia.optBoolean("ok")) r = ia;
                            else {
                                r = null;
                                // Sin red, sin cuenta o sin cupo se deja de llamar
                                // al servidor; otro error se apunta.
                                String avisoServ = ia.optString("error", "");
                                int codigo = ia.optInt("_http");
                                // These failures stop server calls for the rest of the run: a
                                // network failure, a deactivated account, an error with no text,
                                // HTTP 404, 429 or 503, or an error text containing «acción». Any
                                // other error text is recorded only if no earlier failure was.
                                if (ia.optBoolean("_red") || ia.optBoolean("desactivado")
                                        || (avisoServ.isEmpty() || codigo == 404 || codigo == 429 || codigo == 503)
                                        || avisoServ.toLowerCase().contains("acción")) aguantar = true;
                                else if (primerFallo.isEmpty()) primerFallo = ia.optString("error", "");
                            }
                        } catch (Exception e) { aguantar = true; r = null; }
                    }
                    // Sin respuesta del servidor: lo leído en local.
                    if (r == null && local != null
                            && (local.optJSONObject("rally") != null || local.optJSONArray("tramos") != null &&
                            local.optJSONArray("tramos").length() > 0)) {
                        // The local result is used only when it has a rally object or a non-empty
                        // tramos array. It is marked ok so that the code below treats it like a
                        // server answer.
                        try { local.put("ok", true); } catch (Exception ignorar) {}
                        r = local;
                    }
                    if (r == null) {
                        // A page with nothing usable is counted and skipped. The generic hint is
                        // stored only when no more specific failure was recorded earlier.
                        sinDatos++;
                        if (primerFallo.isEmpty()) primerFallo =
                                "No he sacado tramos de este documento. Mira «Ver lo que ha leído» para ver qué texto tiene.";
                        continue;
                    }
                    // Una página de PDF sin tramos no cambia el título del documento.
                    if (!primerTramo(r).isEmpty() || !dePdf)
                        guardarTitulo(app, doc, titulo(r, sb.toString()));
                    // Lo que devuelve la página se aplica en el hilo principal y
                    // se espera (hasta 15 s) antes de pasar a la siguiente.
                    final JSONObject rFinal = r;
                    // aplicar changes the stored rallies and the meter, so it runs on the main
                    // thread. nuevos and the latch carry its count back to this worker.
                    AtomicInteger nuevos = new AtomicInteger();
                    CountDownLatch hecho = new CountDownLatch(1);
                    main.post(() -> {
                        try {
                            nuevos.set(aplicar(app, rFinal));
                            // El medidor recarga su tramo si no tenía uno con datos
                            // o si el suyo es el elegido.
                            Medidor m = Medidor.de(app);
                            Tramo elegido = m.motor.tramo;
                            if (elegido != null && !vacio(elegido)) {
                                // If the meter already has a stage with data, it is reloaded only
                                // when it is not in libre mode and its stage matches the chosen
                                // one by mismo. The early returns still run the finally block, so
                                // the latch is always released.
                                if (m.libre) return;
                                Tramo mio = Almacen.tramoActual(app);
                                if (mio == null || !mismo(mio.nombre, m.motor.tramo.nombre)) return;
                            }
                            m.recargarTramo();
                        } catch (Exception ignorar) {}
                        finally { hecho.countDown(); }
                    });
                    // If the 15 s wait runs out or is interrupted, n is read as it stands and may
                    // still be 0. The loop then moves on while aplicar may still be queued.
                    try { hecho.await(15, TimeUnit.SECONDS); }
                    catch (InterruptedException ignorar) {}
                    final int n = nuevos.get();
                    tramos += n;
                    // El primer tramo encontrado se anuncia ya; las páginas que
                    // sigan se leen en segundo plano.
                    if (!aguantarVoz && (n > 0 || i == 0)) {
                        if (n > 0) aguantarVoz = true;
                        String prim = primerTramo(r);
                        int pend = (nPags - i - 1);
                        String msg = "Rally «" + Almacen.rally(app).nombre + "»"
                                + (prim.isEmpty() ? " cargado" : ": " + prim + " listo")
                                + (pend > 0 ? ". Sigo con las otras " + pend
                                + (pend == 1 ? " página" : " páginas") + " en segundo plano" : "");
                        if (n > 0 || nPags == 1) main.post(() -> aviso.dice(msg, false));
                    }
                }
                // Si se han sacado tramos (o no hubo fallo), el recuento sustituye
                // al primer fallo.
                String msg = primerFallo;
                // The count replaces the first failure whenever stages were found or nothing
                // failed, and for a single page it becomes empty. Example: 3 pages giving 4
                // stages, one of them without stages, reads «Documentos leídos: 3 páginas, 4
                // tramos (1 sin tramos)».
                if (msg.isEmpty() || tramos != 0)
                    msg = nPags > 1 ? "Documentos leídos: " + nPags + " páginas, "
                            + tramos + (tramos == 1 ? " tramo" : " tramos")
                            + (sinDatos > 0 ? " (" + sinDatos + " sin tramos)" : "") : "";
                // Las repetidas se mencionan al final.
                String repes = duplicados == 0 ? "" : duplicados == 1
                        ? "Había una repetida: me he quedado con la mejor y he borrado la otra."
                        : "Había " + duplicados + " repetidas: me he quedado con las mejores y he borrado las otras.";
                // When the message is empty the duplicate note stands alone. Otherwise it follows
                // after a blank line.
                if (msg.isEmpty()) msg = repes;
                else if (!repes.isEmpty()) msg += "\n\n" + repes;
                progreso = "";
                // enMarcha is cleared before the final message is posted, so a new read can be
                // started from inside the aviso callback.
                enMarcha = false;
                String msgFinal = msg;
                main.post(() -> aviso.dice(msgFinal, true));
            } catch (Throwable e) {
                // Any uncaught Throwable ends the run. The flags are reset so later reads are not
                // blocked, and the callback gets the exception's simple class name.
                progreso = "";
                enMarcha = false;
                main.post(() -> aviso.dice("No he podido terminar de leer los documentos ("
                        + e.getClass().getSimpleName() + ").", true));
            }
        }, "leer-doc").start();
    }

    /**
     * Aplica a un rally los datos sacados de un documento. Devuelve los tramos
     * leídos.
     */
    public static int aplicar(Context ctx, JSONObject r) {
        // Loads the rally list from Almacen and picks the target index startRally. It then merges
        // the document's rally fields and stages into that rally, saves the whole list, and
        // selects the rally and stage again.
        List<Rally> rallies = Almacen.rallies(ctx);
        JSONObject jrally = r.optJSONObject("rally");
        String rallyNombre = jrally == null ? "" : jrally.optString("nombre", "").trim();
        int cual = Almacen.rallyActualIdx(ctx);
        // An out-of-range current rally index falls back to 0.
        if (cual < 0 || cual >= rallies.size()) cual = 0;
        Rally actual = rallies.get(cual);
        int idxTramo = Almacen.actual(ctx);
        // The current stage's name is kept so that the same stage can be selected again after the
        // list changes.
        String tramoAntes = (idxTramo >= 0 && idxTramo < actual.tramos.size())
                ? actual.tramos.get(idxTramo).nombre : "";
        // En un rally ya completo, los documentos enriquecen los tramos que ya
        // tiene: no se cambia de rally.
        boolean completo = !actual.sueltos() && !actual.provisional && !sinDatos(actual);
        int startRally = cual;
        if (!rallyNombre.isEmpty() && !completo) {
            // Si ya hay un rally con ese nombre, se pasa a él (llevándose los
            // tramos del provisional); si no, se renombra el actual o se abre
            // uno nuevo.
            int cuadra = -1;
            // Names are compared by clave, so «Rally de Ávila» and «rally de avila» match. The
            // last match wins, and a rally where sueltos() is true never matches.
            for (int k = 0; k < rallies.size(); k++)
                if (!rallies.get(k).sueltos() && clave(rallies.get(k).nombre).equals(clave(rallyNombre))) cuadra = k;
            if (cuadra >= 0) {
                // Only a provisional current rally is folded into the matching one. Each of its
                // stages with data is either added or fills the still empty or zero fields of the
                // same stage. The provisional rally is then removed, and cuadra shifts down by one
                // if it came after it.
                if (actual.provisional && cuadra != startRally) {
                    Rally rDest = rallies.get(cuadra);
                    for (Tramo t : actual.tramos) {
                        if (vacio(t)) continue;
                        Tramo igual = null;
                        for (Tramo x : rDest.tramos) if (mismo(x.nombre, t.nombre)) { igual = x; }
                        if (igual == null) rDest.tramos.add(t);
                        else {
                            if (igual.medias.isEmpty()) igual.medias.addAll(t.medias);
                            if (igual.refs.isEmpty()) igual.refs.addAll(t.refs);
                            if (igual.zonas.isEmpty()) igual.zonas.addAll(t.zonas);
                            if (igual.longitudM <= 0) igual.longitudM = t.longitudM;
                            if (igual.tiempoRbS  <= 0) igual.tiempoRbS  = t.tiempoRbS;
                            if (igual.enlaceM <= 0)   igual.enlaceM = t.enlaceM;
                        }
                    }
                    rallies.remove(startRally);
                    if (cuadra > startRally) cuadra--;
                }
                startRally = cuadra;
            } else if (!actual.provisional
                    && (actual.sueltos() || !sinDatos(actual) || !actual.nombre.startsWith("Rally"))) {
                // Un rally con datos propios no se renombra: se abre otro.
                rallies.add(new Rally(rallyNombre));
                startRally = rallies.size() - 1;
            } else {
                // Renaming in place turns a provisional rally, or an empty one named «Rally…»,
                // into the document's rally.
                actual.nombre = rallyNombre;
                actual.provisional = false;
            }
        } else if (!rallyNombre.isEmpty()) {
            // ya está bien como está
        } else if (actual.sueltos()) {
            // Sin nombre de rally: se reutiliza el provisional abierto por una
            // lectura anterior en vez de abrir otro por cada documento.
            startRally = -1;
            // With no rally name while a rally where sueltos() is true is current, the last
            // provisional rally is reused, or one is created.
            for (int k = 0; k < rallies.size(); k++)
                if (rallies.get(k).provisional) startRally = k;
            if (startRally < 0) {
                Rally p = new Rally("Rally de los documentos");
                p.provisional = true;
                rallies.add(p);
                startRally = rallies.size() - 1;
            }
        }
        // In every other case startRally is still the current index. An estado of 0 on the target
        // rally becomes 1.
        Rally rc = rallies.get(startRally);
        if (rc.estado == 0) rc.estado = 1;
        if (jrally != null) {
            // The date is stored only when fechaValida accepts it. The speed limit, radar
            // percentage and no-control distance are stored only when positive, so a missing value
            // never clears an earlier one.
            if (fechaValida(jrally.optString("fecha"))) rc.fecha = jrally.optString("fecha").trim();
            // Los topes del parte de condiciones también se guardan.
            if (jrally.optDouble("vel_max", 0) > 0) rc.velMaxKmh = jrally.optDouble("vel_max");
            if (jrally.optDouble("radar_pct", 0) > 0) rc.radarPct = jrally.optDouble("radar_pct");
            if (jrally.optDouble("sin_control_m", 0) > 0) rc.sinControlTrasM = jrally.optDouble("sin_control_m");
            String notas = jrally.optString("notas").trim();
            // Notes are appended on a new line unless the same text is already contained.
            if (!notas.isEmpty() && !rc.notas.contains(notas))
                rc.notas = rc.notas.isEmpty() ? notas : rc.notas + "\n" + notas;
        }
        // Si el documento trae tramos, los «TR n» vacíos se quitan antes de
        // importarlos.
        JSONArray tramosDoc = r.optJSONArray("tramos");
        // The pattern matches names such as «TR 1» or «tr3», case-insensitive and with an optional
        // space. Such stages are dropped only when they hold no data and the document brings at
        // least one stage.
        if (tramosDoc != null && tramosDoc.length() > 0)
            rc.tramos.removeIf(t -> vacio(t) && t.nombre.trim().matches("(?i)TR ?\\d+"));
        int importados = 0;
        JSONArray tramosJ = r.optJSONArray("tramos");
        if (tramosJ != null) for (int i = 0; i < tramosJ.length(); i++) {
            JSONObject js = tramosJ.optJSONObject(i);
            if (js == null) continue;
            String nombre = js.optString("nombre", "").trim();
            if (nombre.isEmpty()) continue;
            // La sección (S1, S2…) se antepone al nombre: «S1 · TR 3».
            String seccion = js.optString("seccion", "").trim()
                    .replaceAll("(?i)^secci[óo]n\\s*", "");
            if (!seccion.isEmpty() && !SEC.matcher(nombre).matches())
                nombre = "S" + seccion + " · " + nombre;
            Tramo t = null;
            // Matching uses mismo and keeps the last match. A longer incoming name replaces the
            // stored one, for example «TR 3» becomes «TR 3 Alfa».
            for (Tramo x : rc.tramos) if (mismo(x.nombre, nombre)) { t = x; }
            if (t == null) { t = new Tramo(nombre); rc.tramos.add(t); }
            else if (nombre.length() > t.nombre.length()) t.nombre = nombre;
            // Distances arrive in km and are stored in metres. Zero or missing values leave the
            // old ones in place.
            if (js.optDouble("km", 0) > 0) t.longitudM = js.optDouble("km") * 1000;
            if (js.optDouble("enlace", 0) > 0) t.enlaceM = js.optDouble("enlace") * 1000;
            // Tiempo de referencia del road book.
            Double tsec = MainActivity.leerSegundos(js.optString("tiempo", ""));
            if (tsec != null && tsec > 0) t.tiempoRbS = tsec;
            JSONArray meds = js.optJSONArray("medias");
            if (meds != null && meds.length() > 0) {
                for (int k = 0; k < meds.length(); k++) {
                    JSONObject o = meds.optJSONObject(k);
                    // Entries without a positive average are skipped. An incoming average replaces
                    // any stored one that starts within 1 m of it.
                    if (o == null || o.optDouble("media", 0) <= 0) continue;
                    double desdeM = o.optDouble("km", 0) * 1000;
                    t.medias.removeIf(x -> Math.abs(x.desdeM - desdeM) < 1 || (desdeM == 0 && x.desdeM == 0));
                    t.medias.add(new Tramo.Media(desdeM, o.optDouble("media")));
                }
                // After sorting, if the first average starts after 0 m, a copy of it is inserted
                // at 0 m. Example: 50 km/h from km 2.5 and 45 from km 6 give 0 m→50, 2500 m→50 and
                // 6000 m→45.
                Collections.sort(t.medias, (a, b) -> Double.compare(a.desdeM, b.desdeM));
                if (!t.medias.isEmpty() && t.medias.get(0).desdeM > 0)
                    t.medias.add(0, new Tramo.Media(0, t.medias.get(0).kmh));
            }
            JSONArray zjs = js.optJSONArray("zonas");
            if (zjs != null) for (int k = 0; k < zjs.length(); k++) {
                JSONObject z = zjs.optJSONObject(k);
                // Zones whose end is not after their start are skipped, and a zone replaces any
                // stored one starting within 1 m. A tipo of «N», in either case, maps to 1 and
                // anything else to 0.
                if (z == null || z.optDouble("hasta", 0) <= z.optDouble("desde", 0)) continue;
                double desdeM = z.optDouble("desde", 0) * 1000;
                t.zonas.removeIf(x -> Math.abs(x.desdeM - desdeM) < 1);
                t.zonas.add(new Tramo.Zona(
                        z.optDouble("desde", 0) * 1000, z.optDouble("hasta", 0) * 1000,
                        "N".equalsIgnoreCase(z.optString("tipo")) ? 1 : 0, z.optString("texto")));
            }
            JSONArray refs = js.optJSONArray("refs");
            if (refs != null) for (int k = 0; k < refs.length(); k++) {
                JSONObject o = refs.optJSONObject(k);
                if (o == null) continue;
                // A reference is keyed by its km in metres, and one within 1 m is replaced. Any
                // position the old one had is remembered first and restored if the new one comes
                // without a position.
                double desdeM = o.optDouble("km", 0) * 1000;
                // Volver a leer una página no pisa la posición ya fijada de una ref.
                double[] previo = null;
                for (Tramo.Ref rp : t.refs) if (Math.abs(rp.km - desdeM) < 1 && rp.conPosicion()) previo = new double[]{rp.lat, rp.lon};
                t.refs.removeIf(x -> Math.abs(x.km - desdeM) < 1);
                Tramo.Ref nr = new Tramo.Ref(desdeM, o.optString("texto"), 0, 0);
                if (o.has("parcial") && !o.isNull("parcial"))
                    nr.parcialM = o.optDouble("parcial", -0.001) * 1000;
                nr.num   = o.optInt("num", 0);
                nr.imagen = o.optString("imagen", "");
                nr.lat = o.optDouble("lat", 0);
                nr.lon = o.optDouble("lon", 0);
                nr.plus = o.optString("plus", "");
                // NaN coordinates become 0, 0, which conGps treats as no position.
                if (Double.isNaN(nr.lat) || Double.isNaN(nr.lon)) { nr.lat = 0; nr.lon = 0; }
                if (Double.isNaN(nr.parcialM)) nr.parcialM = -1;
                if (!nr.conPosicion() && previo != null) { nr.lat = previo[0]; nr.lon = previo[1]; }
                t.refs.add(nr);
                // Si la ref no trae media, se busca en su texto («media 50»).
                double mediaRef = o.optDouble("media", 0);
                if (mediaRef <= 0) {
                    // Without a media field, the text is searched for «media», then up to 12
                    // non-digits, then 2 or 3 digits with optional decimals. For example «Media a
                    // 52,5 km/h» gives 52.5.
                    Matcher mm = Pattern.compile("(?i)media\\D{0,12}(\\d{2,3}(?:[.,]\\d+)?)")
                            .matcher(o.optString("texto"));
                    if (mm.find()) try {
                        mediaRef = Double.parseDouble(mm.group(1).replace(',', '.'));
                    } catch (Exception ignorar) {}
                }
                // Only averages above 0 and below 200 are added, and only when no stored average
                // starts within 5 m. The list is then re-sorted and padded from 0 m as above.
                if (mediaRef > 0 && mediaRef < 200) {
                    boolean repe = false;
                    for (Tramo.Media m : t.medias)
                        if (Math.abs(m.desdeM - desdeM) < 5) repe = true;
                    if (!repe) {
                        t.medias.add(new Tramo.Media(desdeM, mediaRef));
                        Collections.sort(t.medias, (a, b) -> Double.compare(a.desdeM, b.desdeM));
                        if (t.medias.get(0).desdeM > 0)
                            t.medias.add(0, new Tramo.Media(0, t.medias.get(0).kmh));
                    }
                }
            }
            // importados counts every named stage in the document, whether it was added or merged.
            t.ordenar();
            importados++;
        }
        // A rally never ends with no stages: an empty one gets a «TR 1» placeholder.
        if (rc.tramos.isEmpty()) rc.tramos.add(new Tramo("TR 1"));
        rallies.set(startRally, rc);
        Almacen.guardarRallies(ctx, rallies);
        // A different target rally becomes the current one. Otherwise the stage that was current
        // before is found again by name, falling back to the first.
        if (startRally != cual) Almacen.elegirRally(ctx, startRally);
        else {
            int pos = 0;
            if (!tramoAntes.isEmpty())
                for (int i = 0; i < rc.tramos.size(); i++)
                    if (mismo(rc.tramos.get(i).nombre, tramoAntes)) { pos = i; break; }
            Almacen.elegir(ctx, Math.max(0, pos));
        }
        return importados;
    }

    /**
     * Clave para comparar nombres: sin tildes, en minúsculas, con «TR 3»,
     * «T.C. 3», «Tramo 3» o «SS-3» escritos como «tr3» y sin lo que no sea
     * letra o cifra.
     */
    public static String clave(String nombre) {
        // Null becomes empty. Lower-casing uses Locale.ROOT, so the key does not depend on the
        // device language.
        String s = nombre == null ? "" : nombre;
        // Quitar tildes.
        s = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        // Las abreviaturas de tramo pasan a «tr» + número.
        s = s.toLowerCase(Locale.ROOT)
                .replaceAll("\\b(t\\.?\\s?c\\.?|t\\.?\\s?r\\.?|tramo|ss)\\s*[-.º°]?\\s*(\\d+)", "tr$2");
        // Example: «T.C. 3 Ávila» becomes «t.c. 3 avila», then «tr3 avila», then «tr3avila».
        // «SS-3» and «Tramo 3» both give «tr3».
        return s.replaceAll("[^a-z0-9]", "");
    }

    /** ¿Tiene el tramo alguna referencia con posición? */
    private static boolean conGps(Tramo t) {
        // Any non-zero latitude or longitude counts, so 0, 0 is treated as no position.
        for (Tramo.Ref r : t.refs) if (r.lat != 0 || r.lon != 0) return true;
        return false;
    }

    /**
     * El mismo tramo con dos nombres: la misma clave, o el mismo número de
     * tramo y una clave que empieza por la otra. Si los dos llevan sección,
     * ha de ser la misma.
     */
    public static boolean mismo(String nombreA, String nombreB) {
        // SEC splits off the «S n · » prefix. The section decides only when both names carry one,
        // so «S1 · TR 3» still matches a plain «TR 3».
        Matcher sa = SEC.matcher(nombreA);
        Matcher sb = SEC.matcher(nombreB);
        String seccion1 = sa.matches() ? sa.group(1) : "";
        String seccion2 = sb.matches() ? sb.group(1) : "";
        String clave1 = clave(sa.matches() ? sa.group(2) : nombreA);
        String clave2 = clave(sb.matches() ? sb.group(2) : nombreB);
        if (!seccion1.isEmpty() && !seccion2.isEmpty()) {
            // Con sección en los dos, la sección manda.
            if (!seccion1.equals(seccion2)) return false;
        }
        // Equal keys match unless both are empty, so two blank names never match.
        if (clave1.equals(clave2)) return !clave1.isEmpty();
        // Mismo número de tramo («tr3» no casa con «tr32») y una clave que
        // empieza por la otra.
        Pattern tr = NUMTR;
        Matcher a = tr.matcher(clave1);
        Matcher b = tr.matcher(clave2);
        // The lookahead in NUMTR makes the whole number count. «tr3» against «tr32» reads 3 and 32
        // and fails. «tr3» against «tr3alfa» shares 3 and one key starts with the other, so they
        // match.
        if (a.find() && b.find()) {
            if (!a.group(1).equals(b.group(1))) return false;
            return clave1.startsWith(clave2) || clave2.startsWith(clave1);
        }
        return false;
    }

    /** El texto que se ha apuntado al leer el documento (vacío si nunca se leyó). */
    public static String texto(Context ctx, Uri doc) {
        try {
            // All texts live in one JSON object in preferences under doc_textos, keyed by the
            // document's URI string. Any parse error gives an empty string.
            return new JSONObject(Almacen.prefs(ctx).getString("doc_textos", "{}"))
                    .optString(doc.toString(), "");
        } catch (Exception e) { return ""; }
    }

    /**
     * Synchronized on the class, so two writers cannot interleave the read, change and write of
     * the shared JSON and lose each other's entry.
     */
    public static synchronized void guardarTexto(Context ctx, Uri doc, String texto) {
        try {
            SharedPreferences p = Almacen.prefs(ctx);
            JSONObject j = new JSONObject(p.getString("doc_textos", "{}"));
            j.put(doc.toString(), texto == null ? "" : texto);
            p.edit().putString("doc_textos", j.toString()).apply();
        } catch (Exception ignorar) {}
    }

    /**
     * Uses the same class lock as guardarTexto. The file name and «Sin texto legible» count as
     * generic and are stored only while the document has no title. The first call in leer
     * therefore sets a starting title, and later generic ones never replace a title read from the
     * content.
     */
    public static synchronized void guardarTitulo(Context ctx, Uri doc, String titulo) {
        try {
            SharedPreferences p = Almacen.prefs(ctx);
            JSONObject j = new JSONObject(p.getString("doc_titulos", "{}"));
            String previo = j.optString(doc.toString(), "");
            // Un título genérico no pisa a uno ya guardado.
            if (!previo.isEmpty() && (titulo.equals("Sin texto legible") || titulo.equals(nombreFichero(ctx, doc)))) return;
            j.put(doc.toString(), titulo);
            p.edit().putString("doc_titulos", j.toString()).apply();
        } catch (Exception ignorar) {}
    }

    /**
     * Junta en un único rally los rallies «reales» (no sueltos) del Almacén
     * con fechas compatibles, consolidando los tramos comunes.
     */
    public static void juntarRallies(Context ctx) {
        // Only rallies where sueltos() is false and whose estado is not 2 take part. Nothing
        // happens when there are fewer than two of them.
        List<Rally> rallies = Almacen.rallies(ctx);
        // Destino: el rally con más tramos con datos.
        int bestIdx = -1, bestScore = -1, reales = 0;
        for (int i = 0; i < rallies.size(); i++) {
            if (rallies.get(i).sueltos()) continue;
            if (rallies.get(i).estado == 2) continue;
            reales++;
            int sc = 0;
            for (Tramo t : rallies.get(i).tramos) if (!vacio(t)) sc++;
            // Ties keep the earlier rally, because the score must be strictly greater.
            if (sc > bestScore) { bestScore = sc; bestIdx = i; }
        }
        if (reales < 2 || bestIdx < 0) return;

        int cual = Almacen.rallyActualIdx(ctx);
        int idxTramo = Almacen.actual(ctx);
        // The current stage's name is taken before any removal, so it can be selected again in the
        // merged rally.
        String nombreTramoActual = (cual >= 0 && cual < rallies.size() && idxTramo >= 0 && idxTramo < rallies.get(cual).tramos.size())
                ? rallies.get(cual).tramos.get(idxTramo).nombre : "";
        Rally destino = rallies.get(bestIdx);
        // Walking backwards means removing rally i does not shift the rallies still to be visited.
        // bestIdx drops by one when a rally before it is removed.
        for (int i = rallies.size() - 1; i >= 0; i--) {
            if (i == bestIdx) continue;
            Rally r = rallies.get(i);
            if (r.sueltos()) continue;
            if (r.estado == 2) continue;
            // Solo juntan si las fechas de ambos rallies no son distintas (o no están puestas).
            if (fechaValida(r.fecha) && fechaValida(destino.fecha)
                    && !r.fecha.trim().equals(destino.fecha.trim())) continue;
            // This is the same fill-if-empty merge as in aplicar, except that a longer source name
            // also replaces the destination stage's name.
            for (Tramo t : r.tramos) {
                if (vacio(t)) continue; // los tramos vacíos no se pasan
                Tramo existente = null;
                for (Tramo x : destino.tramos) if (mismo(x.nombre, t.nombre)) { existente = x; }
                if (existente == null) destino.tramos.add(t);
                else {
                    if (existente.medias.isEmpty()) existente.medias.addAll(t.medias);
                    if (existente.longitudM <= 0) existente.longitudM = t.longitudM;
                    if (existente.tiempoRbS  <= 0) existente.tiempoRbS  = t.tiempoRbS;
                    if (existente.enlaceM <= 0) existente.enlaceM = t.enlaceM;
                    if (existente.refs.isEmpty()) existente.refs.addAll(t.refs);
                    if (existente.zonas.isEmpty()) existente.zonas.addAll(t.zonas);
                    if (t.nombre.length() > existente.nombre.length()) existente.nombre = t.nombre;
                }
            }
            // Rally-level values are likewise copied only into empty or non-positive fields, and
            // notes are appended unless already contained.
            if (destino.fecha.isEmpty() && fechaValida(r.fecha)) destino.fecha = r.fecha;
            if (destino.velMaxKmh <= 0) destino.velMaxKmh = r.velMaxKmh;
            if (destino.radarPct  <= 0) destino.radarPct  = r.radarPct;
            if (destino.sinControlTrasM <= 0) destino.sinControlTrasM = r.sinControlTrasM;
            if (!r.notas.isEmpty() && !destino.notas.contains(r.notas))
                destino.notas = destino.notas.isEmpty() ? r.notas : destino.notas + "\n" + r.notas;
            rallies.remove(i);
            if (i < bestIdx) bestIdx--;
        }
        // Al juntar, los tramos vacíos se quitan.
        destino.tramos.removeIf(LectorDocumentos::vacio);
        // After the empty stages are removed, the destination is no longer provisional. It becomes
        // the current rally, with the old stage found again by name, or the first one.
        if (destino.tramos.isEmpty()) destino.tramos.add(new Tramo("TR 1"));
        destino.provisional = false;
        if (destino.estado == 0) destino.estado = 1;
        Almacen.guardarRallies(ctx, rallies);
        Almacen.elegirRally(ctx, bestIdx);
        int pos = 0;
        if (!nombreTramoActual.isEmpty())
            for (int i = 0; i < destino.tramos.size(); i++)
                if (mismo(destino.tramos.get(i).nombre, nombreTramoActual)) { pos = i; break; }
        Almacen.elegir(ctx, pos);
    }

    /**
     * ¿Es una fecha día/mes/año válida (separada por «/», «.» o «-», año
     * entre 2000 y 2100)?
     */
    public static boolean fechaValida(String fecha) {
        try {
            // Splits on «/», «.» or «-», and a year under 100 gets 2000 added. Example: «05/03/24»
            // is valid as 2024, while «2024-03-05» fails because 2024 is read as the day. Null or
            // non-numeric parts give false through the catch.
            String[] t = fecha.trim().split("[/.-]");
            if (t.length < 3) return false;
            int dia = Integer.parseInt(t[0].trim());
            int mes = Integer.parseInt(t[1].trim());
            int ano = Integer.parseInt(t[2].trim());
            if (ano < 100) ano += 2000;
            return dia >= 1 && dia <= 31 && mes >= 1 && mes <= 12 && ano >= 2000 && ano <= 2100;
        } catch (Exception e) { return false; }
    }

    /**
     * A stage counts as empty when it has no averages, references or zones and no positive length
     * or reference time. enlaceM does not count.
     */
    public static boolean vacio(Tramo t) {
        return t.medias.isEmpty() && t.refs.isEmpty() && t.zonas.isEmpty()
                && t.longitudM <= 0 && t.tiempoRbS <= 0;
    }

    /** Nombre del primer tramo del resultado, o vacío. */
    private static String primerTramo(JSONObject r) {
        // Gives an empty string when the array is missing or empty, or when its first item is not
        // an object.
        JSONArray tramos = r.optJSONArray("tramos");
        if (tramos == null || tramos.length() == 0) return "";
        JSONObject t = tramos.optJSONObject(0);
        return t == null ? "" : t.optString("nombre", "");
    }

    /**
     * El nombre del documento elegido, según el gestor que lo ha cedido.
     * Título de respaldo mientras se lee (y si la lectura falla o no saca nada).
     */
    public static String nombreFichero(Context ctx, Uri doc) {
        try {
            // Asks the content resolver for DISPLAY_NAME. A missing row, a null name or any
            // exception gives «Sin texto legible», which guardarTitulo also treats as generic.
            Cursor c = ctx.getContentResolver().query(doc,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (c != null) try {
                if (c.moveToFirst() && c.getString(0) != null) return c.getString(0);
            } finally { c.close(); }
        } catch (Exception ignorar) {}
        return "Sin texto legible";
    }

    public static String titulo(JSONObject r, String textoLeido) {
        // Example: with no stage and the text «--» followed by «REGLAMENTO PARTICULAR», the «--»
        // line has no letters or digits, so the title is «REGLAMENTO PARTICULAR». Anything over 60
        // characters is cut to 60 plus «…».
        String tramo = r == null ? "" : primerTramo(r);
        // Sin tramo, la primera línea del texto con al menos 4 letras o cifras.
        if (tramo.isEmpty() && textoLeido != null)
            for (String l : textoLeido.split("\n")) {
                String c = l.trim().replaceAll("[^\\p{L}\\p{N}]", "");
                if (c.length() >= 4) { tramo = l.trim(); break; }
            }
        if (tramo.isEmpty()) tramo = "Sin texto legible";
        return tramo.length() > 60 ? tramo.substring(0, 60) + "…" : tramo;
    }

    /** Resumen de lo leído en un documento. */
    public static String resumen(JSONObject r) {
        // Builds one line for the rally name and date and one for each positive limit. Then come a
        // header with the stage count, one «· name · km · counts» line per stage, and the aviso
        // field. If nothing was appended, the fixed not-found message is returned.
        StringBuilder sb = new StringBuilder();
        JSONObject rally = r.optJSONObject("rally");
        if (rally != null && !rally.optString("nombre").isEmpty()) {
            sb.append("Rally: ").append(rally.optString("nombre"))
                    .append(rally.optString("fecha").isEmpty() ? "" : " · " + rally.optString("fecha"))
                    .append('\n');
        }
        // Los topes del parte de condiciones.
        if (rally != null) {
            if (rally.optDouble("vel_max", 0) > 0)
                sb.append("Velocidad máxima: ").append(Math.round(rally.optDouble("vel_max"))).append(" km/h\n");
            if (rally.optDouble("radar_pct", 0) > 0)
                sb.append("Radar: +").append(Math.round(rally.optDouble("radar_pct"))).append(" % sobre la media\n");
            if (rally.optDouble("sin_control_m", 0) > 0)
                sb.append("Sin control tras población: ").append(Math.round(rally.optDouble("sin_control_m"))).append(" m\n");
        }
        JSONArray tramos = r.optJSONArray("tramos");
        if (tramos != null && tramos.length() > 0) {
            sb.append('\n').append(tramos.length()).append(tramos.length() == 1 ? " tramo:\n" : " tramos:\n");
            for (int i = 0; i < tramos.length(); i++) {
                JSONObject t = tramos.optJSONObject(i);
                if (t == null) continue;
                JSONArray meds = t.optJSONArray("medias");
                JSONArray zon = t.optJSONArray("zonas");
                JSONArray refs = t.optJSONArray("refs");
                sb.append("· ").append(t.optString("nombre", "Tramo"));
                if (t.optDouble("km", 0) > 0)
                    sb.append(" · ").append(Tramo.dec(t.optDouble("km"), 2)).append(" km");
                if (meds != null && meds.length() > 0)
                    sb.append(" · ").append(meds.length()).append(meds.length() == 1 ? " media" : " medias");
                if (zon != null && zon.length() > 0)
                    sb.append(" · ").append(zon.length()).append(" zonas");
                if (refs != null && refs.length() > 0)
                    sb.append(" · ").append(refs.length()).append(" ref.");
                sb.append('\n');
            }
        }
        if (!r.optString("aviso").isEmpty())
            sb.append('\n').append(r.optString("aviso"));
        return sb.length() == 0 ? "No he encontrado datos del rally en el documento." : sb.toString().trim();
    }

    private static boolean sinDatos(Rally rally) {
        // True when every stage is empty, including a rally with no stages at all.
        for (Tramo t : rally.tramos) if (!vacio(t)) return false;
        return true;
    }

    /**
     * Deja los rallies listos para volver a leer sus documentos: quita los
     * tramos vacíos o de relleno y olvida los títulos y textos apuntados.
     */
    public static void prepararRelectura(Context ctx) {
        List<Rally> rallies = Almacen.rallies(ctx);
        // Nombres de relleno: «S4 · TR2», «TR 1» o «Sector 3».
        Pattern relleno = Pattern.compile(
                "(?i)^(s\\d+\\s*)?(·\\s*)?(tr\\s?\\d+|sector\\s*\\S+)$");
        // A rally where sueltos() is true is left untouched. Stages with a position always stay,
        // whatever their name, while others match relleno when named like «S4 · TR2», «TR 1» or
        // «Sector 3».
        for (Rally r : rallies) {
            if (r.sueltos()) continue;
            // Los tramos con posiciones se quedan; el resto se va si está vacío
            // o, en un rally provisional, si tiene nombre de relleno.
            r.tramos.removeIf(t -> !conGps(t)
                    && (vacio(t) || (r.provisional && relleno.matcher(t.nombre.trim()).matches())));
            // A rally left with no stages gets a «TR 1» placeholder, and estado 0 becomes 1 when
            // the date is not valid.
            if (r.tramos.isEmpty()) r.tramos.add(new Tramo("TR 1"));
            if (r.estado == 0 && !fechaValida(r.fecha))
                r.estado = 1;
        }
        // The rallies are saved first, and then the stored titles and texts are reset to empty
        // JSON objects.
        Almacen.guardarRallies(ctx, rallies);
        // Los escritos de una lectura anterior no tienen por qué valer ahora.
        Almacen.prefs(ctx).edit().putString("doc_titulos", "{}").putString("doc_textos", "{}").apply();
    }

    /**
     * Pasa un PDF a JPEG página a página (hasta 80) en el caché. Devuelve null
     * si no es un PDF o no se puede abrir.
     */
    public static List<Uri> paginasPdf(Context ctx, Uri doc) {
        // A PDF is recognised by its MIME type, or by a .pdf ending when the resolver reports no
        // type. Anything else returns null.
        String tipo = ctx.getContentResolver().getType(doc);
        boolean pdf = "application/pdf".equals(tipo)
                || (tipo == null && doc.toString().toLowerCase().endsWith(".pdf"));
        if (!pdf) return null;
        // Lado mayor de 2000 px, JPEG al 85 % y hasta 80 páginas.
        final int LADO = 2000, MAX_PAGINAS = 80, CALIDAD = 85;
        try {
            List<Uri> out = new ArrayList<>();
            File dir = new File(ctx.getCacheDir(), "pdfpag");
            dir.mkdirs();
            // Cache files are named from the hex hash of the URI string plus the page index, so
            // the same URI maps to the same files on every run.
            String prefijo = Integer.toHexString(doc.toString().hashCode());
            try (ParcelFileDescriptor pfd = ctx.getContentResolver().openFileDescriptor(doc, "r");
                 PdfRenderer renderer = new PdfRenderer(pfd)) {
                // Pages after the 80th are neither rendered nor returned.
                int n = Math.min(renderer.getPageCount(), MAX_PAGINAS);
                for (int i = 0; i < n; i++) {
                    File f = new File(dir, prefijo + "_" + i + ".jpg");
                    // Las páginas ya convertidas (y no vacías) no se vuelven a
                    // renderizar.
                    if (!(f.exists() && f.length() != 0))
                        try (PdfRenderer.Page page = renderer.openPage(i)) {
                        // Scales so the longer side is 2000 px. An A4 page of 595 × 842 points
                        // gives a factor of about 2.375 and a 1413 × 2000 bitmap.
                        float escala = (float) LADO / Math.max(page.getWidth(), page.getHeight());
                        Bitmap bmp = Bitmap.createBitmap(
                                Math.max(1, Math.round(page.getWidth() * escala)),
                                Math.max(1, Math.round(page.getHeight() * escala)),
                                Bitmap.Config.ARGB_8888);
                        // JPEG keeps no alpha channel, so the page is drawn over opaque white.
                        bmp.eraseColor(0xFFFFFFFF); // fondo blanco (PDFs con transparencia)
                        page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        try (FileOutputStream fos = new FileOutputStream(f)) {
                            bmp.compress(Bitmap.CompressFormat.JPEG, CALIDAD, fos);
                        }
                        // Each bitmap is recycled once it has been written, since one call can
                        // make up to 80 of them.
                        bmp.recycle();
                    }
                    out.add(Uri.fromFile(f));
                }
            }
            return out;
        } catch (Exception e) {
            return null; // con un fallo, el documento se lee entero
        }
    }

    /**
     * Lee el documento y lo convierte al formato del servidor (base64 + mime).
     */
    public static JSONObject preparar(Context ctx, Uri doc, int tipo) throws Exception {
        ContentResolver cr = ctx.getContentResolver();
        // Without a MIME type, a .pdf ending means PDF and anything else is treated as a JPEG
        // photo.
        String mime = cr.getType(doc);
        if (mime == null) mime = doc.toString().endsWith(".pdf") ? "application/pdf" : "image/jpeg";
        byte[] datos;
        if (mime.startsWith("image/")) {
            // Foto: lado máximo de 2000 px, en JPEG al 85 %.
            final int LADO = 2000, CALIDAD = 85;
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first decode reads only the size, so the sample factor is chosen without loading
            // the full image.
            o.inJustDecodeBounds = true;
            try (InputStream in = cr.openInputStream(doc)) { BitmapFactory.decodeStream(in, null, o); }
            int escala = 1;
            while (Math.max(o.outWidth, o.outHeight) / (escala * 2) >= LADO) escala *= 2;
            o = new BitmapFactory.Options();
            o.inSampleSize = escala;
            Bitmap bmp;
            try (InputStream in = cr.openInputStream(doc)) { bmp = BitmapFactory.decodeStream(in, null, o); }
            // A null decode means BitmapFactory could not read the data. In leer this message
            // becomes primerFallo if none was recorded yet.
            if (bmp == null) throw new Exception("No se puede leer la foto");
            float f = (float) LADO / Math.max(bmp.getWidth(), bmp.getHeight());
            // The image is only ever shrunk, so a photo already within 2000 px keeps its size.
            if (f < 1f) bmp = Bitmap.createScaledBitmap(bmp,
                    Math.round(bmp.getWidth() * f), Math.round(bmp.getHeight() * f), true);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, CALIDAD, bo);
            datos = bo.toByteArray();
            // The data has been re-encoded, so the body says image/jpeg whatever the original
            // format was.
            mime = "image/jpeg";
        } else {
            // PDF (o lo que sea): se manda tal cual, con tope de tamaño.
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (InputStream in = cr.openInputStream(doc)) {
                byte[] buf = new byte[8192]; int n;
                // Bytes are copied in 8 KB chunks, and the read stops with an error as soon as
                // more than 12,000,000 bytes are buffered.
                while ((n = in.read(buf)) > 0) {
                    bo.write(buf, 0, n);
                    if (bo.size() > 12_000_000) throw new Exception("El PDF es demasiado grande (más de 12 MB)");
                }
            }
            datos = bo.toByteArray();
        }
        JSONObject body = new JSONObject();
        // tipo is clamped into TIPOS, so 7 becomes «otro» and -1 becomes «reglamento».
        body.put("tipo", TIPOS[Math.max(0, Math.min(TIPOS.length - 1, tipo))]);
        body.put("mime", mime);
        body.put("datos", Base64.encodeToString(datos, Base64.NO_WRAP));
        // The current rally's name is sent along with the type, the MIME type and the Base64 data,
        // which has no line breaks.
        body.put("rally_actual", Almacen.rally(ctx).nombre);
        return body;
    }
}
