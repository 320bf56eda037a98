package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.c_2;
import com.google.android.gms.common.api.g_2;
import com.google.android.gms.common.api.h;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.a_2;
import com.google.android.gms.drive.i;
import com.google.android.gms.drive.k;
import com.google.android.gms.drive.query.b_2;
import com.google.android.gms.drive.query.d_2;
import com.google.android.gms.drive.query.e_2;
import com.google.android.gms.drive.query.f_2;

import data.ChatDatabase;
import data.Data;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;

import utils.Logger;

/**
 * Each broadcast connects a client, and once it is connected the receiver deletes earlier backup
 * files and uploads the string from ChatDatabase.createBackupJson2().
 */
public class BackupReceiver extends BroadcastReceiver implements c_2.b_2, c_2.c_3 {


    private final String tag = "BackupReceiver";
    private Context context;
    private c_2 client;

    @Override
    public void onReceive(Context c, Intent intent) {
        Logger.logInfo(tag, "BackupReceiver");

        context = c;
        // Only the first broadcast on this instance builds and connects the client. Later ones on
        // the same instance only replace context.
        if (client == null) {

            client = new c_2.a_2(context)
                    .a(a_2.f)
                    .a(a_2.b)
                    .a(a_2.c)
                    .a((c_2.b_2) this)
                    .a((c_2.c_3) this)
                    .b();
            client.b();
        }
    }

    @Override
    public void a(Bundle bundle) {
        Logger.logInfo(tag, "API client connected.");
        startBackup();
    }

    @Override
    public void a(int i) {
        Logger.logInfo(tag, "GoogleApiClient connection suspended");
    }

    @Override
    public void a(com.google.android.gms.common.a_2 result) {
        Logger.logInfo(tag, "GoogleApiClient connection failed: "+result.toString());
    }

    private void startBackup(){
        // Query existing backup files by title and delete them
         e_2 sortOrder = new e_2.a_2()
                .a(f_2.b)
                .a();
        com.google.android.gms.drive.query.c_2 query = new com.google.android.gms.drive.query.c_2.a_2()
                .a(b_2.a(d_2.a, "VoxlyBackup.txt"))
                .a(sortOrder)
                .a();

         // Every file whose title matches the backup name is deleted, including duplicates. An
         // empty result deletes nothing.
         a_2.h.a(client, query).a(new g_2<com.google.android.gms.drive.b_2.b_3>() {
            @Override
            public void a(com.google.android.gms.drive.b_2.b_3 res) {
                for ( i file: res.c() ) {
                    Logger.logWarning(tag, "file: "+file.c()+" "+ DateFormat.getDateTimeInstance().format(file.a())+" "+file.b());
                    DriveId driveId = file.b();
                    Logger.logInfo(tag, "delete backup file");
                    driveId.a().a(client);
                }
            }
        });

        // This is stored in whole seconds as a string, e.g. 1700000123456 ms becomes "1700000123".
        // It is set before the upload starts, so it does not show that the upload succeeded.
        Data.setLastBackup(""+System.currentTimeMillis()/1000);
        Data.setUpdatesCounter(Data.getUpdatesCounter()+1);

        // The database is opened, read and closed on a separate thread, away from the broadcast's
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ChatDatabase.getInstance(context).openDatabase();
                String backup = ChatDatabase.createBackupJson2();
                ChatDatabase.getInstance(context).closeDatabase();
                uploadToDrive(backup);
            }
        }).start();
    }

    private void uploadToDrive(final String content){
        // create new contents resource
        Logger.logInfo(tag, "Creating new contents.");
         a_2.h.a(client).a(new g_2<com.google.android.gms.drive.b_2.a_2>() {
            @Override
            public void a(com.google.android.gms.drive.b_2.a_2 contentsResult) {
                // On a failed status nothing is written, and this broadcast's backup ends with a
                // log line.
                if (!contentsResult.b().d()) {
                    Logger.logInfo(tag, "Failed to create new contents.");
                    return;
                }
                else{
                    Logger.logInfo(tag, "uploading file to google drive");

                OutputStream outputStream =  contentsResult.c().c();
                try {
                    // getBytes() uses the platform default charset. A write failure is only
                    // logged, and the file is still created below.
                    outputStream.write(content.getBytes());
                    outputStream.close();
                } catch (IOException e) {
                    Logger.logInfo(tag, "Unable to write file contents.");
                }

                // create the initial metadata - MIME type and title.
                 k metadataChangeSet = new k.a_2()
                        .a("text/plain")
                        .b("VoxlyBackup.txt")
                        .a();
                // create the file in the Drive folder
                a_2.h.b(client)
                            .a(client, metadataChangeSet, contentsResult.c())
                            .a(new h<com.google.android.gms.drive.e_2.a_2>() {
                                @Override
                                public void b(com.google.android.gms.drive.e_2.a_2 res) {
                                    success(res);
                                }

                                @Override
                                public void a(Status status) {
                                    failure();
                                }

                                private void success(com.google.android.gms.drive.e_2.a_2 fileResult) {
                                    Logger.logInfo(tag, "backup success");
                                    fileResult.a();
                                }

                                private void failure() {
                                    Logger.logInfo(tag, "backup failure");
                                }
                            });
            }}

        });

    }
}
