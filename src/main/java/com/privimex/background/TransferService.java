/*
 * Keeps the process running as a foreground service while a file-transfer session is active,
 * holding a partial CPU wake lock and a high-performance Wi-Fi lock, and runs a caller-supplied
 * stop callback when the session ends. start hands back a token that the caller must later pass to
 * stop. The static desiredToken, guarded by the class lock, marks which start is current, so stale
 * starts and stops are ignored. A valid start command copies the token and callback into the
 * instance, and release frees the locks, clears the matching static state and runs the callback.
 */
package com.privimex.background;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

public final class TransferService extends Service {
    private static final String STOP = "com.privimex.STOP";
    private static final String CHANNEL = "file_transfer";
    private static final int NOTIFICATION = 1200;
    /**
     * Zero means no session is wanted; otherwise this holds the token of the most recent start.
     */
    private static long desiredToken;
    private static Runnable pendingCallback;
    private long token;
    private Runnable callback;
    private PowerManager.WakeLock cpuLock;
    private WifiManager.WifiLock wifiLock;

    public static synchronized long start(Context context, Runnable stopCallback) {
        long generation = System.nanoTime();
        // Each call replaces any earlier token, so a stop that still carries the old token
        // afterwards does nothing.
        desiredToken = generation;
        pendingCallback = stopCallback;
        try {
            context.startForegroundService(new Intent(context, TransferService.class)
                    .putExtra("token", generation));
            return generation;
        } catch (RuntimeException e) {
            desiredToken = 0;
            pendingCallback = null;
            throw e;
        }
    }

    public static synchronized void stop(Context context, long token) {
        // A token from a start that a newer start has replaced is ignored, so it cannot end the
        // newer session.
        if (desiredToken != token) return;
        desiredToken = 0;
        pendingCallback = null;
        context.stopService(new Intent(context, TransferService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && STOP.equals(intent.getAction())) {
            // The notification's stop action carries the token it was built with, so only the
            // session it belongs to is shut down.
            if (intent.getLongExtra("token", 0) == token) shutdown();
            return START_NOT_STICKY;
        }
        long requested = intent == null ? 0 : intent.getLongExtra("token", 0);
        synchronized (TransferService.class) {
            // Ignore starts whose token was cancelled or superseded by a newer start
            if (requested == 0 || requested != desiredToken) {
                // A running session's service is left alone; an idle one still enters the
                // foreground, as its foreground start requires, then stops this startId.
                if (callback == null) {
                    getSystemService(NotificationManager.class).createNotificationChannel(
                            new NotificationChannel(CHANNEL, "ファイル転送", NotificationManager.IMPORTANCE_LOW));
                    startForeground(NOTIFICATION, new Notification.Builder(this, CHANNEL)
                            .setSmallIcon(android.R.drawable.stat_sys_upload).build(),
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
                    stopSelf(startId);
                }
                return START_NOT_STICKY;
            }
            token = requested;
            callback = pendingCallback;
        }
        try {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "ファイル転送", NotificationManager.IMPORTANCE_LOW));
            PendingIntent content = PendingIntent.getActivity(this, 0,
                    getPackageManager().getLaunchIntentForPackage(getPackageName()),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent stopIntent = PendingIntent.getService(this, 1,
                    new Intent(this, TransferService.class).setAction(STOP).putExtra("token", token),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new Notification.Builder(this, CHANNEL)
                    .setSmallIcon(android.R.drawable.stat_sys_upload)
                    .setContentTitle("Android File Transfer")
                    .setContentText("PCから接続できます。画面オフ・他のアプリ使用中も待ち受けます。")
                    .setContentIntent(content).setOngoing(true).setOnlyAlertOnce(true)
                    .addAction(new Notification.Action.Builder(null, "サーバーを停止", stopIntent).build())
                    .build();
            // This must follow startForegroundService promptly, so it comes before the slower lock
            // setup.
            startForeground(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            if (cpuLock == null) {
                PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
                cpuLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AFT:Server");
                // Without reference counting, a single release frees the lock however often it was
                // acquired; the null checks stop repeated starts from creating extra locks.
                cpuLock.setReferenceCounted(false);
                cpuLock.acquire();
            }
            if (wifiLock == null) {
                WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "AFT:WiFi");
                wifiLock.setReferenceCounted(false);
                wifiLock.acquire();
            }
        } catch (RuntimeException e) {
            // Any failure while building the notification or taking a lock tears the session down,
            // which also runs the callback.
            Log.e("AFT", "Background service failed", e);
            shutdown();
        }
        return START_NOT_STICKY;
    }

    private void shutdown() {
        release();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void release() {
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        wifiLock = null;
        if (cpuLock != null && cpuLock.isHeld()) cpuLock.release();
        cpuLock = null;
        // The callback is taken and cleared before it runs, so shutdown followed by onDestroy runs
        // it at most once.
        Runnable stop = callback;
        callback = null;
        synchronized (TransferService.class) {
            // Static state is cleared only while it still belongs to this token, so a newer start
            // survives.
            if (desiredToken == token) {
                desiredToken = 0;
                pendingCallback = null;
            }
        }
        if (stop != null) {
            try { stop.run(); } catch (RuntimeException e) { Log.e("AFT", "Stop callback failed", e); }
        }
    }

    /**
     * Removing the app's task ends the session as if stop had been pressed.
     */
    @Override public void onTaskRemoved(Intent rootIntent) { shutdown(); }
    @Override public void onDestroy() { release(); super.onDestroy(); }
    @Override public IBinder onBind(Intent intent) { return null; }
}
