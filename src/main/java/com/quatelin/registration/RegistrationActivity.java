/*
 * Serves as the launch screen, choosing between the registration flow and a direct jump to
 * MainActivity. onCreate sets up push registration, loads country dialing data and starts a
 * contact-loading thread if one is needed. It then shows the SIM registration fragment when the
 * launch intent carries ChangeSim=true, and otherwise calls showStartScreen. On a first entry,
 * showStartScreen shows the registration fragment. Otherwise it reconnects and sends a ClientStart
 * request, whose reply decides whether to wipe local data, open the store page or go on to
 * MainActivity, and can also trigger push-token and settings requests. Callbacks and worker
 * threads share static state in Data, including Data.currentActivity, which they use as their
 * Context.
 */
package com.quatelin.registration;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.quatelin.R;
import com.quatelin.main.MainActivity;
import com.quatelin.preview.CropActivity;
import com.quatelin.registration.activation.RegistrationFragment;
import com.quatelin.registration.activation.SimRegistrationFragment;

import data.AppConfig;
import data.ChatDatabase;
import data.CountryDialingData;
import data.Data;
import data.SettingsPrefs;

import dialogs.CustomFloatingToast;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import utils.Logger;
import utils.PhoneNumberUtils;
import utils.Utils2;

/**
 * The Class RegistrationActivity.
 */
public class RegistrationActivity extends FragmentActivity
{

	/** The activity. */
	public static Activity					activity;

	/** The fragment manager. */
	private FragmentManager					fragmentManager;
	/** The transaction. */
	private FragmentTransaction transaction;

	/** The logo view. */
	private ImageView						logoView;
	
	/** The regId. */
	String									regId;
	/** The Google Cloud Messaging object. */
	com.google.android.gms.gcm.GoogleCloudMessaging			gcm;

	/**
	 * Send Get settings request to server.
	 */
	private final void requestSettings(final String settingsVersion)
	{
		// Only called from a worker thread in clientStart2, when the server's settings_version
		// differs from the stored one; the thread just enqueues the request, and the reply arrives
		// on the Volley callback.
		Logger.logInfo("RegistrationActivity", "GET SETTINGS REQUEST");

		// Same user/token/os query that ClientStart and ClientUpdate send.
		final String params = "user=" + Data.getInstance().connectionManager.getPhone() + "&token="
				+ Data.getInstance().connectionManager.getPassword() + "&os=android";

		StringRequest jsonObjectRequest = new StringRequest(0 /* GET */, AppConfig.apiBaseUrl + "Settings?"
				+ params, new Response.Listener<String>()
		{
			public void onResponse(String response)
			{
				Logger.logErrorMessage("RegistrationActivity", "GET SETTINGS RESPONSE: " + response.toString());
				JSONObject jObject;
				try
				{
					jObject = new JSONObject(response);
					if (jObject.getString("result").equals("OK"))
					{
						// settings_parameters holds a JSON object serialized as a string, so it is
						// parsed a second time.
						JSONObject jObjectSettings = new JSONObject(jObject.getString("settings_parameters"));

						// The size arrives as a string; a non-numeric value throws, the empty
						// catch swallows it and neither preference is changed.
						Long maxFileSize = Long.parseLong(jObjectSettings.getString("file_upload_max_size_bytes"));
							
							Logger.logInfo("RegistrationActivity", "maxFileSize changed to - " + maxFileSize);
							SettingsPrefs.setMaxFileSize(Data.currentActivity, maxFileSize); //In Bytes
							// The version is stored only after the size has been saved, so a
							// failed parse keeps the old version and the next ClientStart requests
							// the settings again.
							SettingsPrefs.setSettingsVersion(Data.currentActivity, settingsVersion);
						
					}
				}

				catch (Exception e)
				{

				}

			}
		}, new Response.ErrorListener()
		{

			@Override
			public void onErrorResponse(VolleyError error)
			{
				Logger.logWarning("RegistrationActivity", "GET SETTINGS RESPONSE: " + error.getMessage());
			};
		});

		// Adding request to request queue
		jsonObjectRequest.setRetryPolicy((new DefaultRetryPolicy(120000, 0, 1)));
		// The 120000 ms timeout with 0 retries means a single attempt; the backoff multiplier has
		// no effect without retries.
		Data.getInstance().addToRequestQueue(jsonObjectRequest);

	}

	/**
	 * Show first screen or slide main activity into view.
	 */
	private void showStartScreen()
	{
		// isFirstEnter is true until registration completes; a ClientStart error code 1015 sets it
		// back to true.
		if (Data.getInstance().isFirstEnter())
		{
			logoView.setVisibility(View.GONE);
			try
			{

				// commitAllowingStateLoss lets the commit go ahead after state has been saved; the
				// isFinishing check and the IllegalStateException catch cover the other cases,
				// where no fragment is shown.
				if (!isFinishing())
				{
					Logger.logInfo("RegistrationActivity", "inflate RegistrationFragment");

					fragmentManager = getSupportFragmentManager();

					transaction = fragmentManager.beginTransaction();
					transaction.setCustomAnimations(R.anim.fragment_fade_in, R.anim.fragment_fade_out);
					transaction.replace(R.id.content_frame, new RegistrationFragment());
					transaction.commitAllowingStateLoss();
				}
			}

			catch (IllegalStateException ex)
			{
				Logger.logWarning("RegistrationActivity", "saveInstanceState crash");
			}

		}
		else
		{
			// Reconnects before ClientStart so the session is re-established alongside the server
			// check.
			Data.connectionConfig.reconnect();
			clientStart2();
		}
	}

	/* Google GCM */

	/**
	 * Initialize GCM.
	 */
	private void initGcm()
	{

		// Runs on every onCreate, so a push registration ID is requested on each launch when Play
		// Services is usable.
		if (checkPlayServices())
		{
			gcm = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(this);
			registerDevice();

		}
		else
		{
			Logger.logInfo("RegistrationActivity", "No valid Google Play Services APK found.");
		}

	}

	/**
	 * Check if a device has Google services installed.
	 *
	 * @return true, if Google play services available
	 */
	private boolean checkPlayServices()
	{
		// Any code other than SUCCESS returns false, so registerDevice is skipped.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS)
		{
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
			{
				// The dialog's result comes back to onActivityResult with request code 9000, which
				// the switch there does not handle.
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
			}
			else
			{
				Logger.logInfo("RegistrationActivity", "This device is not supported.");
				// An unrecoverable error closes this activity.
				finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * Generate push token.
	 */
	private void registerDevice()
	{
		// gcm.register is a blocking network call, so it runs in doInBackground; on success the ID
		// is kept both in regId and in Data.
		new AsyncTask()
		{

			@Override
			protected Object doInBackground(Object... params)
			{
				String msg = "";
				try
				{
					if (gcm == null)
					{
						gcm = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(Data.currentActivity);
					}
					regId = gcm.register(AppConfig.gcmSenderId);
					Logger.logInfo("RegistrationActivity", regId);

					msg = "Device registered, registration ID=" + regId;
					Data.getInstance().setRegId(regId);

				}
				catch (final IOException ex)
				{
					// On IOException, Data's stored registration ID is left as it was, and
					// onPostExecute logs that older value.
					msg = "Error :" + ex.getMessage();

				}
				return msg;
			}

			@Override
			protected void onPostExecute(Object msg)
			{

				Logger.logInfo("RegistrationActivity", "regId: " + Data.getInstance().getRegId());

			}
		}.execute(null, null, null);

	}

	/* Client start - start application */

	/**
	 * Reauthentication after re-enter to app.
	 */
	private void clientStart2()
	{
		// Each outcome except error code 1018 ends with MainActivity started and this activity
		// finished: success, any error code, a malformed reply, a network error or an exception
		// while building the request.
		try
		{
			Logger.logInfo("RegistrationActivity", "CLIENT START REQUEST");

			final String params = "user=" + Data.getInstance().connectionManager.getPhone() + "&token="
					+ Data.getInstance().connectionManager.getPassword() + "&os=android";
			// the token is masked before logging
			final String maskedParams = params.replaceFirst("token=[^&]*", "token=***");
			// Only the token value, up to the next ampersand, is masked:
			// "user=5&token=abc&os=android" logs as "user=5&token=***&os=android".
			Logger.logInfo("RegistrationActivity", "CLIENT START PARAMS: " + maskedParams);
			Logger.logInfo("RegistrationActivity", "CLIENT START URL: " + AppConfig.apiBaseUrl + "ClientStart?" + maskedParams);

			StringRequest jsonObjectRequest = new StringRequest(0 /* GET */, AppConfig.apiBaseUrl
					+ "ClientStart?" + params, new Response.Listener<String>()
			{
				public void onResponse(String response)
				{
					Logger.logErrorMessage("RegistrationActivity", "CLIENT START RESPONSE: " + response.toString());
					JSONObject jObject;
					try
					{
						jObject = new JSONObject(response);
						// Only the exact result "Error" takes the error branches; any other result
						// value is handled as success.
						if (jObject.getString("result").equals("Error"))
						{
							// Code 1014 clears the chat database on a separate thread that is not
							// awaited, clears the "preference" SharedPreferences synchronously
							// with commit, and opens MainActivity with type DELETE_ACCOUNT.
							if (jObject.getInt("code") == 1014)
							{

								if (jObject.has("description"))
								{
									
									CustomFloatingToast.showFloatingToast(Data.currentActivity,
											1, jObject.getString("description"));
								}
								// Delete all app Data
								new Thread(new Runnable()
								{
									public void run()
									{
										ChatDatabase.getInstance(Data.currentActivity).openDatabase();
										ChatDatabase.getInstance(Data.currentActivity).clearDB();
										ChatDatabase.getInstance(Data.currentActivity).closeDatabase();

									}
								}).start();

								Data.currentActivity.getSharedPreferences("preference",
										Context.MODE_PRIVATE).edit().clear().commit();

								logoView.setVisibility(View.GONE);

								Intent intent = new Intent(Data.currentActivity, MainActivity.class);
								intent.putExtra("type", "DELETE_ACCOUNT");
								startActivity(intent);

								finish();
							}
							else if (jObject.getInt("code") == 1015)
							{
								if (jObject.has("description"))
								{
									
									CustomFloatingToast.showFloatingToast(Data.currentActivity,
											1, jObject.getString("description"));
								}

								Data.getInstance().setFirstEnter(true);

								logoView.setVisibility(View.GONE);

								Intent intent = new Intent(Data.currentActivity, MainActivity.class);
								intent.putExtra("type", "DELETE_ACCOUNT");
								startActivity(intent);

								finish();

							}
							else if (jObject.getInt("code") == 1018)
							{
								
									CustomFloatingToast.showFloatingToast(RegistrationActivity.this,
											2, getResources().getString(R.string.toast_update_available));
								final String appPackageName = "com.quatelin";
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri
										.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
								startActivity(intent);
								finish();
							}
								else if (jObject.getInt("code") == 10191)
							{
								
								logoView.setVisibility(View.GONE);

								Intent intent = new Intent(RegistrationActivity.this, MainActivity.class);
								
								startActivity(intent);

									finish();

									CustomFloatingToast.showFloatingToast(RegistrationActivity.this,
											2, getResources().getString(R.string.toast_update_available));
								final String appPackageName = "com.quatelin";
								Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri
										.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
									startActivity(intent2);
									
								
							}

							else if (jObject.getInt("code") == 773314)
							{
								// Code 773314 resets the contacts chunk to 0 before going on to
								// MainActivity.
								Data.setContactsChunk(0);
									
								logoView.setVisibility(View.GONE);

								Intent intent = new Intent(RegistrationActivity.this, MainActivity.class);
								
								startActivity(intent);

								finish();

								
							}							
								else
								{
									
								// Any other error code goes to MainActivity without changing
								// state.
								logoView.setVisibility(View.GONE);

								Intent intent = new Intent(RegistrationActivity.this, MainActivity.class);
								
								startActivity(intent);

								finish();

								
							}

						}
						else
						{
							// countryData_version must be present; if it is missing, getString
							// throws and the catch below opens MainActivity, skipping every update
							// that follows.
							if (!jObject.getString("countryData_version").equals(Data.getCountryTelephonyVersion()))
							{
								Data.setAskForCountryTelephony(true);
							}

							if (jObject.has("reloadContactsInd"))
							{
								// Storing the new indicator means the same value will not reset
								// the chunk again on a later launch.
								if (!jObject.getString("reloadContactsInd").equals(Data.getReloadContactsInd()))
								{
									// contacts chunk changed
									Data.setContactsChunk(0);
									Data.setReloadContactsInd(jObject.getString("reloadContactsInd"));
								}
							}

							// get returns an Object, and equals is true only for the string
							// "pushToken".
							if (jObject.has("missing") && jObject.get("missing").equals("pushToken"))
							{

								new Thread(new Runnable()
								{
									public void run()
									{
										updatePushToken();
									}
								}).start();
							}

							if (jObject.has("settings_version"))
							{
								final String settingsVersion = jObject.getString("settings_version");
								if (!settingsVersion.equals(SettingsPrefs.getSettingsVersion(RegistrationActivity.this)))
								{
									new Thread(new Runnable()
									{
										
										public void run()
										{
											requestSettings(settingsVersion);
										}
									}).start();

								}
							}

							// A missing subscription stores an empty string, so a value kept from
							// an earlier session is not carried over.
							if (jObject.has("subscription"))
							{
								Data.setCurrentSubscription(jObject.getString("subscription"));
							}
							else
							{
								Data.setCurrentSubscription("");
							}
								
							logoView.setVisibility(View.GONE);

							Intent intent = new Intent(RegistrationActivity.this, MainActivity.class);
							
							startActivity(intent);

						
								finish();

						}
					}

					catch (Exception e)
					{

							// Parse failures still go on to MainActivity, so a bad reply never
							// leaves the user on the splash screen.
							logoView.setVisibility(View.GONE);

							Intent intent = new Intent(RegistrationActivity.this, MainActivity.class);
							
							startActivity(intent);

							finish();


					}

				}
			}, new Response.ErrorListener()
			{

				@Override
				public void onErrorResponse(VolleyError error)
				{
					Logger.logWarning("RegistrationActivity", "CLIENT START RESPONSE: " + error.getMessage());
					// Stays 0 when the error carries no HTTP response, so the analytics action
					// then reads "ClientStart Error 0".
					int statusCode=0;
					if(error.networkResponse!=null)
					{
						statusCode = error.networkResponse.statusCode;
					}


					// The event label is the user's phone number.
					com.google.android.gms.analytics.Tracker t = Data.getInstance().getTracker();

					t.send(new HitBuilders.EventBuilder()
					.setCategory("Android")
					.setAction("ClientStart Error "+statusCode)
					.setLabel(Data.connectionManager.getPhone())
					.build());

							// A network failure does not block the app; the user still moves on to
							// MainActivity.
							logoView.setVisibility(View.GONE);

							Intent intent = new Intent(RegistrationActivity.this, MainActivity.class);
							
							startActivity(intent);

							finish();

				}
			});

			// Adding request to request queue
			jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(120 * 1000, 0, 1));
			// One attempt with a two-minute timeout, matching the other requests here.
			Data.getInstance().addToRequestQueue(jsonObjectRequest);
		}
		catch (Exception e)
		{
			// Reached only when building or enqueuing the request throws; response handling
			// happens later in the callbacks.
			Logger.logWarning("RegistrationActivity", "clientStart() Exception: " + e);

				logoView.setVisibility(View.GONE);
				Intent mainActivitiIntent = new Intent(RegistrationActivity.this, MainActivity.class);
			
				startActivity(mainActivitiIntent);

				finish();
			
		}
	}

	/**
	 * Updating push token after server check.
	 */
	private final void updatePushToken()
	{
		// The push token sent is whatever Data holds at this moment, which may predate the
		// registration still running in registerDevice.
		Logger.logInfo("RegistrationActivity", "UPDATE REQUEST");

		try
		{
			// The analytics call is wrapped on its own, so a tracker failure does not stop the
			// ClientUpdate request.
			com.google.android.gms.analytics.Tracker t = Data.getInstance().getTracker();

			t.send(new HitBuilders.EventBuilder()
					.setCategory("Android")
					.setAction("GCM - RegistrationActivity - Update pushToken")
					.setLabel(Data.connectionManager.getPhone())
					.build());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}


		final String params = "user=" + Data.getInstance().connectionManager.getPhone() + "&token="
				+ Data.getInstance().connectionManager.getPassword() + "&os=android" + "&pushToken="
				+ Data.getInstance().getRegId() + "&ind=6";

		StringRequest jsonObjectRequest = new StringRequest(0 /* GET */, AppConfig.apiBaseUrl
				+ "ClientUpdate?" + params, new Response.Listener<String>()
		{
			public void onResponse(String response)
			{
				Logger.logErrorMessage("RegistrationActivity", "UPDATE RESPONSE: " + response.toString());
				JSONObject jObject;
				try
				{
					jObject = new JSONObject(response);
					// Only an OK result is logged; any other result and any JSON error are
					// ignored.
					if (jObject.getString("result").equals("OK"))
					{
						Logger.logInfo("RegistrationActivity", "pushToken updated in server");
					}
				}

				catch (JSONException e)
				{

				}

			}
		}, new Response.ErrorListener()
		{

			@Override
			public void onErrorResponse(VolleyError error)
			{
				Logger.logWarning("RegistrationActivity", "UPDATE RESPONSE: " + error.getMessage());
			};
		});

		// Adding request to request queue
		jsonObjectRequest.setRetryPolicy((new DefaultRetryPolicy(120000, 0, 1)));
		Data.getInstance().addToRequestQueue(jsonObjectRequest);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		
		super.onActivityResult(requestCode, resultCode, data);
		Logger.logInfo("RegistrationActivity", "onActivityResult");
		Logger.logInfo("RegistrationActivity", "requestCode: " + requestCode + "   " + "resultCode: " + resultCode);
		// Only RESULT_OK with request code 1 is handled; every other combination is only logged.
		if (resultCode == RESULT_OK)

		{

			switch (requestCode)
			{
			case 1:
				if (data != null)
				{
					Logger.logWarning("RegistrationActivity", "Intent value:" + data.toString());
					if (data.getData() != null)
					{
						// Overwritten only when the intent carries a URI; otherwise the URI
						// already in Data.profileImageUri is used.
						Data.profileImageUri = data.getData();
					}
				}

				if (Data.profileImageUri != null)
				{

					// CropActivity is started from Data.currentActivity with
					// activity=ProfileImage.
					Intent intentCamera = new Intent(Data.currentActivity, CropActivity.class);
					intentCamera.putExtra("activity", "ProfileImage");
					Data.currentActivity.startActivity(intentCamera);
					overridePendingTransition(R.anim.activity_fast_fade_in, R.anim.activity_fast_fade_out);

				}
				break;
	
	}
	}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * 
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registrasion);
		Logger.logInfo("RegistrationActivity", "onCreate()");

		// Both references are set before anything else, because callbacks and threads use
		// Data.currentActivity as their Context.
		activity = this;
		Data.getInstance().currentActivity = this;
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Clears all of this app's notifications on launch.
			notificationManager.cancelAll();
			Data.setShowRoamingPopup(true);
		logoView = (ImageView) findViewById(R.id.ivSplashLogo);

		
		
		
		// Google GCM
		initGcm();
		
		
		PhoneNumberUtils.loadCountryData(CountryDialingData.countryJson);

		
		// The static syncThread makes the contact load start at most once per process, and only
		// when no contacts are stored yet.
		if (Data.syncThread == null && !Data.isContactsInDb())
		{
			Data.syncThread = new Thread(new Runnable()
			{
				public void run()
				{
					Utils2.loadContacts(Data.currentActivity);
				}

			});
			Data.syncThread.start();

		}
		
		Bundle extras = getIntent().getExtras();

		if (extras != null)
		{
			// ChangeSim must be present and true for the SIM fragment; a missing key, false or no
			// extras all lead to showStartScreen.
			if (extras.containsKey("ChangeSim"))
			{
				if (extras.getBoolean("ChangeSim"))
				{	
					try
					{
						if (!isFinishing())
						{
							Logger.logInfo("RegistrationActivity", "inflate SimRegistrationFragment");

							fragmentManager = getSupportFragmentManager();

							transaction = fragmentManager.beginTransaction();

							transaction.setCustomAnimations(R.anim.fragment_fade_in, R.anim.fragment_fade_out);
							transaction.replace(R.id.content_frame, new SimRegistrationFragment());
							transaction.commitAllowingStateLoss();
						}

					}
					catch (IllegalStateException ex)
					{
						Logger.logWarning("RegistrationActivity", "saveInstanceState crash");
					}
				}
				else
				{
					showStartScreen();
				}
			}
			else
			{
				showStartScreen();
			}
		}
		else
		{
			showStartScreen();
		}
		

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_setup, menu);
		// Returning true shows the inflated menu.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy()
	{

		super.onDestroy();
		Logger.logInfo("RegistrationActivity", "onDestroy()");

	}


	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Only logs; the superclass method is not called, so nothing is written to outState here.
		Logger.logInfo("RegistrationActivity", "onSaveInstanceState()");
	}

	

}
