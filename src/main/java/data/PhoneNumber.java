package data;

/**
 * A phone number of a contact. The short form is what the contacts table stores as JSON
 * (number, cc, hasCC); the long form is a device contact row queued for upload.
 */
public class PhoneNumber {

    public int id;
    public String number;
    public String countryCode;
    public boolean hasCC;
    public String lastName;
    public String originalNumber;
    public String firstName;
    public String middleName;
    public String label;

    public PhoneNumber(String number, String countryCode, boolean hasCC) {
        this.number = number;
        this.countryCode = countryCode;
        this.hasCC = hasCC;
    }

    public PhoneNumber(int id, String number, String countryCode, boolean hasCC, String lastName,
                       String originalNumber, String firstName, String middleName, String label) {
        this(number, countryCode, hasCC);
        this.id = id;
        this.lastName = lastName;
        this.originalNumber = originalNumber;
        this.firstName = firstName;
        this.middleName = middleName;
        this.label = label;
    }
}
