package data;

import java.util.ArrayList;

/**
 * A country of the telephony list that PhoneNumberUtils parses: its ISO code, mobile prefixes,
 * name, GSM flag ("true"/"false"), dialing code, all dialing codes, and the international and trunk
 * prefixes dialled from it.
 */
public class Country {

    public String iso;
    public ArrayList<String> mobilePrefixes;
    public String name;
    public String gsmFlag;
    public String code;
    public ArrayList<String> codes;
    public ArrayList<String> iddPrefixes;
    public ArrayList<String> trunkPrefixes;

    public Country(String iso, ArrayList<String> mobilePrefixes, String name, String gsmFlag, String code,
                   ArrayList<String> codes, ArrayList<String> iddPrefixes, ArrayList<String> trunkPrefixes) {
        this.iso = iso;
        this.mobilePrefixes = mobilePrefixes;
        this.name = name;
        this.gsmFlag = gsmFlag;
        this.code = code;
        this.codes = codes;
        this.iddPrefixes = iddPrefixes;
        this.trunkPrefixes = trunkPrefixes;
    }
}
