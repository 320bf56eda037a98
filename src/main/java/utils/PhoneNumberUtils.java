/*
 * Turns phone numbers in mixed formats into international digit strings without a leading "+", and
 * reads or strips their dialing codes. Each lookup reads the static tables in Data: countriesByIso
 * (ISO code to Country), countriesByDialingCode (dialing code to Country) and the country list,
 * all filled by loadCountryData from one JSON object keyed by ISO code. normalizeNumber uses the
 * SIM's base network country and formatNumber a given ISO code. Both strip formatting, then an IDD
 * or trunk prefix, apply the "52" and "54" rules, and prepend the country's dialing code.
 * parseCountries reads the same JSON into a list without touching Data.
 */
package utils;

import data.Country;
import data.Data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneNumberUtils {
    /**
     * Tag passed to Logger with every message logged by these helpers.
     */
    public static String logTag = "NormalizeHelper";

    /**
     * This method tries to normalize a given number to an international number.
     * The result looks like this: "[Country-Dialingcode][SubscriberNumber]" (without a leading "+").
     *
     * @param number A given number in a diverse format.
     * @return The number prefixed with its country dialing code.
     */
    public static String normalizeNumber(String number) {
        /*
         * Analyze number (remove non phone number digits, remove international
         * or trunk prefixes, remove a leading zero).
         */
        boolean prefixStripped = false;

        // The fallback code from Data is replaced by the base network country's dialing code
        // whenever that ISO code is in countriesByIso.
        String sCC = Data.getBaseCountryCode();
        if (Data.countriesByIso.containsKey(Data.simPrefs.getBaseNetworkCountryIso())) {
            sCC = Data.countriesByIso.get(Data.simPrefs.getBaseNetworkCountryIso()).code;
        }
        // Only digits and "+" survive, wherever they appear: "+49 (30) 123-4" becomes "+49301234".
        String normalisedNumber = PhoneNumberUtils.stripNonDigits(number);

        // Number with CC
        if (normalisedNumber.startsWith("+")) {
            // replace removes every "+", not just the leading one, so the prefix search below sees
            // digits only.
            normalisedNumber = normalisedNumber.replace("+", "");
            for (int i = 4; i >= 0; i--) {
                // Tries the longest leading run first (4 digits down to 0), so a longer dialing
                // code in countriesByDialingCode wins over a shorter one that is its prefix.
                if (normalisedNumber.length() >= i && Data.countriesByDialingCode.containsKey(normalisedNumber.substring(0, i))) {
                    // loadCountryData stores each Country under its own code, so the code read
                    // here equals the matched substring. For "4930123", if "4930" and "493" are
                    // absent but "49" is present, i=2 matches and "49" is the code.
                    String dialingCode = Data.countriesByDialingCode.get(normalisedNumber.substring(0, i)).code;
                    // For code "52", a "1" is inserted after the code unless one is already there:
                    // "5255123" becomes "52155123".
                    if (dialingCode.equals("52") && !normalisedNumber.substring(dialingCode.length()).startsWith("1")) {
                        normalisedNumber = dialingCode + "1" + normalisedNumber.substring(dialingCode.length(), normalisedNumber.length());
                    }

                    // For code "54", a "9" right after the code is dropped: "54911234" becomes
                    // "5411234".
                    if (dialingCode.equals("54") && normalisedNumber.substring(dialingCode.length()).startsWith("9")) {
                        normalisedNumber = dialingCode + normalisedNumber.substring(dialingCode.length() + 1, normalisedNumber.length());
                    }

                    // Returns at once, so the dialing code is not prepended a second time below.
                    // When no prefix length matches, control falls through to the final step,
                    // which prepends sCC.
                    return normalisedNumber;
                }
            }
        }
        else {
            // Number with IDD
            if (normalisedNumber.startsWith("00")) {
                // A "00" start is treated as an international prefix and the rest is returned
                // unchanged, without any dialing-code check or the "52" and "54" rules.
                return normalisedNumber.substring(2, normalisedNumber.length());
            }
            // Stays empty when the base network ISO code is unknown, so the IDD loop does nothing.
            ArrayList<String> iddPrefixes = new ArrayList<String>();

            if (Data.countriesByIso.containsKey(Data.simPrefs.getBaseNetworkCountryIso())) {
                iddPrefixes = Data.countriesByIso.get(Data.simPrefs.getBaseNetworkCountryIso()).iddPrefixes;
            }

            // The first prefix in the list's order that matches is stripped, not the longest one.
            for (int i = 0; i < iddPrefixes.size(); i++) {
                if (normalisedNumber.startsWith(iddPrefixes.get(i))) {
                    normalisedNumber = normalisedNumber.substring(iddPrefixes.get(i).length(), normalisedNumber.length());
                    // Setting this flag skips all trunk, "0" and "52" or "54" handling. The final
                    // step still runs.
                    prefixStripped = true;
                    break;
                }
            }

            /*
             * If no IDD prefix was found, we try to strip a trunk prefix from it.
             */
            if (!prefixStripped) {
                ArrayList<String> trunkPrefixes = new ArrayList<String>();

                if (Data.countriesByIso.containsKey(Data.simPrefs.getBaseNetworkCountryIso())) {
                    trunkPrefixes = Data.countriesByIso.get(Data.simPrefs.getBaseNetworkCountryIso()).trunkPrefixes;
                }

                boolean trunkPrefixFound = false;
                for (int i = 0; i < trunkPrefixes.size(); i++) {
                    if (normalisedNumber.startsWith(trunkPrefixes.get(i))) {
                        normalisedNumber = normalisedNumber.substring(trunkPrefixes.get(i).length(), normalisedNumber.length());
                        trunkPrefixFound = true;
                        break;
                    }
                }

                // With sCC "52", a "1" is prepended unless the number starts with one.
                // "5512345678" becomes "15512345678", and then "5215512345678" after the final
                // step.
                if (sCC.equals("52") && !normalisedNumber.startsWith("1")) {
                    normalisedNumber = "1" + normalisedNumber;
                }


                // With sCC "54", one leading "9" is dropped.
                if (sCC.equals("54") && normalisedNumber.startsWith("9")) {
                    normalisedNumber = normalisedNumber.substring(1, normalisedNumber.length());
                }

                // Runs only when no trunk prefix matched. A matched trunk prefix already removed
                // the national prefix.
                if (!trunkPrefixFound) {
                    // If all fails, try to remove leading "0" or IDD if number starts with "00"
                    if (normalisedNumber.startsWith("0")) {
                        // For KZ the leading "0" is kept. In every other country one "0" is
                        // removed before the "00" check, so that check fires only for "000…"
                        // there: "0001" becomes "001", then "1".
                        if (!Data.simPrefs.getBaseNetworkCountryIso().toUpperCase().equals("KZ")) {
                            normalisedNumber = normalisedNumber.substring(1, normalisedNumber.length());
                        }
                    }
                    if (normalisedNumber.startsWith("00")) {
                        normalisedNumber = normalisedNumber.substring(2, normalisedNumber.length());
                    }
                }
            }
        }

        /*
         * Finally construct the international number. If the number still starts
         * with "+", just drop it. Otherwise prepend the dialing code of the
         * current country.
         */
        if (normalisedNumber.startsWith("+")) {
            normalisedNumber = normalisedNumber.replace("+", "");
        }
        else {
            // Every number reaching this point without a leading "+" gets sCC, including numbers
            // whose IDD prefix was stripped above.
            normalisedNumber = sCC + normalisedNumber;
        }

        return normalisedNumber;
    }

    /**
     * Uses the same steps as normalizeNumber's non-"+" branch, but the country comes from the iso
     * argument. There is no "+" dialing-code search and no early return for "00".
     */
    public static String formatNumber(String number, String iso) {
        /*
         * Analyze number (remove non phone number digits, remove international
         * or trunk prefixes, remove a leading zero).
         */
        boolean prefixStripped = false;

        // Precedence, weakest to strongest: Data's current country code, then the current network
        // ISO's code, then the code for the iso argument.
        String sCC = Data.getCurrentCountryCode();
        if (Data.countriesByIso.containsKey(Data.simPrefs.getNetworkCountryIso())) {
            sCC = Data.countriesByIso.get(Data.simPrefs.getNetworkCountryIso()).code;
        }
        if (Data.countriesByIso.containsKey(iso)) {
            sCC = Data.countriesByIso.get(iso).code;
        }
        String normalisedNumber = PhoneNumberUtils.stripNonDigits(number);

        // An iso missing from countriesByIso leaves both prefix lists empty, and only the "0",
        // "00" and "52"/"54" rules apply.
        ArrayList<String> iddPrefixes = new ArrayList<String>();

        if (Data.countriesByIso.containsKey(iso)) {
            iddPrefixes = Data.countriesByIso.get(iso).iddPrefixes;
        }

        for (int i = 0; i < iddPrefixes.size(); i++) {
            if (normalisedNumber.startsWith(iddPrefixes.get(i))) {
                normalisedNumber = normalisedNumber.substring(iddPrefixes.get(i).length(), normalisedNumber.length());
                prefixStripped = true;
                break;
            }
        }

        /*
         * If no IDD prefix was found, we try to strip a trunk prefix from it.
         */
        if (!prefixStripped) {
            ArrayList<String> trunkPrefixes = new ArrayList<String>();

            if (Data.countriesByIso.containsKey(iso)) {
                trunkPrefixes = Data.countriesByIso.get(iso).trunkPrefixes;
            }

            boolean trunkPrefixFound = false;
            for (int i = 0; i < trunkPrefixes.size(); i++) {
                if (normalisedNumber.startsWith(trunkPrefixes.get(i))) {
                    normalisedNumber = normalisedNumber.substring(trunkPrefixes.get(i).length(), normalisedNumber.length());
                    trunkPrefixFound = true;
                    break;
                }
            }

            // Same "52" and "54" rules as in normalizeNumber, keyed on the chosen sCC.
            if (sCC.equals("52") && !normalisedNumber.startsWith("1")) {
                normalisedNumber = "1" + normalisedNumber;
            }

            if (sCC.equals("54") && normalisedNumber.startsWith("9")) {
                normalisedNumber = normalisedNumber.substring(1, normalisedNumber.length());
            }

            if (!trunkPrefixFound) {
                // If all fails, try to remove leading "0" or IDD if number starts with "00"
                if (normalisedNumber.startsWith("0")) {
                    // iso must be non-null here, because toUpperCase is called on it.
                    if (!iso.toUpperCase().equals("KZ")) {
                        normalisedNumber = normalisedNumber.substring(1, normalisedNumber.length());
                    }
                }
                if (normalisedNumber.startsWith("00")) {
                    normalisedNumber = normalisedNumber.substring(2, normalisedNumber.length());
                }
            }
        }

        /*
         * Finally construct the international number. If the number still starts
         * with "+", just drop it. Otherwise prepend the dialing code of the
         * given country.
         */
        if (normalisedNumber.startsWith("+")) {
            normalisedNumber = normalisedNumber.replace("+", "");
        }
        else {
            normalisedNumber = sCC + normalisedNumber;
        }

        return normalisedNumber;
    }

    /**
     * Replaces Data.offlineContacts with a new list, so code holding the old list reference keeps
     * the old contents.
     */
    public static void setOnlyGsmCountries() {
        Logger.logInfo(logTag, "setOnlyGSMCountries()");

        // Create an empty list for the GSM countries
        Data.offlineContacts = new ArrayList<Country>();

        // Find the GSM countries and add them to the empty array
        for (int i = 0; i < Data.countries.size(); i++) {
            // gsmFlag is compared as an exact, case-sensitive string, so only "true" selects a
            // country.
            if (Data.countries.get(i).gsmFlag.equals("true")) {
                Data.offlineContacts.add(Data.countries.get(i));
            }
        }
    }


    /**
     * Returns a dialing code, not an ISO code. The number's own code is used when it starts with
     * "+" or "00" and one of its first 4 to 0 digits is a key in countriesByDialingCode. Otherwise
     * the current network country's code is used.
     */
    public static String getCountryCode(String phoneNumber) {
        String dcc = Data.getCurrentCountryCode();

        if (Data.countriesByIso.containsKey(Data.simPrefs.getNetworkCountryIso())) {
            dcc = Data.countriesByIso.get(Data.simPrefs.getNetworkCountryIso()).code;
        }

        String cleanNumber = stripNonDigits(phoneNumber);

        // Only "+" and "00" are recognised as international here. Other IDD prefixes fall through
        // to the default code.
        if (cleanNumber.startsWith("+")) {
            String normalisedNumber = cleanNumber.replace("+", "");
            for (int i = 4; i >= 0; i--) {
                if (normalisedNumber.length() >= i && Data.countriesByDialingCode.containsKey(normalisedNumber.substring(0, i))) {
                    return Data.countriesByDialingCode.get(normalisedNumber.substring(0, i)).code;
                }
            }
        }
        else if (cleanNumber.startsWith("00")) {
            // "004930" is searched as "4930", and with "49" present the result is "49".
            String normalisedNumber = cleanNumber.substring(2);
            for (int i = 4; i >= 0; i--) {
                if (normalisedNumber.length() >= i && Data.countriesByDialingCode.containsKey(normalisedNumber.substring(0, i))) {
                    return Data.countriesByDialingCode.get(normalisedNumber.substring(0, i)).code;
                }
            }
        }

        /*
         * No country code found. Just use our own.
         */
        return dcc;
    }

    public static boolean isMobileNumber(String num, String countryCode) {
        Logger.logInfo(logTag, "isMobileNumber: " + num + " iso: " + countryCode);

        return true;
    }

    /**
     * True when the national number, after one leading trunk "0", starts with a mobile prefix
     * (MOB_PREF) of the country with this ISO code; an "x" in a prefix stands for any digit.
     */
    public static boolean isValidNumber(String number, String iso) {
        // An unknown or null ISO code gives false without looking at the number.
        Country country = Data.countriesByIso.get(iso);
        if (country == null) {
            return false;
        }
        String national = stripNonDigits(number);
        // Only one leading trunk "0" is removed, so "00…" keeps a "0" in front.
        if (national.startsWith("0")) {
            national = national.substring(1);
        }
        for (String prefix : country.mobilePrefixes) {
            // Each prefix becomes a regex that must cover the whole string. With prefix "7x", the
            // pattern is "7\d\d*", which matches "712345". An empty prefix becomes "\d*" and
            // accepts any all-digit number. A "+" left by stripNonDigits prevents every match.
            if (national.matches(prefix.trim().replace("x", "\\d") + "\\d*")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns "" for null. Otherwise drops a leading "0" (not for KZ), then a leading "00", then
     * the longest leading dialing code found in countriesByDialingCode.
     */
    public static String removePrefixNoPlus2(String number) {
        try {
            if (number == null) {
                return "";
            }
            else {
                // The network ISO is read on each call. If reading it throws, the catch below
                // returns the number as it stands.
                if (number.startsWith("0")) {
                    if (!Data.simPrefs.getNetworkCountryIso().toUpperCase().equals("KZ")) {
                        number = number.substring(1, number.length());
                    }
                }
                if (number.startsWith("00")) {
                    number = number.substring(2, number.length());
                }
                // The bounds check keeps substring from throwing on short numbers. The longest
                // matching code is removed: "4930123" with "49" in the map gives "30123".
                for (int i = 4; i >= 0; i--) {
                    if (i <= number.length() && Data.countriesByDialingCode.containsKey(number.substring(0, i))) {
                        return number.substring(i, number.length());
                    }
                }
                return number;
            }
        }
        catch (Exception e) {
            Logger.logWarning(logTag, "removePrefixNoPlus() Exception: " + e);
            // number may already have lost its leading "0" at this point, so the caller can get a
            // partly trimmed value.
            return number;
        }
    }

    /**
     * The number with its dialing code replaced by the given one.
     */
    public static String toInternational(String number, String dialingCode) {
        // removePrefixNoPlus2 turns a null number into "", so the result is then just dialingCode.
        // "4930123" with "33" gives "3330123" when "49" is a known code.
        return dialingCode + removePrefixNoPlus2(number);
    }

    /**
     * True when the number starts with any dialing code in countriesByDialingCode, tried 4 digits down to 0;
     * null gives false.
     */
    public static boolean hasCountryCode(String num) {
        if (num != null) {
            try {
                // Only the map keys are checked, so a national number whose first digits happen to
                // form a known code also returns true.
                for (int i = 4; i >= 0; i--) {
                    if (num.length() >= i && Data.countriesByDialingCode.containsKey(num.substring(0, i))) {
                        return true;
                    }
                }
            }
            catch (Exception e) {
                Logger.logWarning(logTag, "checkIfContainCC() Exception: " + e);
                return false;
            }
            return false;
        }
        else {
            return false;
        }
    }

    public static String stripNonDigits(String number) {
        // The regex keeps "+" along with digits. A null number throws NullPointerException.
        return number.replaceAll("[^\\d+]", "");
    }

    /**
     * Top-level keys are ISO codes, except the skipped metadata keys. Each country object needs
     * "MOB_PREF", "name" and "gsm", and may have "idd", "trunk" and "cc". A country that fails to
     * parse is logged and skipped, and the rest still load.
     */
    public static void loadCountryData(String json) {
        Logger.logInfo(logTag, "setCountryTelephony()");

        try {
            Map<String, Country> byCC = new HashMap<String, Country>();
            Map<String, Country> byName = new HashMap<String, Country>();

            // Replaced before parsing, so if the outer parse fails this list stays empty while
            // countriesByDialingCode and countriesByIso keep their previous maps.
            Data.countries = new ArrayList<Country>();

            JSONObject jo = new JSONObject(json);
            JSONArray jsonArray = jo.names();
            // A missing "version" throws before any country is read, so the outer catch leaves the
            // old maps in place.
            String version = jo.getString("version");
            Logger.logInfo(logTag, "setCountryTelephony version: " + version);
            Data.setCountryTelephonyVersion(version);
            // The raw JSON is passed to Data before the entries are parsed, so it is stored even
            // if some countries are later skipped.
            Data.setCountries(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    String iso2 = jsonArray.getString(i);

                    if (iso2.equals("settings_version") || iso2.equals("countryData_version") || iso2.equals("version") || iso2.equals("result") || iso2.equals("api")) {
                        continue;
                    }

                    // A key whose value is not a JSON object throws JSONException here, and the
                    // inner catch skips it.
                    jo.getJSONObject(iso2);
                    JSONObject country = jo.getJSONObject(iso2);

                    ArrayList<String> iddPrefixes = new ArrayList<String>();
                    if (country.has("idd")) {
                        // IDD prefixes are split on ", " but trunk prefixes only on ",", so the
                        // two fields expect different separators.
                        String[] idd = country.get("idd").toString().split(", ");
                        for (int j = 0; j < idd.length; j++) {
                            iddPrefixes.add(idd[j]);
                        }
                    }

                    ArrayList<String> trunkPrefixes = new ArrayList<String>();
                    if (country.has("trunk")) {
                        String[] trunk = country.get("trunk").toString().split(",");
                        for (int j = 0; j < trunk.length; j++) {
                            trunkPrefixes.add(trunk[j]);
                        }
                    }

                    // get throws when "MOB_PREF" is missing, which skips the whole country.
                    String mobileString = country.get("MOB_PREF").toString();
                    String[] mobilePrefix = mobileString.split(", ");
                    ArrayList<String> mobileArray = new ArrayList<String>();
                    for (int j = 0; j < mobilePrefix.length; j++) {
                        mobileArray.add(mobilePrefix[j]);
                    }

                    // Countries without "cc" are never added to countries, countriesByDialingCode
                    // or countriesByIso.
                    if (country.has("cc")) {
                        String dcStr = country.get("cc").toString(); // Dialing code
                        String[] dc = dcStr.split(",");

                        ArrayList<String> dCodes = new ArrayList<String>();
                        for (int d = 0; d < dc.length; d++) {
                            dCodes.add(dc[d]);
                            // Each listed dialing code gets its own Country whose code is that
                            // dialing code, so lookups by a longer code such as "1876" find it.
                            Country tC = new Country(iso2, mobileArray, country.getString("name"), country.getString("gsm"), dc[d], dCodes, iddPrefixes, trunkPrefixes);
                            byCC.put(dc[d], tC);
                        } // For All Dialing Codes

                        String countryCC = dc[0];

                        // Base-code rule: a first code starting with "1" or "7" collapses to that
                        // single digit, so "1876" becomes "1" and "77" becomes "7".
                        if (dc[0].startsWith("1")) {
                            countryCC = "1";
                        }

                        if (dc[0].startsWith("7")) {
                            countryCC = "7";
                        }

                        /**
                         * Add the main (base) country code ISO2 and Dialing Code
                         */
                        Country c = new Country(iso2, mobileArray, country.getString("name"), country.getString("gsm"), countryCC, dCodes, iddPrefixes, trunkPrefixes);
                        Data.countries.add(c);
                        // Later puts overwrite earlier ones. Countries sharing a base code such as
                        // "1" leave whichever was processed last under that key, and JSON key
                        // order decides which one that is.
                        byCC.put(countryCC, c);
                        byName.put(iso2, c);
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Both maps are assigned only after the loop ends, so readers see either the old maps
            // or the complete new ones. Data.countries, by contrast, is filled in place.
            Data.countriesByDialingCode = byCC;
            Data.countriesByIso = byName;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the same format as loadCountryData without touching Data; returns the countries
     * read so far, or an empty list if the JSON cannot be parsed.
     */
    public static ArrayList<Country> parseCountries(String json) {
        Logger.logInfo(logTag, "getTempCountryTelephony()");

        ArrayList<Country> retList = new ArrayList<Country>();

        try {
            JSONObject jo = new JSONObject(json);
            JSONArray jsonArray = jo.names();

            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    String iso2 = jsonArray.getString(i);
                    if (iso2.equals("settings_version") || iso2.equals("countryData_version") || iso2.equals("version") || iso2.equals("result") || iso2.equals("api")) {
                        continue;
                    }

                    jo.getJSONObject(iso2);
                    JSONObject country = jo.getJSONObject(iso2);

                    ArrayList<String> iddPrefixes = new ArrayList<String>();
                    if (country.has("idd")) {
                        String[] idd = country.get("idd").toString().split(", ");
                        for (int j = 0; j < idd.length; j++) {
                            iddPrefixes.add(idd[j]);
                        }
                    }

                    ArrayList<String> trunkPrefixes = new ArrayList<String>();
                    if (country.has("trunk")) {
                        String[] trunk = country.get("trunk").toString().split(",");
                        for (int j = 0; j < trunk.length; j++) {
                            trunkPrefixes.add(trunk[j]);
                        }
                    }

                    String mobileString = country.get("MOB_PREF").toString();
                    String[] mobilePrefix = mobileString.split(", ");
                    ArrayList<String> mobileArray = new ArrayList<String>();
                    for (int j = 0; j < mobilePrefix.length; j++) {
                        mobileArray.add(mobilePrefix[j]);
                    }

                    if (country.has("cc")) {
                        String dcStr = country.get("cc").toString(); // Dialing code
                        String[] dc = dcStr.split(",");

                        ArrayList<String> dCodes = new ArrayList<String>();

                        // Unlike loadCountryData, no per-code Country objects are made. Only one
                        // base entry per country is built.
                        for (int d = 0; d < dc.length; d++) {
                            dCodes.add(dc[d]);
                        }

                        // Same base-code rule as loadCountryData.
                        String countryCC = dc[0];
                        if (dc[0].startsWith("1")) {
                            countryCC = "1";
                        }

                        if (dc[0].startsWith("7")) {
                            countryCC = "7";
                        }

                        // Countries lacking "cc" are left out of the list, just as in
                        // loadCountryData.
                        Country c = new Country(iso2, mobileArray, country.getString("name"), country.getString("gsm"), countryCC, dCodes, iddPrefixes, trunkPrefixes);
                        retList.add(c);
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Any outer failure is only logged, so callers get the countries parsed up to that point.
        return retList;
    }
}
