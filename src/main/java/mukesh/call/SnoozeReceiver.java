/*
 * Handles a snooze action by showing a toast, cancelling the notification whose id came in the
 * intent, and scheduling AlarmReceiver to fire five minutes later with the same name and number.
 * scheduleAlarm is the static helper that builds that broadcast and hands it to AlarmManager,
 * using the most exact call the running API level offers.
 */
package mukesh.call;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.Toast;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class SnoozeReceiver extends BroadcastReceiver {

    static void scheduleAlarm(Context context, long time, String name, String number) {
        Intent notificationIntent = new Intent(context, AlarmReceiver.class);
        notificationIntent.putExtra("name", name);
        notificationIntent.putExtra("number", number);
        notificationIntent.setAction(number);
        // The number as the intent action gives each number its own PendingIntent while request
        // code 0 is shared, so snoozing the same number again replaces only that number's alarm.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar c = Calendar.getInstance();
        long currentTime = c.getTimeInMillis();
        // A time that is not in the future, or a missing AlarmManager, schedules nothing and
        // reports no error.
        if (time > currentTime && alarmManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pending);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pending);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, time, pending);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context, context.getString(R.string.snooze_after_5_minutes), Toast.LENGTH_SHORT).show();
        String name = intent.getStringExtra("name");
        String number = intent.getStringExtra("number");
        int id = intent.getIntExtra("id", 0);
        scheduleAlarm(context, System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5), name, number);
        NotificationManagerCompat.from(context).cancel(id);
    }
}
