/*
 * Displays a fixed permissions explanation, rendered from an HTML-formatted string resource, with
 * a back button that closes the screen with a fade. The lifecycle callbacks keep the shared
 * current-activity, visibility and call-overlay state in step like the other settings screens.
 */
package com.quatelin.settings;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatelin.R;
import com.quatelin.main.MainActivity;

import data.Data;

import services.CallOverlayViewService;

public class PermissionsActivity extends Activity {

    /* attributes */
    // context
    public static Activity currentActivity;
    // views
    private TextView permissionsTextView;
    private ImageView backButton;


    /* methods */
    private void initViews(){
        permissionsTextView = (TextView) findViewById(R.id.tvPermissionText);
        backButton = (ImageView) findViewById(R.id.ivTopBack);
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
        setContentView(R.layout.activity_permissions);

        /* initialize views */
        Data.connectionState = "PermissionsActivity";
        // Registering here lets code elsewhere know this screen is in front.
        currentActivity = this;
        Data.currentActivity = currentActivity;
        initViews();

        // set click listeners
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        String permissionsText = getResources().getString(R.string.permissions_text);
        // Html.fromHtml turns the markup held in the string into styled text before it is shown.
        permissionsTextView.setText(Html.fromHtml(permissionsText));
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
                // Any exception from addView, such as the overlay already being attached, is
                // printed and ignored so resuming continues.
                CallOverlayViewService.windowManager.addView(CallOverlayViewService.floatingView, CallOverlayViewService.layoutParams);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
