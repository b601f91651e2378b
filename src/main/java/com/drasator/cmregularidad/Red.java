/*
 * Keeps the phone's networks apart through static state shared by all callers: the camera wifi
 * (requested without the internet capability, or taken from the current wifi), the OBD wifi
 * registered through obdWifi, and a cellular network requested while either local wifi exists.
 * Every change to these fields goes through atarProceso, which binds the whole process to cellular
 * only while a local wifi and the cellular network are both present, so default traffic keeps
 * internet. Camera traffic is then routed explicitly through abrirCamara, atarACamara and
 * socketsCamara, and internet traffic through abrirInternet. conectarCamara must be paired with
 * soltarCamara, and obdWifi(ctx, null) releases the OBD side.
 */
package com.drasator.cmregularidad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.SocketFactory;

/**
 * Gestiona las redes del móvil vía ConnectivityManager:
 *  - la red WIFI de la CÁMARA (sin internet): sus sockets y conexiones se atan a ella.
 *  - la red MÓVIL (con internet): se mantiene pedida mientras haya un wifi local, y el proceso
 *    se ata a ella para que el tráfico por defecto tenga internet.
 *  - la red del OBD: cuenta como wifi local igual que la de la cámara.
 */
final class Red {
    private Red() {}
    /**
     * Set by conectarCamara, soltarCamara and obdWifi; mantenerMovil uses it without a null check,
     * so it may only run after one of those has stored it.
     */
    private static ConnectivityManager cm;
    private static ConnectivityManager.NetworkCallback cbCamara, cbMovil;
    private static volatile Network camara;                // wifi de la CÁMARA (sin internet), si se conectó
    private static volatile Network movil;                 // red móvil con internet, si se ha pedido
    private static volatile Network obdWifi;               // red del OBD, si se registró

    /** ¿Hay algún wifi LOCAL (cámara u OBD)? */
    private static boolean wifiLocal() {
        return camara != null || obdWifi != null;
    }

    /** Reapunta el proceso: a la red MÓVIL si hay un wifi local y la móvil está disponible;
     * si no, a la red por defecto. */
    private static void atarProceso() {
        if (cm == null) return;
        Network n = movil;
        // Passing null to bindProcessToNetwork clears the binding and returns the process to the
        // system default network; e.g. with the camera connected but no cellular network yet, the
        // process stays unbound until the cellular onAvailable calls this again.
        cm.bindProcessToNetwork(wifiLocal() && n != null ? n : null);
    }

    /** ¿Hay alguna red con internet validado? */
    public static boolean hayInternet(Context ctx) {
        ConnectivityManager c = ctx.getApplicationContext().getSystemService(ConnectivityManager.class);
        for (Network n : c.getAllNetworks()) {
            NetworkCapabilities capacidades = c.getNetworkCapabilities(n);
            // Requires VALIDATED as well as INTERNET, so a network that claims internet but has
            // not passed the system's connectivity check does not count.
            if (capacidades != null && capacidades.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && capacidades.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return true;
        }
        return false;
    }

    public interface AlConectar { void listo(boolean ok, String mensaje); }

    /** Pide la red de DATOS MÓVILES si aún no se ha pedido, para que {@link #abrirInternet}
     * tenga salida a internet mientras haya un wifi local. */
    private static void mantenerMovil() {
        // Only one cellular request is kept; if requestNetwork throws, cbMovil stays null so the
        // next caller tries again.
        if (cbMovil != null) return;
        ConnectivityManager.NetworkCallback cb = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network n) { movil = n; atarProceso(); }
            @Override public void onLost(Network n) { if (n.equals(movil)) { movil = null; atarProceso(); } }
        };
        try { cm.requestNetwork(new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), cb); }
        catch (Exception ignored) { cb = null; }
        cbMovil = cb;
    }

    /** Conecta al wifi de la CÁMARA. Si {@code ssid} no está vacío y hay API 29+, lo
     * pide por WifiNetworkSpecifier; si no, se queda con el wifi por el que ya esté el móvil.
     * Hay que llamar a {@link #soltarCamara} al no necesitarlo. */
    public static void conectarCamara(Context ctx, String ssid, String pass, AlConectar al) {
        cm = ctx.getApplicationContext().getSystemService(ConnectivityManager.class);
        // Releasing first also runs soltarMovil, which drops the cellular request when no OBD wifi
        // is registered; mantenerMovil then makes a fresh request for this connection.
        soltarCamara(ctx);         // si había uno previo, se suelta
        mantenerMovil();           // pedimos también la móvil (con internet)
        if (!ssid.isEmpty() && Build.VERSION.SDK_INT >= 29) {
            // Para una red SIN internet (la de la cámara): RETIRAMOS la capacidad INTERNET de la
            // petición; si no, la red de la cámara no encajaría con ella.
            WifiNetworkSpecifier.Builder wb = new WifiNetworkSpecifier.Builder().setSsid(ssid);
            if (!pass.isEmpty()) wb.setWpa2Passphrase(pass);
            NetworkRequest req = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(wb.build()).build();
            // These callbacks may run on a thread other than the caller's, and al.listo can be
            // called again later with false if the camera network is lost.
            cbCamara = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network n) {
                    camara = n; atarProceso();
                    al.listo(true, "Conectado al wifi " + ssid);
                }
                @Override public void onLost(Network n) {
                    if (n.equals(camara)) { camara = null; atarProceso(); al.listo(false, "Se perdió el wifi de la cámara"); }
                }
                @Override public void onUnavailable() { al.listo(false, "No se pudo conectar al wifi " + ssid); }
            };
            // If no matching network appears within 30000 ms, onUnavailable reports the failure
            // through al.
            cm.requestNetwork(req, cbCamara, 30000);   // 30 s de espera
        } else {
            // Sin nombre (o API<29): vale el wifi actual. Si no hay, lo dice.
            Network activo = null;
            // Takes the first network with wifi transport, whichever it is, and routes camera
            // traffic through it.
            for (Network n : cm.getAllNetworks()) {   // el primer WIFI, no los datos móviles
                NetworkCapabilities c = cm.getNetworkCapabilities(n);
                if (c != null && c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) { activo = n; break; }
            }
            // No callback is registered on this path, so a later loss of that wifi is not reported
            // and camara keeps the old Network until soltarCamara runs.
            if (activo != null) { camara = activo; atarProceso(); al.listo(true, "Usando el wifi actual"); }
            else al.listo(false, "Conecta el móvil al wifi de la cámara (o pon su nombre en Configurar)");
        }
    }

    /** Suelta el wifi de la cámara y su callback; la red móvil solo se suelta si ya no queda
     * ningún wifi local. */
    public static void soltarCamara(Context ctx) {
        if (cm == null) cm = ctx.getApplicationContext().getSystemService(ConnectivityManager.class);
        // Cleared before rebinding so atarProceso sees the new local-wifi state; with an OBD wifi
        // still registered the process stays on cellular.
        camara = null;
        atarProceso();
        if (cbCamara != null) { try { cm.unregisterNetworkCallback(cbCamara); } catch (Exception ignored) {} cbCamara = null; }
        soltarMovil();       // si no queda nada local (ni cam ni OBD), la móvil también se libera
    }

    /** Suelta la red móvil pedida (se desregistra y el proceso deja de apuntar ahí), salvo que
     * aún haya un wifi local. */
    private static void soltarMovil() {
        // Returns early while camera or OBD wifi is present, so releasing one of them keeps
        // cellular alive while the other is still connected.
        if (wifiLocal() || cbMovil == null || cm == null) return;   // con wifi local, la móvil se queda
        try { cm.unregisterNetworkCallback(cbMovil); } catch (Exception ignored) {}
        cbMovil = null; movil = null;
        atarProceso();       // sin wifi local: el proceso vuelve a la red por defecto
    }

    /** Abre una conexión HTTP por el wifi de la CÁMARA si está conectado; si no, por la red
     * por defecto. */
    public static HttpURLConnection abrirCamara(String url) throws IOException {
        Network n = camara;
        // Without a camera network this uses the default network, which is the cellular one while
        // the OBD wifi keeps the process bound there.
        return (HttpURLConnection) (n != null ? n.openConnection(new URL(url))
                                              : new URL(url).openConnection());
    }

    /** Abre una conexión HTTP a INTERNET: si hay un wifi local (sin internet) y la red móvil está
     * disponible, por la móvil; si no, por la red por defecto. */
    public static HttpURLConnection abrirInternet(String url) throws IOException {
        Network n = movil;
        // Opening through the Network object ignores the process binding; with no local wifi the
        // default network is expected to carry internet by itself.
        return (HttpURLConnection) (wifiLocal() && n != null ? n.openConnection(new URL(url))
                                                             : new URL(url).openConnection());
    }

    /** Amarra un socket UDP a la red de la CÁMARA en vez de a la red por defecto, aunque el
     * proceso se haya enlazado a la móvil. No-op si no hay cámara conectada. */
    public static void atarACamara(DatagramSocket sock) throws IOException {
        Network n = camara;
        // Needed because the process binding would send an unbound socket over cellular; the
        // socket must not be connected yet when this is called.
        if (n != null) n.bindSocket(sock);
    }

    /** Fábrica de sockets atada a la red de la cámara; sin ella, la de por defecto. */
    public static SocketFactory socketsCamara() {
        Network n = camara;
        return n != null ? n.getSocketFactory() : SocketFactory.getDefault();
    }

    /** La red de la CÁMARA, o null si no está conectada. */
    public static Network camara() { return camara; }

    /** La primera red wifi disponible, o null si no hay ninguna. */
    public static Network wifiActual(Context ctx) {
        ConnectivityManager c = ctx.getApplicationContext().getSystemService(ConnectivityManager.class);
        for (Network n : c.getAllNetworks()) {
            NetworkCapabilities capacidades = c.getNetworkCapabilities(n);
            if (capacidades != null && capacidades.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return n;
        }
        return null;
    }

    /** Registra (o suelta, con null) la red del OBD. Con ella se mantiene la red móvil; al
     * soltarla, la móvil se libera si no queda otro wifi local. */
    public static void obdWifi(Context ctx, Network n) {
        if (cm == null) cm = ctx.getApplicationContext().getSystemService(ConnectivityManager.class);
        obdWifi = n;
        // Registering requests or keeps the cellular network; clearing releases it only if the
        // camera is not connected, and atarProceso runs in both cases so the binding follows the
        // new state.
        if (n != null) mantenerMovil(); else soltarMovil();
        atarProceso();
    }
}
