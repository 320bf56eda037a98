/*
 * Lets the user pick a country and enter a phone number, confirm it in a yes/no dialog, then sends
 * a change-number GET request built from the stored identity. On an "OK" result the content frame
 * is replaced with SimActivationFragment. The fragment reads and writes shared static state in
 * Data: the countries list, the current country ISO/name/code, pendingNumber and connectionState.
 * bindViews must run before the listeners are attached, because they use the bound fields.
 * nextButton is disabled on each tap and made clickable again when the input is empty, the device
 * is offline, the dialog is declined or cancelled, or the server reports a failure.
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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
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

import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class SimRegistrationFragment extends Fragment {

    private EditText phoneInput;
    private Spinner countrySpinner;
    private TextView nextButton;
    private final String tag = "SimRegistrationFragment";
    /**
     * Set only when the user confirms the number in the dialog, and read by requestNumberChange,
     * so that method must not run before the confirmation.
     */
    private String phoneNumber;
    private FragmentManager fragmentManager;
    private FragmentTransaction transaction;

    /**
     * Sends the query string with user, token, os, newNumber and countryCode, taken from
     * IdentityPrefs, phoneNumber and Data. Any exception while building or queuing the request is
     * only printed.
     */
    private final void requestNumberChange() {
        try {
            Logger.logInfo(tag, "CHANGE NUMBER REQUEST");
            String p =
                    "user=" + IdentityPrefs.getPhone() + "&" +
                            "token=" + IdentityPrefs.getPassword() + "&" +
                            "os=android&" +
                            "newNumber=" + phoneNumber + "&" +
                            "countryCode=" + Data.getInstance().getCurrentCountryIso();
            // The token is masked so it never ends up in the log
            Logger.logInfo(tag, "CHANGE NUMBER PARAMS " + p.replaceAll("token=[^&]*", "token=***"));

            // Volley delivers the body as plain text, and the listener parses it as JSON itself.
            StringRequest jsonArrayRequest = new StringRequest(Request.Method.GET, AppConfig.apiBaseUrl +
                    "ChangeNumber?" + p,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Logger.logErrorMessage(tag, "CHANGE NUMBER RESPONSE: " + response.toString());
                            // The user has left this screen meanwhile.
                            if (getActivity() == null) {
                                return;
                            }
                            try {
                                JSONObject jObject = new JSONObject(response);
                                // Only the exact string "OK" in "result" counts as success; any
                                // other value takes the error branch.
                                if (jObject.getString("result").equals("OK")) {
                                    try {
                                        // commitAllowingStateLoss lets the swap go ahead after the
                                        // activity has saved its state, and any
                                        // IllegalStateException that still occurs is caught and
                                        // only logged. On this path nextButton stays unclickable
                                        // because the screen is being replaced.
                                        if (!RegistrationActivity.activity.isFinishing()) {
                                            Logger.logInfo(tag, "inflate SimActivationFragment");
                                            fragmentManager = getActivity().getSupportFragmentManager();
                                            transaction = fragmentManager.beginTransaction();
                                            transaction.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left,
                                                    R.anim.slide_out_right, R.anim.slide_in_left);
                                            transaction.replace(R.id.content_frame, new SimActivationFragment());
                                            transaction.commitAllowingStateLoss();
                                        }
                                    } catch (IllegalStateException e) {
                                        Logger.logWarning(tag, "saveInstanceState crash");
                                    }

                                } else {
                                    // getInt throws JSONException if "code" is absent, which lands
                                    // in the catch below and shows the generic error toast.
                                    int code = jObject.getInt("code");
                                    // Only code 1016 shows the invalid-number toast; any other
                                    // code re-enables the button silently.
                                    if (code == 1016) {
                                        CustomToast.showToast(getActivity(), 2, getResources().getString(R.string.toast_number_is_not_valid));
                                        nextButton.setClickable(true);
                                    } else {
                                        nextButton.setClickable(true);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                CustomToast.showToast(getActivity(), 2, getResources().getString(R.string.toast_error));
                                nextButton.setClickable(true);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.logWarning(tag, "CHANGE NUMBER RESPONSE: " + error.getMessage());
                            nextButton.setClickable(true);
                        }
                    }
            );
            // Uses a 2 * 60 * 1000 = 120000 ms timeout with 0 retries, so a request that times out
            // is not sent again.
            jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(2 * 60 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            Data.getInstance().addToRequestQueue(jsonArrayRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Creates the fragment's view (onCreateView)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_registration, container, false);
        Logger.logInfo(tag, "onCreateView()");
        // Records this fragment's tag in the shared Data.connectionState.
        Data.connectionState = tag;
        bindViews(view);
        phoneInput.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Regular.ttf"));

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only the text colour follows the input; clickability is handled in the click
                // listener, so an empty field is still caught there with a toast.
                if (editable.length() > 0) {
                    nextButton.setTextColor(Color.parseColor("#f53333"));
                } else {
                    nextButton.setTextColor(Color.parseColor("#858585"));
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled straight away so repeated taps cannot open several dialogs or queue
                // several requests while one is pending.
                nextButton.setClickable(false);
                if (phoneInput.getText().toString().equals("")) {
                    CustomToast.showToast(getActivity(), 2, getResources().getString(R.string.toast_enter_phone_number));
                    nextButton.setClickable(true);
                } else {
                    if (NetworkUtils.isNetworkAvailable()) {
                        final CustomYesNoDialog dialog = new CustomYesNoDialog(getActivity(), R.layout.custom_dialog_yesno);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        dialog.show();
                        // The number is formatted with the current country ISO and shown with a
                        // leading "+" for the user to check.
                        String n = PhoneNumberUtils.formatNumber(phoneInput.getText().toString(), Data.getCurrentCountryIso());
                        CustomYesNoDialog.messageText.setText(getResources().getString(R.string.dialog_is_this_your_number)
                                + "\n+" + n);
                        // notNowText serves as the confirming button and noText as the "fix it"
                        // button; both are static members of CustomYesNoDialog, set after show().
                        CustomYesNoDialog.notNowText.setText(getResources().getString(R.string.dialog_yes));
                        CustomYesNoDialog.noText.setText(getResources().getString(R.string.dialog_fix_it));

                        CustomYesNoDialog.notNowText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                                // The number is formatted again at confirmation time, and a
                                // leading "549" is shortened once to "54", e.g. "5491112345678"
                                // becomes "541112345678".
                                phoneNumber = PhoneNumberUtils.formatNumber(phoneInput.getText().toString(), Data.getCurrentCountryIso());
                                if (phoneNumber.startsWith("549"))
                                    phoneNumber = phoneNumber.replaceFirst("549", "54");
                                Logger.logInfo(tag, "number: " + phoneNumber);
                                // Stored in shared Data before the request is sent, so it is
                                // already set when later screens run.
                                Data.pendingNumber = phoneNumber;
                                requestNumberChange();
                            }
                        });

                        CustomYesNoDialog.noText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                                nextButton.setClickable(true);
                            }
                        });

                        // Covers closing the dialog without either button, e.g. with the back key,
                        // so the button does not stay disabled.
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                nextButton.setClickable(true);
                            }
                        });

                    } else {
                        CustomToast.showToast(getActivity(), 1, getResources().getString(R.string.toast_no_connection));
                        nextButton.setClickable(true);
                    }
                }
            }
        });
        return view;
    }

    /**
     * Binds the three views, sorts the shared country list, preselects a country and attaches the
     * selection listener; onCreateView relies on the fields being set afterwards.
     */
    private void bindViews(View v) {
        phoneInput = (EditText) v.findViewById(R.id.etPhone);
        countrySpinner = (Spinner) v.findViewById(R.id.spinner);
        nextButton = (TextView) v.findViewById(R.id.tvNext);

        //sort list alphabetically
        try {
            // Sorts the shared Data.countries list in place by name, ignoring case, so "albania"
            // comes before "Brazil". Any exception, such as a null name, is printed and the list
            // keeps whatever order it had.
            Collections.sort(Data.countries, new Comparator() {
                public int compare(Object o1, Object o2) {
                    String x1 = ((Country) o1).name;
                    String x2 = ((Country) o2).name;
                    return x1.compareToIgnoreCase(x2);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The adapter gets the same sorted list, so spinner positions match indexes into
        // Data.countries.
        final CountrySpinnerAdapter adapter = new CountrySpinnerAdapter(getActivity(), R.layout.row_spinner_country, Data.countries);
        countrySpinner.setAdapter(adapter);
        // Looks for the first country whose upper-cased ISO equals the network country ISO from
        // simPrefs. If none matches, no selection is made here and Data's current country is left
        // unchanged.
        for (int i = 0; i < Data.countries.size(); i++) {
            if (Data.countries.get(i).iso.toUpperCase().equals(Data.simPrefs.getNetworkCountryIso())) {
                countrySpinner.setSelection(i);
                Data.setCurrentCountryIso(Data.countries.get(i).iso);
                Data.setCurrentCountryName(Data.countries.get(i).name);
                Data.setCurrentCountryCode(Data.countries.get(i).code);
                break;
            }

        }
        // Index i is used directly on Data.countries, which is valid only while the list matches
        // the adapter's contents; any exception is printed and the previous country stays current.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    Data.setCurrentCountryIso(Data.countries.get(i).iso);
                    Data.setCurrentCountryName(Data.countries.get(i).name);
                    Data.setCurrentCountryCode(Data.countries.get(i).code);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    // Saving the instance state only logs; nothing is stored
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.logInfo(tag, "onSaveInstanceState()");
    }

    // onDestroy
    @Override
    public void onDestroy() {
        // super.onDestroy() runs before the log line; no request is cancelled here, which is why
        // the response listener checks getActivity() for null.
        super.onDestroy();
        Logger.logInfo(tag, "onDestroy()");
    }


}
