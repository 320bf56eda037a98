package data;

import java.util.Date;

/**
 * A row of the recent calls list built from the device call log. Consecutive calls with the same
 * number are folded into one record whose retryCount counts them.
 */
public class HistoryRecord {

    public String number;
    public String name;
    public int status;
    public Date date;
    public String contactId;
    public int duration;
    public String uri;
    public String chatJid;
    public int retryCount = 1;

    public HistoryRecord(String number, String name, int status, Date date, String contactId, int duration,
                         String uri, String chatJid) {
        this.number = number;
        this.name = name;
        this.status = status;
        this.date = date;
        this.contactId = contactId;
        this.duration = duration;
        this.uri = uri;
        this.chatJid = chatJid;
    }

    public void incrementCallCount() {
        retryCount++;
    }
}
