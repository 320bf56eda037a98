package com.quatelin.call;

import adapters.MessageAdapter;
import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quatelin.main.MainActivity;
import com.quatelin.main.chats.ChatsFragment;
import com.squareup.picasso.Picasso;

import data.AppConfig;
import data.ChatDatabase;
import data.ChatMessage;
import data.Data;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

import services.CallOverlayViewService;

import utils.Logger;
import utils.Utils2;

import voip.VoipClient;

public class IncomingCallActivitym extends Activity implements Animation.AnimationListener, Observer
{

	private ImageView avatarView;
	static public ImageView callerImage, callerImage2;
	static public TextView badgeView;
	static public EditText messageInput;
	static public MessageAdapter adapter;
	static public Animation counterAnimation;
	static public String callerNumber, callerName, groupName, callerNumber2 = "";
	static public String callId, phoneNumber, isGroupChat, callToken = "";
	static public int largeSize = 175, smallSize = 125;
	static public int unreadCount = 0;
	static public boolean isVisible = true;
	static public List<ChatMessage> messages = new ArrayList<ChatMessage>();
	static public String lastTimestamp = "";
	static public String lastContent = "";

	/**
	 * The count is read on a background thread and the badge is set on the UI thread; with zero
	 * unread the badge is left as it was.
	 */
	static public void initCounter2(String chatId)
	{
		Logger.logInfo("IncomingCallActivity", "initCounter()");
		new Thread(new Runnable()
		{
			public void run()
			{
				ChatDatabase.getInstance(Data.currentActivity).openDatabase();
				unreadCount = ChatDatabase.getInstance(Data.currentActivity).getUnreadCount(chatId);
				ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
				Logger.logInfo("IncomingCallActivity", "unread messages counter: " + unreadCount);

				if(unreadCount>0)
				{
					Data.currentActivity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							badgeView.setText(""+unreadCount);
							badgeView.setAnimation(counterAnimation);
						}
					});
				}
			}
		}).start();
	}

	static public void reRegisterVoip2(String server, int port)
	{
		Logger.logInfo("IncomingCallActivity", "reRegisterVoip(" + server + "," + port + ")");

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Data.currentActivity);
		// When the preference is unset, the account falls back to the phone number, and the
		// password falls back to a fixed default.
		String authName = sharedPref.getString("sip_auth_username", Data.connectionManager.getPhone());
		String password = sharedPref.getString("sip_auth_password", "password");
		String displayName = sharedPref.getString("sip_display_name", Data.connectionManager.getPhone());
		String transportType = sharedPref.getString("sip_transport_type", "TRANSPORT_TYPE_UDP");
		boolean useDnsSrv = sharedPref.getBoolean("use_dns_srv", false);

		VoipClient.getInstance().getClient().setAutoRestart(true);
		VoipClient.getInstance().setAccount2(server, authName, password, displayName, useDnsSrv, port, transportType);
		VoipClient.getInstance().setWakeupTime2(1440000);
		VoipClient.getInstance().getClient().setLogLevel(6);
	}

	/**
	 * The URI is written to both the affiliate and the contact rows off the UI thread; an
	 * exception from either update skips every later step.
	 */
	private void updateContactUri(final String phone, final String uri)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					ContentValues values = new ContentValues();
					values.put("member_uri", uri);
					ChatDatabase.getInstance(Data.currentActivity).openDatabase();
					ChatDatabase.getInstance(Data.currentActivity).updateAffiliate(phone, values);

					ContentValues values2 = new ContentValues();
					values2.put("contact_uri", uri);
					ChatDatabase.getInstance(Data.currentActivity).updateContact(phone, values2);
					ChatDatabase.getInstance(Data.currentActivity).closeDatabase();

					try
					{
						// drop the cached avatar so the new one gets loaded
						File file = new File("/storage/emulated/0/.TalklyData/"+phone+".jpeg");
						// Invalidating the cached file makes the next load read the new avatar
						// instead of the cached image.
						Picasso.with(Data.currentActivity).invalidate(file);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}

	static public void sendMessage(String messageBody, String recipient, String contactNumber)
	{
		Logger.logInfo("IncomingCallActivity", "send message to "+recipient);
		// This touches a view, so the method must run on the UI thread.
		messageInput.setText("");
		// Seconds since the epoch as a string, e.g. 1700000000123 ms gives "1700000000".
		String timestamp =  "" + (System.currentTimeMillis() / 1000L);
		int id = -1;
		String imId = utils.Utils2.generateShortId();

		// isGroupChat is a string flag; a value other than "true" or "false" sends and displays
		// nothing.
		if (isGroupChat.equals("false"))
		{
			try
			{
				Logger.logInfo("IncomingCallActivity", "send chat message");
				id = Data.connectionConfig.sendChatMessage(recipient + "@chat.talkly.example", messageBody, imId);
				// -1 means the message was not sent and triggers a reconnect; the message is still
				// displayed below, with "-1" as its status.
				if (id == -1) Data.connectionConfig.reconnect();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			IncomingCallActivitym.displayMessage(messageBody, contactNumber, ""+id, imId, timestamp);
		}
		else if (isGroupChat.equals("true"))
		{
			try
			{
				Logger.logInfo("IncomingCallActivity", "send muc message");
				id = Data.connectionConfig.sendGroupMessage(recipient, messageBody, imId);
				if (id == -1) Data.connectionConfig.reconnect();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			IncomingCallActivitym.displayMessage(messageBody, contactNumber, ""+id, imId, timestamp);
		}
	}

	static public void displayMessage(String content, String from, String status, String imId, String timestamp)
	{
		Logger.logInfo("IncomingCallActivity", "displayMessage "+content);
		ChatDatabase.getInstance(Data.currentActivity).openDatabase();
		lastTimestamp = timestamp;
		String contactName = ChatDatabase.getInstance(Data.currentActivity).getContactName(from);
		if (contactName.equals("")) contactName = from;
		// The message is built before the prefix is stripped, so the stored message keeps the full
		// text and only the chat subject is shortened.
		ChatMessage msg = new ChatMessage(imId, callerNumber2, from, contactName, content, timestamp, "true", status, "false", "false", 0, "", null, 0);

		// keep only the text after the notification prefix for the chat subject
		if (content.contains("Talkly chat message from")) { String[] lines = content.split(":"); if (lines.length>1) content = lines[1]; }

		// Only the part between the first and second colon is kept, so "...from X: hi: there"
		// becomes " hi", leading space included.
		ContentValues row = new ContentValues();
		row.put("subject", content);
		row.put("timestamp", timestamp);
		ChatDatabase.getInstance(Data.currentActivity).updateChat(callerNumber2, row);
		ChatDatabase.getInstance(Data.currentActivity).addMessage(msg);
		// The chat list preview is kept in step with the stored subject; the try covers a list
		// that does not exist yet, and the loop stops at the first matching chat.
		try { for (int i=0; i<MainActivity.chatList.size(); i++) if (MainActivity.chatList.get(i).chatId.equals(callerNumber2)) { MainActivity.chatList.get(i).lastMessage = content; break; } } catch (Exception e) { e.printStackTrace(); }
		ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
		messages.add(msg);
		try { loadMessages(); } catch (Exception e) { e.printStackTrace(); }
		try { ChatsFragment.updateChats2(); } catch (Exception e) { e.printStackTrace(); }
	}

	static public void displayVideoMessage(String fileKey, String filePath, final String from, String thumbnail, String tag, String status, String imId, int fileSize, String timestamp)
	{
		// skip a message that was already displayed
		if(!timestamp.equals(lastTimestamp))
		{
			lastTimestamp = timestamp;
			ChatDatabase.getInstance(Data.currentActivity).openDatabase();
			String contactName = ChatDatabase.getInstance(Data.currentActivity).getContactName(from);
			if (contactName.equals("")) contactName = from;
			ChatMessage msg = new ChatMessage(imId, callerNumber2, from, contactName, fileKey, timestamp, "true", status, "false", "false", 2, filePath, thumbnail, tag, 0);
			msg.fileSize = fileSize;
			ChatDatabase.getInstance(Data.currentActivity).addMessage(msg);

			ContentValues row = new ContentValues();
			// toChars gives a surrogate pair for code points above U+FFFF, so a plain char cast
			// could not hold them.
			String content = new String(Character.toChars(AppConfig.notificationIdB)) + " video";
			row.put("subject", content);
			row.put("timestamp", timestamp);
			ChatDatabase.getInstance(Data.currentActivity).updateChat(callerNumber2, row);
			try { for (int i=0; i<MainActivity.chatList.size(); i++) if (MainActivity.chatList.get(i).chatId.equals(callerNumber2)) { MainActivity.chatList.get(i).lastMessage = content; break; } } catch (Exception e) { e.printStackTrace(); }
			ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
			messages.add(msg);

			// The overlay keeps its own list, so it gets the message only while its service is
			// running.
			if (Utils2.isMyServiceRunningWithContext(CallOverlayViewService.class, Data.currentActivity)) CallOverlayViewService.chatMessages.add(msg);

			// Only tagged files have counters to request; an empty or null tag skips the request.
			if(tag!=null && !tag.equals(""))
			{
				requestFileCounters(tag, true);
			}

			// The overlay's list is reloaded while its service is running, otherwise this screen's
			// list.
			try { if (Utils2.isMyServiceRunningWithContext(CallOverlayViewService.class, Data.currentActivity)) CallOverlayViewService.loadMessages(); else loadMessages(); } catch (Exception e) { e.printStackTrace(); }

			// scrollToBottom touches views, so it is posted to the UI thread.
			Data.currentActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					try { scrollToBottom(); } catch (Exception e) { e.printStackTrace(); }
				}
			});

			try { ChatsFragment.updateChats2(); } catch (Exception e) { e.printStackTrace(); }
		}
	}

	static public void displayImageMessage(String fileKey, String filePath, final String from, String tag, String status, String imId, int fileSize, String timestamp)
	{
		// skip a message that was already displayed
		if(!timestamp.equals(lastTimestamp) || !imId.equals(lastContent))
		{
			ChatDatabase.getInstance(Data.currentActivity).openDatabase();
			String contactName = ChatDatabase.getInstance(Data.currentActivity).getContactName(from);
			if (contactName.equals("")) contactName = from;
			lastTimestamp = timestamp;
			lastContent = imId;
			ChatMessage msg = new ChatMessage(imId, callerNumber2, from, contactName, fileKey, timestamp, "true", status, "false", "false", 1, filePath, tag, 0);
			msg.fileSize = fileSize;
			ChatDatabase.getInstance(Data.currentActivity).addMessage(msg);

			ContentValues row = new ContentValues();
			String content = new String(Character.toChars(AppConfig.notificationIdA)) + " image";
			row.put("subject", content);
			row.put("timestamp", timestamp);
			ChatDatabase.getInstance(Data.currentActivity).updateChat(callerNumber2, row);
			try { for (int i=0; i<MainActivity.chatList.size(); i++) if (MainActivity.chatList.get(i).chatId.equals(callerNumber2)) { MainActivity.chatList.get(i).lastMessage = content; break; } } catch (Exception e) { e.printStackTrace(); }
			ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
			messages.add(msg);

			if (Utils2.isMyServiceRunningWithContext(CallOverlayViewService.class, Data.currentActivity)) CallOverlayViewService.chatMessages.add(msg);

			if(tag!=null && !tag.equals(""))
			{
				requestFileCounters(tag, true);
			}

			try { if (Utils2.isMyServiceRunningWithContext(CallOverlayViewService.class, Data.currentActivity)) CallOverlayViewService.loadMessages(); else loadMessages(); } catch (Exception e) { e.printStackTrace(); }

			Data.currentActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					try { scrollToBottom(); } catch (Exception e) { e.printStackTrace(); }
				}
			});

			try { ChatsFragment.updateChats2(); } catch (Exception e) { e.printStackTrace(); }

		}
	}

	static public void requestFileCounters(String tags, final boolean scroll)
	{
		Logger.logInfo("IncomingCallActivity" , "FILE COUNTER REQUEST");
		// Each value is URI-encoded so an '&' or '=' inside the phone, token or tag list cannot
		// split or add query parameters.
		String params = "user="+Uri.encode(Data.getInstance().connectionManager.getPhone())+"&token="+Uri.encode(Data.getInstance().connectionManager.getPassword())+"&os=android&files="+Uri.encode(tags);
		// The token value is masked before anything is logged; the pattern stops at the next '&',
		// so "token=abc&os=android" logs as "token=***&os=android".
		String loggedParams = params.replaceAll("token=[^&]*", "token=***");
		Logger.logInfo("IncomingCallActivity" , "FILE COUNTER PARAMS: "+loggedParams);
		Logger.logInfo("IncomingCallActivity" , "FILE COUNTER URL: "+AppConfig.apiBaseUrl+"FileCounters?"+loggedParams);

		StringRequest stringRequest = new StringRequest(Request.Method.GET, AppConfig.apiBaseUrl + "FileCounters?" + params, new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				Logger.logErrorMessage("IncomingCallActivity", "FILE COUNTER RESPONSE: " + response.toString());
				try
				{
					JSONObject jsonResponse = new JSONObject(response);
					JSONArray names = jsonResponse.names();

					// Every top-level key except "result" is taken as a file tag whose object
					// carries a "total" count.
					for(int i=0; i<names.length(); i++)
					{
						String name = names.getString(i);
						if(!name.equals("result"))
						{
							JSONObject counter = jsonResponse.getJSONObject(name);
							Logger.logInfo("IncomingCallActivity", name+" "+counter.getString("total"));
							try
							{
								ChatDatabase.getInstance(Data.currentActivity).openDatabase();
								ChatDatabase.getInstance(Data.currentActivity).updateFileCounter(name, counter.getInt("total"));
								ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
								// The in-memory messages are updated along with the database so
								// the adapter refresh below shows the new counts without
								// reloading.
								for (int f = 0; f < messages.size(); f++) if (messages.get(f).fileTag != null && messages.get(f).fileTag.equals(name)) messages.get(f).fileCounter = counter.getInt("total");
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}
					// Volley delivers responses on the main thread, so the adapter and scroll can
					// be touched here directly.
					adapter.notifyDataSetChanged();
					if(scroll)
					{
						try { scrollToBottom(); } catch (Exception e) { e.printStackTrace(); }
					}
				}
				catch(Exception e)
				{

				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				Logger.logWarning("IncomingCallActivity", "FILE COUNTER RESPONSE: " + error.getMessage());
			}});
		// long timeout, no retries
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(2 * 60 * 1000, 0, 1f));
		Data.getInstance().addToRequestQueue(stringRequest);
	}
}
