/*
 * Reads and writes the SDK's settings in the app's default SharedPreferences, prefixing every key
 * so they stay apart from the app's own. initWithContext must run first; until then getInstance
 * returns null. Every getter and setter holds one static lock, and each setter writes through the
 * single shared editor and saves right away. PreferencesKeys lists the key names that callers pass
 * in, without the prefix. The temp-file helpers create files in the external cache directory.
 */
package net.obvovan.clear2voip.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

public class StorageAndPrefsWrapper {

	/**
	 * These are the names given to the get and put methods. Each is stored under "sdk_" plus the
	 * name, so USE_OPUS is stored as "sdk_use_opus".
	 */
	public static class PreferencesKeys {

		public static final String WAS_PREFERENCE_SET = "was_preference_set";

		public static final String MEDIA_ALERT_TONE = "media_alert_tone";

		public static final String MEDIA_BEGIN_HOLD_TONE = "media_begin_hold_tone";

		public static final String MEDIA_BUSY_TONE = "media_busy_tone";

		public static final String MEDIA_END_CALL_TONE = "media_end_call_tone";

		public static final String MEDIA_END_HOLD_TONE = "media_end_hold_tone";

		public static final String MEDIA_HOLD_TONE = "media_hold_tone";

		public static final String MEDIA_RINGING_TONE = "media_ringing_tone";

        public static final String AUTO_RESTART = "auto_restart";

        public static final String ACCOUNT_PASSWORD = "account_password";

        public static final String ACCOUNT_SERVER = "account_server";

        public static final String ACCOUNT_TRANSPORT = "account_transport";

        public static final String ACCOUNT_TRANSPORT_PORT = "account_transport_port";

        public static final String ACCOUNT_USERNAME = "account_username";

        public static final String ACCOUNT_DISPLAYNAME = "account_displayname";

        public static final String ACCOUNT_USE_DNS_SRV = "account_use_dns_srv";
        
        public static final String USE_REGISTRATION = "use_registration";
        
        public static final String USE_G711 = "use_g711";
        
        public static final String USE_ILBC = "use_ilbc";
        
        public static final String USE_G722 = "use_g722";
        
        public static final String USE_OPUS = "use_opus";
        
        public static final String SENSIYA_WATCH_TYPE = "seniya_watch_type";
        
        public static final String USER_AGENT = "user_agent";

        public static final String ENABLE_ICE = "enable_ice";

        public static final String MAX_RATE = "max_rate";

        public static final String MIN_RATE = "min_rate";

        public static final String ACCOUNT_TRANSPORT_1 = "account_transport_1";

        public static final String ACCOUNT_TRANSPORT_1_PORT = "account_transport_1_port";
	}

	/**
	 * The lock is static, so it is also shared with any instance created again after destroy and
	 * initWithContext.
	 */
	private static final ReentrantLock mPrefsLock = new ReentrantLock();

	// The SDK keeps its settings apart from the app's own strings of the same names (use_opus, ...).
	private static final String keyPrefix = "sdk_";

	private static StorageAndPrefsWrapper mInstance = null;

	public final static StorageAndPrefsWrapper getInstance() {
		return mInstance;
	}

	/**
	 * Synchronized so that two threads cannot both create an instance. Later calls keep the first
	 * context and ignore their own.
	 */
	public synchronized static void initWithContext(Context ctx) {

		if (mInstance == null) {
			mInstance = new StorageAndPrefsWrapper(ctx);
		}
	}

	private Context mContext = null;

	private SharedPreferences mSharedPrefs = null;

	/**
	 * Created once in the constructor and reused for every write, so edits from all setters
	 * accumulate in this one editor.
	 */
	private SharedPreferences.Editor mEditor = null;

	@SuppressLint("CommitPrefEdits")
	private StorageAndPrefsWrapper(Context ctx) {
		mContext = ctx;

		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		mEditor = mSharedPrefs.edit();

		Log.d("StorageAndPrefsWrapper", "StorageAndPrefsWrapper Created");
	}

	/**
	 * apply() updates memory at once and writes to disk in the background. commit() writes
	 * synchronously and is the path taken on API level 10 and below.
	 */
	@SuppressLint("NewApi")
	private void saveChanges() {
		if (Build.VERSION.SDK_INT > 10) {
			mEditor.apply();
		} else {
			mEditor.commit();
		}
	}

	/**
	 * Commits any pending edits synchronously before dropping its references. Afterwards
	 * getInstance returns null, and this object must not be used again because its fields are
	 * null.
	 */
	public void destroy() {
		mContext = null;

		mSharedPrefs = null;
		mEditor.commit();
		mEditor = null;

		mInstance = null;
	}


	/**
	 * Returns false when the key is missing, and also when it holds a non-boolean value, which
	 * makes SharedPreferences throw ClassCastException.
	 */
	public boolean getBoolean(final String key) {

		boolean ret = false;

		mPrefsLock.lock();

		try {
			ret = mSharedPrefs.getBoolean(keyPrefix + key, false);
		} catch (ClassCastException e) {
			e.printStackTrace();
		} finally {
			mPrefsLock.unlock();
		}

		return ret;
	}

	public boolean getBoolean(final String key, final boolean defaultVal) {
		boolean ret = defaultVal;

		mPrefsLock.lock();

		try {
			ret = mSharedPrefs.getBoolean(keyPrefix + key, defaultVal);
		} catch (ClassCastException e) {
			e.printStackTrace();
		} finally {
			mPrefsLock.unlock();
		}

		return ret;
	}

	/**
	 * -1 serves as both the missing and the wrong-type result, so a stored -1 cannot be told apart
	 * from no value.
	 */
	public int getInt(final String key) {

		int ret = -1;

		mPrefsLock.lock();

		try {
			ret = mSharedPrefs.getInt(keyPrefix + key, -1);
		} catch (ClassCastException e) {
			e.printStackTrace();
		} finally {
			mPrefsLock.unlock();
		}

		return ret;
	}

	/**
	 * Returns "" when the key is missing or holds a non-string value.
	 */
	public String getString(final String key) {
		String ret = "";

		mPrefsLock.lock();

		try {
			ret = mSharedPrefs.getString(keyPrefix + key, "");
		} catch (ClassCastException e) {
			e.printStackTrace();
		} finally {
			mPrefsLock.unlock();
		}

		return ret;
	}

	public String getString(final String key, final String defaultVal) {
		String ret = defaultVal;

		mPrefsLock.lock();

		try {
			ret = mSharedPrefs.getString(keyPrefix + key, defaultVal);
		} catch (ClassCastException e) {
			e.printStackTrace();
		} finally {
			mPrefsLock.unlock();
		}

		return ret;
	}

	/**
	 * The name prefix is a random UUID, and a null suffix gives File.createTempFile's default
	 * ".tmp". If the external cache directory is null, the default temp directory is used instead.
	 * Returns null on IOException.
	 */
	public File getTempFile() {
		File ret = null;

		try {
			ret = File.createTempFile(UUID.randomUUID().toString(), null,
					mContext.getExternalCacheDir());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public File getTempFileBasedOnURL(final String url) {

		File ret = null;

		try {
			// The URL's last path segment becomes the name prefix. File.createTempFile requires at
			// least three characters there. An IOException, or a missing or too-short segment, is
			// swallowed, leaving null.
			ret = File.createTempFile(Uri.parse(url).getLastPathSegment(),
					null, mContext.getExternalCacheDir());
		} catch (IOException | IllegalArgumentException | NullPointerException e) {
		}

		return ret;
	}


	/**
	 * Each setter saves at once, so several writes are never batched into one save.
	 */
	public void putBoolean(final String key, final boolean value) {
		mPrefsLock.lock();

		try {
			mEditor.putBoolean(keyPrefix + key, value);
			saveChanges();
		} finally {
			mPrefsLock.unlock();
		}
	}

	public void putInt(final String key, final int value) {
		mPrefsLock.lock();

		try {
			mEditor.putInt(keyPrefix + key, value);
			saveChanges();
		} finally {
			mPrefsLock.unlock();
		}
	}

	public void putString(final String key, final String value) {
		mPrefsLock.lock();

		try {
			mEditor.putString(keyPrefix + key, value);
			saveChanges();
		} finally {
			mPrefsLock.unlock();
		}
	}

	public void removeKey(final String key) {
		mPrefsLock.lock();

		try {
			mEditor.remove(keyPrefix + key);
			saveChanges();
		} finally {
			mPrefsLock.unlock();
		}
	}

	/**
	 * Editor.clear() empties the whole default preferences file, including keys without the "sdk_"
	 * prefix, not only the SDK's own.
	 */
	public void resetToDefaults() {
		mPrefsLock.lock();

		try {
			mEditor.clear();
			saveChanges();
		} finally {
			mPrefsLock.unlock();
		}
	}
}
