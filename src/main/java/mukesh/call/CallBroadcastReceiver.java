/*
 * Turns phone-state broadcasts into a reminder notification after an incoming call ends. When the
 * phone rings, the caller's number is saved in the default shared preferences under "number". A
 * later idle state reads it back, fetches any stored comment for that number from the Room
 * database, and resolves a contact name. It then posts a notification that opens CommentCalls. The
 * preference key is the only state linking the two broadcasts, so the ringing broadcast must come
 * before the idle one for a notification to appear.
 */
package mukesh.call;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.arch.persistence.room.Room;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class CallBroadcastReceiver extends BroadcastReceiver {
    private NotificationManager notificationManager;
    /**
     * Fetched again from PreferenceManager each time it is used, so no value carries over between
     * broadcasts.
     */
    SharedPreferences preferences;

    /**
     * Only API 26 and later need a channel; the id "Channel-ID" must match the one given to the
     * builder, or the notification is not shown on those versions.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("Channel-ID", "Channel Name", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * If READ_CONTACTS is not granted, the method returns before anything is posted, so the call
     * gets no notification at all.
     */
    private void showCallNotification(Context context, String number, String comments, String name) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            return;
        // Must be set before createNotificationChannel, which reads this field.
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel();
        Intent intent1 = new Intent(context, CommentCalls.class);
        intent1.putExtra("number", number);
        intent1.putExtra("name", name);

        // Stays 0 when no contact row matches, and then serves as the notification id.
        int contactId = 0;
        ContentResolver cr = context.getContentResolver();
        // This is an exact text match on the stored number, so "+61412345678" does not match a
        // contact saved as "0412 345 678".
        String SELECTION = ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?";
        String[] SELECTION_ARGUEMENTS = {number};
        Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, SELECTION, SELECTION_ARGUEMENTS, null);
        if (cursor != null) {
            // If several rows match, the loop keeps the contact id from the last one.
            while (cursor.moveToNext()) {
                contactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                Log.d("CallBroadcastReceiver", "Number: " + number + "     ContactID: " + contactId);
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        // Request code derived from the current time in seconds so pending intents do not replace each other
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) ((new Date().getTime() / 1000L) % Integer.MAX_VALUE), intent1, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "Channel-ID");
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // An unknown caller, whose name is null or empty, is titled by the raw number instead.
        CharSequence title = (name == null || name.isEmpty()) ? number : name;

        notificationBuilder.setSound(defaultSoundUri)
                .setSmallIcon(R.drawable.ic_call_comment)
                .setContentTitle(title)
                .setContentText(comments)
                .setAutoCancel(true)
                .setChannelId("Channel-ID")
                .setContentIntent(pendingIntent);

        // The contact id is the notification id, so a new call from the same contact replaces its
        // earlier notification, and all unmatched numbers share id 0.
        notificationManager.notify(contactId, notificationBuilder.build());
    }

    /**
     * Tries a PhoneLookup query with the number as given, then one with its E.164 form; returns
     * null if both fail or throw.
     */
    public String getContactName(Context context, String number) {
        String contactName = null;
        try {
            ContentResolver cr = context.getContentResolver();
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number));
            // Only the display name is projected, and only the first matching row is read.
            Cursor cursor = cr.query(uri, new String[]{ContactsContract.Data.DISPLAY_NAME},
                    null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (contactName == null) {
            // the number may be stored in international format while the broadcast delivers the local form, or vice versa
            String numberisd = null;
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber phoneNumberisd = null;
            try {
                // Uses the default locale's country when CountryCodeUtils returns null.
                String countryCode = CountryCodeUtils.getCountryCode(context);
                if (countryCode == null) {
                    countryCode = String.valueOf(Locale.getDefault().getCountry());
                }
                phoneNumberisd = phoneUtil.parse(number, countryCode);
            } catch (NumberParseException e) {
                e.printStackTrace();
            }
            if (phoneNumberisd != null) {
                // For example, "0412 345 678" parsed with region "AU" becomes "+61412345678".
                numberisd = phoneUtil.format(phoneNumberisd, PhoneNumberUtil.PhoneNumberFormat.E164);
            }
            try {
                ContentResolver cr = context.getContentResolver();
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(numberisd));
                Cursor cursor = cr.query(uri, new String[]{ContactsContract.Data.DISPLAY_NAME},
                        null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return contactName;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("CallBroadcastReceiver", "onReceive: BroadcastReceive Triggered");
        // Throws if the intent carries no action.
        if (Objects.requireNonNull(intent.getAction()).equals("android.intent.action.PHONE_STATE")) {
            Log.d("CallBroadcastReceiver", "onReceive: android.intent.action.PHONE_STATE");
            // Main-thread queries are allowed because onReceive runs on the main thread;
            // MIGRATION_1_2 is applied to a version-1 "calldb".
            CallDatabase db = Room.databaseBuilder(context, CallDatabase.class, "calldb").allowMainThreadQueries().addMigrations(CallDatabase.MIGRATION_1_2).build();
            String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

            if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                Log.d("CallBroadcastReceiver", "EXTRA_STATE_RINGING: Triggered");
                // Incoming Call
                String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

                // apply writes to disk asynchronously, but the in-memory value is visible to the
                // idle broadcast right away.
                preferences = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("number", incomingNumber);
                editor.apply();

                Log.d("CallBroadcastReceiver", "onReceive: Incoming Call Number: " + incomingNumber);

            }
            // Outgoing calls also end in idle, but they only notify if a number left over from
            // ringing is still stored.
            if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                Log.d("CallBroadcastReceiver", "EXTRA_STATE_IDLE : Triggered");
                // Call Ended
                preferences = PreferenceManager.getDefaultSharedPreferences(context);
                String incomingNumber = preferences.getString("number", "");

                // No number was recorded at ringing, so there is nothing to notify about.
                if (incomingNumber.equals(""))
                    return;

                String comment = db.getCallLogDao().getComment(incomingNumber);
                db.close();
                String name = getContactName(context, incomingNumber);
                // With no saved comment, the text invites the user to add one.
                showCallNotification(context, incomingNumber, ((comment == null) ? context.getString(R.string.want_to_add_comment) : comment), name);

                // after showing callNotification reset Number
                preferences = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("number", "");
                editor.apply();

            }

        }

    }


}
