/*
 * Drives the AddNewComment screen through Robolectric by typing into its number and comment fields
 * and clicking its buttons, then reads the calldb file back through the DAO from Fixtures. The SIM
 * country set in a test decides how a typed local number becomes the stored E.164 key, and a test
 * that sets no SIM country expects the default locale's region instead. When the number already
 * has a row, saving opens an alert dialog whose three buttons append to, keep or replace the
 * stored comment. The reminder test goes through the two-step date-then-time picker and checks the
 * stored time against the alarm scheduled for it.
 */
package mukesh.call;

import android.app.AlarmManager;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static mukesh.call.Fixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AddNewComment: the number and comment checks, insert, add or replace, and the reminder. */
@RunWith(RobolectricTestRunner.class)
public class AddNewCommentTest {

    /**
     * setup() takes the activity through create, start and resume, so the fields exist before text
     * is typed; nothing is saved here, which lets the reminder test type first and click later.
     */
    private static AddNewComment type(String number, String comment) {
        AddNewComment activity = Robolectric.buildActivity(AddNewComment.class).setup().get();
        ((EditText) activity.findViewById(R.id.add_new_comment_number)).setText(number);
        ((EditText) activity.findViewById(R.id.add_new_comment)).setText(comment);
        return activity;
    }

    /**
     * Types and clicks save in one step; any dialog the save raises is left open for press().
     */
    private static AddNewComment save(String number, String comment) {
        AddNewComment activity = type(number, comment);
        activity.findViewById(R.id.btnSave_add_new_comment).performClick();
        return activity;
    }

    /**
     * Clicks one button of the newest alert dialog, then idles the main looper so that work posted
     * by the click runs before the DAO is read.
     */
    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newNumberIsSavedInE164ForTheSimCountry() {
        simCountry("in");
        // The ten digits carry no prefix, so the +91 key checked below can only come from the SIM
        // country.
        AddNewComment activity = save("9876543210", "pay back");

        assertEquals("pay back", dao().getComment("+919876543210"));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void numberIsReadForTheLocaleWithoutSim() {
        // No SIM country is set here, so the test expects the default locale's region, the US, to
        // give 4155550100 the key +14155550100.
        save("4155550100", "landlord");
        assertEquals("landlord", dao().getComment("+14155550100"));
    }

    @Test
    public void badNumbersAndEmptyCommentsAreRefused() {
        // Letters, a five-digit number and plain words each fail the number check and put an error
        // on the number field, even though the comment is valid every time.
        for (String number : new String[]{"abcdefg", "12345", "call back"}) {
            AddNewComment activity = save(number, "note");
            assertEquals("Not a valid number", ((EditText) activity.findViewById(R.id.add_new_comment_number)).getError().toString());
        }
        // A valid number with a blank comment is refused as well, because whitespace alone counts
        // as empty; none of these four saves writes a row.
        AddNewComment activity = save("9876543210", "  ");
        assertEquals("Cannot be empty", ((EditText) activity.findViewById(R.id.add_new_comment)).getError().toString());
        assertTrue(dao().getAll().isEmpty());
    }

    @Test
    public void knownNumberIsAddedToOrReplaced() {
        simCountry("in");
        // The row is stored in E.164 form, so each save below finds it and raises the
        // add-or-replace dialog.
        dao().insert(record("+919876543210", null, "old", 1L, 0));

        save("9876543210", "new");
        // Positive appends the new comment after a blank line, giving old, two newlines, then new.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("old\n\nnew", dao().getComment("+919876543210"));

        // The leading trunk zero is dropped for India, so 09876543210 finds the same row; neutral
        // leaves the comment as it was.
        save("09876543210", "newer");
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("old\n\nnew", dao().getComment("+919876543210"));

        save("+919876543210", "newer");
        // Negative replaces the whole comment, and the row count of one shows that none of the
        // three spellings created a second row.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("newer", dao().getComment("+919876543210"));
        assertEquals(1, dao().getAll().size());
    }

    @Test
    public void numberStoredInAnotherFormatIsReplacedWhereItIsStored() {
        simCountry("in");
        // The row is keyed by the bare ten digits rather than E.164, and replacing it must update
        // that row under the form it was stored in.
        dao().insert(record("9876543210", null, "old", 1L, 0));
        save("+919876543210", "new");
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("new", dao().getComment("9876543210"));
    }

    @Test
    public void reminderIsPickedStoredAndSetAsAnAlarm() {
        simCountry("in");
        // Two digits are not a valid number, so opening the reminder is refused with a toast and
        // no dialog fragment is added.
        AddNewComment activity = type("12", "call the bank");
        activity.findViewById(R.id.add_new_reminder_ll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("DateTimeDialogNew"));
        assertEquals("Please enter a valid number", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.add_new_comment_number)).setText("9876543210");
        activity.findViewById(R.id.add_new_reminder_ll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog shows the date picker first; the first okay click moves to the time picker,
        // and the second click sets the reminder.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DateTimeDialogNew");
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, 1);
        ((DatePicker) dialog.getDialog().findViewById(R.id.date_picker))
                .updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        dialog.getDialog().findViewById(R.id.btn_okay).performClick();
        TimePicker time = dialog.getDialog().findViewById(R.id.time_picker);
        time.setHour(9);
        time.setMinute(30);
        dialog.getDialog().findViewById(R.id.btn_okay).performClick();
        // The reminder label is expected to start with the picked time in 12-hour form, 09:30 AM.
        assertTrue(((TextView) activity.findViewById(R.id.add_new_reminder_text)).getText().toString().startsWith("09:30 AM"));

        // The alarm is set only on save. The stored reminder must fall tomorrow at 9:30, and the
        // next RTC_WAKEUP alarm must fire at exactly that millisecond, aimed at AlarmReceiver with
        // the E.164 number as its extra.
        activity.findViewById(R.id.btnSave_add_new_comment).performClick();
        long reminder = dao().getReminderTime("+919876543210");
        Calendar stored = Calendar.getInstance();
        stored.setTimeInMillis(reminder);
        assertEquals(when.get(Calendar.DAY_OF_YEAR), stored.get(Calendar.DAY_OF_YEAR));
        assertEquals(9, stored.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, stored.get(Calendar.MINUTE));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(reminder, alarm.getTriggerAtMs());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals("+919876543210", shadowOf(alarm.operation).getSavedIntent().getStringExtra("number"));
    }
}
