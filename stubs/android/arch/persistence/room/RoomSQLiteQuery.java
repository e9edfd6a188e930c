/*
 * Stand-in for Room's runtime (android.arch.persistence.room:runtime), which no registry here
 * serves: a query and its bound arguments, handed to SupportSQLiteDatabase.query.
 */
package android.arch.persistence.room;

import android.arch.persistence.db.SupportSQLiteProgram;
import android.arch.persistence.db.SupportSQLiteQuery;

import java.util.Arrays;

public class RoomSQLiteQuery implements SupportSQLiteQuery {
    private final String mQuery;
    private final String[] mArgs;

    private RoomSQLiteQuery(String query, int argumentCount) {
        mQuery = query;
        mArgs = new String[argumentCount];
    }

    /**
     * Room reuses pooled instances here; this stub always creates a new one, and release only
     * clears the arguments.
     */
    public static RoomSQLiteQuery acquire(String query, int argumentCount) {
        return new RoomSQLiteQuery(query, argumentCount);
    }

    public void bindNull(int index) {
        mArgs[index - 1] = null;
    }

    public void bindString(int index, String value) {
        mArgs[index - 1] = value;
    }

    @Override
    public String getSql() {
        return mQuery;
    }

    @Override
    public int getArgCount() {
        return mArgs.length;
    }

    @Override
    public void bindTo(SupportSQLiteProgram statement) {
        for (int i = 0; i < mArgs.length; i++) {
            if (mArgs[i] == null) {
                statement.bindNull(i + 1);
            } else {
                statement.bindString(i + 1, mArgs[i]);
            }
        }
    }

    public void release() {
        Arrays.fill(mArgs, null);
    }
}
