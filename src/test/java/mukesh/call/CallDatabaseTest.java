/*
 * Tests the Room database kept in the calldb file, covering every DAO query against rows written
 * through the DAO itself and the step from schema version 1 to version 2. A version-1 file is
 * faked by writing call_log with plain SQLite at Room's path and stamping the file's version as 1,
 * so the next Room open has to migrate it. Room opens the file lazily, so each failure case makes
 * a query to force the open and the checks that come with it.
 */
package mukesh.call;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.migration.Migration;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static mukesh.call.Fixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The calldb file: every DAO call, the 1-to-2 migration and the schema check. */
@RunWith(RobolectricTestRunner.class)
public class CallDatabaseTest {

    /** A file as version 1 of the app left it: call_log without reminder_time. */
    private static void versionOneFile(String columns) {
        // openOrCreate makes the file where Room looks for calldb, and any earlier file has to be
        // deleted first, because CREATE TABLE fails if call_log already exists.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath("calldb"), null);
        db.execSQL("CREATE TABLE `call_log` (`key` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `number` TEXT, `name` TEXT, `comment` TEXT, " + columns + ")");
        // One row with a comment lets the migration tests check that existing rows survive.
        db.execSQL("INSERT INTO call_log (number, comment) VALUES (?, ?)", new Object[]{"+919876543210", "kept"});
        // Version 1 makes Room's next open look for a 1-to-2 migration.
        db.setVersion(1);
        db.close();
    }

    /**
     * Every column is a non-null integer with default 0, so the raw INSERT, which sets only number
     * and comment, fills the rest.
     */
    private static final String V1_COLUMNS = "`call_on_sim` INTEGER NOT NULL DEFAULT 0, `callType` INTEGER NOT NULL DEFAULT 0, "
            + "`duration` INTEGER NOT NULL DEFAULT 0, `added_on` INTEGER NOT NULL DEFAULT 0, `modified_on` INTEGER NOT NULL DEFAULT 0, "
            + "`timestamp` INTEGER NOT NULL DEFAULT 0";

    @Test
    public void everyCallReadsAndWritesTheRowsOfItsNumber() {
        CallLogDao dao = dao();
        // Modified-on 5 goes into both the created and updated times, and 9 into the reminder that
        // CallRecord keeps as syncTime, so the read-back list can check that each column returns
        // in its own field.
        CallRecord full = record("+919876543210", "Asha", "owes money", 5L, 9L);
        full.setSubId(2);
        full.setType(3);
        full.setDuration(40);
        full.setDate(7L);
        dao.insert(full);
        dao.insert(record("+14155550100", null, "landlord", 1L, 0));

        CallRecord read = dao.getAll().get(0);
        // Keys come from AUTOINCREMENT starting at 1, so the second insert gets key 2 below.
        assertEquals(1, read.getCallId());
        assertEquals(Arrays.asList("+919876543210", "Asha", "owes money", 2, 3, 40L, 5L, 5L, 7L, 9L),
                Arrays.asList(read.getNumber(), read.getName(), read.getLabel(), read.getSubId(), read.getType(),
                        read.getDuration(), read.getCreatedAt(), read.getUpdatedAt(), read.getDate(), read.getSyncTime()));
        // The numbers are expected back in insertion order.
        assertEquals(Arrays.asList("+919876543210", "+14155550100"), dao.getAllNumbers());
        assertEquals(2, dao.getKeyByNumber("+14155550100"));

        // Each update matches by number, so the landlord row must keep its comment and its
        // modified time of 1.
        dao.updateComment("+919876543210", "paid");
        dao.updateReminderTime(11L, "+919876543210");
        dao.updateAddedOn(12L, "+919876543210");
        dao.updateModifiedOn(13L, "+919876543210");
        assertEquals("paid", dao.getComment("+919876543210"));
        assertEquals(11L, dao.getReminderTime("+919876543210"));
        assertEquals(12L, dao.getAddedOn("+919876543210"));
        assertEquals(13L, dao.getModifiedOn("+919876543210"));
        assertEquals("landlord", dao.getComment("+14155550100"));
        assertEquals(1L, dao.getModifiedOn("+14155550100"));

        // After the delete, lookups on the removed number return null for the comment and 0 for
        // the key and the reminder, and none of them throws.
        dao.deleteByNumber("+919876543210");
        assertNull(dao.getComment("+919876543210"));
        assertEquals(0, dao.getKeyByNumber("+919876543210"));
        assertEquals(0, dao.getReminderTime("+919876543210"));
        assertEquals(1, dao.getAll().size());
    }

    @Test
    public void versionOneFileIsMigratedWithItsRowsKept() {
        versionOneFile(V1_COLUMNS);
        // The receiver is given a stored number and an idle phone state before the DAO reads the
        // file.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("number", "+919876543210").apply();
        new CallBroadcastReceiver().onReceive(app(), new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        // The single version-1 row must come through with its comment, and its reminder reads 0
        // until it is written.
        List<CallRecord> rows = dao().getAll();
        assertEquals(1, rows.size());
        assertEquals("kept", rows.get(0).getLabel());
        assertEquals(0, rows.get(0).getSyncTime());
        dao().updateReminderTime(5L, "+919876543210");
        assertEquals(5L, dao().getReminderTime("+919876543210"));
    }

    @Test
    public void schemaCheckPassesOnTheCreatedTable() {
        // Room creates this file itself, so its table is exactly what the schema expects.
        dao().insert(record("+919876543210", null, "new file", 1L, 0));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("calldb").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Stamping version 1 makes the next open run a migration.
        db.setVersion(1);
        db.close();
        // This migration changes nothing, yet Room still checks the table after it, so the test
        // passes only if the created table already matches the schema.
        Migration nothing = new Migration(1, 2) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
            }
        };
        CallLogDao dao = Room.databaseBuilder(app(), CallDatabase.class, "calldb").allowMainThreadQueries()
                .addMigrations(nothing).build().getCallLogDao();
        assertEquals("new file", dao.getComment("+919876543210"));
    }

    @Test
    public void fileIsRefusedWithoutAMigrationOrWithAWrongTable() {
        versionOneFile(V1_COLUMNS);
        try {
            // Without MIGRATION_1_2, Room refuses a version-1 file, and its error names the
            // missing step.
            Room.databaseBuilder(app(), CallDatabase.class, "calldb").allowMainThreadQueries().build().getCallLogDao().getAll();
            fail("a version-1 file opened without its migration");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("migration from 1 to 2"));
        }

        // Deleting the file lets versionOneFile create call_log again, this time with only
        // callType.
        app().deleteDatabase("calldb");
        versionOneFile("`callType` INTEGER NOT NULL DEFAULT 0");
        try {
            // dao() supplies the migration, but the table still lacks most columns, so Room's
            // check after migrating throws.
            dao().getAll();
            fail("a call_log without its columns passed the schema check");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().startsWith("Migration didn't properly handle call_log"));
        }
    }
}
