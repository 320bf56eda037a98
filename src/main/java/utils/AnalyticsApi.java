package utils;

import java.net.HttpURLConnection;
import java.net.URL;

import data.AppConfig;
import data.IdentityPrefs;

/**
 * The app's own usage events: a GET to the API's Analytics request with the event name and the
 * caller's "&param1=..." parameters, sent on a thread of its own. Nothing is sent while
 * AppConfig.enableAnalytics is false.
 */
public class AnalyticsApi {

    public static void sendAnalytics(final String event, final String params) {
        if (!AppConfig.enableAnalytics) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(AppConfig.apiBaseUrl + "Analytics?user=" + IdentityPrefs.getPhone() + "&token="
                            + IdentityPrefs.getPassword() + "&os=android&event=" + event + params);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(AppConfig.mediumTimeoutMs);
                    connection.setReadTimeout(AppConfig.mediumTimeoutMs);
                    Logger.logInfo("AnalyticsApi", event + " response: " + connection.getResponseCode());
                    connection.disconnect();
                } catch (Exception e) {
                    Logger.logWarning("AnalyticsApi", "sendAnalytics() Exception: " + e);
                }
            }
        }).start();
    }
}
