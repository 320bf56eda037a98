package data;

import java.util.ArrayList;

/**
 * A row of the subscription lists: type 1 is a plan title (name, label, subscription, price),
 * type 0 a country that can be picked (its ISO code, name, dialing prefix and cities).
 */
public class PhoneRecord {

    public int type;
    public String name;
    public String label;
    public String subscription;
    public String price;
    public String countryCode;
    public String prefix;
    public ArrayList<City> cities;

    public PhoneRecord(int type, String name, String label, String subscription, String price) {
        this.type = type;
        this.name = name;
        this.label = label;
        this.subscription = subscription;
        this.price = price;
    }

    public PhoneRecord(String countryCode, String name, String prefix, ArrayList<City> cities, String subscription,
                       String price) {
        this.countryCode = countryCode;
        this.name = name;
        this.prefix = prefix;
        this.cities = cities;
        this.subscription = subscription;
        this.price = price;
    }

    public PhoneRecord(String countryCode, String name, ArrayList<City> cities) {
        this.countryCode = countryCode;
        this.name = name;
        this.cities = cities;
    }
}
