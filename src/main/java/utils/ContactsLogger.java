/*
 * Appends lines to a text file in Logger's log directory, deletes that file, and offers it for
 * sending through a share chooser. appendLog is static and creates the directory when needed,
 * while deleteLog and sendContactsLog are reached through the single instance that getInstance
 * creates on first use.
 */
package utils;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileWriter;

import data.Data;
import data.IdentityPrefs;

/**
 * The log of the last device contacts load, kept next to the app's log and sent to support on
 * request (the dialer code *#2668228#*).
 */
public class ContactsLogger {

    private static ContactsLogger instance;

    public static String fileName = "contacts_log.txt";

    public static synchronized ContactsLogger getInstance() {
        if (instance == null) {
            instance = new ContactsLogger();
        }
        return instance;
    }

    public static synchronized void appendLog(String text) {
        try {
            File directory = new File(Logger.logDirectory);
            // Returns quietly when the directory is missing and cannot be made; mkdirs is tried
            // only when no directory exists yet.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                return;
            }
            // Opened in append mode, so each call adds one newline-terminated line;
            // try-with-resources closes the writer even when the write fails.
            try (FileWriter writer = new FileWriter(new File(directory, fileName), true)) {
                writer.write(text + "\n");
            }
        } catch (Exception e) {
            // Failures are logged as a warning in the main app log instead of being thrown, so
            // callers need not handle errors.
            Logger.logWarning("ContactsLogger", "appendLog() Exception: " + e);
        }
    }

    public synchronized void deleteLog() {
        // logDirectory ends with a slash, so plain concatenation names the same file that
        // appendLog writes.
        new File(Logger.logDirectory + fileName).delete();
    }

    public void sendContactsLog(String subject) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("plain/text");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(Logger.logDirectory + fileName)));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject + " log from " + IdentityPrefs.getPhone());
        // Needs Data.currentActivity to be set; the subject has the phone number from
        // IdentityPrefs appended.
        Data.currentActivity.startActivity(Intent.createChooser(sendIntent, "Send log file"));
    }
}
