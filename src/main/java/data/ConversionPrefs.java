/*
 * Keeps a string of conversion data in the shared "preference" file, read and written through
 * Data.appContext, alongside a public static map that any caller can use.
 */
package data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class ConversionPrefs {

    public static Map<String, String> conversionValues = new HashMap<String, String>();

    public ConversionPrefs() {

    }

    public static String getConversionData() {
        SharedPreferences pref = Data.appContext.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Returns the empty string until setConversionData has stored a value; Data.appContext
        // must already be set.
        return pref.getString("ConversionData", "");
    }

    public static void setConversionData(String conversionData) {
        SharedPreferences pref = Data.appContext.getSharedPreferences("preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("ConversionData", conversionData);
        editor.commit();
    }
}
