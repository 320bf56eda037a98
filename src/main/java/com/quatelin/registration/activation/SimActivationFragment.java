/*
 * Takes a PIN and submits it to the ChangeNumberActivate endpoint, together with the stored phone
 * and password, the pending new number and the selected country. The input and button are static
 * so that the static submitSimActivation can read the PIN and re-enable the button from its Volley
 * listeners. An OK reply refreshes SIM data and replaces Data.currentActivity with MainActivity. A
 * non-OK reply, unparsable JSON or a network error re-enables the button, and the non-OK case also
 * shows a wrong-PIN toast.
 */
package com.quatelin.registration.activation;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quatelin.R;
import com.quatelin.main.MainActivity;

import data.AppConfig;
import data.Data;
import data.IdentityPrefs;
import dialogs.CustomToast;
import utils.Logger;
import utils.Utils2;

import org.json.JSONException;
import org.json.JSONObject;

public class SimActivationFragment extends Fragment {

	public static EditText pinInput;
	public static FragmentManager fragmentManager;
	public static TextView nextButton;

	/**
	 * Sent as manual=true or manual=false; nothing in this file changes it from true.
	 */
	public static boolean manualEntry = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_activation,
				container, false);

		Logger.logInfo("SimActivationFragment", "onCreateView()");

		Data.connectionState = "SimActivationFragment";
		initViews(rootView); 

		Typeface myTypeface = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/OpenSans-Regular.ttf");
		pinInput.setTypeface(myTypeface);

		pinInput.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			// Same recoloring as on the number screen: one color with text, another when empty.
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					nextButton.setTextColor(Color.parseColor("#f53333"));
				} else {
					nextButton.setTextColor(Color.parseColor("#858585"));
				}
			}
		});

		pinInput.requestFocus();
		

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty PIN only shows a toast and leaves the button clickable. Otherwise the
				// button stays disabled until a response or error arrives.
				if (pinInput.getText().length() == 0) {
					CustomToast.showToast(getActivity(), 1,
							getResources().getString(R.string.toast_wrong_pin_code));
				} else {
					nextButton.setClickable(false);
					submitSimActivation();
				}
			}
		});


		fragmentManager = getActivity().getSupportFragmentManager();

		return rootView;
	}

	private void initViews(View view) {
		pinInput = (EditText) view.findViewById(R.id.etPinCode);
		nextButton = (TextView) view.findViewById(R.id.tvNext);
	}

	/**
	 * Precondition: onCreateView has run, since pinInput and nextButton are read here and in the
	 * listeners.
	 */
	public static final void submitSimActivation() {

		Logger.logInfo("SimActivationFragment", "SIM ACTIVATION REQUEST");
		final String user = IdentityPrefs.getPhone();
		final String password = IdentityPrefs.getPassword();
		// Only the PIN passes through Uri.encode; user, token, new number and country go in as
		// stored.
		final String pin = Uri.encode(pinInput.getText().toString());
		final String os = "android";

		final String newNumber = Data.pendingNumber;
		final String countryIso = Data.getCurrentCountryIso();

		final boolean manual = manualEntry;

		String url = "user=" + user + "&token=" + password
				+ "&os=" + os + "&pin=" + pin + "&newNumber=" + newNumber + "&countryCode=" + countryIso
				+ "&manual=" + manual;

		// token and PIN are masked in the log
		Logger.logInfo("SimActivationFragment", "SIM ACTIVATION PARAMS "
				+ url.replace("&token=" + password, "&token=***")
						.replace("&pin=" + pin, "&pin=***"));
		// The masking above replaces exact substrings, so "&pin=1234" is logged as "&pin=***".
		String restUrl = AppConfig.apiBaseUrl + "ChangeNumberActivate?" + url;

		// Method 0 is GET in Volley; the policy set below allows one attempt of up to two minutes
		// with no retries.
		StringRequest jsonObjReq = new StringRequest(0,
				restUrl, new Response.Listener<String>()
				
		{

			@Override
			public void onResponse(String response)
			{
				Logger.logErrorMessage("SimActivationFragment",
						"SIM ACTIVATION RESPONSE: " + response.toString());
				try {

					// A missing "result" key throws JSONException, which is handled like a bad
					// reply by re-enabling the button.
					if (new JSONObject(response).getString("result").equals("OK")) {
						
						Utils2.setSimData2();
						
						// Navigation goes through Data.currentActivity rather than this fragment's
						// activity, since this method is static. finish() closes the current
						// screen after the fade.
						Intent intent = new Intent(Data.currentActivity, MainActivity.class);
						Data.currentActivity.startActivity(intent);
						Data.currentActivity.overridePendingTransition(
								R.anim.activity_fade_in,
								R.anim.activity_fade_out);
						Data.currentActivity.finish();
					} else {
						CustomToast
								.showToast(Data.currentActivity, 1, Data.currentActivity
										.getResources()
										.getString(R.string.toast_wrong_pin_code));
						nextButton.setClickable(true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					nextButton.setClickable(true);
				}
			}

		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.logWarning("SimActivationFragment",
						"SIM ACTIVATION RESPONSE: " + error.getMessage());
				
				nextButton.setClickable(true);
			}
		});

		// Adding request to request queue
		jsonObjReq.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(120000, 0, 1.0F));
		Data.getInstance().addToRequestQueue(jsonObjReq);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.logInfo("SimActivationFragment", "onDestroy()");
	}

}
