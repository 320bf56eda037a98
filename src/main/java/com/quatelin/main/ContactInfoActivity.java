/*
 * Shows one contact's details (name, photo, phone numbers grouped as mobile, home and office,
 * emails and shared groups), all taken from the shared Data.voipHelper record, and lets the user
 * edit the name and numbers. onCreate reads the intent extras into static fields, binds the views
 * and calls setProfileData2. That method fills the lists through the load methods, picks a round
 * profile image and a blurred banner, then downloads a fresh picture from the server when the
 * network is up. toggleEditMode switches between viewing and editing. On leaving edit mode it
 * applies numberChanges and deletedNumbers to the contact in memory, the system contacts and the
 * local database; this class only reads and resets those two collections. All state is static, so
 * it belongs to whichever instance last ran onCreate.
 */
package com.quatelin.main;

import adapters.NumbersAdapter;
import adapters.SharedGroupsAdapter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.quatelin.R;
import com.quatelin.chat.ChatActivity;
import com.quatelin.group.GroupInfoActivity;
import com.quatelin.main.chats.ChatsFragment;

import data.AppConfig;
import data.ChatDatabase;
import data.ChatRecord;
import data.ContactInfo;
import data.Data;
import data.PhoneNumber;

import dialogs.ContactImageDialog;
import dialogs.CustomToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import services.CallOverlayViewService;

import utils.Logger;
import utils.NetworkUtils;
import utils.PhoneNumberUtils;
import utils.Utils2;
import utils.image.CircleTransform;
import utils.image.StackBlurTransformation;

/**
 * Every view and value is static so the static load methods can reach them without an instance.
 * They point at the views of the latest instance to run bindViews.
 */
public class ContactInfoActivity extends AppCompatActivity {

    public static ImageView profileImage;
    public static ImageView editIcon;
    public static ImageView camIcon;
    public static ImageView topBackButton;
    public static TextView tempNameView;
    public static TextView saveView;
    public static EditText nameEdit;
    public static ImageView backgroundImage;
    public static ListView mobileNumbersList;
    public static ListView homeNumbersList;
    public static ListView officeNumbersList;
    public static ListView sharedGroupsList;
    public static ListView emailsList;
    public static NumbersAdapter mobileNumbersAdapter;
    public static NumbersAdapter homeNumbersAdapter;
    public static NumbersAdapter officeNumbersAdapter;
    public static SharedGroupsAdapter sharedGroupsAdapter;
    public static RelativeLayout sharedGroupsLayout;
    public static RelativeLayout mobileNumbersLayout;
    public static RelativeLayout homeNumbersLayout;
    public static RelativeLayout officeNumbersLayout;
    public static Activity activity;
    /**
     * Groups the contact belongs to, as loaded by loadSharedGroups. Click positions in the
     * shared-groups list index into this list.
     */
    public static List<ChatRecord> sharedGroups;
    /**
     * Maps an old number string to its replacement. It is emptied on entering edit mode, and on
     * leaving edit mode it is applied to all three number lists and the system contact.
     */
    public static Map<String, String> numberChanges = new HashMap<String, String>();
    /**
     * Same object as Data.voipHelper once onCreate has run. A null value there makes the activity
     * finish.
     */
    public static ContactInfo currentContact = null;
    /**
     * Numbers to remove from the system contact on leaving edit mode. The list is replaced with an
     * empty one after they are processed.
     */
    public static List<String> deletedNumbers = new ArrayList<String>();
    /**
     * Name of the calling screen, from the intent extra. The value "ChatActivity" makes a network
     * refresh also update that screen's chat image.
     */
    public static String prevScreen = "";
    /**
     * A non-empty value overrides the stored name in the name field.
     */
    public static String contactName = "";
    public static String contactNumber = "";

    /**
     * Binds the mobile section to an adapter over Data.voipHelper.mobileNumbers. An empty list
     * hides the whole section with GONE, so it takes no space. A null list leaves the section as
     * it is, without an adapter, so toggleEditMode skips its refresh.
     */
    public static void loadMobileNumbers() {
        if (Data.voipHelper.mobileNumbers != null) {
            if (Data.voipHelper.mobileNumbers.size() > 0) {
                mobileNumbersAdapter = new NumbersAdapter(Data.currentActivity, R.layout.activity_contact_info, Data.voipHelper.mobileNumbers, "Mobile");
                mobileNumbersList.setAdapter(mobileNumbersAdapter);
                Utils2.setListViewHeightBasedOnChildren(mobileNumbersList);
            } else {
                mobileNumbersLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same pattern as loadMobileNumbers, for home numbers. The section is hidden only when the
     * list exists and is empty.
     */
    public static void loadHomeNumbers() {
        if (Data.voipHelper.homeNumbers != null) {
            if (Data.voipHelper.homeNumbers.size() > 0) {
                homeNumbersAdapter = new NumbersAdapter(Data.currentActivity, R.layout.activity_contact_info, Data.voipHelper.homeNumbers, "Home");
                homeNumbersList.setAdapter(homeNumbersAdapter);
                Utils2.setListViewHeightBasedOnChildren(homeNumbersList);
            } else {
                homeNumbersLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same pattern as loadMobileNumbers, for office numbers. The section is hidden only when the
     * list exists and is empty.
     */
    public static void loadOfficeNumbers() {
        if (Data.voipHelper.officeNumbers != null) {
            if (Data.voipHelper.officeNumbers.size() > 0) {
                officeNumbersAdapter = new NumbersAdapter(Data.currentActivity, R.layout.activity_contact_info, Data.voipHelper.officeNumbers, "Office");
                officeNumbersList.setAdapter(officeNumbersAdapter);
                Utils2.setListViewHeightBasedOnChildren(officeNumbersList);
            } else {
                officeNumbersLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Unlike the number sections, the email section is never hidden: an empty list just shows no
     * rows. Each row shows the email in the tvEmail view of row_contact_email.
     */
    public static void loadEmails() {
        if (Data.voipHelper.emails != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(Data.currentActivity, R.layout.row_contact_email, R.id.tvEmail, Data.voipHelper.emails);
            emailsList.setAdapter(adapter);
            Utils2.setListViewHeightBasedOnChildren(emailsList);
        }
    }

    /**
     * Reads the groups that list Data.voipHelper.number as a member, opening and closing the
     * database around that single query. A non-empty result fills the list and opens the group
     * info screen on a click. An empty result makes the section INVISIBLE, so it still keeps its
     * space in the layout. A null result would throw at the size check.
     */
    public static void loadSharedGroups() {
        ChatDatabase.getInstance(Data.currentActivity).openDatabase();
        sharedGroups = ChatDatabase.getInstance(Data.currentActivity).getMemberGroups(Data.voipHelper.number);
        ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
        if (sharedGroups.size() > 0) {
            sharedGroupsAdapter = new SharedGroupsAdapter(Data.currentActivity, R.layout.activity_contact_info, sharedGroups);
            sharedGroupsList.setAdapter(sharedGroupsAdapter);
            Utils2.setListViewHeightBasedOnChildren(sharedGroupsList);
            sharedGroupsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Reads the static list at click time, so a reload between display and click
                    // changes which record a position maps to. The group screen takes its record
                    // from Data.chat, which is why it is set before the start.
                    Data.chat = sharedGroups.get(position);
                    Intent myIntent = new Intent(Data.currentActivity, GroupInfoActivity.class);
                    myIntent.putExtra("type", "muc");
                    Data.currentActivity.startActivity(myIntent);
                    Data.currentActivity.overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
                }
            });
        } else {
            sharedGroupsLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fills the whole screen from Data.voipHelper: number sections, emails, shared groups, the
     * name field, then the profile image, banner and initials. It must run after bindViews,
     * because every step writes to the static views, and with Data.currentActivity set, because
     * each load uses it as context. Everything after the load calls sits in one try, so an
     * exception part way through leaves the later steps undone and is only printed.
     */
    public static void setProfileData2() {
        Logger.logInfo("ContactInfoActivity", "setProfileData()");
        // Ensures at least one number row. With no stored numbers, the contact's own number
        // becomes a single mobile entry. When it carries no country code, the entry keeps
        // Data.defaultCountryCode as its country code and is flagged not mobile. All three
        // lists must be non-null here: this check is outside the try below.
        if (Data.voipHelper.mobileNumbers.size() == 0 && Data.voipHelper.homeNumbers.size() == 0 && Data.voipHelper.officeNumbers.size() == 0) {
            String normalizedNumber;
            boolean isMobile = true;
            List<PhoneNumber> mobileNumbers = new ArrayList<PhoneNumber>();
            normalizedNumber = Data.defaultCountryCode;
            if (PhoneNumberUtils.hasCountryCode(Data.voipHelper.number)) {
                normalizedNumber = PhoneNumberUtils.getCountryCode(Data.voipHelper.number);
            } else {
                isMobile = false;
            }
            PhoneNumber phoneNumber = new PhoneNumber(Data.voipHelper.number, normalizedNumber, isMobile);
            mobileNumbers.add(phoneNumber);
            Data.voipHelper.mobileNumbers = mobileNumbers;
        }
        // These load calls are outside the try, so an exception from any of them reaches onCreate.
        loadMobileNumbers();
        loadHomeNumbers();
        loadOfficeNumbers();
        loadEmails();
        loadSharedGroups();
        try {
            // Name choice: a non-empty contactName extra wins. Otherwise a stored name containing
            // a comma is shown as the fixed group-call label, and any other stored name is shown
            // as it is.
            if (!contactName.equals("")) {
                nameEdit.setText(contactName);
            } else if (Data.voipHelper.name.contains(",")) {
                nameEdit.setText("Acme group call");
            } else {
                nameEdit.setText(Data.voipHelper.name);
            }
            String phone = Data.voipHelper.number;
            // Photo source order: the saved per-phone file first, then imagePath as a file path or
            // URI, then a color image chosen from name. tempNameView is emptied whenever a
            // real photo is used, so initials only show over generated images.
            File file = new File("/storage/emulated/0/.AcmeData/" + phone + ".jpeg");
            // The circle crop and the blurred banner are both requested from the same per-phone
            // file. If the profile request fails, both views are switched to the default drawables
            // and the initials are cleared.
            if (file.exists()) {
                Picasso.with(Data.currentActivity)
                        .load(Uri.fromFile(file))
                        .placeholder(R.drawable.default_profile_ws)
                        .resize(200, 200)
                        .centerCrop()
                        .transform(new CircleTransform())
                        .into(profileImage, new Callback() {
                            // Nothing to do on success, since Picasso has already put the image
                            // into profileImage.
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError() {
                                // The fallback loads the default avatar and the default banner.
                                // This overwrites whatever the separate banner request below has
                                // shown.
                                Logger.logWarning("ContactInfoActivity", "onError()");
                                Picasso.with(Data.currentActivity)
                                        .load(R.drawable.default_profile_ws)
                                        .resize(200, 200)
                                        .centerCrop()
                                        .transform(new CircleTransform())
                                        .into(profileImage);
                                Picasso.with(Data.currentActivity)
                                        .load(R.drawable.group_call_bg)
                                        .resize(700, 300)
                                        .centerCrop()
                                        .transform(new StackBlurTransformation(65))
                                        .into(backgroundImage);
                                tempNameView.setText("");
                            }
                        });
                // Issued right after the profile request without waiting for it, so both images
                // load at the same time. Real photos use blur radius 56, while the default banner
                // uses 65.
                Picasso.with(Data.currentActivity)
                        .load(Uri.fromFile(file))
                        .placeholder(R.drawable.group_call_bg)
                        .resize(700, 300)
                        .centerCrop()
                        .transform(new StackBlurTransformation(56))
                        .into(backgroundImage);
                tempNameView.setText("");
            } else if (Data.voipHelper.imagePath != null) {
                Logger.logInfo("ContactInfoActivity", "contactUri: " + Data.voipHelper.imagePath);
                File contactFile = new File(Data.voipHelper.imagePath);
                // Whether a file exists at imagePath decides how the string is read: as a file
                // path here, or as a URI in the else branch below.
                if (contactFile.exists()) {
                    // An imagePath containing "cgen" is treated as a generated image. A saved
                    // per-phone photo still takes precedence over it.
                    if (Data.voipHelper.imagePath.contains("cgen")) {
                        String userPic = "/storage/emulated/0/.AcmeData/" + phone + ".jpeg";
                        File file2 = new File(userPic);
                        // Loads the per-phone file with the same two requests and fallback as the
                        // first branch.
                        if (file2.exists()) {
                            Picasso.with(Data.currentActivity)
                                    .load(Uri.fromFile(file2))
                                    .resize(200, 200)
                                    .centerCrop()
                                    .transform(new CircleTransform())
                                    .into(profileImage, new Callback() {
                                        @Override
                                        public void onSuccess() {
                                        }

                                        @Override
                                        public void onError() {
                                            Logger.logWarning("ContactInfoActivity", "onError()");
                                            Picasso.with(Data.currentActivity)
                                                    .load(R.drawable.default_profile_ws)
                                                    .resize(200, 200)
                                                    .centerCrop()
                                                    .transform(new CircleTransform())
                                                    .into(profileImage);
                                            Picasso.with(Data.currentActivity)
                                                    .load(R.drawable.group_call_bg)
                                                    .resize(700, 300)
                                                    .centerCrop()
                                                    .transform(new StackBlurTransformation(65))
                                                    .into(backgroundImage);
                                            tempNameView.setText("");
                                        }
                                    });
                            Picasso.with(Data.currentActivity)
                                    .load(Uri.fromFile(file2))
                                    .resize(700, 300)
                                    .centerCrop()
                                    .transform(new StackBlurTransformation(56))
                                    .into(backgroundImage);
                            tempNameView.setText("");
                        } else {
                            // With no stored name, or a name equal to the number, the default
                            // drawables are used and no initials are shown.
                            if (Data.voipHelper.name.equals("") || Data.voipHelper.name.equals(Data.voipHelper.number)) {
                                Picasso.with(Data.currentActivity)
                                        .load(R.drawable.default_profile_ws)
                                        .resize(200, 200)
                                        .centerCrop()
                                        .transform(new CircleTransform())
                                        .into(profileImage);
                                Picasso.with(Data.currentActivity)
                                        .load(R.drawable.group_call_bg)
                                        .resize(700, 300)
                                        .centerCrop()
                                        .transform(new StackBlurTransformation(65))
                                        .into(backgroundImage);
                                tempNameView.setText("");
                            } else {
                                // Otherwise the generated image from imagePath is shown, with
                                // initials from the name on top of it.
                                Picasso.with(Data.currentActivity)
                                        .load(Uri.fromFile(contactFile))
                                        .resize(200, 200)
                                        .centerCrop()
                                        .transform(new CircleTransform())
                                        .into(profileImage);
                                Picasso.with(Data.currentActivity)
                                        .load(Uri.fromFile(contactFile))
                                        .resize(700, 300)
                                        .centerCrop()
                                        .transform(new StackBlurTransformation(56))
                                        .into(backgroundImage);
                                // Two-letter initials shown over the generated image
                                String nameInitials = "";
                                // Initials example: "Ann Lee" gives "AL". "Bob" gives "Bo", which
                                // is upper-cased to "BO". A one-letter name, or a name with a
                                // leading space (whose first part is empty), throws inside
                                // substring. The catch then leaves the initials empty.
                                try {
                                    String[] parts = Data.voipHelper.name.split(" ");
                                    if (parts.length >= 2) {
                                        nameInitials = parts[0].substring(0, 1) + parts[1].substring(0, 1);
                                    } else {
                                        nameInitials = Data.voipHelper.name.substring(0, 2);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                tempNameView.setText(nameInitials.toUpperCase());
                            }
                        }
                    } else {
                        // A real photo file at imagePath gets the same two requests and fallback
                        // as the per-phone file.
                        Picasso.with(Data.currentActivity)
                                .load(Uri.fromFile(contactFile))
                                .resize(200, 200)
                                .centerCrop()
                                .transform(new CircleTransform())
                                .into(profileImage, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                    }

                                    @Override
                                    public void onError() {
                                        Logger.logWarning("ContactInfoActivity", "onError()");
                                        Picasso.with(Data.currentActivity)
                                                .load(R.drawable.default_profile_ws)
                                                .resize(200, 200)
                                                .centerCrop()
                                                .transform(new CircleTransform())
                                                .into(profileImage);
                                        Picasso.with(Data.currentActivity)
                                                .load(R.drawable.group_call_bg)
                                                .resize(700, 300)
                                                .centerCrop()
                                                .transform(new StackBlurTransformation(65))
                                                .into(backgroundImage);
                                        tempNameView.setText("");
                                    }
                                });
                        Picasso.with(Data.currentActivity)
                                .load(Uri.fromFile(contactFile))
                                .resize(700, 300)
                                .centerCrop()
                                .transform(new StackBlurTransformation(56))
                                .into(backgroundImage);
                        tempNameView.setText("");
                    }
                } else {
                    // imagePath names no existing file, so it is read as a URI string instead.
                    Picasso.with(Data.currentActivity)
                            .load(Uri.parse(Data.voipHelper.imagePath))
                            .resize(200, 200)
                            .centerCrop()
                            .transform(new CircleTransform())
                            .into(profileImage, new Callback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onError() {
                                    Logger.logWarning("ContactInfoActivity", "onError()");
                                    Picasso.with(Data.currentActivity)
                                            .load(R.drawable.default_profile_ws)
                                            .resize(200, 200)
                                            .centerCrop()
                                            .transform(new CircleTransform())
                                            .into(profileImage);
                                    Picasso.with(Data.currentActivity)
                                            .load(R.drawable.group_call_bg)
                                            .resize(700, 300)
                                            .centerCrop()
                                            .transform(new StackBlurTransformation(65))
                                            .into(backgroundImage);
                                    tempNameView.setText("");
                                }
                            });
                    // A banner from a URI uses blur radius 65, while banners from files use 56.
                    Picasso.with(Data.currentActivity)
                            .load(Uri.parse(Data.voipHelper.imagePath))
                            .resize(700, 300)
                            .centerCrop()
                            .transform(new StackBlurTransformation(65))
                            .into(backgroundImage);
                    tempNameView.setText("");
                }
            } else {
                // Color is picked by an index derived from name, so the same name always gets
                // the same color.
                String localUri = Utils2.createColorImagePath(Utils2.colors.get(Utils2.getColorIndex(Data.voipHelper.name)));
                File contactFile = new File(localUri);
                Picasso.with(Data.currentActivity)
                        .load(Uri.fromFile(contactFile))
                        .resize(200, 200)
                        .centerCrop()
                        .transform(new CircleTransform())
                        .into(profileImage);
                Picasso.with(Data.currentActivity)
                        .load(Uri.fromFile(contactFile))
                        .resize(700, 300)
                        .centerCrop()
                        .transform(new StackBlurTransformation(56))
                        .into(backgroundImage);
                // Same initials rule as the generated-image branch: two or more words give the
                // first letter of each of the first two, otherwise the first two characters are
                // used.
                String nameInitials = "";
                try {
                    String[] parts = Data.voipHelper.name.split(" ");
                    if (parts.length >= 2) {
                        nameInitials = parts[0].substring(0, 1) + parts[1].substring(0, 1);
                    } else {
                        nameInitials = Data.voipHelper.name.substring(0, 2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                tempNameView.setText(nameInitials.toUpperCase());
            }
            // Fetch the current profile picture from the server and store it locally
            String contactUri = "";
            // contactUri stays empty unless the download returns a bitmap. That value decides
            // whether the block after this try reloads the images once more.
            try {
                if (NetworkUtils.isNetworkAvailable()) {
                    String token = Data.connectionManager.getPassword();
                    // Request fields: the user's own phone, the connection password as token,
                    // action userImage, the contact's number as fileId, preview=true and an empty
                    // from.
                    String url = AppConfig.apiBaseUrl + "FileDownload?" +
                            "user=" + Data.connectionManager.getPhone() +
                            "&token=" + token +
                            "&action=userImage" +
                            "&fileId=" + phone +
                            "&preview=true" +
                            "&from=";
                    // The token is replaced by asterisks before logging, so the password does not
                    // appear in this log line.
                    Logger.logInfo("ContactInfoActivity", "url: " + url.replace("&token=" + token, "&token=***"));
                    Bitmap bitmap = Utils2.getSmallBitmapFromUrl(url, 300);
                    if (bitmap != null) {
                        // Saves the bitmap under the contact's phone and stores the returned path
                        // as contact_uri for that phone in the local database.
                        contactUri = Utils2.saveAndHideBitmap(bitmap, phone);
                        Logger.logInfo("ContactInfoActivity", "uri: " + contactUri);
                        ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                        ContentValues values = new ContentValues();
                        values.put("contact_uri", contactUri);
                        ChatDatabase.getInstance(Data.currentActivity).updateContact(phone, values);
                        ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
                        Logger.logInfo("ContactInfoActivity", "FILE_DOWNLOAD Success" + " " + contactUri);
                    }
                    // Runs whenever the network is available, even when no bitmap came back.
                    if (prevScreen.equals("ChatActivity")) {
                        ChatActivity.updateChatImage2();
                    }
                    // Drops Picasso's cached image for the per-phone file, so a file that changed
                    // since the first load is decoded again rather than served from cache.
                    file = new File("/storage/emulated/0/.AcmeData/" + phone + ".jpeg");
                    try {
                        Picasso.with(Data.currentActivity).invalidate(file);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (file.exists()) {
                        Picasso.with(Data.currentActivity)
                                .load(Uri.fromFile(file))
                                .resize(200, 200)
                                .centerCrop()
                                .transform(new CircleTransform())
                                .into(profileImage);
                        Picasso.with(Data.currentActivity)
                                .load(Uri.fromFile(file))
                                .resize(700, 300)
                                .centerCrop()
                                .transform(new StackBlurTransformation(56))
                                .into(backgroundImage);
                        tempNameView.setText("");
                    }
                    try {
                        // Refreshes the chats list. A failure there is printed and does not stop
                        // the rest.
                        ChatsFragment.updateChats2();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                // Any failure in the download step is logged, and the images picked by the
                // branches above stay on screen.
                e.printStackTrace();
                Logger.logInfo("ContactInfoActivity", "FILE_DOWNLOAD Failed");
            }
            // A path saved from the download is loaded last, so it overrides every image chosen
            // above, with the default drawables as placeholders.
            if (contactUri != null && !contactUri.equals("")) {
                File contactFile = new File(contactUri);
                if (contactFile.exists()) {
                    try {
                        Picasso.with(Data.currentActivity)
                                .load(Uri.fromFile(contactFile))
                                .placeholder(R.drawable.default_profile_ws)
                                .resize(200, 200)
                                .centerCrop()
                                .transform(new CircleTransform())
                                .into(profileImage);
                        Picasso.with(Data.currentActivity)
                                .load(Uri.fromFile(contactFile))
                                .placeholder(R.drawable.group_call_bg)
                                .resize(700, 300)
                                .centerCrop()
                                .transform(new StackBlurTransformation(56))
                                .into(backgroundImage);
                        tempNameView.setText("");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the screen with the same fade animations used when opening group info.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    /**
     * Order matters. The extras are reset before being read because the fields are static and
     * would otherwise keep values from an earlier launch. bindViews must fill the views before
     * setProfileData2 writes to them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logInfo("ContactInfoActivity", "onCreate()");
        setContentView(R.layout.activity_contact_info);
        Data.connectionState = "ContactInfoActivity";
        activity = this;
        // The load methods, Picasso calls and database calls all use Data.currentActivity as
        // context, so it must point here before setProfileData2 runs.
        Data.currentActivity = ContactInfoActivity.this;
        bindViews();
        prevScreen = "";
        contactName = "";
        contactNumber = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("prevScreen")) {
                prevScreen = extras.getString("prevScreen");
            }
            if (extras.containsKey("contactName")) {
                contactName = extras.getString("contactName");
            }
            if (extras.containsKey("contactNumber")) {
                contactNumber = extras.getString("contactNumber");
            }
        }
        currentContact = Data.voipHelper;
        if (currentContact != null) {
            setProfileData2();
            // A second fallback for a contact with no numbers. Unlike the one in setProfileData2,
            // it always marks the entry as mobile and takes the country code from the number
            // itself.
            if (currentContact.mobileNumbers.size() == 0 && currentContact.homeNumbers.size() == 0 && currentContact.officeNumbers.size() == 0) {
                currentContact.mobileNumbers.add(new PhoneNumber(currentContact.number, PhoneNumberUtils.getCountryCode(currentContact.number), true));
            }
            Logger.logInfo("ContactInfoActivity", currentContact.getMobileNumbers2());
            nameEdit.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Bold.ttf"));
            // The save text and the edit icon both flip edit mode. The direction depends on the
            // current state, not on which view was tapped.
            saveView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleEditMode();
                }
            });
            editIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleEditMode();
                }
            });
            profileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The viewer opens only when there is a real photo: a saved per-phone file, or
                    // an imagePath image that isn't a generated one.
                    if (new File("/storage/emulated/0/.AcmeData/" + Data.voipHelper.number + ".jpeg").exists() || (Data.voipHelper.imagePath != null && !Data.voipHelper.imagePath.contains("cgen"))) {
                        ContactImageDialog dialog = new ContactImageDialog(ContactInfoActivity.this, R.layout.dialog_contact_image);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        dialog.show();
                    }
                }
            });
        } else {
            // With no contact the activity finishes, but onCreate goes on and still wires the back
            // button below.
            finish();
        }
        topBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactInfoActivity.this.onBackPressed();
            }
        });
    }

    /**
     * Data.isBackground acts as the edit-mode flag here: false means view mode. Entering edit mode
     * enables the name field, shows the save text and starts an empty numberChanges. Leaving it
     * does several things in turn: applies numberChanges and deletedNumbers, stores the numbers in
     * the database, creates a system contact if none exists for the number, shows a toast,
     * refreshes the adapters and saves a changed name. onDestroy resets the flag, so each new
     * screen starts in view mode.
     */
    private void toggleEditMode() {
        if (!Data.isBackground) {
            Data.isBackground = true;
            editIcon.setImageResource(R.drawable.custom_done);
            tempNameView.setVisibility(View.INVISIBLE);
            saveView.setVisibility(View.VISIBLE);
            nameEdit.setEnabled(true);
            numberChanges = new HashMap<String, String>();
        } else {
            Data.isBackground = false;
            editIcon.setImageResource(R.drawable.edit_icon);
            // The initials come back only when Data.contactImageUri is null.
            if (Data.contactImageUri == null) {
                tempNameView.setVisibility(View.VISIBLE);
            }
            saveView.setVisibility(View.GONE);
            nameEdit.setEnabled(false);
            // For each old number, only the first matching entry in each of the three lists is
            // renamed. A number present in two lists changes in both. Example: {"0501": "0502"}
            // turns a mobile entry 0501 into 0502 and sends the same change to the system contact.
            for (String oldNumber : numberChanges.keySet()) {
                for (int i = 0; i < Data.voipHelper.mobileNumbers.size(); i++) {
                    if (Data.voipHelper.mobileNumbers.get(i).number.equals(oldNumber)) {
                        Data.voipHelper.mobileNumbers.get(i).number = numberChanges.get(oldNumber);
                        break;
                    }
                }
                for (int i = 0; i < Data.voipHelper.homeNumbers.size(); i++) {
                    if (Data.voipHelper.homeNumbers.get(i).number.equals(oldNumber)) {
                        Data.voipHelper.homeNumbers.get(i).number = numberChanges.get(oldNumber);
                        break;
                    }
                }
                for (int i = 0; i < Data.voipHelper.officeNumbers.size(); i++) {
                    if (Data.voipHelper.officeNumbers.get(i).number.equals(oldNumber)) {
                        Data.voipHelper.officeNumbers.get(i).number = numberChanges.get(oldNumber);
                        break;
                    }
                }
                // A failed system update is printed, and the loop moves on to the next change.
                try {
                    Logger.logInfo("changes", "oldNumber: " + oldNumber + " newNumber: " + numberChanges.get(oldNumber));
                    Utils2.updateContactPhone(Data.voipHelper.contactId, oldNumber, numberChanges.get(oldNumber));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Points the matching Data.contacts entry, found by contactId, at the edited lists,
            // stopping at the first match.
            for (int i = 0; i < Data.contacts.size(); i++) {
                if (Data.contacts.get(i).contactId == Data.voipHelper.contactId) {
                    Data.contacts.get(i).mobileNumbers = Data.voipHelper.mobileNumbers;
                    Data.contacts.get(i).homeNumbers = Data.voipHelper.homeNumbers;
                    Data.contacts.get(i).officeNumbers = Data.voipHelper.officeNumbers;
                    break;
                }
            }
            // Each deleted number becomes "0" followed by the result of removePrefixNoPlus2 before
            // it is removed from the system contact. A failure skips only that number.
            for (int i = 0; i < deletedNumbers.size(); i++) {
                try {
                    Utils2.deleteContactNumber(Data.voipHelper.contactId, "0" + PhoneNumberUtils.removePrefixNoPlus2(deletedNumbers.get(i)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Reset so the same numbers aren't deleted again on the next save.
            deletedNumbers = new ArrayList<String>();
            // The database write runs on a new thread and reads Data.voipHelper when it runs, not
            // when the thread was started.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                    ChatDatabase.getInstance(Data.currentActivity).updateContactNumbers(Data.voipHelper.number, Data.voipHelper.getMobileNumbers2(), Data.voipHelper.getHomeNumbers2(), Data.voipHelper.getOfficeNumbers2());
                    ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
                }
            }).start();
            // A number with no system contact gets a new raw contact with the edited name. The
            // contact is also added to Data.contacts and to the local database. Otherwise only the
            // changes above apply.
            if (!Utils2.contactExists2(ContactInfoActivity.this, Data.voipHelper.number)) {
                // number is stored without the leading plus, so one is added for the system
                // contact.
                Utils2.createRawContact(nameEdit.getText().toString(), "+" + Data.voipHelper.number, "", this);
                final String newName = nameEdit.getText().toString();
                Data.contacts.add(Data.voipHelper);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                        ContentValues cValues2 = new ContentValues();
                        // contact_id is the low 32 bits of the current time in milliseconds, so it
                        // can be negative.
                        cValues2.put("contact_id", (int) System.currentTimeMillis());
                        cValues2.put("contact_name", newName);
                        cValues2.put("contact_status", "visible");
                        cValues2.put("contact_numbers", Data.voipHelper.getNumbers2());
                        cValues2.put("contact_emails", "");
                        cValues2.put("contact_mobile_numbers", Data.voipHelper.getMobileNumbers2());
                        cValues2.put("contact_home_numbers", Data.voipHelper.getHomeNumbers2());
                        cValues2.put("contact_office_numbers", Data.voipHelper.getOfficeNumbers2());
                        cValues2.put("contact_phone", Data.voipHelper.number);
                        ChatDatabase.getInstance(Data.currentActivity).addContact(cValues2);
                        ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
                    }
                }).start();
                CustomToast.showToast(ContactInfoActivity.this, 0, getResources().getString(R.string.toast_new_contact_saved));
            } else {
                CustomToast.showToast(ContactInfoActivity.this, 0, getResources().getString(R.string.toast_contact_changes));
            }
        }
        // Runs in both directions, so the rows redraw for the new mode and the edited numbers. A
        // null adapter means that section was never loaded.
        try {
            if (mobileNumbersAdapter != null) {
                mobileNumbersAdapter.notifyDataSetChanged();
            }
            if (homeNumbersAdapter != null) {
                homeNumbersAdapter.notifyDataSetChanged();
            }
            if (officeNumbersAdapter != null) {
                officeNumbersAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Also checked when entering edit mode. There the text normally still equals name, so
        // nothing is written.
        if (!nameEdit.getText().toString().equals(Data.voipHelper.name) && !(Data.voipHelper.name.contains(",") && nameEdit.getText().toString().equals("Acme group call"))) {
            // The new name is kept in memory first and then written to the system contact. The
            // group-call label shown for a comma-containing name is never written back.
            try {
                Data.voipHelper.name = nameEdit.getText().toString();
                Utils2.updateContactName(Data.voipHelper.contactId, nameEdit.getText().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores each view from activity_contact_info in the static fields. It must run after
     * setContentView, or each lookup returns null.
     */
    private void bindViews() {
        profileImage = (ImageView) findViewById(R.id.ivProfile);
        editIcon = (ImageView) findViewById(R.id.ivEdit);
        nameEdit = (EditText) findViewById(R.id.etName);
        tempNameView = (TextView) findViewById(R.id.tvTempName);
        backgroundImage = (ImageView) findViewById(R.id.ivBackground);
        mobileNumbersList = (ListView) findViewById(R.id.lvMobileNumbers);
        homeNumbersList = (ListView) findViewById(R.id.lvHomeNumbers);
        officeNumbersList = (ListView) findViewById(R.id.lvOfficeNumbers);
        sharedGroupsList = (ListView) findViewById(R.id.lvSharedGroups);
        emailsList = (ListView) findViewById(R.id.lvEmails);
        sharedGroupsLayout = (RelativeLayout) findViewById(R.id.rlSharedGroups);
        mobileNumbersLayout = (RelativeLayout) findViewById(R.id.rlMobileNumbers);
        homeNumbersLayout = (RelativeLayout) findViewById(R.id.rlHomeNumbers);
        officeNumbersLayout = (RelativeLayout) findViewById(R.id.rlOfficeNumbers);
        camIcon = (ImageView) findViewById(R.id.ivCam);
        saveView = (TextView) findViewById(R.id.tvSave);
        topBackButton = (ImageView) findViewById(R.id.ivTopBack);
    }

    /**
     * Clears the edit-mode flag so it doesn't carry over to the next screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Data.isBackground = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        MainActivity.appVisible = false;
    }

    /**
     * Marks the app visible and, during an active call, adds the floating call view again. An
     * error while adding it, such as the view being already attached, is printed and ignored.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MainActivity.appVisible = true;
        try {
            if (Data.activeCall) {
                CallOverlayViewService.windowManager.addView(CallOverlayViewService.floatingView, CallOverlayViewService.layoutParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
