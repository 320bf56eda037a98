package data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import utils.Logger;

/**
 * What Utils2.setSimData reads from the SIM, in the shared "preference" file, and the refresh of
 * the identities and settings after a number is bought or dropped. The home country is the
 * network country stored at the first SIM read. Like the other static helpers, this needs
 * Data.appContext.
 */
public class SimPrefs {

    private static SharedPreferences prefs() {
        return Data.appContext.getSharedPreferences("preference", Context.MODE_PRIVATE);
    }

    private static void put(String key, String value) {
        SharedPreferences.Editor editor = prefs().edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String getNetworkOperator() {
        return prefs().getString("NetworkOperator", "");
    }

    public static void setNetworkOperator(String networkOperator) {
        put("NetworkOperator", networkOperator);
    }

    public static void setSimOperator(String simOperator) {
        put("SimOperator", simOperator);
    }

    public static String getNetworkCountryIso() {
        return prefs().getString("NetworkCountryIso", "");
    }

    public static void setNetworkCountryIso(String networkCountryIso) {
        put("NetworkCountryIso", networkCountryIso);
    }

    public static void setDeviceId(String deviceId) {
        put("DeviceId", deviceId);
    }

    public static void setNetworkOperatorName(String networkOperatorName) {
        put("NetworkOperatorName", networkOperatorName);
    }

    public static void setSimSerialNumber(String simSerialNumber) {
        put("SimSerialNumber", simSerialNumber);
    }

    public static String getBaseNetworkCountryIso() {
        return prefs().getString("HomeCountryIso", "");
    }

    public static void setHomeCountryIso(String homeCountryIso) {
        put("HomeCountryIso", homeCountryIso);
    }

    public static int getIsoInitCount() {
        return prefs().getInt("IsoInitCount", 0);
    }

    public static void setIsoInitCount(int isoInitCount) {
        SharedPreferences.Editor editor = prefs().edit();
        editor.putInt("IsoInitCount", isoInitCount);
        editor.commit();
    }

    /**
     * Reloads the in-memory identities (Data.identities) from the identities table, which the
     * purchase screens have just written. Row 0 is the user's own number (the profile list and the
     * identity adapter treat it as such), so the user can switch back to it.
     */
    public static void syncIdentities() {
        ChatDatabase.getInstance(Data.appContext).openDatabase();
        Data.identities = ChatDatabase.getInstance(Data.appContext).getIdentities2();
        ChatDatabase.getInstance(Data.appContext).closeDatabase();
        Data.identities.add(0, new NumberRecord(IdentityPrefs.getPhone(), "", 0, IdentityPrefs.getProfileUri(), "",
                IdentityPrefs.getName(), "", "", "", "", "", "false", "", "", ""));
    }

    /**
     * Fetches the server's settings and stores the upload size limit, as SplashActivity does.
     * Blocking: the callers run it on their own thread.
     */
    public static void syncSettings() {
        try {
            URL url = new URL(AppConfig.apiBaseUrl + "Settings?user=" + IdentityPrefs.getPhone() + "&token="
                    + IdentityPrefs.getPassword() + "&os=android");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            StringBuilder response = new StringBuilder();
            try {
                connection.setConnectTimeout(AppConfig.mediumTimeoutMs);
                connection.setReadTimeout(AppConfig.mediumTimeoutMs);
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                } finally {
                    reader.close();
                }
            } finally {
                connection.disconnect();
            }
            JSONObject jsonResponse = new JSONObject(response.toString());
            if (jsonResponse.getString("result").equals("OK")) {
                JSONObject settings = new JSONObject(jsonResponse.getString("settings_parameters"));
                if (settings.has("file_upload_max_size_bytes")) {
                    SettingsPrefs.setMaxFileSize(Data.appContext, Long.parseLong(settings.getString("file_upload_max_size_bytes")));
                }
            }
        } catch (Exception e) {
            Logger.logWarning("SimPrefs", "syncSettings() Exception: " + e);
        }
    }
}
