/*
 * Pairs two strings in public mutable fields set by the constructor.
 */
package dortevik.model;

public class StringPair {
    public StringPair(String first, String second){
        this.first = first;
        this.second = second;
    }
    public String first;
    public String second;
}
