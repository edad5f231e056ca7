/*
 * Start example: plays the host app under Robolectric and hands the service each start, stop and
 * stop action that Robolectric only records. Run: mvn -q test -Dtest=TransferServiceExample
 */
package com.privimex.background;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.net.wifi.WifiManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class TransferServiceExample {
    private final Application app = RuntimeEnvironment.getApplication();
    private long token;

    @Test
    public void run() {
        ServiceController<TransferService> service = start();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        Notification.Action stop = notification.actions[0];
        System.out.println(notification.extras.getString(Notification.EXTRA_TITLE) + ": "
                + notification.extras.getString(Notification.EXTRA_TEXT) + "\n[" + stop.title + "], opens "
                + shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        printLocks();
        System.out.println("Pressing " + stop.title);
        service.withIntent(shadowOf(stop.actionIntent).getSavedIntent()).startCommand(0, 2);
        // On a device, stopSelf on an unbound service makes the system destroy it; Robolectric
        // only records the stop, so this calls destroy itself.
        if (shadowOf(service.get()).isStoppedBySelf()) service.destroy();
        printLocks();
        service = start();
        printLocks();
        System.out.println("TransferService.stop");
        TransferService.stop(app, token);
        if (shadowOf(app).getNextStoppedService() != null) service.destroy();
        printLocks();
    }

    private ServiceController<TransferService> start() {
        System.out.println("TransferService.start");
        token = TransferService.start(app, () -> System.out.println("Callback: the session ended"));
        return Robolectric.buildService(TransferService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    private void printLocks() {
        System.out.println("  wake lock " + shadowOf(ShadowPowerManager.getLatestWakeLock()).getTag()
                + " held: " + ShadowPowerManager.getLatestWakeLock().isHeld() + ", Wi-Fi locks held: "
                + shadowOf(app.getSystemService(WifiManager.class)).getActiveLockCount());
    }
}
