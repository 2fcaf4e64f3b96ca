package oracle.cloud.mobile.notifications;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import oracle.cloud.mobile.config.ConfigParser;
import oracle.cloud.mobile.mobilebackend.MobileBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.BackendStandIn;

/**
 * The example: an app that registers for push, shows a pushed message and deregisters, on a
 * Robolectric device against the backend stand-in. Run: mvn -q test -Dtest=NotificationsExample
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsExample {

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The device's part: Play Services installed, background tasks run where they are started.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowLog.stream = System.out;

        MobileBackend backend = new MobileBackend(app);
        ConfigParser settings = backend.getConfig().getParser();
        BackendStandIn standIn = new BackendStandIn(backend.getConfig().getUrl(),
                settings.getString("oAuthTokenEndPoint"), settings.getString("oAuthClientId"),
                settings.getString("oAuthClientSecret"), "joe:secret");
        try {
            Notifications notifications = new Notifications();
            notifications.setMobileBackend(backend);

            // The sender id must be all digits: the GoogleCloudMessaging stub throws
            // INVALID_SENDER for anything else.
            notifications.initialize(app, "123456789");
            shadowOf(Looper.getMainLooper()).idle();
            notifications.initializeWithUser(app, "123456789", "joe", "secret");
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Registered devices: " + standIn.devices.values());

            app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", "Hello from the backend"));
            shadowOf(Looper.getMainLooper()).idle();
            Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(McsNotificationsReceiver.NOTIFICATION_ID);
            System.out.println("Notification shown: " + shadowOf(shown).getContentTitle() + ": "
                    + shadowOf(shown).getContentText());

            notifications.deregisterDevice();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Registered devices after deregisterDevice: " + standIn.devices.values());
        } finally {
            // Frees the port; otherwise a later run binding the same baseUrl port would fail in
            // HttpServer.create.
            standIn.stop();
        }
    }
}
