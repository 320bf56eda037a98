/*
 * Shows the contact list in a sticky-header list with a quick-scroll bar, both fed by one
 * ContactAdapter kept in a static field. Tapping a row puts that contact in the shared
 * Data.voipHelper and opens ContactInfoActivity. A long press opens a three-item menu that either
 * adds a launcher shortcut for calling or chatting, or opens the same info screen. Both shortcut
 * kinds are INSTALL_SHORTCUT broadcasts wrapping a MainActivity intent, with an icon taken from
 * image files on external storage. onResume re-sorts Data.contacts by name and refreshes the
 * adapter, and onPause fades out MainActivity's attach button.
 */
package com.quatelin.main.chats;

import adapters.ContactAdapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.quatelin.R;
import com.quatelin.main.ContactInfoActivity;
import com.quatelin.main.MainActivity;

import data.ContactInfo;
import data.Data;
import data.IdentityPrefs;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;

import utils.Utils2;
import utils.views.quickscroll.QuickScroll;
import utils.views.stickylistheaders.StickyListHeadersListView;

public class ContactsFragment extends Fragment {
    private final String tag = "ContactsFragment";
    /**
     * List view that shows the adapter's rows; the row positions its listeners receive index
     * ContactAdapter.visibleContacts.
     */
    private StickyListHeadersListView contactsList;
    /**
     * Static, so it outlives this instance. onResume() notifies it after re-sorting, and it is null until
     * onCreateView() has run at least once.
     */
    public static ContactAdapter adapter;
    /**
     * Side scroll bar bound to the same adapter instance as contactsList.
     */
    private QuickScroll quickScroll;


    /**
     * Builds the view, wires both listeners and replaces the static adapter with a new one on
     * every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_contacts2, container, false);
        // Records in shared state that this screen is the current one.
        Data.connectionState="ContactsFragment";
        contactsList=(StickyListHeadersListView)rootView.findViewById(R.id.lvMembers);
         quickScroll=(QuickScroll)rootView.findViewById(R.id.quickscroll);
        // Each call overwrites the static field, so onResume and other holders of
        // ContactAdapter.adapter see the newest instance.
        adapter=new ContactAdapter(getActivity());
        // Initialised with the same adapter that the list gets next, so the scroll bar and the
        // rows draw from one data set.
        quickScroll.init(1, contactsList, adapter,0);

        contactsList.setAdapter(adapter);
        contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is used directly as an index into ContactAdapter.visibleContacts,
                // so that list has to stay in row order. The contact reaches ContactInfoActivity
                // through Data.voipHelper rather than through an intent extra.
                Data.voipHelper=ContactAdapter.visibleContacts.get(position);
                Intent i=new Intent(getActivity(), ContactInfoActivity.class);
                // Tags the launch with this screen's name under "prevScreen".
                i.putExtra("prevScreen","ContactsFragment");
                getActivity().startActivity(i);
                // Called after startActivity so that the fade pair replaces the default transition
                // for this launch.
                getActivity().overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
            }
        });
        // Long press builds a menu of shortcut and edit actions for the pressed contact.
        contactsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                // The dialog title is the contact's name at the pressed position.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(ContactAdapter.visibleContacts.get(position).name);
                        // The array order fixes the meaning of "which" below: 0 is the call
                        // shortcut, 1 the chat shortcut, 2 edit. Reordering the strings means
                        // changing the switch cases too.
                        builder.setItems(new CharSequence[]
                                        {getResources().getString(R.string.menu_call_shortcut),getResources().getString(R.string.menu_chat_shortcut),getResources().getString(R.string.menu_edit)},
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                                switch (which) {
                                                    // Edit does exactly what a plain tap does: it stores
                                                    // the contact and opens ContactInfoActivity with the
                                                    // fade transition.
                                                    case 2:
                                                        Data.voipHelper=ContactAdapter.visibleContacts.get(position);
                                                        Intent i=new Intent(getActivity(), ContactInfoActivity.class);
                                                        i.putExtra("prevScreen","ContactsFragment");
                                                        getActivity().startActivity(i);
                                                        getActivity().overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
                                                        break;
                                                    case 1:
                                                        // launcher shortcut that opens a chat with this contact
                                                        Intent intent = new Intent(Data.currentActivity, MainActivity.class);
                                                        // ACTION_MAIN is set on the inner intent that the
                                                        // launcher fires when the shortcut is tapped. The
                                                        // extras below tell MainActivity what to open.
                                                        intent.setAction(Intent.ACTION_MAIN);
                                                        // "type" selects a chat here, while the call case
                                                        // uses "CALL_REQUEST". "isConf" is passed as the
                                                        // string "false", not as a boolean.
                                                        intent.putExtra("type","MESSAGE");
                                                        intent.putExtra("callerName",ContactAdapter.visibleContacts.get(position).name);
                                                        intent.putExtra("isConf","false");
                                                        intent.putExtra("callerNumber",ContactAdapter.visibleContacts.get(position).number);
                                                        intent.putExtra("chatName",ContactAdapter.visibleContacts.get(position).name);
                                                        // The chat id is "<number>:<identity>". For a
                                                        // number of 1001, the id is "1001:" followed by
                                                        // the local identity.
                                                        intent.putExtra("chatJid",ContactAdapter.visibleContacts.get(position).number+":"+ IdentityPrefs.getIdentity());
                                                        // The outer intent is the one broadcast to the
                                                        // launcher. It carries the inner intent, the label
                                                        // and exactly one icon extra.
                                                        Intent shortcut = new Intent();
                                                        // With "duplicate" set to false, the launcher is
                                                        // asked not to add a second shortcut with the same
                                                        // label and intent.
                                                        shortcut.putExtra("duplicate", false);
                                                        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
                                                        // The shortcut label is the contact's display name.
                                                        // The number goes only into the inner intent's
                                                        // extras.
                                                        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, ContactAdapter.visibleContacts.get(position).name);
                                                            // Photos are keyed by number. The contact's own
                                                            // photo is "<number>.jpeg", and a generated one
                                                            // is "<number>_gen.jpeg" in the same folder.
                                                            String contactPhotoPath = "/storage/emulated/0/.QuatelinData/" + ContactAdapter.visibleContacts.get(position).number + ".jpeg";
                                                            File contactPhotoFile = new File(contactPhotoPath);


                                                            String contactPhotoPathGen = "/storage/emulated/0/.QuatelinData/" + ContactAdapter.visibleContacts.get(position).number + "_gen" + ".jpeg";
                                                            File contactPhotoFileGen = new File(contactPhotoPathGen);
                                                           // Last photo option: an image path built from a
                                                           // color in Utils2.colors, chosen by the index that
                                                           // getColorIndex returns for the contact's name.
                                                           String colorPath= Utils2.createColorImagePath(Utils2.colors.get(Utils2.getColorIndex(ContactAdapter.visibleContacts.get(position).name)));
                                                            File colorImg=new File(colorPath);
                                                            // icon: own photo, else generated photo, else color image, else app icon
                                                            if(contactPhotoFile.exists()){
                                                                // Any exception while decoding or transforming falls
                                                                // back to the launcher icon resource, so each branch
                                                                // puts exactly one of EXTRA_SHORTCUT_ICON or
                                                                // EXTRA_SHORTCUT_ICON_RESOURCE.
                                                                try{
                                                                    BitmapFactory.Options options = new BitmapFactory.Options ();
                                                                    // BitmapFactory.decodeFile returns null for a file
                                                                    // it cannot decode. What the steps below then do
                                                                    // depends on Utils2, and any exception they throw
                                                                    // lands in the catch.
                                                                    Bitmap b = BitmapFactory.decodeFile(contactPhotoFile.getAbsolutePath(), options);
                                                                    // Each step returns a new bitmap that is assigned
                                                                    // back to b, in a fixed order: crop the center,
                                                                    // scale to a 300 square, round the corners with
                                                                    // 1000, then add the chat overlay.
                                                                    b=Utils2.cropCenter2(b);
                                                                    b=Utils2.scaleToSquare(b, 300);
                                                                    b=Utils2.getRoundedCornerBitmap(b,1000);
                                                                    // The chat shortcut uses addMIconOverlay, while the
                                                                    // call case uses addShortcutCallIconOverlay.
                                                                    // Otherwise the two icon pipelines match.
                                                                    b=Utils2.addMIconOverlay(b);
                                                                    shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, b);
                                                                   }catch (Exception e){
                                                                    e.printStackTrace();
                                                                    ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(Data.currentActivity, R.mipmap.ic_launcher);
                                                                    shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
                                                                }

                                                            }else if(contactPhotoFileGen.exists()){
                                                                try{
                                                                    BitmapFactory.Options options = new BitmapFactory.Options ();
                                                                    Bitmap b = BitmapFactory.decodeFile(contactPhotoFileGen.getAbsolutePath(), options);
                                                                    b=Utils2.cropCenter2(b);
                                                                    b=Utils2.scaleToSquare(b, 300);
                                                                    b=Utils2.getRoundedCornerBitmap(b,1000);
                                                                    b=Utils2.addMIconOverlay(b);
                                                                    shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, b);
                                                                }catch (Exception e){
                                                                    e.printStackTrace();
                                                                    ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(Data.currentActivity, R.mipmap.ic_launcher);
                                                                    shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
                                                                }

                                                            }else if(colorImg.exists()){
                                                                try{
                                                                    BitmapFactory.Options options = new BitmapFactory.Options ();
                                                                    Bitmap b = BitmapFactory.decodeFile(colorImg.getAbsolutePath(), options);
                                                                    b=Utils2.cropCenter2(b);
                                                                    b=Utils2.scaleToSquare(b, 300);
                                                                    b=Utils2.getRoundedCornerBitmap(b,1000);
                                                                    b=Utils2.addMIconOverlay(b);
                                                                    shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, b);
                                                                }catch (Exception e){
                                                                    e.printStackTrace();
                                                                    ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(Data.currentActivity, R.mipmap.ic_launcher);
                                                                    shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
                                                                }

                                                            }else{
                                                                ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(Data.currentActivity, R.mipmap.ic_launcher);
                                                                shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
                                                            }

                                                        // This launcher action string plus sendBroadcast
                                                        // asks the home screen to add the shortcut. The
                                                        // broadcast goes through Data.currentActivity, so
                                                        // that field must be set when the menu item is
                                                        // picked.
                                                        shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                                                        Data.currentActivity.sendBroadcast(shortcut);
                                                        break;
                                                    case 0:
                                                        // launcher shortcut that calls this contact
                                                        Intent callIntent = new Intent(Data.currentActivity, MainActivity.class);
                                                        callIntent.setAction(Intent.ACTION_MAIN);
                                                        // "CALL_REQUEST" tells MainActivity to start a call
                                                        // instead of opening a chat.
                                                        callIntent.putExtra("type","CALL_REQUEST");
                                                        callIntent.putExtra("callerName",ContactAdapter.visibleContacts.get(position).name);
                                                        callIntent.putExtra("isConf","false");
                                                        callIntent.putExtra("callerNumber",ContactAdapter.visibleContacts.get(position).number);

                                                        // The outer wrapper is built the same way as the
                                                        // chat shortcut: the duplicate flag is false and the
                                                        // label is the contact's name.
                                                        Intent callShortcut = new Intent();
                                                        callShortcut.putExtra("duplicate", false);
                                                        callShortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, callIntent);
                                                        callShortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, ContactAdapter.visibleContacts.get(position).name);

                                                        // The same three image files are tried in the same
                                                        // order as for the chat shortcut: own photo,
                                                        // generated photo, color image.
                                                        String contactPhotoPath2 = "/storage/emulated/0/.QuatelinData/" + ContactAdapter.visibleContacts.get(position).number + ".jpeg";
                                                        File contactPhotoFile2 = new File(contactPhotoPath2);

                                                        String contactPhotoPathGen2 = "/storage/emulated/0/.QuatelinData/" + ContactAdapter.visibleContacts.get(position).number + "_gen" + ".jpeg";
                                                        File contactPhotoFileGen2 = new File(contactPhotoPathGen2);

                                                        String colorPath2= Utils2.createColorImagePath(Utils2.colors.get(Utils2.getColorIndex(ContactAdapter.visibleContacts.get(position).name)));
                                                        File colorImg2=new File(colorPath2);
                                                        // Each decode branch falls back to the launcher icon
                                                        // resource if decoding or transforming throws.
                                                        if(contactPhotoFile2.exists()){
                                                            try{
                                                                BitmapFactory.Options options = new BitmapFactory.Options ();
                                                                Bitmap b = BitmapFactory.decodeFile(contactPhotoFile2.getAbsolutePath(), options);
                                                                b=Utils2.cropCenter2(b);
                                                                b=Utils2.scaleToSquare(b, 300);
                                                                b=Utils2.getRoundedCornerBitmap(b,1000);
                                                                // The call overlay replaces the chat overlay. The
                                                                // crop, scale and rounding steps stay the same.
                                                                b=Utils2.addShortcutCallIconOverlay(b);
                                                                callShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, b);
                                                            }catch (Exception e){
                                                                e.printStackTrace();
                                                                ShortcutIconResource iconResource2 = Intent.ShortcutIconResource.fromContext(Data.currentActivity, R.mipmap.ic_launcher);
                                                                callShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource2);
                                                            }
                                                        }else if(contactPhotoFileGen2.exists()){
                                                            try{
                                                                BitmapFactory.Options options = new BitmapFactory.Options ();
                                                                Bitmap b = BitmapFactory.decodeFile(contactPhotoFileGen2.getAbsolutePath(), options);
                                                                b=Utils2.cropCenter2(b);
                                                                b=Utils2.scaleToSquare(b, 300);
                                                                b=Utils2.getRoundedCornerBitmap(b,1000);
                                                                b=Utils2.addShortcutCallIconOverlay(b);
                                                                callShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, b);
                                                            }catch (Exception e){
                                                                e.printStackTrace();
                                                                ShortcutIconResource iconResource2 = Intent.ShortcutIconResource.fromContext(Data.currentActivity, R.mipmap.ic_launcher);
                                                                callShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource2);
                                                            }
                                                        }else if(colorImg2.exists()){
                                                            try{
                                                                BitmapFactory.Options options = new BitmapFactory.Options ();
                                                                Bitmap b = BitmapFactory.decodeFile(colorImg2.getAbsolutePath(), options);
                                                                b=Utils2.cropCenter2(b);
                                                                b=Utils2.scaleToSquare(b, 300);
                                                                b=Utils2.getRoundedCornerBitmap(b,1000);
                                                                b=Utils2.addShortcutCallIconOverlay(b);
                                                                callShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, b);
                                                            }catch (Exception e){
                                                                e.printStackTrace();
                                                                ShortcutIconResource iconResource2 = Intent.ShortcutIconResource.fromContext(Data.currentActivity, R.mipmap.ic_launcher);
                                                                callShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource2);
                                                            }
                                                        }else{
                                                            ShortcutIconResource iconResource2 = Intent.ShortcutIconResource.fromContext(Data.currentActivity, R.mipmap.ic_launcher);
                                                            callShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource2);
                                                        }

                                                        // The action is set after all extras, just before
                                                        // the broadcast, as in the chat case.
                                                        callShortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                                                        Data.currentActivity.sendBroadcast(callShortcut);
                                                        break;

                                                }
                                            }
                                        });

                        // A new dialog is built and shown on every long press. Picking an item
                        // runs the switch above with the captured position.
                        builder.create().show();


                // Returning true consumes the long press, so the list does not also deliver a
                // normal click for it.
                return true;
            }
        });
        return rootView;


    }

    /**
     * Re-sorts the shared contact list by name each time the fragment resumes, then refreshes the
     * list.
     */
    @Override
    public void onResume() {
        super.onResume();

        try{
            // Sorts Data.contacts in place. Collections.sort is stable, so names that match
            // ignoring case keep their earlier relative order.
            Collections.sort(Data.contacts, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return compareByName((ContactInfo) o1, (ContactInfo) o2);
                }

                private int compareByName(ContactInfo first, ContactInfo second) {
                    // Case is ignored: comparing "bob" with "Alice" looks at 'b' against 'a' and
                    // returns a positive value, so "Alice" comes first. A null name throws, and
                    // the catch below swallows it, leaving the list in its earlier order.
                    return first.name.compareToIgnoreCase(second.name);
                }

            });
        }catch(Exception e){
            // A failed sort is only logged, and the adapter is still notified below.
            e.printStackTrace();
        }
        try{
          // The adapter may still be null here, because it is only created in onCreateView().
          if(adapter!=null)  adapter.notifyDataSetChanged();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Fades out MainActivity's attach button when leaving, unless it is hidden already or
     * Data.buildType is 3.
     */
    @Override
    public void onPause() {
        super.onPause();
        // This reads MainActivity's static attachButton and fastFadeOutB, so both must already be
        // set when this fragment pauses.
        if(MainActivity.attachButton.getVisibility()==View.VISIBLE&& Data.buildType!=3)    MainActivity.attachButton.startAnimation(MainActivity.fastFadeOutB);
    }

}
