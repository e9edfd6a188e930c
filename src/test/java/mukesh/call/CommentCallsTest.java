/*
 * Drives the CommentCalls screen for a single number passed in through intent extras, with the SIM
 * country set to India before each test so that local numbers resolve to +91 keys. The tests read
 * back through the DAO to check what the save button writes: a new row, an updated comment with
 * its dates, or a reminder time together with the alarm set for it. The reminder dialog is a
 * fragment tagged DateTimeDialog that shows a date picker and then a time picker, and its okay
 * button reads Next and then Okay. The options menu is built off screen with MenuBuilder, so its
 * info and call items can be selected directly.
 */
package mukesh.call;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static mukesh.call.Fixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CommentCalls: one number's comment, its reminder dialog, info and call. */
@RunWith(RobolectricTestRunner.class)
public class CommentCallsTest {

    @Before
    public void sim() {
        simCountry("in");
    }

    /**
     * The name extra may be null, in which case the title shows the number exactly as it was
     * passed rather than in its stored form.
     */
    private static CommentCalls open(String number, String name) {
        Intent intent = new Intent(app(), CommentCalls.class).putExtra("number", number).putExtra("name", name);
        return Robolectric.buildActivity(CommentCalls.class, intent).setup().get();
    }

    private static EditText editor(CommentCalls activity) {
        return activity.findViewById(R.id.call_comment);
    }

    /**
     * Clicking the reminder row shows the dialog fragment through a fragment transaction that
     * commits asynchronously, so the looper is idled before the fragment is looked up by tag.
     */
    private static DialogFragment openReminder(CommentCalls activity) {
        activity.findViewById(R.id.add_reminder_ll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DateTimeDialog");
    }

    /** The text of a button that the dialog, laid out on the default screen, shows whole. */
    private static String shown(Dialog dialog, int id) {
        // Idling first lets the dialog lay out again after a step change. The button must have a
        // height and a visible rect of that full height, so text clipped off the dialog fails the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        TextView button = dialog.findViewById(id);
        Rect rect = new Rect();
        assertTrue(button.getHeight() > 0 && button.getGlobalVisibleRect(rect) && rect.height() == button.getHeight());
        return button.getText().toString();
    }

    /**
     * Goes through both steps: the first okay click moves from date to time, and the second sets
     * the reminder. Only the date, hour and minute of when are picked, never its seconds.
     */
    private static void pick(DialogFragment dialog, Calendar when) {
        ((DatePicker) dialog.getDialog().findViewById(R.id.date_picker))
                .updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        dialog.getDialog().findViewById(R.id.btn_okay).performClick();
        TimePicker time = dialog.getDialog().findViewById(R.id.time_picker);
        time.setHour(when.get(Calendar.HOUR_OF_DAY));
        time.setMinute(when.get(Calendar.MINUTE));
        dialog.getDialog().findViewById(R.id.btn_okay).performClick();
    }

    @Test
    public void storedCommentIsEditedAndSaved() {
        dao().insert(record("+919876543210", null, "old", 1L, 0));
        // The intent carries 09876543210 with its trunk zero, yet the editor must show the comment
        // stored under +919876543210.
        CommentCalls activity = open("09876543210", null);
        assertEquals("09876543210", activity.getTitle().toString());
        assertEquals("old", editor(activity).getText().toString());

        editor(activity).setText("new");
        // Saving keeps the added-on time of 1 and sets a newer modified-on time.
        activity.findViewById(R.id.btnSave).performClick();
        assertEquals("new", dao().getComment("+919876543210"));
        assertEquals(1L, dao().getAddedOn("+919876543210"));
        assertTrue(dao().getModifiedOn("+919876543210") > 1L);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newNumberIsInsertedAndEmptyCommentRefused() {
        CommentCalls activity = open("9876500000", "Asha");
        assertEquals("Asha", activity.getTitle().toString());
        // An empty comment is refused with a field error before any row is written.
        activity.findViewById(R.id.btnSave).performClick();
        assertEquals("Cannot be empty", editor(activity).getError().toString());
        assertTrue(dao().getAll().isEmpty());

        editor(activity).setText("met at the fair");
        // The new row takes the normalized number and the name from the intent, and uses a single
        // time for both created and updated.
        activity.findViewById(R.id.btnSave).performClick();
        CallRecord saved = dao().getAll().get(0);
        assertEquals("+919876500000", saved.getNumber());
        assertEquals("Asha", saved.getName());
        assertEquals("met at the fair", saved.getLabel());
        assertTrue(saved.getCreatedAt() > 0 && saved.getCreatedAt() == saved.getUpdatedAt());
    }

    @Test
    public void numberThatCannotBeReadIsNotSaved() {
        // Private cannot be read as a number, so the save is refused with a toast and no row is
        // written.
        CommentCalls activity = open("Private", null);
        editor(activity).setText("who?");
        activity.findViewById(R.id.btnSave).performClick();
        assertEquals("Not a valid number", ShadowToast.getTextOfLatestToast());
        assertTrue(dao().getAll().isEmpty());
    }

    @Test
    public void reminderIsPickedStepByStepAndSaved() {
        dao().insert(record("+919876543210", null, "old", 1L, 0));
        CommentCalls activity = open("09876543210", null);
        DialogFragment dialog = openReminder(activity);
        Dialog window = dialog.getDialog();
        // With no reminder stored, the remove button is hidden.
        assertEquals(View.GONE, window.findViewById(R.id.btn_remove_reminder).getVisibility());
        assertEquals("Next", shown(window, R.id.btn_okay));

        // Next moves to the time picker, previous goes back to the date picker, and cancel closes
        // the window without setting anything.
        window.findViewById(R.id.btn_okay).performClick();
        assertEquals(View.VISIBLE, window.findViewById(R.id.time_picker).getVisibility());
        assertEquals("Okay", shown(window, R.id.btn_okay));
        window.findViewById(R.id.btn_previous).performClick();
        assertEquals(View.VISIBLE, window.findViewById(R.id.date_picker).getVisibility());
        assertEquals(View.GONE, window.findViewById(R.id.time_picker).getVisibility());
        window.findViewById(R.id.btn_cancel).performClick();
        assertFalse(window.isShowing());

        // Yesterday at the current time lies in the past, so the reminder is refused and the label
        // stays as it was.
        Calendar past = Calendar.getInstance();
        past.add(Calendar.DAY_OF_MONTH, -1);
        pick(openReminder(activity), past);
        assertEquals("A reminder cannot be set for a past time", ShadowToast.getTextOfLatestToast());
        assertEquals("Add reminder", ((TextView) activity.findViewById(R.id.add_reminder)).getText().toString());

        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, 2);
        // A time two days ahead is accepted and stored on save.
        pick(openReminder(activity), when);
        activity.findViewById(R.id.btnSave).performClick();
        long reminder = dao().getReminderTime("+919876543210");
        // Only whole minutes are compared, because the pickers drop the seconds; for example, a
        // stored 120,000 ms and a when of 125,000 ms both give minute 2.
        assertEquals(when.getTimeInMillis() / 60_000, reminder / 60_000);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(reminder, alarm.getTriggerAtMs());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
    }

    @Test
    public void removeClearsTheStoredReminder() {
        // The reminder is an hour ahead, so it lies in the future and the label shows it instead
        // of the add prompt.
        long reminder = System.currentTimeMillis() + 3_600_000;
        dao().insert(record("+919876543210", null, "old", 1L, reminder));
        CommentCalls activity = open("+919876543210", null);
        assertFalse(((TextView) activity.findViewById(R.id.add_reminder)).getText().toString().equals("Add reminder"));

        DialogFragment dialog = openReminder(activity);
        // Removing clears the stored time to 0 immediately, without a save, and resets the label.
        dialog.getDialog().findViewById(R.id.btn_remove_reminder).performClick();
        assertEquals(0, dao().getReminderTime("+919876543210"));
        assertEquals("Add reminder", ((TextView) activity.findViewById(R.id.add_reminder)).getText().toString());
        assertEquals("Reminder removed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void infoShowsTheDatesAndCallDials() {
        CommentCalls activity = open("9876543210", null);
        // MenuBuilder lets the activity inflate its menu without a toolbar on screen, so menu
        // items can be passed to onOptionsItemSelected.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.info));
        // With no row for the number, info shows only a toast.
        assertEquals("No comment added yet", ShadowToast.getTextOfLatestToast());

        // The row is inserted after the menu was built, so info has to read the database on each
        // selection; it then shows a dialog with an added line and a modified line.
        dao().insert(record("+919876543210", null, "old", 1_700_000_000_000L, 0));
        activity.onOptionsItemSelected(menu.findItem(R.id.info));
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(message.startsWith("Added on ") && message.contains("\nModified on "));

        // With CALL_PHONE granted, call dials directly with ACTION_CALL, using the normalized
        // number.
        grant(android.Manifest.permission.CALL_PHONE);
        activity.onOptionsItemSelected(menu.findItem(R.id.call));
        Intent call = nextActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+919876543210", call.getDataString());
    }
}
