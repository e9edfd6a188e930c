/*
 * Builds the main screen on a seeded phone: a SIM country, one contact, three call-log entries and
 * one saved record. Each test switches to the recent-calls tab and idles the main looper so posted
 * work has run before the rows are read. The tests cover how each row shows its name, initial
 * badge, badge background and call-type icon. They also cover the call button and popup menu
 * actions, saving a comment for a number when there is no SIM country, and marking a number as
 * spam once only.
 */
package mukesh.call;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static mukesh.call.Fixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The recent-calls page of the main screen: NewContactsFragment with CallLogAdapter. */
@RunWith(RobolectricTestRunner.class)
public class RecentCallsTest {
    /**
     * Captured once per test instance. The call-log times are offsets from it, which fixes the
     * newest-first order as incoming, outgoing, missed.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void phone() {
        grant(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        simCountry("in");
        contacts("Ravi", "+91 98765 11111");
        // Each entry is number, cached name, type and time. The first has no cached name but
        // matches the contact under its +91 form, the second carries its own cached name, and the
        // third matches nothing.
        callLog(new Object[]{"9876511111", null, CallLog.Calls.INCOMING_TYPE, now},
                new Object[]{"9876500000", "Asha", CallLog.Calls.OUTGOING_TYPE, now - 60_000},
                new Object[]{"4155550100", null, CallLog.Calls.MISSED_TYPE, now - 120_000});
        // The saved record for the second number is stored in +91 form. It is what gives that row
        // the accent badge rather than the gray one.
        dao().insert(record("+919876500000", "Asha", "owes money", 1L, 0));
    }

    /**
     * Static so the spam test can check the activity built by the latest rows() call; each call
     * replaces it.
     */
    private static MainActivity activity;

    /**
     * Builds a new activity on every call, so calling it again shows database changes made since
     * the last call.
     */
    private static List<View> rows() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_recent_calls);
        shadowOf(Looper.getMainLooper()).idle();
        return Fixtures.rows((RecyclerView) activity.findViewById(R.id.recyclerView));
    }

    /**
     * Reports which drawable resource a view was created from: its background when background is
     * true, otherwise the ImageView's drawable.
     */
    private static int resource(View view, boolean background) {
        return shadowOf(background ? view.getBackground() : ((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void callLogIsListedNewestFirstWithNamesIconsAndMarks() {
        List<View> rows = rows();
        assertEquals(3, rows.size());

        View ravi = rows.get(0);
        assertEquals("Ravi", text(ravi, R.id.number_or_name));
        assertEquals("9876511111", text(ravi, R.id.only_number));
        assertEquals("R", text(ravi, R.id.circular_icon_text));
        // A contact match with no saved record gets the gray badge.
        assertEquals(R.drawable.alphabet_bg_gray, resource(ravi.findViewById(R.id.circular_icon_text), true));
        assertEquals(R.drawable.ic_call_incoming, resource(ravi.findViewById(R.id.call_type_icon), false));

        View asha = rows.get(1);
        assertEquals("Asha", text(asha, R.id.number_or_name));
        assertEquals(R.drawable.alphabet_bg_accent, resource(asha.findViewById(R.id.circular_icon_text), true));
        assertEquals(R.drawable.ic_call_outgoing, resource(asha.findViewById(R.id.call_type_icon), false));

        View unknown = rows.get(2);
        assertEquals("4155550100", text(unknown, R.id.number_or_name));
        // With no name to show, the number moves into the main text and the separate number line
        // is hidden.
        assertEquals(View.GONE, unknown.findViewById(R.id.only_number).getVisibility());
        // Unknown numbers get a help icon in place of an initial.
        assertEquals(R.drawable.ic_help_outline_gray, resource(unknown.findViewById(R.id.circular_icon_text), true));
        assertEquals(R.drawable.ic_call_missed, resource(unknown.findViewById(R.id.call_type_icon), false));
        assertTrue(text(unknown, R.id.date_time).length() > 0);
    }

    @Test
    public void rowActionsCallMessageAndAddAComment() {
        View ravi = rows().get(0);
        ravi.findViewById(R.id.list_item_call).performClick();
        assertEquals("tel:9876511111", nextActivity().getDataString());

        View options = ravi.findViewById(R.id.list_item_options);
        // The options menu appears as a popup window, which shows up as one extra view root after
        // the click.
        int windows = WindowManagerGlobal.getInstance().getViewRootNames().length;
        options.performClick();
        assertEquals(windows + 1, WindowManagerGlobal.getInstance().getViewRootNames().length);
        choose("Add comment");
        Intent comment = nextActivity();
        assertEquals(CommentCalls.class.getName(), comment.getComponent().getClassName());
        // The comment screen receives the number exactly as it appears in the call log, not in +91
        // form, together with the contact's name.
        assertEquals("9876511111", comment.getStringExtra("number"));
        assertEquals("Ravi", comment.getStringExtra("name"));

        options.performClick();
        choose("WhatsApp");
        // The messaging link puts country code 91, taken from the SIM country, in front of the
        // ten-digit number.
        assertEquals("https://wa.me/919876511111", nextActivity().getDataString());

        options.performClick();
        choose("SMS");
        assertEquals("9876511111", nextActivity().getData().getSchemeSpecificPart());

        options.performClick();
        choose("Save contact");
        assertEquals("tel:9876511111", nextActivity().getDataString());
    }

    @Test
    public void withoutSimTheCommentIsSavedAndShownForTheLocalesNumber() {
        // With an empty SIM country, the saved key +14155550100 shows that the 415 number was
        // normalised with country code 1 taken from the locale.
        simCountry("");
        View options = rows().get(2).findViewById(R.id.list_item_options);
        options.performClick();
        choose("Add comment");
        CommentCalls comment = Robolectric.buildActivity(CommentCalls.class, nextActivity()).setup().get();
        ((EditText) comment.findViewById(R.id.call_comment)).setText("landlord");
        comment.findViewById(R.id.btnSave).performClick();

        assertEquals("landlord", dao().getComment("+14155550100"));
        // Rows built after the save show the accent help icon, because this unknown number now has
        // a comment.
        assertEquals(R.drawable.ic_help_outline_accent, resource(rows().get(2).findViewById(R.id.circular_icon_text), true));
    }

    @Test
    public void spamIsMarkedOnceAndTheMainScreenOpensAgain() {
        View options = rows().get(0).findViewById(R.id.list_item_options);
        options.performClick();
        choose("Mark as spam");
        // Marking spam stores the comment Spam caller under the +91 form, then starts MainActivity
        // again and finishes the current activity.
        assertEquals("Spam caller", dao().getComment("+919876511111"));
        assertEquals("Marked as spam", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // The second attempt runs on a new activity and must not insert again. The count stays at
        // two: the setup record plus the spam record.
        options = rows().get(0).findViewById(R.id.list_item_options);
        options.performClick();
        choose("Mark as spam");
        assertEquals("Already marked as spam", ShadowToast.getTextOfLatestToast());
        assertEquals(2, dao().getAll().size());
    }
}
