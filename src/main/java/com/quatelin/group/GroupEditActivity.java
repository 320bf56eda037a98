/*
 * Edits the group chat held in Data.chat: its name, its image and its members. onCreate binds the
 * views, fills the name field and loads the current image from a local file, a server URL or a
 * default drawable, and onResume reloads the member list from ChatDatabase through refreshMembers.
 * Adding a member hands off to AddContactActivity or EnterNumberActivity, and picking an image
 * goes through the camera or AlbumSelectActivity, with the chosen URI kept in Data.pickedImageUri.
 * Done applies queued removals, then a rename, then an image upload; the screen finishes at once
 * when no image URI is set, otherwise only from the upload's callbacks. Data.ledEnabled turns
 * member taps on in onCreate and off on Done and in onDestroy.
 */
package com.quatelin.group;

import adapters.GroupEditMembersAdapter;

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
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.quatelin.R;
import com.quatelin.chat.ChatActivity;
import com.quatelin.main.ContactInfoActivity;
import com.quatelin.main.MainActivity;
import com.quatelin.main.chats.ChatsFragment;
import com.quatelin.preview.CropActivity;

import data.AppConfig;
import data.ChatDatabase;
import data.ChatMessage;
import data.ContactInfo;
import data.Data;
import data.GroupMember;
import data.IdentityPrefs;

import dialogs.ChooseInputDialog;
import dialogs.CustomFloatingToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import dortevik.activities.AlbumSelectActivity;

import org.apache.http.Header;

import services.CallOverlayViewService;

import utils.Logger;
import utils.Utils2;
import utils.image.ShadowCircleTransform;

/**
 * Screen for editing the group chat held in Data.chat: its name, image and members. Views
 * and the member list are static so that the static refreshMembers can reach them, which means
 * only one instance can own them at a time.
 */
public class GroupEditActivity extends AppCompatActivity implements Animation.AnimationListener {

    private static final String TAG = "GroupEditActivity";
    private Button doneButton;
    public static ListView membersList;
    private EditText groupNameField;
    public static EditText groupNameEdit=null;
    public static ImageView groupImage;
    public static RelativeLayout addMemberLayout;
    /**
     * Set in onCreate together with Data.currentActivity, so both point at the newest instance of
     * this screen.
     */
    public static Activity currentActivity;
    ImageView addContactIcon, addNumberIcon, topBackButton;
    TextView addContactText, addNumberText;
    /**
     * Filled by refreshMembers: the database rows with any stored "add_member" rows dropped, the
     * user's own entry moved to the end, and a new "add_member" placeholder appended when fewer
     * than four entries remain.
     */
    public static List<GroupMember> members;
    public static GroupEditMembersAdapter memberAdapter;
    /**
     * Set to true just before the contact or number picker opens, and reset to false in onCreate.
     */
    public static boolean returningFromContactPick=false;

    /**
     * Loaded in onCreate; only the first three get this activity as their listener, and its
     * listener callbacks do nothing.
     */
    public static Animation wobbleAnimation, fastFadeInAnimation, fastFadeOutAnimation, fastFadeInSecondAnimation, fastFadeOutSecondAnimation;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_group_edit);

        // The click handlers and refreshMembers use Data.currentActivity as their context, so it
        // must point here before any of them run.
        currentActivity = this;
        Data.currentActivity = this;

        // Must run before anything below touches the view fields, which are null until then.
        bindViews();

        returningFromContactPick=false;
        // Turns on member taps for this screen; the item click handler checks this flag.
        Data.ledEnabled=true;
        // A fresh empty list replaces any removals queued by an earlier instance of the screen.
        pendingRemovals = new ArrayList<GroupMember>();

        groupNameField.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Bold.ttf"));

        // The second fade pair comes from the same two resources as the first, but as separate
        // Animation objects with their own state.
        wobbleAnimation = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.wobble);
        fastFadeInAnimation = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fast_fade_in);
        fastFadeOutAnimation = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fast_fade_out);
        fastFadeInSecondAnimation = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fast_fade_in);
        fastFadeOutSecondAnimation = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fast_fade_out);

        wobbleAnimation.setAnimationListener(this);
        fastFadeInAnimation.setAnimationListener(this);
        fastFadeOutAnimation.setAnimationListener(this);

        // Done compares this field against Data.chat.name to decide whether a rename happened.
        groupNameField.setText(Data.chat.name);

        doneButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // From here on member taps are ignored, so no contact screen opens while the
                // changes are being sent.
                Data.ledEnabled=false;

                // Removals go out before the rename and the image upload.
                removePendingMembers();

                // A cleared field is treated as a rename to "Group": clearing "Trip" sends, stores
                // and shows "Group". The check compares against the old name, so an empty field
                // still counts as a change even when the old name was "Group".
                if (!Data.chat.name.equals(groupNameField.getText().toString())) {
                    if (groupNameField.getText().toString().equals("")) {
                        groupNameField.setText("Group");
                    }

                    // The server is told first, then GroupInfoActivity's title is set through its
                    // static view, then the new name is stored in the chat row.
                    Data.connectionConfig.changeGroupName2(Data.chat.jid, IdentityPrefs.getPhone(),groupNameField.getText().toString());
                    GroupInfoActivity.groupNameText.setText(groupNameField.getText().toString());

                    ChatDatabase.getInstance(GroupEditActivity.this).openDatabase();

                    ContentValues newChat=new ContentValues();
                    newChat.put("name", groupNameField.getText().toString());
                    ChatDatabase.getInstance(GroupEditActivity.this).updateChat(Data.chat.jid, newChat);

                    // Seconds since the epoch as a string, passed twice to the message below;
                    // 1700000000123 ms gives "1700000000".
                    String infoMsgTimestamp = ""+System.currentTimeMillis()/1000;
                    // The text is the user's identity name followed by the localized rename
                    // notice, with the leading spaces kept as written.
                    ChatMessage infoMsg = new ChatMessage(infoMsgTimestamp, Data.chat.jid, IdentityPrefs.getPhone(), IdentityPrefs.getName(), "   "+IdentityPrefs.getIdentityName()+getResources().getString(R.string.info_change_group_name), infoMsgTimestamp, "false", "1", "false", "false", 4, "", null,0);

                    ChatDatabase.getInstance(Data.currentActivity).addMessage(infoMsg);
                    ChatDatabase.getInstance(GroupEditActivity.this).closeDatabase();
                }

                Logger.logInfo(TAG, "Data.chat.chatName: "+Data.chat.name+"    tvGroupName.getText().toString(): "+groupNameField.getText().toString());

                // Data.chat.name still holds the old name at this point, because the block above
                // only wrote to the server and the database, so this test repeats the one above.
                // Only here is the in-memory name replaced and the group info change announced.
                if (!Data.chat.name.equals(groupNameField.getText().toString())) {
                    Data.chat.name=groupNameField.getText().toString();

                    // A failed announcement is only printed; the rename is already stored locally.
                    try {Data.connectionConfig.sendGroupInfoChangeMessage2(Data.chat.jid);} catch (Exception e) {e.printStackTrace();}
                }

                // Reloads ChatActivity's members after the removals above have deleted their
                // database rows.
                try {ChatActivity.getMembersFromDB();} catch (Exception e) {e.printStackTrace();}

                // Takes the image path only when an image URI was left in Data.pickedImageUri by
                // the camera, crop or gallery flow.
                if (Data.pickedImageUri!=null) {

                    Logger.logInfo(TAG, "change group image jid: "+Data.chat.jid);

                    // The upload runs asynchronously, and its success and failure callbacks both
                    // finish this screen, so this branch does not call finish.
                    uploadGroupImage(Data.pickedImageUri, Data.chat.jid, Data.chat.name);

                    try {
                        // Drops Picasso's cached copy of the old path before the path is replaced.
                        Picasso.with(Data.currentActivity).invalidate(Data.chat.imagePath);
                    }catch (Exception e) {e.printStackTrace();}

                    // The image now lives at a fixed file named after the jid; jid "g42" gives the
                    // path ending in "/.SampleAppData/g42.jpeg".
                    Data.chat.imagePath="/storage/emulated/0/.SampleAppData/"+Data.chat.jid+".jpeg";

                    // update chat in database
                    ChatDatabase.getInstance(GroupEditActivity.this).openDatabase();
                    ContentValues chatUpdate=new ContentValues();
                    chatUpdate.put("uri", Data.chat.imagePath);
                    ChatDatabase.getInstance(GroupEditActivity.this).updateChat(Data.chat.jid, chatUpdate);

                    //add info msg

                    String infoMsgTimestamp0 = ""+System.currentTimeMillis()/1000;
                    ChatMessage infoMsg0 = new ChatMessage(infoMsgTimestamp0, Data.chat.jid, IdentityPrefs.getPhone(), IdentityPrefs.getName(), "   "+IdentityPrefs.getIdentityName()+getResources().getString(R.string.info_change_group_image), infoMsgTimestamp0, "false", "1", "false", "false", 4, "", null,0);

                    ChatDatabase.getInstance(Data.currentActivity).addMessage(infoMsg0);

                    ChatDatabase.getInstance(GroupEditActivity.this).closeDatabase();

                    // The new file path is invalidated as well, so views that load it pick up the
                    // new bytes instead of a cached bitmap.
                    try {
                        String filename="/storage/emulated/0/.SampleAppData/"+Data.chat.jid+".jpeg";
                        File mediaFile=new File(filename);
                        Picasso.with(Data.currentActivity).invalidate(mediaFile);
                    }catch (Exception e) {e.printStackTrace();}

                    // Both refreshes go through static methods, and any failure is only printed.
                    try {ChatsFragment.updateChats2();}catch (Exception e) {e.printStackTrace();}

                    try {ChatActivity.updateChatImage2();} catch (Exception e) {e.printStackTrace();}


                } else {
                    // With no new image there is nothing to wait for, so the screen closes here.
                    GroupEditActivity.this.finish();
                }

                // Shown in both branches, so in the image branch it appears before the upload has
                // finished.
                CustomFloatingToast.showFloatingToast(GroupEditActivity.this, 0, getResources().getString(R.string.toast_group_changes));

            }
        });

        // Tapping another member opens ContactInfoActivity with that member in Data.voipHelper.
        // The user's own row is ignored, and so are all rows once Done has been pressed.
        membersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {

                if (!members.get(position).number.equals(IdentityPrefs.getPhone()) && Data.ledEnabled) {

                    boolean containsNumber=false;

                    // Linear search by exact number string; the first saved contact that matches
                    // is used, and break stops further matches from opening a second screen.
                    for (int i=0; i<Data.contacts.size(); i++) {
                        if (Data.contacts.get(i).number.equals(members.get(position).number)) {
                            containsNumber=true;
                            Data.voipHelper = Data.contacts.get(i);

                            Intent intent = new Intent(GroupEditActivity.this, ContactInfoActivity.class);
                            intent.putExtra("prevScreen","GroupEditActivity");
                            startActivity(intent);
                            overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);

                            break;
                        }
                    }

                    //contact not found in the list, so it is not saved in the contacts list

                    if (!containsNumber) {
                        // The member is not a saved contact, so a ContactInfo is built from the
                        // member's name, image URI and number, with that number as its only entry
                        // in the list.
                        ArrayList<String> singleNumbers = new ArrayList<>();
                        singleNumbers.add(members.get(position).number);
                        Data.voipHelper = new ContactInfo(0,members.get(position).name, "", members.get(position).imageUri,members.get(position).number,singleNumbers);

                        Intent intent = new Intent(GroupEditActivity.this, ContactInfoActivity.class);
                        intent.putExtra("prevScreen", "GroupEditActivity");
                        startActivity(intent);
                        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
                    }
                }
            }
        });

        // Four cases: a null path downloads from the server; a path containing "none" or an empty
        // path shows the default drawable; an existing file loads locally; a missing file
        // downloads from the server. Every case is resized to 400x400, center-cropped and drawn
        // through ShadowCircleTransform.
        if (Data.chat.imagePath!=null) {
            if (!Data.chat.imagePath.toString().contains("none") && !Data.chat.imagePath.toString().equals("")) {

                File chatImage = new File(Data.chat.imagePath);

                if (chatImage.exists()) {
                    Picasso.with(GroupEditActivity.this).load(Uri.fromFile(chatImage)).resize(400,400).centerCrop().transform(new ShadowCircleTransform()).into(groupImage);

                } else {
                    Logger.logInfo(TAG, "download groupImage (1) jid: "+Data.chat.jid);

                    // The download URL carries the user, token, the jid as fileId, preview=true
                    // and an empty from value.
                    String imageUrl = AppConfig.apiBaseUrl+"FileDownload?user="+IdentityPrefs.getPhone()+
                            "&token="+IdentityPrefs.getPassword()+"&action=groupImage"+"&fileId="+Data.chat.jid+"&preview=true"+"&from=";

                    Picasso.with(GroupEditActivity.this).load(imageUrl).resize(400,400).centerCrop().transform(new ShadowCircleTransform()).into(groupImage);
                }
            } else {
                Picasso.with(GroupEditActivity.this).load(R.drawable.default_profile).resize(400,400).centerCrop().transform(new ShadowCircleTransform()).into(groupImage);
            }

        } else {
            Logger.logInfo(TAG, "download groupImage (2) jid: "+Data.chat.jid);

            String imageUrl = AppConfig.apiBaseUrl+"FileDownload?user="+IdentityPrefs.getPhone()+
                    "&token="+IdentityPrefs.getPassword()+"&action=groupImage"+"&fileId="+Data.chat.jid+"&preview=true"+"&from=";

            Picasso.with(GroupEditActivity.this).load(imageUrl).resize(400,400).centerCrop().transform(new ShadowCircleTransform()).into(groupImage);
        }

        // The chosen image is not shown here; it is only applied when Done is pressed.
        groupImage.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                showImageChooser();
            }
        });

        // The text and the icon for each add option open the same screen. Each sets
        // returningFromContactPick first and passes "GroupEdit" so the target screen can tell
        // where it was opened from.
        addContactText.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                {
                    GroupEditActivity.returningFromContactPick=true;

                    Intent intent = new Intent(Data.currentActivity, AddContactActivity.class);
                    intent.putExtra("activity", "GroupEdit");
                    Data.currentActivity.startActivity(intent);
                    Data.currentActivity.overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
                }
            }
        });

        // Same flow as the contact option, but opens EnterNumberActivity to type a number.
        addNumberText.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                {
                    GroupEditActivity.returningFromContactPick=true;

                    Intent intent = new Intent(Data.currentActivity, EnterNumberActivity.class);
                    intent.putExtra("activity", "GroupEdit");
                    Data.currentActivity.startActivity(intent);
                    Data.currentActivity.overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
                }
            }
        });

        addContactIcon.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                {
                    GroupEditActivity.returningFromContactPick=true;

                    Intent intent = new Intent(Data.currentActivity, AddContactActivity.class);
                    intent.putExtra("activity", "GroupEdit");
                    Data.currentActivity.startActivity(intent);
                    Data.currentActivity.overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
                }
            }
        });

        addNumberIcon.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                {
                    GroupEditActivity.returningFromContactPick=true;

                    Intent intent = new Intent(Data.currentActivity, EnterNumberActivity.class);
                    intent.putExtra("activity", "GroupEdit");
                    Data.currentActivity.startActivity(intent);
                    Data.currentActivity.overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
                }
            }
        });

        // Behaves the same as the system back key; nothing pending is applied.
        topBackButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                onBackPressed();
            }
        });

    }

    public void onBackPressed(){
        super.onBackPressed();
    }

    /**
     * Must run once, before anything reads these views. The static ones are overwritten by each
     * new instance.
     */
    private void bindViews() {
        doneButton= (Button) findViewById(R.id.btnDone);
        membersList=(ListView) findViewById(R.id.lvMembers);
        groupNameField=(EditText) findViewById(R.id.tvGroupName);
        groupImage=(ImageView) findViewById(R.id.ivGroupImage);
        addMemberLayout= (RelativeLayout) findViewById(R.id.addMember);
        addContactIcon= (ImageView) findViewById(R.id.ivContact);
        addNumberIcon= (ImageView) findViewById(R.id.ivNumber);
        addContactText= (TextView) findViewById(R.id.tvAddContact);
        addNumberText= (TextView) findViewById(R.id.tvAddNumber);
        topBackButton=(ImageView) findViewById(R.id.ivTopBack);

        // Only disabled here; refreshMembers later shows or hides it depending on the member
        // count.
        addMemberLayout.setEnabled(false);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.logInfo(TAG, "onActivityResult");
        Logger.logInfo(TAG, "requestCode: "+requestCode+"   resultCode: "+resultCode);


        // Only request code 1, used by the camera launch in showImageChooser, is handled;
        // cancelled results leave Data.pickedImageUri as it was.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {

                case 1:

                    // Camera apps given EXTRA_OUTPUT may return no data; then the MediaStore URI
                    // stored before launch stays in Data.pickedImageUri and is used below.
                    if (data!=null) {
                        Logger.logWarning(TAG, "Intent value:" + data.toString());

                        if (data.getData()!=null) {
                            Data.pickedImageUri =data.getData();
                        }
                    }

                    if (Data.pickedImageUri!=null) {
                        // CropActivity is started without a result request, so any cropped image
                        // does not come back through this method.
                        Intent intent = new Intent(Data.currentActivity, CropActivity.class);
                        intent.putExtra("activity", "GroupEdit");
                        Data.currentActivity.startActivity(intent);
                        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
                    }
                    break;
            }
        }

    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }
    @Override
    public void onAnimationRepeat(Animation animation) {
    }
    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * Resolves the URI to a file path, decodes it, hands the bitmap to Utils2.saveAndHideBitmap
     * under the jid, overwrites the source file with a JPEG at quality 80, then posts that file to
     * FileUpload.
     */
    private void uploadGroupImage(Uri imageUri, String jid, String chatName) {

        Logger.logInfo(TAG, "UPLOAD GROUP IMAGE REQUEST");

        Logger.logInfo(TAG, "uploadGroupImage uri: "+imageUri);

        File uploadImageFile = new File(Utils2.getPathFromUri(imageUri));
        Bitmap bitmap=null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(uploadImageFile);
            // decodeStream returns null for data it cannot decode, in which case the re-encode
            // step below is skipped.
            bitmap = BitmapFactory.decodeStream(in);
            Utils2.saveAndHideBitmap(bitmap, jid);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {in.close();} catch (Exception e) {e.printStackTrace();}
            }
        }

        try {
            if (bitmap != null) {
                // Writes the JPEG over the picked file itself, so the upload below sends the
                // recompressed bytes; the bitmap is recycled afterwards and cannot be drawn again.
                FileOutputStream out = new FileOutputStream(uploadImageFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                bitmap.recycle();
                out.close();
            }

        }catch (Exception e) {
            Logger.logInfo(TAG, "Exception: "+e);
        }


        // Form fields for the upload: credentials, the jid-based file name, the action, and the
        // file as multipart content.
        RequestParams params = new RequestParams();

        try {

            params.put("user", IdentityPrefs.getPhone());
            params.put("token", IdentityPrefs.getPassword());
            params.put("filename", jid+".jpeg");
            params.put("action", "groupImage");
            params.put("file", uploadImageFile.getAbsoluteFile());

        } catch (FileNotFoundException e) {

        }

        // Upload the image with the async HTTP client
        com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();

        // 4 × 60000 ms gives a timeout of 240000 ms, four minutes, for a large image on a slow
        // link.
        client.setTimeout(4*60000);

        // the token is left out of the log
        Logger.logInfo(TAG, "UPLOAD GROUP IMAGE PARAMS: filename="+jid+".jpeg");

        // Both outcomes close the screen; only success tells the group that its image changed.
        client.post(AppConfig.apiBaseUrl+"FileUpload", params , new com.loopj.android.http.AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) { // kada zahtjev uspije;

                Logger.logInfo(TAG, "UPLOAD GROUP IMAGE SUCCESS");

                try {
                    Data.connectionConfig.notifyGroupImageChanged(Data.chat.jid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                GroupEditActivity.this.finish();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {	// kada zahtjev ne uspije

                Logger.logInfo(TAG, "UPLOAD GROUP IMAGE FAILED");
                GroupEditActivity.this.finish();
            }
        });

    }

    /**
     * Reloads the members from the database and reorders them. For example, rows A, me, B become
     * A, B, me; with three entries the placeholder is added, the add layout is hidden and four
     * rows are shown. With four or more entries the layout is shown and no placeholder is added.
     */
    public static void refreshMembers() {

        ChatDatabase.getInstance(Data.currentActivity).openDatabase();
        members = ChatDatabase.getInstance(Data.currentActivity).getMembers2(Data.chat.jid); // lista clanova u grupnom chatu
        ChatDatabase.getInstance(Data.currentActivity).closeDatabase();

        GroupMember meMember=null;

        // After a removal, i-- revisits the same index, which now holds the next element.
        for (int i=0; i<members.size(); i++) {

            if (members.get(i).type.equals("add_member")) {
                members.remove(i);
                i--;
            } else {
                if (members.get(i).number.equals(IdentityPrefs.getPhone())) {
                    meMember=members.get(i);
                    members.remove(i);
                    i--;
                }
            }
        }

        // If several rows carry the user's number, all of them are removed and only the last one
        // seen comes back, at the end.
        if (meMember!=null) { members.add(meMember); }

        // The count includes the user's own entry.
        if (members.size()<4) {

            addMemberLayout.setVisibility(View.GONE);
            members.add(new GroupMember("add_member", IdentityPrefs.getPhone()));

        } else {
            addMemberLayout.setVisibility(View.VISIBLE);
        }

        // The adapter is rebuilt on every refresh, so the list reflects the latest database read.
        memberAdapter= new GroupEditMembersAdapter(Data.currentActivity,
                R.layout.activity_group_info, members);
        membersList.setAdapter(memberAdapter);

    }

    /**
     * Members queued for removal. They are applied and replaced with an empty list only in
     * removePendingMembers, when Done is pressed.
     */
    public static List<GroupMember> pendingRemovals;

    private void removePendingMembers() { // funkcija koja se poziva prilikom pritiska na dugme Done iliti Spremi na ekranu za uređivanje grupnog CHat-a
        for (int i=0; i<pendingRemovals.size(); i++) {

            // For each queued member: a delete message to the server with failures printed,
            // removal of the member's database row, a member-removed notice with the literal
            // reason "reason", and removal from GroupInfoActivity's list.
            try {Data.connectionConfig.sendDeleteUserMessage2(Data.chat.jid, pendingRemovals.get(i).number);} catch (Exception e) {e.printStackTrace();}

            ChatDatabase.getInstance(Data.currentActivity).openDatabase();
            ChatDatabase.getInstance(Data.currentActivity).deleteAffiliate(Data.chat.jid, pendingRemovals.get(i).number);
            ChatDatabase.getInstance(Data.currentActivity).closeDatabase();

            Data.connectionConfig.sendMemberRemoved(Data.chat.jid, pendingRemovals.get(i).number, "reason");

            for (int k=0; k<GroupInfoActivity.members.size(); k++) {

                if (GroupInfoActivity.members.get(k).number.equals(pendingRemovals.get(i).number)) {
                    GroupInfoActivity.members.remove(k);
                }
            }
        }
        // Starts an empty queue so the same removals are not sent twice.
        pendingRemovals=new ArrayList<GroupMember>();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Marks the app as visible; onPause clears the flag.
        MainActivity.appVisible=true;

        try {
            // While Data.activeCall is true, the call overlay view is added to the window again.
            // Any exception from addView is logged and ignored.
            if (Data.activeCall) {
                CallOverlayViewService.windowManager.addView(CallOverlayViewService.floatingView, CallOverlayViewService.layoutParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs on every return to the foreground, including after the add-contact and enter-number
        // screens close, so the list matches the database.
        refreshMembers();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MainActivity.appVisible=false;
    }

    /**
     * Shows a three-option dialog. The handlers are set through the dialog's static views, so they
     * must be attached after show.
     */
    private void showImageChooser() {

        final ChooseInputDialog chooseDialog = new ChooseInputDialog(GroupEditActivity.this, R.layout.dialog_choose_input);

        chooseDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        chooseDialog.show();

        ChooseInputDialog.cancelText.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                chooseDialog.dismiss();

            }
        });

        ChooseInputDialog.takePhotoText.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                chooseDialog.dismiss();

                // An empty MediaStore entry titled with the jid is created first, and its URI is
                // stored before launch so onActivityResult can use it when the camera returns no
                // data.
                String nameOfImage = Data.chat.jid+".jpg";

                ContentValues info = new ContentValues();
                info.put(MediaStore.Images.Media.TITLE, nameOfImage);

                Data.pickedImageUri = Data.currentActivity.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, info);

                Intent intent = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Data.pickedImageUri);

                try {
                    intent.putExtra("return-data", true);

                    // Request code 1 is the only one onActivityResult handles; if no camera app
                    // exists the error is only printed.
                    startActivityForResult(intent, 1);

                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();

                }

            }
        });

        ChooseInputDialog.chooseGalleryText.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                chooseDialog.dismiss();
                // The gallery screen is started without a result request and limited to one image,
                // so its choice does not come back through onActivityResult.
                Intent intent = new Intent(Data.currentActivity, AlbumSelectActivity.class);
                intent.putExtra("activity", "GroupEdit");
                intent.putExtra("limit", 1);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);

            }
        });

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Turns off member taps once this screen is gone.
        Data.ledEnabled=false;
    }
}
