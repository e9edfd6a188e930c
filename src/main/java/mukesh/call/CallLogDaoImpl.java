/*
 * Maps CallRecord objects to and from the call_log table using fixed SQL strings. The insert, the
 * four UPDATE statements and the DELETE are built once in the constructor and reused. Each write
 * runs between __db.beginTransaction() and __db.endTransaction(), and calls __db.setTransactionSuccessful() only after its statement returned without
 * throwing. Reads build a fresh RoomSQLiteQuery statement per call, bind the number, run it through __db.query, and
 * close the cursor and call _statement.release() in finally. Lookups by number read only the first
 * matching row and fall back to 0 or null when nothing matches.
 */
package mukesh.call;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public class CallLogDaoImpl implements CallLogDao {
    private final RoomDatabase __db;

    // Each of these write objects lives as long as the DAO and supplies one SQL string through its
    // createQuery() override.
    private final EntityInsertionAdapter __insertionAdapterOfCallRecord;

    private final SharedSQLiteStatement __updateCommentStatement;

    private final SharedSQLiteStatement __updateReminderTimeStatement;

    private final SharedSQLiteStatement __deleteStatement;

    private final SharedSQLiteStatement __updateAddedOnStatement;

    private final SharedSQLiteStatement __updateModifiedOnStatement;

    public CallLogDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfCallRecord = new EntityInsertionAdapter<CallRecord>(__db) {
            @Override
            public String createQuery() {
                // nullif turns a call id of 0 into NULL for the key column. Under SQLite's INSERT
                // OR REPLACE, an existing row that conflicts on a unique or primary-key column is
                // deleted before the new row goes in.
                return "INSERT OR REPLACE INTO `call_log`(`key`,`number`,`name`,`comment`,`call_on_sim`,`callType`,`duration`,`added_on`,`modified_on`,`timestamp`,`reminder_time`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, CallRecord value) {
                // The binding order follows the column list: key, number, name, comment from
                // getLabel, call_on_sim from getSubId, callType, duration, added_on from
                // getCreatedAt, modified_on from getUpdatedAt, timestamp from getDate and
                // reminder_time from getSyncTime.
                stmt.bindLong(1, value.getCallId());
                // The three text columns take the bindNull call when the getter returns null
                // and the bindString call otherwise; the numeric getters are bound directly.
                if (value.getNumber() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getNumber());
                }
                if (value.getName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getName());
                }
                if (value.getLabel() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getLabel());
                }
                stmt.bindLong(5, value.getSubId());
                stmt.bindLong(6, value.getType());
                stmt.bindLong(7, value.getDuration());
                stmt.bindLong(8, value.getCreatedAt());
                stmt.bindLong(9, value.getUpdatedAt());
                stmt.bindLong(10, value.getDate());
                stmt.bindLong(11, value.getSyncTime());
            }
        };
        // Every UPDATE and the DELETE match on number, so they touch every row that shares that
        // number rather than a single key.
        this.__updateCommentStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE call_log SET comment=? WHERE number=?";
                return _query;
            }
        };
        this.__updateReminderTimeStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE call_log SET reminder_time=? WHERE number=?";
                return _query;
            }
        };
        this.__deleteStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM call_log WHERE number=?";
                return _query;
            }
        };
        this.__updateAddedOnStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE call_log SET added_on=? WHERE number=?";
                return _query;
            }
        };
        this.__updateModifiedOnStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE call_log SET modified_on=? WHERE number=?";
                return _query;
            }
        };
    }

    @Override
    public long getKeyByNumber(String number) {
        // DISTINCT drops repeated keys, but only the first row is read, so when several keys share
        // a number only one of them comes back. No match returns 0, which callers cannot tell
        // apart from a stored key of 0.
        final String _sql = "SELECT DISTINCT `key` FROM call_log WHERE number=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        if (number == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, number);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            final long _result;
            if (_cursor.moveToFirst()) {
                final long _tmp = _cursor.getLong(0);
                _result = _tmp;
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            // The cursor and the statement are released in finally, so this happens even when
            // reading throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<CallRecord> getAll() {
        final String _sql = "SELECT * FROM call_log";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = __db.query(_statement);
        try {
            // Column positions are looked up by name once, before the loop; getColumnIndexOrThrow
            // throws IllegalArgumentException if the table lacks any of them.
            final int _cursorIndexOfCallId = _cursor.getColumnIndexOrThrow("key");
            final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("number");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfLabel = _cursor.getColumnIndexOrThrow("comment");
            final int _cursorIndexOfSubId = _cursor.getColumnIndexOrThrow("call_on_sim");
            final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("callType");
            final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
            final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("added_on");
            final int _cursorIndexOfUpdatedAt = _cursor.getColumnIndexOrThrow("modified_on");
            final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("timestamp");
            final int _cursorIndexOfSyncTime = _cursor.getColumnIndexOrThrow("reminder_time");
            // The list is sized from the row count, and an empty table yields an empty list.
            final List<CallRecord> _result = new ArrayList<CallRecord>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final CallRecord _item;
                // Each row becomes a new CallRecord, using the same column-to-property pairing as
                // the insert binding.
                _item = new CallRecord();
                final long _tmpCallId;
                _tmpCallId = _cursor.getLong(_cursorIndexOfCallId);
                _item.setCallId(_tmpCallId);
                final String _tmpNumber;
                _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
                _item.setNumber(_tmpNumber);
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                _item.setName(_tmpName);
                final String _tmpLabel;
                _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
                _item.setLabel(_tmpLabel);
                final int _tmpSubId;
                // call_on_sim and callType are read as int, and every other numeric column as
                // long.
                _tmpSubId = _cursor.getInt(_cursorIndexOfSubId);
                _item.setSubId(_tmpSubId);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                _item.setType(_tmpType);
                final long _tmpDuration;
                _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
                _item.setDuration(_tmpDuration);
                final long _tmpCreatedAt;
                _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                _item.setCreatedAt(_tmpCreatedAt);
                final long _tmpUpdatedAt;
                _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
                _item.setUpdatedAt(_tmpUpdatedAt);
                final long _tmpDate;
                _tmpDate = _cursor.getLong(_cursorIndexOfDate);
                _item.setDate(_tmpDate);
                final long _tmpSyncTime;
                _tmpSyncTime = _cursor.getLong(_cursorIndexOfSyncTime);
                _item.setSyncTime(_tmpSyncTime);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void updateReminderTime(long reminderTime, String number) {
        // The object taken from acquire() is handed back through release(_stmt) in finally. __db.setTransactionSuccessful() is
        // reached only if _stmt.executeUpdateDelete() returned normally, while __db.endTransaction() runs on every path.
        final SupportSQLiteStatement _stmt = __updateReminderTimeStatement.acquire();
        __db.beginTransaction();
        try {
            int _argIndex = 1;
            // Arguments bind in the order the SQL names them: reminder_time first, then number.
            _stmt.bindLong(_argIndex, reminderTime);
            _argIndex = 2;
            if (number == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, number);
            }
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __updateReminderTimeStatement.release(_stmt);
        }
    }

    @Override
    public void updateComment(String number, String comment) {
        final SupportSQLiteStatement _stmt = __updateCommentStatement.acquire();
        __db.beginTransaction();
        try {
            int _argIndex = 1;
            // comment binds first and number second; either may be null, in which case it takes
            // the bindNull call.
            if (comment == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, comment);
            }
            _argIndex = 2;
            if (number == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, number);
            }
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __updateCommentStatement.release(_stmt);
        }
    }

    @Override
    public void insert(CallRecord record) {
        // insert has no pooled statement of its own; the insertion adapter binds and runs the
        // record between the same beginTransaction, setTransactionSuccessful and endTransaction calls.
        __db.beginTransaction();
        try {
            __insertionAdapterOfCallRecord.insert(record);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public String getComment(String number) {
        // Returns the comment of the first row with this number, or null when no row matches; a
        // row whose comment is NULL also yields null from getString.
        final String _sql = "SELECT comment FROM call_log WHERE number=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        if (number == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, number);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            final String _result;
            if (_cursor.moveToFirst()) {
                final String _tmp;
                _tmp = _cursor.getString(0);
                _result = _tmp;
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<String> getAllNumbers() {
        final String _sql = "SELECT number FROM call_log";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = __db.query(_statement);
        try {
            // Collects the number of every row in the order the cursor returns them, duplicates
            // and nulls included.
            final List<String> _result = new ArrayList<String>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final String _item;
                _item = _cursor.getString(0);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void updateAddedOn(long addedOn, String number) {
        // Follows the same write pattern as updateReminderTime, with added_on as the first
        // argument.
        final SupportSQLiteStatement _stmt = __updateAddedOnStatement.acquire();
        __db.beginTransaction();
        try {
            int _argIndex = 1;
            _stmt.bindLong(_argIndex, addedOn);
            _argIndex = 2;
            if (number == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, number);
            }
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __updateAddedOnStatement.release(_stmt);
        }
    }

    @Override
    public long getReminderTime(String number) {
        // No matching row returns 0, the same value a reminder_time stored as 0 gives.
        final String _sql = "SELECT reminder_time FROM call_log WHERE number=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        if (number == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, number);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            final long _result;
            if (_cursor.moveToFirst()) {
                final long _tmp;
                _tmp = _cursor.getLong(0);
                _result = _tmp;
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void updateModifiedOn(long modifiedOn, String number) {
        // Follows the same pattern, writing modified_on on every row that has this number.
        final SupportSQLiteStatement _stmt = __updateModifiedOnStatement.acquire();
        __db.beginTransaction();
        try {
            int _argIndex = 1;
            _stmt.bindLong(_argIndex, modifiedOn);
            _argIndex = 2;
            if (number == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, number);
            }
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __updateModifiedOnStatement.release(_stmt);
        }
    }

    @Override
    public void deleteByNumber(String number) {
        // Removes every row whose number matches; with no match the statement still runs and
        // deletes nothing.
        final SupportSQLiteStatement _stmt = __deleteStatement.acquire();
        __db.beginTransaction();
        try {
            int _argIndex = 1;
            if (number == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, number);
            }
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __deleteStatement.release(_stmt);
        }
    }

    @Override
    public long getAddedOn(String number) {
        // Reads added_on from the first matching row, or 0 when there is none.
        final String _sql = "SELECT added_on FROM call_log WHERE number=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        if (number == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, number);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            final long _result;
            if (_cursor.moveToFirst()) {
                final long _tmp;
                _tmp = _cursor.getLong(0);
                _result = _tmp;
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public long getModifiedOn(String number) {
        // Reads modified_on the same way and also defaults to 0.
        final String _sql = "SELECT modified_on FROM call_log WHERE number=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        if (number == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, number);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            final long _result;
            if (_cursor.moveToFirst()) {
                final long _tmp;
                _tmp = _cursor.getLong(0);
                _result = _tmp;
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
