package data;

/**
 * One row of the members table. The two-argument form builds the "add_member" entry that the
 * group screens put at the end of the member list. selected marks a member as included in a group
 * call; every member starts included.
 */
public class GroupMember {

    public String type;
    public String number;
    public String affiliation;
    public String role;
    public String isMuted;
    public String isOwn;
    public String color;
    public String name;
    public String imageUri;
    public int selected = 1;

    public GroupMember(String type, String number) {
        this.type = type;
        this.number = number;
    }

    public GroupMember(String type, String number, String affiliation, String role, String isMuted, String isOwn,
                       String color, String name, String imageUri) {
        this.type = type;
        this.number = number;
        this.affiliation = affiliation;
        this.role = role;
        this.isMuted = isMuted;
        this.isOwn = isOwn;
        this.color = color;
        this.name = name;
        this.imageUri = imageUri;
    }
}
