/*
 * Mutable holder for one call. It carries the fields read from the device call log (number, cached
 * name, type, date, duration) and the app's own fields (label, creation and update times, sync
 * time, sub id, call id). NewContactsFragment fills the log fields when it reads the call log, and
 * CallLogAdapter fills the number, label and timestamps when it stores a spam entry.
 */
package mukesh.call;

public class CallRecord {

    private long callId;
    private String name;
    private String number;
    /**
     * Milliseconds since the epoch, as parsed from the call log and formatted by the adapter.
     */
    private long date;
    /**
     * Holds a CallLog.Calls type constant, from which the adapter picks the row's icon.
     */
    private int type;
    private long duration;
    private long syncTime;
    private int subId;
    private String label;
    private long createdAt;
    private long updatedAt;

    public String getNumber()

    {

        return number;

    }

    public void setType(int type)

    {

        this.type = type;

    }

    public void setCallId(long id)

    {

        this.callId = id;

    }

    public void setNumber(String number)

    {

        this.number = number;

    }

    public int getType()

    {

        return type;

    }


    public void setName(String name) { this.name = name; }

    public void setSubId(int subId) { this.subId = subId; }

    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }

    public String getName() {
        return name;
    }

    public void setLabel(String label) { this.label = label; }

    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }

    public long getCallId() {
        return callId;
    }

    public void setDate(long date)

    {

        this.date = date;

    }

    public String getLabel() { return label; }

    public void setDuration(long duration)

    {

        this.duration = duration;

    }

    public int getSubId() { return subId; }

    public void setSyncTime(long syncTime)

    {

        this.syncTime = syncTime;

    }

    public long getCreatedAt() { return createdAt; }

    public long getUpdatedAt() { return updatedAt; }

    public long getDate()

    {

        return date;

    }

    public long getDuration()

    {

        return duration;

    }

    public long getSyncTime()

    {

        return syncTime;

    }
}
