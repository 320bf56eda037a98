/*
 * Represents a contact with scalar fields and number and email lists. Each constructor calls the
 * six-argument base and then adds one group of fields. The typed number lists start as empty
 * ArrayLists, but a constructor that takes one replaces it with the argument as given, while
 * numbers and emails have no default. The get*2 methods turn the lists into their column strings
 * and accept null lists.
 */
package data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact, as stored in the contacts table. The get*2 methods give the column forms: the plain
 * lists joined with ", " and the typed number lists as JSON arrays of {number, cc, hasCC}, which
 * is what ChatDatabase parses back. maxItems is the picture size in a call grid, version the
 * member's call state there and flags the selection mark in the contact pickers.
 */
public class ContactInfo {

    public int contactId;
    public String name;
    public String status;
    public String imagePath;
    public String number;
    public ArrayList<String> numbers;
    public ArrayList<String> emails;
    /**
     * The empty default means a contact built without typed lists serialises them as "[]" and not
     * null.
     */
    public List<PhoneNumber> mobileNumbers = new ArrayList<PhoneNumber>();
    public List<PhoneNumber> homeNumbers = new ArrayList<PhoneNumber>();
    public List<PhoneNumber> officeNumbers = new ArrayList<PhoneNumber>();
    public int maxItems;
    public int version;
    public int flags;

    public ContactInfo(int contactId, String name, String status, String imagePath, String number,
                       ArrayList<String> numbers) {
        this.contactId = contactId;
        this.name = name;
        this.status = status;
        this.imagePath = imagePath;
        this.number = number;
        this.numbers = numbers;
    }

    public ContactInfo(int contactId, String name, String status, String imagePath, String number,
                       ArrayList<String> numbers, int maxItems) {
        this(contactId, name, status, imagePath, number, numbers);
        this.maxItems = maxItems;
    }

    public ContactInfo(int contactId, String name, String status, String imagePath, String number,
                       ArrayList<String> numbers, List<PhoneNumber> mobileNumbers) {
        // Only the mobile list is replaced; the home and office lists keep their empty defaults.
        this(contactId, name, status, imagePath, number, numbers);
        this.mobileNumbers = mobileNumbers;
    }

    public ContactInfo(int contactId, String name, String status, String imagePath, String number,
                       ArrayList<String> numbers, ArrayList<String> emails, List<PhoneNumber> mobileNumbers,
                       List<PhoneNumber> homeNumbers, List<PhoneNumber> officeNumbers) {
        // Passing null for any list here replaces its empty default with null.
        this(contactId, name, status, imagePath, number, numbers);
        this.emails = emails;
        this.mobileNumbers = mobileNumbers;
        this.homeNumbers = homeNumbers;
        this.officeNumbers = officeNumbers;
    }

    public String getNumbers2() {
        return join(numbers);
    }

    public String getEmails2() {
        return join(emails);
    }

    public String getMobileNumbers2() {
        return toJson(mobileNumbers);
    }

    public String getHomeNumbers2() {
        return toJson(homeNumbers);
    }

    public String getOfficeNumbers2() {
        return toJson(officeNumbers);
    }

    /**
     * For example ["a", "b", "c"] gives "a, b, c". A null or empty list gives "".
     */
    private static String join(List<String> list) {
        StringBuilder result = new StringBuilder();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) {
                    result.append(", ");
                }
                result.append(list.get(i));
            }
        }
        return result.toString();
    }

    /**
     * Each PhoneNumber becomes an object with keys "number", "cc" and "hasCC". Because org.json's
     * put with a null value removes the key, a null number or country code leaves that key out.
     */
    private static String toJson(List<PhoneNumber> list) {
        JSONArray array = new JSONArray();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                try {
                    JSONObject item = new JSONObject();
                    item.put("number", list.get(i).number);
                    item.put("cc", list.get(i).countryCode);
                    item.put("hasCC", list.get(i).hasCC);
                    array.put(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // A null or empty list gives "[]".
        return array.toString();
    }
}
