/*
 * Robolectric tests for TransferService's session lifecycle. TransferService.start(app, callback)
 * returns a token and leaves a recorded start intent, which created() turns into a created service
 * before each test delivers startCommand itself. The tests check the foreground notification, the
 * wake and Wi-Fi locks, and that a session ends, running the callback once, on stop with the
 * current token, the notification's stop action, task removal or a failed startForeground, while
 * stale or replaced tokens end nothing.
 */
package com.privimex.background;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import com.Calvitor.PriviMex.LauncherActivity;
import com.Calvitor.PriviMex.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class TransferServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts runs of the session-end callback; JUnit builds a new instance per test, so each test
     * starts at zero.
     */
    private int callbacks;
    private final Runnable callback = () -> callbacks++;

    private ServiceController<TransferService> created() {
        // Robolectric only records startService, so this takes the oldest recorded start intent
        // and runs onCreate; callers must have called start first and then deliver startCommand
        // with their own startId.
        return Robolectric.buildService(TransferService.class, shadowOf(app).getNextStartedService()).create();
    }

    private static Notification notification(ServiceController<TransferService> service) {
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    private static Intent stopAction(ServiceController<TransferService> service) {
        // The stop action's PendingIntent is unwrapped to the intent it saved, copied so it can be
        // delivered back to the service through withIntent.
        return new Intent(shadowOf(notification(service).actions[0].actionIntent).getSavedIntent());
    }

    /**
     * Checks both locks together: the newest wake lock's state and a Wi-Fi lock count of exactly
     * one when held, zero when released.
     */
    private void assertLocksHeld(boolean held) {
        assertEquals(held, ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(held ? 1 : 0, shadowOf(app.getSystemService(WifiManager.class)).getActiveLockCount());
    }

    @Test
    public void startRunsInForegroundWithNotificationAndBothLocks() {
        TransferService.start(app, callback);
        ServiceController<TransferService> service = created().startCommand(0, 1);
        Notification notification = notification(service);
        assertEquals("file_transfer", notification.getChannelId());
        assertEquals("ファイル転送",
                app.getSystemService(NotificationManager.class).getNotificationChannel("file_transfer").getName());
        assertEquals("Android File Transfer", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("PCから接続できます。画面オフ・他のアプリ使用中も待ち受けます。",
                notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("サーバーを停止", notification.actions[0].title);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE, service.get().getForegroundServiceType());
        assertEquals("AFT:Server", shadowOf(ShadowPowerManager.getLatestWakeLock()).getTag());
        assertLocksHeld(true);
    }

    @Test
    public void notificationOpensTheLauncher() {
        TransferService.start(app, callback);
        Intent open = shadowOf(notification(created().startCommand(0, 1)).contentIntent).getSavedIntent();
        assertEquals(LauncherActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void appLabelAndIconComeFromR() {
        assertEquals(app.getString(R.string.app_name), app.getApplicationInfo().loadLabel(app.getPackageManager()));
        assertEquals(R.mipmap.app_icon, app.getApplicationInfo().icon);
    }

    @Test
    public void stopByTokenFreesLocksAndRunsCallback() {
        long token = TransferService.start(app, callback);
        ServiceController<TransferService> service = created().startCommand(0, 1);
        // Stopping with the token that start returned must make the service record a stop; destroy
        // then releases the locks and runs the callback.
        TransferService.stop(app, token);
        assertNotNull(shadowOf(app).getNextStoppedService());
        service.destroy();
        assertLocksHeld(false);
        assertEquals(1, callbacks);
    }

    @Test
    public void stopActionEndsSessionAndRunsCallbackOnce() {
        TransferService.start(app, callback);
        ServiceController<TransferService> service = created().startCommand(0, 1);
        // Delivers the notification's own stop action back to the same instance as its second
        // start.
        service.withIntent(stopAction(service)).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).getNotificationShouldRemoved());
        assertLocksHeld(false);
        // Destroying after the stop action leaves the count at one, so the callback must not run a
        // second time on destroy.
        service.destroy();
        assertEquals(1, callbacks);
    }

    @Test
    public void taskRemovalEndsSession() {
        TransferService.start(app, callback);
        ServiceController<TransferService> service = created().startCommand(0, 1);
        // The task-removed path alone must stop the service, release locks and run the callback,
        // without a stop call or destroy.
        service.get().onTaskRemoved(null);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertLocksHeld(false);
        assertEquals(1, callbacks);
    }

    @Test
    public void replacedTokensEndNothing() {
        long first = TransferService.start(app, callback);
        ServiceController<TransferService> service = created().startCommand(0, 1);
        Intent firstStop = stopAction(service);
        // A second start replaces the first token; afterwards neither stop(first) nor the first
        // notification's stop action may end the session.
        TransferService.start(app, callback);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        TransferService.stop(app, first);
        assertNull(shadowOf(app).getNextStoppedService());
        service.withIntent(firstStop).startCommand(0, 3);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        assertLocksHeld(true);
        assertEquals(0, callbacks);
    }

    @Test
    public void staleStartsAreIgnored() {
        // Cancelled before the service saw it: the idle service stops.
        TransferService.stop(app, TransferService.start(app, callback));
        // The start intent arrives after its token was cancelled, so the service stops itself with
        // that start's id 1, yet a foreground notification is still posted.
        ServiceController<TransferService> cancelled = created().startCommand(0, 1);
        assertEquals(1, shadowOf(cancelled.get()).getStopSelfId());
        assertNotNull(notification(cancelled));
        // Replaced before the service saw it: a running session stays.
        TransferService.start(app, callback);
        ServiceController<TransferService> service = created().startCommand(0, 1);
        TransferService.start(app, callback);
        TransferService.start(app, callback);
        // Created() took the intent from the start at 133, so this delivers the start from 135,
        // already replaced by the one at 136; a stop-self id of 0 shows that the service never
        // stopped.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals(0, shadowOf(service.get()).getStopSelfId());
        assertLocksHeld(true);
        assertEquals(0, callbacks);
    }

    @Test
    public void failedForegroundStartTearsDownAndRunsCallback() {
        TransferService.start(app, callback);
        ServiceController<TransferService> service = created();
        // Makes startForeground throw, as Android does when a foreground start is not allowed.
        shadowOf(service.get()).setThrowInStartForeground(new IllegalStateException("not allowed"));
        service.startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // No wake lock was created at all, so the lock must not be taken before startForeground
        // succeeds.
        assertNull(ShadowPowerManager.getLatestWakeLock());
        assertEquals(1, callbacks);
    }
}
