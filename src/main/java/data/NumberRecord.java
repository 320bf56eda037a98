/*
 * Holds one identities row as public fields filled by two constructors: the fifteen-argument one
 * leaves mute at the int default of 0, and the sixteen-argument one chains to it and then sets
 * mute.
 */
package data;

/**
 * One row of the identities table, in its column order: number, password, lock, uri, status,
 * profile_name, number_name, country, city_id, end_timestamp, price, free, color, cycle,
 * lock_timestamp and mute.
 */
public class NumberRecord {

    public String identity;
    public String password;
    /**
     * A value of 1 marks the number as locked; MyGcmListenerService then shows the unlock
     * notification instead of the pushed message.
     */
    public int lockState;
    public String identityUri;
    public String status;
    public String profileName;
    public String numberName;
    public String countryCode;
    public String cityId;
    /**
     * Holds the end_timestamp column as text, unparsed.
     */
    public String expiryTime;
    public String price;
    /**
     * Kept as text; SimPrefs.syncIdentities passes "false" for the user's own number.
     */
    public String free;
    public String color;
    public String cycle;
    public String lockTimestamp;
    public int mute;

    /**
     * SimPrefs.syncIdentities uses this form to build row 0 for the user's own number, with most
     * columns left as empty strings.
     */
    public NumberRecord(String identity, String password, int lockState, String identityUri, String status,
                        String profileName, String numberName, String countryCode, String cityId, String expiryTime,
                        String price, String free, String color, String cycle, String lockTimestamp) {
        this.identity = identity;
        this.password = password;
        this.lockState = lockState;
        this.identityUri = identityUri;
        this.status = status;
        this.profileName = profileName;
        this.numberName = numberName;
        this.countryCode = countryCode;
        this.cityId = cityId;
        this.expiryTime = expiryTime;
        this.price = price;
        this.free = free;
        this.color = color;
        this.cycle = cycle;
        this.lockTimestamp = lockTimestamp;
    }

    public NumberRecord(String identity, String password, int lockState, String identityUri, String status,
                        String profileName, String numberName, String countryCode, String cityId, String expiryTime,
                        String price, String free, String color, String cycle, String lockTimestamp, int mute) {
        // Chaining keeps every shared assignment in one place, so only mute is set here.
        this(identity, password, lockState, identityUri, status, profileName, numberName, countryCode, cityId,
                expiryTime, price, free, color, cycle, lockTimestamp);
        this.mute = mute;
    }
}
