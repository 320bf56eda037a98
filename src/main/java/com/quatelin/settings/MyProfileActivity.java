/*
 * Shows and edits the profile of the identity currently selected in Data.connectionManager, which
 * is either the user's own phone number or one of the extra numbers in Data.identities. From a
 * list of those numbers the user can also switch, mute or cancel them. Views are bound into static
 * fields in onCreate, so the static helpers fetchContactDetails, loadProfileImages,
 * showIdentityImages, showDefaultImages and refreshNumberList can redraw the screen from network
 * callbacks and from other classes. Edit mode is tracked in the shared flag Data.isForeground:
 * toggleEdit enters it, and on leaving it checks the fields, calls saveProfile for the server and
 * the local database, and uploads any picture left in Data.profileImageUri. Switching identity
 * rewrites the identity fields of Data.connectionManager, refreshes MainActivity and the chat and
 * group fragments, and restarts the connection on a background thread.
 */
package com.quatelin.settings;

import adapters.IdentityAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.google.android.gms.analytics.HitBuilders;
import com.quatelin.R;
import com.quatelin.main.MainActivity;
import com.quatelin.main.chats.ChatsFragment;
import com.quatelin.main.chats.GroupsFragment;
import com.quatelin.preview.CropActivity;
import com.rockerhieu.emojicon.EmojiconHandler;

import data.AppConfig;
import data.ChatDatabase;
import data.ContactDetails;
import data.Data;
import data.NumberRecord;

import dialogs.ChooseInputDialog;
import dialogs.CustomOkDialog;
import dialogs.CustomToast;
import dialogs.CustomYesNoDialog;
import dialogs.EnterReminderDialog;
import dialogs.SetPasswordDialog;
import dialogs.SetPasswordReminderDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import dortevik.activities.AlbumSelectActivity;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import services.CallOverlayViewService;

import utils.AnalyticsApi;
import utils.Logger;
import utils.Utils2;
import utils.image.CircleTransform;
import utils.image.StackBlurTransformation;

public class MyProfileActivity extends AppCompatActivity {
    // Layout elements
    public static RelativeLayout identityNameLayout;
    /**
     * Last image file looked at by showIdentityImages or showDefaultImages. Each call overwrites
     * it, so it only reflects the most recent redraw.
     */
    public static File identityFile;
    /**
     * Remaining password attempts for a locked identity row. It is reset to 3 on every row tap and
     * again when the reminder question opens. The row click handler in onCreate shows how the
     * count steps down.
     */
    private int passwordTries = 3;

    /**
     * Sends a GET request (Volley method 0) to ContactDetails for the numbers in contacts, which
     * go into the query unencoded, and processes the reply off the main thread. Every downloaded
     * picture is saved through setProfileUri, so when loadProfileImages passes the user's own
     * phone it becomes the profile picture. A Volley error or a reply that cannot be parsed falls
     * back to showDefaultImages on the UI thread. A reply whose result is not OK changes nothing.
     */
    public static void fetchContactDetails(String contacts) {
        Logger.logInfo("MyProfileActivity", "CONTACT DETAILS REQUEST");

        // Request parameters
        String url = AppConfig.apiBaseUrl + "ContactDetails?";
        String phone = Data.getInstance().connectionManager.getPhone();
        String token = Data.getInstance().connectionManager.getPassword();
        String params = "user=" + phone + "&token=" + token + "&os=android&contacts=" + contacts;

        // The token is replaced with *** only in the logged text; the request built below still
        // carries it. The replace matches the exact "&token=" + token substring built on the line
        // above.
        Logger.logInfo("MyProfileActivity", "CONTACT DETAILS PARAMS: " + params.replace("&token=" + token, "&token=***"));

        StringRequest strReq = new StringRequest(0,
                url + params, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Logger.logErrorMessage("MyProfileActivity", "CONTACT DETAILS RESPONSE: " + response.toString());
                try {
                    JSONObject jsonResponse = new JSONObject(response);

                    // Reply shape read here: {result: "OK", contacts: {number: {name, isImage,
                    // active}}}. The keys of contacts are the numbers, which names() collects into
                    // an array for the loop.
                    if (jsonResponse.getString("result").equals("OK")) {
                        final JSONObject contactList = jsonResponse.getJSONObject("contacts");

                        final JSONArray numbers = contactList.names();

                        // The per-number work, including image downloads, runs on a new thread
                        // because Volley delivers onResponse on the main thread. The database is
                        // opened before the loop and closed after it, on this same thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                                for (int i = 0; i < numbers.length(); i++) {
                                    // A failure for one number, such as bad JSON or a decode
                                    // error, is caught inside the loop, so the remaining numbers
                                    // are still processed.
                                    try {
                                        String contactNumber = numbers.getString(i);
                                        JSONObject contactDetails = contactList.getJSONObject(contactNumber);

                                        Logger.logInfo("MyProfileActivity", contactDetails.toString());
                                        // The name arrives URL-encoded and is decoded as UTF-8, so
                                        // "Red%20Fox" or "Red+Fox" becomes "Red Fox". getBoolean
                                        // throws when isImage or active is missing, and that skips
                                        // the number through the catch at the end of the loop
                                        // body.
                                        ContactDetails contactInfo = new ContactDetails(contactNumber,
                                                URLDecoder.decode(contactDetails.getString("name"), "utf-8"),
                                                contactDetails.getBoolean("isImage"),
                                                contactDetails.getBoolean("active"));

                                        if (contactInfo.isImage) {
                                            try { // Get profile image
                                                // Preview download of this number's picture. The
                                                // fileId is the number itself and preview=true asks
                                                // for the preview. The token is sent in the query
                                                // string and is not masked here.
                                                String downloadUrl = AppConfig.apiBaseUrl + "FileDownload?user=" + Data.connectionManager.getPhone() +
                                                        "&token=" + Data.connectionManager.getPassword() + "&action=userImage&fileId=" +
                                                        contactNumber + "&preview=true&from=";

                                                Logger.logInfo("MyProfileActivity", "getContactDetails() fileId: " + contactNumber);

                                                // Utils2.getSmallBitmapFromUrl is given 300 as its
                                                // size argument. A null result skips saving, but the
                                                // redraw below still runs.
                                                Bitmap bitmap = Utils2.getSmallBitmapFromUrl(downloadUrl, 300);

                                                if (bitmap != null) {
                                                    // The bitmap is stored under the contact number as
                                                    // its name, and the returned path is written as the
                                                    // profile URI.
                                                    String imagePath = Utils2.saveAndHideBitmap(bitmap, contactNumber);
                                                    Data.connectionManager.setProfileUri(imagePath);
                                                    Logger.logInfo("MyProfileActivity", "getContactDetails() FILE_DOWNLOAD Success " + imagePath);
                                                }

                                                // showIdentityImages touches views, so it is posted
                                                // to the UI thread of Data.currentActivity. It draws
                                                // from the identity URI, not from the profile URI
                                                // just set.
                                                Data.currentActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        showIdentityImages();
                                                    }
                                                });
                                            } catch (Exception e) {
                                                // Any exception while downloading or saving shows
                                                // the colour and initials fallback instead.
                                                e.printStackTrace();
                                                Logger.logInfo("MyProfileActivity", "getContactDetails() FILE_DOWNLOAD Failed");

                                                Data.currentActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        showDefaultImages();
                                                    }
                                                });
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
                            }
                        }).start();
                    }
                } catch (Exception e) {
                    // Reached when the reply is not valid JSON or lacks result or contacts.
                    // Parsing runs on the main thread, and the fallback images are posted to the
                    // UI thread.
                    Data.currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDefaultImages();
                        }
                    });
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logWarning("MyProfileActivity", "CONTACT DETAILS RESPONSE: " + error.getMessage());

                // Network errors and timeouts end here. Only the fallback images are drawn;
                // nothing is retried.
                Data.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDefaultImages();
                    }
                });
            }
        });

        // 120000 ms timeout, 0 retries, backoff multiplier 1.0. The request is tried once, and it
        // fails into onErrorResponse after two minutes without a reply.
        strReq.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0F));

        // Added to the shared request queue. The method returns at once and all results arrive in
        // the listeners above.
        Data.getInstance().addToRequestQueue(strReq);
    }

    /**
     * Re-encodes the picture at imagePath as JPEG in place, then posts it as multipart form data
     * to FileUpload. The file on disk is overwritten before the upload, and toggleEdit later
     * decodes that same rewritten file for the local copy. It returns early, without uploading,
     * when the file cannot be decoded. Results are only logged; nothing on screen changes.
     */
    private void uploadProfileImage2(String imagePath) {
        Logger.logInfo("MyProfileActivity", "UPLOAD PROFILE IMAGE REQUEST");

        try {
            File imageFile = new File(imagePath);

            Bitmap original_image = null;
            try {
                // The whole file is decoded into a Bitmap and the stream closed before the same
                // path is opened for writing below. That order is what allows the file to be
                // replaced by its own re-encoded contents.
                FileInputStream in = new FileInputStream(imageFile);
                original_image = BitmapFactory.decodeStream(in);
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (original_image == null) {
                Logger.logWarning("MyProfileActivity", "uploadProfileImage() image could not be decoded");
                return;
            }
            try {
                FileOutputStream out = new FileOutputStream(imageFile);
                // JPEG at quality 100. The bitmap is recycled right after compress, so it must not
                // be used again. A failure here is only logged, and the upload still goes ahead
                // with whatever the file then holds.
                original_image.compress(Bitmap.CompressFormat.JPEG, 100, out);
                original_image.recycle();
                out.close();
            } catch (Exception e) {
                Logger.logInfo("MyProfileActivity", "Exception: " + e);
            }

            // filename is the current identity plus ".jpeg", so identity 12345 gives 12345.jpeg.
            // The identity entry is added only for a secondary identity, so requests for the
            // user's own number carry no identity field.
            RequestParams params = new RequestParams();
            try {
                params.put("user", Data.connectionManager.getPhone());
                params.put("token", Data.connectionManager.getPassword());
                params.put("filename", Data.connectionManager.getIdentity() + ".jpeg");
                params.put("action", "userImage");
                params.put("file", imageFile.getAbsoluteFile());
                if (!Data.connectionManager.getIdentity().equals(Data.connectionManager.getPhone())) {
                    params.put("identity", Data.connectionManager.getIdentity());
                }
            } catch (FileNotFoundException e) {
            }

            com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
            // 240000 ms, four minutes, for the whole upload.
            client.setTimeout(240000);

            client.post(AppConfig.apiBaseUrl + "FileUpload", params, new com.loopj.android.http.AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int arg0, Header[] arg1, byte[] response) {
                    Logger.logInfo("MyProfileActivity", "UPLOAD PROFILE IMAGE SUCCESS");
                }

                @Override
                public void onFailure(int arg0, Header[] arg1, byte[] response, Throwable e) {
                    Logger.logInfo("MyProfileActivity", "UPLOAD PROFILE IMAGE FAILED");
                }
            });

        } catch (Exception e) {
            Logger.logWarning("MyProfileActivity", "uploadProfileImage() Exception: " + e);
        }
    }

    /**
     * Builds a new adapter over Data.identities on every call instead of reusing the old one.
     * Needs numberList from bindViews. The height is then set from the rows so every row is laid
     * out.
     */
    public static void refreshNumberList() {
        numberAdapter = new IdentityAdapter(Data.currentActivity, R.layout.activity_contact_info, Data.identities, "myProfile");
        numberList.setAdapter(numberAdapter);
        numberAdapter.notifyDataSetChanged();
        Utils2.setListViewHeightBasedOnChildren(numberList);
    }

    /**
     * Picks the header pictures from the profile URI. A non-empty URI hands off to
     * showIdentityImages, which then reads the identity URI rather than the profile URI. An empty
     * one draws the defaults and asks the server for the user's own contact details, whose reply
     * can later replace them. It needs bindViews first, since it writes into profileImage,
     * backgroundImage and tempName. A null profile URI throws at equals, and that is only printed.
     */
    public static void loadProfileImages() {
        try {
            if (!Data.connectionManager.getProfileUri().equals("")) {
                showIdentityImages();
            } else {
                // A 200x200 circle goes into the avatar and a 700x300 blurred picture into the
                // banner. The initials text is cleared so it does not cover the default picture.
                Picasso.with(Data.currentActivity).load(R.drawable.default_profile).resize(200, 200).centerCrop().transform(new CircleTransform()).into(profileImage);
                Picasso.with(Data.currentActivity).load(R.drawable.group_call_bg).resize(700, 300).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);
                tempName.setText("");

                // fetchContactDetails only queues a Volley request, so this thread ends almost at
                // once. The reply comes back through that request's listeners.
                new Thread(new Runnable() {
                    public void run() {
                        MyProfileActivity.fetchContactDetails(Data.connectionManager.getPhone());
                    }
                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the avatar and blurred banner from the current identity URI in one of three ways. An
     * empty URI gives the default drawable. A path to an existing file is loaded from that file.
     * Anything else is parsed as a URI string, so content URIs from the media store are handled as
     * well. The initials text is cleared in every branch. Callers on other threads post it to the
     * UI thread because it touches the static views.
     */
    public static void showIdentityImages() {
        Logger.logInfo("MyProfileActivity", "Data.user.getIdentityUri(): " + Data.connectionManager.getIdentityUri());
        identityFile = new File(Data.connectionManager.getIdentityUri());
        if (Data.connectionManager.getIdentityUri().equals("")) {
            Picasso.with(Data.currentActivity).load(R.drawable.default_profile_ws).resize(200, 200).centerCrop().transform(new CircleTransform()).into(profileImage);
            Picasso.with(Data.currentActivity).load(R.drawable.group_call_bg).resize(700, 300).centerCrop().transform(new StackBlurTransformation(56)).into(backgroundImage);
            tempName.setText("");
        } else if (identityFile.exists()) {
            Picasso.with(Data.currentActivity).load(Uri.fromFile(identityFile))
                    .resize(200, 200).centerCrop().transform(new CircleTransform()).into(profileImage);
            Picasso.with(Data.currentActivity).load(Uri.fromFile(identityFile))
                    .resize(700, 300).centerCrop().transform(new StackBlurTransformation(56)).into(backgroundImage);
            tempName.setText("");
        } else {
            Picasso.with(Data.currentActivity).load(Uri.parse(Data.connectionManager.getIdentityUri()))
                    .resize(200, 200).centerCrop().transform(new CircleTransform()).into(profileImage);
            Picasso.with(Data.currentActivity).load(Uri.parse(Data.connectionManager.getIdentityUri()))
                    .resize(700, 300).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);
            tempName.setText("");
        }
    }

    /**
     * Falls back to a colour avatar with initials when no picture is available. The colour image
     * path comes from the first entry of Utils2.colors, since colorCode is fixed at 0. It is drawn
     * only if that file already exists; otherwise the avatar keeps what it showed before. The
     * banner always gets the default blurred background.
     */
    public static void showDefaultImages() {
        int colorCode = 0;
        String color = Utils2.createColorImagePath(Utils2.colors.get(colorCode));
        identityFile = new File(color);
        if (identityFile.exists()) {
            Picasso.with(Data.currentActivity).load(Uri.fromFile(identityFile)).resize(200, 200).centerCrop().transform(new CircleTransform()).into(profileImage);
        }
        Picasso.with(Data.currentActivity).load(R.drawable.group_call_bg).resize(700, 300).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);
        // Initials come from the user's name. "Red Fox Team" splits into three parts and gives
        // "RF". A single word "Fox" gives its first two letters "Fo", shown as "FO". A one-letter
        // name, a null name, or a name with a leading space (first part empty) throws inside the
        // try, which leaves textTemp empty so no initials appear.
        String name = "";
        String textTemp = "";
        try {
            name = Data.connectionManager.getName();
            String[] nameParts = name.split(" ");
            if (nameParts.length >= 2) {
                textTemp = nameParts[0].substring(0, 1) + nameParts[1].substring(0, 1);
            } else {
                textTemp = Data.connectionManager.getName().substring(0, 2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        tempName.setText(textTemp.toUpperCase());
    }

    /**
     * Opens the system chooser to share the current secondary number as plain text: the localized
     * share string, then " +", then the identity. For identity 12345 the text ends in " +12345".
     * An analytics event labelled with the user's phone is sent first. It is reached only through
     * the two number views wired in onCreate, and only while a secondary number is current.
     */
    private void shareNumber2() { // Share new number button clicked
        Logger.logInfo("MyProfileActivity", "shareNumber()");

        // Google Analytics
        com.google.android.gms.analytics.Tracker t = Data.getInstance().getTracker();
        t.send(new HitBuilders.EventBuilder().setCategory("Android").setAction("Share new number").setLabel(Data.connectionManager.getPhone()).build());


        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");


        String sendText = getResources().getString(R.string.purchase_share_new_number_text) + " +" + Data.connectionManager.getIdentity();
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Quatelin");

        sendIntent.putExtra(Intent.EXTRA_TEXT, sendText);

        // The extra "activity" travels inside the intent given to the chooser, together with the
        // subject and text.
        sendIntent.putExtra("activity", "ShareNumberActivity");
        startActivity(Intent.createChooser(sendIntent, "Share new number"));

    }

    /**
     * Resets the header to the current identity after a switch and leaves edit mode. For the
     * user's own number only the number and the single name field show. For a secondary number the
     * text becomes "+12345 | ", the second number view and the share icon appear, and the profile
     * name and description are reloaded from that identity's database row. It repeats the layout
     * chosen in onCreate and ends by clearing Data.isForeground, which toggleEdit uses as the
     * edit-mode flag.
     */
    private void updateViews() {
        nameEdit.setText(Data.connectionManager.getIdentityName());                      // Set user name

        if (Data.connectionManager.getIdentity().equals(Data.connectionManager.getPhone())) {
            // User
            profileNumber.setText("+" + Data.connectionManager.getIdentity());
            profileNumber2.setVisibility(View.GONE);
            shareIcon.setVisibility(View.GONE);
            identityNameLayout.setVisibility(View.GONE);
            nameEdit.setVisibility(View.VISIBLE);
        } else {
            profileNumber.setText("+" + Data.connectionManager.getIdentity() + " | ");
            profileNumber2.setVisibility(View.VISIBLE);
            shareIcon.setVisibility(View.VISIBLE);
            try {
                // The database is opened only for this lookup. A missing row (null) leaves both
                // fields with their previous text, and any exception is printed and ignored.
                ChatDatabase.getInstance(this).openDatabase();
                NumberRecord identity = ChatDatabase.getInstance(this).getIdentityByNumber(Data.connectionManager.getIdentity());
                ChatDatabase.getInstance(this).closeDatabase();
                if (identity != null) {
                    identityNameEdit.setText(identity.profileName);
                    descriptionEdit.setText(identity.numberName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            identityNameLayout.setVisibility(View.VISIBLE);
            nameEdit.setVisibility(View.INVISIBLE);
        }

        // Hides the save text, camera icon and initials and restores the pencil icon. This is the
        // non-editing look, matching Data.isForeground being cleared just below.
        saveText.setVisibility(View.INVISIBLE);
        editIcon.setImageResource(R.drawable.edit_icon);
        tempName.setVisibility(View.INVISIBLE);
        cameraIcon.setVisibility(View.INVISIBLE);

        Data.isForeground = false;
    }

    /**
     * One handler serves both the edit icon and the save text. With Data.isForeground false it
     * enters edit mode; with it true it checks the fields and, if they pass, saves. The user's own
     * number needs a non-blank name. A secondary number needs a non-blank profile name, then a
     * non-blank description. The first failing field shows an OK dialog and edit mode stays on.
     * Whatever the check finds, the number list and MainActivity's identities are refreshed at the
     * end of every exit attempt.
     */
    private void toggleEdit() { // Edit button clicked
        Logger.logInfo("MyProfileActivity", "edit()");

        // Data.isForeground acts as the edit-mode flag. updateViews and onBackPressed also clear
        // it, and the avatar and camera icon check it before opening the picture chooser.
        if (!Data.isForeground) { // Enable editing
            Data.isForeground = true;
            editIcon.setImageResource(R.drawable.custom_done);

            tempName.setVisibility(View.INVISIBLE);
            saveText.setVisibility(View.VISIBLE);
            cameraIcon.setVisibility(View.VISIBLE);
            // Only the fields for the current kind of identity are enabled. A secondary number
            // gets the profile name and description; the user's own number gets the single name
            // field.
            if (!Data.connectionManager.getIdentity().equals(Data.connectionManager.getPhone())) {
                identityNameEdit.setEnabled(true);
                descriptionEdit.setEnabled(true);
                identityNameLayout.setVisibility(View.VISIBLE);
                nameEdit.setVisibility(View.INVISIBLE);
            } else {
                nameEdit.setEnabled(true);
            }
        } else { // Disable editing
            // trim() makes a name of only spaces count as empty: "   " has trimmed length 0.
            if (Data.connectionManager.getIdentity().equals(Data.connectionManager.getPhone()) &&
                    nameEdit.getText().toString().trim().length() == 0) {

                // The message and button of CustomOkDialog are reached through static fields of
                // that class, filled in here right after show().
                final CustomOkDialog dialog = new CustomOkDialog(this, R.layout.custom_dialog_ok);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.show();
                CustomOkDialog.messageText.setText(getResources().getString(R.string.toast_enter_full_name));
                CustomOkDialog.okText.setText(getResources().getString(R.string.btn_ok));
                // Pressing OK dismisses the dialog, and that also fires the dismiss listener
                // below, so the refocus steps run twice. Dismissing any other way runs only the
                // listener. Both bring the name field back into view, focus it and force the
                // keyboard up. Data.isForeground stays true, so the screen remains in edit mode.
                CustomOkDialog.okText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        InputMethodManager imm;
                        try {
                            nameEdit.setEnabled(true);
                            nameEdit.requestFocus();
                            identityNameLayout.setVisibility(View.GONE);
                            nameEdit.setVisibility(View.VISIBLE);
                            imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(nameEdit, InputMethodManager.SHOW_FORCED);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Refocus the name field when the dialog closes
                dialog.setOnDismissListener(new AlertDialog.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        InputMethodManager imm;
                        try {
                            nameEdit.setEnabled(true);
                            nameEdit.requestFocus();
                            identityNameLayout.setVisibility(View.GONE);
                            nameEdit.setVisibility(View.VISIBLE);
                            imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(nameEdit, InputMethodManager.SHOW_FORCED);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else if (!Data.connectionManager.getIdentity().equals(Data.connectionManager.getPhone()) &&
                    identityNameEdit.getText().toString().trim().length() == 0) {
                // Same pattern as the blank-name case, here for a secondary identity with a blank
                // profile name. Both paths put focus and the keyboard on identityNameEdit and
                // re-enable both secondary fields.
                final CustomOkDialog dialog = new CustomOkDialog(this, R.layout.custom_dialog_ok);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.show();
                CustomOkDialog.messageText.setText(getResources().getString(R.string.toast_enter_profile_name));
                CustomOkDialog.okText.setText(getResources().getString(R.string.btn_ok));
                CustomOkDialog.okText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        InputMethodManager imm;
                        try {
                            identityNameEdit.setEnabled(true);
                            descriptionEdit.setEnabled(true);
                            identityNameEdit.requestFocus();
                            identityNameLayout.setVisibility(View.VISIBLE);
                            nameEdit.setVisibility(View.INVISIBLE);
                            imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(identityNameEdit, InputMethodManager.SHOW_FORCED);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Refocus the identity name field when the dialog closes
                dialog.setOnDismissListener(new AlertDialog.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        InputMethodManager imm;
                        try {
                            identityNameEdit.setEnabled(true);
                            descriptionEdit.setEnabled(true);
                            identityNameEdit.requestFocus();
                            identityNameLayout.setVisibility(View.VISIBLE);
                            nameEdit.setVisibility(View.INVISIBLE);
                            imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(identityNameEdit, InputMethodManager.SHOW_FORCED);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else if (!Data.connectionManager.getIdentity().equals(Data.connectionManager.getPhone()) &&
                    descriptionEdit.getText().toString().trim().length() == 0) {
                // Reached only when the profile name is filled in but the description is blank.
                // Focus and the keyboard go to descriptionEdit; both secondary fields stay
                // enabled.
                final CustomOkDialog dialog = new CustomOkDialog(this, R.layout.custom_dialog_ok);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.show();
                CustomOkDialog.messageText.setText(getResources().getString(R.string.toast_enter_description));
                CustomOkDialog.okText.setText(getResources().getString(R.string.btn_ok));
                CustomOkDialog.okText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        InputMethodManager imm;
                        try {
                            identityNameEdit.setEnabled(true);
                            descriptionEdit.setEnabled(true);
                            descriptionEdit.requestFocus();
                            identityNameLayout.setVisibility(View.VISIBLE);
                            nameEdit.setVisibility(View.INVISIBLE);
                            imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(descriptionEdit, InputMethodManager.SHOW_FORCED);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Refocus the description field when the dialog closes
                dialog.setOnDismissListener(new AlertDialog.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        InputMethodManager imm;
                        try {
                            identityNameEdit.setEnabled(true);
                            descriptionEdit.setEnabled(true);
                            descriptionEdit.requestFocus();
                            identityNameLayout.setVisibility(View.VISIBLE);
                            nameEdit.setVisibility(View.INVISIBLE);
                            imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(descriptionEdit, InputMethodManager.SHOW_FORCED);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                // All fields passed. Edit mode ends, every field is locked, and the layout for the
                // current kind of identity is restored before anything is saved.
                Data.isForeground = false;
                editIcon.setImageResource(R.drawable.edit_icon);
                tempName.setVisibility(View.VISIBLE);
                saveText.setVisibility(View.GONE);
                cameraIcon.setVisibility(View.GONE);
                nameEdit.setEnabled(false);
                identityNameEdit.setEnabled(false);
                descriptionEdit.setEnabled(false);
                if (!Data.connectionManager.getIdentity().equals(Data.connectionManager.getPhone())) {
                    identityNameLayout.setVisibility(View.VISIBLE);
                    nameEdit.setVisibility(View.INVISIBLE);
                } else {
                    identityNameLayout.setVisibility(View.GONE);
                    nameEdit.setVisibility(View.VISIBLE);
                }

                // For the user's own number the typed name becomes both the account name and the
                // identity name. setName must run before saveProfile, because the ClientUpdate
                // request reads getName for its name parameter.
                if (Data.connectionManager.getIdentity().equals(Data.connectionManager.getPhone())) {
                    Data.connectionManager.setName(nameEdit.getText().toString());
                }

                if (Data.connectionManager.getIdentity().equals(Data.connectionManager.getPhone())) {
                    Data.connectionManager.setIdentityName(nameEdit.getText().toString());
                } else {
                    Data.connectionManager.setIdentityName(identityNameEdit.getText().toString());
                }

                // Save new settings
                saveProfile();

                // Check if image is selected
                if (Data.profileImageUri != null) {
                    // Data.profileImageUri is filled by the camera flow in showImageChooser and
                    // onActivityResult. When it is null, no upload or local picture update
                    // happens.
                    try { // Upload profile image
                        // getPathFromUri turns the URI into a file path. A null or empty path
                        // skips both the upload and the local update.
                        String imagePath = Utils2.getPathFromUri(Data.profileImageUri);

                        if ((imagePath != null) && (!imagePath.equals(""))) {
                            // Upload to the server
                            uploadProfileImage2(imagePath);

                            // Set new image
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // uploadProfileImage2 has already rewritten the file at imagePath as a
                            // full-quality JPEG, so this decode reads the re-encoded file.
                            // ARGB_8888 keeps full colour before the bitmap is scaled to a
                            // 150-pixel square.
                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            Bitmap picTaken = BitmapFactory.decodeFile(imagePath, options);
                            picTaken = Utils2.scaleToSquare(picTaken, 150);

                            // The small copy is saved under the identity number and becomes the
                            // identity URI. The profile URI follows it only for the user's own
                            // number. Every matching entry in Data.identities gets the same path,
                            // so the list shows the new picture.
                            String localPath = Utils2.saveAndHideBitmap(picTaken, Data.connectionManager.getIdentity());

                            if (Data.connectionManager.getIdentity().equals(Data.connectionManager.getPhone())) {
                                Data.connectionManager.setProfileUri(localPath);
                            }

                            Data.connectionManager.setIdentityUri(localPath);
                            for (int i = 0; i < Data.identities.size(); i++) {
                                if (Data.identities.get(i).identity.equals(Data.connectionManager.getIdentity())) {
                                    Data.identities.get(i).identityUri = localPath;
                                }
                            }

                            // Update local database
                            ChatDatabase.getInstance(this).openDatabase();
                            // Writes the new path into the uri column of the identity's row. The
                            // database is opened and closed around this single update.
                            ContentValues values = new ContentValues();
                            values.put("uri", localPath);
                            ChatDatabase.getInstance(this).updateIdentity(Data.connectionManager.getIdentity(), values);
                            ChatDatabase.getInstance(this).closeDatabase();

                            try {
                                // Picasso caches by path. The cached entry for the identity's
                                // .jpeg file in the app's fixed storage folder is invalidated so
                                // the next load reads it from disk.
                                String myFile = "/storage/emulated/0/.QuatelinData/" + Data.connectionManager.getIdentity() + ".jpeg";
                                File file = new File(myFile);
                                Picasso.with(Data.currentActivity).invalidate(file);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        Logger.logWarning("MyProfileActivity", "uploadProfileImage Exception: " + e);
                    }
                }
                // Cleared whether or not the upload ran, so the next edit starts with no pending
                // picture. The success toast follows every save that passed the field check.
                Data.profileImageUri = null;
                CustomToast.showToast(this, 0, getResources().getString(R.string.toast_profile_changes));
            }

            // Runs after every exit attempt, including one that stopped at a field dialog.
            refreshNumberList();

            try {
                // Each MainActivity call has its own try, so an exception in refreshIdentities2
                // does not stop setIdentity2.
                MainActivity.refreshIdentities2();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                MainActivity.setIdentity2();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds the layout's views into the static fields. It must run after setContentView and before
     * anything that touches those fields, such as loadProfileImages and refreshNumberList in
     * onCreate. Each new instance overwrites the fields, so the static helpers draw into the most
     * recently created screen.
     */
    private void bindViews() {
        identityNameLayout = (RelativeLayout) findViewById(R.id.rlIdentityName);
        profileImage = (ImageView) findViewById(R.id.ivProfile);
        editIcon = (ImageView) findViewById(R.id.ivEdit);
        identityNameEdit = (EditText) findViewById(R.id.etIdentityName);
        nameEdit = (EditText) findViewById(R.id.etName);
        descriptionEdit = (EditText) findViewById(R.id.etDescription);
        tempName = (TextView) findViewById(R.id.tvTempName);
        backgroundImage = (ImageView) findViewById(R.id.ivBackground);
        numberList = (ListView) findViewById(R.id.lvMyNumber);
        cameraIcon = (ImageView) findViewById(R.id.ivCam);
        saveText = (TextView) findViewById(R.id.tvSave);

        topBackIcon = (ImageView) findViewById(R.id.ivTopBack);

        profileNumber = (TextView) findViewById(R.id.tvProfileNumber);
        profileNumber2 = (TextView) findViewById(R.id.tvProfileNumber2);
        profileNumberLayout = (RelativeLayout) findViewById(R.id.rlProfileNumber);
        shareIcon = (ImageView) findViewById(R.id.ivShare);
    }

    /**
     * Sends the profile to the server, then writes it locally. The server part is a GET to
     * ClientUpdate carrying the account name from getName, the push registration id and ind=1. For
     * a secondary number it adds identity, identity_name and identity_profile. The reply is only
     * logged. The local part writes profile_name and number_name into the identity's row and into
     * the matching Data.identities entries. Each part has its own try, so a failed request does
     * not stop the local write.
     */
    private void saveProfile() {
        try {
            // Request parameters
            Logger.logInfo("MyProfileActivity", "UPDATE REQUEST");
            String url = AppConfig.apiBaseUrl + "ClientUpdate?";
            try {
                // Google Analytics
                com.google.android.gms.analytics.Tracker t = Data.getInstance().getTracker();
                // Analytics event labelled with the phone. Any failure is printed and the request
                // still goes out.
                t.send(new HitBuilders.EventBuilder().setCategory("Android").setAction("GCM - MyProfileActivity - Update pushToken").setLabel(Data.connectionManager.getPhone()).build());
            } catch (Exception e) {
                e.printStackTrace();
            }

            String token = Data.connectionManager.getPassword();
            // Only the name and the two identity texts are URL-encoded; phone, token, push id and
            // identity go in as they are. A name "Red Fox" is sent as name=Red+Fox.
            String params = "user=" + Data.connectionManager.getPhone() + "&token=" + token +
                    "&os=android&name=" + URLEncoder.encode(Data.connectionManager.getName(), "utf-8") +
                    "&pushToken=" + Data.getRegId() + "&ind=1";
            if (!Data.connectionManager.getIdentity().equals(Data.connectionManager.getPhone())) {
                params += "&identity=" + Data.connectionManager.getIdentity() + "&identity_name=" +
                        URLEncoder.encode(identityNameEdit.getText().toString(), "utf-8") + "&identity_profile=" +
                        URLEncoder.encode(descriptionEdit.getText().toString(), "utf-8");
            }
            // As in fetchContactDetails, the token is masked only in the log line, not in the
            // request.
            Logger.logInfo("MyProfileActivity", "UPDATE REQUEST PARAMS: " + params.replace("&token=" + token, "&token=***"));

            StringRequest strReq = new StringRequest(0,
                    url + params, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    Logger.logErrorMessage("MyProfileActivity", "UPDATE RESPONSE: " + response.toString());
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.logWarning("MyProfileActivity", "UPDATE RESPONSE: " + error.getMessage());
                }
            });

            // Same single attempt as the contact request: two-minute timeout, no retries.
            strReq.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0F));

            Data.getInstance().addToRequestQueue(strReq);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // For the user's own number profile_name comes from nameEdit, otherwise from
        // identityNameEdit. number_name always comes from descriptionEdit, even for the user's own
        // number, where that field is hidden.
        String name = nameEdit.getText().toString();

        if (!Data.connectionManager.getIdentity().equals(Data.connectionManager.getPhone())) {
            name = identityNameEdit.getText().toString();
        }

        // Update local database
        try {
            ChatDatabase.getInstance(this).openDatabase();
            ContentValues values = new ContentValues();
            values.put("profile_name", name);
            values.put("number_name", descriptionEdit.getText().toString());
            ChatDatabase.getInstance(this).updateIdentity(Data.connectionManager.getIdentity(), values);
            ChatDatabase.getInstance(this).closeDatabase();

            // Every entry whose identity matches is updated, so repeated entries stay in step with
            // the database row.
            for (int i = 0; i < Data.identities.size(); i++) {
                if (Data.identities.get(i).identity.equals(Data.connectionManager.getIdentity())) {
                    Data.identities.get(i).profileName = name;
                    Data.identities.get(i).numberName = descriptionEdit.getText().toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Camera: an empty MediaStore entry is inserted first and its URI passed as EXTRA_OUTPUT, so
     * the photo lands there. The URI is kept in Data.profileImageUri for the upload in toggleEdit.
     * Request code 1 is the one onActivityResult handles. Gallery: AlbumSelectActivity is started
     * with a limit of 1 and no result comes back to this activity.
     */
    private void showImageChooser() { // Dialog which pops up on image change
        final ChooseInputDialog dialog = new ChooseInputDialog(MyProfileActivity.this, R.layout.dialog_choose_input);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        ChooseInputDialog.cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // An empty media-store entry titled phone + ".jpg" is created before the camera starts.
        // Its URI tells the camera where to write and stays in Data.profileImageUri. If the
        // capture does not return RESULT_OK, onActivityResult deletes that entry again.
        ChooseInputDialog.takePhotoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                String photoName = Data.connectionManager.getPhone() + ".jpg";
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, photoName);
                Data.profileImageUri = Data.currentActivity.getContentResolver()
                        .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Data.profileImageUri);

                try {
                    // "return-data" is put on the intent as well. If no app can take the capture
                    // intent, ActivityNotFoundException is thrown and only printed.
                    intent.putExtra("return-data", true);
                    startActivityForResult(intent, 1);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        ChooseInputDialog.chooseGalleryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // The gallery branch passes "activity" = "MyProfile" and "limit" = 1, with the
                // same fade pair used by the other screen changes here.
                Intent i = new Intent(MyProfileActivity.this, AlbumSelectActivity.class);
                i.putExtra("activity", "MyProfile");
                i.putExtra("limit", 1);
                startActivity(i);
                overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
            }
        });

    }

    /**
     * Only request code 1, the camera capture, is acted on. On success, a data URI in the returned
     * intent takes priority over the one inserted beforehand, and CropActivity is started with
     * "MyProfile". On any other result for request 1, the placeholder media-store entry is deleted
     * and the URI cleared, so toggleEdit finds nothing to upload.
     */
    @Override
    public void onActivityResult(int requestCode, int resCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resCode, imageReturnedIntent);
        Logger.logInfo("MyProfileActivity", "onActivityResult");
        Logger.logInfo("MyProfileActivity", "requestCode: " + requestCode + "   resultCode: " + resCode);

        if (resCode == RESULT_OK) { // resCode 0 = cancel, -1 = ok
            switch (requestCode) {
                case 1: // Photo taken with the camera
                    if (imageReturnedIntent != null) {
                        Logger.logWarning("MyProfileActivity", "Intent value:" + imageReturnedIntent.toString());
                        if (imageReturnedIntent.getData() != null) {
                            Data.profileImageUri = imageReturnedIntent.getData();
                        }
                    }
                    // Many camera apps return no intent, or one without data, when EXTRA_OUTPUT
                    // was given. In that case the URI inserted in showImageChooser is still in
                    // place, so the crop screen is opened anyway.
                    if (Data.profileImageUri != null) {
                        Intent intent = new Intent(Data.currentActivity, CropActivity.class);
                        intent.putExtra("activity", "MyProfile");
                        Data.currentActivity.startActivity(intent);
                        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
                    }
                    break;
            }
        } else if (requestCode == 1 && Data.profileImageUri != null) {
            try {
                // Deleting the placeholder keeps a cancelled capture from leaving an empty image
                // entry behind. A failed delete is printed and the URI is cleared all the same.
                getContentResolver().delete(Data.profileImageUri, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Data.profileImageUri = null;
        }
    }

    /**
     * Leaving by back does not save. The edit flag is cleared and the activity finishes with the
     * fade pair. The top back icon goes through this same method.
     */
    @Override
    public void onBackPressed() {
        Data.isForeground = false;
        finish();
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    /**
     * Order matters here. setContentView comes before bindViews, and Data.currentActivity is set
     * before loadProfileImages and refreshNumberList because those static helpers use it as their
     * context. This screen's name is recorded in Data.connectionState, and instance points other
     * classes to this activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);

        Data.connectionState = "MyProfileActivity";
        // Set flags
        instance = this;
        Data.currentActivity = this;

        // Bind elements
        bindViews();

        loadProfileImages();

        // OpenSans-Bold is loaded from assets three times, once for each text field.
        nameEdit.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/OpenSans-Bold.ttf"));
        identityNameEdit.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/OpenSans-Bold.ttf"));
        descriptionEdit.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/OpenSans-Bold.ttf"));

        refreshNumberList();

        nameEdit.setText(Data.connectionManager.getIdentityName());
        // Same layout choice as updateViews, except that the edit flag is left untouched here.
        if (Data.connectionManager.getIdentity().equals(Data.connectionManager.getPhone())) {
            // User
            profileNumber.setText("+" + Data.connectionManager.getIdentity());
            profileNumber2.setVisibility(View.GONE);
            shareIcon.setVisibility(View.GONE);
            identityNameLayout.setVisibility(View.GONE);
            nameEdit.setVisibility(View.VISIBLE);
        } else {
            profileNumber.setText("+" + Data.connectionManager.getIdentity() + " | ");
            profileNumber2.setVisibility(View.VISIBLE);
            shareIcon.setVisibility(View.VISIBLE);
            try {
                ChatDatabase.getInstance(this).openDatabase();
                NumberRecord identity = ChatDatabase.getInstance(this).getIdentityByNumber(Data.connectionManager.getIdentity());
                ChatDatabase.getInstance(this).closeDatabase();
                if (identity != null) {
                    identityNameEdit.setText(identity.profileName);
                    descriptionEdit.setText(identity.numberName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            identityNameLayout.setVisibility(View.VISIBLE);
            nameEdit.setVisibility(View.INVISIBLE);
        }

        // Tapping a row makes that row's number the current identity. A locked row (lockState 1)
        // first asks for the 4-digit user password; any other row switches at once. position
        // indexes Data.identities directly, and refreshNumberList builds the adapter from that
        // same list.
        numberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                if (Data.identities != null && Data.identities.size() > 0) {
                    // Tries are reset on each row tap, so closing the dialog and tapping again
                    // restores all attempts.
                    passwordTries = 3;
                    final String number = Data.identities.get(position).identity;
                    final String name = Data.identities.get(position).profileName;
                    final String profileImageUri = Data.identities.get(position).identityUri;
                    if (Data.identities.get(position).lockState == 1) { // Ask for a password
                        final SetPasswordDialog dialog = new SetPasswordDialog(Data.currentActivity, R.layout.dialog_enter_password);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.show();

                        // Each press uses up one try before checking. Starting from 3, the checks
                        // run at 2, 1 and 0, so three entries are checked. The fourth press drops
                        // the count to -1 and opens the reminder question instead. A too-short
                        // entry also uses a try, and a wrong 4-digit entry shows nothing beyond
                        // the updated count.
                        SetPasswordDialog.notNowText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Check if the password is correct or tries are left
                                if (passwordTries >= 0) {
                                    passwordTries--;
                                    SetPasswordDialog.dialogText.setText(passwordTries + " " + getResources().getString(R.string.enter_user_password_tries));
                                }
                                if (passwordTries >= 0) {
                                    Logger.logInfo("MyProfileActivity", "check password");
                                    String s1 = SetPasswordDialog.digit1.getText().toString();
                                    String s2 = SetPasswordDialog.digit2.getText().toString();
                                    String s3 = SetPasswordDialog.digit3.getText().toString();
                                    String s4 = SetPasswordDialog.digit4.getText().toString();
                                    // The four single-digit fields are joined, so 1, 2, 3, 4 gives
                                    // "1234". It is compared with the stored user password as a
                                    // plain string.
                                    String totalDigit = s1 + s2 + s3 + s4;

                                    if (totalDigit.length() != 4) {
                                        CustomToast.showToast(Data.currentActivity, 1, getResources().getString(R.string.toast_short_password));
                                    } else {
                                        if (totalDigit.equals(Data.connectionManager.getUserPassword())) {
                                            if (totalDigit.equals(Data.connectionManager.getUserPassword())) {
                                                dialog.dismiss();

                                                // Save user's choice
                                                Data.connectionManager.setIdentity(number);
                                                // Switch sequence, repeated for the reminder path
                                                // and for unlocked rows. It stores number, name and
                                                // picture URI as the current identity, updates
                                                // MainActivity and this header (which also leaves
                                                // edit mode), and redraws the pictures. Then it
                                                // refreshes both list adapters, restarts the
                                                // connection off the main thread, and reloads chats
                                                // and groups.
                                                Data.connectionManager.setIdentityName(name);
                                                Data.connectionManager.setIdentityUri(profileImageUri);

                                                MainActivity.setIdentity2();
                                                updateViews();
                                                Data.currentActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Set image
                                                        showIdentityImages();
                                                    }
                                                });
                                                numberAdapter.notifyDataSetChanged();
                                                if (MainActivity.adapter != null) {
                                                    MainActivity.adapter.notifyDataSetChanged();
                                                }

                                                // disconnect and reconnect run one after the other
                                                // on a single new thread, so they never overlap and
                                                // the UI thread is not held up.
                                                new Thread(new Runnable() {
                                                    public void run() {
                                                        Data.connectionConfig.disconnect();
                                                        Data.connectionConfig.reconnect();
                                                    }
                                                }).start();


                                                // Each fragment refresh has its own try, so a
                                                // failure in one does not skip the other.
                                                try {
                                                    ChatsFragment.updateChats2();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                try {
                                                    GroupsFragment.loadGroups();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // Out of tries: the password dialog closes, the count goes
                                    // back to 3, and the stored reminder question is shown. A
                                    // matching answer switches identity as above and then asks the
                                    // user to choose a new password.
                                    dialog.dismiss();
                                    passwordTries = 3;
                                    final EnterReminderDialog enterReminderDialog = new EnterReminderDialog(Data.currentActivity, R.layout.dialog_enter_reminder);
                                    enterReminderDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                    enterReminderDialog.show();
                                    EnterReminderDialog.questionText.setText(Data.connectionManager.getUserPasswordReminder());
                                    EnterReminderDialog.notNowText.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            String answer = EnterReminderDialog.answerField.getText().toString();
                                            // The answer must equal the stored answer exactly,
                                            // including case and spaces.
                                            if (answer.equals(Data.connectionManager.getUserPasswordReminderAnswer())) {
                                                enterReminderDialog.dismiss();
                                                // Save user's choice
                                                Data.connectionManager.setIdentity(number);
                                                Data.connectionManager.setIdentityName(name);
                                                Data.connectionManager.setIdentityUri(profileImageUri);

                                                MainActivity.setIdentity2();
                                                updateViews();
                                                Data.currentActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Set image
                                                        showIdentityImages();
                                                    }
                                                });
                                                numberAdapter.notifyDataSetChanged();
                                                if (MainActivity.adapter != null) {
                                                    MainActivity.adapter.notifyDataSetChanged();
                                                }

                                                new Thread(new Runnable() {
                                                    public void run() {
                                                        Data.connectionConfig.disconnect();
                                                        Data.connectionConfig.reconnect();
                                                    }
                                                }).start();


                                                try {
                                                    ChatsFragment.updateChats2();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                try {
                                                    GroupsFragment.loadGroups();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                                // New password flow. A first 4-digit entry is held
                                                // in Data.lastError, a second entry must equal it,
                                                // and then a reminder question and answer are both
                                                // required. The password, question and answer are
                                                // stored only after all three steps. Leaving at any
                                                // step keeps the old password.
                                                final SetPasswordDialog dialog = new SetPasswordDialog(Data.currentActivity, R.layout.dialog_set_password);
                                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                                dialog.show();

                                                SetPasswordDialog.notNowText.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        String s1 = SetPasswordDialog.digit1.getText().toString();
                                                        String s2 = SetPasswordDialog.digit2.getText().toString();
                                                        String s3 = SetPasswordDialog.digit3.getText().toString();
                                                        String s4 = SetPasswordDialog.digit4.getText().toString();
                                                        String totalDigit = s1 + s2 + s3 + s4;

                                                        if (totalDigit.length() != 4) {
                                                            CustomToast.showToast(Data.currentActivity, 1, getResources().getString(R.string.toast_short_password));
                                                        } else {
                                                            // Data.lastError carries the first entry to the
                                                            // re-entry dialog. After the reminder is saved it is
                                                            // reset to an empty string.
                                                            Data.lastError = totalDigit;
                                                            dialog.dismiss();

                                                            final SetPasswordDialog reDialog = new SetPasswordDialog(Data.currentActivity, R.layout.dialog_re_enter_password);
                                                            reDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                                            reDialog.show();

                                                            SetPasswordDialog.notNowText.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    String s1 = SetPasswordDialog.digit1.getText().toString();
                                                                    String s2 = SetPasswordDialog.digit2.getText().toString();
                                                                    String s3 = SetPasswordDialog.digit3.getText().toString();
                                                                    String s4 = SetPasswordDialog.digit4.getText().toString();
                                                                    String totalDigit = s1 + s2 + s3 + s4;
                                                                    if (totalDigit.length() != 4) {
                                                                        CustomToast.showToast(Data.currentActivity, 1, getResources().getString(R.string.toast_short_password));
                                                                    } else if (Data.lastError.equals(totalDigit)) {
                                                                        reDialog.dismiss();
                                                                        final SetPasswordReminderDialog reminderDialog = new SetPasswordReminderDialog(Data.currentActivity, R.layout.dialog_set_password_reminder);
                                                                        reminderDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                                                        reminderDialog.show();
                                                                        SetPasswordReminderDialog.notNowText.setOnClickListener(new View.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(View v) {
                                                                                String question = SetPasswordReminderDialog.questionEdit.getText().toString();
                                                                                String answer = SetPasswordReminderDialog.answerEdit.getText().toString();

                                                                                // Question and answer are checked in that order.
                                                                                // Only exactly empty text is refused; a single space
                                                                                // passes.
                                                                                if (question.equals("")) {
                                                                                    CustomToast.showToast(Data.currentActivity, 1, getResources().getString(R.string.toast_enter_reminder_question));
                                                                                } else if (answer.equals("")) {
                                                                                    CustomToast.showToast(Data.currentActivity, 1, getResources().getString(R.string.toast_enter_reminder_answer));
                                                                                } else {
                                                                                    Data.connectionManager.setUserPassword(Data.lastError);
                                                                                    Data.connectionManager.setUserPasswordReminder(SetPasswordReminderDialog.questionEdit.getText().toString());
                                                                                    Data.connectionManager.setUserPasswordReminderAnswer(SetPasswordReminderDialog.answerEdit.getText().toString());
                                                                                    Data.lastError = "";
                                                                                    reminderDialog.dismiss();
                                                                                }
                                                                            }
                                                                        });
                                                                    } else {
                                                                        CustomToast.showToast(Data.currentActivity, 1, getResources().getString(R.string.toast_passwords_not_match));
                                                                    }
                                                                }
                                                            });

                                                            // Backing out of the re-entry dialog shows the first
                                                            // new-password dialog again.
                                                            SetPasswordDialog.dialogNoText.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    reDialog.dismiss();
                                                                    dialog.show();
                                                                }
                                                            });
                                                        }
                                                    }
                                                });

                                                // Closing the first new-password dialog skips
                                                // choosing a new password. The identity switch has
                                                // already happened by then.
                                                SetPasswordDialog.dialogNoText.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                            } else {
                                                CustomToast.showToast(Data.currentActivity, 1, getResources().getString(R.string.toast_wrong_reminder_answer));
                                            }
                                        }
                                    });
                                }
                            }
                        });

                        // Closing the password dialog cancels the switch; nothing has been changed
                        // at that point.
                        SetPasswordDialog.dialogNoText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                    } else {
                        // Unlocked row: the secondary fields are locked first, then the same
                        // switch sequence as the password path runs.
                        identityNameEdit.setEnabled(false);
                        descriptionEdit.setEnabled(false);
                        // Save user's choice
                        Data.connectionManager.setIdentity(number);
                        Data.connectionManager.setIdentityName(name);
                        Data.connectionManager.setIdentityUri(profileImageUri);

                        MainActivity.setIdentity2();
                        updateViews();
                        Data.currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Set image
                                showIdentityImages();
                            }
                        });
                        numberAdapter.notifyDataSetChanged();
                        if (MainActivity.adapter != null) {
                            MainActivity.adapter.notifyDataSetChanged();
                        }

                        new Thread(new Runnable() {
                            public void run() {
                                Data.connectionConfig.disconnect();
                                Data.connectionConfig.reconnect();
                            }
                        }).start();


                        try {
                            ChatsFragment.updateChats2();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            GroupsFragment.loadGroups();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        // Long-pressing any row except the first opens a menu to cancel the number or toggle its
        // mute state. For the first row it returns false, so the press is not consumed and no menu
        // appears. The title shows the row's profile name with emoji images drawn at 20 dp. If
        // that fails, the menu simply has no title.
        numberList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int pos,
                                           long id) {
                if (pos != 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MyProfileActivity.this);

                    try {
                        SpannableStringBuilder sb = new SpannableStringBuilder(Data.identities.get(pos).profileName);
                        EmojiconHandler.addEmojis(MyProfileActivity.this, sb, (int) Utils2.dpToPx(20.0F, Data.currentActivity), 1, 15, 0, -1, false);
                        builder.setTitle(sb);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Item 0 is always delete. Item 1 shows the muted label when mute is 1 and the
                    // mute label for any other value.
                    CharSequence[] menuArray = {"", ""};
                    menuArray[0] = getResources().getString(R.string.menu_delete_identity);
                    if (Data.identities.get(pos).mute == 1) {
                        menuArray[1] = getResources().getString(R.string.menu_muted_identity);
                    } else {
                        menuArray[1] = getResources().getString(R.string.menu_mute_identity);
                    }

                    builder.setItems(menuArray, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    // Display dialog confirmation
                                    final CustomYesNoDialog dialog2 = new CustomYesNoDialog(MyProfileActivity.this, R.layout.custom_dialog_yesno_big5);
                                    dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                    dialog2.show();
                                    CustomYesNoDialog.titleText.setText(getResources().getString(R.string.dialog_delete_identity_title));
                                    String text1 = getResources().getString(R.string.dialog_delete_identity_text);
                                    CustomYesNoDialog.messageText.setText(text1);
                                    CustomYesNoDialog.notNowText.setText(getResources().getString(R.string.dialog_delete_identity_delete));
                                    CustomYesNoDialog.noText.setText(getResources().getString(R.string.dialog_delete_identity_cancel));

                                    // Delete button
                                    CustomYesNoDialog.notNowText.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog2.dismiss();
                                            try {
                                                // Analytics event
                                                String params = "&param1=" + Data.identities.get(pos).identity;
                                                AnalyticsApi.sendAnalytics("delete_click", params);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            // cancelNow is false only when free is exactly the
                                            // string "false". "true", "" or any other value gives
                                            // true.
                                            boolean cancelNow = true;
                                            if (Data.identities.get(pos).free.equals("false")) {
                                                cancelNow = false;
                                            } else {
                                                cancelNow = true;
                                            }
                                            Logger.logInfo("MyProfileActivity", "cancelNow: " + cancelNow);

                                            // Start cancellation activity
                                            Intent intent = new Intent(MyProfileActivity.this, PurchaseNumberOverviewActivity.class);
                                            intent.putExtra("countryCode", Data.identities.get(pos).countryCode);
                                            intent.putExtra("cityId", Data.identities.get(pos).cityId);
                                            intent.putExtra("number", Data.identities.get(pos).identity);
                                            intent.putExtra("numberName", Data.identities.get(pos).numberName);
                                            intent.putExtra("cycle", Data.identities.get(pos).cycle);
                                            intent.putExtra("cancel", true);
                                            intent.putExtra("cancelNow", cancelNow);
                                            startActivity(intent);
                                        }
                                    });

                                    // Cancel button
                                    CustomYesNoDialog.noText.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog2.dismiss();
                                        }
                                    });
                                    break;
                                case 1:
                                    // Mute flips between 0 and 1, first in memory and then in the
                                    // identity's database row. Any value other than 0 counts as
                                    // muted and is set to 0. The mute toast stays for 4000 ms; the
                                    // unmute toast uses the default length.
                                    if (Data.identities.get(pos).mute == 0) { // Mute
                                        Data.identities.get(pos).mute = 1;

                                        // Update local database
                                        try {
                                            ChatDatabase.getInstance(MyProfileActivity.this).openDatabase();
                                            ContentValues values = new ContentValues();
                                            values.put("mute", 1);
                                            ChatDatabase.getInstance(MyProfileActivity.this).updateIdentity(Data.identities.get(pos).identity, values);
                                            ChatDatabase.getInstance(MyProfileActivity.this).closeDatabase();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        CustomToast.showToastDuration(MyProfileActivity.this, 4, getResources().getString(R.string.toast_mute_identity), 4000L);
                                    } else { // Unmute
                                        Data.identities.get(pos).mute = 0;

                                        // Update local database
                                        try {
                                            ChatDatabase.getInstance(MyProfileActivity.this).openDatabase();
                                            ContentValues values = new ContentValues();
                                            values.put("mute", 0);
                                            ChatDatabase.getInstance(MyProfileActivity.this).updateIdentity(Data.identities.get(pos).identity, values);
                                            ChatDatabase.getInstance(MyProfileActivity.this).closeDatabase();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        CustomToast.showToast(MyProfileActivity.this, 3, getResources().getString(R.string.toast_unmute_identity));
                                    }
                                    // The list and MainActivity's identities are refreshed so the
                                    // new mute state shows at once.
                                    refreshNumberList();
                                    try {
                                        MainActivity.refreshIdentities2();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                            }
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                    return true;
                } else {
                    return false;
                }
            }
        });

        // The save text and the edit icon both call toggleEdit, so either one can enter or leave
        // edit mode.
        saveText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleEdit();
            }
        });

        editIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleEdit();
            }
        });

        // The picture can be changed only in edit mode; outside it, taps on the avatar and the
        // camera icon do nothing.
        profileImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (Data.isForeground) {
                    showImageChooser();
                }
            }
        });

        cameraIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (Data.isForeground) {
                    showImageChooser();
                }
            }
        });

        topBackIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Sharing is offered only while a secondary number is current; for the user's own number
        // these taps do nothing.
        profileNumberLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!Data.connectionManager.getIdentity().equals(Data.connectionManager.getPhone())) {
                    shareNumber2();
                }
            }
        });

        profileNumber2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!Data.connectionManager.getIdentity().equals(Data.connectionManager.getPhone())) {
                    shareNumber2();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Sets the shared Data.isBackground flag to false; onPause sets it the same way.
        super.onDestroy();
        Data.isBackground = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // MainActivity.appVisible follows whether this screen is in front: false here, true again
        // in onResume.
        MainActivity.appVisible = false;
        Data.isBackground = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainActivity.appVisible = true;
        try {
            // While Data.activeCall is set, the floating view is added back when this screen
            // resumes. Any failure while adding it is caught.
            if (Data.activeCall) {
                CallOverlayViewService.windowManager.addView(CallOverlayViewService.floatingView, CallOverlayViewService.layoutParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static references written by onCreate and bindViews. Static helpers in this class and code
     * in other classes reach the screen through them, so they point at the most recently created
     * instance.
     */
    public static Activity instance;
    public static ImageView profileImage;
    public static ImageView editIcon;
    public static ImageView cameraIcon;
    public static ImageView topBackIcon;
    public static ImageView shareIcon;
    public static TextView tempName;
    public static TextView saveText;
    public static TextView profileNumber;
    public static TextView profileNumber2;
    public static EditText nameEdit;
    public static EditText identityNameEdit;
    public static EditText descriptionEdit;
    public static RelativeLayout profileNumberLayout;
    public static ImageView backgroundImage;
    public static ListView numberList;
    /**
     * Replaced by each refreshNumberList call. The row click handlers notify it after an identity
     * switch so the list shows the new selection.
     */
    public static IdentityAdapter numberAdapter;
}
