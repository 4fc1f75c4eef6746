/*
 * Posts a prebuilt Notification when a scheduled alarm broadcast arrives, reading it and its int
 * id from the intent extras. A broadcast without the Notification extra posts nothing, a missing
 * id defaults to 0, and posting again under the same id replaces the shown notification.
 */
package net.wellarix.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import at.ixrelix.murl.MurlLog;

/**
 * Receives the scheduled alarms and displays the local notifications.
 */
public class NotificationAlarmReceiver extends BroadcastReceiver
{
    /**
     * Extra keys shared with NotificationControl, which writes the extras under these names.
     */
    public static String NOTIFICATION = "notification";
    public static String NOTIFICATION_ID = "notification-id";

    @Override
    public void onReceive(Context pContext, Intent pIntent)
    {
        Notification notification  = pIntent.getParcelableExtra(NOTIFICATION);
        int          notificationId = pIntent.getIntExtra(NOTIFICATION_ID, 0);

        MurlLog.logDebug("Murl", "NotificationAlarmReceiver::onReceive() notificationId: " + notificationId);

        if (notification != null)
        {
            NotificationManager manager = (NotificationManager)pContext.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(notificationId, notification);
        }
    }
}
