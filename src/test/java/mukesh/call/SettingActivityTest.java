/*
 * Opens SettingActivity and drives its two switches, reading the results from the application's
 * default SharedPreferences. Turning busy mode on shows a dialog that requires a message and then
 * a duration before it writes busy, busyMessage and busyTime. Spinner position 6 hands off to a
 * date picker and then a time picker, and a past end time is rejected. The popup switch stays on
 * only while overlays can be drawn; otherwise it leads to the system overlay permission screen.
 * Both switches are also checked to reset themselves on opening when their stored state no longer
 * holds.
 */
package mukesh.call;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static mukesh.call.Fixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SettingActivity: busy mode and the incoming-call popup. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * The same default preferences the activity writes to, read back after each action.
     */
    private SharedPreferences preferences;

    @Before
    public void prefs() {
        preferences = PreferenceManager.getDefaultSharedPreferences(app());
    }

    private static SettingActivity open() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /**
     * Checking the switch is what opens the busy dialog. The looper is idled so the dialog is
     * already shown when it is fetched as the latest one.
     */
    private static AlertDialog busyDialog(SettingActivity activity) {
        ((SwitchCompat) activity.findViewById(R.id.setting_busy_mode)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Selects a spinner position by index and idles the looper so the selection listener has run.
     */
    private static void choose(Dialog dialog, int duration) {
        ((Spinner) dialog.findViewById(R.id.my_spinner)).setSelection(duration);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void busyModeIsStoredWithItsMessageAndDuration() {
        SettingActivity activity = open();
        AlertDialog dialog = busyDialog(activity);
        // The positive button checks the message before the duration, and the dialog stays open
        // while either one is missing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Please enter a message", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.busy_message)).setText("In a meeting");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Please set a duration", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        long before = System.currentTimeMillis();
        // Position 1 sets the end time 900,000 ms, or fifteen minutes, from now. The bounds use
        // the clock before the choice and after the save.
        choose(dialog, 1);
        assertTrue(((TextView) dialog.findViewById(R.id.set_time_text)).getText().toString().startsWith("Active till "));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(preferences.getBoolean("busy", false));
        assertEquals("In a meeting", preferences.getString("busyMessage", ""));
        long busyTime = preferences.getLong("busyTime", 0);
        assertTrue(busyTime >= before + 900_000 && busyTime <= System.currentTimeMillis() + 900_000);

        ((SwitchCompat) activity.findViewById(R.id.setting_busy_mode)).setChecked(false);
        // Turning the switch off clears busy and resets busyTime to 0.
        assertFalse(preferences.getBoolean("busy", true));
        assertEquals(0, preferences.getLong("busyTime", -1));
    }

    @Test
    public void cancelAndAnEndedBusyModeTurnItOff() {
        SettingActivity activity = open();
        // Cancel unchecks the switch and leaves busy false.
        busyDialog(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(((SwitchCompat) activity.findViewById(R.id.setting_busy_mode)).isChecked());
        assertFalse(preferences.getBoolean("busy", true));

        // A stored busy state whose end time passed a second ago is switched off when the activity
        // opens.
        preferences.edit().putBoolean("busy", true).putLong("busyTime", System.currentTimeMillis() - 1000).apply();
        activity = open();
        assertFalse(((SwitchCompat) activity.findViewById(R.id.setting_busy_mode)).isChecked());
        assertFalse(preferences.getBoolean("busy", true));
    }

    @Test
    public void pickedEndTimeMustBeInTheFuture() {
        AlertDialog dialog = busyDialog(open());
        // Position 6 opens a date picker in place of a fixed duration.
        choose(dialog, 6);
        Calendar past = Calendar.getInstance();
        past.add(Calendar.HOUR_OF_DAY, -2);
        // A time two hours in the past is refused with a toast, and the date picker is shown again
        // so another choice can be made.
        pickDateAndTime(past);
        assertEquals("A reminder cannot be set for a past time", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);

        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 1);
        pickDateAndTime(later);
        ((EditText) dialog.findViewById(R.id.busy_message)).setText("Travelling");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Compared in whole minutes, because the time picker sets no seconds.
        assertEquals(later.getTimeInMillis() / 60_000, preferences.getLong("busyTime", 0) / 60_000);
    }

    /**
     * Fills the date dialog and then the time dialog in turn. Each OK click is followed by idling,
     * so the next dialog or the result is in place before it is read.
     */
    private static void pickDateAndTime(Calendar when) {
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void popupSettingFollowsTheOverlayPermission() {
        SettingActivity activity = open();
        SwitchCompat popup = activity.findViewById(R.id.setting_popup);
        // Without overlay permission the switch stays off and a dialog asks for it; that dialog's
        // OK opens the system overlay screen for this package.
        popup.setChecked(true);
        assertFalse(popup.isChecked());
        assertFalse(preferences.getBoolean("popup", false));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent overlay = nextActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:mukesh.call", overlay.getDataString());

        // Once overlays are allowed, checking the switch keeps it on and stores popup=true.
        ShadowSettings.setCanDrawOverlays(true);
        popup.setChecked(true);
        assertTrue(preferences.getBoolean("popup", false));

        // Withdrawing the overlay permission and reopening the screen resets both the switch and
        // the stored flag.
        ShadowSettings.setCanDrawOverlays(false);
        activity = open();
        assertFalse(((SwitchCompat) activity.findViewById(R.id.setting_popup)).isChecked());
        assertFalse(preferences.getBoolean("popup", true));
    }
}
