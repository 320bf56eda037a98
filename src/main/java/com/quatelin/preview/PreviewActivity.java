/*
 * Previews one picked image before it is sent to a chat and lets the user turn it in quarter
 * steps. onCreate, or onActivityResult for request code 1, decodes the image at
 * Data.notificationUri into the bitmap field, and each rotate tap replaces that bitmap. OK saves
 * the bitmap, points Data.notificationUri at the saved file, builds the recipient string and hands
 * the image to the call overlay, the incoming call screen or the chat screen. It then recycles the
 * bitmap and closes. chatJid and chatType are static, so they hold the values of the latest opened
 * preview.
 */
package com.quatelin.preview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatelin.R;
import com.quatelin.call.IncomingCallActivitym;
import com.quatelin.chat.ChatActivity;

import data.AppConfig;
import data.ChatDatabase;
import data.Data;
import data.GroupMember;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import dortevik.model.ImageItem;

import services.CallOverlayViewService;

import utils.Logger;
import utils.NetworkUtils;
import utils.Utils2;

public class PreviewActivity extends Activity
{
	private TextView okButton;
    private TextView backButton;
    private ImageView rotateButton;
    private ImageView previewView;

    public static Activity currentInstance = null;
    public static String chatJid = "";
    /**
     * "muc" makes OK send to every group member read from the database; any other value sends to
     * chatJid alone.
     */
    public static String chatType = "chat";
    
    /**
     * The image exactly as shown on screen, including every rotation; OK saves this bitmap.
     */
    private Bitmap bitmap = null;
    
    private void initViews()
	{
		okButton = (TextView) findViewById(R.id.tvOk);
		backButton = (TextView) findViewById(R.id.tvBack);
		rotateButton = (ImageView) findViewById(R.id.ivRot);
		previewView = (ImageView) findViewById(R.id.ivPreview);
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

    	Logger.logInfo("PreviewActivity", "onActivityResult");
        Logger.logInfo("PreviewActivity", "requestCode: " + requestCode + "   resultCode: " + resultCode);
        
        // finish() only schedules closing, so after a non-OK result the switch below still runs.
        if (resultCode == RESULT_OK)
        	;

        else
        	finish();
        
        switch (requestCode)
        {
        	// image selection result
        	case 1:

    			if (data != null)
    			{                                    
    				Logger.logWarning("PreviewActivity", "Intent value:" + data.toString());

    				if (data.getData() != null)
    				{
    					ArrayList<ImageItem> images = data.getParcelableArrayListExtra("images");
    					Data.notificationUri = Uri.parse(images.get(0).path);

    					try
    					{
							// Loaded through the content resolver, passed through
							// Utils2.scaleDownToMax, then through Utils2.rotateImageByExif with
							// the source Uri before display.
							bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Data.notificationUri);
							bitmap = Utils2.scaleDownToMax(bitmap);

							ByteArrayOutputStream bytes = new ByteArrayOutputStream();
							bitmap.compress(Bitmap.CompressFormat.JPEG, AppConfig.jpegQuality, bytes);

							bitmap = Utils2.rotateImageByExif(this, bitmap, Data.notificationUri);
							previewView.setImageBitmap(bitmap);
						}
    					
    					catch (Exception e) {e.printStackTrace();}
    				}
    			}

    			break;
        }
    }

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_preview);

    	currentInstance = this;

    	initViews();

    	Bundle b = getIntent().getExtras();

	    if (b != null)
	    {
	    	chatJid = b.getString("chatJid");
	    	chatType = b.getString("type");

	    	ArrayList<ImageItem> images = getIntent().getParcelableArrayListExtra("images");

	    	// Anything but exactly one image closes the screen; a decoding error closes it too.
	    	if (images.size() == 1)
	    	{
   				Data.notificationUri = Uri.parse("file://" + images.get(0).path);

				try
				{
					bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Data.notificationUri);
					bitmap = Utils2.scaleDownToMax(bitmap);

					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, AppConfig.jpegQuality, bytes);

					bitmap = Utils2.rotateImageByExif(PreviewActivity.this, bitmap, Data.notificationUri);
					previewView.setImageBitmap(bitmap);
				}

				catch (Exception e){ e.printStackTrace(); finish();}
	    	}

	    	else
	    		finish();
	    }

	    rotateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (bitmap != null)
				{
					// Each tap turns the current bitmap another 90 degrees clockwise, so four taps
					// return to the start; the copy replaces the field so OK saves it.
					Matrix matrix = new Matrix();
					matrix.postRotate(90);

					Bitmap bmRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					previewView.setImageBitmap(bmRotated);
					bitmap = bmRotated;
				}
			}
		});

	    backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

	    okButton.setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View view)
			{
				Uri photoUri = Data.notificationUri;

				try
				{
					if (photoUri != null)
					{
						// Seconds since the epoch as text; it names the saved file and is passed
						// as both time arguments of each displayImageMessage call.
						String time = "" + System.currentTimeMillis() / 1000;
						String saveFileUri = Utils2.saveAndHideBitmap(bitmap, "" + time);
						// The upload calls below read Data.notificationUri, so they get the saved
						// file, not the picked one.
						Data.notificationUri = Uri.parse(saveFileUri);

						String chatId = chatJid;
						// For a one-to-one chat the recipient string is just the chat jid; with no
						// group members a muc gets an empty string.
						String recipients = chatId;

						List<GroupMember> membersArray = new ArrayList<GroupMember>();

						if (PreviewActivity.chatType.equals("muc"))
						{
							recipients = "";

							ChatDatabase.getInstance(PreviewActivity.this).openDatabase();
							membersArray = ChatDatabase.getInstance(PreviewActivity.this).getMembers2(PreviewActivity.chatJid);
							ChatDatabase.getInstance(PreviewActivity.this).closeDatabase();

							// Jids are joined with commas. The trailing comma is cut, e.g.
							// "a,b," becomes "a,b" and "a," becomes "a".
							for (int i = 0; i < membersArray.size(); i++)
								recipients += membersArray.get(i).number + ",";

							if (membersArray.size() > 0)
							{
								if (recipients.length() > 1 && recipients.substring(recipients.length() - 1, recipients.length()).equals(","))
									recipients = recipients.substring(0, recipients.length() - 1);
							}

							Logger.logInfo("PreviewActivity", "recipients: " + recipients);
						}

						// Only one route takes the message: the overlay, else the call screen, else
						// the chat screen. Offline, the message is only added with "-1"; online it
						// is added with "3" and sent.
						if (Utils2.isMyServiceRunning2(CallOverlayViewService.class) == true)
						{
							if (!NetworkUtils.isNetworkAvailable())
								CallOverlayViewService.displayImageMessage("", "" + saveFileUri, Data.connectionManager.getPhone(), null, "-1", time, 1, time);

							else
							{
								CallOverlayViewService.displayImageMessage("", "" + saveFileUri, Data.connectionManager.getPhone(), null, "3", time, 1, time);
								CallOverlayViewService.uploadImage2(Data.notificationUri, chatId, recipients, time);
							}
						}

						else if (IncomingCallActivitym.activity != null)
						{
							if (!NetworkUtils.isNetworkAvailable())
								IncomingCallActivitym.displayImageMessage("", "" + saveFileUri, Data.connectionManager.getPhone(), null, "-1", time, 1, time);

							else
							{
								IncomingCallActivitym.displayImageMessage("", "" + saveFileUri, Data.connectionManager.getPhone(), null, "3", time, 1, time);
								IncomingCallActivitym.uploadAndShareImage2(Data.notificationUri, chatId, recipients, time);
							}
						}

						else
						{
							if (!NetworkUtils.isNetworkAvailable())
								ChatActivity.displayImageMessage("", "" + saveFileUri, Data.connectionManager.getPhone(), null, "-1", time, 1, time);

							else
							{
								ChatActivity.displayImageMessage("", "" + saveFileUri, Data.connectionManager.getPhone(), null, "3", time, 1, time);
								ChatActivity.uploadAndShareImage(Data.notificationUri, chatId, recipients, time);
							}
						}

						// The view drops its drawable before recycle so it does not keep drawing a
						// recycled bitmap.
						if (bitmap != null)
						{
							previewView.setImageDrawable(null);
							bitmap.recycle();
						}
						finish();
					}
				}

				catch (Exception e){e.printStackTrace();}
			}
		});
    }

    @Override
    protected void onDestroy()
    {
    	super.onDestroy();

    	// A newer preview may already have replaced currentInstance; only this instance's own
    	// reference is cleared.
    	if (currentInstance == this)
    		currentInstance = null;
    	
    	// While a call is active the call overlay view is added back to the window; exceptions
    	// from addView are printed.
    	try
	    {
		    if (Data.activeCall)
		    	CallOverlayViewService.windowManager.addView(CallOverlayViewService.floatingView, CallOverlayViewService.layoutParams);
	    }
	    
	    catch (Exception e){ e.printStackTrace(); }
    }
}
