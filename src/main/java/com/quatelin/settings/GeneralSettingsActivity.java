package com.quatelin.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quatelin.R;
import com.quatelin.main.MainActivity;

import app.xmpp.XmppClient;

import data.Data;

import dialogs.CustomToast;

import services.CallOverlayViewService;

import utils.Logger;
import utils.Utils2;

/**
 * Debug settings: build type with its server host, leaving debug settings, and a manual contacts
 * upload.
 */
public class GeneralSettingsActivity extends Activity {

    /* attributes */
    // context
    public static Activity currentActivity;
    // views
    private Spinner buildTypeSpinner;
    private TextView chooseCountryView;
    private TextView sendContactsView;
    // others
    private boolean userTouched = false;


    /* methods */
    private void initViews(){
        buildTypeSpinner = (Spinner) findViewById(R.id.BuildTypeSpinner);
        chooseCountryView = (TextView) findViewById(R.id.tvChooseCountry);
        sendContactsView = (TextView) findViewById(R.id.tvSendContacts);
    }

    /**
     * The stored build type is used as a spinner index, so it must match the order of the spinner
     * entries. setSelection can fire onItemSelected without any touch.
     */
    private void restoreBuildType(){
        // select stored build type
        buildTypeSpinner.setSelection(Data.getBuildType());
    }


    /* overridden methods */
    @Override
    public void onBackPressed() {

        this.finish();
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_settings);

        /* initialize views */
        Data.connectionState = "GeneralSettingsActivity";
        currentActivity = this;
        // Publishes this screen as the current activity in shared static state.
        Data.currentActivity = currentActivity;
        initViews();

        // based on stored info determine currently used build type
        restoreBuildType();
        // triggered when user touches build types spinner
        buildTypeSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Marks later selections as user-made, so the programmatic selection in
                // restoreBuildType does not rewrite the host or reconnect. Once set, it stays true
                // for this screen. Returning false lets the spinner still handle the touch.
                userTouched = true;
                return false;
            }
        });
        // when build type is selected from spinner apply configuration and store build type
        buildTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Logger.logInfo("GeneralSettingsActivity", "position: " + position);
                // if user has selected a build type from the spinner
                if(userTouched) {
                    // The spinner position is stored as the build type. Position 1 is the staging
                    // host, and every other position is production.
                    Data.setBuildType(position);
                    // build type 1 uses the staging host
                    if(position == 1){
                        Data.connectionPrefs.setConnHost(GeneralSettingsActivity.this, "chat-stg.acme.example");
                    } else { // any other build type uses the production host
                        Data.connectionPrefs.setConnHost(GeneralSettingsActivity.this, "chat.acme.example");
                    }
                    // then reconnect client
                    String host = Data.connectionPrefs.getConnHost(GeneralSettingsActivity.this);
                    String mucHost = Data.connectionPrefs.getConnMucHost(GeneralSettingsActivity.this);
                    // The port is stored as a string. parseInt throws NumberFormatException on a
                    // non-numeric value.
                    int port = Integer.parseInt(Data.connectionPrefs.getConnPort(GeneralSettingsActivity.this));
                    String service = Data.connectionPrefs.getConnService(GeneralSettingsActivity.this);
                    // The previous client is disconnected, then a new client built from the freshly
                    // stored host replaces Data.connectionConfig. Disconnect and then reconnect are
                    // both called on that new client.
                    if(Data.connectionConfig != null){
                        Data.connectionConfig.disconnect();
                    }
                    Data.connectionConfig = new XmppClient(host, mucHost, port, service);
                    Data.connectionConfig.disconnect();
                    Data.connectionConfig.reconnect();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // if user selects to choose country
        chooseCountryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turns the debug settings flag off before closing this screen.
                Data.settingsPrefs.setShowDebugSettings(GeneralSettingsActivity.this, false);
                GeneralSettingsActivity.this.finish();
            }
        });
        // send stored contacts to server unless a sync is already running
        sendContactsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Data.syncThread must not be null. Nothing happens while a sync is running or
                // when there are no call logs to send.
                if(Data.syncThread.isAlive()){
                    return;
                }
                if(Data.callLogs == null || Data.callLogs.size() <= 0){
                    return;
                }
                // The contacts chunk counter is reset to 0 before each upload.
                Data.setContactsChunk(0);
                CustomToast.showToast(GeneralSettingsActivity.this, 0, "sending contacts...");
                // send contacts to server
                Data.syncThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Utils2.uploadContacts2(Data.callLogs);
                    }
                });
                Data.syncThread.start();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on pause and set on resume, so appVisible tracks whether a screen is in front.
        MainActivity.appVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainActivity.appVisible = true;

        // add overlay if needed
        try {
            // Re-attaches the call overlay while connecting. Failures are only logged.
            if(Data.activeCall){
                CallOverlayViewService.windowManager.addView(CallOverlayViewService.floatingView, CallOverlayViewService.layoutParams);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
