/*
 * Serves as the Android Application class. On process start it sets the shared instance and
 * context, starts the Facebook SDK, builds the XMPP client from ConnectionPrefs, sets up VoIP from
 * the default preferences and schedules two repeating alarms. It also holds process-wide mutable
 * statics (lists, maps, flags, threads, URIs) that other classes read and write directly. Static
 * getters and setters wrap the private "preference" file. Every preference accessor goes through
 * appContext, so none may run before onCreate assigns it; each setter writes synchronously with
 * commit, and each getter supplies its own default for a missing key.
 */
package data;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ui.observer.UiChangesObserver;
import app.xmpp.XmppClient;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import gcm.AlarmReceiver;
import net.obvovan.clear2voip.api.interfaces.IVoIPObserver;
import net.obvovan.clear2voip.utils.StorageAndPrefsWrapper;
import receivers.DisconnectAlarmReceiver;
import utils.Logger;
import voip.VoipClient;

public class Data extends MultiDexApplication {

    public static ContactInfo voipHelper;

    public static ChatRecord chat;

    /**
     * Set at the end of onCreate from VoipClient.getInstance, after configureVoip has already
     * pushed the settings into that same singleton.
     */
    VoipClient voipClient;

    /**
     * Built once in onCreate from the four ConnectionPrefs values; null before that.
     */
    public static XmppClient connectionConfig;

    public static IdentityPrefs connectionManager;

    public static DeviceInfo deviceInfo;

    public static SimPrefs simPrefs;

    public static SettingsPrefs settingsPrefs;

    public static ConnectionPrefs connectionPrefs;

    public static ConversionPrefs conversionPrefs;

    public static String currentNumber = "";

    public static String currentUser = "";

    public static IVoIPObserver.CallState callState = null;

    public static boolean isInCall = false;

    public static String connectionState = "none";

    /**
     * Not consulted by getBuildType, which reads the stored BuildType key instead; both happen to
     * default to 2.
     */
    public static int buildType = 2;

    /**
     * The only volatile flag here, so a write from one thread is seen by the others; the other
     * statics, including the HashMap and ArrayList collections, have no synchronization.
     */
    public static volatile boolean isSyncing = false;

    public static String pendingNumber = "";

    /**
     * Each collection from here down is created empty when the class loads; the fields are not
     * final, so any caller may also replace them.
     */
    public static List<PhoneRecord> subscriptions = new ArrayList();

    public static ArrayList<NumberRecord> identities = new ArrayList();

    public static Map<String, String> contactNames = new HashMap();

    public static Map<String, String> phoneNumbers = new HashMap();

    public static Map<String, String> contactIds = new HashMap();

    public static Map<String, String> avatarUrls = new HashMap();

    public static Map<String, Country> countriesByDialingCode = new HashMap();

    public static Map<String, Country> countriesByIso = new HashMap();

    public static List<ContactInfo> contacts = new ArrayList();

    public static ArrayList<PhoneNumber> callLogs = new ArrayList();

    public static ArrayList<HistoryRecord> recentCalls = new ArrayList();

    public static Map<String, String> displayNames = new HashMap();

    public static Map<String, String> placeholderContactIds = new HashMap();

    public static Map<String, String> statusTexts = new HashMap();

    public static ArrayList<Country> countries = new ArrayList();

    public static ArrayList<Country> offlineContacts = new ArrayList();

    public static ArrayList<City> cities = new ArrayList();

    public static boolean isRegistered = false;

    public static String callType = "private";

    public static List<ContactInfo> callParticipants = new ArrayList();

    public static List<ContactInfo> blockedContacts = new ArrayList();

    public static Map<String, String> selectedMessageIds = new HashMap();

    /**
     * Ids of messages already notified; nothing fills it in the first commit.
     */
    public static Map<String, String> notifiedMessageIds = new HashMap();

    /**
     * Set to false by CropActivity when a new contact picture is chosen.
     */
    public static boolean contactImageDeleted = false;

    /**
     * Cleared when the call websocket closes or fails.
     */
    public static boolean socketConnected = false;

    public static List<ChatMessage> accounts = new ArrayList();

    /**
     * All seven URI fields start null, and none is assigned in this class.
     */
    public static Uri notificationUri = null;

    public static Uri videoUri = null;

    public static Uri profileImageUri = null;

    public static Uri pickedImageUri = null;

    public static Uri newGroupImageUri = null;

    public static Uri contactImageUri = null;

    public static Uri imageUri = null;

    public static boolean soundEnabled = true;

    public static boolean closeCreateGroup = false;

    public static boolean ledEnabled = false;

    public static boolean isBackground = false;

    public static boolean isForeground = false;

    public static boolean isNetworkAvailable = false;

    public static boolean isWifiConnected = false;

    public static boolean isRoaming = false;

    public static int contactsUpdateCount = 0;

    public static boolean loggingIn = false;

    public static String lastError = "";

    public static int rating = 0;

    public static String sessionToken = "";

    public static String deviceId = "";

    /**
     * Plain static references; nothing in this class starts, stops or joins these threads.
     */
    public static Thread syncThread = null;

    public static Thread pingThread = null;

    public static Thread reconnectThread = null;

    public static Thread uploadThread = null;

    public static boolean isPaused = false;

    public static boolean activeCall = false;

    public static boolean isSyncDone = false;

    public static boolean isUploading = false;

    public static boolean isDirty = false;

    public static String receivedPin = "";

    public static String lastCountry = "";

    public static String dialedNumber = "";

    public static String callDisplayName = "";

    public static int logLevel = 2;

    public static String callerName = "";

    public static String userEmail = "";

    public static String userAvatar = "";

    public static int unreadCount = 0;

    public static String callIdentity = "";

    public static ChatMessage currentAccount = null;

    public static String openChatJid = "";

    public static String lastCaller = "";

    /**
     * The API server of the call being joined: sent with the call answer and stored on the group
     * chat as call_api_server.
     */
    public static String apiServer = "";

    /**
     * These agree with getCurrentCountryIso and getCurrentCountryCode, which return "IL" and "972"
     * when nothing is stored.
     */
    public static String defaultCountryName = "Israel";

    public static String defaultCountryIso = "IL";

    public static String defaultCountryCode = "972";

    public static UiChangesObserver uiChangesObserver;

    /**
     * Filled lazily by getTracker and then reused by every later call.
     */
    public static Tracker googleTracker;

    public static AppEventsLogger facebookLogger;

    public static MediaPlayer ringtonePlayer;

    /**
     * Assigned first in onCreate; getInstance returns null if called earlier.
     */
    public static Data instance;

    /**
     * The context every static preference accessor here and in ConversionPrefs reads through;
     * AppConfig also needs it while its class loads.
     */
    public static Context appContext;

    public static Activity currentActivity;

    /**
     * Created on first use by getRequestQueue and kept for the life of the application object.
     */
    private RequestQueue requestQueue;

    /**
     * Reads each VoIP setting from the default shared preferences with a fallback, writes it back
     * so a fresh install persists the fallback, then pushes every value into the VoipClient
     * singleton. On a first run min_rate is absent, so "8000" is stored and also sent as MIN_RATE.
     * Needs VoipClient.initialize to have run first, which onCreate ensures by calling it just
     * before.
     */
    private void configureVoip() {
        Logger.logInfo("Data", "setVoipSettings()");

        // The app's default preferences file, not the "preference" file the static accessors use.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        String enableIce = prefs.getString("enable_ice", "0");
        String useRegistration = prefs.getString("use_registration", "1");
        String useOpus = prefs.getString("use_opus", "1");
        String useIlbc = prefs.getString("use_ilbc", "0");
        String useG722 = prefs.getString("use_g722", "0");
        String useG711 = prefs.getString("use_g711", "0");
        String minRate = prefs.getString("min_rate", "8000");
        String maxRate = prefs.getString("max_rate", "24000");

        // Each line opens its own editor and applies asynchronously; user_agent is overwritten on
        // every start, while the others keep any value already stored.
        prefs.edit().putString("user_agent", "Talkline_Android").apply();
        prefs.edit().putString("enable_ice", enableIce).apply();
        prefs.edit().putString("use_registration", useRegistration).apply();
        prefs.edit().putString("use_opus", useOpus).apply();
        prefs.edit().putString("use_ilbc", useIlbc).apply();
        prefs.edit().putString("use_g722", useG722).apply();
        prefs.edit().putString("use_g711", useG711).apply();
        prefs.edit().putString("min_rate", minRate).apply();
        prefs.edit().putString("max_rate", maxRate).apply();

        // Values reach the library as the strings they were stored as; the rates are never parsed
        // here, so a non-numeric stored rate is passed on unchanged.
        VoipClient.getInstance().setConfig2(IVoIPObserver.ConfigurationKey.ENABLE_ICE, enableIce);
        VoipClient.getInstance().setConfig2(IVoIPObserver.ConfigurationKey.USE_REGISTRATION, useRegistration);
        VoipClient.getInstance().setConfig2(IVoIPObserver.ConfigurationKey.USER_AGENT, "Talkline_Android");
        VoipClient.getInstance().setConfig2(IVoIPObserver.ConfigurationKey.MIN_RATE, "" + minRate);
        VoipClient.getInstance().setConfig2(IVoIPObserver.ConfigurationKey.MAX_RATE, "" + maxRate);
        VoipClient.getInstance().setConfig2(IVoIPObserver.ConfigurationKey.USE_OPUS, useOpus);
        VoipClient.getInstance().setConfig2(IVoIPObserver.ConfigurationKey.USE_ILBC, useIlbc);
        VoipClient.getInstance().setConfig2(IVoIPObserver.ConfigurationKey.USE_G722, useG722);
        VoipClient.getInstance().setConfig2(IVoIPObserver.ConfigurationKey.USE_G711, useG711);
        // Fixed at "1" and, like the user agent, not read from preferences.
        VoipClient.getInstance().setConfig2(IVoIPObserver.ConfigurationKey.DISABLE_REGISTRATION_REFRESH, "1");
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE, so this and every accessor below share the file that
     * ConnectionPrefs and ConversionPrefs use. Returns "972" until a code is stored.
     */
    public static String getCurrentCountryCode() {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        return pref.getString("CurrentCountryCode", "972");
    }

    public static Data getInstance() {
        return instance;
    }

    /**
     * Stored as an int; getClientAction returns -1 while nothing has been stored.
     */
    public static void setClientAction(int clientAction) {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        Editor editor = pref.edit();
        editor.putInt("ClientAction", clientAction);
        editor.commit();
    }

    /**
     * One key per country code, for example "AskForGroups_972"; a null code yields the key
     * "AskForGroups_null".
     */
    public static void setAskForGroups(String countryCode, boolean askForGroups) {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        Editor editor = pref.edit();
        editor.putBoolean("AskForGroups_" + countryCode, askForGroups);
        editor.commit();
    }

    public static void setShowRecents(boolean showRecents) {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        Editor editor = pref.edit();
        editor.putBoolean("ShowRecents", showRecents);
        editor.commit();
    }

    /**
     * Defaults to true for any country code with no stored entry.
     */
    public static boolean isAskForGroups(String countryCode) {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        return pref.getBoolean("AskForGroups_" + countryCode, true);
    }

    /**
     * Falls back to the current country code, and that in turn to "972", so with neither stored
     * this returns "972". getCurrentCountryCode is called even when a base code is stored.
     */
    public static String getBaseCountryCode() {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        return pref.getString("BaseCountryCode", getCurrentCountryCode());
    }

    public static String getAppVersion() {
        // Returns "1.5.0" until setAppVersion stores a value.
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        return pref.getString("AppVersion", "1.5.0");
    }

    /**
     * Returns 2 until setBuildType stores a value; AppConfig calls this once, while its class
     * loads, to choose its URLs.
     */
    public static int getBuildType() {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        return pref.getInt("BuildType", 2);
    }

    /**
     * Written synchronously with commit; AppConfig's URLs are already fixed and only follow the
     * new value after a restart.
     */
    public static void setBuildType(int buildType) {
        Logger.logInfo("Data", "BuildType set to: " + buildType);
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        Editor editor = pref.edit();
        editor.putInt("BuildType", buildType);
        editor.commit();
    }

    public static void setCurrentSubscription(String currentSubscription) {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        Editor editor = pref.edit();
        editor.putString("CurrentSubscription", currentSubscription);
        editor.commit();
    }

    public static void setShowCreateNumberTooltip(boolean showCreateNumberTooltip) {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        Editor editor = pref.edit();
        editor.putBoolean("ShowCreateNumberTooltip", showCreateNumberTooltip);
        editor.commit();
    }

    public static UiChangesObserver getUiChangesObserver() {
        return uiChangesObserver;
    }

    /**
     * The stored string is returned as is; the default is an android.resource URI into the app
     * package.
     */
    public static String getNotificationSoundUri() {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        return pref.getString("NotificationSoundUri", "android.resource://com.quatelin/2131230726");
    }

    public static String getLastBackup() {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        return pref.getString("LastBackup", "");
    }

    public static int getUpdatesCounter() {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        return pref.getInt("UpdatesCounter", 0);
    }

    /**
     * Stored as an int; getUpdatesCounter returns 0 until then.
     */
    public static void setUpdatesCounter(int updatesCounter) {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        Editor editor = pref.edit();
        editor.putInt("UpdatesCounter", updatesCounter);
        editor.commit();
    }

    /**
     * Stored as a string; getCountryTelephonyVersion returns "0" until then.
     */
    public static void setCountryTelephonyVersion(String countryTelephonyVersion) {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        Editor editor = pref.edit();
        editor.putString("CountryTelephonyVersion", countryTelephonyVersion);
        editor.commit();

    }

    /**
     * isOneTimeContactsProfileImg defaults to true, so only storing false changes its answer.
     */
    public static void setOneTimeContactsProfileImg(boolean oneTimeContactsProfileImg) {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        Editor editor = pref.edit();
        editor.putBoolean("OneTimeContactsProfileImg", oneTimeContactsProfileImg);
        editor.commit();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static int getContactsChunk() {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        return pref.getInt("ContactsChunk", 0);
    }

    /**
     * getContactsChunk returns 0 until a value is stored.
     */
    public static void setContactsChunk(int contactsChunk) {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        Editor editor = pref.edit();
        editor.putInt("ContactsChunk", contactsChunk);
        editor.commit();
    }

    /**
     * getBuyPopupIdentity returns an empty string until a value is stored.
     */
    public static void setBuyPopupIdentity(String buyPopupIdentity) {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        Editor editor = pref.edit();
        editor.putString("BuyPopupIdentity", buyPopupIdentity);
        editor.commit();
    }

    /**
     * isFirstEnter returns true until false is stored here.
     */
    public static void setFirstEnter(boolean firstEnter) {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        Editor editor = pref.edit();
        editor.putBoolean("FirstEnter", firstEnter);
        editor.commit();
    }

    public static void setBottomTab(int bottomTab) {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        Editor editor = pref.edit();
        editor.putInt("BottomTab", bottomTab);
        editor.commit();
    }

    /**
     * Defaults to 1 rather than 0 when no tab has been stored.
     */
    public static int getBottomTab() {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        return pref.getInt("BottomTab", 1);
    }

    public static int getProfileLockTimeout() {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        return pref.getInt("ProfileLockTimeout", 0);
    }

    /**
     * Reads the counter, adds one and commits; with nothing stored, getDescriptionCounter returns
     * 1, so the first call stores 2.
     */
    public static void incrementDescriptionCounter() {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        Editor editor = pref.edit();
        editor.putInt("DescriptionCounter", getDescriptionCounter() + 1);
        editor.commit();
    }

    /**
     * getDirectBuyPopupSub returns an empty string until then; the Numbers and DaysLeft entries
     * behave the same way.
     */
    public static void setDirectBuyPopupSub(String directBuyPopupSub) {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        Editor editor = pref.edit();
        editor.putString("DirectBuyPopupSub", directBuyPopupSub);
        editor.commit();
    }

    public static void setShowTutorial(boolean showTutorial) {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        Editor editor = pref.edit();
        editor.putBoolean("ShowTutorial", showTutorial);
        editor.commit();
    }

    /**
     * Stored as an int; getProfileLockTimeout returns 0 while nothing is stored.
     */
    public static void setProfileLockTimeout(int profileLockTimeout) {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        Editor editor = pref.edit();
        editor.putInt("ProfileLockTimeout", profileLockTimeout);
        editor.commit();
    }

    public static void setDirectBuyPopupNumbers(String directBuyPopupNumbers) {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        Editor editor = pref.edit();
        editor.putString("DirectBuyPopupNumbers", directBuyPopupNumbers);
        editor.commit();
    }

    /**
     * isShowRoamingPopup returns true until false is stored here.
     */
    public static void setShowRoamingPopup(boolean showRoamingPopup) {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        Editor editor = pref.edit();
        editor.putBoolean("ShowRoamingPopup", showRoamingPopup);
        editor.commit();
    }

    /**
     * Defaults to false when nothing is stored.
     */
    public static boolean isShowRecents() {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        return pref.getBoolean("ShowRecents", false);
    }

    /**
     * Kept as a string, not a number, so nothing is parsed on store or load.
     */
    public static void setDirectBuyPopupDaysLeft(String directBuyPopupDaysLeft) {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        Editor editor = pref.edit();
        editor.putString("DirectBuyPopupDaysLeft", directBuyPopupDaysLeft);
        editor.commit();
    }

    /**
     * isShowRatePopup returns true until false is stored here.
     */
    public static void setShowRatePopup(boolean showRatePopup) {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        Editor editor = pref.edit();
        editor.putBoolean("ShowRatePopup", showRatePopup);
        editor.commit();
    }

    public static boolean isShowCreateNumberTooltip() {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        return pref.getBoolean("ShowCreateNumberTooltip", true);
    }

    /**
     * Returns -1 when no action has been stored; any stored int comes back as is.
     */
    public static int getClientAction() {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        return pref.getInt("ClientAction", -1);
    }

    /**
     * An empty id is ignored, so it never overwrites a stored one; a null id throws
     * NullPointerException from equals before anything is written.
     */
    public static void setRegId(String regId) {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        if (!regId.equals("")) {
            Editor editor = pref.edit();
            editor.putString("RegId", regId);
            editor.commit();
        }
    }

    public static void setShowBuyPopup(boolean showBuyPopup) {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        Editor editor = pref.edit();
        editor.putBoolean("ShowBuyPopup", showBuyPopup);
        editor.commit();
    }

    /**
     * Defaults to 1, the base that incrementDescriptionCounter adds to.
     */
    public static int getDescriptionCounter() {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        return pref.getInt("DescriptionCounter", 1);
    }

    /**
     * Stored as one string; getCountries returns an empty string until then, and nothing in this
     * class parses it.
     */
    public static void setCountries(String countries) {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        Editor editor = pref.edit();
        editor.putString("Countries", countries);
        editor.commit();

    }

    /**
     * isShowDirectBuyPopup returns false until true is stored here.
     */
    public static void setShowDirectBuyPopup(boolean showDirectBuyPopup) {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        Editor editor = pref.edit();
        editor.putBoolean("ShowDirectBuyPopup", showDirectBuyPopup);
        editor.commit();
    }

    /**
     * The key starts with a lower-case r, unlike most keys here; setReloadContactsInd uses the
     * same spelling, and any other casing would address a different entry. The default is the
     * string "0".
     */
    public static String getReloadContactsInd() {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        return pref.getString("reloadContactsInd", "0");
    }

    public static void setCurrentCountryName(String currentCountryName) {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        Editor editor = pref.edit();
        editor.putString("CurrentCountryName", currentCountryName);
        editor.commit();
    }

    /**
     * isAskForCountryTelephony defaults to true until false is stored here.
     */
    public static void setAskForCountryTelephony(boolean askForCountryTelephony) {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        Editor editor = pref.edit();
        editor.putBoolean("AskForCountryTelephony", askForCountryTelephony);
        editor.commit();
    }

    public static boolean isOneTimeContactsProfileImg() {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        return pref.getBoolean("OneTimeContactsProfileImg", true);
    }

    public static String getCountryTelephonyVersion() {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        return pref.getString("CountryTelephonyVersion", "0");
    }

    /**
     * The key ends in upper-case ISO, matching getCurrentCountryIso.
     */
    public static void setCurrentCountryIso(String currentCountryIso) {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        Editor editor = pref.edit();
        editor.putString("CurrentCountryISO", currentCountryIso);
        editor.commit();
    }

    /**
     * The key ends in DB; isContactsInDb reads the same key and defaults to false.
     */
    public static void setContactsInDb(boolean contactsInDb) {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        Editor editor = pref.edit();
        editor.putBoolean("ContactsInDB", contactsInDb);
        editor.commit();
    }

    /**
     * getBaseCountryCode falls back to this value while no base code is stored.
     */
    public static void setCurrentCountryCode(String currentCountryCode) {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        Editor editor = pref.edit();
        editor.putString("CurrentCountryCode", currentCountryCode);
        editor.commit();
    }

    public static boolean isFirstEnter() {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        return pref.getBoolean("FirstEnter", true);
    }

    /**
     * Once stored, getBaseCountryCode stops following CurrentCountryCode.
     */
    public static void setBaseCountryCode(String baseCountryCode) {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        Editor editor = pref.edit();
        editor.putString("BaseCountryCode", baseCountryCode);
        editor.commit();
    }

    public static boolean isShowTutorial() {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        return pref.getBoolean("ShowTutorial", true);
    }

    public static void setAppVersion(String appVersion) {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        Editor editor = pref.edit();
        editor.putString("AppVersion", appVersion);
        editor.commit();
    }

    public static boolean isShowRoamingPopup() {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        return pref.getBoolean("ShowRoamingPopup", true);
    }

    /**
     * Stores any string; getNotificationSoundUri returns it unchecked.
     */
    public static void setNotificationSoundUri(String notificationSoundUri) {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        Editor editor = pref.edit();
        editor.putString("NotificationSoundUri", notificationSoundUri);
        editor.commit();
    }

    public static boolean isShowRatePopup() {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        return pref.getBoolean("ShowRatePopup", true);
    }

    /**
     * Stored as given; getLastBackup returns an empty string until the first call.
     */
    public static void setLastBackup(String lastBackup) {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        Editor editor = pref.edit();
        editor.putString("LastBackup", lastBackup);
        editor.commit();
    }

    /**
     * Returns false until setShowBuyPopup stores true.
     */
    public static boolean isShowBuyPopup() {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        return pref.getBoolean("ShowBuyPopup", false);
    }

    /**
     * Uses the same lower-case key that getReloadContactsInd reads.
     */
    public static void setReloadContactsInd(String reloadContactsInd) {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        Editor editor = pref.edit();
        editor.putString("reloadContactsInd", reloadContactsInd);
        editor.commit();
    }

    public static boolean isShowDirectBuyPopup() {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        return pref.getBoolean("ShowDirectBuyPopup", false);
    }

    public static String getBuyPopupIdentity() {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        return pref.getString("BuyPopupIdentity", "");
    }

    public static String getDirectBuyPopupSub() {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        return pref.getString("DirectBuyPopupSub", "");
    }

    public static String getDirectBuyPopupNumbers() {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        return pref.getString("DirectBuyPopupNumbers", "");
    }

    public static String getDirectBuyPopupDaysLeft() {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        return pref.getString("DirectBuyPopupDaysLeft", "");
    }

    public static boolean isAskForCountryTelephony() {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        return pref.getBoolean("AskForCountryTelephony", true);
    }

    public static boolean isContactsInDb() {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        return pref.getBoolean("ContactsInDB", false);
    }


    /**
     * Empty until setRegId stores a non-empty id.
     */
    public static String getRegId() {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        return pref.getString("RegId", "");
    }

    public static String getCountries() {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        return pref.getString("Countries", "");
    }

    /**
     * Returns "IL" until setCurrentCountryIso stores a value.
     */
    public static String getCurrentCountryIso() {
        SharedPreferences pref = appContext.getSharedPreferences("preference", 0);
        return pref.getString("CurrentCountryISO", "IL");
    }

    /**
     * Every request gets the tag "Data", so all of them can be cancelled together with
     * RequestQueue.cancelAll("Data"); the queue is created on first use.
     */
    public <T> void addToRequestQueue(Request<T> request) {
        request.setTag("Data");
        getRequestQueue().add(request);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Loads the secondary dex files before onCreate runs, so classes in them can be resolved.
        MultiDex.install(this);
    }

    /**
     * Synchronized so that two threads calling at once create one tracker; the tracker is built
     * from the global_tracker XML resource.
     */
    public synchronized Tracker getTracker() {
        if (Data.googleTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Data.googleTracker = analytics.newTracker(com.quatelin.R.xml.global_tracker);
        }
        return Data.googleTracker;
    }

    public RequestQueue getRequestQueue() {
        if (this.requestQueue == null) {
            // Uses the application context so the queue is not tied to any activity.
            this.requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return this.requestQueue;
    }

    /**
     * Runs once per process before any activity, service or receiver is created, so the statics it
     * assigns are in place for them.
     */
    @Override
    public void onCreate() {
        Logger.logInfo("Data", "onCreate()");
        super.onCreate();
        // Must come before anything below. The ConnectionPrefs getters read through appContext. So
        // do the AppConfig timeouts, whose first use loads AppConfig and so calls
        // Data.getBuildType.
        Data.instance = this;
        Data.appContext = getApplicationContext();
        // The SDK is initialized before activateApp and newLogger use it.
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        Data.facebookLogger = AppEventsLogger.newLogger(this);
        // With nothing stored, this connects to port 5223 with the built-in host and service; the
        // port text goes through Integer.parseInt.
        Data.connectionConfig = new XmppClient(ConnectionPrefs.getConnHost(Data.appContext), ConnectionPrefs.getConnMucHost(Data.appContext), Integer.parseInt(ConnectionPrefs.getConnPort(Data.appContext)), ConnectionPrefs.getConnService(Data.appContext));
        // Created once here and returned by getUiChangesObserver.
        Data.uiChangesObserver = new UiChangesObserver();
        StorageAndPrefsWrapper.initWithContext(this.getApplicationContext());
        // Must run before configureVoip, which calls VoipClient.getInstance for every setting.
        VoipClient.initialize(getApplicationContext());
        configureVoip();
        this.voipClient = VoipClient.getInstance();
        // From each process start: the push keep-alive every 4 minutes, and the screen-off check
        // every 5 minutes, the time DisconnectAlarmReceiver keeps the chat after a message or call.
        AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP counts against wall-clock time and wakes the device, and the first broadcast
        // comes one interval after start, 240000 ms here and 300000 ms for the second alarm, not
        // immediately. Both PendingIntents use request code 0 but target different receivers, so
        // they are distinct and the second does not replace the first. Registering the same
        // PendingIntent again on a later start replaces the earlier alarm instead of adding
        // another.
        alarms.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AppConfig.shortTimeoutMs, AppConfig.shortTimeoutMs,
                PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE));
        alarms.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AppConfig.longTimeoutMs, AppConfig.longTimeoutMs,
                PendingIntent.getBroadcast(this, 0, new Intent(this, DisconnectAlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE));

    }
}
