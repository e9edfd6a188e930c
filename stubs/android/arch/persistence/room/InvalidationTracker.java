/*
 * Stand-in for Room's runtime (android.arch.persistence.room:runtime), which no registry here
 * serves. This app observes no table, so the tracker is only created.
 */
package android.arch.persistence.room;

public class InvalidationTracker {
    public InvalidationTracker(RoomDatabase database, String... tableNames) {
    }
}
