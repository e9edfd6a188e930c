/*
 * Stand-in for Room's runtime (android.arch.persistence.room:runtime), which no registry here
 * serves: what the builder hands to the generated database.
 */
package android.arch.persistence.room;

import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.migration.Migration;
import android.content.Context;

import java.util.List;

public class DatabaseConfiguration {
    public final SupportSQLiteOpenHelper.Factory sqliteOpenHelperFactory;
    public final Context context;
    public final String name;
    /**
     * Room keeps migrations in a MigrationContainer; this stub holds the builder's plain list, in
     * the order added.
     */
    public final List<Migration> migrations;
    public final boolean allowMainThreadQueries;

    DatabaseConfiguration(Context context, String name, SupportSQLiteOpenHelper.Factory sqliteOpenHelperFactory,
                          List<Migration> migrations, boolean allowMainThreadQueries) {
        this.context = context;
        this.name = name;
        this.sqliteOpenHelperFactory = sqliteOpenHelperFactory;
        this.migrations = migrations;
        this.allowMainThreadQueries = allowMainThreadQueries;
    }
}
