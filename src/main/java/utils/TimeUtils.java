/*
 * Formats millisecond timestamps as display strings, parses a compact UTC string into epoch
 * seconds, and tests timestamps against windows around the current moment. All formatting and
 * "today"/"yesterday" checks use the device's default time zone, read through Calendar.getInstance
 * and SimpleDateFormat, except the parser, which is pinned to UTC. The "today" and "yesterday"
 * labels come from string resources reached through the static Data.currentActivity. Most methods
 * swallow exceptions and fall back to a fixed result: an empty string, or true for the boolean
 * checks.
 */
package utils;

import com.quatelin.R;

import data.Data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtils {

	/**
	 * Formats as 24-hour "HH:mm". If formatting throws, the empty string set first is returned.
	 */
	public static String formatHourMinute(long value) {
		String timeString = "";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			timeString = sdf.format(new Date(value));
		} catch (Exception e) {
		}
		return timeString;
	}
	
	/**
	 * Picks one of three outputs. A moment on yesterday's calendar date gives the "yesterday"
	 * resource. A moment earlier than exactly 24 hours ago on any other date gives "yyyy/MM/dd".
	 * Everything else, including today and future moments, gives "HH:mm".
	 */
	public static String formatRelativeDate(long value) {
		String timeString = "";
		try {
			
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			Date curTime = new Date(value);
			
			// Holds now minus one day with the current clock time kept. It serves both as
			// yesterday's date and as the instant cutoff for the older-date branch.
			Calendar yesterdayCalendar = Calendar.getInstance();
			yesterdayCalendar.add(Calendar.DAY_OF_YEAR, -1);
			
			Calendar curTimeCalendar = Calendar.getInstance();
			curTimeCalendar.setTime(curTime);
			
			// Year and day-of-year are both compared, so 31 December still matches as yesterday
			// when today is 1 January.
			if(yesterdayCalendar.get(Calendar.YEAR) == curTimeCalendar.get(Calendar.YEAR)
					&& yesterdayCalendar.get(Calendar.DAY_OF_YEAR) == curTimeCalendar.get(Calendar.DAY_OF_YEAR)){
				// if date is yesterday
				timeString = Data.currentActivity.getResources().getString(R.string.yesterday);
			}
			else if(curTimeCalendar.before(yesterdayCalendar)){
				// if date is not today nor yesterday
				sdf = new SimpleDateFormat("yyyy/MM/dd");
				// Reached only when the day test failed. A moment 30 hours ago that falls on the
				// day before yesterday lands here.
				timeString = sdf.format(curTime);
			}
			else{
				// if date is today
				timeString = sdf.format(curTime);
			}
			
		} catch (Exception e) {
		}
		return timeString;
	}// END - formatRelativeDate

	/**
	 * Follows the same three-way choice as formatRelativeDate. The only difference is that older
	 * moments keep their time, as "yyyy/MM/dd HH:mm".
	 */
	public static String formatRelativeDateTime(long value) {
		String timeString = "";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			Date curTime = new Date(value);
			
			Calendar yesterdayCalendar = Calendar.getInstance();
			yesterdayCalendar.add(Calendar.DAY_OF_YEAR, -1);
			
			Calendar curTimeCalendar = Calendar.getInstance();
			curTimeCalendar.setTime(curTime);
			
			if(yesterdayCalendar.get(Calendar.YEAR) == curTimeCalendar.get(Calendar.YEAR)
					&& yesterdayCalendar.get(Calendar.DAY_OF_YEAR) == curTimeCalendar.get(Calendar.DAY_OF_YEAR)){
				// if date is yesterday
				timeString = Data.currentActivity.getResources().getString(R.string.yesterday);
			}
			else if(curTimeCalendar.before(yesterdayCalendar)){
				// if date is not today nor yesterday
				sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
				timeString = sdf.format(curTime);
			}
			else{
				// if date is today
				timeString = sdf.format(curTime);
			}
			
		} catch (Exception e) {
		}
		return timeString;
	}
	
	/**
	 * Reads "yyyyMMdd'T'HH:mm:ss" as UTC and returns whole epoch seconds as a decimal string. For
	 * example, "19700101T00:01:40" gives "100".
	 */
	public static String parseUtcToEpochSeconds(String utcValue) {
		// The input must be non-null, because calling equals on null throws. An empty string skips
		// parsing.
		if (!utcValue.equals("")) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyyMMdd'T'HH:mm:ss");
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				Date date = dateFormat.parse(utcValue);
				// Integer division drops the milliseconds. Since the pattern has no fraction, this
				// division only removes zeros.
				return date.getTime() / 1000 + "";
			} catch (ParseException e) {
				e.printStackTrace();
				Logger.logException("TimeUtils", e);
			}
		}
		// Returned for empty input and after a logged parse failure.
		return "";
	}

	/**
	 * Uses a 12-hour clock followed by the AM/PM marker, whose text follows the default locale.
	 */
	public static String formatHourMinuteAmPm(long value) {
		String timeString = "";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
			timeString = sdf.format(new Date(value));
		} catch (Exception e) {
		}
		return timeString;
	}

	/**
	 * Takes a millisecond timestamp as a string. It is true only when that moment lies strictly
	 * after now minus 1 minute and strictly before now plus 5 minutes. A string that fails to
	 * parse, including null, also yields true.
	 */
	public static boolean isWithinNotificationWindow(String timeString) {
		boolean isWithinWindow = true;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			// get now - 1 minute
			Calendar startCal = Calendar.getInstance();
			startCal.add(Calendar.MINUTE, -1);
			// get now + 5 minutes
			Calendar endCal = Calendar.getInstance();
			endCal.add(Calendar.MINUTE, +5);
			// get push time
			Calendar pushTime = Calendar.getInstance();
			pushTime.setTimeInMillis(Long.parseLong(timeString));

			Logger.logInfo("notification-timeout",
					"now: " + sdf.format(startCal.getTime()));
			Logger.logInfo("notification-timeout",
					"now (+5): " + sdf.format(endCal.getTime()));
			Logger.logInfo("notification-timeout",
					"push: " + sdf.format(pushTime.getTime()));

			// check that push time is within window
			if (!pushTime.after(startCal) || !pushTime.before(endCal)) {
				isWithinWindow = false;
			}
		} catch (Exception e) {
			isWithinWindow = true;
		}
		return isWithinWindow;
	}

	/**
	 * Formats as "yyyy/MM/dd HH:mm". The result is empty only if formatting throws.
	 */
	public static String formatDateTime(long value) {
		String timeString = "";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			Date curTime = new Date(value);
			
			sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			timeString = sdf.format(curTime);
				
		} catch (Exception e) {
		}
		return timeString;
	}

	/**
	 * Takes a millisecond start time as a string. It is true when that time is more than one hour
	 * before now, or when parsing fails and the initial true is kept.
	 */
	public static boolean isCallStatusExpired(String startTime) {
		boolean isExpired = true;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			// get now - 1 hours
			Calendar nowTime = Calendar.getInstance();
			// Adding -1 to HOUR moves the calendar back exactly one hour, including across a day
			// change.
			nowTime.add(Calendar.HOUR, -1);
			// get call status start time
			Calendar callTime = Calendar.getInstance();
			callTime.setTimeInMillis(Long.parseLong(startTime));

			Logger.logInfo("chkCallTimeout",
					"now(-1 hour): " + sdf.format(nowTime.getTime()));
			Logger.logInfo("chkCallTimeout",
					"call status time: " + sdf.format(callTime.getTime()));

			// isExpired = true if call time is before nowTime
			isExpired = callTime.before(nowTime);

		} catch (Exception e) {
		}
		return isExpired;
	}

	/**
	 * Takes an expiry in epoch seconds as a string. It is false only once now is strictly after
	 * the expiry, so an unparsable value counts as active.
	 */
	public static boolean isLockActive(String value) {
		boolean lockActive = true;
		Logger.logInfo("TimeUtils", "chkLockTimeout()");
		try {
			Calendar currentTimeCalendar = Calendar.getInstance();
			Calendar expiryTimeCalendar = Calendar.getInstance();
			// Converts seconds to milliseconds, so "100" becomes 100000 ms. A long overflows only
			// for values far beyond any real date.
			long expiryTimeMillis = Long.parseLong(value) * 1000;
			expiryTimeCalendar.setTimeInMillis(expiryTimeMillis);

			// If now equals the expiry to the millisecond, the lock is still active.
			if (currentTimeCalendar.after(expiryTimeCalendar)) {
				lockActive = false;
			}
		} catch (Exception e) {
		}
		return lockActive;
	}

	/**
	 * Builds a day heading padded with two spaces on each side. It shows "today", "yesterday" or a
	 * short date with day name, month, day and two-digit year after an apostrophe.
	 */
	public static String formatDayLabel(long value) {
		String timeString = "";
		try {
			Calendar todayCalendar = Calendar.getInstance();
			Calendar yesterdayCalendar = Calendar.getInstance();
			yesterdayCalendar.add(Calendar.DAY_OF_YEAR, -1);
			
			SimpleDateFormat sdf = null;
			Date curTime = new Date(value);
			Calendar curTimeCalendar = Calendar.getInstance();
			curTimeCalendar.setTime(curTime);
			
			// Today is tested before yesterday. Both tests compare year and day-of-year, so year
			// boundaries are handled.
			if(curTimeCalendar.get(Calendar.YEAR) == todayCalendar.get(Calendar.YEAR)
					&& curTimeCalendar.get(Calendar.DAY_OF_YEAR) == todayCalendar.get(Calendar.DAY_OF_YEAR)){
				// if date is today
				timeString = "  "+Data.currentActivity.getResources().getString(R.string.today)+"  ";
			}
			else if(curTimeCalendar.get(Calendar.YEAR) == yesterdayCalendar.get(Calendar.YEAR)
					&& curTimeCalendar.get(Calendar.DAY_OF_YEAR) == yesterdayCalendar.get(Calendar.DAY_OF_YEAR)){
				// if date is yesterday
				timeString = "  "+Data.currentActivity.getResources().getString(R.string.yesterday)+"  ";
			}
			else{
				// other
				sdf = new SimpleDateFormat("EEE, MMM d, ''yy");
				// The doubled quote in the pattern prints a literal apostrophe.
				timeString = "  " + sdf.format(curTime)+"  ";	
			}
			
		} catch (Exception e) {
		}
		return timeString;
	}
	
	/**
	 * Labels a range by its end moment only, with the same rules and padding as formatDayLabel.
	 */
	public static String formatRangeDayLabel(long start, long end) {
		String timeString = "";
		try {
			Calendar todayCalendar = Calendar.getInstance();
			Calendar yesterdayCalendar = Calendar.getInstance();
			yesterdayCalendar.add(Calendar.DAY_OF_YEAR, -1);
			
			SimpleDateFormat sdf = null;
			Date startTime = new Date(start);
			Date endTime = new Date(end);
			
			Calendar startTimeCalendar = Calendar.getInstance();
			startTimeCalendar.setTime(startTime);
			
			Calendar endTimeCalendar = Calendar.getInstance();
			endTimeCalendar.setTime(endTime);
			
			// When start equals or follows end, the result is the empty string.
			if(startTimeCalendar.before(endTimeCalendar)){
				if(endTimeCalendar.get(Calendar.YEAR) == todayCalendar.get(Calendar.YEAR)
						&& endTimeCalendar.get(Calendar.DAY_OF_YEAR) == todayCalendar.get(Calendar.DAY_OF_YEAR)){
					// if date is today
					timeString = "  "+Data.currentActivity.getResources().getString(R.string.today)+"  ";
				}
				else if(endTimeCalendar.get(Calendar.YEAR) == yesterdayCalendar.get(Calendar.YEAR)
						&& endTimeCalendar.get(Calendar.DAY_OF_YEAR) == yesterdayCalendar.get(Calendar.DAY_OF_YEAR)){
					// if date is yesterday
					timeString = "  "+Data.currentActivity.getResources().getString(R.string.yesterday)+"  ";
				}
				else{
					// other
					sdf = new SimpleDateFormat("EEE, MMM d, ''yy");
					timeString = "  " + sdf.format(endTime)+"  ";	
				}
			}
			else{
				timeString = "";
			}
			
		} catch (Exception e) {
		}
		return timeString;
	}
}
