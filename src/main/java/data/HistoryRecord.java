package data;

import java.util.Date;

/**
 * A row of the recent calls list built from the device call log. Consecutive calls with the same
 * title are folded into one record whose retryCount counts them.
 */
public class HistoryRecord {

    public String title;
    public String subject;
    public int status;
    public Date date;
    public String contactId;
    public int duration;
    public String body;
    public String path;
    public int retryCount = 1;

    public HistoryRecord(String title, String subject, int status, Date date, String contactId, int duration,
                         String body, String path) {
        this.title = title;
        this.subject = subject;
        this.status = status;
        this.date = date;
        this.contactId = contactId;
        this.duration = duration;
        this.body = body;
        this.path = path;
    }

    public void incrementCallCount() {
        retryCount++;
    }
}
