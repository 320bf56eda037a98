/*
 * Shows a chat's image messages in a swipeable pager that opens on the tapped message and can be
 * dragged closed through SlidingPreviewActivity. onCreate reads the chat and message ids from the
 * intent extras and asks ChatDatabase.getImageMessages for the chat's image messages with the
 * argument 200. It then finds the tapped message and points the pager at it. The fields messageId,
 * imageUri, time, senderJid and senderName describe the shown page: onPageSelected rewrites them,
 * and the share, gallery, rotate and delete actions read them. The bars and fade animations are
 * static so toggleBars can be called without an instance, and onAnimationEnd sets the bars' final
 * visibility.
 */
package com.quatelin.preview;

import adapters.ImagePagerAdapter;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatelin.R;
import com.quatelin.chat.ChatActivity;
import com.quatelin.chat.ForwardActivity;

import data.ChatDatabase;
import data.ChatMessage;
import data.Data;

import dialogs.CustomFloatingToast;
import dialogs.CustomYesNoDialog;
import dialogs.PreviewMenuDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import services.CallOverlayViewService;

import utils.Logger;
import utils.PageTransformer;
import utils.TimeUtils;
import utils.Utils2;
import utils.views.TouchImageView;

public class ImagePreviewActivity extends SlidingPreviewActivity implements Animation.AnimationListener
{
	private final String tag = "ImagePreviewActivity";
	
	private ImageView backButton;
	private ImageView shareButton;
	private ImageView menuButton;
	private ImageView forwardButton;
	private TextView senderNameView;
	private TextView timeView;
	
	private ViewPager pager;
	private TextView currentIndexView;
	private TextView ofView;
	private TextView maxView;
	
	/**
	 * Static so toggleBars and onAnimationEnd can reach them; every bindViews call overwrites
	 * them, so they hold the views of the most recently created preview.
	 */
	public static RelativeLayout topBar;
	public static RelativeLayout bottomBar;
	
	/**
	 * One animation object drives both bars at once; onAnimationEnd tells fade-out from fade-in by
	 * object identity, not by the bars' state.
	 */
	public static Animation fadeOutAnimation;
	public static Animation fadeInAnimation;

	/**
	 * Position in messages of the page shown at open; it stays 0 when the intent's messageId
	 * matches no loaded message.
	 */
	private int currentIndex = 0;

	private String chatJid = "";
	private String messageId = "";
	private String imageUri = "";
	/**
	 * Holds seconds as a digit string until updateHeader formats it in place; after that it no
	 * longer matches the digit pattern, so later updateHeader calls leave timeView alone until a
	 * page change loads a raw value again.
	 */
	private String time = "";
	private String senderJid = "";
	private String senderName = "";
	
	/**
	 * Replaced by the database result in onCreate; the adapter gets this same list, and the rotate
	 * actions edit its entries in place.
	 */
	private List<ChatMessage> messages = new ArrayList<ChatMessage>();
	
	private ImagePagerAdapter adapter;

	// Fades both bars out when shown, in when hidden; visibility is set once the animation ends.
	public static void toggleBars()
	{
		// Visibility changes only in onAnimationEnd, so a call during a fade-out still sees
		// VISIBLE and starts the fade-out again.
		if (ImagePreviewActivity.topBar.getVisibility() == View.VISIBLE)
		{
			ImagePreviewActivity.topBar.startAnimation(ImagePreviewActivity.fadeOutAnimation);
			ImagePreviewActivity.bottomBar.startAnimation(ImagePreviewActivity.fadeOutAnimation);
		}

		else
		{
			ImagePreviewActivity.topBar.startAnimation(ImagePreviewActivity.fadeInAnimation);
			ImagePreviewActivity.bottomBar.startAnimation(ImagePreviewActivity.fadeInAnimation);
		}
	}
	
	/**
	 * Shows the current page's sender, using the local "me" string when senderJid equals the
	 * connection's own phone, and formats time when it is all digits. Example: time "90" is passed
	 * to formatDateTime as 90000, the seconds times 1000. A non-numeric or empty time leaves
	 * timeView showing whatever it showed before.
	 */
	private void updateHeader()
	{
		if (senderJid.equals(Data.connectionManager.getPhone()))
			senderName = getResources().getString(R.string.me);
		
		senderNameView.setText(senderName);
	
		if (time.matches("[0-9]+"))
		{
			time = TimeUtils.formatDateTime(Long.parseLong(time) * 1000);
			timeView.setText(time);
		}
	}

	/**
	 * Looks up views of activity_image_preview, so it must run after setContentView. The
	 * animations are loaded from the application context and get this activity as listener;
	 * onDestroy removes that listener again.
	 */
	private void bindViews()
	{
		topBar = (RelativeLayout) findViewById(R.id.rlBar);
		bottomBar = (RelativeLayout) findViewById(R.id.rlBottom);
		
		backButton = (ImageView) findViewById(R.id.ivTopBack);
		shareButton = (ImageView) findViewById(R.id.ivShare);
		menuButton = (ImageView) findViewById(R.id.ivMenu);
		
		senderNameView = (TextView) findViewById(R.id.tvSenderName);
		timeView = (TextView) findViewById(R.id.tvTime);
		
		forwardButton = (ImageView) findViewById(R.id.ivForward);
		
		pager = (ViewPager) findViewById(R.id.pager);
		
		currentIndexView = (TextView) findViewById(R.id.tvImagesCurrent);
		ofView = (TextView) findViewById(R.id.tvOf);
		maxView = (TextView) findViewById(R.id.tvImagesMax);
		
		fadeOutAnimation = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fast_fade_out);
		fadeInAnimation = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fast_fade_in);
		
		fadeOutAnimation.setAnimationListener(this);
		fadeInAnimation.setAnimationListener(this);
	}
	
	/**
	 * Applies the final visibility once a fade finishes, so the bars stay visible for the whole
	 * fade-out and appear fully only after the fade-in.
	 */
	@Override
	public void onAnimationEnd(Animation animation)
	{
		if (animation == ImagePreviewActivity.fadeOutAnimation)
		{
			ImagePreviewActivity.topBar.setVisibility(View.GONE);
			ImagePreviewActivity.bottomBar.setVisibility(View.GONE);
		}

		if (animation == ImagePreviewActivity.fadeInAnimation)
		{
			ImagePreviewActivity.topBar.setVisibility(View.VISIBLE);
			ImagePreviewActivity.bottomBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
	}

	@Override
	protected void onDestroy()
	{
		// The static fields are cleared only while they still hold this instance's views.
		if (topBar != null && topBar == findViewById(R.id.rlBar))
		{
			if (fadeOutAnimation != null) fadeOutAnimation.setAnimationListener(null);
			if (fadeInAnimation != null) fadeInAnimation.setAnimationListener(null);
			
			topBar = null;
			bottomBar = null;
			fadeOutAnimation = null;
			fadeInAnimation = null;
		}
		
		super.onDestroy();
	}

	/**
	 * Closes through the dragger in SlidingPreviewActivity, then, while Data.activeCall is set,
	 * adds the call overlay view back to the window manager; any exception from addView is printed
	 * and ignored.
	 */
	@Override
    public void onBackPressed()
    {
    	super.onBackPressed();
	    
	    try
	    {
		    if (Data.activeCall)
		    	CallOverlayViewService.windowManager.addView(CallOverlayViewService.floatingView, CallOverlayViewService.layoutParams);
	    }

	    catch (Exception e){ e.printStackTrace(); }
    }

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
	    super.onCreate(savedInstanceState);
	    
		setContentView(R.layout.activity_image_preview);
		
	    setDragLimit(0.7f);
	    
	    // Stored globally; the delete thread later posts its toast through Data.currentActivity.
	    Data.currentActivity = this;

	    bindViews();
	    
	    Bundle b = getIntent().getExtras();
	    
	    if (b != null)
	    {
	    	chatJid = b.getString("chatJid");
	    	messageId = b.getString("messageId");
	    	imageUri = b.getString("ImageUri");
	    	time = b.getString("Time");
	    	senderJid = b.getString("SenderJid");
	    	senderName = b.getString("SenderName");
	    	
	    	updateHeader();
	    	
	    	// The database is opened and closed around each query; the rotate and delete handlers
	    	// repeat the same pattern.
	    	ChatDatabase.getInstance(this).openDatabase();
	    	messages = ChatDatabase.getInstance(this).getImageMessages(chatJid, 200);
	    	ChatDatabase.getInstance(this).closeDatabase();
	    	
	    	Logger.logInfo(tag, "messagesArray size: " + messages.size());

	    	// Linear search by id; the first match wins, and with no match the pager opens on the
	    	// first message.
	    	for (int i = 0; i < messages.size(); i++)
	    	{
	    		if (messages.get(i).messageId.equals(messageId))
	    		{
	    			currentIndex = i;
	    			
	    			break;
	    		}
	    	}
	    	
	    	// The "x of N" counter stays hidden for a single image. Example: five messages with
	    	// the tapped one at index 2 show 3 and 5.
	    	if (messages.size() > 1)
	    	{
	    		currentIndexView.setText("" + (currentIndex + 1));
	    		
	    		maxView.setText("" + messages.size());
	    		
	    		currentIndexView.setVisibility(View.VISIBLE);
	    		maxView.setVisibility(View.VISIBLE);
	    		ofView.setVisibility(View.VISIBLE);
	    	}
	    	
	    	adapter = new ImagePagerAdapter(this, messages);

			pager.setAdapter(adapter);
			// A limit equal to the list size keeps every page on either side of the current one
			// created instead of recreating pages on swipe.
			pager.setOffscreenPageLimit(messages.size());
			pager.setPageTransformer(true, new PageTransformer());
			// The page listener is added only afterwards, so this jump does not run
			// onPageSelected: the fields keep the intent's values and Data.currentAccount is not
			// set here.
			pager.setCurrentItem(currentIndex);
			
			pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
			{
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
				{
				}
				
				@Override
				public void onPageScrollStateChanged(int state)
				{
				}
				
				// Copies the selected message into the fields the buttons read and publishes it as
				// Data.currentAccount, which the forward button requires to be non-null. Example:
				// swiping to position 3 shows 4 in the counter.
				@Override
				public void onPageSelected(int position)
				{
					Logger.logInfo(tag, "position: " + position);
					
					currentIndexView.setText("" + (position + 1));
					
					Data.currentAccount = messages.get(position);
					
					messageId = messages.get(position).messageId;
					imageUri = messages.get(position).fileUri;
					time = messages.get(position).time;
					senderJid = messages.get(position).senderJid;
					senderName = messages.get(position).senderName;
				
					updateHeader();
				}
			});
	    	
			shareButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Logger.logInfo(tag, "share file uri: " + imageUri);
					
					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			        shareIntent.setType("image/jpeg");
			        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + imageUri));
			        shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.sent_by_quatelin));
			        startActivity(Intent.createChooser(shareIntent, "Share Message"));
				}
			});
			
			forwardButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Forward does nothing while Data.currentAccount is null; this class sets it
					// only in onPageSelected.
					if (Data.currentAccount != null)
					{
						// The forward screen gets a single message in Data.accounts, with its id
						// mapped to itself in selectedMessageIds. finish() makes back from that screen
						// skip this preview.
						Data.accounts = new ArrayList<ChatMessage>();
						Data.accounts.add(Data.currentAccount);
						
						Data.selectedMessageIds = new HashMap<String, String>();
						Data.selectedMessageIds.put(Data.currentAccount.messageId, Data.currentAccount.messageId);
						
	    				Intent intent = new Intent(ImagePreviewActivity.this, ForwardActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
						
						finish();
					}
				}
			});
	    }
	    
	    else
	    	onBackPressed();
	    
	    // The back and menu listeners are set even when the extras were missing and the screen is
	    // already closing.
	    backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
		
		menuButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The dialog exposes its rows as static views, so the listeners are attached right
				// after show() and land on the newest dialog's rows.
				final PreviewMenuDialog previewMenuDialog = new PreviewMenuDialog(ImagePreviewActivity.this, R.layout.dialog_preview_menu);
				previewMenuDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				previewMenuDialog.show();
				
				PreviewMenuDialog.viewInGalleryText.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						previewMenuDialog.dismiss();
						
						try
						{
							Logger.logInfo(tag, "image");
							Logger.logWarning(tag, imageUri);
							
	 						File file = new File(imageUri);
							
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							
							if (file != null)
							{
								if (file.exists())
									intent.setDataAndType(Uri.fromFile(file), "image/*");
								
								else
									intent.setDataAndType(Uri.parse(imageUri), "image/*");
							}
							
							startActivity(intent);
						}
						
						catch (Exception e) { e.printStackTrace();	}
					}
				});
				
				PreviewMenuDialog.rotateRightText.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						previewMenuDialog.dismiss();
						
						try
						{
							Logger.logInfo(tag, "rotate right");
							Logger.logWarning(tag, imageUri);
							
							// Decodes the whole file at 32 bits per pixel; a file that cannot be
							// decoded ends the action silently with nothing changed.
							BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
							bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
							
							Bitmap bitmap = BitmapFactory.decodeFile(imageUri, bitmapOptions);
							
							if (bitmap == null) return;

							Matrix matrix = new Matrix();
							// A positive 90 degrees turns the image clockwise and swaps its sides,
							// e.g. 400x300 becomes 300x400; createBitmap with filtering on smooths
							// the result.
							matrix.postRotate(90);
							
							bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); 
							
							// Saved under the current time in seconds as its name; a null result
							// stops before anything is deleted or updated. The old file is deleted
							// only when its path differs, so a save that returns the same path
							// keeps its file.
							String fileUri = Utils2.saveBitmapToQuatelinFolder(bitmap, "" + (System.currentTimeMillis() / 1000));
							if (fileUri == null) return;
							
							try
							{
								if (!imageUri.equals(fileUri))
									Logger.logInfo(tag, "file deleted: " + new File(imageUri).delete());
							}
							
							catch (Exception e) {e.printStackTrace();}
							
							// From here the shown page points at the rotated copy: the field, the
							// message row's file_uri and thumbnail columns, and the matching
							// in-memory entry all get the new path.
							imageUri = fileUri;
							
							ChatDatabase.getInstance(ImagePreviewActivity.this).openDatabase();
							ContentValues values = new ContentValues();
							values.put("file_uri", fileUri);
							values.put("thumbnail", fileUri);
							
							ChatDatabase.getInstance(ImagePreviewActivity.this).updateMessage(messageId, values);
							ChatDatabase.getInstance(ImagePreviewActivity.this).closeDatabase();
							
							for (int i = 0; i < messages.size(); i++)
							{
								if (messages.get(i).messageId.equals(messageId))
								{
									messages.get(i).fileUri = fileUri;
									messages.get(i).thumbnailUri = fileUri;
									
									break;
								}
							}
							
							// The new bitmap goes straight onto the image view inside the
							// adapter's primaryView, so the screen updates without rebuilding the
							// pager.
							TouchImageView imageView = (TouchImageView) adapter.primaryView.findViewById(R.id.ivPreview);
							imageView.setImageBitmap(bitmap);
						}
						
						catch (Exception e) { e.printStackTrace();	}
					}
				});
				
				// Same steps as rotate right but with 270 degrees, a quarter turn
				// counterclockwise, including the save, old-file deletion, database update and
				// list update.
				PreviewMenuDialog.rotateLeftText.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						previewMenuDialog.dismiss();
						
						try
						{
							Logger.logInfo(tag, "rotate left");
							Logger.logWarning(tag, imageUri);
							
							BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
							bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
							
							Bitmap bitmap = BitmapFactory.decodeFile(imageUri, bitmapOptions);
							
							if (bitmap == null) return;

							Matrix matrix = new Matrix();
							matrix.postRotate(270);
							
							bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
							
							String fileUri = Utils2.saveBitmapToQuatelinFolder(bitmap, "" + (System.currentTimeMillis() / 1000));
							if (fileUri == null) return;
							
							try {if (!imageUri.equals(fileUri)) Logger.logInfo(tag, "file deleted: " + new File(imageUri).delete());}
							
							catch (Exception e) {e.printStackTrace();}
							
							imageUri = fileUri;
							
							ChatDatabase.getInstance(ImagePreviewActivity.this).openDatabase();
							ContentValues values = new ContentValues();
							values.put("file_uri", fileUri);
							values.put("thumbnail", fileUri);
							
							ChatDatabase.getInstance(ImagePreviewActivity.this).updateMessage(messageId, values);
							ChatDatabase.getInstance(ImagePreviewActivity.this).closeDatabase();
							
							for (int i = 0; i < messages.size(); i++)
							{
								if (messages.get(i).messageId.equals(messageId))
								{
									messages.get(i).fileUri = fileUri;
									messages.get(i).thumbnailUri = fileUri;
									
									break;
								}
							}
							
							TouchImageView imageView = (TouchImageView) adapter.primaryView.findViewById(R.id.ivPreview);
							imageView.setImageBitmap(bitmap);
						}
						
						catch (Exception e) { e.printStackTrace();	}
					}
				});
				
				PreviewMenuDialog.deleteText.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						previewMenuDialog.dismiss();
						
						try
						{
		                	// Asks for confirmation; the dialog's notNowText carries the yes label
		                	// and runs the deletion, while noText only closes the dialog.
		                	final CustomYesNoDialog settingsDialog = new CustomYesNoDialog(ImagePreviewActivity.this, R.layout.custom_dialog_yesno);
							settingsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
							settingsDialog.show();
							
			    			CustomYesNoDialog.messageText.setText(getResources().getString(R.string.dialog_delete_image));
			    			CustomYesNoDialog.notNowText.setText(getResources().getString(R.string.dialog_delete_account_yes));
			    			CustomYesNoDialog.noText.setText(getResources().getString(R.string.dialog_delete_account_no));
			    			
		   	   				CustomYesNoDialog.notNowText.setOnClickListener(new View.OnClickListener()
							{
			   	   				public void onClick(View notNowView)
			   	   				{
			   	   					settingsDialog.dismiss();
			   	   					
			   	   					// The row deletion, the chat reload and the file removal run
			   	   					// off the UI thread; the thread reads messageId and imageUri
			   	   					// when it runs, and finish() below is called without waiting
			   	   					// for it.
			   	   					new Thread(new Runnable() 
			   						{
			   							@Override
			   							public void run() 
			   							{
			   								ChatDatabase.getInstance(ImagePreviewActivity.this).openDatabase();
			   			        			ChatDatabase.getInstance(ImagePreviewActivity.this).deleteChatMessage(messageId);
			   			        			ChatDatabase.getInstance(ImagePreviewActivity.this).closeDatabase();
			   			        			
			   			        			// ChatActivity reloads its messages from the database
			   			        			// after the row is gone, before the image file is
			   			        			// removed.
			   			        			ChatActivity.getMessagesFromDB(false);
			   			        			
			   			        			if (imageUri != null && !imageUri.equals(""))
			   			        			{
			   			        				try
			   			        				{
			   			        					boolean deleted = new File(imageUri).delete();
			   			        					
			   			        					Logger.logInfo(tag, imageUri + " >>>> " + deleted);
			   			        				}
			   			        				
			   			        				catch (Exception e){Logger.logWarning(tag, "delete thumbnail Exception: " + e);}
			   			        			}
			   			        			
			   			        			// The toast is posted through whichever activity
			   			        			// Data.currentActivity holds when the thread reaches
			   			        			// this point.
			   			        			Data.currentActivity.runOnUiThread(new Runnable()
			   			        			{
												@Override
												public void run()
												{
													CustomFloatingToast.showFloatingToast(ImagePreviewActivity.this, Toast.LENGTH_SHORT, getResources().getString(R.string.toast_image_deleted));
												}
			   			        			});
			   							}
			   						}).start();
			   	   					
			   	   					finish();
			   	   				}
			   	   			});
							
							CustomYesNoDialog.noText.setOnClickListener(new View.OnClickListener()
							{
			   	   				public void onClick(View notNowView)
			   	   				{
			   	   					settingsDialog.dismiss();
			   	   				}
			   	   			});
						}
						
		        		catch (Exception e) { e.printStackTrace();}
					}
				});
			}
		});
    }
}
