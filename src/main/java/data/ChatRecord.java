/*
 * Carries one chat as public mutable fields. The two-argument constructor fills only jid and name,
 * the fifteen-argument one fills the table columns up to imagePath, and the nineteen-argument one
 * delegates to it and then adds the four call fields. The call strings start as "" instead of
 * null, so records built by the shorter forms have empty call values and callStatus 0.
 */
package data;

/**
 * One row of the chats table, in its column order: chat_jid, name, subject, description, owner,
 * type, created, timestamp, muting_time, muted_till, is_public, is_banned, is_fav, is_own, uri and
 * the four call columns.
 */
public class ChatRecord {

    public String jid;
    public String name;
    public String subject;
    public String description;
    public String owner;
    public String type;
    public String timeCreated;
    public String timestamp;
    public String mutingTime;
    public String mutedTill;
    public String isPublic;
    public String isBanned;
    public String isFav;
    public String isOwn;
    public String imagePath;
    public int callStatus;
    /**
     * These initialisers run before any constructor body, and the nineteen-argument form
     * overwrites them with whatever it is passed, including null.
     */
    public String apiServer = "";
    public String callId = "";
    public String callStatusTime = "";

    /**
     * Every other String field stays null except the three call strings, which stay "".
     */
    public ChatRecord(String jid, String name) {
        this.jid = jid;
        this.name = name;
    }

    /**
     * Every argument here is a String in the class comment's column order, so misordered arguments
     * still compile.
     */
    public ChatRecord(String jid, String name, String subject, String description, String owner, String type,
                      String timeCreated, String timestamp, String mutingTime, String mutedTill, String isPublic,
                      String isBanned, String isFav, String isOwn, String imagePath) {
        this.jid = jid;
        this.name = name;
        this.subject = subject;
        this.description = description;
        this.owner = owner;
        this.type = type;
        this.timeCreated = timeCreated;
        this.timestamp = timestamp;
        this.mutingTime = mutingTime;
        this.mutedTill = mutedTill;
        this.isPublic = isPublic;
        this.isBanned = isBanned;
        this.isFav = isFav;
        this.isOwn = isOwn;
        this.imagePath = imagePath;
    }

    public ChatRecord(String jid, String name, String subject, String description, String owner, String type,
                      String timeCreated, String timestamp, String mutingTime, String mutedTill, String isPublic,
                      String isBanned, String isFav, String isOwn, String imagePath, int callStatus, String apiServer,
                      String callId, String callStatusTime) {
        // Delegation fills the fifteen table columns first; only then are the call fields set.
        this(jid, name, subject, description, owner, type, timeCreated, timestamp, mutingTime, mutedTill, isPublic,
                isBanned, isFav, isOwn, imagePath);
        this.callStatus = callStatus;
        this.apiServer = apiServer;
        this.callId = callId;
        this.callStatusTime = callStatusTime;
    }
}
