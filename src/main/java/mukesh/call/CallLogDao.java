/*
 * Declares the call_log operations the app relies on; apart from insert and the two list queries,
 * every method selects, updates or deletes by number.
 */
package mukesh.call;

import java.util.List;

interface CallLogDao {

    List<CallRecord> getAll();

    List<String> getAllNumbers();

    void insert(CallRecord record);

    String getComment(String number);

    void updateComment(String number, String comment);

    void updateReminderTime(long reminderTime, String number);

    long getKeyByNumber(String number);

    void deleteByNumber(String number);

    long getReminderTime(String number);

    long getAddedOn(String number);

    long getModifiedOn(String number);

    void updateAddedOn(long addedOn, String number);

    void updateModifiedOn(long modifiedOn, String number);
}
