/*
 * Lets the user back up the app's chat database to Google Drive, restore it from the newest Drive
 * backup, and choose an automatic backup schedule. A Drive client is built lazily on the first
 * button or radio click and connected asynchronously, and onConnected(Bundle) then starts the
 * pending backup or import. Backup runs on worker threads: it queries existing
 * "QuatelinBackup.txt" files, uploads the new JSON, and deletes the old files only after the new
 * file is created. Import syncs, queries the same title newest first, downloads the first match
 * and parses it into the database on another thread. Progress is shown through a shared static
 * notification, and results are shown as toasts.
 */
package com.quatelin.settings;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.ResultCallbacks;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.SearchableField;
import com.quatelin.R;
import com.quatelin.main.MainActivity;
import com.quatelin.main.chats.ChatsFragment;

import data.AppConfig;
import data.ChatDatabase;
import data.Data;

import dialogs.CustomToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import receivers.BackupReceiver;

import services.CallOverlayViewService;

import utils.Logger;
import utils.TimeUtils;

/**
 * The activity registers itself as both the connection callbacks and the failure listener on every
 * client it builds, so all connection events for the single apiClient arrive here.
 */
public class BackupActivity extends android.support.v7.app.AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	/**	Variables */
	private TextView backupNowText;
	private TextView importBackupText;
	private ImageView topBackImage;
	private TextView lastBackupText;
	private RadioButton alarmOffRadio;
	private RadioButton alarmOption1Radio;
	private RadioButton alarmOption2Radio;
	private RadioButton alarmOption3Radio;

	/**
	 * Read in onConnected(Bundle) once a connection succeeds: 1 runs startBackup, 2 runs startImport,
	 * anything else runs nothing. It is reset to 0 afterwards so a later callback does not repeat
	 * the action. The click handlers set it only when they build the client. When the client
	 * already exists they call the action directly, and only if apiClient.isConnected() is true; otherwise
	 * the click does nothing.
	 */
	private int requestCode = 0; // Google API Connect to import or export?
	/**
	 * Static, and reassigned at the start of every backup and import run. Callbacks that are still
	 * running therefore use whichever manager and builder were built last.
	 */
	public static NotificationManager notificationManager;
	public static NotificationCompat.Builder notificationBuilder;
	/**
	 * Set to true in the import query callback for each file that matches the backup title.
	 */
	boolean backupFound = false;
	/**
	 * Throttles the download progress notification. An update is posted only after more than 600
	 * ms have passed since lastUpdateTime. lastUpdateTime starts at 0, so the first callback
	 * computes a huge elapsed value and the second callback posts an update.
	 */
	long progressElapsed = 0;
	long lastUpdateTime;
	/**
	 * Overwritten with a value derived from the clock at the start of each run, so each run's
	 * notification gets its own id.
	 */
	int backupNotificationId = 0;
	int importNotificationId = 1;
	/**
	 * These hold elapsedRealtime of the last accepted click, in ms. They are used for a 3000 ms
	 * debounce on each button.
	 */
	private long lastExportClick = 0;
	private long lastImportClick = 0;
    /**
     * Shared by the export and import buttons and the radio buttons. It is disconnected in onPause
     * and reconnected in onResume, but never rebuilt once it exists.
     */
    private GoogleApiClient apiClient;
    /**
     * Filled by the startBackup query and drained by the createFile success callback. After a
     * failed upload the ids stay until the next startBackup clears them.
     */
    private final List<DriveId> oldBackupIds = new ArrayList<DriveId>();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_backup);
		
		// The Data singleton is obtained before its static settings and helpers are used below.
		Data.getInstance();
		Data.currentActivity = this;
		
		findViews();
		// Refreshes the label from the stored time before any backup can change it.
		updateLastBackupLabel();
		
		// Restores the saved schedule to the radio group. For -1, or any value outside 0 to 3,
		// every button is left unchecked.
		switch (Data.settingsPrefs.getBackupSchedule(this)){
		case -1: 
			break;
		case 0: alarmOffRadio.setChecked(true);
			break;
		case 1: alarmOption1Radio.setChecked(true);
			break;
		case 2: alarmOption2Radio.setChecked(true);
			break;
		case 3: alarmOption3Radio.setChecked(true);
			break;
		}
		
		topBackImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		backupNowText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only accepted taps update lastExportClick. For example, taps at 0 ms and 2500 ms
				// mean the second is ignored, and a third tap at 3100 ms is accepted because it is
				// measured from 0.
				if (SystemClock.elapsedRealtime() - lastExportClick < 3000){
					return;
				}
				lastExportClick = SystemClock.elapsedRealtime();

				com.google.android.gms.analytics.Tracker tracker = Data.getInstance().getTracker();
				// Sends an analytics event for each accepted export tap, with the phone number
				// from connectionManager as its label.
				tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Android").setAction("Backup - Export").setLabel(Data.connectionManager.getPhone()).build());

				// connect() returns at once. The backup itself starts later, from
				// onConnected(Bundle), because requestCode is set to 1 before connecting.
				if(apiClient == null) { // Google Api Client creation
					apiClient = new GoogleApiClient.Builder(BackupActivity.this)
					.addApi(com.google.android.gms.drive.Drive.API)
					.addScope(com.google.android.gms.drive.Drive.SCOPE_FILE)
					.addScope(com.google.android.gms.drive.Drive.SCOPE_APPFOLDER)
					.addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) BackupActivity.this)
					.addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) BackupActivity.this)
					.build();

					requestCode = 1;
					apiClient.connect();
				}
				else if (apiClient.isConnected()){
					startBackup();
				}
			}
		});
		
		importBackupText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (SystemClock.elapsedRealtime() - lastImportClick < 3000){
					return;
				}
				lastImportClick = SystemClock.elapsedRealtime();
				
				com.google.android.gms.analytics.Tracker tracker = Data.getInstance().getTracker();
				tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Android").setAction("Backup - Import").setLabel(Data.connectionManager.getPhone()).build());

				if(apiClient == null) { // Google Api Client creation
					apiClient = new GoogleApiClient.Builder(BackupActivity.this)
							.addApi(com.google.android.gms.drive.Drive.API)
							.addScope(com.google.android.gms.drive.Drive.SCOPE_FILE)
							.addScope(com.google.android.gms.drive.Drive.SCOPE_APPFOLDER)
							.addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) BackupActivity.this)
							.addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) BackupActivity.this)
							.build();

					requestCode = 2;
					apiClient.connect();
				}
				else if (apiClient.isConnected()){
					startImport();
				}
			}
		});
	}
	
	@Override
	protected void onPause() {
		// Disconnecting here while a worker thread is in its wait loop makes that thread wait up
		// to the full 30 s, unless onResume reconnects first.
		if (apiClient != null){
			apiClient.disconnect();
		}
		super.onPause();
		MainActivity.appVisible = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MainActivity.appVisible = true;
		// Reconnecting calls onConnected(Bundle) again. A requestCode still pending from a
		// connection that never succeeded runs its action now.
		if (apiClient != null && !apiClient.isConnected()){
			apiClient.connect();
		}
		// Re-adds the floating view while Data.activeCall is set. Any exception, such as the
		// view already being attached, is printed and ignored.
		try{ // return the chat head
			if (Data.activeCall){
				CallOverlayViewService.windowManager.addView(CallOverlayViewService.floatingView, CallOverlayViewService.layoutParams);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("static-access")
	private void updateLastBackupLabel(){
		// The stored value is seconds since the epoch as a string, with an empty string meaning no
		// backup yet. For example, "1700000000" becomes 1700000000000 ms for formatting, and a
		// value that fails to parse shows "never".
		if(Data.getLastBackup().equals("")){ // never
			lastBackupText.setText(this.getResources().getString(R.string.last_backup) + " " + this.getResources().getString(R.string.never));
		}else{
			Logger.logInfo("BackupActivity", "Data.getLastBackup() " + Data.getLastBackup());
			try{
				lastBackupText.setText(this.getResources().getString(R.string.last_backup) + " " + TimeUtils.formatDateTime(Long.parseLong(Data.getLastBackup())*1000));
			}catch (Exception e){
				lastBackupText.setText(this.getResources().getString(R.string.last_backup) + " " + this.getResources().getString(R.string.never));
			}
		}
	}

	private void findViews(){
		backupNowText = (TextView) findViewById(R.id.tvBackupNow);
		importBackupText = (TextView) findViewById(R.id.tvImportBackup);
		topBackImage = (ImageView) findViewById(R.id.ivTopBack);
		lastBackupText = (TextView) findViewById(R.id.tvLastBackup);
		
		alarmOffRadio = (RadioButton) findViewById(R.id.rb0);
		alarmOption1Radio = (RadioButton) findViewById(R.id.rb1);
		alarmOption2Radio = (RadioButton) findViewById(R.id.rb2);
		alarmOption3Radio = (RadioButton) findViewById(R.id.rb3);
	}

	/**
	 * Runs on a worker thread. It shows the upload notification and waits up to 30 s (30 × 1000
	 * ms) for apiClient.isConnected() to become true. It then continues to query and upload even if it is
	 * still false.
	 */
	private void startBackup(){	
		new Thread(new Runnable() {
			@SuppressWarnings("static-access")
			public void run() {
				// The cast keeps only the low 32 bits of the millisecond clock, so the id may be
				// negative. The same id must be used for the later cancel.
				backupNotificationId = (int)System.currentTimeMillis();
				notificationManager = (NotificationManager) BackupActivity.this.getSystemService(NOTIFICATION_SERVICE);
				notificationBuilder = new NotificationCompat.Builder(BackupActivity.this);
				notificationBuilder.setContentTitle(BackupActivity.this.getResources().getString(R.string.backup_notification_title))
						.setContentText(BackupActivity.this.getResources().getString(R.string.backup_notification_in_progress))
						.setSmallIcon(android.R.drawable.stat_sys_upload);
				notificationManager.notify(backupNotificationId, notificationBuilder.build());
				
				int count = 0;
				try {
					// This waits at most 30 iterations of 1000 ms. An interrupt during sleep
					// leaves the loop early through the catch.
					while ((!apiClient.isConnected()) && (count < 30)){
						Logger.logInfo("BackupActivity", "Error: google api client not connected. sleep 1000 ms, count: " + count);
						Thread.sleep(1000);
						count++;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				Logger.logInfo("BackupActivity", "delete old backups");

				// add filter
				com.google.android.gms.drive.query.SortOrder querySortOrder = new com.google.android.gms.drive.query.SortOrder.Builder().addSortDescending(com.google.android.gms.drive.query.SortableField.MODIFIED_DATE).build();

                com.google.android.gms.drive.query.Query query = new com.google.android.gms.drive.query.Query.Builder().addFilter(com.google.android.gms.drive.query.Filters.eq(SearchableField.TITLE, "QuatelinBackup.txt")).setSortOrder(querySortOrder).build();
                // The upload below starts only after the query result has arrived. Every file
                // titled "QuatelinBackup.txt" found here is deleted once the new backup is created.
                com.google.android.gms.drive.DriveApi.MetadataBufferResult result = com.google.android.gms.drive.Drive.DriveApi.query(apiClient, query).await();
                // Clearing first ensures only files found by this run's query are deleted after
                // this upload.
                oldBackupIds.clear();
                // If the query fails, no old ids are recorded and nothing is deleted, but the
                // upload below still runs.
                if (result.getStatus().isSuccess()) {
                    try {
                        for (Metadata file : result.getMetadataBuffer()) {
							Logger.logWarning("BackupActivity", "file: " + file.getTitle() + " " + DateFormat.getDateTimeInstance().format(file.getModifiedDate()) + " " + file.getDriveId());

                            final DriveId driveId = file.getDriveId();

							// delete once the new backup is created
                            oldBackupIds.add(driveId);
                        }
                    } finally {
                        // The metadata buffer is released in finally, so it is freed even if
                        // logging a file throws.
                        result.getMetadataBuffer().release();
                    }
                }

				// backup
				Logger.logInfo("BackupActivity", "upload backup");
				
				// The shared updates counter is increased by one for every backup attempt, before
				// the JSON is built.
				Data.setUpdatesCounter(Data.getUpdatesCounter()+1);
				
				// The database is opened only for the time needed to build the backup JSON, then
				// closed again.
				ChatDatabase.getInstance(BackupActivity.this).openDatabase();
				String json = ChatDatabase.createBackupJson2();
				ChatDatabase.getInstance(BackupActivity.this).closeDatabase();

				// This hands the JSON to saveFileToDrive2, which starts its own thread and
				// finishes through asynchronous Drive callbacks.
				saveFileToDrive2(json);
			}
		}).start();
	}

	/**
	 * Same notification and 30 s wait as startBackup. Here the Drive calls run only if
	 * apiClient.isConnected() is true afterwards; otherwise the attempt is just logged.
	 */
	private void startImport(){
		Logger.logInfo("BackupActivity", "import backup");
		new Thread(new Runnable() {
			@SuppressWarnings("static-access")
			public void run() {
				// The id is set here so the failure and success paths below cancel this run's
				// notification.
				importNotificationId = (int)System.currentTimeMillis();
				notificationManager = (NotificationManager) BackupActivity.this.getSystemService(NOTIFICATION_SERVICE);
				notificationBuilder = new NotificationCompat.Builder(BackupActivity.this);
				notificationBuilder.setContentTitle(BackupActivity.this.getResources().getString(R.string.backup_notification_title))
						.setContentText(BackupActivity.this.getResources().getString(R.string.backup_notification_import_in_progress))
						.setSmallIcon(android.R.drawable.stat_sys_download);
				notificationManager.notify(importNotificationId, notificationBuilder.build());
				
				int count = 0;
				try {
					while ((!apiClient.isConnected()) && (count < 30)){
						Logger.logInfo("BackupActivity", "Error: google api client not connected. sleep 1000 ms, count: " + count);
						Thread.sleep(1000);
						count++;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

                Logger.logInfo("BackupActivity", "add filter");
                com.google.android.gms.drive.query.SortOrder querySortOrder = new com.google.android.gms.drive.query.SortOrder.Builder().addSortDescending(com.google.android.gms.drive.query.SortableField.MODIFIED_DATE).build();

                final com.google.android.gms.drive.query.Query query = new com.google.android.gms.drive.query.Query.Builder().addFilter(com.google.android.gms.drive.query.Filters.eq(SearchableField.TITLE, "QuatelinBackup.txt")).setSortOrder(querySortOrder).build();
                // Checked once after the wait. If the client is still not connected, the import
                // notification shown above is left in place.
                if(apiClient.isConnected()) {
                    // sync with Drive before querying
                    com.google.android.gms.drive.Drive.DriveApi.requestSync(apiClient).setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            if (!status.isSuccess()) {
                                Logger.logWarning("BackupActivity", "Problem while retrieving results");
                                notificationManager.cancel(importNotificationId);
                                CustomToast.showToast(BackupActivity.this, 1, getResources().getString(R.string.toast_import_failed));
                                return;
                            }

                            com.google.android.gms.drive.Drive.DriveApi.query(apiClient, query).setResultCallback(new ResultCallback<com.google.android.gms.drive.DriveApi.MetadataBufferResult>() {
								public void onResult(com.google.android.gms.drive.DriveApi.MetadataBufferResult result) {
									Logger.logInfo("BackupActivity", "DriveApi callback");
									// This local count shadows the wait-loop counter and numbers
									// the matching files in sort order.
									int count = 0;
									for (Metadata file : result.getMetadataBuffer()) {
										Logger.logWarning("BackupActivity", "file: " + file.getTitle() + " " + DateFormat.getDateTimeInstance().format(file.getModifiedDate()) + " " + file.getDriveId());

										backupFound = true;

										count++;
										// Only the first match in sort order is read. Later
										// matches are skipped.
										if (count == 1) { // read the first result
											DriveId driveId = file.getDriveId();

											Logger.logInfo("BackupActivity", "read backup file");
											// Opens the newest backup for reading. The listener
											// feeds the throttled progress notification, and the
											// result callback receives the file contents.
											driveId.asDriveFile().open(apiClient, 268435456, new com.google.android.gms.drive.DriveFile.DownloadProgressListener() {
												@Override
												public void onProgress(long bytesDownloaded, long bytesExpected) {
													try {
														// Builder and notify calls are posted to the main
														// looper. progressElapsed is reset to 0 there, so
														// following callbacks measure again from the new
														// lastUpdateTime.
														if (progressElapsed > 600) {
															Handler handler = new Handler(Looper.getMainLooper());
															handler.post(new Runnable() {
																@Override
																public void run() {
																	notificationBuilder.setProgress((int) bytesDownloaded, (int) bytesExpected, false);
																	notificationManager.notify(importNotificationId, notificationBuilder.build());
																	lastUpdateTime = System.currentTimeMillis();
																	progressElapsed = 0;
																}
															});
														} else {
															progressElapsed = new Date().getTime() - lastUpdateTime;
														}
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											}).setResultCallback(new ResultCallback<com.google.android.gms.drive.DriveApi.DriveContentsResult>() {
												@Override
												public void onResult(com.google.android.gms.drive.DriveApi.DriveContentsResult result) {
													if (!result.getStatus().isSuccess()) {
														notificationManager.cancel(importNotificationId);
														CustomToast.showToast(BackupActivity.this, 1, getResources().getString(R.string.toast_import_failed));
														return;
													}

													com.google.android.gms.drive.DriveContents contents = result.getDriveContents();
													// readLine strips line terminators, so the lines are
													// joined with nothing between them. For example,
													// "a\nb" becomes "ab" before parsing.
													BufferedReader reader = new BufferedReader(new InputStreamReader(contents.getInputStream()));
													StringBuilder builder = new StringBuilder();
													String line;
													try {
														while ((line = reader.readLine()) != null) {
															builder.append(line);
														}
														final String backupString = builder.toString();
														// Parsing and writing the database happen on their
														// own thread, so the success toast below can appear
														// before the restore has finished.
														new Thread(new Runnable() { // restore the backup into the database
															@Override
															public void run() {
																ChatDatabase.getInstance(BackupActivity.this).openDatabase();
																ChatDatabase.parseBackupJson(backupString);
																ChatDatabase.getInstance(BackupActivity.this).closeDatabase();
																ChatsFragment.updateChats2();
															}
														}).start();
													} catch (Exception e) {
														Logger.logWarning("BackupActivity", "parse backup file Exception: " + e);
														notificationManager.cancel(importNotificationId);
														CustomToast.showToast(BackupActivity.this, 1, getResources().getString(R.string.toast_import_failed));
														return;
													} finally {
														try {
															reader.close();
														} catch (IOException e) {
															Logger.logWarning("BackupActivity", "close backup file Exception: " + e);
														}
														// The contents are discarded in finally, both after
														// a read failure and after a successful read.
														contents.discard(apiClient);
													}
													
													notificationManager.cancel(importNotificationId);
													CustomToast.showToast(BackupActivity.this, 0, getResources().getString(R.string.toast_import_success));
												}
											});
										} else {
											break;
										}
									}
									// The buffer is released after the loop, whether it ended by
									// running out of matches or by break.
									result.getMetadataBuffer().release();
									// With no backup on Drive, the notification is cancelled
									// without any toast.
									if (count == 0) {
										notificationManager.cancel(importNotificationId);
									}
								}
							});
                        }
                    });
                }else{
                    Logger.logInfo("BackupActivity", "Error: google api client not connected.");
                }
			}
		}).start();

	}

	/**
	 * Reads the saved schedule and sets one repeating alarm that broadcasts to BackupReceiver. The
	 * PendingIntent always uses request code 0 and the same Intent, so each setRepeating replaces
	 * the earlier alarm and cancel removes it. The first trigger time is now, so choosing a
	 * schedule fires a backup broadcast straight away.
	 */
	private void scheduleBackupAlarm() {
		try{
			Logger.logInfo("BackupActivity", "setBackupAlarmManager()");
			AlarmManager alarmMgr;
			PendingIntent alarmIntent;
	    	alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
	    	Intent intent = new Intent(this, BackupReceiver.class);
	    	alarmIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
	    	
			// The codes are the same as in the onCreate switch: 0 cancels, 1 is daily, 2 is weekly
			// and 3 is yearly, using AppConfig intervals. For -1 the alarm is left as it was.
			int scheduleHours = (int) Data.settingsPrefs.getBackupSchedule(this);

			switch (scheduleHours){
			case -1: 
				break;
			case 0: 
				alarmMgr.cancel(alarmIntent);
				break;
			case 1:
				alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), AppConfig.dayMs, alarmIntent);
				break;
			case 2:
				alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), AppConfig.weekMs, alarmIntent);
				break;
			case 3:
				alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), AppConfig.yearMs, alarmIntent);
				break;
			}
			
	    	Logger.logInfo("BackupActivity", "Backup Alarm Set");
		}catch(Exception e){
			e.printStackTrace();
			Logger.logWarning("BackupActivity", "setBackupAlarmManager()");
		}
    }
	
	/** Creates String contents and saves file in drive */
	private void saveFileToDrive2(final String s) {
		Logger.logInfo("BackupActivity", "saveFileToDrive()");
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Create new contents resource.
				Logger.logInfo("BackupActivity", "Creating new contents.");
				// The new contents resource is filled in this callback, and the file is created
				// from it afterwards.
				com.google.android.gms.drive.Drive.DriveApi.newDriveContents(apiClient).setResultCallback(new ResultCallback<com.google.android.gms.drive.DriveApi.DriveContentsResult>() {
					@Override
					public void onResult(com.google.android.gms.drive.DriveApi.DriveContentsResult result) {
						if (!result.getStatus().isSuccess()) {
							Logger.logInfo("BackupActivity", "Failed to create new contents.");
							notificationManager.cancel(backupNotificationId);
							CustomToast.showToast(BackupActivity.this, 1, getResources().getString(R.string.toast_backup_failed));
							return;
						}

						// Otherwise, we can write our data to the new contents.
						Logger.logInfo("BackupActivity", "uploading file to google drive");

						// Get an output stream for the contents.
						OutputStream outputStream = result.getDriveContents().getOutputStream();
						try {
							// getBytes() encodes with the platform default charset. A write
							// failure ends the backup with the failure toast, and no file is
							// created.
							outputStream.write(s.getBytes());
							outputStream.close();
						} catch (IOException e1) {
							Logger.logInfo("BackupActivity", "Unable to write file contents.");
							notificationManager.cancel(backupNotificationId);
							CustomToast.showToast(BackupActivity.this, 1, getResources().getString(R.string.toast_backup_failed));
							return;
						}

						// Create the initial metadata - MIME type and title.
						MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder().setMimeType("text/plain").setTitle("QuatelinBackup.txt").build();

						// onFailure(Status) shows the failure toast. onSuccess(Result) casts and forwards to
						// a(DriveFileResult), which refreshes the label and shows the success toast. Both
						// paths cancel the backup notification.
						com.google.android.gms.drive.Drive.DriveApi.getRootFolder(apiClient).createFile(apiClient, metadataChangeSet, result.getDriveContents()).setResultCallback(new ResultCallbacks(){
                            @Override
                            public void onFailure(Status status) {
                                Logger.logInfo("BackupActivity", "backup failure");
                                notificationManager.cancel(backupNotificationId);
                                CustomToast.showToast(BackupActivity.this, 1, getResources().getString(R.string.toast_backup_failed));
                            }

                            // The returned DriveFile is not kept. Only the success path below uses
                            // the file result.
                            public void a(com.google.android.gms.drive.DriveFolder.DriveFileResult dfResult) {
                                Logger.logInfo("BackupActivity", "backup success");
                                dfResult.getDriveFile();
                                // The ids were gathered before the new file existed, so the file
                                // just created is not among those deleted.
                                for (DriveId driveId : oldBackupIds) {
                                    // delete
                                    Logger.logInfo("BackupActivity", "delete backup file");
                                    driveId.asDriveFile().delete(apiClient);
                                }
                                oldBackupIds.clear();
                                // The time is stored in seconds, for example 1700000000 rather than 1700000000000.
                                // It is written only once the new backup file has been created.
                                Data.setLastBackup(""+System.currentTimeMillis()/1000);
                                // The label is refreshed right after the new time is stored, so it
                                // shows this backup.
                                updateLastBackupLabel();
                                notificationManager.cancel(backupNotificationId);
                                CustomToast.showToast(BackupActivity.this, 0, getResources().getString(R.string.toast_backup_success));
                            }

                            @Override
                            public void onSuccess(Result driveResult) {
                                a((com.google.android.gms.drive.DriveFolder.DriveFileResult) driveResult);
                            }
                        });
					}
				});

			}
		}).start();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Logger.logInfo("BackupActivity", "API client connected.");
		Logger.logInfo("BackupActivity", "REQUEST_CODE: " + requestCode);
		// Dispatches the action chosen by the click that built the client.
		if (requestCode == 1) {
			startBackup();
		} else if (requestCode == 2) {
			startImport();
		}
		requestCode = 0;
	}

	@Override
	public void onConnectionFailed(com.google.android.gms.common.ConnectionResult result) {
		Logger.logInfo("BackupActivity", "GoogleApiClient connection failed: " + result.toString());
		// When result.hasResolution() is false an error dialog, if there is one for the error, is shown and
		// nothing else happens. Otherwise the resolution is started with request code 3, which
		// onActivityResult handles.
		if (!result.hasResolution()) {
			// Show a localized error dialog.
			android.app.Dialog errorDialog = com.google.android.gms.common.GoogleApiAvailability.getInstance().getErrorDialog(this, result.getErrorCode(), 0);
			if (errorDialog != null)
				errorDialog.show();
			return;
		}
		// The failure has a resolution. Resolve it.
		// Called typically when the app is not yet authorized, and an  authorization
		// dialog is displayed to the user.
		try {
			result.startResolutionForResult(this, 3); // resolution request code
		} catch (IntentSender.SendIntentException e) {
			Logger.logError("BackupActivity", "Exception while starting resolution activity", e);
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Logger.logInfo("BackupActivity", "GoogleApiClient connection suspended");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.logInfo("BackupActivity", "onActivityResult() requestCode: " + requestCode + " resultCode: " + resultCode + " data: " + data);
		switch (requestCode) {
        // The field requestCode, hidden here by the parameter of the same name, still holds 1 or 2
        // from the click that built the client. Reconnecting therefore makes onConnected(Bundle) run the
        // pending backup or import.
        case 3: // resolution request code
            // If the user cancels the resolution, nothing reconnects, and the pending backup or
            // import waits until onResume connects again.
            if (resultCode == RESULT_OK) {
                if (apiClient != null && !apiClient.isConnected()) {
                    apiClient.connect();
                }
            }
            break;
        }
	}

	public void onRadioButtonClicked(View view) {
		// The client is built here without setting requestCode, so its first onConnected(Bundle)
		// runs nothing. A later backup or import tap then finds the client already built and acts
		// only if it is connected.
		if(apiClient == null) { // Google Api Client creation
			apiClient = new GoogleApiClient.Builder(BackupActivity.this)
					.addApi(com.google.android.gms.drive.Drive.API)
					.addScope(com.google.android.gms.drive.Drive.SCOPE_FILE)
					.addScope(com.google.android.gms.drive.Drive.SCOPE_APPFOLDER)
					.addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) BackupActivity.this)
					.addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) BackupActivity.this)
					.build();

			apiClient.connect();
		}
		
	    // Is the button now checked?
	    boolean checked = ((RadioButton) view).isChecked();
	    
	    // Check which radio button was clicked
	    switch(view.getId()) {
	        // The values saved here are the same 0 to 3 codes that onCreate and
	        // scheduleBackupAlarm read back.
	        case R.id.rb0: // off
	            if (checked){
	            	Logger.logInfo("BackupActivity", "0");
	            	Data.settingsPrefs.setBackupSchedule(BackupActivity.this, 0);
	            }
	            break;
	        case R.id.rb1: // day
	            if (checked){
	            	Logger.logInfo("BackupActivity", "1");
	            	Data.settingsPrefs.setBackupSchedule(BackupActivity.this, 1);
	            }
	            break;
	        case R.id.rb2: // week
	            if (checked){
	            	Logger.logInfo("BackupActivity", "2");
	            	Data.settingsPrefs.setBackupSchedule(BackupActivity.this, 2);
	            }
	            break;
	        case R.id.rb3: // year
	            if (checked){
	            	Logger.logInfo("BackupActivity", "3");
	            	Data.settingsPrefs.setBackupSchedule(BackupActivity.this, 3);
	            }
	            break;
	    }
	    // scheduleBackupAlarm reads the schedule back from settingsPrefs, so it must run
	    // after the save above.
	    scheduleBackupAlarm();
	}
	
	@Override
	public void onBackPressed() {
		// The transition is overridden after finish() so that closing this screen uses the fade
		// animations.
		finish();
		overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
	}

}
