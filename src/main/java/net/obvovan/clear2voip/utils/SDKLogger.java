/*
 * Wraps android.util.Log with one global level threshold and a fixed tag prefix. Each logging
 * method writes only when the stored level is at or above its own constant. The level starts at
 * OFF, so nothing is logged until setLogLevel raises it.
 */
package net.obvovan.clear2voip.utils;

import android.util.Log;

public abstract class SDKLogger {

	public static final int LOG_LEVEL_OFF = 0;

	public static final int LOG_LEVEL_ERROR = 1;

	public static final int LOG_LEVEL_WARN = 2;

	public static final int LOG_LEVEL_DEBUG = 3;

	/**
	 * INFO ranks above DEBUG, so at level 3 d() logs but i() does not.
	 */
	public static final int LOG_LEVEL_INFO = 4;

	public static final int LOG_LEVEL_VERBOSE = 5;

	public static final int LOG_LEVEL_ALL = 6;

	private static int mLogLevel = LOG_LEVEL_OFF;

	public static void d(String tag, String msg) {

		if (mLogLevel >= LOG_LEVEL_DEBUG) {
			Log.d(prefixTag(tag), msg);
		}
	}

	public static void e(String tag, String msg) {
		if (mLogLevel >= LOG_LEVEL_ERROR) {
			Log.e(prefixTag(tag), msg);
		}
	}

	public static void i(String tag, String msg) {
		if (mLogLevel >= LOG_LEVEL_INFO) {
			Log.i(prefixTag(tag), msg);
		}
	}

	/**
	 * Keeps at most 19 characters of the tag, so the prefixed tag is at most 23 characters long; a
	 * null tag throws.
	 */
	private static String prefixTag(String tag) {
		if (tag.length() > 19) {
			return "C2V-" + tag.substring(0, 19);
		} else {
			return "C2V-" + tag;
		}
	}

	/**
	 * Values outside 0 to 6 are ignored, and the previous level stays in force.
	 */
	public static void setLogLevel(int logLevel) {

		if (logLevel <= LOG_LEVEL_ALL
				&& logLevel >= LOG_LEVEL_OFF) {
			mLogLevel = logLevel;
		}
	}

	public static void v(String tag, String msg) {

		if (mLogLevel >= LOG_LEVEL_VERBOSE) {
			Log.v(prefixTag(tag), msg);
		}
	}

	public static void w(String tag, String msg) {
		if (mLogLevel >= LOG_LEVEL_WARN) {
			Log.w(prefixTag(tag), msg);
		}
	}

}
