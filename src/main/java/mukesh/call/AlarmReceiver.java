/*
 * Turns a fired reminder alarm into a notification. onReceive opens the call database, reads the
 * stored comment for the number in the intent and passes it to showNotification. That method sets
 * up the channel and builds a notification: tapping it opens CommentCalls, and its actions either
 * call the number or send a snooze broadcast to SnoozeReceiver. showNotification assigns the
 * notificationManager field before createNotificationChannel uses it, so that order must hold.
 */
package mukesh.call;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.arch.persistence.room.Room;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;

import java.util.Date;

public class AlarmReceiver extends BroadcastReceiver {
    private NotificationManager notificationManager;

    /**
     * From Android O a notification needs a channel. Creating one with an existing id on every
     * alarm keeps that channel, and any settings the user changed on it are not reset.
     */
    private void createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String CHANNEL_ID = "Channel-ID";
            String CHANNEL_NAME = "Channel Name";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    private void showNotification(Context context, String contentText, String name, String number) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel();

        // Must equal the id of the channel created above, or the notification is not shown on
        // Android O and later.
        String CHANNEL_ID = "Channel-ID";
        Intent commentIntent = new Intent(context, CommentCalls.class);
        commentIntent.putExtra("name", name);
        commentIntent.putExtra("number", number);

        long unixTime = (new Date().getTime() / 1000);
        // Seconds since the epoch, reduced so the int cast fits; for example 3,000,000,000 %
        // 2,147,483,647 gives 852,516,353.
        int idUnique = (int) (unixTime  % Integer.MAX_VALUE);

        // The same value serves as this request code, the snooze request code and extra, and the
        // notification id; FLAG_ONE_SHOT lets the tap intent fire only once.
        PendingIntent commentPendingIntent = PendingIntent.getActivity(context, idUnique, commentIntent, PendingIntent.FLAG_ONE_SHOT);

        // Without CALL_PHONE permission the reminder is still posted, only without its call action.
        boolean canCall = ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;

        // The call intent uses fixed request code 1. The snooze intent uses the notification's own
        // request code, so each notification keeps its own snooze extras.
        PendingIntent callPendingIntent = PendingIntent.getActivity(
                context,
                1,
                new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)),
                PendingIntent.FLAG_ONE_SHOT);

        //Add snooze reminder intent
        Intent snoozeIntent = new Intent(context, SnoozeReceiver.class);
        snoozeIntent.putExtra("name", name);
        snoozeIntent.putExtra("number", number);
        snoozeIntent.putExtra("id", idUnique);
        PendingIntent snoozePendingIntent = PendingIntent.getBroadcast(
                context,
                idUnique,
                snoozeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder=new NotificationCompat.Builder(context,CHANNEL_ID);
        // From Android O the channel decides the sound, so this setting takes effect only on older
        // versions.
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        if (canCall) builder.addAction(R.drawable.ic_call, context.getString(R.string.call), callPendingIntent);
        builder.setSmallIcon(R.drawable.ic_call)
                .setContentTitle(context.getString(R.string.reminder))
                .setContentText(contentText)
                .setAutoCancel(true)
                .setChannelId(CHANNEL_ID)
                .setContentIntent(commentPendingIntent)
                .addAction(R.drawable.ic_snooze, context.getString(R.string.snooze), snoozePendingIntent);
        // A later notify with the same id replaces this notification instead of adding another.
        notificationManager.notify(idUnique,builder.build());
    }


    @Override
    public void onReceive(Context context, Intent intent) {

        String name = intent.getStringExtra("name");
        String number = intent.getStringExtra("number");

        // The receiver builds its own database instead of using the activity's static field, which
        // may be unset when the process starts just for this broadcast. It closes the database
        // right after the single query.
        CallDatabase database = Room.databaseBuilder(context, CallDatabase.class, "calldb")
                .allowMainThreadQueries()
                .addMigrations(CallDatabase.MIGRATION_1_2)
                .build();

        String contentText = database.getCallLogDao().getComment(number);
        database.close();
        // With no stored comment the text falls back to the number itself.
        if (contentText == null) {
            contentText = "Reminder: " + number;
        }

        showNotification(context, contentText, name, number);

    }


}
