/*
 * Seeds three saved records and one contact, builds the main screen and checks the saved-comments
 * RecyclerView shown on its first page. The tests cover row order and content, and Delete and
 * Remove from spam, which shrink both the database and the adapter. They also check the intents
 * from the row menu, the call button with and without CALL_PHONE, and the add button. Every record
 * has the same modified time, so the order asserted comes from insertion, with the last record
 * inserted listed first.
 */
package mukesh.call;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static mukesh.call.Fixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The saved-comments page of the main screen: CallListFragment with CallHistoryAdapter. */
@RunWith(RobolectricTestRunner.class)
public class SavedCommentsTest {
    /**
     * One modified time shared by all three records, so the newest-first order cannot depend on
     * it.
     */
    private final long modified = 1_700_000_000_000L;

    @Before
    public void phone() {
        grant(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        simCountry("in");
        contacts("Ravi", "+91 98765 11111");
        // Only this record has a non-zero last argument, set one minute ahead, and only its row
        // shows the reminder icon.
        dao().insert(record("+919876500000", "Asha", "owes money", modified, System.currentTimeMillis() + 60_000));
        dao().insert(record("+919876511111", null, "call back", modified, 0));
        dao().insert(record("+14155550100", null, "spam?", modified, 0));
    }

    private static List<View> rows(MainActivity activity) {
        return Fixtures.rows((RecyclerView) activity.findViewById(R.id.read_database_recycler));
    }

    @Test
    public void listShowsEveryRecordNewestFirst() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<View> rows = rows(activity);

        assertEquals(3, rows.size());
        RecyclerView list = activity.findViewById(R.id.read_database_recycler);
        // The first and last holders share one database object rather than each holding its own.
        assertSame(((CallHistoryAdapter.CallViewHolder) list.getChildViewHolder(rows.get(0))).database,
                ((CallHistoryAdapter.CallViewHolder) list.getChildViewHolder(rows.get(2))).database);
        assertEquals("+14155550100", text(rows.get(0), R.id.row_number));
        // This record was saved without a name, so its row shows the contact name found for the
        // number; the +1 record matches no contact and shows its number.
        assertEquals("Ravi", text(rows.get(1), R.id.row_number));
        assertEquals("Asha", text(rows.get(2), R.id.row_number));
        assertEquals("owes money", text(rows.get(2), R.id.row_comment));
        assertTrue(text(rows.get(2), R.id.row_last_modified).startsWith("Last modified on "));
        assertEquals(View.VISIBLE, rows.get(2).findViewById(R.id.added_reminder).getVisibility());
        assertEquals(View.GONE, rows.get(1).findViewById(R.id.added_reminder).getVisibility());
    }

    @Test
    public void deleteAndRemoveSpamTakeTheNumberFromDatabaseAndList() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView.Adapter list = ((RecyclerView) activity.findViewById(R.id.read_database_recycler)).getAdapter();
        rows(activity).get(2).findViewById(R.id.row_options).performClick();
        choose("Delete");

        // getKeyByNumber returns 0 for a number that is no longer stored.
        assertEquals(0, dao().getKeyByNumber("+919876500000"));
        assertEquals(2, dao().getAll().size());
        // The adapter count drops as well, without the activity being rebuilt.
        assertEquals(2, list.getItemCount());
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());

        // Idling lets the list lay out again after the removal, before the rows are read a second
        // time.
        shadowOf(Looper.getMainLooper()).idle();
        // Row 0 is still the +1 record. Remove from spam clears its comment and takes it out of
        // the adapter.
        rows(activity).get(0).findViewById(R.id.row_options).performClick();
        choose("Remove from spam");
        assertNull(dao().getComment("+14155550100"));
        assertEquals(1, list.getItemCount());
        assertEquals("Removed from spam", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowMenuEditsSharesAndMessagesTheNumber() {
        View asha = rows(Robolectric.buildActivity(MainActivity.class).setup().get()).get(2);
        View options = asha.findViewById(R.id.row_options);

        options.performClick();
        choose("Edit");
        Intent edit = nextActivity();
        assertEquals(CommentCalls.class.getName(), edit.getComponent().getClassName());
        assertEquals("+919876500000", edit.getStringExtra("number"));
        assertEquals("Asha", edit.getStringExtra("name"));

        options.performClick();
        choose("WhatsApp");
        assertEquals("https://wa.me/919876500000", nextActivity().getDataString());

        options.performClick();
        choose("Share");
        Intent share = nextActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text puts name, number and comment on three separate lines.
        assertEquals("Name: Asha\nNumber: +919876500000\nComment: owes money", share.getStringExtra(Intent.EXTRA_TEXT));

        options.performClick();
        choose("SMS");
        assertEquals("+919876500000", nextActivity().getData().getSchemeSpecificPart());

        options.performClick();
        choose("Save contact");
        Intent save = nextActivity();
        // SHOW_OR_CREATE_CONTACT with a tel URI shows an existing contact for the number, or
        // offers to create one.
        assertEquals(android.provider.ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, save.getAction());
        assertEquals("tel:+919876500000", save.getDataString());
    }

    @Test
    public void callDialsOrAsksForThePermission() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        rows(activity).get(2).findViewById(R.id.row_call).performClick();
        Intent call = nextActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+919876500000", call.getDataString());

        shadowOf(app()).denyPermissions(Manifest.permission.CALL_PHONE);
        rows(activity).get(2).findViewById(R.id.row_call).performClick();
        // With CALL_PHONE denied, the click asks for the permission instead; Robolectric records
        // this as a started ACTION_REQUEST_PERMISSIONS intent.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextActivity().getAction());
        assertEquals(1111, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void addButtonOpensTheNewCommentScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.fab).performClick();
        // The floating button opens AddNewComment.
        assertEquals(AddNewComment.class.getName(), nextActivity().getComponent().getClassName());
    }
}
