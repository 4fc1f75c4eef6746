/*
 * Schedules local notifications to appear after a delay, and cancels them, for callers of its
 * static methods that pass a string id. SetNotification builds the Notification up front, wraps it
 * in a broadcast intent for NotificationAlarmReceiver, and hands a PendingIntent for it to
 * AlarmManager; when the alarm fires, the receiver posts it. The string id is hashed to an int
 * that serves as notification id and request code, and the id is also appended to the intent
 * action, so CancelNotification can rebuild an equal PendingIntent from the id alone. The Activity
 * constructor stores the instance in sNotificationControl, which every static method reads, so it
 * must run first.
 */
package net.wellarix.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import at.ixrelix.murl.MurlActivityBase;
import at.ixrelix.murl.MurlLog;
import at.ixrelix.murl.MurlAddon;

public class NotificationControl implements MurlAddon
{
    /**
     * Prefix of the broadcast action; appending the string id keeps PendingIntents of different
     * ids apart even if their hashes collide, since the action takes part in intent matching.
     */
    static        final String ACTION_SHOW_NOTIFICATION = "net.wellarix.notification.show_";
    /**
     * Extra key under which a tapped notification passes its hashed id to the activity.
     */
    static        final String INTENT_ID_NAME           = "net.wellarix.notification.id";
    private static NotificationControl sNotificationControl;
    private MurlActivityBase mActivity;

    public NotificationControl()
    {

    }

    public NotificationControl (Activity pActivity)
    {
        sNotificationControl = this;
        mActivity = (MurlActivityBase)pActivity;
    }

    @Override
    public void onStart()
    {

    }

    @Override
    public void onResume()
    {

    }

    @Override
    public void onSaveInstanceState (Bundle pOutState)
    {
    }

    @Override
    public void onPause()
    {

    }

    @Override
    public void onStop()
    {

    }

    @Override
    public void onDestroy()
    {

    }

    @Override
    public void onRestart()
    {

    }

    @Override
    public void onActivityResult (int pRequestCode, int pResultCode, Intent pData)
    {
        MurlLog.logInfo("Murl", "NotificationControl::onActivityResult()");
    }

    @Override
    public void onCreate (Bundle pSavedInstanceState)
    {
        MurlLog.logInfo("Murl", "NotificationControl::onCreate()");
    }

    /**
     * Always returns 1. Calling again with the same id replaces the earlier schedule, because
     * FLAG_UPDATE_CURRENT updates the extras of the equal PendingIntent and AlarmManager.set
     * replaces the alarm of an equal PendingIntent.
     */
    public static int SetNotification (String pId, double pDelaySeconds, String pTitle, String pMessage)
    {
        MurlLog.logInfo("Murl",
                        "NotificationControl::SetNotification() id: " + pId + " time: " + pDelaySeconds + " title: " +
                        pTitle + " message: " + pMessage);

        MurlActivityBase activity           = sNotificationControl.mActivity;
        // String.hashCode gives the same int for equal strings, so SetNotification and
        // CancelNotification derive the same number from the same id.
        int              notificationId = pId.hashCode();
        Notification     notification   = createNotification(pTitle, pMessage, notificationId);

        /* NotificationAlarmReceiver is the receiver for the local notifications which are started by
         the system-wide AlarmManager */
        Intent notificationIntent = new Intent(activity, NotificationAlarmReceiver.class);
        notificationIntent.setAction(ACTION_SHOW_NOTIFICATION + pId);
        notificationIntent.putExtra(NotificationAlarmReceiver.NOTIFICATION_ID, notificationId);
        notificationIntent.putExtra(NotificationAlarmReceiver.NOTIFICATION, notification);

        /* The PendingIntent is the link between notification and future alarm */
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, notificationId, notificationIntent,
                                                                 PendingIntent.FLAG_UPDATE_CURRENT);

        /* Schedule an alarm that starts the PendingIntent after the elapsed time,
           using SystemClock.elapsedRealtime() as the time base */
        long timeToAlarmMillis = SystemClock.elapsedRealtime() + (long)(pDelaySeconds * 1000);

        AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        // The trigger time is elapsedRealtime plus the delay in milliseconds: a delay of 90.5 s
        // adds 90500 ms, and the cast drops fractions of a millisecond. ELAPSED_REALTIME_WAKEUP
        // counts time since boot, including sleep, and wakes the device when the alarm is due.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeToAlarmMillis, pendingIntent);

        return 1;
    }

    /**
     * Returns 1 if a PendingIntent for this id exists and its alarm was cancelled, otherwise 0.
     * Only the pending alarm is stopped; a notification already shown stays.
     */
    public static int CancelNotification (String pId)
    {
        MurlLog.logInfo("Murl", "NotificationControl::CancelNotification() id: " + pId);

        /* Find the right alarm/intent by the id (hash) of the notification id. */
        MurlActivityBase activity       = sNotificationControl.mActivity;
        int              notificationId = pId.hashCode();

        /* Creates the right PendingIntent from the given id to cancel it */
        Intent intent = new Intent(activity, NotificationAlarmReceiver.class);
        // Must match the action used in SetNotification; extras take no part in PendingIntent
        // matching, so they can be left out here.
        intent.setAction(ACTION_SHOW_NOTIFICATION + pId);
        // FLAG_NO_CREATE gives null when no alarm was scheduled for this id.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, notificationId, intent, PendingIntent.FLAG_NO_CREATE);

        boolean notifyCurrentlyInQueue = pendingIntent != null;

        if(notifyCurrentlyInQueue)
        {
            /* Cancels the alarm linked to the PendingIntent */
            AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }

        return notifyCurrentlyInQueue ? 1 : 0;
    }

    /**
     * Builds the notification that is shown later, with the full text in the expanded view,
     * default sound and vibration, and a cyan light blinking 500 ms on and 4000 ms off. It also
     * gets an opaque accent color.
     */
    private static Notification createNotification (String pTitle, String pMessage, int pId)
    {
        MurlActivityBase activity = sNotificationControl.mActivity;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(activity);
        builder.setContentTitle(pTitle);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(pMessage));
        builder.setContentText(pMessage);
        builder.setSmallIcon(com.villagesgratefulsreplaces.upons.R.drawable.icon_notification);
        builder.setLargeIcon(BitmapFactory.decodeResource(activity.getResources(), com.villagesgratefulsreplaces.upons.R.drawable.icon));
        builder.setTicker(pMessage);
        builder.setCategory(Notification.CATEGORY_RECOMMENDATION);
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        builder.setLights(Color.CYAN, 500, 4000);
        builder.setColor(0xFF0080FF);

        Intent targetIntent = new Intent(activity, activity.getClass());
        // Tapping the notification starts the activity class with the hashed id under
        // INTENT_ID_NAME. The id is the request code, so each notification keeps its own extra.
        targetIntent.putExtra(INTENT_ID_NAME, pId);
        PendingIntent contentIntent = PendingIntent.getActivity(activity, pId, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);

        Notification notification = builder.build();
        // Auto-cancel removes the notification from the shade when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        return notification;
    }
}
