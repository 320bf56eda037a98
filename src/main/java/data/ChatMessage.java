/*
 * Holds one message as public mutable fields. The three constructors chain: the sixteen-argument
 * form calls the fifteen-argument one, which calls the fourteen-argument base, and each longer
 * form then sets the one field the shorter one lacks (fileStatus, then thumbnailUri). Fields that
 * no constructor is given keep their Java defaults, and fileSize is set by none of them.
 */
package data;

/**
 * One row of the messages table. The constructors take the values in the order ChatDatabase reads
 * them from a cursor; status holds the is_own column (the delivery state).
 */
public class ChatMessage {

    public String messageId;
    public String chatJid;
    public String senderJid;
    public String senderName;
    public String text;
    public String time;
    public String isNew;
    public String status;
    public String isMuted;
    public String isMuc;
    public int type;
    public String fileUri;
    public String thumbnailUri;
    /**
     * fileId and fileUri are adjacent String parameters in every constructor, and the fifteen- and
     * sixteen-argument forms put thumbnailUri between them, so a swapped argument still compiles.
     */
    public String fileId;
    /**
     * No constructor assigns this; it stays null unless set after construction.
     */
    public String fileSize;
    public int fileCounter;
    public int fileStatus;
    /**
     * A UI selection mark, not a column; every new message starts unselected.
     */
    public boolean selected = false;

    public ChatMessage(String messageId, String chatJid, String senderJid, String senderName, String text, String time,
                       String isNew, String status, String isMuted, String isMuc, int type, String fileUri,
                       String thumbnailUri, String fileId, int fileCounter, int fileStatus) {
        this(messageId, chatJid, senderJid, senderName, text, time, isNew, status, isMuted, isMuc, type, fileUri,
                thumbnailUri, fileId, fileCounter);
        this.fileStatus = fileStatus;
    }

    public ChatMessage(String messageId, String chatJid, String senderJid, String senderName, String text, String time,
                       String isNew, String status, String isMuted, String isMuc, int type, String fileUri,
                       String thumbnailUri, String fileId, int fileCounter) {
        this(messageId, chatJid, senderJid, senderName, text, time, isNew, status, isMuted, isMuc, type, fileUri,
                fileId, fileCounter);
        this.thumbnailUri = thumbnailUri;
    }

    /**
     * Base form: it assigns every field except thumbnailUri, fileSize and fileStatus, which stay
     * null, null and 0.
     */
    public ChatMessage(String messageId, String chatJid, String senderJid, String senderName, String text, String time,
                       String isNew, String status, String isMuted, String isMuc, int type, String fileUri,
                       String fileId, int fileCounter) {
        this.messageId = messageId;
        this.chatJid = chatJid;
        this.senderJid = senderJid;
        this.senderName = senderName;
        this.text = text;
        this.time = time;
        this.isNew = isNew;
        this.status = status;
        this.isMuted = isMuted;
        this.isMuc = isMuc;
        this.type = type;
        this.fileUri = fileUri;
        this.fileId = fileId;
        this.fileCounter = fileCounter;
    }
}
