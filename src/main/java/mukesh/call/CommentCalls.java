/*
 * Activity where the user writes or edits the comment for one phone number and can attach a
 * reminder. It takes the number and name from intent extras and formats the number with the E164
 * option, using the SIM country or the locale country. It loads all call records once, then
 * prefills the saved reminder label and, in onStart, the comment. Saving updates or inserts the
 * record and stamps the added and modified times. It also stores the reminder and schedules an
 * alarm before leaving. ReminderDialogFragment reports back through the ReminderCallback methods,
 * which only change fields and the label until save.
 */
package mukesh.call;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CommentCalls extends android.support.v7.app.AppCompatActivity implements ReminderDialogFragment.ReminderCallback {

    /**
     * Static so the static scheduleReminder can reach it. It is assigned only in onCreate, so
     * scheduleReminder needs an instance of this activity to have been created first.
     */
    static CallDatabase database;
    List<CallRecord> callLogs;
    EditText commentEdit;
    LinearLayout reminderLayout;
    TextView reminderText;
    Button saveButton;
    /**
     * Reminder already stored for this number, 0 when none. reminderTime stays 0 until the dialog
     * picks a new time, and saveComment uses that 0 to choose which value to store.
     */
    long savedReminder = 0;
    long reminderTime;
    String name;
    String number;
    // number as passed in the intent, before formatting
    String rawNumber = "";

    /**
     * Uses the record's key as the intent action, so each record gets its own PendingIntent even
     * though every call passes request code 0. Scheduling again for the same key updates its
     * extras, and AlarmManager replaces that PendingIntent's earlier alarm with the new time.
     */
    static void scheduleReminder(Context context, long timeInMillis, String name, String number) {
        long key = database.getCallLogDao().getKeyByNumber(number);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(String.valueOf(key));
        intent.putExtra("name", name);
        intent.putExtra("number", number);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Calendar currentCalendar = Calendar.getInstance();
        // A time at or before now returns without setting anything, so a past choice never fires
        // at once.
        if (timeInMillis <= currentCalendar.getTimeInMillis())
            return;  //Checking if the selected time is in past
        if (alarmManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // MArshmallow Version and newer, enables Doze mode, and
                // sends the alarm to fire even with the device is idle
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // KitKat version and newer
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
            } else {
                // Lower then KitKat
                alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
            }
        }
    }

    /**
     * Trims the text and refuses an empty comment. It then chooses between update and insert by
     * looking for an exact match on the formatted number in callLogs.
     */
    private void saveComment() {
        String comment = commentEdit.getText().toString().trim();
        if (TextUtils.isEmpty(comment)) {
            // there is no comment, cannot be saved
            commentEdit.setError(getString(R.string.cannot_be_empty));
            return;
        }
        if (number == null) {
            // the number could not be read, so there is no record to save it under
            Toast.makeText(this, R.string.not_valid_number, Toast.LENGTH_SHORT).show();
            return;
        }
        CallRecord model = new CallRecord();
        model.setName(name);
        model.setNumber(number);
        model.setLabel(comment);

        boolean matchFound = false;
        // callLogs is the list loaded in onCreate, so the match is judged against records present
        // when the activity opened.
        for (int i = 0; i < callLogs.size(); i++) {
            String model_number = callLogs.get(i).getNumber();
            if (number.equals(model_number)) {
                matchFound = true;
                break;
            }
        }

        // On insert, added_on and modified_on receive the same timestamp, so a new record shows
        // equal times in the info dialog.
        long currentDate = System.currentTimeMillis();
        if (matchFound) {
            //sending comment and number for updation
            database.getCallLogDao().updateComment(number, comment);
        } else {
            // A new record is inserted first, and its added_on is stamped by number afterwards.
            database.getCallLogDao().insert(model);
            database.getCallLogDao().updateAddedOn(currentDate, number);
        }
        database.getCallLogDao().updateModifiedOn(currentDate, number);

        //Nothing is inserted in database while "Add Reminder" is not set.
        if (!reminderText.getText().toString().equals(getString(R.string.add_reminder))) {
            long reminderTime;
            // reminderTime stays 0 unless onReminderSet ran, so 0 means re-store savedReminder.
            // Example: with a stored reminder of 5,000 and no new pick, 5,000 is written back and
            // rescheduled. Otherwise the new pick is stored. The update and the scheduling are
            // both keyed by the formatted number, as the record is.
            if (this.reminderTime == 0) {
                //Editing old reminder
                database.getCallLogDao().updateReminderTime(this.savedReminder, number);
                reminderTime = this.savedReminder;
            } else {
                //New reminder is set
                database.getCallLogDao().updateReminderTime(this.reminderTime, number);
                reminderTime = this.reminderTime;
            }
            scheduleReminder(this, reminderTime, this.name, this.number);
        }
        Toast.makeText(this, R.string.added_successfully, Toast.LENGTH_SHORT).show();
        // Leaves the screen only after every write and the alarm scheduling have finished.
        onBackPressed();
    }

    /**
     * A stored 0 for either timestamp is shown as blank. When both are 0 there is nothing to
     * report, and a toast is shown instead of the dialog.
     */
    private void showCommentInfo() {
        long addedOn = database.getCallLogDao().getAddedOn(number);
        String dateStringAdded = "";
        if (addedOn == 0) {
            dateStringAdded = "";
        } else {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE h:mm a dd-MM-yy", Locale.getDefault());
            dateStringAdded = simpleDateFormat.format(addedOn);
        }
        long modifiedOn = database.getCallLogDao().getModifiedOn(number);
        String dateStringModified = "";
        if (modifiedOn == 0) {
            dateStringModified = "";
        } else {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE h:mm a dd-MM-yy", Locale.getDefault());
            dateStringModified = simpleDateFormat.format(modifiedOn);
        }
        if (dateStringAdded.equals("") && dateStringModified.equals("")) {
            Toast.makeText(this, R.string.no_comment_added_yet, Toast.LENGTH_SHORT).show();
        } else {
            String message = getString(R.string.added_on) + dateStringAdded + "\n" + getString(R.string.modified_on) + dateStringModified;
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.recently_added_info)
                    .setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * Only the label changes here. reminderTime and savedReminder keep their values, and whether
     * saving stores a reminder depends on the text passed in.
     */
    @Override
    public void onReminderCleared(String remText) {
        reminderText.setText(remText);
    }

    /**
     * The picked time is kept as epoch milliseconds, so it can be stored and handed to
     * AlarmManager unchanged.
     */
    @Override
    public void onReminderSet(Date date) {
        //Reminder text
        reminderTime = date.getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a dd/MM/yyyy", Locale.getDefault());
        String reminderString = simpleDateFormat.format(date);
        reminderText.setText(reminderString);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_calls);

        reminderLayout = findViewById(R.id.add_reminder_ll);
        reminderText = findViewById(R.id.add_reminder);
        commentEdit = findViewById(R.id.call_comment);
        saveButton = findViewById(R.id.btnSave);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        database = android.arch.persistence.room.Room.databaseBuilder(this, CallDatabase.class, "calldb")
                .allowMainThreadQueries()
                .addMigrations(CallDatabase.MIGRATION_1_2)
                .build();

        Intent intent = getIntent();

        // Without extras, number and name stay null and rawNumber stays empty.
        if (this.getIntent().getExtras() != null) {
            rawNumber = intent.getStringExtra("number");
            name = intent.getStringExtra("name");

            com.google.i18n.phonenumbers.PhoneNumberUtil phoneUtil = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
            com.google.i18n.phonenumbers.Phonenumber.PhoneNumber phoneNumber = null;
            try {
                String countryCodeValue = CountryCodeUtils.getCountryCode(this);
                //if the sim is not present,country code is set to default country of the device
                if (countryCodeValue == null) {
                    // The locale country is the fallback only when CountryCodeUtils yields null.
                    countryCodeValue = Locale.getDefault().getCountry();
                }
                phoneNumber = phoneUtil.parse(rawNumber, countryCodeValue);
            } catch (com.google.i18n.phonenumbers.NumberParseException e) {
                e.printStackTrace();
            }
            // number is an instance variable
            if (phoneNumber != null) {
                // number is the value used for DAO lookups, the insert, the call menu and the
                // alarm, so records are matched on this formatted form.
                number = phoneUtil.format(phoneNumber, com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.E164);
            }
        }
        // A missing or empty name falls back to the number exactly as it arrived in the intent.
        this.setTitle(name == null || name.isEmpty() ? rawNumber : name);

        // Loaded once. saveComment and onStart both search this list.
        callLogs = database.getCallLogDao().getAll();

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveComment();
            }
        });

        // 0 selects the add_reminder label. Any other value is formatted with the same pattern
        // onReminderSet uses.
        savedReminder = database.getCallLogDao().getReminderTime(number);

        if (savedReminder == 0) {
            reminderText.setText(getString(R.string.add_reminder));
        } else {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a dd/MM/yyyy", Locale.getDefault());
            String reminderString = simpleDateFormat.format(new Date(savedReminder));
            reminderText.setText(reminderString);
        }
        reminderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getSupportFragmentManager();
                // The dialog is given the stored reminder, not an unsaved pick, and reports back
                // through onReminderSet or onReminderCleared.
                ReminderDialogFragment reminderDialogFragment = ReminderDialogFragment.newInstance(savedReminder, number);
                reminderDialogFragment.show(fm, "DateTimeDialog");
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        //Comment page menu
        getMenuInflater().inflate(R.menu.menu1, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.call:
                // Without CALL_PHONE, only the permission request with code 1111 is made, and the
                // call is not placed. This class does not override onRequestPermissionsResult, so
                // the user must choose the item again.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
                if (android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED) {
                    android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1111);
                } else {
                    startActivity(intent);
                }
                break;

            case R.id.info:
                showCommentInfo();
                break;
        }
        return true;
    }


    /**
     * Runs after onCreate and on each return to the foreground. It refills the editor from the
     * database when the formatted number is among the loaded records. A null number ends the scan
     * because nothing can match it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        for (int i = 0; i < callLogs.size(); i++) {
            String model_number = callLogs.get(i).getNumber();
            if (number==null)
                return;
            if (number.equals(model_number)) {
                String comment = database.getCallLogDao().getComment(number);
                commentEdit.setText(comment);
                break;
            }
        }
    }
}
