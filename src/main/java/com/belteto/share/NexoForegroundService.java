/*
 * Runs as a started, unbound foreground service that shows an ongoing, silent notification while
 * the app stays reachable on the local network. onCreate registers the notification channel,
 * builds a tap intent back to MainActivity, then calls startForeground. onStartCommand only asks
 * to be restarted after being killed.
 */
package com.belteto.share;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class NexoForegroundService extends Service {
    private static final int NOTIFICATION_ID = 1001;
    private static final String CHANNEL_ID = "nexo_connection";

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service can only be started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After being killed, the service may be recreated with a null intent.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IMPORTANCE_LOW is silent. The channel must exist before startForeground uses it.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Подключение Nexo", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Nexo остаётся доступным для Mac в локальной сети");
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        Intent intent = new Intent(this, MainActivity.class);
        // SINGLE_TOP reuses a MainActivity already on top of the stack instead of creating
        // another.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, and
        // FLAG_IMMUTABLE stops senders from altering this intent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        startForeground(NOTIFICATION_ID, new Notification.Builder(this, CHANNEL_ID).setSmallIcon(R.mipmap.ic_launcher).setContentTitle("Nexo доступен для Mac").setContentText("Поиск и приём продолжают работать в фоне").setContentIntent(contentIntent).setOngoing(true).build());
    }
}
