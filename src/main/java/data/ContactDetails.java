package data;

/**
 * A contact as the ContactDetails request returns it.
 */
public class ContactDetails {

    public String jid;
    public String name;
    public boolean isImage;
    public boolean active;

    public ContactDetails(String jid, String name, boolean isImage, boolean active) {
        this.jid = jid;
        this.name = name;
        this.isImage = isImage;
        this.active = active;
    }
}
