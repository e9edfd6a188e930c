/*
 * Calls AlarmReceiver and SnoozeReceiver directly with hand-built intents, then inspects the
 * shadow notification and alarm managers. An alarm for a number posts a Reminder notification
 * whose text is the saved comment, or Reminder: plus the number when no comment exists. That
 * notification opens the comment screen and carries Call and Snooze actions, with Call dropped
 * when CALL_PHONE is denied. Snooze must cancel only its own notification and schedule a wakeup
 * alarm five minutes out for the same number.
 */
package mukesh.call;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.stream.Collectors;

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
    /**
     * Shadow of the app's NotificationManager, taken before each test so it sees every
     * notification the receivers post.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void phone() {
        grant(Manifest.permission.CALL_PHONE);
        notifications = shadowOf(app().getSystemService(NotificationManager.class));
    }

    private static void alarm(String number) {
        // Builds an explicit AlarmReceiver intent whose only extra is the number, the same shape
        // the snoozed alarm carries below.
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
        // The action order is Call first, Snooze second; snooze() depends on Snooze being at index
        // 1.
        assertEquals("Call", reminder.actions[0].title.toString());
        assertEquals("tel:+919876543210", shadowOf(reminder.actions[0].actionIntent).getSavedIntent().getDataString());
        assertEquals("Snooze", reminder.actions[1].title.toString());

        // A number with no saved record falls back to Reminder: plus the number.
        alarm("+14155550100");
        assertTrue(notifications.getAllNotifications().stream()
                .anyMatch(n -> "Reminder: +14155550100".equals(n.extras.getString(Notification.EXTRA_TEXT))));
    }

    @Test
    public void withoutTheCallPermissionTheReminderIsPostedWithSnoozeOnly() {
        shadowOf(app()).denyPermissions(Manifest.permission.CALL_PHONE);
        alarm("+919876543210");
        Notification reminder = reminderFor("+919876543210");
        // Without CALL_PHONE only Snooze remains, at index 0, so snooze() with its index 1 cannot
        // be used here.
        assertEquals(1, reminder.actions.length);
        assertEquals("Snooze", reminder.actions[0].title.toString());
    }

    /**
     * Finds a reminder by its fallback text, so it only finds numbers with no saved comment;
     * Optional.get throws if nothing matches.
     */
    private Notification reminderFor(String number) {
        return notifications.getAllNotifications().stream()
                .filter(n -> ("Reminder: " + number).equals(n.extras.getString(Notification.EXTRA_TEXT)))
                .findFirst().get();
    }

    private static void snooze(Notification reminder) {
        new SnoozeReceiver().onReceive(app(), shadowOf(reminder.actions[1].actionIntent).getSavedIntent());
    }

    @Test
    public void snoozeCancelsItsOwnNotificationAndRemindsItsNumberInFiveMinutes() throws InterruptedException {
        alarm("+919812345678");
        // Waits until the wall-clock second ticks over, so the two alarms fire in different whole
        // seconds. The checks below need both notifications present at the same time.
        long second = System.currentTimeMillis() / 1000;
        while (System.currentTimeMillis() / 1000 == second) {
            Thread.sleep(10);
        }
        alarm("+442079460958");
        Notification older = reminderFor("+919812345678");
        Notification newer = reminderFor("+442079460958");
        ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));

        long before = System.currentTimeMillis();
        snooze(older);
        assertEquals("Reminder again in 5 minutes", ShadowToast.getTextOfLatestToast());
        // Only the snoozed notification is removed; the newer one is still showing.
        assertEquals(Collections.singletonList(newer), notifications.getAllNotifications());
        ShadowAlarmManager.ScheduledAlarm again = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, again.getType());
        // 300,000 ms is the five minutes named in the toast. Bounding the trigger time between
        // before and now allows for the time the snooze call itself takes.
        assertTrue(again.getTriggerAtMs() >= before + 300_000 && again.getTriggerAtMs() <= System.currentTimeMillis() + 300_000);
        Intent fires = shadowOf(again.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fires.getComponent().getClassName());
        assertEquals("+919812345678", fires.getStringExtra("number"));

        snooze(newer);
        // After both snoozes no notification is left, and one alarm is pending for each of the two
        // numbers.
        assertEquals(0, notifications.size());
        assertEquals(new HashSet<>(Arrays.asList("+919812345678", "+442079460958")), alarms.getScheduledAlarms().stream()
                .map(a -> shadowOf(a.operation).getSavedIntent().getStringExtra("number")).collect(Collectors.toSet()));
    }
}
