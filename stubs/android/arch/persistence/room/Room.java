/*
 * Stand-in for Room's runtime (android.arch.persistence.room:runtime), which no registry here
 * serves: only the members that this app calls, running the SQL through db-framework.
 */
package android.arch.persistence.room;

import android.content.Context;

public class Room {
    public static <T extends RoomDatabase> RoomDatabase.Builder<T> databaseBuilder(Context context, Class<T> klass, String name) {
        return new RoomDatabase.Builder<>(context, klass, name);
    }
}
