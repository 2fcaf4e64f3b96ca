/*
 * Turns each broadcast it receives into a status-bar notification. The intent's "alert" extra
 * becomes the text under a fixed title, and the small icon is a drawable looked up by name in the
 * app's own package.
 */
package oracle.cloud.mobile.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import oracle.cloud.mobile.logger.Logger;

public class McsNotificationsReceiver extends BroadcastReceiver {

    private static String TAG = McsNotificationsReceiver.class.getSimpleName();

    /**
     * Every notification is posted under this one ID, so a new alert replaces the one still
     * showing instead of adding another.
     */
    public static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug(TAG, "onReceive");
        String notify = intent.getExtras().getString("alert");
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setContentTitle("MCS Notification")
                .setContentText(notify)
                .setSmallIcon(context.getResources().getIdentifier("abc_ic_go", "drawable", context.getPackageName()));

        mBuilder.setDefaults(Notification.DEFAULT_SOUND);
        // Tapping the notification dismisses it.
        mBuilder.setAutoCancel(true);
        NotificationManager mNotificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
