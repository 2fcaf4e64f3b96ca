/*
 * Sends two push broadcasts one after the other and checks that the notification manager holds
 * exactly one notification after each. After each broadcast the main looper is run, and the
 * notification stored under the receiver's ID must carry the fixed title, that broadcast's alert
 * as its text, and an icon looked up by resource name.
 */
package oracle.cloud.mobile.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class McsNotificationsReceiverTest {

    @Test
    public void eachPushedMessageReplacesNotificationOne() {
        Context ctx = RuntimeEnvironment.getApplication();
        ShadowNotificationManager manager =
                shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
        // getIdentifier answers 0 for an unknown name, so this check stops a missing drawable from
        // passing the icon assertion below by comparing 0 with a notification's default 0.
        int icon = ctx.getResources().getIdentifier("abc_ic_go", "drawable", ctx.getPackageName());
        assertNotEquals(0, icon);

        for (String alert : new String[] {"First message", "Second message"}) {
            ctx.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", alert));
            // In Robolectric's paused looper mode, sendBroadcast only posts the delivery, so the
            // receiver runs only when the main looper is idled here.
            shadowOf(Looper.getMainLooper()).idle();

            // Still 1 after the second message, so the second notification replaced the first
            // under the same ID instead of being added beside it.
            assertEquals(1, manager.size());
            Notification notification = manager.getNotification(McsNotificationsReceiver.NOTIFICATION_ID);
            assertEquals("MCS Notification", shadowOf(notification).getContentTitle());
            assertEquals(alert, shadowOf(notification).getContentText());
            assertEquals(icon, notification.icon);
        }
    }
}
