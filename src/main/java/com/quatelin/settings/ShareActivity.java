/*
 * Shows a share screen whose button sends an analytics event and then opens the system chooser
 * with a plain-text share message. lastShareTime throttles the button. Back navigation finishes
 * with a fade. onResume and onPause set MainActivity.appVisible, and onResume re-adds the call
 * overlay while a call is active.
 */
package com.quatelin.settings;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quatelin.R;
import com.quatelin.main.MainActivity;

import data.Data;
import data.IdentityPrefs;

import services.CallOverlayViewService;

public class ShareActivity extends AppCompatActivity
{
	private ImageView shareButton;
	private ImageView backButton;
	/**
	 * Elapsed time since boot, in milliseconds, of the last accepted tap. Starting at 0 lets the
	 * first tap through unless the device booted less than 3 s earlier.
	 */
	private long lastShareTime = 0;
	
	private void findViews()
	{
		shareButton = (ImageView)findViewById(R.id.ivShareApp);
		backButton = (ImageView)findViewById(R.id.ivTopBack);
	}
	
	@Override
	public void onBackPressed()
	{
		finish();
	    overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		Data.connectionState = "ShareActivity";
		Data.currentActivity = this;
		findViews();
		
		shareButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// ignore repeated taps within 3 seconds
				if(SystemClock.elapsedRealtime() - lastShareTime < 3000) return;
				else lastShareTime = SystemClock.elapsedRealtime();
				
				// Only accepted taps reach this point and move the timestamp, so ignored taps do
				// not extend the window. For example, taps at 10000 and 11500 ms give 1500 < 3000,
				// so the second is ignored. A tap at 13500 gives 3500 and is accepted.
				Tracker myTracker = Data.getInstance().getTracker();
				// The event is sent before the chooser opens, so it counts taps on the button and
				// not completed shares.
				myTracker.send(new HitBuilders.EventBuilder().setCategory("Android").setAction("Share").setLabel(IdentityPrefs.getPhone()).build());
				
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				
				String shareBody = getResources().getString(R.string.share_text);
				
				shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Quatelin");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
				
				// createChooser asks the user to pick a target every time instead of going to a
				// default app.
				startActivity(Intent.createChooser(shareIntent, "Share Quatelin"));
			}
		});
		
		backButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
	}
	
	@Override
    protected void onPause()
    {
    	super.onPause();
    	
        MainActivity.appVisible = false;
    }
	
	@Override
	protected void onResume()
	{
		super.onResume();
		MainActivity.appVisible = true;
		try
        {
            if(Data.activeCall) CallOverlayViewService.windowManager.addView(CallOverlayViewService.floatingView, CallOverlayViewService.layoutParams);
        } catch(Exception e) { e.printStackTrace(); }
	}
}
