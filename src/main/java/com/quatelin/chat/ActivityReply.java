/*
 * Shows a compact reply dialog for an incoming chat or group message, opened from a notification's
 * intent extras. onCreate reads those extras into static fields, switches the active identity if
 * needed and reconnects, fills the preview, loads the avatar and member list on worker threads,
 * marks the conversation read and slides the dialog in. Sending, dismissing, back and View all
 * play the slide-up animation, and its end disconnects and finishes the activity. State is kept in
 * static fields so the static refreshMembers and the worker threads can read it, and each new
 * dialog overwrites it.
 */
package com.quatelin.chat;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.quatelin.R;
import com.quatelin.main.MainActivity;
import com.quatelin.main.chats.ChatsFragment;

import data.ChatDatabase;
import data.ChatMessage;
import data.AppConfig;
import data.ConnectionPrefs;
import data.Data;
import data.GroupMember;
import data.NumberRecord;

import app.xmpp.XmppClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import utils.Logger;
import utils.NetworkUtils;
import utils.Utils2;
import utils.image.CircleTransform;

/**
 * Implements AnimationListener so the two slide animations drive the dialog's visibility and,
 * after slide-up, the closing of the connection and the activity.
 */
public class ActivityReply extends Activity implements Animation.AnimationListener {

    /**
     * Static so that refreshMembers and the worker threads can reach the running instance and its
     * state; each onCreate overwrites these, and any value whose key is missing from the extras
     * keeps what the previous dialog left.
     */
    public static Activity activity = null;
    public static String identity = "";
    /**
     * Either "chat" for one-to-one or "muc" for a group; it picks the branch in image loading,
     * member refresh, sending, read receipts and onPause.
     */
    public static String chatType = "chat";
    public static String placeholderText = "";
    /**
     * For a group this is the group jid; for a one-to-one chat it is callerNumber:identity. It is
     * the database key and the avatar file name.
     */
    public static String conversationId = "";
    public static String callerNumber = "";
    public static String callerName = "";
    public static String messageId = "";
    /**
     * Replaced as a whole by refreshMembers' worker thread and read afterwards on the UI thread.
     */
    public static List<GroupMember> members = new ArrayList<GroupMember>();
    /**
     * Comma-joined member list shown in membersView; memberNamesShort holds the same text with the
     * trailing separator already removed.
     */
    public static String memberNames = "";
    public static String memberNamesShort = "";
    public static String lastName = "";

    /**
     * Filled by bindViews, which must run after setContentView.
     */
    public static RelativeLayout rootLayout;
    public static TextView titleView;
    public static TextView dialogNoTextView;
    public static TextView messageView;
    public static TextView chatNameView;
    public static ImageView sendButton;
    public static ImageView profileImage;
    public static EditText replyEditText;
    public static TextView viewButton;
    public static TextView tempNameView;
    public static TextView membersView;

    /**
     * Loaded on each onCreate; slide-down reveals the dialog and the end of slide-up closes it
     * (see onAnimationEnd).
     */
    public static Animation slideUpAnimation;
    public static Animation slideDownAnimation;

    /**
     * Kept so the View button can forward the same notification extras to MainActivity.
     */
    private Bundle extras;
    
	/**
	 * Only acts for groups. It reads the members from the database on a worker thread, then builds
	 * the names on the UI thread. The member whose number equals the account phone is shown as the
	 * localised "me" string. For example, the own number plus a member named Ann gives the me
	 * string followed by ", Ann" once the trailing separator is cut.
	 */
	public static void refreshMembers()
    {
    	if(ActivityReply.chatType.equals("muc"))
    	{
    		new Thread(new Runnable() {
    			 public void run()
    			 {
    				 memberNames = "";
    				 memberNamesShort = "";
    				 // A database failure is only printed; members keeps its previous list, and
    				 // the UI step still runs with it.
    				 try
    				 {
    					ChatDatabase.getInstance(Data.currentActivity).openDatabase();
    					members = ChatDatabase.getInstance(Data.currentActivity).getMembers2(conversationId);
    					ChatDatabase.getInstance(Data.currentActivity).closeDatabase();   					    					
    				 }
    				 catch(Exception e)
     				 {
     					e.printStackTrace();
     				 }
    				 
    				 // The names are built on the UI thread, so membersView is only touched there.
    				 Data.currentActivity.runOnUiThread(new Runnable() {
						
                         @Override
                         public void run() { 
                        		
                    		for(int i = 0 ; i < members.size(); i++)
                     		{
                    			if(members.get(i).number.equals(Data.connectionManager.getPhone()))
                    			{
                    				memberNames = memberNames + Data.currentActivity.getResources().getString(R.string.me) + ", ";
                    				memberNamesShort = memberNamesShort + Data.currentActivity.getResources().getString(R.string.me) + ", ";
                    			}
                    			else
                    			{
                    				memberNames = memberNames + members.get(i).name + ", ";
                    				memberNamesShort = memberNamesShort + members.get(i).name + ", ";
                    			}
                     		}
                    		
                    		// After the loop both strings end with ", ", and cutting two
                    		// characters removes it. An empty member list leaves both strings
                    		// empty and membersView unchanged.
                    		if(memberNamesShort.length() > 0)
                    	    {
                    	    	memberNamesShort = memberNamesShort.substring(0, memberNamesShort.length() - 2);
                    	    }                 		
                    		
                    		if(memberNames.length() > 0)
                    		{
                    			membersView.setText(memberNames.substring(0, memberNames.length() - 2));
                    		}
                         }
    				 });    				
    			 }
    			 
    			}).start(); 
    	}
    }
    
    /**
     * Looks up the views and loads the two slide animations with the application context,
     * registering this activity as the listener for both.
     */
    private void bindViews() {

        rootLayout = (RelativeLayout) findViewById(R.id.rlEnterPassword);
        titleView = (TextView) findViewById(R.id.tvTitle);
        dialogNoTextView = (TextView) findViewById(R.id.tvDialogNoText);
        viewButton = (TextView) findViewById(R.id.tvView);
        sendButton = (ImageView) findViewById(R.id.ivSend);
        replyEditText = (EditText) findViewById(R.id.etReplyText);
        messageView = (TextView) findViewById(R.id.tvMessage);
        chatNameView = (TextView) findViewById(R.id.tvChatName);
        profileImage = (ImageView) findViewById(R.id.ivProfile);
        tempNameView = (TextView) findViewById(R.id.tvTempName);
        membersView = (TextView) findViewById(R.id.tvMembers);

        final int slideUpAnimationId = R.anim.fast_slide_up;
        ActivityReply.slideUpAnimation = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), slideUpAnimationId);
        final int slideDownAnimationId = R.anim.fast_slide_down;
        ActivityReply.slideDownAnimation = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), slideDownAnimationId);
        ActivityReply.slideUpAnimation.setAnimationListener(this);
        ActivityReply.slideDownAnimation.setAnimationListener(this);
    }
    
    /**
     * Chooses the avatar in order of priority: the conversation's own file, then its _cgen file,
     * then its _gen file under .QuatelinData. Only when none of them exists does it download a
     * preview from the server. The work is posted to the UI thread through Data.currentActivity,
     * even though onCreate calls this from a worker thread.
     */
    private void loadProfileImage()
    {
    	Data.currentActivity.runOnUiThread(new Runnable() {
			
             @Override
             public void run() {			     
			    	
			    File file = new File(Environment.getExternalStorageDirectory()  + "/.QuatelinData/" + conversationId + ".jpeg");
    				File filecgen = new File(Environment.getExternalStorageDirectory()  + "/.QuatelinData/" + conversationId + "_cgen" + ".jpeg");
    				File filegen = new File(Environment.getExternalStorageDirectory()  + "/.QuatelinData/" + conversationId + "_gen" + ".jpeg");
    				
    				if(file.exists())
    				{
    					// Every branch loads the same way: scaled to 100x100, centre-cropped and
    					// cut to a circle, with default_profile shown while loading.
    					Picasso.with(ActivityReply.this)
		                     .load(Uri.fromFile(file)) 
		                     .placeholder(R.drawable.default_profile)                                                                                                                                                                                                                  
		                     .resize(100, 100)
		                     .centerCrop()
		                     .transform(new CircleTransform())
		                     .into(profileImage);
    				}
    				else if(filecgen.exists())
    				{
    					Picasso.with(ActivityReply.this)
		                 .load(Uri.fromFile(filecgen)) 
		                 .placeholder(R.drawable.default_profile)                                                                                                                                                                                                                  
		                 .resize(100, 100)
		                 .centerCrop()
		                 .transform(new CircleTransform())
		                 .into(profileImage);
    					
    					// Only one-to-one chats that use a _cgen image also get initials in
    					// tempNameView.
    					if(chatType.equals("chat"))
    	    			{
    						final String finalInitials;
    						String initials = "";
			    			try
			    			{
			    				// The initials are the first letters of the first two words, so
			    				// "Ann Lee" gives "AL". A one-word name uses its first two
			    				// characters, so "Bob" gives "BO" after upper-casing. A
			    				// one-character or empty name throws, is caught, and leaves the
			    				// initials empty.
			    				String[] initialsTokens = callerName.split(" ");
			    				if(initialsTokens.length >= 2)
			    				{
			    					initials = "" + initialsTokens[0].substring(0,1) + initialsTokens[1].substring(0,1);
			    				}
			    				else
			    				{
			    					initials = "" + callerName.substring(0,2);
			    				}
			    			}
			    			catch(Exception e)
			    			{
			    				e.printStackTrace();
			    			}
			    			finalInitials = initials;
			    			
			    			Data.currentActivity.runOnUiThread(new Runnable() {
								
			                     @Override
			                     public void run() {
			                    	 tempNameView.setText(finalInitials.toUpperCase());
			                     }
			    			 });
		    			}
    				}
    				else if(filegen.exists())
    				{
    					Picasso.with(ActivityReply.this)
		                 .load(Uri.fromFile(filegen)) 
		                 .placeholder(R.drawable.default_profile)                                                                                                                                                                                                                  
		                 .resize(100, 100)
		                 .centerCrop()
		                 .transform(new CircleTransform())
		                 .into(profileImage);	    				
    				}
    				else
    				{
    					// Groups fetch the group image by conversation id; one-to-one chats
    					// replace this with the user image by caller number. Both requests ask for
    					// a preview and pass the account phone and password as credentials.
    					String src = AppConfig.apiBaseUrl + "FileDownload?user=" + Data.connectionManager.getPhone() + "&token=" + Data.connectionManager.getPassword() + "&action=groupImage&fileId=" + ActivityReply.conversationId + "&preview=true&from=";
    					
    					if(ActivityReply.chatType.equals("chat"))
    					{
    						src = AppConfig.apiBaseUrl + "FileDownload?user=" + Data.connectionManager.getPhone() + "&token=" + Data.connectionManager.getPassword() + "&action=userImage&fileId=" + ActivityReply.callerNumber + "&preview=true&from=";
    					}	    				
	    				
	    				Utils2.createColorImagePath(Utils2.colors.get(Utils2.getColorIndex(ActivityReply.callerName)));
	    							   
	    				// the token is masked so it does not end up in the log
	    				Logger.logInfo("ActivityReply", "src: " + src.replaceAll("token=[^&]*", "token=***"));
					    
					    try 
					    {
					    	
					        // Fetched with a size limit of 300. A null bitmap skips saving and
					        // display, and any exception is only logged as a failed download.
					        Bitmap bitmap = Utils2.getSmallBitmapFromUrl(src, 300);
		
					        if(bitmap != null)
		                    {
		                    	// The bitmap is saved under the conversation id. The avatar is
		                    	// reloaded from the returned path only if the conversation's main
		                    	// image file exists at this point.
		                    	String hiddenFilePath = Utils2.saveAndHideBitmap(bitmap, ActivityReply.conversationId);
			                    	   
		                        File completeImage = new File(hiddenFilePath);
				                 if(file.exists())
				                 {
				                	 Picasso.with(ActivityReply.this)
				                     .load(Uri.fromFile(completeImage)) 
				                     .placeholder(R.drawable.default_profile)                                                                                                                                                                                                                  
				                     .resize(100, 100)
				                     .centerCrop()
				                     .transform(new CircleTransform())
				                     .into(profileImage);	                     
				                 }
			                    
			                    Logger.logInfo("ActivityReply", "FILE_DOWNLOAD Success " + hiddenFilePath);
		                    }				      
		                    
					    } catch(Exception e) {
					    	e.printStackTrace();
					        Logger.logInfo("ActivityReply", "FILE_DOWNLOAD Failed");
					    }		    				
	    					    				
    				}           
             }
		 });
    }

    @Override
    public void finish() {
        // Every call to finish, including the one after slide-up, replaces the default transition
        // with the fade pair.
        super.finish();
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    /**
     * The end of slide-up is the exit that back, dismiss, View and send all lead to. The dialog is
     * hidden, then the connection is dropped and the activity finished on a worker thread.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation == slideDownAnimation) {

            rootLayout.setVisibility(View.VISIBLE);
        }
        if (animation == slideUpAnimation) {

            rootLayout.setVisibility(View.GONE);
            new Thread(new Runnable() {
				
				@Override
				public void run() {
		            Data.connectionConfig.disconnect();
		            finish();
				}
			}).start();            
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Visibility is set when slide-down starts so the dialog shows for the whole animation,
        // not only once it ends.
        if (animation == slideDownAnimation) {

            rootLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {

        // Back does not finish directly; it plays slide-up, and the end of that animation closes
        // the activity.
        rootLayout.startAnimation(slideUpAnimation);
    }

    /**
     * Order matters here: layout first, then the static activity references, then the views,
     * because later steps and the worker threads use Data.currentActivity and the view fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reply);

        Logger.logInfo("ActivityReply", "onCreate()");

        activity = this;
        Data.currentActivity = this;
        bindViews();
        
        // Clears all of the app's notifications, not only the one that opened this dialog.
        NotificationManager nManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.cancelAll();   
                
        extras = getIntent().getExtras();
        if(extras != null)
        {
        	// The identity defaults to the account phone when the intent names none.
        	identity = Data.connectionManager.getPhone();
            
            if(extras.containsKey("identity"))
            {            	
            	identity = extras.getString("identity");
            }
            
            Logger.logInfo("ActivityReply", "identity: " + identity);
            Logger.logInfo("ActivityReply", "Data.user.getIdentity(): " + Data.connectionManager.getIdentity());
            
            // A different identity means switching the active profile. The account's own number
            // restores the primary name and picture. Any other number is looked up as a
            // NumberRecord, and when no record is found the current identity is left unchanged.
            if(!identity.equals(Data.connectionManager.getIdentity()))
            {           		            	
                if(identity.equals(Data.connectionManager.getPhone()))
            	{
                	Data.connectionManager.setIdentity(Data.connectionManager.getPhone());
                	Data.connectionManager.setIdentityName(Data.connectionManager.getName());
                	Data.connectionManager.setIdentityUri(Data.connectionManager.getProfileUri());
            	} 
                else
                {
                	ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                	NumberRecord icard = ChatDatabase.getInstance(Data.currentActivity).getIdentityByNumber(identity);
                	ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
                	
                	if(icard != null)
                	{
                		Data.connectionManager.setIdentity(icard.identity);
                		Data.connectionManager.setIdentityName(icard.profileName);
                		Data.connectionManager.setIdentityUri(icard.identityUri);
                	}
                }
                // The main screen is refreshed only while it exists; a failure there is printed
                // and does not stop the reply dialog.
                try
                {
                	if(MainActivity.activity != null)
                    {
                    	MainActivity.setIdentity2();
    					MainActivity.refreshIdentities2();
    					ChatsFragment.updateChats2();
                    }
                }
                catch(Exception e)
                {
                	e.printStackTrace();
                }
            	
            	// Disconnecting and then reconnecting on a worker thread reopens the session under
            	// the new identity; when the identity is unchanged only reconnect runs, on this
            	// thread.
            	new Thread(new Runnable() {
    				
    				@Override
    				public void run() {
    		            Data.connectionConfig.disconnect();
    		            Data.connectionConfig.reconnect();
    				}
    			}).start();
            	
            }
            else
            {
            	Data.connectionConfig.reconnect();
            }
            
            if(extras.containsKey("callerNumber"))
            {            	
            	callerNumber = extras.getString("callerNumber");
            }
            
            if(extras.containsKey("msgId"))
            {            	
            	messageId = extras.getString("msgId");
            }
            
            // The isConf extra is expected to be present, because its value is compared directly;
            // "true" selects a group chat.
            if(extras.getString("isConf").equals("true"))
    		{
    			chatType = "muc";
    			conversationId = extras.getString("jid");
    			
    			// openChatJid holds the group jid for "muc" and the caller number for "chat".
    			Data.openChatJid = conversationId;
    			
    			chatNameView.setText(extras.getString("groupName"));
    		}
    		else
    		{
    			chatType = "chat";
    			// One-to-one conversations are keyed by caller number and identity, so caller 123
    			// under identity 456 gives "123:456".
    			conversationId = extras.getString("callerNumber") + ":" + identity;
    			Data.openChatJid = extras.getString("callerNumber");
    			chatNameView.setText(extras.getString("callerName"));
    		}
                             
            if(extras.containsKey("msgTxt"))
            {
            	if(chatType.equals("muc"))
            	{
            		// Group previews put the sender's name on its own line before the text, so Ann
            		// sending "hi" shows "Ann:\nhi".
            		String msgTxtPart1 = extras.getString("callerName") + ":\n";
                    String msgTxtPart2 = extras.getString("msgTxt");
                    
                    msgTxtPart1 = msgTxtPart1 + msgTxtPart2;
                    
                	messageView.setText(msgTxtPart1);
            	}
            	else
            	{
            		String msgTxt = extras.getString("msgTxt");
                	messageView.setText(msgTxt);
            	}
            	
            }  
            
            // callerName is set before the image thread starts, because the avatar step uses it
            // for initials and colour.
            if(extras.containsKey("callerName"))
            {
            	callerName = extras.getString("callerName");
            }
            
            new Thread(new Runnable() {
				
				@Override
				public void run() {
		               loadProfileImage();
		        }
			}).start();
            
            // Groups load their members. One-to-one chats subscribe to the caller's presence,
            // which onPause undoes, and ask for last seen.
            if(chatType.equals("muc"))
        	{
        		refreshMembers();
        	}
        	else
        	{
        		Data.connectionConfig.subscribe2(callerNumber, "true");
        		
        		new Thread(new Runnable() {
     			   @Override
     			   public void run(){
     				    // Waits at most ten one-second sleeps for the connection to come up, and a
     				    // null connection ends the wait at once. getLastSeen is called whether or
     				    // not the connection is up by then.
     				    for(int i=1; XmppClient.connection != null && XmppClient.connection.isConnected() == false && i <= 10; i++)
     					{
     						try
     						{
     						Logger.logInfo("ActivityReply", "(" + i + ") getLastSeen sleep");
     						Thread.sleep(1000);
     						}
     						catch(Exception e){
     							e.printStackTrace();
     						}
     					} 
     					
     					Data.connectionConfig.getLastSeen(callerNumber);
     			   }
     		  	  }).start();
        	}  
        }
        
                
		// The unread count is taken before the messages are marked read, otherwise it would be
		// zero. The count is then subtracted from the stored badge, so a badge of 5 with 2 unread
		// becomes 3, and the launcher badge is set to the result.
		ChatDatabase.getInstance(Data.currentActivity).openDatabase();
		int count = ChatDatabase.getInstance(Data.currentActivity).getUnreadCount(conversationId);
		ChatDatabase.getInstance(Data.currentActivity).markMessagesRead(conversationId);
		ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
		
		SharedPreferences pref = Data.currentActivity.getSharedPreferences("preference", 0);
        pref.edit().putInt("badge", (pref.getInt("badge", 0) - count)).commit();
        
        Utils2.setBadgeCount(Data.currentActivity, pref.getInt("badge", 0));
        
        // Starts the slide-down reveal; onAnimationStart makes the root visible.
        rootLayout.startAnimation(slideDownAnimation);

        dialogNoTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Dismissing plays slide-up without sending anything.
                rootLayout.startAnimation(slideUpAnimation);
            }
        });

        viewButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Opens the full conversation in MainActivity with the same extras plus type
                // MESSAGE, then closes the dialog.
                Intent i = new Intent(ActivityReply.this, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtras(extras);
                i.putExtra("type", "MESSAGE");
                startActivity(i);

                rootLayout.startAnimation(slideUpAnimation);
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Blank or whitespace-only text is ignored and the dialog stays open.
                if (!replyEditText.getText().toString().equals("") && replyEditText.getText().toString().trim().length() != 0) {

                    String messageBody = replyEditText.getText().toString();
                    // The timestamp is in whole seconds, stored as a string.
                    String msgTimestamp = (System.currentTimeMillis() / 1000L) + "";
                    replyEditText.setText("");
                    
                    // This local hides the static messageId. It holds the id returned by the send
                    // call, which is stored as text in the message row, while generatedIdString is
                    // the message's own id.
                    int messageId = 0;

                    String generatedIdString = Utils2.generateShortId();
                    
                    if(chatType.equals("chat"))
        	    	{
        	    		Logger.logInfo("ActivityReply", "send chat message");
        	    		// One-to-one messages go to callerNumber@ plus the configured service
        	    		// domain; group messages are addressed by the conversation id.
        	    		messageId = Data.connectionConfig.sendChatMessage(callerNumber + "@" + ConnectionPrefs.getConnService(Data.appContext), messageBody, generatedIdString);        	    		
        	    	}
        	    	else
        	    	{
        	    		Logger.logInfo("ActivityReply", "send muc message");
        	    		messageId = Data.connectionConfig.sendGroupMessage2(conversationId, messageBody, generatedIdString);        	    					
        	    	}
                    
                    ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                    String name = ChatDatabase.getInstance(Data.currentActivity).getContactName(callerNumber); 
                    // The stored sender name falls back to the caller number when no contact name
                    // is found.
                    if(name.equals(""))
        			{
        				name = callerNumber;
        			}
        	    	ChatMessage chatMessage = new ChatMessage(generatedIdString, 
        	    															conversationId,
        	    	                                                        Data.connectionManager.getPhone(),
        	    			                                                    name,
        	    			                                                    messageBody, 
        	    			                                                    msgTimestamp, 
        	    			                                                    "false",
        	    			                                                    messageId + "",
        	    			                                                    "false",
        	    			                                                    "false",
        	    			                                                    0, 
        	    			                                                    "", 
        	    			                                                    null, 
        	    			                                                    0);
        	    
        	        // When the body contains this marker, only the text between the first and
        	        // second colon becomes the chat subject, so "x:hello" gives "hello". The
        	        // stored message was built earlier and keeps the full body.
        	        if(messageBody.contains("Corvel chat message from"))
        	        {
        	        	String[] parts = messageBody.split(":");
        	        	if(parts.length > 1)
        	        	{
        	        		messageBody = parts[1];
        	        	}
        	        }
        	        
        	        // The chat row's subject and timestamp are updated and the message is added
        	        // within one open database session, before the dialog slides away.
        	        ContentValues contentValues = new ContentValues();
        	        contentValues.put("subject", messageBody);
        	        contentValues.put("timestamp", msgTimestamp);
        	        
        			ChatDatabase.getInstance(Data.currentActivity).updateChat(conversationId, contentValues);            
        			ChatDatabase.getInstance(Data.currentActivity).addMessage(chatMessage);
        			ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
                    rootLayout.startAnimation(slideUpAnimation);
                }
            }
        });
        
        // The send icon shows its active image only for non-blank text while the network is
        // available. While no connection object exists, the icon is left as it is.
        replyEditText.addTextChangedListener(new TextWatcher()
    	{
    	    public void afterTextChanged(Editable s)
    	    {
    	    	if(XmppClient.connection != null)
    	    	{
    		    	if (s.length() > 0 && replyEditText.getText().toString().trim().length() != 0 && NetworkUtils.isNetworkAvailable() == true) 
    		    	{
    		    		sendButton.setImageResource(R.drawable.chat_send_hov);
    		    	} 
    		    	else 
    		    	{
    		    		sendButton.setImageResource(R.drawable.chat_send);
    		    	}
    	    	}
    	    }

    	    public void beforeTextChanged(CharSequence s, int start,
    	            int count, int after) { }


    	    public void onTextChanged(CharSequence s, int start,
    	            int before, int count) { }

    	});
          
        
        new Thread(new Runnable(){
            public void run(){
                
            	// Waits without a limit until the connection exists and is connected. Read
            	// receipts then go to each stored group member or to the single peer, carrying the
            	// messageId from the msgId extra.
            	while(XmppClient.connection == null || !XmppClient.connection.isConnected())
            	{
            		try
            		{
            		  Thread.sleep(1000);
            		}
            		catch(Exception e)
            		{}
            	}
            	
            	if(chatType.equals("muc"))
            	{
            		ChatDatabase.getInstance(Data.currentActivity).openDatabase();
            		List<GroupMember> groupMembers = ChatDatabase.getInstance(Data.currentActivity).getMembers2(conversationId);
            		ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
            		for(int i = 0; i < groupMembers.size(); i++)
            		{
            			Data.connectionConfig.sendReadMessage2(Utils2.getPhonePart(conversationId), groupMembers.get(i).number, chatType, messageId);
            		}
            	}
            	else
            	{
            		Data.connectionConfig.sendReadMessage2(Utils2.getPhonePart(conversationId), Utils2.getPhonePart(conversationId), chatType, messageId);
            	}
            }
        }).start();
    }

	@Override
	protected void onPause() {
		super.onPause();
		
        // Ends the presence subscription that onCreate made for one-to-one chats; groups never
        // subscribed.
        if(!chatType.equals("muc"))
		{
			Data.connectionConfig.subscribe2(callerNumber, "false");
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();		
	}
}
