/*
 * Handles the JSON response of a video upload and keeps the stored message, the in-memory list and
 * the progress notification in step. A failure marks the message as failed in the database and in
 * ChatActivity.messages, then refreshes the adapter. A success that carries a fileId starts the
 * thumbnail upload and saves the fileId in both places; one without a fileId is treated as a
 * failure. onProgress throttles notification updates through ProgressUpdater, and onFinish removes
 * the notification.
 */
package com.quatelin.chat;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.JsonHttpResponseHandler;

import data.Data;
import data.ChatDatabase;

import java.util.Date;

import org.apache.http.Header;
import org.json.JSONObject;

import utils.Logger;

final class ShareVideoResponseHandler extends JsonHttpResponseHandler {

	final Uri videoUri;
	final Uri thumbUri;
	final String recipient;
	final String sender;
	final String messageId;
	final String timestamp;
	final int notificationId;
	/**
	 * startTime starts at 0, so the first onProgress measures from the epoch and exceeds 600 at
	 * once, and the next call posts the first update.
	 */
	long startTime;
	long elapsedTime = 0L;

	ShareVideoResponseHandler(Uri videoUri, Uri thumbUri, String recipient,
			String sender, String messageId, String timestamp, int notificationId) {
		super();

		this.videoUri = videoUri;
		this.thumbUri = thumbUri;
		this.recipient = recipient;
		this.sender = sender;
		this.messageId = messageId;
		this.timestamp = timestamp;
		this.notificationId = notificationId;
	}

	// upload failed
	@Override
	public void onFailure(int statuscode, Header[] headers, Throwable throwable,
			JSONObject error) {
		Logger.logInfo("ChatActivity", "UPLOAD AND SHARE VIDEO FAILED");

		ChatActivity.notificationManager.cancel(notificationId);

		try {
			ChatDatabase.getInstance(Data.currentActivity).openDatabase();
			ContentValues contentValues = new ContentValues();
			// file_status 2 together with is_own "4" marks the upload as failed; the same values
			// are set on the in-memory message so the list matches without reloading.
			contentValues.put("file_status", Integer.valueOf(2));
			contentValues.put("is_own", "4");
			
			ChatDatabase.getInstance(Data.currentActivity).updateMessage(messageId, contentValues);
			ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			for (int i = 0; i < ChatActivity.messages.size(); i++) {
				if (ChatActivity.messages.get(i).messageId.equals(messageId)) {
					ChatActivity.messages.get(i).fileStatus = 2;
					ChatActivity.messages.get(i).status = "4";
					break;
				}
			}
			 
			if(ChatActivity.adapter != null)
			{
				ChatActivity.adapter.notifyDataSetChanged();
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// upload succeeded
	@Override
	public void onSuccess(int status, Header[] headers, JSONObject response) {
		Logger.logInfo("ChatActivity", "UPLOAD AND SHARE VIDEO SUCCESS");
		Logger.logInfo("ChatActivity", "UPLOAD AND SHARE VIDEO RESPONSE: "
				+ response.toString());

		// If the response has no fileId, the message is marked as failed and nothing more is done.
		if (!response.has("fileId")) {
			onFailure(status, headers, null, response);
			return;
		}

		try
		{
			// The thumbnail upload starts with the returned fileId; its failure is only printed
			// and does not stop the fileId from being saved.
			ChatActivity.uploadAndShareVideoThumbnail(thumbUri, videoUri, recipient, sender, response.getString("fileId"), messageId, timestamp);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		try {
			String fileId = response.getString("fileId");
			ChatDatabase.getInstance(Data.currentActivity).openDatabase();
			ContentValues contentValues = new ContentValues();
			contentValues.put("file_id", fileId);

			ChatDatabase.getInstance(Data.currentActivity).updateMessage(messageId, contentValues);
			ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			for (int i = 0; i < ChatActivity.messages.size(); i++) {
				if (ChatActivity.messages.get(i).messageId.equals(messageId)) {
					ChatActivity.messages.get(i).fileId = response.getString("fileId");
					break;
				}
			}
			
			Data.currentActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try
					{
						if(ChatActivity.adapter != null)
						{
							ChatActivity.adapter.notifyDataSetChanged();
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// upload progress; the notification is refreshed at most every 600 ms
	@Override
	public void onProgress(final long bytesWritten, final long totalSize){
		super.onProgress(bytesWritten, totalSize);
		// An update is posted only after more than 600 ms have built up; elapsedTime goes back to
		// 0 only when the posted ProgressUpdater runs.
		if(elapsedTime > 600)
		{
			new Handler(Looper.getMainLooper()).post( new ProgressUpdater(this, totalSize, bytesWritten) );
		}
		else
		{
			Date now = new Date();
			elapsedTime = now.getTime() - startTime;
		}
	}
	
	// upload cancelled
	@Override
	public void onFinish(){
		super.onFinish();
		// Runs after both success and failure, so the progress notification is removed either way.
		ChatActivity.notificationManager.cancel(notificationId);
	}
}
