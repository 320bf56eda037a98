package data;

/**
 * One row of the log table: a call in a chat, who started it, when (epoch seconds), its type
 * (1 received, 2 started, else missed) and a count.
 */
public class HistoryEntry {

    public String chatJid;
    public String number;
    public String timestamp;
    public int callType;
    public int count;

    public HistoryEntry(String chatJid, String number, String timestamp, int callType, int count) {
        this.chatJid = chatJid;
        this.number = number;
        this.timestamp = timestamp;
        this.callType = callType;
        this.count = count;
    }
}
