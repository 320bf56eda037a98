/*
 * Reads the VoIP flag stored through Data.settingsPrefs, flips it on each click and redraws a
 * single toggle image to match. On create, the screen registers itself in the shared
 * Data.currentActivity and connectionState globals. On resume it marks the app visible and
 * re-attaches the call overlay while a call is active; on pause it marks the app hidden.
 */
package com.quatelin.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.quatelin.R;
import com.quatelin.main.MainActivity;

import data.Data;

import services.CallOverlayViewService;

/**
 * Settings screen that switches calls between VoIP and GSM. The flag stored through
 * Data.settingsPrefs decides which toggle image shows.
 */
public class CallTypeActivity extends Activity {

    /* attributes */
    public static Activity currentActivity;
    private ImageView backButton;
    private ImageView voipToggle;


    /* methods */
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.ivTopBack);
        voipToggle = (ImageView) findViewById(R.id.ivTogVoip);
    }


    /* overridden methods */
    @Override
    public void onBackPressed() {

        this.finish();
        // This is called right after finish so the fade replaces the default exit animation of
        // this close.
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_type);

        // Publishing this screen in the shared globals lets other code tell which activity is in
        // front. onDestroy clears only this class's own static field.
        Data.connectionState = "CallTypeActivity";
        currentActivity = this;
        Data.currentActivity = currentActivity;

        initViews();

        // determine what image should be displayed based on previous selection
        if(Data.settingsPrefs.isVoipEnabled(this))
            voipToggle.setImageResource(R.drawable.tog_voip);
        else
            voipToggle.setImageResource(R.drawable.tog_gsm);

        // set click listener
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        voipToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The handler reads the flag, writes the opposite, then reads it back. The image
                // therefore follows what the preferences hold after the write, not the value just
                // passed in.
                if(Data.settingsPrefs.isVoipEnabled(CallTypeActivity.this)) {
                    Data.settingsPrefs.setVoip(CallTypeActivity.this, false);
                } else {
                    Data.settingsPrefs.setVoip(CallTypeActivity.this, true);
                }
                if(Data.settingsPrefs.isVoipEnabled(CallTypeActivity.this))
                    voipToggle.setImageResource(R.drawable.tog_voip);
                else
                    voipToggle.setImageResource(R.drawable.tog_gsm);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The app counts as hidden whenever this screen pauses; the next resumed screen sets it
        // back to true.
        MainActivity.appVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainActivity.appVisible = true;

        // add overlay if needed
        try {
            if(Data.activeCall){
                // Any exception from addView, for example when the overlay view is already
                // attached, is printed and ignored so the screen still resumes.
                CallOverlayViewService.windowManager.addView(CallOverlayViewService.floatingView, CallOverlayViewService.layoutParams);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static reference is cleared only while it still points at this instance, so a newer
        // instance that already registered is not wiped.
        if(currentActivity == this)
            currentActivity = null;
    }
}
