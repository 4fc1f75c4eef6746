/*
 * Tests NotificationControl's scheduling on a launched game. SetNotification sets an
 * elapsed-realtime wakeup alarm; firing that alarm through the shadow AlarmManager and idling the
 * main looper posts a notification whose id is the hash of its string id. The tests check the
 * timing, the content, the tap intent, replacement under the same id, cancellation, and a bare
 * broadcast that posts nothing.
 */
package net.wellarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import at.ixrelix.murl.host.GameHost;

import com.villagesgratefulsreplaces.upons.MainActivity;
import com.villagesgratefulsreplaces.upons.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationControlTest
{
    private MainActivity activity;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager shade;

    @Before
    public void launch()
    {
        activity = GameHost.launch().get();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        shade = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Fires only the first scheduled alarm; idling the main looper delivers its broadcast before
     * the notification is looked up by id.hashCode().
     */
    private Notification fire(String id)
    {
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        return shade.getNotification(id.hashCode());
    }

    @Test
    public void alarmAtTheDelayPostsTheNotification()
    {
        // Read before scheduling: a delay of 90.5 s becomes 90500 ms added to this clock, so
        // fractions of a second keep their milliseconds.
        long now = SystemClock.elapsedRealtime();
        assertEquals(1, NotificationControl.SetNotification("daily", 90.5, "Come back", "Your crops are ready"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        assertEquals(now + 90500, alarm.triggerAtTime);

        Notification shown = fire("daily");
        assertEquals("Come back", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your crops are ready", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The small icon comes from the app's icon_notification drawable, and a large icon is set
        // as well.
        assertEquals(R.drawable.icon_notification, shown.getSmallIcon().getResId());
        assertNotNull(shown.getLargeIcon());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Tapping opens MainActivity with the id's hash as the extra, the same number the
        // notification is posted under.
        assertEquals("daily".hashCode(), tap.getIntExtra(NotificationControl.INTENT_ID_NAME, 0));
    }

    @Test
    public void eachNotificationOpensTheGameWithItsOwnId()
    {
        NotificationControl.SetNotification("daily", 60, "First", "one");
        NotificationControl.SetNotification("weekly", 120, "Second", "two");
        // With two alarms pending, firing daily's alarm opens the game with daily's hash.
        Intent tap = shadowOf(fire("daily").contentIntent).getSavedIntent();
        assertEquals("daily".hashCode(), tap.getIntExtra(NotificationControl.INTENT_ID_NAME, 0));
    }

    @Test
    public void sameIdMovesTheAlarmAndCancelRemovesIt()
    {
        long now = SystemClock.elapsedRealtime();
        NotificationControl.SetNotification("daily", 60, "First", "one");
        NotificationControl.SetNotification("daily", 300, "Second", "two");
        // Reusing an id replaces the alarm instead of adding one, and the trigger moves to the
        // second delay: 300 s gives now + 300000.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(now + 300000, alarms.getScheduledAlarms().get(0).triggerAtTime);
        assertEquals("Second", fire("daily").extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        NotificationControl.SetNotification("weekly", 60, "Third", "three");
        assertEquals(1, NotificationControl.CancelNotification("weekly"));
        // Cancel returns 1 and removes weekly's alarm; daily's alarm has already fired, so none is
        // left.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void broadcastWithoutNotificationPostsNothing()
    {
        // A broadcast that carries only a notification id must post nothing.
        activity.sendBroadcast(new Intent(activity, NotificationAlarmReceiver.class)
                .putExtra(NotificationAlarmReceiver.NOTIFICATION_ID, 7));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shade.size());
    }
}
