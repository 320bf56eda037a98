/*
 * Holds app-wide settings: the API and websocket URLs, chosen from the stored build type when the
 * class is first loaded, and mutable statics for timeouts, durations, notification ids, image
 * limits and flags. The static block runs the two selectors after the field initializers. The
 * selectors read through Data.getBuildType, which needs Data.appContext already set by
 * Data.onCreate.
 */
package data;

/**
 * URLs are fixed once, on first class load; timeouts and limits below are mutable statics. The
 * system properties quatelin.apiBaseUrl and quatelin.websocketUrl, when set, replace the URLs of
 * the build type (to point the app at another server).
 */
public class AppConfig {

    public static final String apiBaseUrl;
    public static final String websocketUrl;

    public static boolean enableLogging = true;
    public static boolean enableAnalytics = true;

    public static int pingIntervalSeconds = 30;

    public static int shortTimeoutMs = 240000;
    public static int mediumTimeoutMs = 120000;
    public static int longTimeoutMs = 300000;
    /**
     * 24 * 60 * 60 * 1000 milliseconds; weekMs is seven times this, 604800000, which still fits
     * below Integer.MAX_VALUE.
     */
    public static int dayMs = 86400000;
    public static int weekMs = 604800000;
    /**
     * 365 days; 31536000000 does not fit in an int.
     */
    public static long yearMs = 31536000000L;

    public static int notificationIdBase = -1875767296;
    public static int notificationIdA = 128247;
    public static int notificationIdB = 128249;

    public static int maxImageSize = 1600;
    public static int jpegQuality = 90;

    public static String gcmSenderId = "YOUR_GCM_SENDER_ID";

    /**
     * Only build type 1 yields a distinct host; 0, 2 and any other value fall through to the same
     * default.
     */
    private static String selectApiUrl() {
        String url;
        switch (Data.getBuildType()) {
            case 0:
                url = "https://api01.talkline.example/";
                break;
            case 1:
                url = "https://api-stg.talkline.example/";
                break;
            case 2:
                url = "https://api01.talkline.example/";
                break;
            default:
                url = "https://api01.talkline.example/";
                break;
        }
        return System.getProperty("quatelin.apiBaseUrl", url);
    }

    private static String selectWebsocketUrl() {
        String url;
        switch (Data.getBuildType()) {
            case 0:
                url = "wss://ws01.talkline.example/";
                break;
            case 1:
                url = "wss://api-stg.talkline.example/";
                break;
            case 2:
                url = "wss://ws01.talkline.example/";
                break;
            default:
                url = "wss://ws01.talkline.example/";
                break;
        }
        return System.getProperty("quatelin.websocketUrl", url);
    }

    static  {
        // Computed once per process, so a later Data.setBuildType changes these URLs only after a
        // restart loads the class again.
        apiBaseUrl = selectApiUrl();
        websocketUrl = selectWebsocketUrl();
    }
}
