/*
 * Backs up the chat database to the Drive root folder as a single text file and replaces earlier
 * copies. onReceive builds and connects a Drive client, and its onConnected callback calls
 * startBackup. On a new thread, startBackup queries existing backup files, snapshots the database
 * into a string and passes it to uploadToDrive. The upload runs through two asynchronous
 * callbacks: first new contents are created and written, then the file is created, and only after
 * that succeeds are the files found earlier deleted and the backup time stored. The client, the
 * context and the list of old file ids are fields shared between the thread and these callbacks,
 * and each path that ends an upload disconnects the client.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.ResultCallbacks;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.query.SortOrder;
import com.google.android.gms.drive.query.SortableField;

import data.ChatDatabase;
import data.Data;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import utils.Logger;

/**
 * Each broadcast connects a client, and once it is connected the receiver uploads the string from
 * ChatDatabase.createBackupJson2(), and once that file is created deletes earlier backup files.
 */
public class BackupReceiver extends BroadcastReceiver implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {


    private final String tag = "BackupReceiver";
    private Context context;
    /**
     * Built once per receiver instance. While it is non-null, later broadcasts to the same
     * instance neither rebuild it nor reconnect it.
     */
    private GoogleApiClient client;
    /**
     * Filled by the query thread and read by the createFile success callback. It is complete
     * before uploadToDrive runs because the thread fills it first and then calls uploadToDrive.
     */
    private final List<DriveId> oldBackupIds = new ArrayList<DriveId>();

    @Override
    public void onReceive(Context c, Intent intent) {
        Logger.logInfo(tag, "BackupReceiver");

        // Stored before connecting because the backup thread later uses it to open the database.
        context = c;
        if (client == null) {

            // This receiver is registered for both connection success and failure, so a successful
            // connect reaches onConnected and starts the backup.
            client = new GoogleApiClient.Builder(context)
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addScope(Drive.SCOPE_APPFOLDER)
                    .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                    .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                    .build();
            client.connect();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger.logInfo(tag, "API client connected.");
        // Each call of onConnected starts a full backup run.
        startBackup();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Logger.logInfo(tag, "GoogleApiClient connection suspended");
    }

    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult result) {
        // Only logged: no backup runs and the connection is not retried here.
        Logger.logInfo(tag, "GoogleApiClient connection failed: "+result.toString());
    }

    private void startBackup(){
        // Query existing backup files by title; they are deleted after the upload
         SortOrder sortOrder = new SortOrder.Builder()
                .addSortDescending(SortableField.MODIFIED_DATE)
                .build();
        final com.google.android.gms.drive.query.Query query = new com.google.android.gms.drive.query.Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, "QuatelinBackup.txt"))
                .setSortOrder(sortOrder)
                .build();

        // The counter is raised when a backup starts, before any Drive call, so it also counts
        // attempts that fail later.
        Data.setUpdatesCounter(Data.getUpdatesCounter()+1);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Every file whose title matches the backup name, including duplicates, is deleted
                // once the new backup is created. An empty result deletes nothing.
                com.google.android.gms.drive.DriveApi.MetadataBufferResult res = Drive.DriveApi.query(client, query).await();
                // Cleared before filling so that ids from an earlier run on this instance do not
                // carry over.
                oldBackupIds.clear();
                if (!res.getStatus().isSuccess()) {
                    Logger.logInfo(tag, "Failed to query backup files.");
                } else {
                    for ( Metadata file: res.getMetadataBuffer() ) {
                        Logger.logWarning(tag, "file: "+file.getTitle()+" "+ DateFormat.getDateTimeInstance().format(file.getModifiedDate())+" "+file.getDriveId());
                        oldBackupIds.add(file.getDriveId());
                    }
                    // Released only after the ids are copied out, since the metadata objects come
                    // from this buffer.
                    res.getMetadataBuffer().release();
                }
                // The database is opened only around the snapshot. A failed query above does not
                // stop the upload; it only leaves nothing to delete.
                ChatDatabase.getInstance(context).openDatabase();
                String backup = ChatDatabase.createBackupJson2();
                ChatDatabase.getInstance(context).closeDatabase();
                // Called on this worker thread. The Drive calls inside report their results
                // through callbacks instead of blocking.
                uploadToDrive(backup);
            }
        }).start();
    }

    private void uploadToDrive(final String content){
        // create new contents resource
        Logger.logInfo(tag, "Creating new contents.");
         // Contents are created asynchronously, and the callback writes the backup and then
         // creates the file.
         Drive.DriveApi.newDriveContents(client).setResultCallback(new ResultCallback<com.google.android.gms.drive.DriveApi.DriveContentsResult>() {
            @Override
            public void onResult(com.google.android.gms.drive.DriveApi.DriveContentsResult contentsResult) {
                if (!contentsResult.getStatus().isSuccess()) {
                    Logger.logInfo(tag, "Failed to create new contents.");
                    client.disconnect();
                    return;
                }
                else{
                    Logger.logInfo(tag, "uploading file to google drive");

                OutputStream outputStream =  contentsResult.getDriveContents().getOutputStream();
                try {
                    // getBytes() uses the platform default charset. A write failure ends this
                    // backup, and no file is created.
                    outputStream.write(content.getBytes());
                    outputStream.close();
                } catch (IOException e) {
                    Logger.logInfo(tag, "Unable to write file contents.");
                    client.disconnect();
                    return;
                }

                // create the initial metadata - MIME type and title.
                 MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder()
                        .setMimeType("text/plain")
                        .setTitle("QuatelinBackup.txt")
                        .build();
                // create the file in the Drive folder
                Drive.DriveApi.getRootFolder(client)
                            .createFile(client, metadataChangeSet, contentsResult.getDriveContents())
                            .setResultCallback(new ResultCallbacks<com.google.android.gms.drive.DriveFolder.DriveFileResult>() {
                                @Override
                                public void onSuccess(com.google.android.gms.drive.DriveFolder.DriveFileResult res) {
                                    success(res);
                                }

                                @Override
                                public void onFailure(Status status) {
                                    failure();
                                }

                                // Deletion requests are issued without waiting for their results.
                                // The list is then cleared so that a later run starts empty.
                                private void success(com.google.android.gms.drive.DriveFolder.DriveFileResult fileResult) {
                                    Logger.logInfo(tag, "backup success");
                                    fileResult.getDriveFile();
                                    for (DriveId driveId : oldBackupIds) {
                                        Logger.logInfo(tag, "delete backup file");
                                        driveId.asDriveFile().delete(client);
                                    }
                                    oldBackupIds.clear();
                                    // This is stored in whole seconds as a string, e.g. 1700000123456 ms becomes "1700000123".
                                    // It is set only once the new backup file has been created.
                                    Data.setLastBackup(""+System.currentTimeMillis()/1000);
                                    client.disconnect();
                                }

                                // If file creation fails, the old backup files and the stored
                                // last-backup time stay unchanged.
                                private void failure() {
                                    Logger.logInfo(tag, "backup failure");
                                    client.disconnect();
                                }
                            });
            }}

        });

    }
}
