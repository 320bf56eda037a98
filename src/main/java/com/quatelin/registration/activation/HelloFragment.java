/*
 * Runs the registration screen that asks for a display name and an optional profile photo, sends
 * both to the server, and then opens MainActivity. Creating the view binds the widgets into static
 * fields and starts two request chains. One sends conversion data through ClientUpdate, and its
 * reply triggers a ClientAction request. The other asks ContactDetails for the user's own record,
 * so a name and image already on the server can prefill the form. The Next button stores the name,
 * uploads a chosen photo, and sends the final ClientUpdate; only a reply whose result is not Error
 * starts MainActivity. State is shared through the static views and through Data, whose
 * connectionState guards the delayed keyboard popup and whose profileImageUri carries the camera
 * choice to the Next handler.
 */
package com.quatelin.registration.activation;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.appsflyer.AppsFlyerLib;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.google.android.gms.analytics.HitBuilders;
import com.quatelin.R;
import com.quatelin.main.MainActivity;
import com.wang.avi.AVLoadingIndicatorView;

import data.AppConfig;
import data.ContactDetails;
import data.Data;

import dialogs.ChooseInputDialog;
import dialogs.CustomOkDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import dortevik.activities.AlbumSelectActivity;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import utils.Logger;
import utils.Utils2;
import utils.image.StackBlurTransformation;
import utils.image.ThickCircleTransform;

/**
 * The views are held in static fields so the static requestContactDetails, and callbacks posted
 * from other threads, can reach them without a fragment instance. Each onCreateView overwrites
 * them through bindViews, so they always point at the most recently inflated layout.
 */
public class HelloFragment extends Fragment {
    public static TextView helloText;
    public static TextView nameExpText;
    public static EditText nameField;
    public static ImageView profileImage;
    public static ImageView cameraIcon;
    public static ImageView cameraBackground;
    /**
     * Also acts as the submission lock: the Next handler clears its clickable flag on each tap,
     * and it is restored only on empty input or when the final update fails or is refused.
     */
    public static TextView nextButton;
    /**
     * Receives a blurred copy of the stored profile image; when that load succeeds, the form's
     * text switches to white to stand out over it.
     */
    public static ImageView backgroundImage;
    public static TextView subtextView;
    public static View divider;
    /**
     * Hidden by the contact-details callbacks on both their success and failure paths, so the form
     * settles into either the photo look or the default look once that request has ended.
     */
    public static AVLoadingIndicatorView loader;

    /**
     * Inflates the layout and binds the static views first, because updateAppsFlyer,
     * requestContactDetails and every listener set up below read those fields. The network
     * requests are only queued here, so their replies arrive after this method has returned the
     * view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_hello, container, false);

        // Marks this screen as the current one; the delayed keyboard runnable below acts only
        // while this value still names this screen.
        Data.connectionState = "HelloFragment";

        bindViews(view);

        updateAppsFlyer();

        // show keyboard
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Data.connectionState.equals("HelloFragment")) {
                        nameField.requestFocus();
                        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // SHOW_FORCED keeps the keyboard open even though focus was given from
                        // code rather than by a user tap.
                        mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }
                } catch (Exception e) {

                }
            }
        }, 2000);

        Data.connectionConfig.reconnect();

        // The font is loaded from assets on every creation of the view and applies only to the
        // name field.
        Typeface myTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Regular.ttf");
        nameField.setTypeface(myTypeface);
        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the button colour follows the field contents; the button stays clickable
                // while the field is empty, and the Next handler rejects blank input itself.
                if (s.length() > 0) nextButton.setTextColor(Color.parseColor("#f53333"));
                else nextButton.setTextColor(Color.parseColor("#858585"));
            }
        });

        // The keyboard is hidden first so it does not cover the photo source dialog.
        cameraIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard2(getActivity());
                showImageSourceDialog();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event is sent on every tap, including taps that validation then
                // rejects.
                com.google.android.gms.analytics.Tracker t = Data.getInstance().getTracker();
                t.send(new HitBuilders.EventBuilder().setCategory("Android").setAction("Enter details").setLabel(Data.connectionManager.getPhone()).build());

                // Disabled before validation so a second tap cannot send a second update. It is
                // re-enabled on the empty-name path and when the update fails or is refused; on success
                // the activity finishes instead.
                nextButton.setClickable(false);

                // An empty string also trims to length zero, so the second test covers both cases.
                // A name of three spaces is rejected the same way as an empty one.
                if (nameField.getText().toString().equals("") || nameField.getText().toString().trim().length() == 0) {
                    final CustomOkDialog dialog = new CustomOkDialog(getActivity(), R.layout.custom_dialog_ok);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.show();

                    CustomOkDialog.messageText.setText(getResources().getString(R.string.toast_enter_full_name));
                    CustomOkDialog.okText.setText(getResources().getString(R.string.btn_ok));

                    // The OK button only dismisses the dialog; the text already typed stays in the
                    // field for the user to correct.
                    CustomOkDialog.okText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    nextButton.setClickable(true);

                    return;
                }

                // The untrimmed text is stored, so leading or trailing spaces reach the server
                // through the name parameter in finishRegistration.
                Data.connectionManager.setName(nameField.getText().toString());

                // The camera option in showImageSourceDialog sets this URI; it is null when no
                // photo has been taken, and then only the name is sent.
                if (Data.profileImageUri != null) {
                    // The decode and re-encode inside uploadProfileImage run on this thread, but
                    // the upload itself is asynchronous. Its outcome does not gate registration,
                    // because finishRegistration is called straight after.
                    uploadProfileImage(Utils2.getPathFromUri(Data.profileImageUri));
                }

                finishRegistration();
            }
        });

        // Starts prefilling the name and photo from the user's own server record while the user is
        // still looking at the form.
        requestContactDetails();

        // Returning false leaves the touch unconsumed, so the hide-keyboard side effect does not
        // block other handling of the event.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSoftKeyboard2(getActivity());
                return false;
            }
        });

        return view;
    }

    /**
     * Fetches the user's own contact record and prefills the name and photo from it. Volley
     * delivers the reply on the main thread, where the JSON is parsed. Each entry is then handled
     * on a new background thread because the image download blocks. View changes are posted back
     * through Data.currentActivity.runOnUiThread, which is also why this method can be static and
     * still update the screen.
     */
    public static void requestContactDetails() {
        Logger.logInfo("HelloFragment", "CONTACT DETAILS REQUEST");

        // The contacts parameter holds the user's own phone, so the reply describes this account
        // rather than other users.
        final String params = "user=" + Data.connectionManager.getPhone() + "&" +
                "token=" + Data.connectionManager.getPassword() + "&" +
                "os=android&" +
                "contacts=" + Data.connectionManager.getPhone();

        // Method 0 is Volley's GET, so all parameters travel in the query string built above.
        StringRequest jsObjRequest = new StringRequest(0, AppConfig.apiBaseUrl + "ContactDetails?" + params,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(final String response) {
                        Logger.logErrorMessage("HelloFragment", "CONTACT DETAILS RESPONSE: " + response.toString());

                        try {
                            JSONObject myJson = new JSONObject(response);

                            // Any result other than OK restores the default look in the else
                            // branch, without filling in the name.
                            if (myJson.getString("result").equals("OK")) {
                                final JSONObject contactDetails = myJson.getJSONObject("contacts");

                                // The keys of contacts are user ids, and each one maps to an
                                // object carrying name, isImage and active fields.
                                final JSONArray names = contactDetails.names();

                                (new Thread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // With several ids, each entry overwrites the stored name
                                        // and profile path, so the last entry wins. Every entry
                                        // also posts its own UI update.
                                        for (int i = 0; i < names.length(); i++) {

                                            try {
                                                final String userId = names.getString(i);

                                                Logger.logInfo("HelloFragment", "CONTACT DETAILS name: " + userId);

                                                JSONObject user = contactDetails.getJSONObject(userId);
                                                Logger.logInfo("HelloFragment", user.toString());

                                                // From this declaration to the end of the block,
                                                // contactDetails refers to this record and no longer
                                                // to the outer JSON object read just above. The name
                                                // arrives URL-encoded and is decoded as UTF-8, so
                                                // "Ann%20Lee" becomes "Ann Lee". A missing key makes
                                                // getString or getBoolean throw, which the catch
                                                // below turns into the default look.
                                                final ContactDetails contactDetails = new ContactDetails(userId, URLDecoder.decode(user.getString("name"), "utf-8"), user.getBoolean("isImage"), user.getBoolean("active"));

                                                // The name goes through connectionManager, and the
                                                // UI runnable reads it back from there instead of
                                                // from this local record.
                                                Data.connectionManager.setName(contactDetails.name);

                                                if (contactDetails.isImage) {
                                                    try {
                                                        // Requests a preview of the user image stored under
                                                        // this id, authenticated with the same user and
                                                        // token pair as every other request in this screen.
                                                        String getUrl = AppConfig.apiBaseUrl +
                                                                "FileDownload?" +
                                                                "user=" + Data.connectionManager.getPhone() +
                                                                "&token=" + Data.connectionManager.getPassword() +
                                                                "&action=userImage" +
                                                                "&fileId=" + userId +
                                                                "&preview=true" +
                                                                "&from=";

                                                        // A null result skips the save, and the previously
                                                        // stored profile path is kept; a thrown exception is
                                                        // logged and handled in the same way.
                                                        Bitmap bitmap = Utils2.getSmallBitmapFromUrl(getUrl, 300);

                                                        if (bitmap != null) {
                                                            // The returned string is stored as the profile path
                                                            // and later opened as a File on the UI thread.
                                                            String userImage = Utils2.saveAndHideBitmap(bitmap, userId);

                                                            Data.connectionManager.setProfileUri(userImage);

                                                            Logger.logInfo("HelloFragment", "getContactDetails() FILE_DOWNLOAD Success " + userImage);
                                                        }

                                                    } catch (Exception e) {
                                                        e.printStackTrace();

                                                        Logger.logInfo("HelloFragment", "getContactDetails() FILE_DOWNLOAD Failed");
                                                    }

                                                    // This runnable is posted whether or not the
                                                    // download worked; it then uses whatever profile
                                                    // path is currently stored.
                                                    Data.currentActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            nameField.setText(Data.connectionManager.getName());

                                                            String url = Data.connectionManager.getProfileUri();

                                                            // The path comes from connectionManager rather than
                                                            // from this download, so an image saved earlier can
                                                            // still be shown after a failed fetch.
                                                            File imgFile = new File(url);

                                                            // When no file exists at the stored path, neither
                                                            // load runs and the default look is applied.
                                                            if (imgFile.exists()) {
                                                                // The first load draws a 200 by 200 circular crop
                                                                // into the camera icon. Both of its callbacks only
                                                                // hide the loader.
                                                                Picasso.with(Data.currentActivity)
                                                                        .load(Uri.fromFile(imgFile))
                                                                        .resize(200, 200)
                                                                        .centerCrop()
                                                                        .transform(new ThickCircleTransform())
                                                                        .into(cameraIcon, new com.squareup.picasso.Callback() {
                                                                            @Override
                                                                            public void onSuccess() {
                                                                                loader.setVisibility(View.GONE);
                                                                            }

                                                                            @Override
                                                                            public void onError() {
                                                                                loader.setVisibility(View.GONE);
                                                                            }
                                                                        });

                                                                // The second load blurs the same file into the
                                                                // background. Its callbacks decide between the photo
                                                                // look and the default look, and the loader is
                                                                // hidden by whichever of the two loads finishes
                                                                // first.
                                                                Picasso.with(Data.currentActivity)
                                                                        .load(Uri.fromFile(imgFile))
                                                                        .resize(175, 125)
                                                                        .centerCrop()
                                                                        .transform(new StackBlurTransformation(65))
                                                                        .into(backgroundImage, new com.squareup.picasso.Callback() {
                                                                            // In the photo look the placeholders are hidden and
                                                                            // the texts and divider turn white to stand out over
                                                                            // the blurred image.
                                                                            @Override
                                                                            public void onSuccess() {
                                                                                loader.setVisibility(View.GONE);
                                                                                cameraBackground.setVisibility(View.INVISIBLE);
                                                                                subtextView.setVisibility(View.INVISIBLE);
                                                                                profileImage.setVisibility(View.INVISIBLE);
                                                                                nameExpText.setTextColor(Color.WHITE);
                                                                                nameField.setTextColor(Color.WHITE);
                                                                                helloText.setTextColor(Color.WHITE);
                                                                                divider.setBackgroundColor(Color.WHITE);
                                                                                nextButton.setTextColor(Color.parseColor("#f53333"));
                                                                                nextButton.setVisibility(View.VISIBLE);
                                                                                nameField.setVisibility(View.VISIBLE);
                                                                            }

                                                                            @Override
                                                                            public void onError() {
                                                                                // This is the default look. The same block is
                                                                                // repeated in each failure path of this method, so
                                                                                // any change to it has to be made in every copy.
                                                                                loader.setVisibility(View.GONE);
                                                                                cameraBackground.setVisibility(View.VISIBLE);
                                                                                subtextView.setVisibility(View.VISIBLE);
                                                                                profileImage.setVisibility(View.VISIBLE);
                                                                                nameExpText.setTextColor(Color.BLACK);
                                                                                nameField.setTextColor(Color.BLACK);
                                                                                helloText.setTextColor(Color.RED);
                                                                                divider.setBackgroundColor(Color.parseColor("#858585"));
                                                                                nextButton.setVisibility(View.VISIBLE);
                                                                                nameField.setVisibility(View.VISIBLE);
                                                                            }
                                                                        });
                                                            } else {
                                                                loader.setVisibility(View.GONE);
                                                                cameraBackground.setVisibility(View.VISIBLE);
                                                                subtextView.setVisibility(View.VISIBLE);
                                                                profileImage.setVisibility(View.VISIBLE);
                                                                nameExpText.setTextColor(Color.BLACK);
                                                                nameField.setTextColor(Color.BLACK);
                                                                helloText.setTextColor(Color.RED);
                                                                divider.setBackgroundColor(Color.parseColor("#858585"));
                                                                nextButton.setVisibility(View.VISIBLE);
                                                                nameField.setVisibility(View.VISIBLE);
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    // A record without an image still fills in the name,
                                                    // and then shows the default look.
                                                    Data.currentActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            nameField.setText(Data.connectionManager.getName());
                                                            loader.setVisibility(View.GONE);
                                                            cameraBackground.setVisibility(View.VISIBLE);
                                                            subtextView.setVisibility(View.VISIBLE);
                                                            profileImage.setVisibility(View.VISIBLE);
                                                            nameExpText.setTextColor(Color.BLACK);
                                                            nameField.setTextColor(Color.BLACK);
                                                            helloText.setTextColor(Color.RED);
                                                            divider.setBackgroundColor(Color.parseColor("#858585"));
                                                            nextButton.setVisibility(View.VISIBLE);
                                                            nameField.setVisibility(View.VISIBLE);
                                                        }
                                                    });
                                                }

                                            } catch (Exception e) {
                                                e.printStackTrace();

                                                // A failure on one entry shows the default look, and
                                                // the loop then moves on to the next id.
                                                Data.currentActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        loader.setVisibility(View.GONE);
                                                        cameraBackground.setVisibility(View.VISIBLE);
                                                        subtextView.setVisibility(View.VISIBLE);
                                                        profileImage.setVisibility(View.VISIBLE);
                                                        nameExpText.setTextColor(Color.BLACK);
                                                        nameField.setTextColor(Color.BLACK);
                                                        helloText.setTextColor(Color.RED);
                                                        divider.setBackgroundColor(Color.parseColor("#858585"));
                                                        nextButton.setVisibility(View.VISIBLE);
                                                        nameField.setVisibility(View.VISIBLE);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                })).start();
                            } else {
                                Data.currentActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loader.setVisibility(View.GONE);
                                        cameraBackground.setVisibility(View.VISIBLE);
                                        subtextView.setVisibility(View.VISIBLE);
                                        profileImage.setVisibility(View.VISIBLE);
                                        nameExpText.setTextColor(Color.BLACK);
                                        nameField.setTextColor(Color.BLACK);
                                        helloText.setTextColor(Color.RED);
                                        divider.setBackgroundColor(Color.parseColor("#858585"));
                                        nextButton.setVisibility(View.VISIBLE);
                                        nameField.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            // Reached when the reply is not valid JSON or lacks the result or
                            // contacts keys.
                            e.printStackTrace();

                            Data.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loader.setVisibility(View.GONE);
                                    cameraBackground.setVisibility(View.VISIBLE);
                                    subtextView.setVisibility(View.VISIBLE);
                                    profileImage.setVisibility(View.VISIBLE);
                                    nameExpText.setTextColor(Color.BLACK);
                                    nameField.setTextColor(Color.BLACK);
                                    helloText.setTextColor(Color.RED);
                                    divider.setBackgroundColor(Color.parseColor("#858585"));
                                    nextButton.setVisibility(View.VISIBLE);
                                    nameField.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors and timeouts land here, and the form still becomes usable through
                // the default look.
                Logger.logWarning("HelloFragment", "CONTACT DETAILS RESPONSE: " + error.getMessage());

                Data.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loader.setVisibility(View.GONE);
                        cameraBackground.setVisibility(View.VISIBLE);
                        subtextView.setVisibility(View.VISIBLE);
                        profileImage.setVisibility(View.VISIBLE);
                        nameExpText.setTextColor(Color.BLACK);
                        nameField.setTextColor(Color.BLACK);
                        helloText.setTextColor(Color.RED);
                        divider.setBackgroundColor(Color.parseColor("#858585"));
                        nextButton.setVisibility(View.VISIBLE);
                        nameField.setVisibility(View.VISIBLE);
                    }
                });
            }
        });

        // The arguments are a timeout of 2 * 60000 = 120000 ms, 0 retries and a backoff multiplier
        // of 1, so a slow server gets a single two-minute attempt.
        jsObjRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(2 * 60000, 0, 1));
        Data.getInstance().addToRequestQueue(jsObjRequest);
    }

    /**
     * Sends the final ClientUpdate, which carries the name and the push token. Its success
     * callback marks the client as updated, clears the first-enter flag, sends the analytics
     * events and replaces the current activity with MainActivity. If an exception is raised before
     * the request is queued, the outer catch logs it and no request is sent.
     */
    private void finishRegistration() {
        try {
            Logger.logInfo("HelloFragment", "UPDATE REQUEST");

            // The analytics call has its own try so that a tracker failure cannot stop the update
            // request.
            try {
                com.google.android.gms.analytics.Tracker t = Data.getInstance().getTracker();
                t.send(new HitBuilders.EventBuilder().setCategory("Android").setAction("GCM - " + "HelloFragment" + " - Update pushToken").setLabel(Data.connectionManager.getPhone()).build());
            } catch (Exception e) {
                e.printStackTrace();
            }


            // Only the name is URL-encoded, so "Ann Lee" is sent as "Ann+Lee".
            final String params = "user=" + Data.connectionManager.getPhone() + "&" +
                    "token=" + Data.connectionManager.getPassword() + "&" +
                    "os=android&" +
                    "name=" + URLEncoder.encode(Data.connectionManager.getName(), "utf-8") + "&" +
                    "pushToken=" + Data.getRegId() + "&" +
                    "store=google_play" + "&" +
                    "active=true&" +
                    "ind=4";

            StringRequest jsObjRequest = new StringRequest(0, AppConfig.apiBaseUrl + "ClientUpdate?" + params,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(final String response) {
                            Logger.logErrorMessage("HelloFragment", "UPDATE RESPONSE: " + response.toString());

                            // A "result" of "Error" lets the user retry, as a failed request does;
                            // any other response completes registration.
                            try {
                                // A reply that is not JSON, or that has no result key, throws
                                // here; the exception is caught, and the code falls through to the
                                // completion steps.
                                if (new JSONObject(response).getString("result").equals("Error")) {
                                    nextButton.setClickable(true);
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Utils2.onClientUpdated();

                            // Cleared on this path only after the server has accepted the update,
                            // so a refused or failed update leaves the flag as it was.
                            Data.setFirstEnter(false);

                            com.google.android.gms.analytics.Tracker t = Data.getInstance().getTracker();
                            t.send(new HitBuilders.EventBuilder().setCategory("Android").setAction("Finish registration").setLabel(Data.connectionManager.getPhone()).build());

                            try {
                                // Each tracking block has its own try, so a failure in one
                                // reporting service cannot block the others or the navigation at
                                // the end.
                                AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_DEV_KEY");

                                Map<String, Object> eventValue = new HashMap<String, Object>();

                                AppsFlyerLib.trackEvent(getActivity(), "af_complete_registration", eventValue);
                                Logger.logInfo("HelloFragment", "AppsFlyer complete registration event sent");
                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger.logWarning("HelloFragment", "AppsFlyer complete registration event Exception: " + e);
                            }

                            // end register
                            try {
                                AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_DEV_KEY");

                                String eventName = "end_register";
                                Map<String, Object> eventValue = new HashMap<String, Object>();
                                eventValue.put("user", Data.connectionManager.getPhone());
                                eventValue.put("originalCountryCode", Data.getCurrentCountryIso());

                                // Conversion values are added after user and originalCountryCode,
                                // so a conversion key with either name replaces the value put
                                // above.
                                for(String key : Data.conversionPrefs.conversionValues.keySet()) {
                                    eventValue.put(key, Data.conversionPrefs.conversionValues.get(key));
                                }

                                AppsFlyerLib.trackEvent(getActivity(), eventName, eventValue);
                                Logger.logInfo("HelloFragment", "AppsFlyer complete registration event sent");
                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger.logWarning("HelloFragment", "AppsFlyer complete registration event Exception: " + e);
                            }

                            try {
                                // Inside this callback, params is the Bundle and shadows the query
                                // string of the same name in the enclosing method.
                                final Bundle params = new Bundle();

                                params.putString("EVENT_PARAM_DEVICE_OS", "Android");
                                // The version is sent exactly as written here and is not read from
                                // the package.
                                params.putString("EVENT_PARAM_APP_VERSION", "1.5.0");

                                Data.facebookLogger.logEvent("End registration", params);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Navigation goes through Data.currentActivity, and that activity is
                            // finished afterwards so Back does not return to this screen.
                            Intent intent = new Intent(Data.currentActivity, MainActivity.class);
                            Data.currentActivity.startActivity(intent);
                            Data.currentActivity.overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
                            Data.currentActivity.finish();
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.logWarning("HelloFragment", "UPDATE RESPONSE: " + error.getMessage());

                    // Unlocks Next so the user can try again; the name typed earlier is still in
                    // the field.
                    nextButton.setClickable(true);
                }
            });

            jsObjRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(2 * 60000, 0, 1));
            Data.getInstance().addToRequestQueue(jsObjRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports install conversion data through ClientUpdate. Only the success listener calls
     * requestClientAction, so ClientAction always follows this request and is skipped whenever it
     * fails. The analytics label joins the phone and the conversion data with a colon.
     */
    private void updateAppsFlyer() {
        try {
            Logger.logInfo("HelloFragment", "UPDATE REQUEST AF");

            com.google.android.gms.analytics.Tracker t = Data.getInstance().getTracker();
            t.send(new HitBuilders.EventBuilder().setCategory("Android").setAction("Update AppsFlyer").setLabel(Data.connectionManager.getPhone() + ":" + Data.conversionPrefs.getConversionData()).build());

            // No & is inserted before the conversion data, so any separator between os=android and
            // those fields has to come from that string itself.
            final String params = "user=" + Data.connectionManager.getPhone() + "&" +
                    "token=" + Data.connectionManager.getPassword() + "&" +
                    "os=android" +
                    Data.conversionPrefs.getConversionData() +
                    "&ind=5";

            Logger.logInfo("HelloFragment", "UPDATE REQUEST AF: " + AppConfig.apiBaseUrl + "ClientUpdate");

            StringRequest jsObjRequest = new StringRequest(0, AppConfig.apiBaseUrl + "ClientUpdate?" + params,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(final String response) {
                            Logger.logErrorMessage("HelloFragment", "UPDATE RESPONSE AF: " + response.toString());

                            requestClientAction();
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.logWarning("HelloFragment", "UPDATE RESPONSE AF: " + error.getMessage());
                }
            });

            // Same single attempt as the other requests: a 120000 ms timeout with no retries.
            jsObjRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(2 * 60000, 0, 1));
            Data.getInstance().addToRequestQueue(jsObjRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server for a pending client action and stores it only when the result is OK and an
     * action key is present. Every other reply, and every error, leaves the stored action
     * unchanged.
     */
    private void requestClientAction() {
        try {
            Logger.logInfo("HelloFragment", "CLIENT_ACTION REQUEST");

            com.google.android.gms.analytics.Tracker t = Data.getInstance().getTracker();
            t.send(new HitBuilders.EventBuilder().setCategory("Android").setAction("Client Action").setLabel(Data.connectionManager.getPhone()).build());

            final String params = "user=" + Data.connectionManager.getPhone() + "&" +
                    "token=" + Data.connectionManager.getPassword() + "&" +
                    "os=android";

            Logger.logInfo("HelloFragment", "CLIENT_ACTION REQUEST: " + AppConfig.apiBaseUrl + "ClientAction");

            StringRequest jsObjRequest = new StringRequest(0, AppConfig.apiBaseUrl + "ClientAction?" + params,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(final String response) {
                            Logger.logErrorMessage("HelloFragment", "CLIENT_ACTION RESPONSE: " + response.toString());

                            try {
                                JSONObject myJson = new JSONObject(response);

                                if (myJson.getString("result").equals("OK")) {
                                    if (myJson.has("action")) {
                                        // getInt throws on a value that is not numeric; the catch
                                        // below logs it and nothing is stored.
                                        Data.setClientAction(myJson.getInt("action"));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.logWarning("HelloFragment", "CLIENT_ACTION RESPONSE: " + error.getMessage());
                }
            });

            jsObjRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(2 * 60000, 0, 1));
            Data.getInstance().addToRequestQueue(jsObjRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers three choices: cancel, camera or gallery. Each choice dismisses the dialog first. The
     * camera path records a target URI in Data, while the gallery path hands off to
     * AlbumSelectActivity and does not wait for a result here.
     */
    private void showImageSourceDialog() {
        final ChooseInputDialog dialog = new ChooseInputDialog(getActivity(), R.layout.dialog_choose_input);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        ChooseInputDialog.cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ChooseInputDialog.takePhotoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // The current time in milliseconds prefixes the title, so each capture gets its
                // own MediaStore entry.
                String fileName = System.currentTimeMillis() + "_profile.png";
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, fileName);
                // The URI is kept in Data.profileImageUri because the Next handler reads it from
                // there to upload the photo. It stays set even if no camera app is found, and
                // uploadProfileImage then skips the upload when nothing exists at its path.
                Data.profileImageUri = Data.currentActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // EXTRA_OUTPUT tells the camera app to write the full-size photo to the MediaStore
                // entry just created, and that is where uploadProfileImage later reads it.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Data.profileImageUri);
                try {
                    takePictureIntent.putExtra("return-data", true);
                    // The request goes through the activity with code 1, so the camera result is
                    // delivered to the activity's onActivityResult rather than to this fragment.
                    getActivity().startActivityForResult(takePictureIntent, 1);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        ChooseInputDialog.chooseGalleryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                final Intent intent = new Intent(Data.currentActivity, AlbumSelectActivity.class);
                intent.putExtra("activity", "ProfileImage");
                // Passes a selection limit of one image and tags the request as a profile image;
                // startActivity means no result comes back to this fragment.
                intent.putExtra("limit", 1);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
            }
        });
    }

    /**
     * A null activity does nothing. With no focused view, getCurrentFocus() returns null and the
     * call throws; the catch only logs that, and the keyboard is left as it is.
     */
    public static void hideSoftKeyboard2(Activity activity) {
        if (activity != null) {
            try {
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            } catch (Exception e) {
                Logger.logWarning("HelloFragment", "hideSoftKeyboard() Exception: " + e);
            }
        }
    }

    /**
     * Overwrites every static view field, so views from an earlier layout are no longer referenced
     * once this has run.
     */
    private void bindViews(View view) {
        helloText = (TextView) view.findViewById(R.id.tvHello);
        nameExpText = (TextView) view.findViewById(R.id.tvNameExp);
        nameField = (EditText) view.findViewById(R.id.etName);
        profileImage = (ImageView) view.findViewById(R.id.ivProfile);
        cameraIcon = (ImageView) view.findViewById(R.id.ivCam);
        cameraBackground = (ImageView) view.findViewById(R.id.ivCamBg);
        backgroundImage = (ImageView) view.findViewById(R.id.ivBackground);
        nextButton = (TextView) view.findViewById(R.id.tvNext);
        subtextView = (TextView) view.findViewById(R.id.tvSubtext);
        divider = (View) view.findViewById(R.id.view4);
        loader = (AVLoadingIndicatorView) view.findViewById(R.id.avLoader);
    }

    /**
     * Rewrites the picked image in place as JPEG at quality 100, then posts it as multipart to
     * FileUpload, named after the user's phone with a .jpeg suffix. A path with no file behind it
     * does nothing. The timeout is 4 * 60000 = 240000 ms, and both callbacks only log, so nothing
     * else waits on the upload.
     */
    private void uploadProfileImage(String imagePath) {
        Logger.logInfo("HelloFragment", "UPLOAD PROFILE IMAGE REQUEST");

        try {
            File sourceFile = new File(imagePath);

            if (sourceFile.exists()) {
                Bitmap bitmap = null;
                FileInputStream in = null;

                try {
                    in = new FileInputStream(sourceFile);
                    // Decodes the full image into memory; decodeStream returns null for data it
                    // cannot read.
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    if (in != null) {
                        try { in.close(); } catch (Exception ignored) { }
                    }
                }

                // The output stream truncates the file on open, so the decode above must finish
                // before this point. If decoding failed, bitmap is null, the file is not opened,
                // and the original file is uploaded unchanged.
                try {
                    if (bitmap != null) {
                        FileOutputStream outputStream = new FileOutputStream(sourceFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                        // The bitmap is recycled once it has been compressed, because it is not
                        // used again after the file is written.
                        bitmap.recycle();

                        outputStream.close();
                    }
                } catch (Exception e) {
                    Logger.logInfo("HelloFragment", "Exception: " + e);
                }

                RequestParams params = new RequestParams();
                try {
                    params.put("user", Data.connectionManager.getPhone());
                    params.put("token", Data.connectionManager.getPassword());
                    params.put("filename", Data.connectionManager.getPhone() + ".jpeg");
                    params.put("action", "userImage");
                    params.put("file", sourceFile.getAbsoluteFile());
                } catch (FileNotFoundException e) {

                }

                com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
                client.setTimeout(4 * 60000);

                client.post(AppConfig.apiBaseUrl + "FileUpload", params, new com.loopj.android.http.AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        Logger.logInfo("HelloFragment", "UPLOAD PROFILE IMAGE SUCCESS");
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        Logger.logWarning("HelloFragment", "UPLOAD PROFILE IMAGE FAILED");
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Left empty, so nothing from this screen is written to the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard while the fragment is still attached, so it does not stay open over
        // the next screen.
        hideSoftKeyboard2(getActivity());
    }
}
