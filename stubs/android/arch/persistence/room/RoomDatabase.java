/*
 * Stand-in for Room's runtime (android.arch.persistence.room:runtime), which no registry here
 * serves: only the members that this app calls, running the SQL through db-framework.
 */
package android.arch.persistence.room;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.db.SupportSQLiteQuery;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.db.framework.FrameworkSQLiteOpenHelperFactory;
import android.arch.persistence.room.migration.Migration;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class RoomDatabase {
    /** Set by the generated open callback once the file is open. */
    protected volatile SupportSQLiteDatabase mDatabase;
    /** Callbacks told of create and open; nothing in this app registers one. */
    protected List<Callback> mCallbacks;
    private SupportSQLiteOpenHelper mOpenHelper;
    private boolean mAllowMainThreadQueries;

    protected abstract SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config);

    protected abstract InvalidationTracker createInvalidationTracker();

    void init(DatabaseConfiguration configuration) {
        mOpenHelper = createOpenHelper(configuration);
        // Created as the generated code asks; no table of this app is observed, so it is not kept.
        createInvalidationTracker();
        mAllowMainThreadQueries = configuration.allowMainThreadQueries;
    }

    /** No table of this app is observed, so the tracker has nothing to set up on the file. */
    protected void internalInitInvalidationTracker(SupportSQLiteDatabase db) {
    }

    private SupportSQLiteDatabase writableDatabase() {
        if (!mAllowMainThreadQueries && Looper.getMainLooper() != null
                && Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new IllegalStateException("Cannot access database on the main thread since it may potentially lock the UI for a long period of time.");
        }
        return mOpenHelper.getWritableDatabase();
    }

    public Cursor query(SupportSQLiteQuery query) {
        return writableDatabase().query(query);
    }

    public SupportSQLiteStatement compileStatement(String sql) {
        return writableDatabase().compileStatement(sql);
    }

    public void beginTransaction() {
        writableDatabase().beginTransaction();
    }

    public void setTransactionSuccessful() {
        mOpenHelper.getWritableDatabase().setTransactionSuccessful();
    }

    public void endTransaction() {
        mOpenHelper.getWritableDatabase().endTransaction();
    }

    public void close() {
        mOpenHelper.close();
    }

    public static class Builder<T extends RoomDatabase> {
        private final Context mContext;
        private final Class<T> mDatabaseClass;
        private final String mName;
        private final List<Migration> mMigrations = new ArrayList<>();
        private boolean mAllowMainThreadQueries;

        Builder(Context context, Class<T> klass, String name) {
            mContext = context;
            mDatabaseClass = klass;
            mName = name;
        }

        public Builder<T> allowMainThreadQueries() {
            mAllowMainThreadQueries = true;
            return this;
        }

        public Builder<T> addMigrations(Migration... migrations) {
            mMigrations.addAll(Arrays.asList(migrations));
            return this;
        }

        /** Creates the generated {@code <database class>_Impl} beside the database class. */
        @SuppressWarnings("unchecked")
        public T build() {
            T database;
            try {
                database = (T) Class.forName(mDatabaseClass.getName() + "_Impl").getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("cannot find implementation for " + mDatabaseClass.getCanonicalName(), e);
            }
            database.init(new DatabaseConfiguration(mContext, mName, new FrameworkSQLiteOpenHelperFactory(),
                    mMigrations, mAllowMainThreadQueries));
            return database;
        }
    }

    public abstract static class Callback {
        public void onCreate(SupportSQLiteDatabase db) {
        }

        public void onOpen(SupportSQLiteDatabase db) {
        }
    }
}
