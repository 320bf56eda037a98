/*
 * Covers the backup screen for a freshly registered user whose database holds one received chat
 * from Ann, seeded by the @Before method before it opens BackupActivity. Backups are non-empty
 * QuatelinBackup.txt files in subfolders of the app's files/drive folder. backups() collects these
 * files, and backedUpChat() picks this test's chat out of a file's JSON. The tests cover a manual
 * backup and its label, a restore after all chats are deleted, a daily alarm whose firing writes a
 * backup, and an import with nothing to import.
 */
package com.quatelin.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.quatelin.R;
import com.quatelin.main.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import data.AppConfig;
import data.ChatDatabase;
import data.ChatMessage;
import data.ChatRecord;
import data.Data;
import start.AppDriver;
import testing.Servers;
import testing.Users;
import utils.TimeUtils;

/**
 * Chat backup: main screen → Settings → Backup; the backup goes to the Drive stand-in's
 * folder (the app's files/drive).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackupActivityTest {

    private AppDriver driver;
    private String chatJid;

    @Before
    public void registeredUserWithAChatOnTheBackupScreen() throws Exception {
        Servers.start();
        driver = new AppDriver();
        Users.registerThroughScreens(driver, "Dana");
        // Registration can end on another screen, so back is pressed until MainActivity is on top.
        while (!(driver.top() instanceof MainActivity)) {
            driver.back();
        }
        // A received message, stored as UiChangesObserver stores one: chat "<sender>:<identity>".
        String identity = Data.connectionManager.getIdentity();
        chatJid = "15550009999:" + identity;
        ChatDatabase.getInstance(driver.app).openDatabase();
        // The chat and the message both carry the text "Hi Dana", which the backup and import
        // assertions later look for.
        ChatDatabase.addChat(new ChatRecord(chatJid, "Ann", "Hi Dana", "", identity, "chat", "1700000000000",
                "1700000000000", "chatMutingTime", "chatMutedTill", "true", "false", "false", "true", ""));
        ChatDatabase.addMessage(new ChatMessage("msg-1", chatJid, "15550009999", "Ann", "Hi Dana", "1700000000000",
                "1", "0", "false", "false", 0, "", null, 0));
        ChatDatabase.getInstance(driver.app).closeDatabase();
        driver.tap("tvSettings");
        driver.tap("tvBackupSettings");
        assertTrue(driver.top() instanceof BackupActivity);
    }

    @Test
    public void backUpNowWritesTheChatsToDriveAndShowsTheLastBackup() throws Exception {
        assertEquals("Last backup: never", lastBackupLabel());
        driver.tap("tvBackupNow");
        // The label leaves "never" only once the backup has been recorded, so waiting on it waits
        // for the write.
        assertTrue(driver.settleUntil(() -> !lastBackupLabel().endsWith("never"), 5000));
        assertTrue(driver.lastDialog().contains("Backup done"));
        assertEquals(1, backups().size());
        JSONObject chat = backedUpChat(backups().get(0));
        assertEquals("Ann", chat.getString("conversationName"));
        assertEquals("Hi Dana", chat.getJSONArray("convMessages").getJSONObject(0).getString("text"));
        // Data.getLastBackup() holds seconds, hence the * 1000 before formatting; for example
        // 1700000000 becomes 1700000000000 ms.
        assertEquals("Last backup: " + TimeUtils.formatDateTime(Long.parseLong(Data.getLastBackup()) * 1000),
                lastBackupLabel());
    }

    @Test
    public void importBringsDeletedChatsBackIntoTheChatList() throws Exception {
        driver.tap("tvBackupNow");
        assertTrue(driver.settleUntil(() -> backups().size() == 1, 5000));
        // The toast is a dialog; pressing back while it shows would close it instead of leaving
        // the screen.
        closeToast();
        driver.back();
        driver.tap("tvDeleteAllChats");
        // tvNotNow is the dialog button that carries out the deletion here, so the chat list must
        // then be empty.
        driver.tap("tvNotNow");
        assertTrue(chats().isEmpty());
        driver.tap("tvBackupSettings");
        driver.tap("tvImportBackup");
        assertTrue(driver.settleUntil(() -> !chats().isEmpty(), 5000));
        closeToast();
        driver.back();
        driver.back();
        assertTrue(driver.top() instanceof MainActivity);
        assertTrue(driver.texts().contains("tvName: Ann"));
        ChatDatabase.getInstance(driver.app).openDatabase();
        List<ChatMessage> messages = ChatDatabase.getAllChatMessages(chatJid);
        ChatDatabase.getInstance(driver.app).closeDatabase();
        assertEquals("Hi Dana", messages.get(0).text);
    }

    @Test
    public void dailyScheduleSetsTheAlarmWhoseReceiverMakesANewBackup() throws Exception {
        driver.tap("rb1");
        AlarmManager alarms = (AlarmManager) driver.app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // Tapping rb1 schedules a repeating alarm every AppConfig.dayMs; firing it by hand must
        // produce exactly one backup that holds the seeded message.
        assertEquals(AppConfig.dayMs, alarm.getIntervalMs());
        assertTrue(backups().isEmpty());
        shadowOf(alarms).fireAlarm(alarm);
        assertTrue(driver.settleUntil(() -> backups().size() == 1, 5000));
        assertEquals("Hi Dana", backedUpChat(backups().get(0)).getJSONArray("convMessages").getJSONObject(0).getString("text"));
    }

    @Test
    public void importWithNoBackupOnDriveOnlyWithdrawsItsNotification() throws Exception {
        // Counts the dialogs before the import, so that the check below can show that none was
        // added.
        int dialogs = ShadowDialog.getShownDialogs().size();
        driver.tap("tvImportBackup");
        driver.settle(1500);
        NotificationManager notifications = (NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With nothing in the drive folder, the import leaves no notification, no new dialog and
        // only the one seeded chat.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // neither "Backup imported" nor "Import failed": the code has no message for a missing backup
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(1, chats().size());
    }

    private String lastBackupLabel() {
        return ((TextView) driver.top().findViewById(R.id.tvLastBackup)).getText().toString();
    }

    /** Lets the app's toast (a dialog shown for 2 s) close, so that back goes to the screen. */
    private void closeToast() {
        // Waits up to 3 s for the latest dialog to be gone or hidden; the result is not asserted.
        driver.settleUntil(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing(), 3000);
    }

    private List<File> backups() {
        List<File> found = new ArrayList<>();
        File[] files = new File(driver.app.getFilesDir(), "drive").listFiles();
        // listFiles returns null when the drive folder does not exist yet, which the loop treats
        // as no backups; empty files are skipped as well.
        for (int i = 0; files != null && i < files.length; i++) {
            File backup = new File(files[i], "QuatelinBackup.txt");
            if (backup.length() > 0) {
                found.add(backup);
            }
        }
        return found;
    }

    /** This test's chat in the backup (the database may hold chats of earlier tests of this JVM). */
    private JSONObject backedUpChat(File backup) throws Exception {
        String json = new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8);
        JSONArray chats = new JSONObject(json).getJSONArray("backup");
        for (int i = 0; i < chats.length(); i++) {
            // A chat that is absent fails the test, with the whole backup JSON in the failure
            // message.
            if (chats.getJSONObject(i).getString("conversationJid").equals(chatJid)) {
                return chats.getJSONObject(i);
            }
        }
        throw new AssertionError("no chat " + chatJid + " in " + json);
    }

    private static List<ChatRecord> chats() {
        // Opens and closes the shared database around the read of the own chats.
        ChatDatabase.getInstance(Data.appContext).openDatabase();
        List<ChatRecord> chats = ChatDatabase.getOwnChats();
        ChatDatabase.getInstance(Data.appContext).closeDatabase();
        return chats;
    }
}
