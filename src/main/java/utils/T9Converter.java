package utils;

import android.content.Context;

import com.quatelin.R;

import java.util.HashMap;

/**
 * Class T9Converter is a class to get a number for a word like the T9 feature.
 * It provides a method to get the digits that need to be typed for a given word.
 */
public class T9Converter {
	protected static T9Converter instance = null;
	private static HashMap<String, String> letterToDigit;
	private static boolean initialized = false;	// initialized values
	
	/**
	 * Create a number for a given word.
	 * Characters without a T9 value are encoded as "0".
	 * @param context The Android context
	 * @param s The word.
	 * @return The number.
	 */
	public static String encodeT9(Context context, String s) {
		// Values are loaded on first use and cached in static fields for later calls.
		if(!initialized) {
			loadT9Values(context);
		}
		String encoded = "";
		for(int i=0; i<s.length(); i++) {
			String c = s.substring(i, (i+1));
			// Digits pass through unchanged; lookup is per single character and case-sensitive.
			if(Character.isDigit(c.charAt(0))) {
				encoded += c;
			} else if(letterToDigit.containsKey(c)) {
				encoded += letterToDigit.get(c);
			} else {
				encoded += "0";
			}
		}
		return encoded;
	}
	
	/**
	 * Load the HashMap containing the T9 value for each letter. 
	 * @param context The application context.
	 */
	public static void loadT9Values(Context context) {
		letterToDigit = new HashMap<String, String>();
		// The resource holds "digit=letters" entries separated by ";", and each entry needs an
		// "="; a letter listed twice maps to the later digit.
		String[] digits = context.getString(R.string.T9values).split(";");
		for(String digit:digits) {
			String[] vals = digit.split("=");
			for(int j=0; j<vals[1].length(); j++) {
				String c = vals[1].substring(j, (j+1));
				letterToDigit.put(c, vals[0]);
			}
		}
		initialized = true;
	}
}
