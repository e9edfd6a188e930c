/*
 * Lets the user attach a comment, and optionally a reminder, to a phone number they type. The save
 * button runs saveComment, which checks both inputs and converts the number to E.164. It then
 * either inserts a new CallRecord or, after a dialog, adds to or replaces the comment of a
 * matching stored number; updateReminder then stores the reminder time and hands it to
 * scheduleAlarm. The reminder row opens ReminderDialogFragment, whose onReminderSet callback fills
 * reminderTime and the label that updateReminder later checks. All DAO calls go through the static
 * database that onCreate builds, so onCreate must run before scheduleAlarm is used.
 */
package mukesh.call;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.arch.persistence.room.Room;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class AddNewComment extends AppCompatActivity implements ReminderDialogFragment.ReminderCallback{

    EditText numberInput, commentInput;
    Button saveButton;
    LinearLayout reminderLayout;
    TextView reminderText;
    /**
     * Stays 0 until onReminderSet runs, so a record saved without picking a reminder gets 0 as its
     * sync time.
     */
    long reminderTime;
    static CallDatabase database;

    /**
     * Schedules an AlarmReceiver broadcast for the stored row of this number. The row's key
     * becomes the intent action, so each stored number gets its own PendingIntent even though the
     * request code is always 0. Scheduling again for the same number matches that PendingIntent,
     * FLAG_UPDATE_CURRENT refreshes its extras and AlarmManager replaces the earlier alarm. The
     * row must already exist, so callers insert or update it first.
     */
    static void scheduleAlarm(final Context context, long remindTime, final String number){
        long key = database.getCallLogDao().getKeyByNumber(number);
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        alarmIntent.setAction(String.valueOf(key));
        // The name extra is explicitly null, and AlarmReceiver passes it on unchanged into the
        // intents it builds for the notification.
        alarmIntent.putExtra("name", (String) null);
        alarmIntent.putExtra("number", number);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar currentTime = Calendar.getInstance();
        long currentTimeInMillis = currentTime.getTimeInMillis();

        // A time at or before now schedules nothing and reports nothing, and a missing
        // AlarmManager is skipped the same way.
        if(remindTime > currentTimeInMillis) {
            if (alarmManager != null) {
                // From Marshmallow the idle-permitting exact call keeps Doze from deferring the
                // reminder; KitKat to Lollipop use setExact because set became inexact from KitKat
                // on; older versions have only set, which is exact there.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, remindTime, pi);
                } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, remindTime, pi);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, remindTime, pi);
                }
            }
        }

    }

    /**
     * Sets an error and returns false when the input is letters only or not 6 to 13 characters
     * long. Any other input passes, so mixed text still reaches the phone number parser.
     */
    private  boolean isValidNumber(String number){
        // For example "abcdef" is rejected as letters only and "12345" as too short, while
        // "abc123" passes here and is left for the parser to refuse.
        if (!Pattern.matches("[a-zA-Z]+", number)) {
            if (number.length() >= 6 && number.length() <= 13) return true;
        }
        numberInput.setError(getString(R.string.not_valid_number));
        return false;
    }

    private boolean isCommentValid(String comment) {
        // Callers pass trimmed text, so a comment made only of spaces counts as empty and is
        // refused.
        if (TextUtils.isEmpty(comment)){
            commentInput.setError(getString(R.string.cannot_be_empty));
            return false;
        } else return true;
    }

    @Override
    public void onReminderSet(Date date) {
        // Keeps the chosen moment as epoch milliseconds for updateReminder and for a new record.
        // The label then shows a 12-hour time with an AM/PM marker followed by day/month/year, and
        // that changed text is what marks a reminder as picked.
        reminderTime = date.getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a dd/MM/yyyy", Locale.getDefault());
        String string = dateFormat.format(date);

        reminderText.setText(string);
    }

    @Override
    public void onReminderCleared(String number) {
        //Do nothing as add new comment
    }


    private void saveComment(){

        final String comment = commentInput.getText().toString().trim();
        String rawNumber = numberInput.getText().toString().trim();

        // The && stops at the first failure, so when both inputs are bad only the number field
        // shows an error.
        if (isValidNumber(rawNumber) && isCommentValid(comment)) {
            //Convert phone number to E164 format
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            String E164PhoneNumber = null;
            Phonenumber.PhoneNumber phoneNumberProto = null;
            // If the SIM or network gives no country code, the device locale's region is used. A
            // number that cannot be parsed is refused like one that fails isValidNumber.
            try {
                String cntCode = CountryCodeUtils.getCountryCode(this);
                if(cntCode == null || cntCode.equals(""))
                    cntCode = Locale.getDefault().getCountry();
                phoneNumberProto = phoneUtil.parse(rawNumber, cntCode);

            } catch (NumberParseException e) {
                e.printStackTrace();
                numberInput.setError(getString(R.string.not_valid_number));
                return;
            }
            if (phoneNumberProto != null) {
                // E.164 is a plus sign, the country code and the national number with no spacing,
                // for example "(650) 253-0000" parsed with region "US" becomes "+16502530000".
                E164PhoneNumber = phoneUtil.format(phoneNumberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
            }
             //Converted number

            List<String> db_CallNumbers = database.getCallLogDao().getAllNumbers();
            boolean numberExist = false;
            // PhoneNumberUtils.compare matches loosely, so a stored number in another format still
            // counts as the same contact, and the comment and reminder then go to that stored form.
            for (int i=0; i<db_CallNumbers.size(); i++) {

                if (PhoneNumberUtils.compare(db_CallNumbers.get(i), E164PhoneNumber)) {

                    numberExist = true;
                    E164PhoneNumber = db_CallNumbers.get(i);
                    break;
                }
            }

            if (numberExist) {

                // Copied into final locals because the anonymous listeners can only capture
                // effectively final variables, and E164PhoneNumber is reassigned above.
                final String existingNumber = E164PhoneNumber;
                final String currentComment = comment;

                // Back presses and outside touches cannot close the dialog, so one of three
                // buttons decides. Add and Replace both save, set the reminder and close the
                // screen, while Cancel leaves the screen and its inputs as they were.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.contact_exit)
                        .setMessage(R.string.comment_exist_dialog)
                        .setCancelable(false)
                        .setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String oldComment = database.getCallLogDao().getComment(existingNumber);
                                // Add keeps the old comment and places the new one after it,
                                // separated by one empty line.
                                String newComment = oldComment + "\n\n" + currentComment;
                                database.getCallLogDao().updateComment(existingNumber, newComment);
                               updateReminder(existingNumber);
                                dialog.dismiss();
                                Toast.makeText(AddNewComment.this, getString(R.string.added_successfully), Toast.LENGTH_SHORT).show();
                                onBackPressed();
                            }
                        })
                        .setNegativeButton(R.string.replace, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                database.getCallLogDao().updateComment(existingNumber, currentComment);
                                updateReminder(existingNumber);
                                dialog.dismiss();
                                Toast.makeText(AddNewComment.this, getString(R.string.added_successfully), Toast.LENGTH_SHORT).show();
                                onBackPressed();
                            }
                        })
                        .setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            } else {

                // The record gets the same current time for creation and update, and it carries
                // reminderTime as its sync time. It is inserted before updateReminder because
                // scheduleAlarm looks up the row's key.
                CallRecord callRecord = new CallRecord();
                callRecord.setNumber(E164PhoneNumber);
                callRecord.setLabel(comment);
                callRecord.setCreatedAt(System.currentTimeMillis());
                callRecord.setUpdatedAt(System.currentTimeMillis());
                callRecord.setSyncTime(reminderTime);
                database.getCallLogDao().insert(callRecord);

                updateReminder(E164PhoneNumber);
                Toast.makeText(AddNewComment.this, getString(R.string.added_successfully), Toast.LENGTH_SHORT).show();
                onBackPressed();
            }

        }
    }

    private void updateReminder(String number) {
        String reminder_text = reminderText.getText().toString();


        // While the label still reads the add_reminder string, no reminder was picked, so nothing
        // is stored or scheduled.
        if (!reminder_text.equals(getString(R.string.add_reminder))) {
            database.getCallLogDao().updateReminderTime(reminderTime, number);
            scheduleAlarm(this, reminderTime, number);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_comment);

        reminderLayout = findViewById(R.id.add_new_reminder_ll);
        reminderText = findViewById(R.id.add_new_reminder_text);
        numberInput = findViewById(R.id.add_new_comment_number);
        commentInput = findViewById(R.id.add_new_comment);
        saveButton = findViewById(R.id.btnSave_add_new_comment);

        // Queries on the main thread are allowed because every DAO call in this activity runs
        // synchronously from click handlers. The database is stored in a static field so the
        // static scheduleAlarm can reach it, and each onCreate closes and replaces it.
        if (database != null) database.close();
        // The "calldb" name and migration match AlarmReceiver, so both open the same database file
        // at the same schema version.
        database = Room.databaseBuilder(this, CallDatabase.class, "calldb")
                .allowMainThreadQueries()
                .addMigrations(CallDatabase.MIGRATION_1_2)
                .build();

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveComment();
            }
        });

        reminderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String comment = commentInput.getText().toString().trim();
                String number = numberInput.getText().toString().trim();

                // A reminder can be picked only after the number and the comment pass their
                // checks. The fragment gets the raw trimmed number and reports back through
                // onReminderSet, since this activity implements its callback.
                if (!isValidNumber(number)) {
                    Toast.makeText(AddNewComment.this, R.string.please_enter_valid_number, Toast.LENGTH_SHORT).show();
                } else
                    if (!isCommentValid(comment)) {
                        Toast.makeText(AddNewComment.this, R.string.please_enter_comment, Toast.LENGTH_SHORT).show();
                    } else {
                        if (isValidNumber(number) && isCommentValid(comment)) {
                                FragmentManager fm = getSupportFragmentManager();
                                ReminderDialogFragment reminderDialogFragment = ReminderDialogFragment.newInstance(0, number);
                                reminderDialogFragment.show(fm, "DateTimeDialogNew");
                        }
                    }

            }
        });

    }





}
