/*
 * Sends phone-state broadcasts straight to CallIncomingReceiver and checks what they leave behind:
 * the number in default preferences, a started or stopped FloatingIcon service, the busy-mode
 * flags, and a notification offering to add a comment. Before each test the phone holds one
 * contact and one stored comment, so a caller can be known by contact, by comment or by neither.
 * The last test starts FloatingIcon directly and works its window through the texts it shows,
 * dragging, opening the editor and closing.
 */
package mukesh.call;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

import static mukesh.call.Fixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CallIncomingReceiver on ringing and on call end, and the FloatingIcon popup it starts. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    private SharedPreferences preferences;

    @Before
    public void phone() {
        // The contact's number is stored with spaces and its country code, so the later call from
        // 9876511111 tests that it is still recognised.
        grant(Manifest.permission.READ_CONTACTS);
        contacts("Ravi", "+91 98765 11111");
        preferences = PreferenceManager.getDefaultSharedPreferences(app());
        dao().insert(record("+919876543210", null, "owes money", 1_700_000_000_000L, 0));
    }

    /**
     * Calls onReceive directly, so no broadcast delivery is involved; the idle state is sent with
     * a null number.
     */
    private static void phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        new CallIncomingReceiver().onReceive(app(), intent);
    }

    @Test
    public void ringingKeepsTheNumberStartsThePopupAndClearsAnEndedBusyMode() {
        // Busy mode ended a second ago, so ringing must clear it.
        preferences.edit().putBoolean("popup", true).putBoolean("busy", true)
                .putLong("busyTime", System.currentTimeMillis() - 1000).apply();
        ShadowSettings.setCanDrawOverlays(true);

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+919876543210");
        assertEquals("+919876543210", preferences.getString("number", ""));
        // The popup service receives the ringing number as an extra.
        Intent popup = shadowOf(app()).getNextStartedService();
        assertEquals(FloatingIcon.class.getName(), popup.getComponent().getClassName());
        assertEquals("+919876543210", popup.getStringExtra("number"));
        assertFalse(preferences.getBoolean("busy", true));
        assertEquals(0, preferences.getLong("busyTime", -1));
    }

    @Test
    public void popupNeedsTheSettingTheOverlayPermissionAndAComment() {
        // Each of these three rings is missing one condition: first the popup setting is off, then
        // overlays are not allowed, and finally the number has no comment. No service may start
        // for any of them.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+919876543210");
        preferences.edit().putBoolean("popup", true).apply();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+919876543210");
        ShadowSettings.setCanDrawOverlays(true);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+14155550100");
        assertNull(shadowOf(app()).getNextStartedService());

        // Busy mode still running ten minutes ahead does not stop the popup, and ringing leaves
        // its flag and end time unchanged.
        long busyUntil = System.currentTimeMillis() + 600_000;
        preferences.edit().putBoolean("busy", true).putLong("busyTime", busyUntil).apply();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+919876543210");
        assertNotNull(shadowOf(app()).getNextStartedService());
        assertTrue(preferences.getBoolean("busy", false));
        assertEquals(busyUntil, preferences.getLong("busyTime", 0));
    }

    @Test
    public void callEndStopsThePopupAndOffersACommentForAnUnknownNumber() {
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+14155550100");
        // Call end clears the stored number but stops the popup only after a delay: nothing is
        // stopped immediately, and FloatingIcon is stopped after five seconds of looper time.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

        assertNull(shadowOf(app()).getNextStoppedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(FloatingIcon.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals("", preferences.getString("number", null));
        // This caller has neither a comment nor a contact, so a notification offers to add a
        // comment and opens CommentCalls for that number.
        Notification offer = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("+14155550100", offer.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Want to add a comment for this caller?", offer.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(offer.contentIntent).getSavedIntent();
        assertEquals(CommentCalls.class.getName(), open.getComponent().getClassName());
        assertEquals("+14155550100", open.getStringExtra("number"));

        // A number with a comment and the contact's number without its code add no notification,
        // so the count stays at 1.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+919876543210");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "9876511111");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals(1, shadowOf(manager).size());

        // Private is expected to get an offer as well, which brings the count to 2.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "Private");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals(2, shadowOf(manager).size());
    }

    @Test
    public void popupShowsTheCommentDragsOpensTheEditorAndCloses() {
        Intent start = new Intent(app(), FloatingIcon.class).putExtra("number", "+919876543210");
        // The service is started as the system would start it, with start id 1.
        ServiceController<FloatingIcon> controller = Robolectric.buildService(FloatingIcon.class, start).create().startCommand(0, 1);
        FloatingIcon popup = controller.get();
        // The service runs in the foreground and adds its layout as a window.
        assertNotNull(shadowOf(popup).getLastForegroundNotification());
        assertTrue(popup.mainLayout.isAttachedToWindow());
        // No contact holds this number, so the number itself is shown alongside the stored
        // comment.
        assertEquals("+919876543210", popup.nameOrNumberText.getText().toString());
        assertEquals("owes money", popup.commentText.getText().toString());
        assertTrue(popup.dateAndTimeText.getText().length() > 0);

        long time = SystemClock.uptimeMillis();
        // The finger moves 30 right and 120 down, and the window is expected at x 30 and y 620,
        // which matches moving by that delta from 0 and 500.
        popup.mainLayout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 100, 0));
        popup.mainLayout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 130, 220, 0));
        WindowManager.LayoutParams position = (WindowManager.LayoutParams) popup.mainLayout.getLayoutParams();
        assertEquals(30, position.x);
        assertEquals(620, position.y);

        // Starting an activity from the service's context requires FLAG_ACTIVITY_NEW_TASK.
        popup.commentText.performClick();
        Intent edit = shadowOf(app()).getNextStartedActivity();
        assertEquals(CommentCalls.class.getName(), edit.getComponent().getClassName());
        assertEquals("+919876543210", edit.getStringExtra("number"));
        assertTrue((edit.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        View first = popup.mainLayout;
        // A second start replaces the window and detaches the first layout.
        controller.startCommand(0, 2);
        assertFalse(first.isAttachedToWindow());
        // A null intent hides the layout instead of showing a new one.
        popup.onStartCommand(null, 0, 3);
        assertEquals(View.GONE, popup.mainLayout.getVisibility());

        // The close button stops the service, and destroying the service removes the window.
        popup.mainLayout.findViewById(R.id.cancel_popup).performClick();
        assertEquals(FloatingIcon.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        assertFalse(popup.mainLayout.isAttachedToWindow());
    }
}
