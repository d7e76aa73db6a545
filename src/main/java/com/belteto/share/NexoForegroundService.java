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
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 1 is START_STICKY: after being killed, the service may be recreated with a null intent.
        return 1;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Importance 2 is IMPORTANCE_LOW, which is silent. The channel must exist before
        // startForeground uses it.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Подключение Nexo", 2);
        channel.setDescription("Nexo остаётся доступным для Mac в локальной сети");
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        Intent intent = new Intent(this, MainActivity.class);
        // FLAG_ACTIVITY_SINGLE_TOP reuses a MainActivity already on top.
        intent.addFlags(536870912);
        // FLAG_IMMUTABLE | FLAG_UPDATE_CURRENT.
        PendingIntent activity = PendingIntent.getActivity(this, 0, intent, 201326592);
        startForeground(1001, new Notification.Builder(this, CHANNEL_ID).setSmallIcon(R.mipmap.ic_launcher).setContentTitle("Nexo доступен для Mac").setContentText("Поиск и приём продолжают работать в фоне").setContentIntent(activity).setOngoing(true).build());
    }
}
