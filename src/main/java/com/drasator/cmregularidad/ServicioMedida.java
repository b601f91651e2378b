/*
 * Starts and stops a foreground service through poner, which keeps a static record of whether the
 * service is running. onStartCommand posts the ongoing notification that foreground status
 * requires, and onDestroy or a refused start resets that record.
 */
package com.drasator.cmregularidad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/** Servicio en primer plano que mantiene vivo el proceso mientras se mide un tramo con la
 * pantalla apagada. */
public class ServicioMedida extends Service {
    private static final String CANAL = "medida";
    private static volatile boolean activo;     /** estado del servicio según el último cambio aplicado */
    private static long ultimoIntento;
    /** Arranca o para el servicio; ignora arranques repetidos en menos de 5 s. */
    public static void poner(Context c, boolean vivo) {
        // A stop also stores ultimoIntento; e.g. start at 0 s, stop at 2 s, start at 4 s: the
        // second start is ignored because only 2 s have passed since the stop.
        if (vivo == activo) return;             /** ya en ese estado */
        long ahora = System.currentTimeMillis();
        if (vivo && ahora - ultimoIntento < 5000) return;   /** arranque en menos de 5 s del último intento: se ignora */
        ultimoIntento = ahora;
        Context app = c.getApplicationContext();
        try {   /** el sistema puede denegar el arranque; la app sigue sin el servicio */
            Intent i = new Intent(app, ServicioMedida.class);
            if (vivo) app.startForegroundService(i);
            else app.stopService(i);
            // Updated only when the call did not throw, so a refused start leaves activo false and
            // a later call retries.
            activo = vivo;
        } catch (Exception e) { }
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onDestroy() { activo = false; super.onDestroy(); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created only once; later starts reuse it.
        if (nm != null && nm.getNotificationChannel(CANAL) == null)
            nm.createNotificationChannel(new NotificationChannel(CANAL, "Medición del tramo", NotificationManager.IMPORTANCE_LOW));
        // Tapping the notification opens TramoActivity, reusing it if it is already on top.
        PendingIntent abrir = PendingIntent.getActivity(this, 0,
                new Intent(this, TramoActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new Notification.Builder(this, CANAL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("CM Regularidad · midiendo el tramo")
                .setContentText("Sigue contando aunque apagues la pantalla")
                .setOngoing(true)
                .setContentIntent(abrir)
                .build();
        // Must follow startForegroundService so the service runs in the foreground; notification
        // id 1 is reused on every start and replaces the same notification.
        try {
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else startForeground(1, n);
        } catch (Exception e) {   /** el sistema puede denegar el servicio en primer plano: se para sin fallar */
            activo = false; stopSelf();
        }
        return START_NOT_STICKY;   /** no se reinicia si el sistema lo mata */
    }
}
