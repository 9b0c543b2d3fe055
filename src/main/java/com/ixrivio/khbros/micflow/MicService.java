package com.ixrivio.khbros.micflow;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import app.audio.AudioHub;
import app.audio.EventLogger;
import app.audio.MicEchoWorker;
import app.audio.SettingsStore;

/**
 * Foreground service (microphone) that keeps the hub running; it ends itself when the hub says "off".
 */
public final class MicService extends Service implements EventLogger {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("mic", "Microphone", NotificationManager.IMPORTANCE_LOW));
        boolean ar = SettingsStore.INSTANCE.isArabic(this);
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this, "mic")
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle(ar ? "الميكروفون يعمل" : "Microphone on")
                .setContentText(ar ? "اضغط لفتح التطبيق" : "Tap to open the app")
                .setContentIntent(open)
                .setOngoing(true)
                .build();
        startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);

        AudioHub.init(this);
        if (!AudioHub.listeners.contains(this)) AudioHub.listeners.add(this);
        // Started as MicEchoWorker.restartCapture starts a capture thread, once.
        synchronized (AudioHub.stateLock) {
            if (!AudioHub.running) {
                AudioHub.running = true;
                AudioHub.monitoring = true;
                Thread fresh = new Thread(new MicEchoWorker(0), "MicFlow sound");
                AudioHub.worker = fresh;
                fresh.start();
            }
        }
        AudioHub.updateShare();
        return START_NOT_STICKY;
    }

    @Override
    public void logEvent(String event, String detail) {
        if (event.equals("off")) stopSelf();
    }

    @Override
    public void onDestroy() {
        AudioHub.listeners.remove(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
