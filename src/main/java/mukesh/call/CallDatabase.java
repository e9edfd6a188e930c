/*
 * Room database of CallRecord rows at schema version 2. AddNewComment and AlarmReceiver register
 * MIGRATION_1_2 so that version-1 files still open.
 */
package mukesh.call;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Database;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.migration.Migration;

@Database(entities = {CallRecord.class}, version = 2)
public abstract class CallDatabase extends RoomDatabase {
    public abstract CallLogDao getCallLogDao();

    static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // SQLite needs a default for a NOT NULL added column, so existing rows get 0.
            database.execSQL("ALTER TABLE call_log ADD COLUMN reminder_time INTEGER NOT NULL DEFAULT 0");
        }
    };
}
