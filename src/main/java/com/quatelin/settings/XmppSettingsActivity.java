/*
 * Edits the XMPP connection settings (host, MUC host, port, service) kept in ConnectionPrefs, and
 * rebuilds the client from them. The fields are filled from the prefs on create. The reconnect
 * button checks the port, saves all four values, builds a new XmppClient into
 * Data.connectionConfig, then disconnects and reconnects it. The fields, the button and the
 * activity are held in static fields that other classes can reach.
 */
package com.quatelin.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.xmpp.XmppClient;

import com.quatelin.R;
import com.quatelin.main.MainActivity;

import data.ConnectionPrefs;
import data.Data;

import services.CallOverlayViewService;

public class XmppSettingsActivity extends Activity
{
	public static EditText hostField;
	public static EditText mucHostField;
	public static EditText portField;
	public static EditText serviceField;
	public static Button reconnectButton;
	public static Activity activity;
	
	private void findViews()
	{
		hostField = (EditText)findViewById(R.id.etHost);
		mucHostField = (EditText)findViewById(R.id.etMucHost);
		portField = (EditText)findViewById(R.id.etPort);
		serviceField = (EditText)findViewById(R.id.etService);
		reconnectButton = (Button)findViewById(R.id.btnReconnect);
	}
	
	/**
	 * The port is stored as a string, so it is shown as saved without any formatting.
	 */
	private void fillFields()
	{
		hostField.setText(ConnectionPrefs.getConnHost(this));
		mucHostField.setText(ConnectionPrefs.getConnMucHost(this));
		portField.setText(ConnectionPrefs.getConnPort(this));
		serviceField.setText(ConnectionPrefs.getConnService(this));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xmpp_settings);
		
		activity = this;
		Data.currentActivity = this;
		
		findViews();
		fillFields();
		
		reconnectButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The fields are saved before the client is built. A non-numeric port is
				// rejected before anything is saved.
				try
				{
					// The parsed value is discarded, because this call only validates the input.
					// For example, 5222 passes, while empty text or 52a2 shows the invalid port
					// toast.
					Integer.parseInt(portField.getText().toString());
				} catch(NumberFormatException e)
				{
					Toast.makeText(XmppSettingsActivity.this, "invalid port", Toast.LENGTH_SHORT).show();
					return;
				}
				ConnectionPrefs.setConnHost(XmppSettingsActivity.this, hostField.getText().toString());
				ConnectionPrefs.setConnMucHost(XmppSettingsActivity.this, mucHostField.getText().toString());
				ConnectionPrefs.setConnPort(XmppSettingsActivity.this, portField.getText().toString());
				ConnectionPrefs.setConnService(XmppSettingsActivity.this, serviceField.getText().toString());
				
				// The values are read back from ConnectionPrefs rather than from the fields, so
				// the client uses exactly what was saved. The port string parsed here already
				// passed the check above.
				Data.connectionConfig = new XmppClient(ConnectionPrefs.getConnHost(XmppSettingsActivity.this),
						ConnectionPrefs.getConnMucHost(XmppSettingsActivity.this),
						Integer.parseInt(ConnectionPrefs.getConnPort(XmppSettingsActivity.this)),
						ConnectionPrefs.getConnService(XmppSettingsActivity.this));
				
				// Both calls run on the newly built client, and the toast is shown once they
				// return.
				Data.connectionConfig.disconnect();
				Data.connectionConfig.reconnect();
				
				Toast.makeText(XmppSettingsActivity.this, "connection established", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Paired with onResume, which sets MainActivity.appVisible back to true and re-adds the call
	 * overlay during an active call.
	 */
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
