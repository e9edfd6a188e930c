package mukesh.call;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import static mukesh.call.Fixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AlarmReceiver's reminder notification and SnoozeReceiver. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private ShadowNotificationManager notifications;

    @Before
    public void phone() {
        grant(Manifest.permission.CALL_PHONE);
        notifications = shadowOf(app().getSystemService(NotificationManager.class));
    }

    private static void alarm(String number) {
        new AlarmReceiver().onReceive(app(), new Intent(app(), AlarmReceiver.class).putExtra("number", number));
    }

    @Test
    public void alarmPostsTheReminderWithItsCommentAndActions() {
        dao().insert(record("+919876543210", null, "call the bank", 1L, 0));
        alarm("+919876543210");

        Notification reminder = notifications.getAllNotifications().get(0);
        assertEquals("Reminder", reminder.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("call the bank", reminder.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(CommentCalls.class.getName(), open.getComponent().getClassName());
        assertEquals("+919876543210", open.getStringExtra("number"));
        assertEquals("Call", reminder.actions[0].title.toString());
        assertEquals("tel:+919876543210", shadowOf(reminder.actions[0].actionIntent).getSavedIntent().getDataString());
        assertEquals("Snooze", reminder.actions[1].title.toString());

        alarm("+14155550100");
        assertTrue(notifications.getAllNotifications().stream()
                .anyMatch(n -> "Reminder: +14155550100".equals(n.extras.getString(Notification.EXTRA_TEXT))));
    }

    @Test
    public void snoozeCancelsTheNotificationAndRemindsInFiveMinutes() {
        alarm("+919876543210");
        Notification reminder = notifications.getAllNotifications().get(0);
        Intent snooze = shadowOf(reminder.actions[1].actionIntent).getSavedIntent();

        long before = System.currentTimeMillis();
        new SnoozeReceiver().onReceive(app(), snooze);
        assertEquals("Reminder again in 5 minutes", ShadowToast.getTextOfLatestToast());
        assertEquals(0, notifications.size());
        ShadowAlarmManager.ScheduledAlarm again = shadowOf(app().getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertTrue(again.getTriggerAtMs() >= before + 300_000 && again.getTriggerAtMs() <= System.currentTimeMillis() + 300_000);
        Intent fires = shadowOf(again.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fires.getComponent().getClassName());
        assertEquals("+919876543210", fires.getStringExtra("number"));
    }
}
