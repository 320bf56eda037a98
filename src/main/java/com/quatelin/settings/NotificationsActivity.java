/*
 * Shows three on/off notification settings (sounds, vibrate and peeking) and a tone picker. Each
 * toggle click flips its stored flag through Data.settingsPrefs. Then refreshToggles re-reads all
 * three flags and redraws the images, so the images always reflect stored values. The tone row
 * opens the system ringtone picker with request code 5, and onActivityResult saves the picked URI
 * through Data.setNotificationSoundUri. The lifecycle callbacks update the shared
 * current-activity, visibility and call-overlay state the same way the other settings screens do.
 */
package com.quatelin.settings;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatelin.R;
import com.quatelin.main.MainActivity;

import data.Data;

import services.CallOverlayViewService;

public class NotificationsActivity extends Activity {

    /* attributes */
    // context
    public static Activity currentActivity;
    // views
    private ImageView soundsToggle;
    private ImageView vibrateToggle;
    private ImageView peekingToggle;
    private ImageView backButton;
    private TextView toneView;


    /* methods */
    private void initViews(){
        soundsToggle = (ImageView) findViewById(R.id.ivTogSounds);
        vibrateToggle = (ImageView) findViewById(R.id.ivTogVibrate);
        peekingToggle = (ImageView) findViewById(R.id.ivTogPeeking);
        backButton = (ImageView) findViewById(R.id.ivTopBack);
        toneView = (TextView) findViewById(R.id.tvTone);
    }

    /**
     * All three images are redrawn from the stored flags, read through the application context.
     * Any toggle click can therefore call this one method.
     */
    private void refreshToggles(){
        if(Data.settingsPrefs.isSoundsEnabled(Data.appContext)){
            soundsToggle.setImageResource(R.drawable.notifications_on);
        } else {
            soundsToggle.setImageResource(R.drawable.notifications_off);
        }
        if(Data.settingsPrefs.isVibrateEnabled(Data.appContext)){
            vibrateToggle.setImageResource(R.drawable.notifications_on);
        } else {
            vibrateToggle.setImageResource(R.drawable.notifications_off);
        }
        if(Data.settingsPrefs.isPeekingEnabled(Data.appContext)){
            peekingToggle.setImageResource(R.drawable.notifications_on);
        } else {
            peekingToggle.setImageResource(R.drawable.notifications_off);
        }
    }


    /* overridden methods */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request code 5, the picker launched below, is handled. A
        // cancelled picker leaves the stored tone as it was.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 5) {
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                // A null picked URI leaves the stored tone unchanged.
                if (uri != null) {
                    Data.setNotificationSoundUri(uri.toString());
                }
            }
        }
    }

    @Override
    public void onBackPressed() {

        this.finish();
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        /* initialize views */
        Data.connectionState = "NotificationsActivity";
        currentActivity = this;
        Data.currentActivity = currentActivity;

        initViews();

        // refresh toggles based on stored values
        refreshToggles();

        // set click listeners
        soundsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped in storage, and refreshToggles then shows the new stored
                // state instead of setting the image directly.
                if(Data.settingsPrefs.isSoundsEnabled(Data.appContext)){
                    Data.settingsPrefs.setSounds(Data.appContext, false);
                } else {
                    Data.settingsPrefs.setSounds(Data.appContext, true);
                }
                refreshToggles();
            }
        });

        vibrateToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Data.settingsPrefs.isVibrateEnabled(Data.appContext)){
                    Data.settingsPrefs.setVibrate(Data.appContext, false);
                } else {
                    Data.settingsPrefs.setVibrate(Data.appContext, true);
                }
                refreshToggles();
            }
        });

        peekingToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Data.settingsPrefs.isPeekingEnabled(Data.appContext)){
                    Data.settingsPrefs.setPeeking(Data.appContext, false);
                } else {
                    Data.settingsPrefs.setPeeking(Data.appContext, true);
                }
                refreshToggles();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        toneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any failure while building or launching the picker is printed, for example when
                // no activity handles the picker action. The click then does nothing.
                try {
                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getResources().getString(R.string.tone));
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                    // The picker's default entry is the app's bundled raw ringtone, addressed by
                    // package name and resource id.
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Uri.parse("android.resource://com.quatelin/"+R.raw.ringtone_outgoing));
                    // The picker opens with the currently stored tone preselected.
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(Data.getNotificationSoundUri()));
                    // Request code 5 must match the check in onActivityResult, or the picked tone
                    // is never saved.
                    startActivityForResult(intent, 5);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        MainActivity.appVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainActivity.appVisible = true;

        // add overlay if needed
        try {
            if(Data.activeCall){
                CallOverlayViewService.windowManager.addView(CallOverlayViewService.floatingView, CallOverlayViewService.layoutParams);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
