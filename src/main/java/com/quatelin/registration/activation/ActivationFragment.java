/*
 * Collects the activation PIN and sends it to the Activate endpoint as a GET query with the stored
 * phone and password, the manual flag and the current country ISO. The views, fragment manager and
 * manual flag are static so that sendActivationRequest can run without an instance, but
 * onCreateView must have run first because that method reads pinInput, nextButton and
 * fragmentManager. The next button is made unclickable while a request is in flight and clickable
 * again on every failure path; a "result" of "OK" replaces the content frame with HelloFragment.
 */
package com.quatelin.registration.activation;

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

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quatelin.R;

import data.AppConfig;
import data.Data;
import data.IdentityPrefs;
import dialogs.CustomToast;
import utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The PIN step of a first registration, twin of SimActivationFragment: the PIN is typed, or
 * SmsListener fills it in and sends it. The activation call answers OK → HelloFragment.
 */
public class ActivationFragment extends Fragment {

	/**
	 * Reassigned each time onCreateView inflates the layout, so it points at the most recently
	 * created view.
	 */
	public static EditText pinInput;
	public static FragmentManager fragmentManager;
	public static TextView nextButton;

	/**
	 * Starts true and is appended to the query as text, so it is sent as "manual=true" or
	 * "manual=false".
	 */
	public static boolean manual = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_activation,
				container, false);

		Logger.logInfo("ActivationFragment", "onCreateView()");

		Data.connectionState = "ActivationFragment";
		pinInput = (EditText) rootView.findViewById(R.id.etPinCode);
		nextButton = (TextView) rootView.findViewById(R.id.tvNext);

		pinInput.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/OpenSans-Regular.ttf"));

		pinInput.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Only changes the button colour, red #f53333 when there is any text and grey #858585
			// when empty; the click handler still checks the length on its own.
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
				// An empty PIN shows a toast and sends nothing. Otherwise the button is made
				// unclickable before sending, so a second tap cannot queue another request until a
				// listener turns it back on.
				if (pinInput.getText().length() == 0) {
					CustomToast.showToast(getActivity(), 1,
							getResources().getString(R.string.toast_wrong_pin_code));
				} else {
					nextButton.setClickable(false);
					sendActivationRequest();
				}
			}
		});

		// Kept in the static field because the response listener in sendActivationRequest has no
		// fragment instance to ask.
		fragmentManager = getActivity().getSupportFragmentManager();

		return rootView;
	}

	public static void sendActivationRequest() {

		Logger.logInfo("ActivationFragment", "ACTIVATION REQUEST");
		final String password = IdentityPrefs.getPassword();
		// Encoding stops characters such as & or = in the PIN from splitting the query; for
		// example "12&3" is sent as "12%263".
		final String pin = Uri.encode(pinInput.getText().toString());

		// For example:
		// user=<phone>&token=<password>&os=android&pin=1234&manual=true&countryCode=<iso>.
		String url = "user=" + IdentityPrefs.getPhone() + "&token=" + password
				+ "&os=android&pin=" + pin + "&manual=" + manual
				+ "&countryCode=" + Data.getCurrentCountryIso();

		// token and PIN are masked in the log
		Logger.logInfo("ActivationFragment", "ACTIVATION PARAMS "
				+ url.replace("&token=" + password, "&token=***")
						.replace("&pin=" + pin, "&pin=***"));

		// Method 0 is Volley's GET, so all parameters travel in the URL.
		StringRequest request = new StringRequest(0, AppConfig.apiBaseUrl + "Activate?" + url,
				new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Logger.logErrorMessage("ActivationFragment", "ACTIVATION RESPONSE: " + response);
				try {
					// Anything but a "result" of "OK" counts as a wrong PIN. A missing "result"
					// key or a body that is not JSON throws JSONException and ends in the catch
					// block.
					if (new JSONObject(response).getString("result").equals("OK")) {
						// commitAllowingStateLoss lets the swap go through even if the activity
						// has already saved its state by the time the response arrives.
						fragmentManager.beginTransaction()
								.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left,
										R.anim.slide_out_right, R.anim.slide_in_left)
								.replace(R.id.content_frame, new HelloFragment())
								.commitAllowingStateLoss();
					} else {
						// Data.currentActivity supplies the context and resources because this
						// static method has none of its own.
						CustomToast.showToast(Data.currentActivity, 1, Data.currentActivity
								.getResources().getString(R.string.toast_wrong_pin_code));
						nextButton.setClickable(true);
					}
				} catch (JSONException e) {
					// A malformed response shows no toast; it only lets the user tap again.
					e.printStackTrace();
					nextButton.setClickable(true);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Network errors and timeouts only log and re-enable the button.
				Logger.logWarning("ActivationFragment", "ACTIVATION RESPONSE: " + error.getMessage());
				nextButton.setClickable(true);
			}
		});

		// 120000 ms timeout with 0 retries and multiplier 1, so the activation is attempted
		// exactly once and waits up to two minutes.
		request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(120000, 0, 1.0F));
		Data.getInstance().addToRequestQueue(request);
	}

	/**
	 * The body is empty and does not call super, so nothing is written into outState for this
	 * fragment.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}
}
