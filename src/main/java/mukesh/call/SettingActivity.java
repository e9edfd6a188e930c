/*
 * Lets the user switch a timed busy mode and a popup option on and off, keeping both in the
 * default SharedPreferences under busy, busyTime, busyMessage and popup. Checking the busy switch
 * opens a dialog where a message and an end time are chosen. The end time collects in the
 * reminderTime field, set either by the spinner or by the date and time pickers, and only the OK
 * button copies it into preferences. Each onCreate first clears a busy mode whose end has passed,
 * then draws the switches. The popup switch is held off whenever the overlay permission is
 * missing, both when it is toggled and at every onStart.
 */
package mukesh.call;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class SettingActivity extends AppCompatActivity {

    /**
     * Default shared preferences, fetched in onCreate before any listener is attached that reads
     * or writes it.
     */
    SharedPreferences preferences;
    /**
     * Seeds for the date and time pickers, refreshed from the current clock each time
     * showDateTimePicker runs; onTimeSet also copies the picked hour and minute into hour and
     * minute.
     */
    int year;
    int month;
    int day;
    int hour;
    int minute;
    /**
     * End of busy mode in epoch milliseconds, written by the spinner or the pickers and read by
     * the OK button. 0 means no duration has been chosen, and it goes back to 0 after saving,
     * cancelling or switching off.
     */
    long reminderTime = 0;
    SwitchCompat busyModeSwitch, popupSwitch;
    String message = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        busyModeSwitch = findViewById(R.id.setting_busy_mode);
        popupSwitch = findViewById(R.id.setting_popup);

        // Settings.canDrawOverlays exists only from API 23 (M), so below that level the popup row
        // is hidden rather than offered.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            LinearLayout popupLinear = findViewById(R.id.popup_main);
            popupLinear.setVisibility(View.GONE);
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        long busyTime = preferences.getLong("busyTime", 0);
        boolean popup = preferences.getBoolean("popup", false);

        // Expires a stale busy mode. A busyTime of 0 means no end is set; an end earlier than now
        // clears both keys, so the switch below starts unchecked.
        if (busyTime != 0 && busyTime < System.currentTimeMillis()) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("busy", false).apply();
            editor.putLong("busyTime", 0).apply();
        }

        // The switches are set before their listeners are attached below, so restoring the saved
        // state here opens neither the busy dialog nor the overlay prompt.
        if (preferences.getBoolean("busy", false))
            busyModeSwitch.setChecked(true);
        else
            busyModeSwitch.setChecked(false);
        if (popup)
            popupSwitch.setChecked(true);
        else
            popupSwitch.setChecked(false);

        busyModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Checking the switch only opens the dialog; busy, busyTime and busyMessage change
                // when OK or Cancel is pressed.
                if (isChecked) {
                    final View dialogView = getLayoutInflater().inflate(R.layout.busy_mode_dialog, null);
                    final TextView timeText = dialogView.findViewById(R.id.set_time_text);
                    final EditText messageEdit = dialogView.findViewById(R.id.busy_message);
                    Spinner spinner = dialogView.findViewById(R.id.my_spinner);
                    // A message kept from an earlier session is prefilled, because switching off
                    // clears only busy and busyTime.
                    String savedMessage = preferences.getString("busyMessage", "");
                    if (!savedMessage.equals("")) {
                        messageEdit.setText(savedMessage);
                    }
                    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(SettingActivity.this,
                            R.array.spinner_busy_time, R.layout.spinner_layout);
                    adapter.setDropDownViewResource(R.layout.spinner_layout);
                    spinner.setAdapter(adapter);
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Positions map to fixed busy durations; the last one opens a custom date/time picker
                            switch (position) {
                                // Position 0 clears the chosen time and the status text, so OK
                                // refuses to save until another item is picked.
                                case 0:
                                    reminderTime = 0;
                                    timeText.setText("");
                                    break;
                                case 1:
                                    // Fixed durations count from the moment of selection, not from
                                    // OK. Picking 15 minutes at 10:00 and pressing OK at 10:05
                                    // still ends busy mode at 10:15.
                                    reminderTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(15);
                                    break;
                                case 2:
                                    reminderTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(30);
                                    break;
                                case 3:
                                    reminderTime = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1);
                                    break;
                                case 4:
                                    reminderTime = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(2);
                                    break;
                                case 5:
                                    reminderTime = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(3);
                                    break;
                                // The custom picker sets reminderTime and the status text itself
                                // once the user finishes, which happens after this method has
                                // already returned.
                                case 6:
                                    reminderTime = 0;
                                    timeText.setText("");
                                    showDateTimePicker(timeText);
                            }
                            // A nonzero time is shown after the active_till text in the h:mm a EEE
                            // dd-MM-yy pattern: 12-hour time with AM/PM, short weekday, then
                            // two-digit day, month and year.
                            if (reminderTime != 0) {
                                String date = new SimpleDateFormat("h:mm a EEE dd-MM-yy", Locale.getDefault()).format(reminderTime);
                                timeText.setText(String.format("%s%s", getString(R.string.active_till), date));
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });

                    // Both buttons get a null listener here and real View listeners in onShow,
                    // because AlertDialog dismisses itself after its own button listener runs;
                    // this way OK can keep the dialog open when validation fails.
                    // setCancelable(false) removes back-press and outside-touch dismissal, so the
                    // dialog ends only through OK or Cancel.
                    final AlertDialog dialog = new AlertDialog.Builder(SettingActivity.this).setView(dialogView)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, null)
                            .setNegativeButton(android.R.string.cancel, null).create();
                    // Opens the keyboard together with the dialog so the message can be typed at
                    // once.
                    Objects.requireNonNull(dialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {

                            // getButton yields the buttons only once the dialog is showing, which
                            // is why their listeners are attached inside onShow.
                            Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // This local message shadows the field of the same name.
                                    // Because of the check order, an empty message is reported
                                    // before a missing duration.
                                    String message = messageEdit.getText().toString().trim();
                                    if (TextUtils.isEmpty(message)) {
                                        Toast.makeText(SettingActivity.this, R.string.please_enter_message, Toast.LENGTH_SHORT).show();
                                    } else if (reminderTime == 0) {
                                        Toast.makeText(SettingActivity.this, R.string.please_set_duration, Toast.LENGTH_SHORT).show();
                                    } else {
                                        // Stores all three keys, using the trimmed message.
                                        // reminderTime is then cleared so that a later dialog
                                        // starts with no duration.
                                        SharedPreferences.Editor editor = preferences.edit();
                                        editor.putBoolean("busy", true).apply();
                                        editor.putLong("busyTime", reminderTime).apply();
                                        editor.putString("busyMessage", message).apply();
                                        reminderTime = 0;
                                        Toast.makeText(SettingActivity.this, R.string.busy_mode_enabled, Toast.LENGTH_SHORT).show();
                                        dialog.dismiss();
                                    }
                                }
                            });

                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Cancel turns busy mode off in preferences and unchecks the
                                    // switch. That setChecked call re-enters onCheckedChanged with
                                    // isChecked false, which runs the else branch and writes the
                                    // same two keys again.
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putBoolean("busy", false).apply();
                                    editor.putLong("busyTime", 0).apply();
                                    reminderTime = 0;
                                    busyModeSwitch.setChecked(false);
                                    dialog.dismiss();
                                }
                            });
                        }
                    });
                    dialog.show();
                } else {
                    // Switching off leaves busyMessage in place for the next time the dialog
                    // opens.
                    reminderTime = 0;
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("busy", false).apply();
                    editor.putLong("busyTime", 0).apply();
                }
            }
        });

        popupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // On API 23 and up without the overlay permission, the switch is forced back off
                // and the user is offered the system overlay permission screen for this package.
                // The condition does not depend on isChecked, so nothing is written to popup on
                // this path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (!Settings.canDrawOverlays(SettingActivity.this))) {
                    popupSwitch.setChecked(false);
                    new AlertDialog.Builder(SettingActivity.this)
                            .setTitle(R.string.enable_popup)
                            .setMessage(R.string.enable_popup_description)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                            Uri.parse("package:" + getPackageName()));
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } else {
                    // Below API 23 a check saves nothing; onCreate hides the row on those versions
                    // anyway.
                    if (isChecked) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            return;
                        }
                        // With the permission granted, popup is stored as true; setChecked(true)
                        // on a switch that is already checked does not fire the listener again.
                        if (Settings.canDrawOverlays(SettingActivity.this)) {
                            preferences.edit().putBoolean("popup", true).apply();
                            popupSwitch.setChecked(true);
                        } else {
                            popupSwitch.setChecked(false);
                        }
                    } else {
                        // Unchecking always stores popup as false.
                        preferences.edit().putBoolean("popup", false).apply();
                        popupSwitch.setChecked(false);
                    }
                }
            }
        });
    }

    /**
     * Opens a date dialog and then a time dialog, both starting at the current date and time, and
     * combines the two picks into reminderTime. The year parameter of onDateSet shadows the field,
     * and the minute parameter of onTimeSet does too, hence the SettingActivity.this.minute write.
     */
    private void showDateTimePicker(final TextView textView) {

        final Calendar currentDate = Calendar.getInstance();
        year = currentDate.get(Calendar.YEAR);
        month = currentDate.get(Calendar.MONTH);
        day = currentDate.get(Calendar.DAY_OF_MONTH);
        hour = currentDate.get(Calendar.HOUR_OF_DAY);
        minute = currentDate.get(Calendar.MINUTE);
        // calendar is created now and only its year through minute are overwritten later, so the
        // stored time keeps the seconds and milliseconds of the moment the picker opened.
        final Calendar calendar = Calendar.getInstance();
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, final int monthOfYear, final int dayOfMonth) {

                new TimePickerDialog(SettingActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        hour = hourOfDay;
                        SettingActivity.this.minute = minute;
                        // monthOfYear arrives 0-based from DatePicker, which matches what
                        // Calendar.set expects.
                        calendar.set(year, monthOfYear, dayOfMonth, hourOfDay, minute);
                        reminderTime = calendar.getTime().getTime();
                        // A time before now is rejected: reminderTime goes back to 0 and both
                        // pickers reopen, and this repeats until a future time is picked. For
                        // example, choosing 9:30 on today's date at 10:00 shows the toast and
                        // starts over.
                        if (reminderTime < System.currentTimeMillis()) {
                            Toast.makeText(SettingActivity.this, R.string.cannot_set_rem_for_past_time, Toast.LENGTH_SHORT).show();
                            reminderTime = 0;
                            showDateTimePicker(textView);
                        } else {
                            String date = new SimpleDateFormat("h:mm a EEE dd-MM-yy", Locale.getDefault()).format(reminderTime);
                            textView.setText(String.format("%s%s", getString(R.string.active_till), date));
                        }
                    }
                }, hour, minute, false).show();

            }
        }, year, month, day).show();
    }

    /**
     * Runs after onCreate and again on return from the overlay permission screen. If the
     * permission is missing while the switch shows on, both the preference and the switch are
     * turned off. A permission granted there does not turn the switch on; the user has to toggle
     * it again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (!Settings.canDrawOverlays(this)) && popupSwitch.isChecked()) {
            preferences.edit().putBoolean("popup", false).apply();
            popupSwitch.setChecked(false);
        }
    }
}
