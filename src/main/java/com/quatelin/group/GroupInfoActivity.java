/*
 * Shows a group chat's info screen with the group name and image, its member list, a call button,
 * and entry points to chat, edit, call log and adding members. onCreate binds the views into
 * static fields, reads the call-log count and ban state from ChatDatabase, and wires every
 * listener. onResume reloads the image and member list each time the screen returns. The group
 * always comes from Data.chat, so that must be set before the screen starts. Members are held in
 * the static members list, which the adapter, the tap handlers and startGroupCall all read and
 * change.
 */
package com.quatelin.group;

import adapters.GroupInfoMembersAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.google.android.gms.analytics.Tracker;
import com.quatelin.R;
import com.quatelin.call.NonOverlayCallActivity;
import com.quatelin.chat.ChatActivity;
import com.quatelin.main.ContactInfoActivity;
import com.quatelin.main.MainActivity;
import com.quatelin.preview.CropActivity;
import com.rockerhieu.emojicon.EmojiconHandler;

import app.ui.observer.UiChangesObserver;
import app.xmpp.XmppClient;

import data.AppConfig;
import data.ChatDatabase;
import data.ChatMessage;
import data.ContactInfo;
import data.Data;
import data.GroupMember;
import data.HistoryEntry;

import dialogs.ChooseInputDialog;
import dialogs.CustomBigToast;
import dialogs.GroupImageDialog;

import services.CallOverlayViewService;

import utils.image.ShadowCircleTransform;
import utils.image.StackBlurTransformation;

import utils.Logger;
import utils.NetworkUtils;
import utils.Utils2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GroupInfoActivity extends AppCompatActivity implements Animation.AnimationListener {
	/**
	 * Static view fields are assigned in findViews and read by the static methods
	 * setDirectCallButton3 and updateMemberList2, which run without an instance. They point at the
	 * views of the most recently created instance.
	 */
	public static ImageView callButton, directCallButton, backButton, editButton, logButton, chatButton, groupImage,
			backgroundImage, editGroupImageButton, addButton, addContactButton, addNumberButton, directCallIndicator;
	private View dividerView;
	TextView addText, addContactText, addNumberText;

	public static Animation wobbleAnimation, fadeInAnimation, fadeOutAnimation, addTextFadeInAnimation,
			addTextFadeOutAnimation;
	public static GroupInfoMembersAdapter membersAdapter;
	/**
	 * The list the adapter shows. It stays null until the first updateMemberList2. Each
	 * GroupMember's selected flag is toggled by row taps and read by startGroupCall to pick who is
	 * called.
	 */
	public static List<GroupMember> members = null;
	public static ListView membersListView;
	public static EditText groupNameText;
	public static TextView joinText;
	public static RelativeLayout addMemberLayout;
	public static EditText inputText = null;
	public static Activity instance;
	/**
	 * When true, the next updateMemberList2 that finds a live XMPP connection fetches the server
	 * member list and clears this flag. onCreate sets it again.
	 */
	public static boolean loadMembersFromServer = true;
	/**
	 * When true, the next updateMemberList2 keeps the current members list without reading the
	 * database, then resets this to false.
	 */
	public static boolean skipMemberReload = false;
	private TranslateAnimation contactSlideOut, numberSlideOut, contactSlideIn, numberSlideIn;
	/**
	 * Tracks whether the contact and number buttons are slid out. Their click and touch handlers
	 * only act while it is true.
	 */
	private boolean addMenuOpen = false;
    /**
     * SystemClock.elapsedRealtime of the last call tap that passed the debounce in startGroupCall.
     */
    private long lastCallClick = 0;
    private boolean chatBanned = false;

	public void onStart() {
		super.onStart();
	}

	/**
	 * Writes an info message into the group chat on a background thread, so the database work
	 * stays off the UI thread. It also sets the chat row's timestamp to the same seconds value, so
	 * the chat is stamped with this message's time.
	 */
	private void addInfoMessage(final String message, final String jid) {
		Logger.logInfo("GroupInfoActivity", "addInfoMessage " + message);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				// The time in whole seconds is used as both message id and timestamp. For example,
				// 12345678901 ms becomes "12345678".
				String t = "" + System.currentTimeMillis() / 1000L;
				ChatDatabase.getInstance(Data.currentActivity).openDatabase();

				// The message is attributed to the user's own phone number and name from the
				// connection manager.
				ChatMessage message2 = new ChatMessage(t, jid,
						Data.connectionManager.getPhone(),
						Data.connectionManager.getName(), message, t, "false",
						"1", "false", "false", 4, "", null, 0);

				ChatDatabase.getInstance(Data.currentActivity).addMessage(
						message2);
				ContentValues cv = new ContentValues();
				cv.put("timestamp", t);
				ChatDatabase.getInstance(Data.currentActivity).updateChat(jid,
						cv);
				ChatDatabase.getInstance(Data.currentActivity).closeDatabase();

			}
		});
		thread.start();
	}

	/**
	 * Reads the group's call status from the database on the calling thread and posts only the
	 * view changes to the UI thread through Data.currentActivity. Status 1 shows the join state:
	 * the direct call button, the join text and the animated indicator, with the chat button
	 * placed right of btnCall2. Any other status shows the plain call button and places the chat
	 * button right of btnCall. Both branches also size the chat button to 50 dp.
	 */
	public static void setDirectCallButton3() {
		Logger.logInfo("GroupInfoActivity", "setDirectCallButton()");
		ChatDatabase.getInstance(Data.currentActivity).openDatabase();
		int i = ChatDatabase.getInstance(Data.currentActivity).getCallStatus(
				Data.chat.jid);
		ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
		if (i == 1) {
			Data.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					callButton.setVisibility(View.INVISIBLE);
					directCallButton.setVisibility(View.VISIBLE);
					joinText.setVisibility(View.VISIBLE);
					directCallIndicator.setVisibility(View.VISIBLE);
					try{
					// The indicator's background is cast to AnimationDrawable. If it is a
					// different drawable, the exception is caught and the indicator simply shows
					// without animating.
					AnimationDrawable animation = (AnimationDrawable) directCallIndicator.getBackground();
					animation.start();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					try{
					
					android.widget.RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) chatButton.getLayoutParams();
					// addRule with RIGHT_OF replaces the anchor that an earlier call set for the
					// same rule. This re-anchors the chat button when the status flips between
					// calls.
					layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.btnCall2);
					layoutParams.width = (int) Utils2.dpToPx(50, Data.currentActivity);
					layoutParams.height = (int) Utils2.dpToPx(50, Data.currentActivity);
					chatButton.setLayoutParams(layoutParams);
					} catch (Exception e) {
					e.printStackTrace();
					}					
					
				}
			});
		}
		else {
			Data.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					callButton.setVisibility(View.VISIBLE);
					directCallButton.setVisibility(View.GONE);
					joinText.setVisibility(View.GONE);
					directCallIndicator.setVisibility(View.GONE);
					
					try{
						
						android.widget.RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) chatButton.getLayoutParams();
						layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.btnCall);
						layoutParams.width = (int) Utils2.dpToPx(50, Data.currentActivity);
						layoutParams.height = (int) Utils2.dpToPx(50, Data.currentActivity);
						chatButton.setLayoutParams(layoutParams);
						} catch (Exception e) {
						e.printStackTrace();
						}	
					
				}
			});
		}
	}

	/**
	 * Rebuilds the member list shown in the list view, and touches views, so it must run on the UI
	 * thread. Unless skipMemberReload is set, it reads members from the database. On the first
	 * call with a live connection, it also fetches the server list and uses it only when its size
	 * differs from the database list and is non-zero. For example, with 3 in the database and 4 on
	 * the server, the server list wins. With the server at 0, or both at 3, the database list
	 * stays. It then strips placeholders, moves the own entry last and attaches a new adapter.
	 */
	public static void updateMemberList2() {
		Logger.logInfo("GroupInfoActivity", "updateMemberList()");
		ArrayList arrayList = new ArrayList();
		if (!skipMemberReload) {
			ChatDatabase.getInstance(Data.currentActivity).openDatabase();
			members = ChatDatabase.getInstance(Data.currentActivity).getMembers2(
					Data.chat.jid);
			ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
			Logger.logInfo("GroupInfoActivity",
					"Members (in db): " + members.size());

			if (XmppClient.connection != null
					&& XmppClient.connection.isConnected() && loadMembersFromServer) {
				// The flag is cleared before fetching, so an empty fetch is not repeated on later
				// resumes.
				loadMembersFromServer = false;
				List<GroupMember> muc_member = UiChangesObserver
						.listGroupMembers(Data.chat.jid);
				if (members.size() != muc_member.size()
						&& muc_member.size() > 0) {
					Logger.logInfo("GroupInfoActivity", "reset members");
					members = muc_member;
				}

			}

		}
		skipMemberReload = false;
		
		
		// The i-- after a removal re-checks the index the next element slid into, so back-to-back
		// "add_member" placeholders are all removed.
		for (int i = 0; i < members.size(); i++) {
			
			if (members.get(i).type.equals("add_member"))
				members.remove(i--);
		}
		

		// own entry is moved to the end of the list
		GroupMember v = null;
		for (int i = 0; i < members.size(); i++) {
			if (members.get(i).number.equals(Data.connectionManager.getIdentity())) {
				v =  members.get(i);
				members.remove(i);
			}
		}
		// If the own number is not in the list, the order is left unchanged.
		if (v != null)
		members.add(v);
		
		addMemberLayout.setVisibility(View.VISIBLE);
		
		// A fresh adapter is attached every time, so the list view picks up the members even when
		// the list object was replaced by the server list.
		membersAdapter = new GroupInfoMembersAdapter(Data.currentActivity,
				R.layout.activity_group_info, members);
		membersListView.setAdapter(membersAdapter);
	}

	/**
	 * Places a call to the selected members. It checks, in order, a 3-second tap debounce, network
	 * availability, and overlay permission on API 23 and up. It then builds a comma-separated
	 * destination string and records the call in the system call log and in the chat history. It
	 * writes an outgoing-call info message unless joining a direct call, and places the call.
	 * Finally it opens either NonOverlayCallActivity or the overlay service. No network shows a
	 * toast.
	 */
	private void startGroupCall() {
		// ignore repeated taps within 3 seconds
		if(SystemClock.elapsedRealtime() - lastCallClick < 3000){
	         return;
	      }
	      // The time is stored before the network check, so a tap rejected for no connection still
	      // starts the 3-second window.
	      lastCallClick = SystemClock.elapsedRealtime();
		
		if (NetworkUtils.isNetworkAvailable()){
		
		// On API 23 and up, a false result from checkOverlayPermission2 ends the method here with
		// no further action.
		if (android.os.Build.VERSION.SDK_INT < 23
				|| (android.os.Build.VERSION.SDK_INT >= 23 && MainActivity
						.checkOverlayPermission2(this, 8))){
		Tracker tracker = Data.getInstance().getTracker();
		tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Android").setAction("Group call (group info)").setLabel(Data.connectionManager.getPhone()).build());
		
		if (members.size() > 0) {
			String str = "";
			// Data.callParticipants is replaced on each call and holds only the selected members.
			// The list index becomes the ContactInfo's first argument.
			Data.callParticipants = new ArrayList<ContactInfo>();
			for (int i = 0; i < members.size(); i++) {
				if (!members.get(i).type.equals("add_member")) {
				if (members.get(i).selected == 1) {
					try {
						Data.callParticipants.add(new ContactInfo(i, members
								.get(i).name, "", members.get(i).imageUri,
								members.get(i).number, null, 300));

						String num = members.get(i).number;
						// A number starting "549" loses those three characters and gets "54" back.
						// For example, "5491122" becomes "541122".
						if (num.startsWith("549"))
							num = "54" + num.substring(3);

						// A comma follows every selected number except one at the last list index.
						// For members A (selected), B (selected), C (not selected), this gives
						// "a,b,", which the trim below turns into "a,b".
						if (i == members.size() - 1)
							str = str + num;
						else
							str = str + num + ",";

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			}

			// The trailing comma is removed only when there is more than one member and the string
			// is longer than one character.
			if (members.size() > 1
					&& str.length() > 1
					&& str.substring(str.length() - 1, str.length()).equals(
							","))
				str = str.substring(0, str.length() - 1);

			Logger.logWarning("GroupInfoActivity", "dest: " + str);

			// Nothing is called when no member is selected, or when the only selected number is
			// the user's own identity.
			if (!str.equals(Data.connectionManager.getIdentity())
					&& !str.equals("")) {

				ChatDatabase.getInstance(this).openDatabase();
				// The database stays open across both writes: the system call-log entry keyed by
				// the chat's database id, and the group's history entry.
				Utils2.insertCallLog2(
						"000000"
								+ ChatDatabase.getInstance(this)
										.getChatIdByJid(
												Data.chat.jid),
						Data.chat.name, 2, Data.chat.jid);
				ChatDatabase.getInstance(this).addLog(
						new HistoryEntry(Data.chat.jid,
								Data.connectionManager.getIdentity(), ""
										+ System.currentTimeMillis() / 1000L,
								2, 1));
				ChatDatabase.getInstance(this).closeDatabase();

				// Data.lastCountry carries the group jid, and the NonOverlayCallActivity extras
				// below read it back.
				Data.lastCountry = Data.chat.jid;

				boolean isDirectCall = false;
				ChatDatabase.getInstance(Data.currentActivity)
						.openDatabase();
				// Status 1 is the same state setDirectCallButton3 shows as joinable. In that case
				// placeCall gets isDirectCall true and no outgoing-call message is written.
				int i = ChatDatabase.getInstance(Data.currentActivity)
						.getCallStatus(Data.chat.jid);
				ChatDatabase.getInstance(Data.currentActivity)
						.closeDatabase();
				if (i == 1)
					isDirectCall = true;

				if (!isDirectCall) 
				addInfoMessage("   "
						+ Data.connectionManager.getIdentityName()
						+ getResources().getString(
								R.string.info_outgoing_group_call),
						Data.chat.jid);

				MainActivity.placeCall(str, true, isDirectCall);

				// With exactly one member, the helper carries that member's details. Otherwise it
				// carries the group name, the group image and the joined number string.
				if (members.size() == 1)
					Data.voipHelper = new ContactInfo(0, members.get(0).name,
							"", members.get(0).imageUri, members.get(0).number,null);
				else
					Data.voipHelper = new ContactInfo(0, groupNameText.getText()
							.toString(), "", Data.chat.imagePath, str,
							null);

				Data.callType = "group";
				Data.callerName = "";
				Data.callDisplayName = groupNameText.getText().toString();

				// The full-screen call activity is used only when neither the system overlay
				// permission nor the app's stored overlay preference is granted. Otherwise the
				// floating overlay service shows the call.
				if (android.os.Build.VERSION.SDK_INT >= 23
						&& !Settings
								.canDrawOverlays(Data.appContext)
						&& !Data.settingsPrefs
								.isOverlayPermission(Data.currentActivity)) {

					Intent callIntent = new Intent(Data.currentActivity,
							NonOverlayCallActivity.class);
					callIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					callIntent.putExtra("callerNumber",
							Utils2.getPhonePart(Data.lastCountry));
					callIntent.putExtra("callerName", Data.callerName);
					callIntent.putExtra("isConf", "true");
					callIntent.putExtra("identity", Data.callIdentity);
					callIntent.putExtra("jid",
							Utils2.getPhonePart(Data.chat.jid));

					startActivity(callIntent);
					overridePendingTransition(R.anim.activity_fade_in,
							R.anim.activity_fade_out);
				} else {
					Intent serviceIntent = new Intent(Data.currentActivity,
							CallOverlayViewService.class);
					Data.currentActivity.startService(serviceIntent);
				}

			}
		}
	} 
	} else CustomBigToast.showBigToast(this, 2, getResources().getString(R.string.toast_outgoing_call_no_connection));
	

	}

	/**
	 * Picks the image sources for the round group image and the blurred background. A path
	 * containing "none", or an empty path, uses the bundled defaults. An existing file feeds the
	 * round image, and also the background unless the path contains "gen", which gets the default
	 * background. A missing file is downloaded from the server for both. Any exception, such as a
	 * null imagePath, is caught and leaves the previous images in place.
	 */
	private void loadGroupImage() {

		try {
			
			if(Data.chat.imagePath.toString().contains("none") || Data.chat.imagePath.toString().equals("")){
				
				Picasso.with(this).load(R.drawable.group_call_bg).resize(500, 300).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);
				Picasso.with(this).load(R.drawable.default_profile).resize(400, 400).centerCrop().transform(new ShadowCircleTransform()).into(groupImage);
				
			} else {
			
			File file = new File(Data.chat.imagePath);
			if (file.exists()) {
				Picasso.with(this).load(Uri.fromFile(file)).resize(400, 400).centerCrop().transform(new ShadowCircleTransform()).into(groupImage);
				if(Data.chat.imagePath.toString().contains("gen"))
					Picasso.with(this).load(R.drawable.group_call_bg).resize(500, 300).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);
				else 
					Picasso.with(this).load(Uri.fromFile(file)).resize(500, 300).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);
			} else {
				Logger.logInfo("GroupInfoActivity", "download groupImage (0) jid: "
						+ Data.chat.jid);
				// The download request carries the account's phone number and token from the
				// connection manager, and the group jid as the file id, with the preview variant
				// requested.
				String img_url = AppConfig.apiBaseUrl + "FileDownload?" + "user="
		                + Data.connectionManager.getPhone() + "&"
		                + "token=" + Data.connectionManager.getPassword()
		                + "&action=groupImage&fileId=" + Data.chat.jid
		                + "&preview=true&from=";
					
				Picasso.with(this).load(img_url).resize(400, 400).centerCrop().transform(new ShadowCircleTransform()).into(groupImage);
				Picasso.with(this).load(img_url).resize(500, 300).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);
				
			}
			
			
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Offers a camera shot or a gallery pick for a new group image. The listeners are set on the
	 * dialog's static text views after it is shown. Both choices use request code 1, which
	 * onActivityResult turns into a trip to CropActivity.
	 */
	private void showImageSourceDialog() {
		final ChooseInputDialog dialog = new ChooseInputDialog(this,
				R.layout.dialog_choose_input);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.show();

		ChooseInputDialog.cancelText
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

		ChooseInputDialog.takePhotoText
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();

						String picName = Data.chat.jid + ".jpg";
						ContentValues val = new ContentValues();
						val.put(MediaStore.Images.Media.TITLE, picName);
						// An empty MediaStore image titled after the group jid is created and its
						// URI passed as the camera's output. The URI is kept in
						// Data.pickedImageUri because the camera result may carry no data.
						Data.pickedImageUri = Data.currentActivity
								.getContentResolver().insert(
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										val);
						Intent iCapture = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						iCapture.putExtra(MediaStore.EXTRA_OUTPUT,
								Data.pickedImageUri);
						try {
							iCapture.putExtra("return-data", true);
							// If no app handles the capture intent, the exception is caught and
							// nothing opens.
							startActivityForResult(iCapture, 1);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}

					}
				});

		ChooseInputDialog.chooseGalleryText
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						Intent i = new Intent();
						i.setType("image/*");
						i.setAction(Intent.ACTION_GET_CONTENT);
						startActivityForResult(
								Intent.createChooser(i, "Select Picture"), 1);
					}
				});

	}

	/**
	 * Must run after setContentView, since every lookup reads the inflated layout.
	 */
	private void findViews() {

		directCallIndicator = (ImageView) findViewById(R.id.ivDirectCall);
		joinText = (TextView) findViewById(R.id.tvJoin);
		callButton = (ImageView) findViewById(R.id.btnCall);
		directCallButton = (ImageView) findViewById(R.id.btnCall2);
		membersListView = (ListView) findViewById(R.id.lvMembers);
		groupNameText = (EditText) findViewById(R.id.tvGroupName);
		groupImage = (ImageView) findViewById(R.id.ivGroupImage);
		backgroundImage = (ImageView) findViewById(R.id.ivBackground);
		chatButton = (ImageView) findViewById(R.id.ivChat);
		editButton = (ImageView) findViewById(R.id.ivEdit);
		logButton = (ImageView) findViewById(R.id.ivLog);
		editGroupImageButton = (ImageView) findViewById(R.id.ivEditGroupImage);
		dividerView = (View) findViewById(R.id.view4);
		addMemberLayout = (RelativeLayout) findViewById(R.id.addMember);
		addButton = (ImageView) findViewById(R.id.ivAdd);
		addContactButton = (ImageView) findViewById(R.id.ivContact);
		addNumberButton = (ImageView) findViewById(R.id.ivNumber);
		addText = (TextView) findViewById(R.id.tvAddText);
		addContactText = (TextView) findViewById(R.id.tvAddContact);
		addNumberText = (TextView) findViewById(R.id.tvAddNumber);
		backButton = (ImageView) findViewById(R.id.ivTopBack);
		
		addMemberLayout.setEnabled(false);
	}

	/**
	 * Handles only request code 1 with RESULT_OK. A gallery pick returns its URI in
	 * data.getData(), which overrides the stored one. A camera shot keeps the URI created before
	 * capture. If either gave a URI, CropActivity is opened and told it came from GroupInfo.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.logInfo("GroupInfoActivity", "onActivityResult");
		Logger.logInfo("GroupInfoActivity", "requestCode: " + requestCode
				+ "   resultCode: " + resultCode);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:

				if (data != null) {
					Logger.logWarning("GroupInfoActivity", "Intent value:"+ data.toString());
					// Wenn es die Gallery ist hat man die Uri schon..
					if (data.getData() != null) {
						Data.pickedImageUri = data.getData();

					}
					
				 
				}
				// If neither route produced a URI, cropping is skipped.
				if (Data.pickedImageUri != null)
				{
					
					Intent i = new Intent(Data.currentActivity,CropActivity.class);
					i.putExtra("activity", "GroupInfo");
					Data.currentActivity.startActivity(i);
					overridePendingTransition(R.anim.activity_fade_in,R.anim.activity_fade_out);
					
				}

				break;

			}
		}
	}

	/**
	 * Opening the add menu slides the contact button out. When that slide ends, both labels fade
	 * in. Other animations using this listener match neither branch and are ignored.
	 */
	public void onAnimationEnd(Animation paramAnimation)
	{
		
		 if (paramAnimation == contactSlideOut) {
	    	  	    		  
	    	  addContactText.startAnimation(fadeInAnimation);
	    	  addNumberText.startAnimation(fadeInAnimation);
	    	  
	      }
	    
		
	}

	public void onAnimationRepeat(Animation animation) {
		
	}

	  /**
	   * Closing the add menu slides the contact button back in, and both labels fade out as that
	   * slide starts.
	   */
	  public void onAnimationStart(Animation paramAnimation)
	  {
		
	    if (paramAnimation == contactSlideIn) {
	     
	    	addContactText.startAnimation(fadeOutAnimation);
	    	addNumberText.startAnimation(fadeOutAnimation);
	    	
	    }
	    
	    
	  }

	/**
	 * Finishes with the same fade transition used elsewhere instead of the default back animation.
	 */
	public void onBackPressed() {
		this.finish();
		overridePendingTransition(R.anim.activity_fade_in,
				R.anim.activity_fade_out);
	}

	/**
	 * instance and Data.currentActivity are set before findViews and setDirectCallButton3, which
	 * reads Data.currentActivity. The reload flags are reset, so the first onResume loads from the
	 * database and, if connected, from the server.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_info);
		instance = this;
		Data.currentActivity = this;
		findViews();
		GroupInfoActivity.skipMemberReload = false;
		Data.ledEnabled = false;
		GroupInfoActivity.loadMembersFromServer = true;
		groupNameText.setTypeface(Typeface.createFromAsset(this.getAssets(),"fonts/OpenSans-Bold.ttf"));

		int count=0;

		// The call-log count and ban state are read in one database session. On an exception they
		// keep 0 and false, so the log button keeps its layout visibility and the edit button
		// stays.
		try {

			ChatDatabase.getInstance(this).openDatabase();
			count = ChatDatabase.getInstance(this).getLogCallsCount(Data.chat.jid);
			
			 chatBanned = ChatDatabase.getInstance(this).isChatBanned(Data.chat.jid);			 
			ChatDatabase.getInstance(this).closeDatabase();

		} catch (Exception e) {
			e.printStackTrace();
		}

		 if(chatBanned)
			 editButton.setVisibility(View.GONE);

		
		 if(count>0)
			 logButton.setVisibility(View.VISIBLE);

		

		wobbleAnimation = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.wobble);
		fadeInAnimation = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fast_fade_in);

		fadeOutAnimation = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fast_fade_out);
		
		addTextFadeInAnimation = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fast_fade_in);
		
		addTextFadeOutAnimation = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fast_fade_out);

	     wobbleAnimation.setAnimationListener(this);
	     fadeInAnimation.setAnimationListener(this);
	     fadeOutAnimation.setAnimationListener(this);
	   

		try {
			if (Data.chat.name != null)
				groupNameText.setText(Data.chat.name);
		} catch (Exception e) {
			e.printStackTrace();

		}

		
		groupImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The image dialog opens only when there is a stored image whose path does not
				// contain "gen".
				if (Data.chat.imagePath != null && !Data.chat.imagePath.contains("gen")) {

					final GroupImageDialog dialog = new GroupImageDialog(
							GroupInfoActivity.this, R.layout.dialog_group_image);
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

					dialog.show();
				}
			}
		});

		editButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(GroupInfoActivity.this,GroupEditActivity.class);
				intent.putExtra("type", Data.chat.type);
				GroupInfoActivity.this.startActivity(intent);
				GroupInfoActivity.this.overridePendingTransition(R.anim.activity_fade_in,R.anim.activity_fade_out);
			}
		});


		// Offers "add contact" only for another member whose number is not already in the phone's
		// contacts. Each number is checked both as stored and with the current country code
		// replaced by "0"; the replacement acts on every occurrence. For example, with code "44",
		// "447700" is also checked as "07700". Returning true consumes the long press so the item
		// click does not also fire.
		membersListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(final AdapterView<?> view, View arg1, final int position, long arg3) {

				if (members != null && members.size() > 0) {
					if (!members.get(position).number.equals(Data.connectionManager.getIdentity())) {
						if (!Utils2.contactExists2(Data.currentActivity,members.get(position).number) && !Utils2.contactExists2(Data.currentActivity,members.get(position).number.replace(Data.getCurrentCountryCode(), "0"))) {

							try {

								// The member name is rendered with emoji spans at 20 dp for the
								// dialog title.
								SpannableStringBuilder sb = new SpannableStringBuilder(members.get(position).name);
								EmojiconHandler.addEmojis(Data.currentActivity,sb, (int) utils.Utils2.dpToPx(20, Data.currentActivity), 1, 15, 0, -1, false);

								Context mContext = new ContextThemeWrapper(GroupInfoActivity.this,R.style.MyAlertDialogStyle);
								AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

								builder.setTitle(sb);
								builder.setItems(
										new CharSequence[] { getString(R.string.menu_add_contact) },
										new DialogInterface.OnClickListener() {

											public void onClick(DialogInterface dialog,
													int which) {
												switch (which) {
												case 0:
											
													try {
														Intent intent = new Intent(
																Intent.ACTION_INSERT);
														intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
														intent.putExtra(ContactsContract.Intents.Insert.NAME,
																members.get(position).name);
														// The stored number gets a leading "+" in the
														// contact insert form.
														intent.putExtra(ContactsContract.Intents.Insert.PHONE,"+"+GroupInfoActivity.members.get(position).number);
														startActivity(intent);
													
													} catch (Exception e) {
														Logger.logWarning(
														"GroupInfoActivity",
														"addContactIntent Exception: "
																+ e);
														
													}

													break;
												}
											}
										});
								AlertDialog dialog = builder.create();
								dialog.show();

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}

				return true;
			}
		});

		
		
		// The user's own entry ignores taps. While Data.ledEnabled is set, which onCreate and
		// onDestroy clear, a tap opens contact info. It uses the first contact with the exact
		// number, or else a ContactInfo built from the member. Otherwise a tap toggles the
		// member's selected flag and swaps the checkbox icon directly on the row view. That flag
		// decides who startGroupCall dials.
		membersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				
				if (!members.get(position).number.equals(Data.connectionManager.getIdentity())) {
				
				if (Data.ledEnabled) {

					boolean first = false;
					for (int i = 0; i < Data.contacts.size(); i++) {
						if (Data.contacts.get(i).number.equals(members
								.get(position).number)) {
							
							Data.voipHelper = Data.contacts.get(i);
							
							Intent k = new Intent(GroupInfoActivity.this,
									ContactInfoActivity.class);
							k.putExtra("prevScreen", "GroupInfoActivity");
							GroupInfoActivity.this.startActivity(k);
							GroupInfoActivity.this.overridePendingTransition(
									R.anim.activity_fade_in,
									R.anim.activity_fade_out);
							first = true;
							break;
						}
					}

					if (!first) {

						ArrayList<String> numbers = new ArrayList<String>();
						numbers.add(members.get(position).number);
						
						Data.voipHelper = new ContactInfo(0, members.get(position).name, "", members.get(position).imageUri, members.get(position).number, numbers);
						
						
						
						
						Intent k = new Intent(GroupInfoActivity.this,
								ContactInfoActivity.class);
						k.putExtra("prevScreen", "GroupInfoActivity");
						GroupInfoActivity.this.startActivity(k);
						GroupInfoActivity.this.overridePendingTransition(
								R.anim.activity_fade_in,
								R.anim.activity_fade_out);

					}
				} else {
					
					ImageView checkBox = (ImageView) view.findViewById(R.id.ivVi);

					if (GroupInfoActivity.members.get(position).selected == 1) {
						GroupInfoActivity.members.get(position).selected = 0;
						checkBox.setImageResource(R.drawable.ii);
					}

					else {
						GroupInfoActivity.members.get(position).selected = 1;
						checkBox.setImageResource(R.drawable.v);
					}

				}
				}
			}
		});
		// Sets the call button state once at creation; onResume does not repeat it.
		setDirectCallButton3();

		callButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startGroupCall();
			}
		});

		// The join text starts the same call as the call button, so its tap shares the debounce.
		joinText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startGroupCall();
			}
		});

		chatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(GroupInfoActivity.this,
						ChatActivity.class);
				intent.putExtra("toJid", Data.chat.jid);
				intent.putExtra("chatJid", Data.chat.jid);
				intent.putExtra("chatName", Data.chat.name);
				intent.putExtra("type", "muc");
				GroupInfoActivity.this.startActivity(intent);
				GroupInfoActivity.this.overridePendingTransition(R.anim.activity_fast_fade_in,R.anim.activity_fast_fade_out);
			}
		});

		editGroupImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showImageSourceDialog();

			}
		});

		logButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent intent = new Intent(GroupInfoActivity.this,GroupRecentCallsActivity.class);

				Data.currentActivity.startActivity(intent);
				Data.currentActivity.overridePendingTransition(R.anim.activity_fade_in,R.anim.activity_fade_out);

			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GroupInfoActivity.this.onBackPressed();
			}
		});
		
		// The slide distances come from dimension resources. With fillAfter, each button stays at
		// its end position after 200 ms. These view animations move only the drawing, not the
		// touch area, so the add handlers check addMenuOpen.
		int distance = (int) this.getResources().getDimension(R.dimen.to_contact);
		int distance2 = (int) this.getResources().getDimension(R.dimen.to_number);
		contactSlideOut = new TranslateAnimation(0.0F, distance, 0.0F, 0.0F);
		contactSlideOut.setDuration(200L);
		contactSlideOut.setFillAfter(true);
		numberSlideOut = new TranslateAnimation(0.0F, distance2, 0.0F, 0.0F);
		numberSlideOut.setDuration(200L);
		numberSlideOut.setFillAfter(true);
		contactSlideIn = new TranslateAnimation(distance, 0.0F, 0.0F, 0.0F);
		contactSlideIn.setDuration(200L);
		contactSlideIn.setFillAfter(true);
		numberSlideIn = new TranslateAnimation(distance2, 0.0F, 0.0F, 0.0F);
		numberSlideIn.setDuration(200L);
		numberSlideIn.setFillAfter(true);
	    contactSlideOut.setAnimationListener(this);
	    contactSlideIn.setAnimationListener(this);
	    
	    
	    // Toggles the add menu. Opening fades out the add label, shows the pressed icon and slides
	    // both buttons out. Closing reverses each step.
	    addButton.setOnClickListener(new View.OnClickListener() {
	    	  public void onClick(View v) {
		    	  
		            try {
					      
					if (!addMenuOpen)
		            {
						addMenuOpen = true;
					    addText.startAnimation(addTextFadeOutAnimation);
		                addButton.setImageResource(R.drawable.add_hov);
		                addContactButton.startAnimation(contactSlideOut);
		                addNumberButton.startAnimation(numberSlideOut);
		        
		            } else {
		            	addMenuOpen = false;
		            	addText.startAnimation(addTextFadeInAnimation);
			            addButton.setImageResource(R.drawable.add);
			            addContactButton.startAnimation(contactSlideIn);
			            addNumberButton.startAnimation(numberSlideIn);
			            
			           
		            	
		            }
		      
		            } catch (Exception e) {
						e.printStackTrace();
					
					}
	      }
	           });
	    
	    
	      addContactText.setOnClickListener(new View.OnClickListener() {
	          public void onClick(View view)
	          {
	            if (addMenuOpen)
	            {
	              Intent k = new Intent(Data.currentActivity, AddContactActivity.class);
	              k.putExtra("activity", "GroupInfo");
	              Data.currentActivity.startActivity(k);
	              Data.currentActivity.overridePendingTransition(R.anim.activity_fade_in,R.anim.activity_fade_out); 
	            }
	          }
	        });
	      
	     addNumberText.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view)
	            {
	              if (addMenuOpen)
	              {
	                Intent k = new Intent(Data.currentActivity,EnterNumberActivity.class);
	                k.putExtra("activity", "GroupInfo");
	                Data.currentActivity.startActivity(k);
	                Data.currentActivity.overridePendingTransition(R.anim.activity_fade_in,R.anim.activity_fade_out);
	              }
	            }
	          });
	      addContactButton.setOnClickListener(new View.OnClickListener() {
	          public void onClick(View view)
	          {
	            if (addMenuOpen)
	            {
	              Intent k = new Intent(Data.currentActivity,AddContactActivity.class);
	              k.putExtra("activity", "GroupInfo");
	              Data.currentActivity.startActivity(k);
	              Data.currentActivity.overridePendingTransition(R.anim.activity_fade_in,R.anim.activity_fade_out); 
	            }
	          }
	        });
	      // Gives pressed feedback only while the menu is open. Returning true on ACTION_DOWN is
	      // needed to receive ACTION_UP, which restores the look and calls performClick to run the
	      // click listener above. While the menu is closed, false lets normal handling run.
	      addContactButton.setOnTouchListener(new View.OnTouchListener() {
	            public boolean onTouch(View view, MotionEvent event)
	            {
	              if (addMenuOpen)
	              {
	                if (event.getAction() == MotionEvent.ACTION_DOWN)
	                {
	                addContactText.setTextColor(Color.parseColor("#f53333"));
	                addContactButton.setImageResource(R.drawable.add_c_hov);
	                  return true;
	                }
	                if (event.getAction() == MotionEvent.ACTION_UP)
	                {
	                  addContactText.setTextColor(Color.parseColor("#858585"));
	                  addContactButton.setImageResource(R.drawable.add_c);
	                  addContactButton.performClick();
	                  return true;
	                }
	              }
	              return false;
	            }
	          });
	      addNumberButton.setOnClickListener(new View.OnClickListener() {
	          public void onClick(View view)
	          {
	            if (addMenuOpen)
	            {
	              Intent k = new Intent(Data.currentActivity,EnterNumberActivity.class);
	              k.putExtra("activity", "GroupInfo");
	              Data.currentActivity.startActivity(k);
	              Data.currentActivity.overridePendingTransition(R.anim.activity_fade_in,R.anim.activity_fade_out);
	            }
	          }
	        });
	      // Pressed feedback for the number label also swaps the number button's icon. ACTION_UP
	      // triggers the label's own click listener.
	      addNumberText.setOnTouchListener(new View.OnTouchListener() {
	            public boolean onTouch(View view, MotionEvent event)
	            {
	              if (addMenuOpen)
	              {
	                if (event.getAction() == MotionEvent.ACTION_DOWN)
	                {
	                 addNumberText.setTextColor(Color.parseColor("#f53333"));
	                 addNumberButton.setImageResource(R.drawable.add_d_hov);
	                  return true;
	                }
	                if (event.getAction() == MotionEvent.ACTION_UP)
	                {
	                  addNumberText.setTextColor(Color.parseColor("#858585"));
	                  addNumberButton.setImageResource(R.drawable.add_d);
	                  addNumberText.performClick();
	                  return true;
	                }
	              }
	              return false;
	            }
	          });
		
	}



	/**
	 * Clears ledEnabled so contact-info tap mode does not carry over.
	 */
	protected void onDestroy() {
		super.onDestroy();
		Data.ledEnabled = false;
		

	}

	/**
	 * Marks the app as not visible while this screen is paused; onResume sets it back.
	 */
	protected void onPause() {
		super.onPause();
		MainActivity.appVisible = false;

	}

	protected void onResume() {
		super.onResume();
		MainActivity.appVisible = true;
		
		try {
			// During an active call, the floating overlay is re-added to the window. If it is
			// already attached, addView throws and the exception is caught.
			if(Data.activeCall)
			CallOverlayViewService.windowManager.addView(
					CallOverlayViewService.floatingView,CallOverlayViewService.layoutParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Data.isWifiConnected = false;

		// The image and member list reload on every resume, so changes made in the edit, crop and
		// add screens show on return.
		loadGroupImage();
		updateMemberList2();
	

	}

}
