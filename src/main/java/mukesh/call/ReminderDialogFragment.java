/*
 * Dialog that picks a reminder date and then a time, shown as two pages of one layout. On the date
 * page, OK stores the chosen day in calendar and moves to the time page. On the time page, OK adds
 * the hour and minute, closes the dialog and hands the resulting Date to the host through
 * ReminderCallback, unless that moment has already passed. The remove button sets the stored
 * reminder for the number back to 0 in the database and tells the host. The host context must
 * implement ReminderCallback, and newInstance must supply the arguments before onCreate runs.
 */
package mukesh.call;

import android.arch.persistence.room.Room;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ReminderDialogFragment extends DialogFragment implements View.OnClickListener {

    DatePicker datePicker;
    TimePicker timePicker;
    Button okayButton;
    Button previousButton;
    Button cancelButton;
    Button removeButton;
    Calendar calendar;
    /**
     * Opened in onCreate and closed in onDestroy, so it lives as long as the fragment.
     */
    CallDatabase database;
    ReminderCallback listener;
    /**
     * 0 means no reminder exists; a non-zero value shows the remove button and prefills the
     * pickers.
     */
    long reminderTime;
    String number;

    /**
     * A reminderTime of 0 opens the dialog for a new reminder.
     */
    public static ReminderDialogFragment newInstance(long reminderTime, String number) {
        Bundle args = new Bundle();
        args.putLong("remTime", reminderTime);
        args.putString("number", number);
        ReminderDialogFragment fragment = new ReminderDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog starts on the date page, with the back button hidden and OK labelled as a
        // forward arrow.
        View rootView = inflater.inflate(R.layout.date_time_dialog, null);

        datePicker = rootView.findViewById(R.id.date_picker);
        timePicker = rootView.findViewById(R.id.time_picker);
        previousButton = rootView.findViewById(R.id.btn_previous);
        cancelButton = rootView.findViewById(R.id.btn_cancel);
        okayButton = rootView.findViewById(R.id.btn_okay);
        removeButton = rootView.findViewById(R.id.btn_remove_reminder);
        previousButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        okayButton.setOnClickListener(this);
        removeButton.setOnClickListener(this);
        okayButton.setText(R.string.right_arrow);
        datePicker.setVisibility(View.VISIBLE);
        timePicker.setVisibility(View.GONE);
        previousButton.setVisibility(View.GONE);
        calendar = Calendar.getInstance();

        // onCreate has already read reminderTime from the arguments, because it runs before
        // onCreateView.
        if (reminderTime != 0) {
            //Initially setting the values
            removeButton.setVisibility(View.VISIBLE);
            Date remDate = new Date(reminderTime);
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            String dateStr = dateFormat.format(remDate);
            // The date is split back into numbers from its dd/MM/yyyy text. DatePicker months
            // count from 0, so day 5 of month 3 becomes updateDate(year, 2, 5).
            String[] arrayDate = dateStr.split("/");
            int day = Integer.parseInt(arrayDate[0]);
            int month = Integer.parseInt(arrayDate[1]);
            int year = Integer.parseInt(arrayDate[2]);
            datePicker.updateDate(year, month - 1, day);
            Calendar tempCalendar = Calendar.getInstance();
            tempCalendar.setTime(remDate);
            timePicker.setCurrentHour(tempCalendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(tempCalendar.get(Calendar.MINUTE));
        } else
            removeButton.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement ReminderCallback.
        listener = (ReminderCallback) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            reminderTime = getArguments().getLong("remTime");
            number = getArguments().getString("number");
        }

        database = Room.databaseBuilder(getActivity(), CallDatabase.class, "calldb").allowMainThreadQueries().addMigrations(CallDatabase.MIGRATION_1_2).build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        database.close();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restores the calendar and the page that was showing; months were saved from
        // Calendar.MONTH, so they stay 0-based here.
        if (savedInstanceState != null) {
            int dayOfMonth = savedInstanceState.getInt("dayOfMonth");
            int month = savedInstanceState.getInt("month");
            int year = savedInstanceState.getInt("year");
            int hourOfDay = savedInstanceState.getInt("hourOfDay");
            int minute = savedInstanceState.getInt("minute");
            calendar.set(year, month, dayOfMonth, hourOfDay, minute);

            if (savedInstanceState.getBoolean("dateVisibility")) {
                datePicker.setVisibility(View.VISIBLE);
                timePicker.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
                okayButton.setVisibility(View.VISIBLE);
                previousButton.setVisibility(View.GONE);
                okayButton.setText(R.string.right_arrow);
                // On the date page, the remove button reappears only when a reminder already
                // exists.
                if (reminderTime != 0)
                    removeButton.setVisibility(View.VISIBLE);
            } else {
                datePicker.setVisibility(View.GONE);
                timePicker.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                okayButton.setVisibility(View.VISIBLE);
                previousButton.setVisibility(View.VISIBLE);
                okayButton.setText(getString(R.string.okay));
                if (reminderTime != 0)
                    removeButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Records whether the date page was showing, so onActivityCreated can reopen the same
        // page.
        if (datePicker.getVisibility() == View.VISIBLE)
            outState.putBoolean("dateVisibility", true);
        else
            outState.putBoolean("dateVisibility", false);

        // The calendar holds the date from the last forward step, or the creation time if none was
        // taken, rather than the pickers' current selection.
        outState.putInt("dayOfMonth", calendar.get(Calendar.DAY_OF_MONTH));
        outState.putInt("month", calendar.get(Calendar.MONTH));
        outState.putInt("year", calendar.get(Calendar.YEAR));
        outState.putInt("hourOfDay", calendar.get(Calendar.HOUR_OF_DAY));
        outState.putInt("minute", calendar.get(Calendar.MINUTE));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_previous:
                // Going back shows the remove button again only for an existing reminder, and
                // leaves calendar untouched.
                if (reminderTime != 0) {
                    removeButton.setVisibility(View.VISIBLE);
                } else
                    removeButton.setVisibility(View.GONE);
                okayButton.setText(R.string.right_arrow);
                timePicker.setVisibility(View.GONE);
                datePicker.setVisibility(View.VISIBLE);
                previousButton.setVisibility(View.GONE);
                break;

            case R.id.btn_cancel:
                getDialog().dismiss();
                break;

            case R.id.btn_okay:
                // OK on the date page only copies the picked day, month and year into calendar and
                // switches to the time page; nothing is delivered yet.
                if (datePicker.getVisibility() == View.VISIBLE) {
                    okayButton.setText(getString(R.string.okay));
                    datePicker.setVisibility(View.GONE);
                    timePicker.setVisibility(View.VISIBLE);
                    previousButton.setVisibility(View.VISIBLE);
                    removeButton.setVisibility(View.GONE);

                    int dayOfMonth = datePicker.getDayOfMonth();
                    int month = datePicker.getMonth();
                    int year = datePicker.getYear();
                    // Set the Calendar object with the selected year, month, and day
                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.YEAR, year);
                } else {
                    okayButton.setText(R.string.right_arrow);
                    removeButton.setVisibility(View.VISIBLE);
                    int hour24hrs, minute;
                    // getHour and getMinute exist from API 23, and older releases use the
                    // deprecated getters; both return 24-hour values.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        hour24hrs = timePicker.getHour();
                        minute = timePicker.getMinute();
                    } else {
                        hour24hrs = timePicker.getCurrentHour();
                        minute = timePicker.getCurrentMinute();
                    }
                    calendar.set(Calendar.HOUR_OF_DAY, hour24hrs);
                    calendar.set(Calendar.MINUTE, minute);

                    // The dialog closes before the past-time check, so a past choice ends with
                    // only a toast and no callback; for example, picking 10:15 today at 10:30 is
                    // rejected.
                    getDialog().dismiss();
                    Date remDate = calendar.getTime();
                    if (remDate.getTime() < System.currentTimeMillis()) {
                        Toast.makeText(getContext(), R.string.cannot_set_rem_for_past_time, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    listener.onReminderSet(remDate);

                }
                break;

            case R.id.btn_remove_reminder:

                // Writes 0, the value this dialog treats as "no reminder", for the given number.
                database.getCallLogDao().updateReminderTime(0, number);
                getDialog().dismiss();
                // Hands the host the add-reminder label string after the stored reminder is
                // removed.
                listener.onReminderCleared(getString(R.string.add_reminder));
                Toast.makeText(getContext(), R.string.reminder_deleted, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Implemented by the host Activity: onReminderSet receives a time that had not passed when
     * checked, and onReminderCleared is called after the stored reminder is reset.
     */
    interface ReminderCallback {
        void onReminderSet(Date remDate);
        void onReminderCleared(String text);
    }
}
