/*
 * Receives the result of an asynchronous video upload and keeps its progress notification and chat
 * message in step with it. On success the server's fileId goes to
 * IncomingCallActivitym.uploadVideoThumbnail so the thumbnail upload can follow. On failure the
 * message is marked failed in ChatDatabase and in IncomingCallActivitym.messages. Progress
 * callbacks are throttled through startTime and elapsed, which ProgressUpdater resets on the main
 * thread.
 */
package com.quatelin.call;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.JsonHttpResponseHandler;

import data.ChatDatabase;
import data.Data;

import java.util.Date;

import org.apache.http.Header;
import org.json.JSONObject;

import utils.Logger;

final class UploadCallback extends JsonHttpResponseHandler
{
	final Uri fileUri;
	final Uri thumbUri;
	final String phone;
	final String did;
	final String messageId;
	final String callId;
	final int notificationId;
	/**
	 * startTime starts at 0, so the first onProgress sets elapsed to the full current time in
	 * milliseconds, and the next callback already posts a refresh; ProgressUpdater then resets
	 * both fields.
	 */
	long startTime;
	long elapsed = 0;
	
	UploadCallback(Uri fileUri, Uri thumbUri, String phone, String did, String messageId, String callId, int notificationId)
	{
		this.fileUri = fileUri;
		this.thumbUri = thumbUri;
		this.phone = phone;
		this.did = did;
		this.messageId = messageId;
		this.callId = callId;
		this.notificationId = notificationId;
	}
	
	@Override
	public void onFailure(int arg0, Header[] arg1, Throwable arg2, JSONObject errorResponse)
	{
		Logger.logInfo("IncomingCallActivity","UPLOAD AND SHARE VIDEO FAILED");
		IncomingCallActivitym.notificationManager.cancel(notificationId);
		try
		{
			ChatDatabase.getInstance(Data.currentActivity).openDatabase();
			ContentValues values = new ContentValues();
			// file_status 2 and is_own "4" match the values set on the in-memory message below, so
			// the list and the database agree after a failure.
			values.put("file_status", 2);
			values.put("is_own", "4");
			ChatDatabase.getInstance(Data.currentActivity).updateMessage(messageId, values);
			ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			for (int i = 0; i < IncomingCallActivitym.messages.size(); i++)
			{
				// Only the first message with this messageId is updated; if none matches, the list
				// is left as it is but the adapter is still refreshed.
				if (IncomingCallActivitym.messages.get(i).messageId.equals(messageId))
				{
					IncomingCallActivitym.messages.get(i).fileStatus = 2;
					IncomingCallActivitym.messages.get(i).status="4";
					break;
				}
			}
			if(IncomingCallActivitym.adapter != null)
				IncomingCallActivitym.adapter.notifyDataSetChanged();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onSuccess(int arg0, Header[] arg1,
			JSONObject serverResponse)
	{
		Logger.logInfo("IncomingCallActivity","UPLOAD AND SHARE VIDEO SUCCESS");
		Logger.logInfo("IncomingCallActivity","UPLOAD AND SHARE VIDEO RESPONSE: " + serverResponse.toString());
		try
		{
			// getString throws if the response has no "fileId"; the exception is printed and no
			// thumbnail upload starts.
			IncomingCallActivitym.uploadVideoThumbnail(fileUri, thumbUri, phone, did, serverResponse.getString("fileId"), messageId, callId);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onProgress(long bytesWritten, long bytesTotal)
	{
		super.onProgress(bytesWritten, bytesTotal);		
		// Only refresh the progress notification once more than 600 ms have passed
		if(elapsed > 600)
		{
			// Posting to the main looper runs ProgressUpdater on the main thread, whatever thread
			// delivers this callback.
			Handler handler = new Handler(Looper.getMainLooper());			
			handler.post(new ProgressUpdater(this, bytesTotal, bytesWritten));
		}
		else
		{
			elapsed = new Date().getTime() - startTime;
		}
	}
	
	@Override
	public void onFinish()
	{
		super.onFinish();
		// Cancels the progress notification once the request ends; onFailure cancels it too.
		IncomingCallActivitym.notificationManager.cancel(notificationId);
	}

}
