/*
 * Runs the second step of creating a group chat: the user enters a name and may pick an image,
 * then one tap stores the group and its members in the local chat database, reports analytics,
 * asks the server to create and name the group, and sends invitations. The member list comes from
 * the static CreateGroupActivity.selectedContacts, and the chosen image travels between the
 * camera, the crop and album screens and this class through the static Data.newGroupImageUri. The
 * work runs on a background thread, and the image upload blocks that thread. When an image was
 * chosen, invitations are sent only after the upload attempt ends, whatever its outcome; otherwise
 * they are sent at once. The canSubmit flag turns extra taps into no-ops until the activity
 * resumes again.
 */
package com.quatelin.group;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quatelin.R;
import com.quatelin.main.MainActivity;
import com.quatelin.main.chats.ChatsFragment;
import com.quatelin.main.chats.GroupsFragment;
import com.quatelin.preview.CropActivity;

import app.ui.observer.UiChangesObserver;

import data.AppConfig;
import data.ChatDatabase;
import data.ChatRecord;
import data.Data;
import data.GroupMember;

import dialogs.ChooseInputDialog;
import dialogs.CustomToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import dortevik.activities.AlbumSelectActivity;

import org.apache.http.Header;

import services.CallOverlayViewService;

import utils.AnalyticsApi;
import utils.Logger;
import utils.NetworkUtils;
import utils.Utils2;

/**
 * Listens to its own fade animations so the loader overlay becomes visible only once the fade-in
 * has finished.
 */
public class CreateGroupSecondLevelActivity extends Activity implements Animation.AnimationListener{

    private EditText groupNameEditText;
    /**
     * Static, so after each onCreate these point at the views of the most recently created
     * instance.
     */
    public static ImageView groupImage, cameraButton, backButton;
    private ImageView nextButton;
    public static TextView createGroupText;

    private RelativeLayout loaderLayout;

    /**
     * Both animations have this activity as their listener, and onAnimationEnd tells them apart by
     * reference.
     */
    public static Animation fadeInAnimation, fadeOutAnimation;

    /**
     * Set to false when a submission starts and back to true in onResume, so a second tap during
     * creation starts no second thread.
     */
    private boolean canSubmit = true;

    /**
     * Assigned in onCreate to the newest instance.
     */
    public static Activity activity;
    /**
     * Must run after setContentView, or every findViewById returns null; the animations are loaded
     * from the application context and both get this activity as their listener.
     */
    private void initViews()
    {
        nextButton = findViewById(R.id.ivNext);
        groupNameEditText = findViewById(R.id.etGroupName);
        groupImage = findViewById(R.id.ivGroupImage);
        cameraButton = findViewById(R.id.ivCam);
        createGroupText = findViewById(R.id.tvCreateGroupText);
        loaderLayout = findViewById(R.id.rlLoader);
        backButton = findViewById(R.id.ivTopBack);

        fadeOutAnimation = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fast_fade_out);
        fadeInAnimation = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fast_fade_in);

        fadeOutAnimation.setAnimationListener(this);
        fadeInAnimation.setAnimationListener(this);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {

        // Only the fade-in ending shows the loader; the end of the fade-out changes nothing here.
        if(animation == fadeInAnimation)
        {
            loaderLayout.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Runs on the caller's thread, because SyncHttpClient blocks until the request ends;
     * createGroup2 calls it from its worker thread. Every exit path (success, HTTP failure,
     * missing file or any exception) sends a group invite to each selected contact, so invitations
     * never depend on the upload succeeding.
     */
    private void uploadGroupImage(final Uri uri, final String uuid, final String groupName)
    {
        Logger.logInfo("CreateGroupSecondLevelActivity", "UPLOAD GROUP IMAGE REQUEST");
        Logger.logInfo("CreateGroupSecondLevelActivity", "uploadGroupImage uri: " + uri);

        try {
            // Turns the content URI into a file path; if that throws, the outer catch still sends
            // the invitations.
            File file = new File(utils.Utils2.getPathFromUri(uri));

            if (file.exists()) {
                Bitmap bitmap = null;
                FileInputStream in = null;
                // The input stream is closed in the finally block, even when decoding fails.
                try {
                    in = new FileInputStream(new File(file.getPath()));
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    if (in != null) {
                        try { in.close(); } catch (Exception ignored) { }
                    }
                }

                try {
                    // Overwrites the picked file in place with a JPEG at quality 80; if decoding
                    // gave null, the file is uploaded unchanged.
                    if (bitmap != null) {
                        FileOutputStream out = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                        // The bitmap is recycled right after compressing, since it is not used
                        // again.
                        bitmap.recycle();
                        out.close();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                RequestParams params = new RequestParams();
                // Credentials come from the connection manager; if attaching the file throws
                // FileNotFoundException, the error is dropped and the request goes out without the
                // file part.
                try {
                    params.put("user", Data.connectionManager.getPhone());
                    params.put("token", Data.connectionManager.getPassword());
                    // The server-side file name is the group uuid plus ".jpeg", which ties the
                    // image to the group.
                    params.put("filename", uuid + ".jpeg");
                    params.put("action", "groupImage");
                    params.put("file", file.getAbsoluteFile());
                } catch (FileNotFoundException e)
                {

                }

                SyncHttpClient client = new SyncHttpClient();
                // Timeout in milliseconds: 240000 ms is four minutes.
                client.setTimeout(240000); //timeout



                Logger.logInfo("CreateGroupSecondLevelActivity", "UPLOAD GROUP IMAGE PARAMS: filename=" + uuid + ".jpeg");
                // Posts the multipart form to the FileUpload endpoint under AppConfig.apiBaseUrl;
                // with the sync client the handler runs before post returns.
                client.post(AppConfig.apiBaseUrl + "FileUpload", params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] response) {
                        Logger.logInfo("CreateGroupSecondLevelActivity", "UPLOAD GROUP IMAGE SUCCESS");

                        for (int i2 = 0; i2 < CreateGroupActivity.selectedContacts.size(); i2++) {
                            String groupInviteNumber = CreateGroupActivity.selectedContacts.get(i2).number;
                            Data.connectionConfig.groupInvite2(uuid, groupInviteNumber, true, groupName);
                        }
                    }


                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable throwable) {
                        Logger.logInfo("CreateGroupSecondLevelActivity", "UPLOAD GROUP IMAGE FAILED");

                        // Failure sends the same invitations as success.
                        for (int i2 = 0; i2 < CreateGroupActivity.selectedContacts.size(); i2++) {
                            String groupInviteNumber = CreateGroupActivity.selectedContacts.get(i2).number;
                            Data.connectionConfig.groupInvite2(uuid, groupInviteNumber, true, groupName);
                        }
                    }
                });
            } else
            {
                Logger.logWarning("CreateGroupSecondLevelActivity", "group image file not found");

                // No file at the resolved path: the upload is skipped and invitations go out
                // directly.
                for (int i2 = 0; i2 < CreateGroupActivity.selectedContacts.size(); i2++) {
                    String groupInviteNumber = CreateGroupActivity.selectedContacts.get(i2).number;
                    Data.connectionConfig.groupInvite2(uuid, groupInviteNumber, true, groupName);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();

            for(int i =0;i<CreateGroupActivity.selectedContacts.size();i++)
            {
                String groupInviteNumber = CreateGroupActivity.selectedContacts.get(i).number;
                Data.connectionConfig.groupInvite2(uuid, groupInviteNumber, true, groupName);
            }
        }
    }


    /**
     * Offers camera, gallery or cancel; the listeners are attached to ChooseInputDialog's static
     * text views after show().
     */
    private void showImageSourceDialog()
    {
        final ChooseInputDialog dialog = new ChooseInputDialog(this, R.layout.dialog_choose_input);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        ChooseInputDialog.cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        ChooseInputDialog.takePhotoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                // Inserts a MediaStore entry titled with the current milliseconds and keeps its
                // URI, so the camera writes into it; if the capture is cancelled, onActivityResult
                // deletes that entry.
                String fileName = System.currentTimeMillis() + "_camera.png";
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, fileName);
                Data.newGroupImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Data.newGroupImageUri);
                try
                {
                    intent.putExtra("return-data", true);
                    // Request code 1 is the one onActivityResult handles as a camera result.
                    startActivityForResult(intent, 1);
                }
                catch(ActivityNotFoundException anf)
                {
                    anf.printStackTrace();
                }

            }
        });

        ChooseInputDialog.chooseGalleryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                // The gallery path goes through AlbumSelectActivity, tagged "CreateGroup" with a
                // limit of one image; it is not started for a result, so onActivityResult takes no
                // part.
                Intent intent = new Intent(Data.currentActivity, AlbumSelectActivity.class);
                intent.putExtra("activity", "CreateGroup");
                intent.putExtra("limit", 1);
                startActivity(intent);

                overridePendingTransition(R.anim.activity_fade_in,R.anim.activity_fade_out);
            }
        });
    }

    /**
     * Every finish, including the one at the end of createGroup2, plays the slide transition.
     */
    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_slide_up);

    }


    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult (requestCode, resultCode, data);
        Logger.logInfo("CreateGroupSecondLevelActivity", "onActivityResult");

        Logger.logInfo("CreateGroupSecondLevelActivity", "requestCode: " + requestCode + "   resultCode: " + resultCode);

        // On success, only request code 1 (camera) is handled.
        if(resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                case 1: //take a photo

                    if(data != null)
                    {
                        Logger.logWarning("CreateGroupSecondLevelActivity", "Intent value:" + data.toString());
                        // A URI returned in the result Intent replaces the pre-inserted MediaStore
                        // URI.
                        if(data.getData() != null)
                        {
                            Data.newGroupImageUri = data.getData();
                        }
                    }

                    // With an image to use, the hint text changes and the crop screen opens,
                    // tagged "CreateGroup".
                    if(Data.newGroupImageUri != null)
                    {
                        createGroupText.setText(getResources().getString(R.string.good_to_go));

                        Intent intent = new Intent(Data.currentActivity, CropActivity.class);
                        intent.putExtra("activity", "CreateGroup");
                        Data.currentActivity.startActivity(intent);
                        overridePendingTransition(R.anim.activity_fade_in,R.anim.activity_fade_out);
                    }

                    break;
            }
        }
        else if(requestCode == 1 && Data.newGroupImageUri != null)
        {
            try
            {
                getContentResolver().delete(Data.newGroupImageUri, null, null);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            Data.newGroupImageUri = null;
        }

    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        // Besides closing this screen, plays the fade-out on the previous screen's static
        // background view.
        CreateGroupActivity.blackBackground.startAnimation(CreateGroupActivity.fadeOutAnimation);
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Paired with onResume to keep MainActivity.appVisible in step with this screen being in
        // the foreground.
        MainActivity.appVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        MainActivity.appVisible = true;

        // Re-enables submission whenever the screen comes back to the front.
        canSubmit = true;

        try
        {
            // While Data.activeCall, the call overlay view is re-attached. Any failure while
            // adding it is only printed.
            if(Data.activeCall)
            {
                // Re-attaches the call overlay only while a call is active; a failure here is
                // printed and ignored.
                CallOverlayViewService.windowManager.addView(CallOverlayViewService.floatingView, CallOverlayViewService.layoutParams);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }



    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group_second_level);

        // Records this screen as the current connection state and current activity for other code
        // that reads Data.
        Data.connectionState = "CreateGroupSecondLevelActivity";

        activity = this;
        Data.currentActivity = this;

        initViews();

        createGroupText.setText(Html.fromHtml(getResources().getString(R.string.create_group_text)));

        // The name field uses the bundled OpenSans Regular font from assets.
        groupNameEditText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf"));

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With no network, only a toast is shown and canSubmit stays true, so the user can
                // try again.
                if(!NetworkUtils.isNetworkAvailable())
                {
                    CustomToast.showToast(CreateGroupSecondLevelActivity.this, 1, getResources().getString(R.string.toast_no_connection));
                }
                else if(canSubmit)
                {
                    // The loader appears when this fade-in ends; canSubmit is cleared before the
                    // thread starts.
                    loaderLayout.startAnimation(fadeInAnimation);
                    canSubmit = false;
                    // createGroup2 does database writes, network calls and the blocking upload, so
                    // it runs off the main thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            createGroup2();
                        }
                    }).start();

                }

            }
        });

        groupImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showImageSourceDialog();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

    }

    /**
     * Order matters: local database rows first, then the chat list refresh, then the server create
     * and rename calls, then invitations (directly or after the upload), and last the cleanup of
     * shared flags and finish().
     */
    private void createGroup2()
    {
        Logger.logInfo("CreateGroupSecondLevelActivity", "createGroup()");

        Tracker mFirebaseAnalytics = Data.getInstance().getTracker();

        HitBuilders.EventBuilder cd = new HitBuilders.EventBuilder()
                .setCategory("Android")
                .setAction("Create group");
        cd.setLabel(Data.connectionManager.getPhone());

        mFirebaseAnalytics.send(cd.build());

        String name;

        // An empty name falls back to "Group"; whitespace counts as a name.
        if (!groupNameEditText.getText().toString().equals(""))
        {
            name = groupNameEditText.getText().toString();
        }
        else
        {
            name = "Group";
        }

        // Seconds since epoch as a string, e.g. 5999 ms gives "5"; stored as both time fields of
        // the chat record.
        long timestamp = System.currentTimeMillis() / 1000;
        String time = "" + timestamp;

        String uuid = Utils2.generateUuid(); //unique id for group

        //creating the group in database
        ChatDatabase.getInstance(this).openDatabase();

        //add all the members including owner
        Logger.logInfo("CreateGroupSecondLevelActivity", "createGroup() add members");

        List<GroupMember> members = new ArrayList<>();

        // Comma-terminated list starting with the owner; each selected number is appended unless
        // Data.statusTexts already has it or it is the owner, e.g. owner A with B (known) and C
        // gives "A,C,".
        String contacts = Data.connectionManager.getIdentity() + ","; //the owner is at the beginning of the contacts list


        for(int i = 0; i< CreateGroupActivity.selectedContacts.size(); i++)
        {
            String phoneNumber = CreateGroupActivity.selectedContacts.get(i).number;

            Logger.logInfo("CreateGroupSecondLevelActivity", "createGroup() member(" + i + ") number: " + phoneNumber + " name: " + CreateGroupActivity.selectedContacts.get(i).name + " uri: " + CreateGroupActivity.selectedContacts.get(i).imagePath);

            String memberName = CreateGroupActivity.selectedContacts.get(i).name;
            String memberUri = CreateGroupActivity.selectedContacts.get(i).imagePath;

            GroupMember member = new GroupMember(uuid, phoneNumber, "none", "true", "false", "true", "memberColor", memberName, memberUri);
            members.add(member);

            // Each selected member is written to the database here; the owner is added after the
            // image step.
            ChatDatabase.getInstance(this).addMember(member);

            if(!Data.statusTexts.containsKey(phoneNumber)
                    && !phoneNumber.equals(Data.connectionManager.getIdentity()))
            {
                contacts += phoneNumber + ","; //add number to contacts string that will be sent to the app backend server
            }

        }


        try {
            // param3 adds one to members.size() because the owner is not yet in the list, e.g. 3
            // selected contacts give 4. The name is URL-encoded but the contacts string is not;
            // failures are only printed.
            AnalyticsApi.sendAnalytics("create_group","&param1=" + uuid + "&param2=" + URLEncoder.encode(name, "utf-8") + "&param3=" + (members.size() + 1) + "&param4=" + contacts + "&param5=1.5.0.0");
            // param1 = group id
            // param2 = group name
            // param3 = group members number
            // param4 = group members
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        Logger.logInfo("CreateGroupSecondLevelActivity", "createGroup() contacts: " + contacts);
        //get contact details of members
        try {
            // Passes the contacts string built above with the group uuid; an exception is logged
            // and creation continues.
            UiChangesObserver.syncContactDetails(contacts,uuid, true);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logWarning("CreateGroupSecondLevelActivity", "createGroup() UiChangesObserver.getContactDetails Exception: " + e);
        }


        //add owner to the group
        String avatarUriOwner = Data.connectionManager.getIdentityUri();

        // An empty owner avatar is replaced by a generated colour image whose colour index comes
        // from the owner's display name.
        if(avatarUriOwner.equals(""))
        {
            avatarUriOwner = Utils2.createColorImagePath(Utils2.colors.get(Utils2.getColorIndex(Data.connectionManager.getIdentityName())));
        }

        GroupMember member = new GroupMember(uuid, Data.connectionManager.getIdentity(), "none", "true", "false", "true", "memberColor", getResources().getString(R.string.me), avatarUriOwner);
        // The owner joins the list after the selected contacts, so combineImages below includes
        // the owner's picture.
        members.add(member);


        Logger.logInfo("CreateGroupSecondLevelActivity", "createGroup() set group image");

       String chatImagePath = "";

        // A chosen image is saved under the uuid; if loading or saving fails, the raw URI string
        // becomes the image path instead.
        if(Data.newGroupImageUri != null)
        {
            try
            {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Data.newGroupImageUri);
                chatImagePath = Utils2.saveAndHideBitmap(bitmap, uuid);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                chatImagePath = "" + Data.newGroupImageUri;
                Logger.logWarning("CreateGroupSecondLevelActivity", "createGroup() Exception: " + e);
                Logger.logWarning("CreateGroupSecondLevelActivity", "createGroup() uri: " + chatImagePath);
            }

        }
        else //if the owner did not set an image, combine the images of the members into the group image
        {
            try
            {
                // With no chosen image, the members' pictures are combined and saved under uuid +
                // "_gen"; on failure the path stays empty.
                Bitmap bitmap = Utils2.combineImages(members, true);
                chatImagePath = Utils2.saveAndHideBitmap(bitmap, uuid + "_gen");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Logger.logWarning("CreateGroupSecondLevelActivity", "createGroup() Exception: " + e);
            }

        }

        ChatDatabase.getInstance(this).addMember(member); //add owner to database


        ChatDatabase.getInstance(this);

        String status = "false";
        String message = getResources().getString(R.string.chat_default_subject);

        String owner = Data.connectionManager.getIdentity();

        // Type "muc" marks a group chat; the owner's identity is stored as owner and the group
        // name fills both name fields.
        ChatRecord chat = new ChatRecord(uuid,name,message,name,owner,"muc",time,time,"chatMutingTime","chatMutedTill","true",status,"false","true", chatImagePath);
        ChatDatabase.addChat(chat); //add group chat to database

        // Closed only after the chat row is added; the chat list is refreshed afterwards, so it
        // sees the new group.
        ChatDatabase.getInstance(this).closeDatabase();

        ChatsFragment.updateChats2();


        //create the group in the server
        Logger.logInfo("CreateGroupSecondLevelActivity", "createGroup() create group in xmpp server");
        Logger.logInfo("CreateGroupSecondLevelActivity", "create group - uuid: " + uuid + "   jid: " + Data.connectionManager.getPhone() );

        //send creation request to the server
        Data.connectionConfig.createGroup3(uuid, Data.connectionManager.getIdentity(), name);
        // The rename follows the create call with the same name, both for the owner's identity.
        Data.connectionConfig.changeGroupName2(uuid, Data.connectionManager.getIdentity(), name);
        //send invitations


        if(Data.newGroupImageUri != null)
        {
            Logger.logInfo("CreateGroupSecondLevelActivity", "createGroup() uploadGroupImage");
            uploadGroupImage(Data.newGroupImageUri, uuid, name); //upload group image and send invitations in the callback
        }
        else
        {
            Logger.logInfo("CreateGroupSecondLevelActivity", "createGroup() send invitations");
            for(int i = 0; i< CreateGroupActivity.selectedContacts.size(); i++)
            {


                String groupInviteNumber = CreateGroupActivity.selectedContacts.get(i).number;
                Data.connectionConfig.groupInvite2(uuid, groupInviteNumber, true, name);
            }
        }


        // Cleared so the next group starts without an image; the two flags are set for other
        // screens to read, then this screen closes.
        Data.newGroupImageUri = null;
        Data.closeCreateGroup = true;

        GroupsFragment.animateFirstGroup = true;

        finish();
    }
}
