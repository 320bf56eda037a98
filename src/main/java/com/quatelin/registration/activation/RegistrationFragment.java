/*
 * Collects a phone number and country, has the user confirm it, and registers the device with the
 * backend through a Volley GET request. View setup sorts the shared country list and preselects
 * the country that matches the SIM's network ISO. The chosen country is kept in static Data
 * fields, which the number formatting and the request read later. Tapping next disables the
 * button, checks for input and connectivity, and opens a confirmation dialog; confirming stores
 * the number and calls registerRequest2. An OK reply stores the returned password and swaps in
 * ActivationFragment, while the failure branches re-enable the button so the user can try again.
 */
package com.quatelin.registration.activation;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quatelin.R;
import com.quatelin.registration.RegistrationActivity;

import adapters.CountrySpinnerAdapter;
import data.AppConfig;
import data.Country;
import data.Data;
import data.IdentityPrefs;
import dialogs.CustomToast;
import dialogs.CustomYesNoDialog;
import utils.Logger;
import utils.NetworkUtils;
import utils.PhoneNumberUtils;
import utils.Utils2;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class RegistrationFragment extends Fragment {

	private final String tag = "RegistrationFragment";
	private EditText phoneInput;
	private TextView nextButton;
	private Spinner countrySpinner;
	private FragmentManager fragmentManager;
	private FragmentTransaction transaction;
	/**
	 * Single thread shared by every instance, used here only to delay the reminder notification
	 * after a 1001 reply.
	 */
	private final static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_registration,
				container, false);

		Logger.logInfo(tag, "onCreateView()");

		// Records the active screen in shared state; SimActivationFragment does the same with its
		// own name.
		Data.connectionState = tag;
		// Runs before initViews, which matches countries against Data.simPrefs' network ISO.
		Utils2.setSimData2();
		initViews(rootView);

		Typeface myTypeface = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/OpenSans-Regular.ttf");
		phoneInput.setTypeface(myTypeface);

		phoneInput.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			// Recolors the next button by content: one color while the field has text, another
			// when it is empty. Clickability is not touched here, since the click handler does its
			// own empty check.
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					nextButton.setTextColor(Color.parseColor("#f53333"));
				} else {
					nextButton.setTextColor(Color.parseColor("#858585"));
				}
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled at once to block double taps. Each rejecting branch below, the fix-it
				// button and a dialog cancel turn it back on, while the confirm path leaves it off
				// until the request's listeners decide.
				nextButton.setClickable(false);

				if (phoneInput.getText().toString().equals("")) {
					CustomToast.showToast(getActivity(), 2,
							getResources().getString(R.string.toast_enter_phone_number));
					nextButton.setClickable(true);
				} else {

					if (!NetworkUtils.isNetworkAvailable()) {
						CustomToast
								.showToast(getActivity(), 1, getResources().getString(
										R.string.toast_no_connection));
						nextButton.setClickable(true);
					} else {
						final CustomYesNoDialog dialog = new CustomYesNoDialog(
								getActivity(), R.layout.custom_dialog_yesno);

						dialog.getWindow().setBackgroundDrawable(
								new ColorDrawable(Color.TRANSPARENT));
						dialog.show();
						// Formatted with the currently selected country's ISO; the confirm handler
						// formats again from the live field before storing.
						final String formattedNumber = PhoneNumberUtils
								.formatNumber(phoneInput.getText().toString(),
										Data.getCurrentCountryIso());
						CustomYesNoDialog.messageText.setText(getResources().getString(
								R.string.dialog_is_this_your_number)
								+ "\n+" + formattedNumber);
						// notNowText acts as the confirming button here and noText as the fix-it
						// button; both are static views on CustomYesNoDialog, filled after show().
						CustomYesNoDialog.notNowText.setText(getResources().getString(
								R.string.dialog_yes));
						CustomYesNoDialog.noText.setText(getResources().getString(
								R.string.dialog_fix_it));

						CustomYesNoDialog.notNowText.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
										String number = PhoneNumberUtils
												.formatNumber(
														phoneInput.getText()
																.toString(),
														Data.getCurrentCountryIso());

										// drop the mobile "9" that follows country code 54
										if (number.startsWith("549")) {
											// Example: "5491112345678" becomes "541112345678";
											// numbers not starting with 549 pass through
											// unchanged.
											number = "54" + number.substring(3);
										}
										
										Logger.logInfo(tag, "number: " + number);

										// registerRequest2 reads this stored value back as its
										// number parameter, so it must be set before that call.
										Data.getInstance().connectionManager.setPhone(number);

										Data.getInstance()
												.getTracker()
												.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
														.setCategory("Android")
														.setAction("Enter number")
														.setLabel(number).build());
										
										registerRequest2();

									}
								});

						CustomYesNoDialog.noText.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
										nextButton.setClickable(true);
									}
								});

						// A back press or outside tap also re-enables the button, otherwise it
						// would stay disabled with no dialog open.
						dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								nextButton.setClickable(true);
							}
						});
					}
				}
			}
		});

		return rootView;
	}

	private void initViews(View view) {
		phoneInput = (EditText) view.findViewById(R.id.etPhone);
		countrySpinner = (Spinner) view.findViewById(R.id.spinner);
		nextButton = (TextView) view.findViewById(R.id.tvNext);

		try {
			// Sorted by name, ignoring case, before the adapter is built so that spinner positions
			// match Data.countries indices, which onItemSelected uses directly. A failure is only
			// printed and the unsorted list is used.
			Collections.sort(Data.countries, new Comparator() {
				public int compare(Object o1, Object o2) {
					Country x1 = (Country) o1;
					Country x2 = (Country) o2;

					return x1.name.compareToIgnoreCase(x2.name);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		CountrySpinnerAdapter customSpinnerAdapter = new CountrySpinnerAdapter(
				getActivity(), R.layout.row_spinner_country, Data.countries);

		countrySpinner.setAdapter(customSpinnerAdapter);

		// Preselects the first country whose upper-cased ISO equals the SIM network ISO and
		// mirrors it into Data. With no match, this loop changes neither the selection nor the
		// Data fields.
		for (int i = 0; i < Data.countries.size(); i++) {
			if (Data.countries.get(i).iso.toUpperCase().equals(
					Data.simPrefs.getNetworkCountryIso())) {
				countrySpinner.setSelection(i);
				Data.setCurrentCountryIso(Data.countries.get(i).iso);
				Data.setCurrentCountryName(Data.countries.get(i).name);
				Data.setCurrentCountryCode(Data.countries.get(i).code);
				Data.setBaseCountryCode(Data.countries.get(i).code);
				break;
			}
		}

		countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				try {

					// Current and base country code both get the chosen country's code on every
					// selection; an out-of-range position is caught and printed.
					Data.setCurrentCountryIso(Data.countries.get(position).iso);
					Data.setCurrentCountryName(Data.countries.get(
							position).name);
					Data.setCurrentCountryCode(Data.countries.get(position).code);
					Data.setBaseCountryCode(Data.countries.get(position).code);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg) {
			}
		});
	}

	/**
	 * Builds the Register query from the stored phone, the selected country ISO, and device, push
	 * and operator details, then queues it. Email, platform, manufacturer, model and operator are
	 * URL-encoded as UTF-8, and the other values go in as they are. Any exception while building
	 * is printed and no request is sent.
	 */
	public final void registerRequest2() {
		Data.setAppVersion("1.5.0");

		try {
			Logger.logInfo(tag, "REGISTER REQUEST");

			final String phone = Data.getInstance().connectionManager.getPhone();
			final String countryCode = Data.getCurrentCountryIso();
			final String email = URLEncoder.encode(Data.getInstance().connectionManager.getEmail(),
					"utf-8");
			final String os = URLEncoder.encode(Data.getInstance().deviceInfo.getPlatform(),
					"utf-8");
			final String osVersion = Data.getInstance().deviceInfo.getSdkVersion();
			final String manufacturer = URLEncoder.encode(
					Data.getInstance().deviceInfo.getManufacturer(), "utf-8");
			final String model = URLEncoder.encode(Data.getInstance().deviceInfo.getModel(),
					"utf-8");
			final String language = Data.getInstance().deviceInfo.getLanguage2();
			final String uuid = Data.getInstance().deviceInfo.generateUuid();
			final String regId = Data.getInstance().getRegId();
			final String operator = URLEncoder.encode(
					Data.getInstance().simPrefs
							.getNetworkOperator(), "utf-8");
			
			String url = "number=" + phone + "&countryCode=" + countryCode
					+ "&email=" + email + "&os=" + os + "&osVersion="
					+ osVersion + "&manufacturer=" + manufacturer + "&model="
					+ model + "&language=" + language + "&uuid=" + uuid
					+ "&version=1.5.0&pushToken=" + regId
					+ "&operator=" + operator;


			Logger.logInfo(tag, "REGISTER PARAMS " + url);
			String restUrl = AppConfig.apiBaseUrl + "Register?" + url;

			// Method 0 is GET in Volley, so every parameter travels in the URL.
			StringRequest jsonObjRequest = new StringRequest(0,
					restUrl, new Response.Listener<String>()
					{

				// The masking regex allows spaces around the colon, so "password" : "abc" is
				// logged as "password":"***".
				@Override
				public void onResponse(String response) {
					// the password in the response is masked in the log
					Logger.logErrorMessage(tag, "REGISTER RESPONSE: "
							+ response.toString().replaceAll(
									"\"password\"\\s*:\\s*\"[^\"]*\"",
									"\"password\":\"***\""));
					try {
						JSONObject jsonObj = new JSONObject(response);
					// A reply without "result", or a non-OK reply without an integer "code",
					// throws JSONException, which the outer catch logs before re-enabling the
					// button.
					if (jsonObj.getString("result").equals("OK")) {
						Data.getInstance().connectionManager.setPassword(jsonObj.getString("password"));

						try {
							// The swap is skipped while RegistrationActivity is finishing.
							// commitAllowingStateLoss tolerates an already saved state, and an
							// IllegalStateException is only logged.
							if (!RegistrationActivity.activity
									.isFinishing()) {
								Logger.logInfo(tag,
										"inflate ActivationFragment");

								fragmentManager = getActivity().getSupportFragmentManager();
								transaction = fragmentManager
										.beginTransaction();
								// The same animation pair serves enter/exit and pop enter/exit.
								transaction
										.setCustomAnimations(R.anim.slide_out_right,
												R.anim.slide_in_left,
												R.anim.slide_out_right,
												R.anim.slide_in_left);
								transaction.replace(
										R.id.content_frame,
										new ActivationFragment());
								transaction.commitAllowingStateLoss();
							}
						} catch (IllegalStateException e) {
							Logger.logWarning(tag,
									"saveInstanceState crash");
						}
					} else if (jsonObj.getInt("code") == 1016) {
						// Code 1016 shows the invalid-number toast. Code 1001 below shows an error
						// toast for 4000 ms and schedules a reminder.
						CustomToast
								.showToast(getActivity(), 2, getResources()
										.getString(
												R.string.toast_number_is_not_valid));
						nextButton.setClickable(true);
					} else if (jsonObj.getInt("code") == 1001) {
						CustomToast
								.showToastDuration(getActivity(),
										2, getResources().getString(
												R.string.toast_register_unknown_error),
										4000L);
						nextButton.setClickable(true);

						// Runs on the scheduler thread three minutes later. Any exception, for
						// example from getResources() once the fragment is detached, is logged
						// instead of propagating.
						Runnable reminderTask = new Runnable() {
							public void run() {
								try {
									Utils2
											.sendReminderNotification(
													getActivity(),
													getResources().getString(
															R.string.reminder_notification_text),
													getResources().getString(
															R.string.reminder_notification_title));
								} catch (Exception e) {
									Logger.logWarning(
											tag,
											"sendReminderNotification() Exception: "
													+ e);
								}
							}
						};

						scheduler.schedule(reminderTask,
								3, TimeUnit.MINUTES);
					} else {
						nextButton.setClickable(true);
					}
					} catch (Exception e) {
						Logger.logWarning(tag,
								"registerRequest() Exception: " + e);
						e.printStackTrace();
						nextButton.setClickable(true);
					}
				}
				

			}

					, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Logger.logWarning(tag, "REGISTER RESPONSE: " + error.getMessage());
							nextButton.setClickable(true);
							
							// Without a networkResponse, as on a timeout, the code is 0 and the
							// event action reads "Register Error 0"; an HTTP 500 gives "Register
							// Error 500".
							int code = error.networkResponse != null ? error.networkResponse.statusCode : 0;
							
							Data.getInstance()
							.getTracker()
							.send(
									new com.google.android.gms.analytics.HitBuilders.EventBuilder()
											.setCategory("Android")
											.setAction("Register Error " + code)
											.setLabel(IdentityPrefs.getPhone())
											.build());
						}
					});
			
			// A 120000 ms timeout, zero retries and backoff multiplier 1 give one attempt of up to
			// two minutes.
			jsonObjRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(120000, 0, 1.0F));
			Data.getInstance().addToRequestQueue(jsonObjRequest);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.logInfo(tag, "onSaveInstanceState()");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.logInfo(tag, "onDestroy()");
	}

}
