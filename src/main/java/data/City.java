package data;

/**
 * A city in which a number can be bought, as the InboundData request lists it.
 */
public class City {

    public String id;
    public String price;
    public String prefix;
    public String name;
    public boolean freeTry;
    public int freeDays;

    public City(String id, String price, String prefix, String name, boolean freeTry, int freeDays) {
        this.id = id;
        this.price = price;
        this.prefix = prefix;
        this.name = name;
        this.freeTry = freeTry;
        this.freeDays = freeDays;
    }
}
