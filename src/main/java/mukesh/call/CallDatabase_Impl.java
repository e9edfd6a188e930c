/*
 * Builds the SQLite helper for the call database and hands out one lazily created call log DAO.
 * The anonymous callback object holds the schema work: dropping call_log, creating call_log and
 * room_master_table, storing the handle and notifying listeners on open, and checking the live
 * call_log columns against an expected description. The helper is assembled from the configuration
 * and this callback. Callers build the database with CallDatabase.MIGRATION_1_2 added, and the
 * callback object is constructed with the integer 2.
 */
package mukesh.call;

import java.util.HashMap;
import java.util.HashSet;

public class CallDatabase_Impl extends CallDatabase {
  /**
   * Volatile so that the unsynchronized first read in getCallLogDao sees a fully built instance
   * that another thread published.
   */
  private volatile CallLogDao callDao;

  @Override
  protected android.arch.persistence.db.SupportSQLiteOpenHelper createOpenHelper(android.arch.persistence.room.DatabaseConfiguration configuration) {
    // The first trailing string is the same value the create step writes into room_master_table.
    final android.arch.persistence.room.RoomOpenHelper _openCallback = new android.arch.persistence.room.RoomOpenHelper(configuration, new android.arch.persistence.room.RoomOpenHelper.Delegate(2) {
      // Drops only call_log, so the row in room_master_table survives and is overwritten by the
      // next create.
      @Override
      public void dropAllTables(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `call_log`");
      }

      // These columns must stay identical to the expectations built in validateMigration, or the check there
      // throws on the next open.
      @Override
      public void createAllTables(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `call_log` (`key` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `number` TEXT, `name` TEXT, `comment` TEXT, `call_on_sim` INTEGER NOT NULL, `callType` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `added_on` INTEGER NOT NULL, `modified_on` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `reminder_time` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row under id 42, so running this again overwrites the
        // row instead of duplicating it.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"4a848989b8a590a2b49b20759e4f73cb\")");
      }

      // The handle is stored on the outer instance before internalInitInvalidationTracker(_db) runs and before any entry in mCallbacks
      // receives it.
      @Override
      public void onOpen(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        CallDatabase_Impl.this.mDatabase = _db;
        CallDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (CallDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = CallDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            CallDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // The null check lets the callback run when no listeners were ever registered.
      @Override
      protected void onCreate(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        if (CallDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = CallDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            CallDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      protected void validateMigration(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // Each entry gives the name, the declared type, a NOT NULL flag and a primary-key
        // position. Only key has position 1, and the nullable TEXT columns carry false, matching
        // the CREATE statement above.
        final HashMap<String, android.arch.persistence.room.util.TableInfo.Column> _columnsCallLog = new HashMap<String, android.arch.persistence.room.util.TableInfo.Column>(11);
        _columnsCallLog.put("key", new android.arch.persistence.room.util.TableInfo.Column("key", "INTEGER", true, 1));
        _columnsCallLog.put("number", new android.arch.persistence.room.util.TableInfo.Column("number", "TEXT", false, 0));
        _columnsCallLog.put("name", new android.arch.persistence.room.util.TableInfo.Column("name", "TEXT", false, 0));
        _columnsCallLog.put("comment", new android.arch.persistence.room.util.TableInfo.Column("comment", "TEXT", false, 0));
        _columnsCallLog.put("call_on_sim", new android.arch.persistence.room.util.TableInfo.Column("call_on_sim", "INTEGER", true, 0));
        _columnsCallLog.put("callType", new android.arch.persistence.room.util.TableInfo.Column("callType", "INTEGER", true, 0));
        _columnsCallLog.put("duration", new android.arch.persistence.room.util.TableInfo.Column("duration", "INTEGER", true, 0));
        _columnsCallLog.put("added_on", new android.arch.persistence.room.util.TableInfo.Column("added_on", "INTEGER", true, 0));
        _columnsCallLog.put("modified_on", new android.arch.persistence.room.util.TableInfo.Column("modified_on", "INTEGER", true, 0));
        _columnsCallLog.put("timestamp", new android.arch.persistence.room.util.TableInfo.Column("timestamp", "INTEGER", true, 0));
        _columnsCallLog.put("reminder_time", new android.arch.persistence.room.util.TableInfo.Column("reminder_time", "INTEGER", true, 0));
        final HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey> _foreignKeysCallLog = new HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey>(0);
        final HashSet<android.arch.persistence.room.util.TableInfo.Index> _indicesCallLog = new HashSet<android.arch.persistence.room.util.TableInfo.Index>(0);
        final android.arch.persistence.room.util.TableInfo _infoCallLog = new android.arch.persistence.room.util.TableInfo("call_log", _columnsCallLog, _foreignKeysCallLog, _indicesCallLog);
        final android.arch.persistence.room.util.TableInfo _existingCallLog = android.arch.persistence.room.util.TableInfo.read(_db, "call_log");
        // Any difference between the expected description and what read(_db, "call_log") reads back
        // aborts the open, with both descriptions in the message.
        if (! _infoCallLog.equals(_existingCallLog)) {
          throw new IllegalStateException("Migration didn't properly handle call_log(mukesh.call.CallRecord).\n"
                  + " Expected:\n" + _infoCallLog + "\n"
                  + " Found:\n" + _existingCallLog);
        }
      }
    }, "4a848989b8a590a2b49b20759e4f73cb", "3cf1d06828b769557af06938f2ed903f");
    final android.arch.persistence.db.SupportSQLiteOpenHelper.Configuration _sqliteConfig = android.arch.persistence.db.SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final android.arch.persistence.db.SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected android.arch.persistence.room.InvalidationTracker createInvalidationTracker() {
    return new android.arch.persistence.room.InvalidationTracker(this, "call_log");
  }

  /**
   * Double-checked locking: once the DAO exists, the fast path skips the lock. The second null
   * check inside the lock stops two threads that both saw null from each creating a
   * CallLogDaoImpl.
   */
  @Override
  public CallLogDao getCallLogDao() {
    if (callDao != null) {
      return callDao;
    } else {
      synchronized(this) {
        if(callDao == null) {
          callDao = new CallLogDaoImpl(this);
        }
        return callDao;
      }
    }
  }
}
