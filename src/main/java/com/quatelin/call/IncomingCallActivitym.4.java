package com.quatelin.call;

import adapters.MessageAdapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.d.a.a.q;
import com.d.a.a.u;
import com.google.android.gms.a.f_2;
import com.google.android.gms.a.i;
import com.quatelin.R;

import data.AppConfig;
import data.ChatDatabase;
import data.ChatMessage;
import data.Data;
import data.GroupMember;
import data.IdentityPrefs;
import data.SettingsPrefs;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import dialogs.ChooseMediaDialog;
import dortevik.activities.AlbumSelectActivity;
import org.apache.http.Header;
import org.json.JSONObject;

import services.CallOverlayViewService;

import utils.AnalyticsApi;
import utils.Logger;
import utils.NetworkUtils;
import utils.Utils2;
import voip.VoipClient;

/**
 * Incoming-call screen with an embedded chat. Call and chat state live in static fields so the
 * static helpers and background threads below can reach them without an instance.
 */
public class IncomingCallActivitym extends Activity implements Animation.AnimationListener, Observer {

	public static TextView statusText;
	public static ListView messageList;
	public static MessageAdapter adapter;
	public static String callerNumber;
	public static String isGroupChat;
	public static String callerName;
	public static String groupName;
	public static String phoneNumber;
	public static String callId;
	public static String callSid;
	public static ImageView callerImage;
	public static ImageView callerImage2;
	public static org.a.a.a_2 connection;
	public static int sizeLarge = 175;
	public static int sizeSmall = 125;
	public static int unreadCount = 0;
	public static boolean isVisible = true;
	public static String callerNumber2 = "";
	public static String callToken = "";
	public static String switchServer = "";
	public static boolean isVoipCall = false;
	public static Ringtone ringtone = null;
	public static boolean firstLoad = true;
	/**
	 * Replaced wholesale by loadMessages and changed in place by the upload callbacks and the
	 * status thread.
	 */
	public static List<ChatMessage> messages = new ArrayList<ChatMessage>();
	/**
	 * Multiplier for the number of messages loaded: holdState 1 loads 20, holdState 2 loads 40.
	 */
	public static int holdState = 1;
	public static List<GroupMember> participants = new ArrayList<GroupMember>();
	private Bundle callExtras;
	private ImageView sendButton;
	private Handler handler = new Handler();
	private boolean isCallAnswered = false;
	private Thread pollThread = null;
	private static final String DATA_DIRECTORY = "/.QuatelinData";
	private static final String IMAGE_EXTENSION = ".jpeg";
	private static final String GENERATED_IMAGE = "_gen";

	@TargetApi(23)
	public static boolean checkOverlayPermission(Activity activity, int resultCode) {
		boolean canDraw = true;
		if (SettingsPrefs.isOverlayPermission(Data.currentActivity) && !Settings.canDrawOverlays(Data.appContext)) {
			String message = activity.getString(R.string.overlay_permission_popup);
			ContextThemeWrapper ctw = new ContextThemeWrapper(activity, R.style.MyAlertDialogStyle);
			AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
			builder.setMessage(message).setPositiveButton(activity.getString(R.string.permission_allow), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					SettingsPrefs.setOverlayPermission(Data.currentActivity, true);
					Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:com.quatelin"));
					// The settings screen opens for the package com.quatelin and reports back to
					// this activity under resultCode.
					activity.startActivityForResult(myIntent, resultCode);
					try {
						i mTracker = Data.getInstance().getTracker();
						mTracker.a(new f_2.a_2().a("Android").b("Overlay permission - allow").c("user:" + IdentityPrefs.getPhone()).a());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).setNegativeButton(activity.getString(R.string.permission_deny), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					SettingsPrefs.setOverlayPermission(Data.currentActivity, false);
					try {
						AnalyticsApi.sendAnalytics("overlay_permission_deny", "&param5=1.5.0.0");
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						i mTracker = Data.getInstance().getTracker();
						mTracker.a(new f_2.a_2().a("Android").b("Overlay permission - deny").c("user:" + IdentityPrefs.getPhone()).a());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			builder.show();
			canDraw = false;
		}
		return canDraw;
	}

	private void animateImageScale(float avatarSize, boolean slow) {
		// slow = true sets the size at once with 0 ms; false animates over 300 ms.
		int animationSpeed = slow ? 0 : 300;

		getWindowManager().getDefaultDisplay().getWidth();

		com.e.c.a_2.a(callerImage2).a(avatarSize).b(1.0F).c(1.0F).a(animationSpeed).a();
	}

	/**
	 * Re-encodes the picked image as JPEG, quality 100, over the same file and then uploads it.
	 * This keeps the bytes consistent with the ".jpeg" name and the "image/jpeg" type sent later.
	 * If decoding fails, the file is uploaded unchanged.
	 */
	public static void uploadAndShareImage2(final Uri imageUri, String chatJid, String recipients, final String messageId) {
		Logger.logInfo("IncomingCallActivity", "UPLOAD AND SHARE IMAGE REQUEST");
		Bitmap bmpSend = null;
		String filePath = Utils2.getPathFromUri(imageUri);
		File file = new File(filePath);

		try {
			bmpSend = BitmapFactory.decodeStream(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		try {
			// Only rewrite the file when it could be decoded, so it is not emptied
			if (bmpSend != null) {
				FileOutputStream fout = new FileOutputStream(file);
				bmpSend.compress(Bitmap.CompressFormat.JPEG, 100, fout);
				bmpSend.recycle();
				fout.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		q params = new q();
		try {
			params.a("user", IdentityPrefs.getPhone());
			params.a("token", IdentityPrefs.getPassword());
			// The server-side name is the message id plus ".jpeg", e.g. "m42" becomes "m42.jpeg".
			params.a("filename", messageId + ".jpeg");
			params.a("action", "share");
			params.a("file", file.getAbsoluteFile());
			params.a("recipients", recipients);
		} catch (FileNotFoundException e) {
			// the request is sent with the parameters set so far
		}

		u fileClient1 = new u();
		fileClient1.a(240000);

		Logger.logInfo("IncomingCallActivity", "UPLOAD AND SHARE IMAGE PARAMS: recipients=" + recipients + ", filename=" + messageId + ".jpeg");
		fileClient1.a(AppConfig.apiBaseUrl + "FileUpload", params, new com.d.a.a.i() {
			@Override
			public void a(int webServiceId, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Logger.logInfo("IncomingCallActivity", "UPLOAD AND SHARE IMAGE FAILED");
				try {
					ChatDatabase.getInstance(Data.currentActivity).openDatabase();
					ContentValues values = new ContentValues();
					values.put("file_status", 2);
					values.put("is_own", "4");
					ChatDatabase.getInstance(Data.currentActivity).updateMessage(messageId, values);
					ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// Only the first entry with this id is updated. A message not in the loaded
					// list changes only in the database.
					for (int i = 0; i < messages.size(); i++) {
						if (messages.get(i).messageId.equals(messageId)) {
							messages.get(i).fileStatus = 2;
							messages.get(i).status = "4";
							break;
						}
					}
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void a(int webServiceId, Header[] headers, JSONObject response) {
				Logger.logInfo("IncomingCallActivity", "UPLOAD AND SHARE IMAGE SUCCESS");
				Logger.logInfo("IncomingCallActivity", "UPLOAD AND SHARE IMAGE RESPONSE: " + response.toString());
				try {
					ChatDatabase.getInstance(Data.currentActivity).openDatabase();
					ContentValues values = new ContentValues();
					// Success is file_status 3. The server's fileId is stored before the chat
					// message that references it is sent.
					values.put("file_status", 3);
					ChatDatabase.getInstance(Data.currentActivity).updateMessage(messageId, values);
					ChatDatabase.getInstance(Data.currentActivity).updateFileId(messageId, response.getString("fileId"));
					ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
				} catch (Exception e) {
					e.printStackTrace();
				}
				String chatType = "chat";
				// isGroupChat must be non-null. Only the exact string "true" selects "muc".
				if (isGroupChat.equals("true")) {
					chatType = "muc";
				}
				try {
					// The recipient is read from callerNumber2 when the response arrives. It is
					// not captured when the upload starts. file.length() is the size after
					// re-encoding.
					Data.connectionConfig.sendFileMessage(Utils2.getPhonePart(callerNumber2), Utils2.getPhonePart(callerNumber2), response.getString("fileId"), "image/jpeg", "", "title", file.length(), chatType, "image", messageId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Places a GSM call through the system dialer, or for VoIP re-registers with switchServer and
	 * dials on a background thread.
	 */
	private void dialCall(String number) {
		Logger.logInfo("IncomingCallActivity", "dial voip: " + isVoipCall);

		if (!isVoipCall) {
			Intent intent = new Intent(Intent.ACTION_CALL);
			Logger.logInfo("IncomingCallActivity", "GSM CALL: " + number);
			try {
				// An unknown number is saved as a raw contact named "Quatelin call" first. If that
				// fails, the call still goes ahead.
				if (!Utils2.contactExists2(this, number)) {
					Utils2.createRawContact("Quatelin call", number, "", this);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (SettingsPrefs.isShowDebugSettings(Data.currentActivity)) {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(IncomingCallActivitym.this, "GSM CALL: " + number, Toast.LENGTH_SHORT).show();
					}
				});
			}
			intent.setData(Uri.parse("tel:" + number));
			try {
				// The intent is pinned to the telecom package on API 21+ and to com.android.phone
				// before that. If nothing in that package handles it, the catch below retries
				// without a package.
				if (Build.VERSION.SDK_INT >= 21) {
					intent.setPackage("com.android.server.telecom");
				} else {
					intent.setPackage("com.android.phone");
				}
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Logger.logWarning("IncomingCallActivity", "GSM CALL: no dialer package found");
				Intent testIntent = new Intent(Intent.ACTION_CALL);
				Uri data = Uri.parse("tel:" + number);
				PackageManager pkManager = this.getPackageManager();
				// This query runs on an intent without data and only feeds the log.
				List<ResolveInfo> lAct = pkManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
				for (int i = 0; i < lAct.size(); i++) {
					Logger.logInfo("IncomingCallActivity", "DIALER PACKAGE (?): " + lAct.get(i).toString().toLowerCase());
				}
				testIntent.setData(data);
				try {
					startActivity(testIntent);
				} catch (SecurityException s) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Logger.logInfo("IncomingCallActivity", "VOIP CALL: " + switchServer);

			// The answered path sets Data.isConnecting and opens IncomingVoipCallActivity with the
			// same extras before the dial thread starts.
			if (isCallAnswered) {
				Data.isConnecting = true;
				Intent i = new Intent(this, IncomingVoipCallActivity.class);
				i.putExtras(callExtras);
				startActivity(i);
				overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
			}
			if (SettingsPrefs.isShowDebugSettings(Data.currentActivity)) {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(IncomingCallActivitym.this, "VOIP CALL: " + switchServer, Toast.LENGTH_SHORT).show();
					}
				});
			}
			try {
				CallOverlayViewService.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Thread voipThread = new Thread(new Runnable() {
				public void run() {
					// switchServer must be "host:port". A missing colon or a non-numeric port
					// throws here, and the thread then ends without dialing.
					String server = switchServer.split(":")[0];
					int port = Integer.parseInt(switchServer.split(":")[1]);
					reRegisterVoip2(server, port);
					Intent activeCallActivityIntent = new Intent(Data.currentActivity, CallActivity.class);
					activeCallActivityIntent.putExtra("call_id", Data.currentNumber);

					activeCallActivityIntent.setAction("net.obvovan.sipsdk.ACTIVE_CALL");
					try {
						// Throws when the overlay image is missing or not a BitmapDrawable. The
						// catch then repeats the country-avatar lookup, but its text uses
						// Data.lastLanguage instead of callerName.
						BitmapDrawable bd = (BitmapDrawable) CallOverlayViewService.profileImage.getDrawable();

						if (bd.getBitmap() != null) {
							VoipClient.getInstance().setNotificationResources2(activeCallActivityIntent, 1001, R.drawable.call_icon, bd.getBitmap(), "Quatelin call", "in call with " + callerName);
						} else {
							Bitmap countryAvatar = null;
							// An empty lastCountry gives no avatar. Otherwise "<country>.jpeg" is
							// preferred over "<country>_gen.jpeg", both in /.QuatelinData on
							// external storage. For example, "fr" tries fr.jpeg and then
							// fr_gen.jpeg.
							if (Data.lastCountry.equals("")) {
								countryAvatar = null;
							} else if (new File(Environment.getExternalStorageDirectory() + DATA_DIRECTORY + "/" + Data.lastCountry + IMAGE_EXTENSION).exists()) {
								try {
									Options options = new Options();
									String imagePath = Environment.getExternalStorageDirectory() + DATA_DIRECTORY + "/" + Data.lastCountry + IMAGE_EXTENSION;
									countryAvatar = BitmapFactory.decodeFile(imagePath, options);
									countryAvatar = Utils2.cropCenter2(countryAvatar);
									countryAvatar = Utils2.scaleToSquare(countryAvatar, 300);
									countryAvatar = Utils2.getRoundedCornerBitmap(countryAvatar, 1000);
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else if (new File(Environment.getExternalStorageDirectory() + DATA_DIRECTORY + "/" + Data.lastCountry + GENERATED_IMAGE + IMAGE_EXTENSION).exists()) {
								try {
									Options options = new Options();
									String imagePath = Environment.getExternalStorageDirectory() + DATA_DIRECTORY + "/" + Data.lastCountry + GENERATED_IMAGE + IMAGE_EXTENSION;
									countryAvatar = BitmapFactory.decodeFile(imagePath, options);
									countryAvatar = Utils2.cropCenter2(countryAvatar);
									countryAvatar = Utils2.scaleToSquare(countryAvatar, 300);
									countryAvatar = Utils2.getRoundedCornerBitmap(countryAvatar, 1000);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							if (countryAvatar != null) {
								VoipClient.getInstance().setNotificationResources2(activeCallActivityIntent, 1001, R.drawable.call_icon, Utils2.addShortcutCallIcon(countryAvatar), "Quatelin call", "in call with " + callerName);
							} else {
								VoipClient.getInstance().setNotificationResources3(activeCallActivityIntent, R.drawable.call_icon, "Quatelin call", "in call with " + callerName);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						Bitmap countryAvatar = null;
						if (Data.lastCountry.equals("")) {
							countryAvatar = null;
						} else if (new File(Environment.getExternalStorageDirectory() + DATA_DIRECTORY + "/" + Data.lastCountry + IMAGE_EXTENSION).exists()) {
							try {
								Options options = new Options();
								String imagePath = Environment.getExternalStorageDirectory() + DATA_DIRECTORY + "/" + Data.lastCountry + IMAGE_EXTENSION;
								countryAvatar = BitmapFactory.decodeFile(imagePath, options);
								countryAvatar = Utils2.cropCenter2(countryAvatar);
								countryAvatar = Utils2.scaleToSquare(countryAvatar, 300);
								countryAvatar = Utils2.getRoundedCornerBitmap(countryAvatar, 1000);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						} else if (new File(Environment.getExternalStorageDirectory() + DATA_DIRECTORY + "/" + Data.lastCountry + GENERATED_IMAGE + IMAGE_EXTENSION).exists()) {
							try {
								Options options = new Options();
								String imagePath = Environment.getExternalStorageDirectory() + DATA_DIRECTORY + "/" + Data.lastCountry + GENERATED_IMAGE + IMAGE_EXTENSION;
								countryAvatar = BitmapFactory.decodeFile(imagePath, options);
								countryAvatar = Utils2.cropCenter2(countryAvatar);
								countryAvatar = Utils2.scaleToSquare(countryAvatar, 300);
								countryAvatar = Utils2.getRoundedCornerBitmap(countryAvatar, 1000);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
						if (countryAvatar != null) {
							VoipClient.getInstance().setNotificationResources2(activeCallActivityIntent, 1001, R.drawable.call_icon, Utils2.addShortcutCallIcon(countryAvatar), "Quatelin call", "in call with " + Data.lastLanguage);
						} else {
							VoipClient.getInstance().setNotificationResources3(activeCallActivityIntent, R.drawable.call_icon, "Quatelin call", "in call with " + Data.lastLanguage);
						}
					}

					// Wait up to 20 times 500 ms for the VoIP registration
					int waitCount = 1;
					while (true) {
						// Registration is checked before each sleep, so an already registered
						// client dials at once. After 20 sleeps, about 10 s, it goes on
						// unregistered.
						if (VoipClient.getInstance().isRegistered2()) {
							break;
						} else if (waitCount > 20) {
							break;
						}
						try {
							Logger.logInfo("IncomingCallActivity", "(" + waitCount + ") voip thread sleep");
							Thread.sleep(500);
						} catch (Exception e) {
							e.printStackTrace();
						}
						waitCount++;
					}

					// Dials only while the overlay service or the non-overlay screen still exists,
					// or the call was answered. Otherwise the thread ends without dialing.
					if (Utils2.isMyServiceRunning2(CallOverlayViewService.class) || NonOverlayCallActivity.activeActivity != null || isCallAnswered) {
						VoipClient.getInstance().dial2("vp_" + callToken);
					}
				}
			});
			voipThread.start();
		}
	}

	/**
	 * Loads messages off the UI thread, then rebuilds the adapter on it. Data.currentActivity and
	 * messageList must be set.
	 */
	public static void loadMessages() {
		Logger.logInfo("IncomingCallActivity", "getMessagesFromDB() jid: " + callerNumber2);
		Thread loadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				ChatDatabase.getInstance(Data.currentActivity).openDatabase();
				messages = ChatDatabase.getInstance(Data.currentActivity).getMessages(callerNumber2, holdState * 20);
				ChatDatabase.getInstance(Data.currentActivity).markMessagesRead(callerNumber2);
				ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
				Data.currentActivity.runOnUiThread(new Runnable() {
					public void run() {
						String chatType = "chat";
						if (isGroupChat.equals("true")) {
							chatType = "muc";
						}
						// A new adapter is created on every load and replaces the static one the
						// upload callbacks notify.
						adapter = new MessageAdapter(Data.currentActivity, R.layout.activity_incoming_call_m, messages, 3, participants, chatType);
						messageList.setAdapter(adapter);
						try {
							scrollToBottom();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// File counters are requested only while firstLoad is true. This block
						// sets it false, so later loads skip the request.
						if (firstLoad) {
							firstLoad = false;
							String uids = "";
							for (int i = 0; i < messages.size(); i++) {
								if (messages.get(i).messageType == 1 || messages.get(i).messageType == 2) {
									if (messages.get(i).jid != null) {
										uids += messages.get(i).jid + ",";
									}
								}
							}
							// The trailing comma is dropped, so "a,b," becomes "a,b".
							if (uids.length() > 1) {
								uids = uids.substring(0, uids.length() - 1);
							}
							if (!uids.equals("")) {
								requestFileCounters(uids, false);
							}
						}
						// Update the status of unread messages from other senders
						try {
							final String chatType2 = chatType;
							Thread thread = new Thread(new Runnable() {
								@Override
								public void run() {
									for (int i = 0; i < messages.size(); i++) {
										// A status of "1" counts as final. Others are re-sent only
										// for messages from other senders while online, and the
										// returned status replaces the stored one.
										if (!messages.get(i).status.equals("1")) {
											if (!messages.get(i).sender.equals(IdentityPrefs.getPhone()) && NetworkUtils.isOnline()) {
												messages.get(i).status = Data.connectionConfig.sendMessageStatus(Utils2.getPhonePart(callerNumber2), messages.get(i).sender, chatType2, messages.get(i).messageId);
											}
										}
									}
								}
							});
							thread.start();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
		loadThread.start();
	}

	public static void scrollToBottom() {
		try {
			// Posted so the selection runs after the list has taken the new adapter. An empty list
			// gives -1.
			messageList.post(new Runnable() {
				@Override
				public void run() {
					messageList.setSelection(messageList.getCount() - 1);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void stopRingtone() {
		Logger.logInfo("IncomingCallActivity", "stopRingtone");
		try {
			// Null-safe, and stops only a ringtone that is actually playing.
			if (ringtone != null && ringtone.isPlaying()) {
				ringtone.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showAttachmentDialog() {

		final ChooseMediaDialog d =  new ChooseMediaDialog(this, R.layout.dialog_choose_input_chat);
		// Color 0 is fully transparent, so only the layout's own background shows.
		d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		d.show();

		d.cancelText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
			}
		});

		d.takePhotoText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
				String fileName = "share.png";
				// A millisecond prefix keeps titles distinct, e.g. "<millis>_share.png".
				fileName = System.currentTimeMillis() + "_" + fileName;
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, fileName);
				// The camera writes into this new MediaStore entry. The URI is kept in
				// Data.notificationUri for handling the result with request code 1.
				Data.notificationUri = Data.currentActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Data.notificationUri);
				try {
					intent.putExtra("return-data", true);
					startActivityForResult(intent, 1);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});


		d.chooseGalleryText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
				String chatType = "chat";
				if (isGroupChat.equals("true")) {
					chatType = "muc";
				}

				Intent galIntent = new Intent(IncomingCallActivitym.this, AlbumSelectActivity.class);
				galIntent.putExtra("chatJid", callerNumber2);
				galIntent.putExtra("type", chatType);
				galIntent.putExtra("limit", dortevik.b.a_2.a);
				startActivity(galIntent);
				overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
			}
		});

		d.chooseVideoText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
				Intent gIntent = new Intent();
				gIntent.setType("video/*");
				gIntent.setAction(Intent.ACTION_PICK);
				// Picking and capturing video share request code 4, so their results arrive under
				// the same code.
				startActivityForResult(gIntent, 4);
			}
		});

		d.captureVideoText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
				Intent cIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				cIntent.putExtra(MediaStore.EXTRA_OUTPUT, getOutputUri());
				// Quality 0 requests low-quality video. The size limit is in bytes.
				cIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
				cIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, SettingsPrefs.getMaxFileSize(IncomingCallActivitym.this));
				startActivityForResult(cIntent, 4);
			}
		});
	}

}
