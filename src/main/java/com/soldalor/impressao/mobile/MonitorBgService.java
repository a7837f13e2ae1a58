package com.soldalor.impressao.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/** Serviço em primeiro plano: mantém o app (e o WebView) vivo com a tela bloqueada. */
public class MonitorBgService extends Service {

    private static final String CANAL = "monitor_bg";
    private static final int NOTIFICACAO = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String titulo = getString(R.string.monitor_ativo);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CANAL, titulo, NotificationManager.IMPORTANCE_LOW));
        }
        Notification notificacao = new NotificationCompat.Builder(this, CANAL)
            .setContentTitle(titulo)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setOngoing(true)
            .build();
        startForeground(NOTIFICACAO, notificacao);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
