/*
 * Gathers the helpers the tests share: a Room DAO opened on the app's calldb file with its
 * version-1 migration, CallRecord rows, granted permissions and a SIM country. HostProvider is
 * registered at the real contacts and call-log authorities, so app code that queries those
 * providers receives fixed rows. The remaining helpers find views on screen: the popup menu
 * window, list rows by their position, and every view of a given type.
 */
package mukesh.call;

import android.app.Application;
import android.arch.persistence.room.Room;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests stand on: the calldb file written through the app's own DAO, the phone's
 * contacts and call log served as the host serves them, and the menus and texts on screen.
 */
class Fixtures {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Each call builds a new Room instance on the same file, so rows written by the app are
     * visible here; main-thread queries are allowed because Robolectric runs the tests on the main
     * thread.
     */
    static CallLogDao dao() {
        return Room.databaseBuilder(app(), CallDatabase.class, "calldb").allowMainThreadQueries()
                .addMigrations(CallDatabase.MIGRATION_1_2).build().getCallLogDao();
    }

    /**
     * The created and updated times are both set to modifiedOn, and the reminder goes into
     * syncTime.
     */
    static CallRecord record(String number, String name, String comment, long modifiedOn, long reminderTime) {
        CallRecord record = new CallRecord();
        record.setNumber(number);
        record.setName(name);
        record.setLabel(comment);
        record.setCreatedAt(modifiedOn);
        record.setUpdatedAt(modifiedOn);
        record.setSyncTime(reminderTime);
        return record;
    }

    static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    static void simCountry(String iso) {
        shadowOf(app().getSystemService(TelephonyManager.class)).setSimCountryIso(iso);
    }

    /** Phone-book rows: name, number, name, number... */
    static void contacts(String... nameAndNumber) {
        HostProvider provider = Robolectric.setupContentProvider(HostProvider.class, ContactsContract.AUTHORITY);
        provider.columns = new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
        // Arguments are read two at a time, so an odd count fails with an index error on the last
        // name.
        for (int i = 0; i < nameAndNumber.length; i += 2) {
            provider.rows.add(new Object[]{nameAndNumber[i], nameAndNumber[i + 1]});
        }
    }

    /** Call-log rows, newest first as the query asks: number, cached name, type, date. */
    static void callLog(Object[]... rows) {
        HostProvider provider = Robolectric.setupContentProvider(HostProvider.class, CallLog.AUTHORITY);
        provider.columns = new String[]{CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
                CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION};
        for (int i = 0; i < rows.length; i++) {
            // _ID counts down from the row count, so the first and newest row has the highest id,
            // and every call is given a duration of 30.
            provider.rows.add(new Object[]{rows.length - i, rows[i][0], rows[i][1], rows[i][2], rows[i][3], 30});
        }
    }

    static Intent nextActivity() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Chooses an item in the popup menu shown last. */
    static void choose(String title) {
        String[] windows = WindowManagerGlobal.getInstance().getViewRootNames();
        // The newest root view is taken to be the popup, since it was added last.
        View popup = WindowManagerGlobal.getInstance().getRootView(windows[windows.length - 1]);
        ListView list = find(popup, ListView.class).get(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(title)) {
                // performItemClick receives no view, and i serves as both the position and the id.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** The rows of a list as they stand on screen, top first. */
    static List<View> rows(RecyclerView list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        // Sorting by top makes the order follow the screen rather than the child index.
        rows.sort(Comparator.comparingInt(View::getTop));
        return rows;
    }

    /**
     * Searches depth-first, so the view itself comes before its descendants and children are
     * visited in index order.
     */
    static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static class HostProvider extends ContentProvider {
        String[] columns;
        final List<Object[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The uri, projection, selection and sort order are ignored, so every query returns
            // all rows, in the order they were added, with the columns set by contacts() or
            // callLog().
            MatrixCursor cursor = new MatrixCursor(columns);
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are accepted and then ignored.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
