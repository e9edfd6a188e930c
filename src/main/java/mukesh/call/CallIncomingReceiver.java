/*
 * Handles phone-state broadcasts to surface saved comments around calls. On a ringing state it
 * stores the caller's number in default shared preferences. If the popup preference is on and a
 * comment exists, it also starts the FloatingIcon service, subject to overlay permission. On an
 * idle state it stops that service five seconds later and reads back the stored number. It posts a
 * notification inviting a comment when the number has neither a comment nor a matching contact,
 * then clears the stored number. The "number" preference is the only state carried from the
 * ringing broadcast to the idle one.
 */
package mukesh.call;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Date;
import java.util.Objects;

public class CallIncomingReceiver extends BroadcastReceiver {
    /**
     * Reassigned from the default shared preferences on every broadcast before it is read.
     */
    SharedPreferences preferences;
    /**
     * Set in showNotification right before createNotificationChannel, which dereferences it.
     */
    private NotificationManager notificationManager;

    /**
     * Scans every phone row in the contacts provider with no selection and stops at the first row
     * whose number PhoneNumberUtils.compare accepts. That comparison lets differently formatted
     * forms of the same number match. Returns that row's display name, or null when nothing
     * matches or the cursor is null. Returns an empty string when READ_CONTACTS is not granted.
     */
    private String getContactName(Context context, String phoneNumber) {
        // check permission
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) return "";
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
        String contactName = null;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                // Allow partial matching for phone numbers
                String savedNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                if(PhoneNumberUtils.compare(savedNumber, phoneNumber)) {
                    contactName = displayName;
                    break;
                }
            }
        }
        // The cursor is closed on every path that opened one, including an early break on a match.
        if (cursor != null) {
            cursor.close();
        }
        return contactName;
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26, so older devices skip this and the builder's channel id
        // is ignored there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // "Channel-ID" must match the id given to the builder and to its channel setter in
            // showNotification.
            NotificationChannel channel = new NotificationChannel("Channel-ID", "Channel Name", NotificationManager.IMPORTANCE_HIGH);
            // Configure the notification channel.
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * The explicit intent opens CommentCalls for this number with a null name. Tapping the
     * notification goes straight to the comment editor.
     */
    private void showNotification(Context context, String number, String contentText) {
        // check permission
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) return;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel();
        /*
         * Creates an explicit intent for an Activity in your app
         */
        Intent resultIntent = new Intent(context, CommentCalls.class);
        resultIntent.putExtra("number", number);
        resultIntent.putExtra("name", (String) null);


        // Seconds since the epoch, taken modulo Integer.MAX_VALUE, give a request code that
        // changes every second. A PendingIntent made for a later call is therefore separate, and
        // FLAG_UPDATE_CURRENT only overwrites extras of one made within the same second.
        int requestID = (int) ((new Date().getTime()/1000L) % Integer.MAX_VALUE);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, requestID, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "Channel-ID");
        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setSmallIcon(R.drawable.ic_call)
                .setContentTitle(number)
                .setContentText(contentText)
                .setAutoCancel(true)
                .setChannelId("Channel-ID")
                .setContentIntent(resultPendingIntent);

        // notification id is taken from the first nine digits of the number
        String idDigits = number.replaceAll("[^0-9]", "");
        // Example: "+1 (555) 123-4567" strips to "15551234567" and is cut to "155512345". Nine
        // digits always fit in an int. The same caller always reuses the same id, so a newer
        // notification replaces the older one. A number with no digits, such as "Private", gets 0.
        if(idDigits.isEmpty())
            idDigits = "0";
        if(idDigits.length() >= 9)
            idDigits = idDigits.substring(0, 9);
        notificationManager.notify(Integer.parseInt(idDigits), mBuilder.build());
    }

    /**
     * The database is built on each broadcast with the same name and migration the activities use,
     * so all of them read the same file, and it is closed once the broadcast is handled.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d("CallIncomingReceiver", "onReceive: CallIncomingReceiver Triggered");
        // requireNonNull throws when the broadcast carries no action. Only PHONE_STATE goes
        // further.
        if (Objects.requireNonNull(intent.getAction()).equals("android.intent.action.PHONE_STATE")) {

            CallDatabase database = android.arch.persistence.room.Room.databaseBuilder(context, CallDatabase.class, "calldb")
                    .allowMainThreadQueries()
                    .addMigrations(CallDatabase.MIGRATION_1_2)
                    .build();

            // The ringing and idle branches are separate ifs, and a broadcast carries one state,
            // so at most one of them runs.
            if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                Log.d("CallIncomingReceiver", "onReceive: Incoming Number: " + number);
                String contactName = getContactName(context, number);
                String comment = database.getCallLogDao().getComment(number);

                preferences = PreferenceManager.getDefaultSharedPreferences(context);
                // The idle branch reads the caller from this preference, not from its own intent,
                // so it must be written on every ring.
                preferences.edit().putString("number", number).apply();
                if (preferences.getBoolean("popup", false)) {

                    //The comment should be present in database
                    if (comment != null) {
                        Intent intent1 = new Intent(context, FloatingIcon.class);
                        intent1.putExtra("number", number);
                        intent1.putExtra("name", contactName);
                        // From API 26 the service is started with startForegroundService. From API
                        // 23 the start also requires Settings.canDrawOverlays, which does not
                        // exist below 23, where the service starts unconditionally.
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (Settings.canDrawOverlays(context)) {
                                context.startForegroundService(intent1);
                            }
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (Settings.canDrawOverlays(context)) {
                                    context.startService(intent1);
                                }
                            } else {
                                context.startService(intent1);
                            }
                        }
                    }
                }

                // busy or not logic
                long busyTime = preferences.getLong("busyTime", 0L);
                long now = System.currentTimeMillis();
                // A busyTime of 0, or any time already past, resets busy to false and busyTime to
                // 0. Only a future busyTime leaves the flag as it was. Example: the default 0 is
                // always at or before now, so it always resets.
                if (busyTime <= now) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("busy", false).apply();
                    editor.putLong("busyTime", 0L).apply();
                }
                boolean isBusy = preferences.getBoolean("busy", false);
                String busyMessage = preferences.getString("busyMessage", "");

            }
            if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_IDLE)) {

                // The Handler posts to the looper of the thread running onReceive. stopService
                // therefore runs 5000 ms after the idle broadcast, not immediately.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent1 = new Intent(context, FloatingIcon.class);
                        context.stopService(intent1);
                    }
                }, 5000);

                preferences = PreferenceManager.getDefaultSharedPreferences(context);
                String number = preferences.getString("number", "");
                //If number is not present in shared preferences while call is cancelled
                if (number.equals("")) {
                    return;
                }
                String comment = database.getCallLogDao().getComment(number);
                String contactName = getContactName(context, number);
                // Only numbers with no saved comment and no contact match get the prompt. Either
                // one suppresses it.
                if (comment == null && contactName == null)
                    showNotification(context, number, context.getString(R.string.want_to_add_comment));

                preferences = PreferenceManager.getDefaultSharedPreferences(context);
                // Clearing the number makes a later idle broadcast without a new ring return early
                // above instead of prompting again.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("number", "");
                editor.apply();
            }
            database.close();
        }
    }
}
