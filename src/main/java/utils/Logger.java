/*
 * Writes every log call both to logcat and, with a timestamp and level letter, to a shared text
 * file in logDirectory that other utilities also use as their output folder. All level methods
 * funnel into the synchronized write, so threads append whole lines one at a time. A failure to
 * write the file is swallowed, leaving only the logcat copy.
 */
package utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log: every line goes to logcat and is appended to logDirectory + fileName, the file that
 * the hidden dialer code and the settings screen send to support.
 */
public class Logger {

    /**
     * Ends with a slash because callers build paths by concatenating a file name onto it; computed
     * once, when the class is loaded.
     */
    public static String logDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.QuatelinData/";

    public static String fileName = "log.txt";

    public static void logVerbose(String tag, String message) {
        Log.v(tag, message);
        write("V", tag, message);
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
        write("D", tag, message);
    }

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
        write("I", tag, message);
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
        write("W", tag, message);
    }

    public static void logErrorMessage(String tag, String message) {
        Log.e(tag, message);
        write("E", tag, message);
    }

    public static void logError(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
        // The stack trace is joined into the same entry, so one entry can span several lines of
        // the file.
        write("E", tag, message + ": " + Log.getStackTraceString(throwable));
    }

    public static void logException(String tag, Exception exception) {
        // String.valueOf turns a null exception message into "null" instead of failing.
        logError(tag, String.valueOf(exception.getMessage()), exception);
    }

    private static synchronized void write(String level, String tag, String message) {
        try {
            File directory = new File(logDirectory);
            // Without a directory that exists or can be made, the line goes to logcat only.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                return;
            }
            FileWriter writer = new FileWriter(new File(directory, fileName), true);
            try {
                // A fresh formatter per call with Locale.US keeps the timestamp digits in ASCII
                // whatever the device language; each line reads as time, level letter, slash, tag,
                // colon and message.
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
                writer.write(time + " " + level + "/" + tag + ": " + message + "\n");
            } finally {
                writer.close();
            }
        } catch (Exception e) {
            // The log file is best effort; logcat keeps the line.
        }
    }
}
