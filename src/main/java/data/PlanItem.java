package data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A subscription plan of the InboundData reply; countries holds its ISO codes and countryRecords
 * the countries (with cities) that can be bought under it.
 */
public class PlanItem {

    public String id;
    public String name;
    public String price;
    public boolean active;
    public int maxNumbers;
    public Map<String, String> countries;
    public List<PhoneRecord> countryRecords = new ArrayList<PhoneRecord>();

    public PlanItem(String id, String name, String price, boolean active, int maxNumbers,
                    Map<String, String> countries) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.active = active;
        this.maxNumbers = maxNumbers;
        this.countries = countries;
    }
}
