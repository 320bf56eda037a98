/*
 * Gates app launch. On first launch it sends install analytics and attribution tracking, then
 * opens the welcome screen after one second; on later launches it checks runtime permissions where
 * the platform has them and then runs startNextScreen. That step fetches a push token in the
 * background, loads country dialing data, and may start a contact import. Unless the link is 2G
 * mobile, it then reports a changed app version and calls ClientStart, whose reply picks account
 * deletion, a store page or the main screen. Shared state sits in static Data fields, chiefly
 * Data.currentActivity, which is set here and read by the background tasks and request callbacks.
 */
package com.quatelin.registration;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.quatelin.R;
import com.quatelin.main.MainActivity;

import data.AppConfig;
import data.ChatDatabase;
import data.ConversionPrefs;
import data.CountryDialingData;
import data.Data;
import data.SettingsPrefs;

import dialogs.CustomFloatingToast;

import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import utils.Logger;
import utils.NetworkUtils;
import utils.PhoneNumberUtils;
import utils.Utils2;

public class SplashActivity extends Activity
{
	/**
	 * Version badge, made visible only when Data.getBuildType() returns 1; otherwise it keeps the
	 * visibility set in the layout.
	 */
	private TextView versionTypeView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);

		// Data.isInCall starts as whether write-external-storage is already granted;
		// onRequestPermissionsResult sets it to true once that permission is granted later.
		Data.isInCall = ((android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED));

		Logger.logInfo("SplashActivity", "isRightToLeft: " + getResources().getBoolean(R.bool.is_right_to_left));

		versionTypeView = (TextView) this.findViewById(R.id.tvVersionType);
		if (Data.getBuildType() == 1)
		{
			versionTypeView.setVisibility(View.VISIBLE);
		}

		// Must be set before the rest of this method, since startNextScreen, the network check,
		// the contact loader and the request callbacks read Data.currentActivity rather than this.
		Data.currentActivity = this;

		// A first launch skips the permission check and the server calls; the welcome screen takes
		// over instead.
		if (Data.isFirstEnter())
		{
			Data.getInstance().getTracker().send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Android")
					.setAction("First open").build());

			AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_DEV_KEY");
			AppsFlyerLib.sendTracking(this);
			// onCreate runs on the UI thread, so this Handler posts openWelcome to the main looper
			// 1000 ms later.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					openWelcome();
				}
			}, 1000);

			// Attribution results go only to the log and to static ConversionPrefs, so they do not
			// depend on this activity still being open.
			AppsFlyerLib.registerConversionListener(this, new com.appsflyer.AppsFlyerConversionListener()
			{
				private void logAttributes(Map<String, String> map)
				{
					for (String attrName : map.keySet())
					{
						Logger.logDebug("AppsFlyer", attrName + "=" + map.get(attrName));
					}
				}

				@Override
				public void onAppOpenAttribution(Map<String, String> attributionData)
				{
					logAttributes(attributionData);
				}

				@Override
				public void onInstallConversionFailure(String errorMessage)
				{
					Logger.logDebug("AppsFlyer", "error getting conversion data: " + errorMessage);
				}

				@Override
				public void onInstallConversionDataLoaded(Map<String, String> conversionData)
				{
					com.appsflyer.DebugLogQueue.getInstance().push("\nGot conversion data from server");
					// Builds a query fragment with a leading ampersand per attribute, e.g.
					// {campaign: "spring sale"} gives "&campaign=spring+sale", since URLEncoder
					// turns spaces into plus signs. A value that fails to encode, such as null,
					// throws before the put, so that attribute is left out of both the string and
					// the map.
					String params = "";
					for (String attrName : conversionData.keySet())
					{
						Logger.logDebug("AppsFlyer", "attribute: " + attrName + " = " + conversionData.get(attrName));
						try
						{
							params += "&" + attrName + "=" + URLEncoder.encode(conversionData.get(attrName), "utf-8");
							ConversionPrefs.conversionValues.put(attrName, conversionData.get(attrName));
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					// Saved even when no attribute was added, in which case the stored fragment is
					// an empty string.
					ConversionPrefs.setConversionData(params);
				}
			});
		}
		else
		{
			// Runtime permissions exist only from Android 6.0 (M), so older devices go straight
			// on. Because onCreate is already on the UI thread, runOnUiThread runs the check at
			// once.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				runOnUiThread(permissionRunnable);
			}
			else
			{
				startNextScreen();
			}
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Resume is reported from both onStart and onResume, and pause from both onPause and
		// onStop, so each lifecycle transition calls the library twice.
		AppsFlyerLib.onActivityResume(this);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		AppsFlyerLib.onActivityResume(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		AppsFlyerLib.onActivityPause(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Logger.logInfo("SplashActivity", "onDestroy()");
	}

	@Override
	public void onPause()
	{
		super.onPause();
		AppsFlyerLib.onActivityPause(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Logger.logInfo("SplashActivity", "onRequestPermissionsResult()");
		Logger.logInfo("SplashActivity", requestCode + "  " + permissions + "  " + grantResults);
		switch (requestCode)
		{
		// 100 is the request code passed to requestPermissions in checkPermissions.
		case 100:
		{
			// Starts true, so an empty result array, which Android delivers when the request is
			// interrupted, leads straight to startNextScreen.
			boolean allAllowed = true;
			for (int i = 0; i < grantResults.length; i++)
			{
				Logger.logInfo("SplashActivity",
						"onRequestPermissionsResult() permission: " + permissions[i] + " grantResult: " + grantResults[i]);
				// On the first denial the loop stops and the prompt is shown again via
				// permissionRunnable, which rechecks every permission. The flow only moves on when
				// all are granted or the user presses deny, which finishes the activity.
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
				{
					allAllowed = false;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					{
						runOnUiThread(permissionRunnable);
					}
					break;
				}
				else
				{
					if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
					{
						Data.isInCall = true;
					}
				}
			}

			if (allAllowed)
			{
				startNextScreen();
			}
		}
		}
	}

	/**
	 * Wraps checkPermissions so it can be run with runOnUiThread from both onCreate and the
	 * permission result callback.
	 */
	private Runnable permissionRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			checkPermissions(SplashActivity.this);
		}
	};

	/**
	 * Does nothing below Android M. Callers send older devices to startNextScreen themselves, so
	 * on those versions this method never moves the flow on.
	 */
	private void checkPermissions(final Activity activity)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			String[] permissions = new String[]
			{ Manifest.permission.READ_CONTACTS,
					Manifest.permission.RECEIVE_SMS,
					Manifest.permission.RECORD_AUDIO,
					Manifest.permission.BROADCAST_STICKY,
					Manifest.permission.RECEIVE_BOOT_COMPLETED,
					Manifest.permission.INTERNET,
					Manifest.permission.ACCESS_WIFI_STATE,
					Manifest.permission.ACCESS_NETWORK_STATE,
					Manifest.permission.PROCESS_OUTGOING_CALLS,
					Manifest.permission.MODIFY_AUDIO_SETTINGS,
					Manifest.permission.BLUETOOTH,
					Manifest.permission.BLUETOOTH_ADMIN,
					Manifest.permission.WAKE_LOCK,
					Manifest.permission.DISABLE_KEYGUARD,
					Manifest.permission.VIBRATE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_PHONE_STATE,
					Manifest.permission.CHANGE_WIFI_STATE };

			boolean permissionsMissing = false;
			// Stops at the first permission not granted; one missing entry is enough to show the
			// prompt, and the prompt then requests the whole list again.
			for (int i = 0; i < permissions.length; i++)
			{
				Logger.logInfo("SplashActivity",
						permissions[i] + ":" + android.support.v4.content.ContextCompat.checkSelfPermission(activity, permissions[i]));

				if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, permissions[i]) != PackageManager.PERMISSION_GRANTED)
				{
					permissionsMissing = true;
					break;
				}
			}
			if (permissionsMissing)
			{
				String message = activity.getString(R.string.permission_popup);

				// The wrapper applies MyAlertDialogStyle to the dialog without changing the
				// activity's own theme.
				Context context = new ContextThemeWrapper(activity, R.style.MyAlertDialogStyle);
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(message).setPositiveButton(activity.getString(R.string.permission_allow),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface arg0, int arg1)
							{
								// Request code 100 must match the case in
								// onRequestPermissionsResult, which is where the flow resumes.
								android.support.v4.app.ActivityCompat.requestPermissions(activity, permissions, 100);
							}
						}).setNegativeButton(activity.getString(R.string.permission_deny),
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface arg0, int arg1)
									{
										// Denying closes the splash screen without starting any
										// other screen.
										finish();
									}
								});

				builder.show();
			}
			else
			{
				startNextScreen();
			}
		}
	}

	private void startNextScreen()
	{
		// True on Wi-Fi or on any mobile link other than 2G; only then is a push token fetched.
		// GoogleCloudMessaging.register blocks on the network, so it runs on its own thread.
		if (NetworkUtils.isWifi() || (!NetworkUtils.isWifi() 
				&& !NetworkUtils.getNetworkType(Data.currentActivity).equals("2G")))
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						Logger.logInfo("SplashActivity", "GCM TOKEN: " + Data.getRegId());
						GoogleCloudMessaging instanceID = GoogleCloudMessaging.getInstance(SplashActivity.this);
						String regId = instanceID.register(AppConfig.gcmSenderId);
						Logger.logInfo("SplashActivity", "NEW GCM TOKEN: " + regId);
						// Only a token that differs from the stored one is sent. updatePushToken
						// replaces the stored id only after an OK reply, so a failed update is
						// tried again on the next launch.
						if (!regId.equals(Data.getRegId()))
						{
							updatePushToken(regId);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}).start();
		}
		// Country data is loaded on every path through this method, before any screen change.
		PhoneNumberUtils.loadCountryData(CountryDialingData.countryJson);

		// The static syncThread guard allows one import per process; it is never cleared here, so
		// later calls in the same process skip the import even after it has ended.
		if (Data.syncThread == null && !Data.isContactsInDb())
		{
			Data.syncThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					Utils2.loadContacts(Data.currentActivity);
				}
			});
			Data.syncThread.start();
		}

		// Reduces to "not Wi-Fi and the network type is 2G". On such a link the server calls are
		// skipped and the main screen opens at once.
		if (!NetworkUtils.isWifi() && (NetworkUtils.isWifi() 
				|| NetworkUtils.getNetworkType(Data.currentActivity).equals("2G")))
		{
			Intent intent = new Intent(SplashActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
		}
		else
		{
			// A stored version other than "1.5.0" is reported first. requestVersionUpdate calls
			// startClientSession on both success and failure, so the session start still happens.
			if (!Data.getAppVersion().equalsIgnoreCase("1.5.0"))
			{
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						requestVersionUpdate();
					}
				}).start();
			}
			else
			{
				startClientSession();
			}
		}
	}

	/**
	 * Sends the new token, passed in as envelope, with the stored phone and password.
	 * Data.setAppVersion runs before the request is queued, so the stored version changes even if
	 * the request fails.
	 */
	private final void updatePushToken(final String envelope)
	{
		Logger.logInfo("SplashActivity", "UPDATE REQUEST");
		try
		{
			com.google.android.gms.analytics.Tracker t = Data.getInstance().getTracker();
			t.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Android")
					.setAction("GCM - SplashActivity - Update pushToken").setLabel(Data.connectionManager.getPhone()).build());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Values are joined into the GET URL as stored, without URL encoding.
		String params = "user=" + Data.getInstance().connectionManager.getPhone() 
				+ "&token=" + Data.getInstance().connectionManager.getPassword() + "&os=android"
				+ "&pushToken=" + envelope + "&version=1.5.0"
				+ "&ind=8";
		Data.setAppVersion("1.5.0");
		com.android.volley.toolbox.StringRequest jsObjRequest = new com.android.volley.toolbox.StringRequest(0, AppConfig.apiBaseUrl
				+ "ClientUpdate" + "?" + params, new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				Logger.logErrorMessage("SplashActivity", "UPDATE RESPONSE: " + response.toString());

				try
				{
					JSONObject jsonRes = new JSONObject(response);
					// getString throws if "result" is missing; the empty catch then leaves the old
					// reg id in place.
					if (jsonRes.getString("result").equals("OK"))
					{
						Logger.logInfo("SplashActivity", "pushToken updated in server");
						Data.setRegId(envelope);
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
				Logger.logWarning("SplashActivity", "UPDATE RESPONSE: " + error.getMessage());
			}
		});
		// A 120-second timeout with zero retries, so each call reaches the server at most once;
		// the backoff multiplier of 1 has no effect without retries.
		DefaultRetryPolicy policy = new DefaultRetryPolicy(120 * 1000, 0, 1);
		jsObjRequest.setRetryPolicy(policy);

		Data.getInstance().addToRequestQueue(jsObjRequest);
	}

	/**
	 * Compares major, minor and patch as integers, left to right, and returns true only when
	 * newVersion is strictly higher. Against "1.5.0", "1.6.0" ties on major and 6 > 5 gives true;
	 * "1.4.9" has a minor that is neither higher nor equal, so false; an equal version gives
	 * false. A non-numeric part, or a missing part that has to be compared, throws and is logged,
	 * giving false.
	 */
	private boolean isNewerVersion(String installedVersion, String newVersion)
	{
		try
		{
			String[] version = installedVersion.split("\\.");
			String[] newestVersion = newVersion.split("\\.");
			if (Integer.valueOf(newestVersion[0]) > Integer.valueOf(version[0]))
			{
				return true;
			}

			if (Integer.valueOf(newestVersion[0]).equals(Integer.valueOf(version[0])))
			{
				if (Integer.valueOf(newestVersion[1]) > Integer.valueOf(version[1]))
				{
					return true;
				}
				if (Integer.valueOf(newestVersion[1]).equals(Integer.valueOf(version[1])))
				{
					if (Integer.valueOf(newestVersion[2]) > Integer.valueOf(version[2]))
					{
						return true;
					}
				}
			}
		}
		catch (Exception e)
		{
			Logger.logWarning("SplashActivity", "checkVersion() Exception: " + e);
		}
		return false;
	}

	private void openWelcome()
	{
		// Fades to the welcome screen; finish takes the splash off the back stack so back
		// navigation does not return here.
		Intent intent = new Intent(this, WelcomeActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_fade_in,
				R.anim.activity_fade_out);
		finish();
	}

	/**
	 * The new settings version is saved only when the reply carries file_upload_max_size_bytes. A
	 * reply without it leaves the old version stored, so the settings are fetched again after the
	 * next ClientStart.
	 */
	private final void fetchSettings(final String updatedSettingsVersion)
	{
		Logger.logInfo("SplashActivity", "GET SETTINGS REQUEST");

		String params = "user=" + Data.getInstance().connectionManager.getPhone() 
				+ "&token=" + Data.getInstance().connectionManager.getPassword() + "&os=android";

		com.android.volley.toolbox.StringRequest jsArObjRequest = new com.android.volley.toolbox.StringRequest(0, AppConfig.apiBaseUrl
				+ "Settings" + "?" + params, new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				Logger.logErrorMessage("SplashActivity", "GET SETTINGS RESPONSE: " + response.toString());
				try
				{
					JSONObject jsonResponse = new JSONObject(response);
					if (jsonResponse.getString("result").equals("OK"))
					{
						JSONObject settings = new JSONObject(jsonResponse.getString("settings_parameters"));
						if (settings.has("file_upload_max_size_bytes"))
						{
							// The limit arrives as a string and is parsed to a long; a non-numeric
							// value throws into the silent catch, and neither the size nor the
							// version is stored.
							Long maxFileSize = Long.parseLong(settings.getString("file_upload_max_size_bytes"));
							Logger.logInfo("SplashActivity", "maxFileSize changed to - " + maxFileSize);
							SettingsPrefs.setMaxFileSize(Data.currentActivity, maxFileSize.longValue());
							SettingsPrefs.setSettingsVersion(Data.currentActivity, updatedSettingsVersion);
						}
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
				Logger.logWarning("SplashActivity", "GET SETTINGS RESPONSE: " + error.getMessage());
			}
		});

		DefaultRetryPolicy policy = new DefaultRetryPolicy(120 * 1000, 0, 1);
		jsArObjRequest.setRetryPolicy(policy);
		Data.getInstance().addToRequestQueue(jsArObjRequest);
	}

	/**
	 * Sends the stored credentials to ClientStart and lets the reply choose the next screen,
	 * applying any flags and versions it carries along the way.
	 */
	private void startClientSession()
	{
		Logger.logInfo("SplashActivity", "CLIENT START REQUEST");

		String params = "user=" + Data.getInstance().connectionManager.getPhone() 
				+ "&token=" + Data.getInstance().connectionManager.getPassword() + "&os=android";
		// the auth token is masked before logging
		Logger.logInfo("SplashActivity", "CLIENT START PARAMS: " + params.replaceAll("&token=[^&]*", "&token=***"));
		Logger.logInfo("SplashActivity", "CLIENT START URL: " + AppConfig.apiBaseUrl
				+ "ClientStart" + "?" + params.replaceAll("&token=[^&]*", "&token=***"));

		com.android.volley.toolbox.StringRequest jsArObjRequest = new com.android.volley.toolbox.StringRequest(0, AppConfig.apiBaseUrl
				+ "ClientStart" + "?" + params, new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				Logger.logErrorMessage("SplashActivity", "CLIENT START RESPONSE: " + response.toString());
				try
				{
					JSONObject jsonResponse = new JSONObject(response);
					// An "Error" result is handled by its numeric code; any code not listed below
					// still opens the main screen.
					if (jsonResponse.getString("result").equals("Error"))
					{
						if (jsonResponse.getInt("code") == 1014)
						{
							if (jsonResponse.has("description"))
							{
								CustomFloatingToast.showFloatingToast(Data.currentActivity, 1, jsonResponse.getString("description"));
							}

							// The chat database is wiped on a worker thread while the preferences
							// are cleared and the main screen opened, so the wipe may still be
							// running when MainActivity starts.
							new Thread(new Runnable()
							{
								@Override
								public void run()
								{
									// delete DB
									ChatDatabase.getInstance(Data.currentActivity).openDatabase();
									ChatDatabase.getInstance(Data.currentActivity).clearDB();
									ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
								}
							}).start();

							// commit writes synchronously, so the cleared "preference" file is
							// saved before startActivity is called.
							Data.currentActivity.getSharedPreferences("preference", Context.MODE_PRIVATE).edit().clear().commit();

							Intent intent = new Intent(Data.currentActivity, MainActivity.class);
							intent.putExtra("type", "DELETE_ACCOUNT");
							startActivity(intent);
							finish();
						}
						else if (jsonResponse.getInt("code") == 1015)
						{
							if (jsonResponse.has("description"))
							{
								CustomFloatingToast.showFloatingToast(Data.currentActivity, 1, jsonResponse.getString("description"));
							}

							Data.getInstance();
							// Setting the first-enter flag makes the next launch take the welcome
							// path in onCreate.
							Data.setFirstEnter(true);

							Intent intent = new Intent(SplashActivity.this, MainActivity.class);
							intent.putExtra("type", "DELETE_ACCOUNT");
							startActivity(intent);
							finish();
						}
						else if (jsonResponse.getInt("code") == 1018)
						{
							// APP Update
							CustomFloatingToast.showFloatingToast(SplashActivity.this, 2,
									getResources().getString(R.string.toast_update_available));
							Intent appIntent = new Intent(Intent.ACTION_VIEW,
									Uri.parse("https://play.google.com/store/apps/details?id=com.quatelin"));
							startActivity(appIntent);
							finish();
						}
						else if (jsonResponse.getInt("code") == 10191)
						{
							// Both the main screen and the store page are started; the store page
							// is started last.
							Intent intent = new Intent(SplashActivity.this, MainActivity.class);
							startActivity(intent);
							finish();

							CustomFloatingToast.showFloatingToast(SplashActivity.this, 2,
									getResources().getString(R.string.toast_update_available));
							Intent appIntent = new Intent(Intent.ACTION_VIEW,
									Uri.parse("https://play.google.com/store/apps/details?id=com.quatelin"));
							startActivity(appIntent);
						}
						else if (jsonResponse.getInt("code") == 773314)
						{
							// Sets the contacts chunk back to 0, as is also done below when
							// reloadContactsInd changes.
							Data.setContactsChunk(0);
							Intent intent = new Intent(SplashActivity.this, MainActivity.class);
							startActivity(intent);
							finish();
						}
						else
						{
							Intent intent = new Intent(SplashActivity.this, MainActivity.class);
							startActivity(intent);
							finish();
						}
					}
					else
					{
						// A required minimum above 1.5.0 sends the user to the store and returns,
						// so none of the state updates below are applied.
						if (jsonResponse.has("app_min_version"))
						{
							if (isNewerVersion("1.5.0", jsonResponse.getString("app_min_version")))
							{
								CustomFloatingToast.showFloatingToast(SplashActivity.this, 2,
										getResources().getString(R.string.toast_update_available));
								Intent appIntent = new Intent(Intent.ACTION_VIEW,
										Uri.parse("https://play.google.com/store/apps/details?id=com.quatelin"));
								startActivity(appIntent);
								finish();
								return;
							}
						}

						if (jsonResponse.has("app_recommended_version"))
						{
							if (isNewerVersion("1.5.0", jsonResponse.getString("app_recommended_version")))
							{
								// Data.isRegistered is set only when the recommended version is
								// above 1.5.0 and is never cleared here.
								Data.isRegistered = true;
							}
						}

						// ASK AGAIN FOR COUNTRY DATA
						if (!jsonResponse.getString("countryData_version").equals(Data.getCountryTelephonyVersion()))
						{
							Data.setAskForCountryTelephony(true);
						}

						// CONTACTS DATA CHANGED
						if (jsonResponse.has("reloadContactsInd"))
						{
							if (!jsonResponse.getString("reloadContactsInd").equals(Data.getReloadContactsInd()))
							{
								Data.setContactsChunk(0);
								Data.setReloadContactsInd(jsonResponse.getString("reloadContactsInd"));
							}
						}

						// get returns the raw value, so this matches only when it is the string
						// "pushToken"; the stored reg id is then sent again even though it is
						// unchanged.
						if (jsonResponse.has("missing") && jsonResponse.get("missing").equals("pushToken"))
						{
							new Thread(new Runnable()
							{
								@Override
								public void run()
								{
									Data.getInstance();
									updatePushToken(Data.getRegId());
								}
							}).start();
						}

						// GET SETTINGS
						if (jsonResponse.has("settings_version"))
						{
							// Declared final so the worker thread can read it; fetchSettings
							// stores it only after a usable reply.
							final String settingsVersion = jsonResponse.getString("settings_version");
							if (!settingsVersion.equals(SettingsPrefs.getSettingsVersion(SplashActivity.this)))
							{
								new Thread(new Runnable()
								{
									@Override
									public void run()
									{
										fetchSettings(settingsVersion);
									}
								}).start();
							}
						}
						
						if (jsonResponse.has("subscription"))
						{
							// When the key is absent, the stored subscription is cleared to an
							// empty string rather than keeping the previous value.
							Data.setCurrentSubscription(jsonResponse.getString("subscription"));
						}
						else
						{
							Data.setCurrentSubscription("");
						}
						Intent intent = new Intent(SplashActivity.this, MainActivity.class);
						startActivity(intent);
						finish();
					}
				}
				catch (Exception e)
				{
					// Any JSON failure lands here, such as getString on a missing
					// countryData_version key. The remaining updates are skipped and the main
					// screen opens.
					Intent intent = new Intent(SplashActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				Logger.logWarning("SplashActivity", "CLIENT START RESPONSE: " + error.getMessage());

				// Stays 0 when there is no HTTP response, such as a timeout or no connection, so
				// the analytics action reads "ClientStart Error 0".
				int responseCode = 0;
				if (error.networkResponse != null)
				{
					responseCode = error.networkResponse.statusCode;
				}
				com.google.android.gms.analytics.Tracker t = Data.getInstance().getTracker();
				t.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Android")
						.setAction("ClientStart Error " + responseCode).setLabel(Data.connectionManager.getPhone()).build());

				// A failed session start still opens the main screen.
				Intent intent = new Intent(SplashActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		});

		// Unlike the other requests here, this one uses Volley's default timeout, retry count and
		// backoff rather than a single 120-second attempt.
		DefaultRetryPolicy policy = new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		jsArObjRequest.setRetryPolicy(policy);
		Data.getInstance().addToRequestQueue(jsArObjRequest);
	}

	/**
	 * Reports version 1.5.0 with ind=7 and then always moves on to startClientSession, whichever
	 * listener fires.
	 */
	private final void requestVersionUpdate()
	{
		Logger.logInfo("SplashActivity", "UPDATE VERSION REQUEST");

		String params = "user=" + Data.getInstance().connectionManager.getPhone() + "&token=" + Data.getInstance().connectionManager.getPassword()
				+ "&os=android&version=1.5.0" + "&ind=7";

		com.android.volley.toolbox.StringRequest jsObjRequest = new com.android.volley.toolbox.StringRequest(0, AppConfig.apiBaseUrl
				+ "ClientUpdate" + "?" + params, new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				Logger.logErrorMessage("SplashActivity", "UPDATE VERSION RESPONSE: " + response.toString());
				// Any successful HTTP reply counts: the version is stored without reading the
				// body, and then the session starts.
				Data.setAppVersion("1.5.0");

				startClientSession();
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				Logger.logWarning("SplashActivity", "UPDATE VERSION RESPONSE: " + error.getMessage());

				int responseCode = 0;
				if (error.networkResponse != null)
				{
					responseCode = error.networkResponse.statusCode;
				}
				com.google.android.gms.analytics.Tracker t = Data.getInstance().getTracker();
				t.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Android")
						.setAction("UpdateAppVersion Error " + responseCode).setLabel(Data.connectionManager.getPhone()).build());
				// The session still starts after a failure. Because the version was not saved, the
				// update is sent again on the next launch.
				startClientSession();
			}
		});
		DefaultRetryPolicy policy = new DefaultRetryPolicy(120 * 1000, 0, 1);
		jsObjRequest.setRetryPolicy(policy);

		Data.getInstance().addToRequestQueue(jsObjRequest);
	}
}
