package data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's credentials and current identity, in the shared "preference" file. "Phone" is the
 * registered number (the API user) and "Password" the token the Register request returned; both
 * are read directly by GcmKeepAlive. The identity is the number the app currently acts as and
 * defaults to the registered one. Like the other static helpers, this needs Data.appContext.
 */
public class IdentityPrefs {

    private static SharedPreferences prefs() {
        return Data.appContext.getSharedPreferences("preference", Context.MODE_PRIVATE);
    }

    private static void put(String key, String value) {
        SharedPreferences.Editor editor = prefs().edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * "0" until registration stores the number.
     */
    public static String getPhone() {
        return prefs().getString("Phone", "0");
    }

    public static void setPhone(String phone) {
        put("Phone", phone);
    }

    public static String getPassword() {
        return prefs().getString("Password", "");
    }

    public static void setPassword(String password) {
        put("Password", password);
    }

    public static String getEmail() {
        return prefs().getString("Email", "");
    }

    public static String getName() {
        return prefs().getString("Name", "");
    }

    public static void setName(String name) {
        put("Name", name);
    }

    public static String getProfileUri() {
        return prefs().getString("ProfileUri", "");
    }

    public static void setProfileUri(String profileUri) {
        put("ProfileUri", profileUri);
    }

    public static String getIdentity() {
        return prefs().getString("Identity", getPhone());
    }

    public static void setIdentity(String identity) {
        put("Identity", identity);
    }

    public static String getIdentityName() {
        return prefs().getString("IdentityName", "");
    }

    public static void setIdentityName(String identityName) {
        put("IdentityName", identityName);
    }

    public static String getIdentityUri() {
        return prefs().getString("IdentityUri", "");
    }

    public static void setIdentityUri(String identityUri) {
        put("IdentityUri", identityUri);
    }

    /**
     * The four-digit lock password of the identities; "" means none is set.
     */
    public static String getUserPassword() {
        return prefs().getString("UserPassword", "");
    }

    public static void setUserPassword(String userPassword) {
        put("UserPassword", userPassword);
    }

    public static String getUserPasswordReminder() {
        return prefs().getString("UserPasswordReminder", "");
    }

    public static void setUserPasswordReminder(String reminder) {
        put("UserPasswordReminder", reminder);
    }

    public static String getUserPasswordReminderAnswer() {
        return prefs().getString("UserPasswordReminderAnswer", "");
    }

    public static void setUserPasswordReminderAnswer(String answer) {
        put("UserPasswordReminderAnswer", answer);
    }
}
