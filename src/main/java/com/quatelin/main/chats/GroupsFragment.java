/*
 * Shows the user's group chats in a list, reading them from ChatDatabase on a background thread
 * and applying the result on the UI thread. Views, adapter, list and animations are held in static
 * fields, so the static loadGroups() can be called from elsewhere, but it relies on onCreateView
 * having bound those views first; onResume calls it each time the fragment comes back. Tapping a
 * row stores the chat in Data.chat and opens group info; a long press offers a call shortcut, a
 * chat shortcut, clearing the conversation or deleting the group. A one-time fade-in and fade-out
 * of a hint layout is driven through the AnimationListener callbacks.
 */
package com.quatelin.main.chats;

import adapters.GroupListAdapter;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatelin.R;
import com.quatelin.group.CreateGroupActivity;
import com.quatelin.group.GroupInfoActivity;
import com.quatelin.main.MainActivity;
import com.rockerhieu.emojicon.EmojiconHandler;

import data.ChatDatabase;
import data.ChatRecord;
import data.Data;
import data.GroupMember;
import data.IdentityPrefs;

import dialogs.CustomYesNoDialog;

import java.io.File;
import java.util.List;

import utils.Logger;
import utils.TimeUtils;
import utils.Utils2;

/**
 * Listens to its own two fade animations so their start and end callbacks can toggle the hint
 * layout and chain the fade-out after the fade-in.
 */
public class GroupsFragment extends Fragment implements Animation.AnimationListener {
	
	/**
	 * Log tag passed to Logger.logWarning in the long-press handlers.
	 */
	private final String tag = "GroupsFragment";
	/**
	 * Static view and data fields are shared by every instance and by static callers; each
	 * onCreateView rebinds them to the newest view.
	 */
	public static ListView groupList;
	public static GroupListAdapter adapter;
	public static ImageView emptyIcon;
	public static TextView emptyText;
	/**
	 * The latest list read by loadGroups; each load replaces it rather than merging into it.
	 */
	public static List<ChatRecord> groups;
	public static RelativeLayout firstGroupLayout;
	public static Animation fadeInAnimation, fadeOutAnimation;
	/**
	 * A caller sets this to true before loadGroups to request the first-group hint; loadGroups
	 * clears it after every UI pass, whether or not the hint played.
	 */
	public static boolean animateFirstGroup = false;
	
	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them; nothing
	 * is set up here.
	 */
	public GroupsFragment() {
		
	}
	

	
	/**
	 * Reads every group row off the UI thread, then switches to the UI thread to swap the adapter
	 * and toggle the empty state. Exceptions on either side are printed, and the list keeps
	 * whatever it showed before. Needs Data.currentActivity and the static views bound; an unbound
	 * view makes the UI step throw into its catch.
	 */
	public static void loadGroups() {
		new Thread(new Runnable() {
			@Override
			public void run() {		
				try {
					// The database is opened and closed around the single getGroups call, so it is
					// not held open while this thread waits on the UI thread.
					ChatDatabase.getInstance(Data.currentActivity).openDatabase();
						groups = ChatDatabase.getInstance(Data.currentActivity).getGroups();			
					ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
					// View changes must happen on the UI thread, so the result is handed back
					// through runOnUiThread.
					Data.currentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								// With no groups, the empty-state views are shown and the
								// adapter is replaced with an empty one. Tapping the empty icon
								// opens group creation.
								if (groups.size() == 0) {
									emptyIcon.setVisibility(View.VISIBLE);
									emptyText.setVisibility(View.VISIBLE);
									// A fresh adapter over the empty list clears any rows left
									// from an earlier load.
									adapter = new GroupListAdapter(Data.currentActivity, R.layout.fragment_groups, groups);
									groupList.setAdapter(adapter);
								} else {
									emptyIcon.setVisibility(View.GONE);
									emptyText.setVisibility(View.GONE);
									// Each row is checked before the adapter is built, so an
									// expired call status already shows as cleared on this pass.
									// callStatusTime holds whole seconds as digits and is scaled
									// to milliseconds for the expiry check, e.g. "120" becomes
									// "120000". An empty value skips the check, and a non-digit
									// value throws into the outer catch, which ends this pass.
									for(int i = 0; i < groups.size(); i++) {
			    					    // The row's jid is copied to a final local so the inner
			    					    // Runnable below can capture it.
			    					    final String rowJid = groups.get(i).jid;
			    					    // reset a call status that has expired, in memory and in the database
			    					    if (!groups.get(i).callStatusTime.equals("") && TimeUtils.isCallStatusExpired(Long.parseLong(groups.get(i).callStatusTime) * 1000 + "") == true) {
			    					        // The in-memory reset takes effect at once, while the
			    					        // database write runs on its own thread so this UI
			    					        // pass does not wait on disk.
			    					        groups.get(i).callStatus = 0;
			    					        
			    					        new Thread(new Runnable() {
			    					            @Override
			    					            public void run() {
			    					                try {
			    					                    // Data.currentActivity is checked again because this
			    					                    // thread may run after the UI pass has finished.
			    					                    if (Data.currentActivity != null) {
			    					                        ChatDatabase.getInstance(Data.currentActivity).openDatabase();
			    					                        ContentValues values = new ContentValues();
			    					                        values.put("call_status", "0");
			    					                        // The reset time is stored in seconds, the same
			    					                        // scale that the read above multiplies by 1000.
			    					                        values.put("call_status_time", System.currentTimeMillis() / 1000 + "");
			    					                        ChatDatabase.getInstance(Data.currentActivity).updateChat(rowJid, values);
			    					                        ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
			    					                    }
			    					                } catch (Exception e) {
			    					                    e.printStackTrace();
			    					                }
			    					            }
			    					        }).start();
			    					    }
			    					}

									// The adapter is rebuilt on every load rather than notified,
									// so the list always reflects the groups just read.
									adapter = new GroupListAdapter(Data.currentActivity, R.layout.fragment_groups, groups);
									
										groupList.setAdapter(adapter); 
										// The hint plays only when exactly one group exists and a
										// caller asked for it through animateFirstGroup.
										if (groups.size() == 1 && animateFirstGroup == true) {
											firstGroupLayout.startAnimation(fadeInAnimation);
										}
								}
								// Cleared on both branches, so a single request affects only the
								// next load.
								animateFirstGroup = false;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Starts CreateGroupActivity in group-creation mode with the same fade transition used when
	 * opening group info.
	 */
	private void openCreateGroup() {
		Intent intent2 = new Intent(getActivity(), CreateGroupActivity.class);
		intent2.putExtra("CreateType", "CreateGroup");
		getActivity().startActivity(intent2);
		getActivity().overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
	}
	
	/**
	 * Looks up the views and loads both fade animations into the static fields; it must run before
	 * loadGroups touches them. The fragment is set as listener on both animations, and its
	 * callbacks tell them apart by reference.
	 */
	private void bindViews(View view) {

		groupList = (ListView)view.findViewById(R.id.lvGroups);
		emptyIcon = (ImageView)view.findViewById(R.id.ivEmptyState);
		emptyText = (TextView)view.findViewById(R.id.tvNTS);
		firstGroupLayout = (RelativeLayout)view.findViewById(R.id.rlFirstGroup);

		// Each bind creates new Animation objects, replacing the ones an earlier view used.
		fadeInAnimation = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fade_in);
		fadeOutAnimation = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fade_out);
		
		fadeInAnimation.setAnimationListener(this);
		fadeOutAnimation.setAnimationListener(this);
	}
	
	/**
	 * Inflates the layout, binds the static views and wires the click, long-click and empty-icon
	 * handlers; the list itself is filled by loadGroups, called from onResume.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_groups, container, false);
		
		// Set each time the view is built, and again in onResume().
		Data.connectionState = "GroupsFragment";
		
		bindViews(view);
		
		groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// adapter.groups is read at click time, so the position maps into whatever list the
			// most recent loadGroups installed.
			@Override
			public void onItemClick(AdapterView<?> adapterView,
					View view, int position, long id) {

				// Data.chat carries the selected record to GroupInfoActivity, which receives only
				// the type extra.
				Data.chat = adapter.groups.get(position);
				
				Intent intent2 = new Intent(getActivity(), GroupInfoActivity.class);
				intent2.putExtra("type", "muc");
				getActivity().startActivity(intent2);
				
				getActivity().overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);	
			}
		});
		
		groupList.setLongClickable(true);
		groupList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				
				// Builds a four-item menu for the long-pressed row; position is captured final so
				// every menu action works on that same row.
				final FragmentActivity activity = getActivity();

				AlertDialog.Builder dialog;
				dialog = new AlertDialog.Builder(activity);
				
				// The title shows the group name with emoji rendered; if that fails, a warning is
				// logged and the menu opens without a title.
				try{
				      String groupName = adapter.groups.get(position).name;
		        	  SpannableStringBuilder finalText = new SpannableStringBuilder(groupName);
		       
		        	  EmojiconHandler.addEmojis(Data.currentActivity, finalText, (int) Utils2.dpToPx(20, Data.currentActivity), 1, 15, 0, -1, false);
		        	  
                      dialog.setTitle(finalText);
				} catch(Exception e) {
					Logger.logWarning(tag, "lvGroups.setOnItemLongClickListener() " + 
					        "Exception: "+ e);
				}
				
				// The menu order fixes the which values handled below: 0 call shortcut, 1 chat
				// shortcut, 2 clear conversation, 3 delete.
				String[] items = new String[]{ GroupsFragment.this.getResources().getString(R.string.menu_call_shortcut),
						GroupsFragment.this.getResources().getString(R.string.menu_chat_shortcut),GroupsFragment.this.getResources().getString(R.string.menu_clear_conversation),
						GroupsFragment.this.getResources().getString(R.string.menu_delete)};
				
				DialogInterface.OnClickListener listener;
				listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						switch (which) {
						case 0:
							// Case 0 builds a launcher shortcut that reopens MainActivity with a
							// CALL_REQUEST for this group, marked as a conference.
							Intent shortcutIntent = new Intent(Data.currentActivity, MainActivity.class);
							String action = "android.intent.action.MAIN";
							shortcutIntent.setAction(action);

							shortcutIntent.putExtra("type", "CALL_REQUEST");
							shortcutIntent.putExtra("callerName", adapter.groups.get(position).name);
							shortcutIntent.putExtra("jid", adapter.groups.get(position).jid);
							shortcutIntent.putExtra("isConf", "true");
							
							
							ChatDatabase.getInstance(Data.currentActivity).openDatabase();
								List<GroupMember> groupMembers = ChatDatabase.getInstance(Data.currentActivity).getMembers2(adapter.groups.get(position).jid);
							    String numbers = "";
							    // Member numbers are joined with a comma after each one, so
							    // members 111 and 222 give "111,222," and no members give an empty
							    // string.
							    for(int i = 0; i < groupMembers.size(); i++) {
							        numbers = numbers + groupMembers.get(i).number + ",";
							    }
							ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
							
							shortcutIntent.putExtra("callerNumber", numbers);
							shortcutIntent.putExtra("groupName", adapter.groups.get(position).name);
							
							// The outer intent is the legacy install-shortcut broadcast: it wraps
							// the launch intent, the label and an icon.
							final Intent intent = new Intent();
							intent.putExtra("duplicate", false);
							intent.putExtra("android.intent.extra.shortcut.INTENT", shortcutIntent);
							intent.putExtra("android.intent.extra.shortcut.NAME", adapter.groups.get(position).name);
							
							// The icon source is picked in order: the group's own photo, then its
							// _gen image, then a solid-color image chosen by the group name, and
							// finally the app launcher icon.
							String imagePath = "/storage/emulated/0/.QuatelinData/" + adapter.groups.get(position).jid + ".jpeg";
							File imageFile = new File(imagePath);

							String imagePathGen = "/storage/emulated/0/.QuatelinData/" + adapter.groups.get(position).jid + "_gen.jpeg";
							File imageFileGen = new File(imagePathGen);
							
							List<Integer> colors = Utils2.colors;
							String imagePathColor = Utils2.createColorImagePath(colors.get(Utils2.getColorIndex(adapter.groups.get(position).name)));
							File imageFileColor = new File(imagePathColor);
							
							if (imageFile.exists() == true) {
								try {
									BitmapFactory.Options options = new BitmapFactory.Options();
									
									// The image is center-cropped, scaled square at 300, rounded
									// and given the call overlay; any decode or processing failure
									// falls back to the launcher icon resource.
									Bitmap bitmap = Utils2.scaleToSquare(Utils2.cropCenter2(BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options)), 300);
									bitmap = Utils2.getRoundedCornerBitmap(bitmap, 1000);
									bitmap = Utils2.addShortcutCallIconOverlay(bitmap);
									
									intent.putExtra("android.intent.extra.shortcut.ICON", bitmap);
								} catch (Exception e) {
									e.printStackTrace();
									intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(Data.currentActivity, R.mipmap.ic_launcher));
								}
							} else if (imageFileGen.exists() == true) {
								try {
									BitmapFactory.Options options = new BitmapFactory.Options();
									
									Bitmap bitmap = Utils2.scaleToSquare(Utils2.cropCenter2(BitmapFactory.decodeFile(imageFileGen.getAbsolutePath(), options)), 300);
									bitmap = Utils2.getRoundedCornerBitmap(bitmap, 1000);
									bitmap = Utils2.addShortcutCallIconOverlay(bitmap);
									
									intent.putExtra("android.intent.extra.shortcut.ICON", bitmap);
								} catch (Exception e) {
									e.printStackTrace();
									intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(Data.currentActivity, R.mipmap.ic_launcher));
								}
							} else if (imageFileColor.exists() == true) {
								try {
									BitmapFactory.Options options = new BitmapFactory.Options();
									
									Bitmap bitmap = Utils2.scaleToSquare(Utils2.cropCenter2(BitmapFactory.decodeFile(imageFileColor.getAbsolutePath(), options)), 300);
									bitmap = Utils2.getRoundedCornerBitmap(bitmap, 1000);
									bitmap = Utils2.addShortcutCallIconOverlay(bitmap);
									
									intent.putExtra("android.intent.extra.shortcut.ICON", bitmap);
								} catch (Exception e) {
									e.printStackTrace();
									intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(Data.currentActivity, R.mipmap.ic_launcher));
								}
							} else {
								// With no image file at all, the launcher icon resource is sent
								// instead of a bitmap.
								intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(Data.currentActivity, R.mipmap.ic_launcher));
							}
							
							intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
							Data.currentActivity.sendBroadcast(intent);
							break;
						case 1:
							// Case 1 builds a MESSAGE shortcut; rows whose type is "chat" get a
							// single phone number taken from the jid, and others get the
							// comma-joined member list plus group name and jid.
							Intent shortcutIntent2 = new Intent(Data.currentActivity, MainActivity.class);
							String action2 = "android.intent.action.MAIN";
							shortcutIntent2.setAction(action2);

							shortcutIntent2.putExtra("type", "MESSAGE");
							
							shortcutIntent2.putExtra("callerName", adapter.groups.get(position).name);
							shortcutIntent2.putExtra("chatJid", adapter.groups.get(position).jid);
							shortcutIntent2.putExtra("chatName", adapter.groups.get(position).name);
							
							if (adapter.groups.get(position).type.equals("chat")) {
								shortcutIntent2.putExtra("isConf", "false");
								shortcutIntent2.putExtra("callerNumber", Utils2.getPhonePart(adapter.groups.get(position).jid));
							} else {
								ChatDatabase.getInstance(Data.currentActivity).openDatabase();
									// As in the call shortcut, the member lookup here uses the
									// full group jid.
									List<GroupMember> groupMembers2 = ChatDatabase.getInstance(Data.currentActivity).getMembers2(adapter.groups.get(position).jid);
								    String numbers2 = "";
								    for(int i = 0; i < groupMembers2.size(); i++) {
								        numbers2 = numbers2 + groupMembers2.get(i).number + ",";
								    }
								ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
								shortcutIntent2.putExtra("isConf", "true");
								shortcutIntent2.putExtra("callerNumber", numbers2);
								shortcutIntent2.putExtra("groupName", adapter.groups.get(position).name);
								shortcutIntent2.putExtra("jid", adapter.groups.get(position).jid);
							}
							
							final Intent intent2 = new Intent();
							intent2.putExtra("duplicate", false);
							intent2.putExtra("android.intent.extra.shortcut.INTENT", shortcutIntent2);
							intent2.putExtra("android.intent.extra.shortcut.NAME", adapter.groups.get(position).name);
							
							// Unlike the call shortcut, these image files are named from
							// getPhonePart of the jid, and the overlay is addMIconOverlay instead
							// of the call overlay; the fallback order is the same.
							String imagePathChat = "/storage/emulated/0/.QuatelinData/" + Utils2.getPhonePart(adapter.groups.get(position).jid)+ ".jpeg";
							File imageFileChat = new File(imagePathChat);

							String imagePathChatGen = "/storage/emulated/0/.QuatelinData/" + Utils2.getPhonePart(adapter.groups.get(position).jid)+ "_gen.jpeg";
							File imageFileChatGen = new File(imagePathChatGen);
							
							List<Integer> colors2 = Utils2.colors;
							String imagePathColor2 = Utils2.createColorImagePath(colors2.get(Utils2.getColorIndex(adapter.groups.get(position).name)));
							File imageFileColor2 = new File(imagePathColor2);
							
							if (imageFileChat.exists() == true) {
								try {
									BitmapFactory.Options options = new BitmapFactory.Options();
									
									Bitmap bitmap = Utils2.scaleToSquare(Utils2.cropCenter2(BitmapFactory.decodeFile(imageFileChat.getAbsolutePath(), options)), 300);
									bitmap = Utils2.getRoundedCornerBitmap(bitmap, 1000);
									bitmap = Utils2.addMIconOverlay(bitmap);
									
									intent2.putExtra("android.intent.extra.shortcut.ICON", bitmap);
								} catch (Exception e) {
									e.printStackTrace();
									intent2.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(Data.currentActivity, R.mipmap.ic_launcher));
								}
							} else if (imageFileChatGen.exists() == true) {
								try {
									BitmapFactory.Options options = new BitmapFactory.Options();
									
									Bitmap bitmap = Utils2.scaleToSquare(Utils2.cropCenter2(BitmapFactory.decodeFile(imageFileChatGen.getAbsolutePath(), options)), 300);
									bitmap = Utils2.getRoundedCornerBitmap(bitmap, 1000);
									bitmap = Utils2.addMIconOverlay(bitmap);
									
									intent2.putExtra("android.intent.extra.shortcut.ICON", bitmap);
								} catch (Exception e) {
									e.printStackTrace();
									intent2.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(Data.currentActivity, R.mipmap.ic_launcher));
								}
							} else if (imageFileColor2.exists() == true) {
								try {
									BitmapFactory.Options options = new BitmapFactory.Options();
									
									Bitmap bitmap = Utils2.scaleToSquare(Utils2.cropCenter2(BitmapFactory.decodeFile(imageFileColor2.getAbsolutePath(), options)), 300);
									bitmap = Utils2.getRoundedCornerBitmap(bitmap, 1000);
									bitmap = Utils2.addMIconOverlay(bitmap);
									
									intent2.putExtra("android.intent.extra.shortcut.ICON", bitmap);
								} catch (Exception e) {
									e.printStackTrace();
									intent2.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(Data.currentActivity, R.mipmap.ic_launcher));
								}
							} else {
								intent2.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(Data.currentActivity, R.mipmap.ic_launcher));
							}
							
							intent2.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
							Data.currentActivity.sendBroadcast(intent2);
							break;
						case 2:
							// Case 2 clears the conversation inside one open and close of the
							// database: the badge is lowered first, then the subject is blanked
							// and the messages are deleted.
							ChatDatabase.getInstance(Data.currentActivity).openDatabase();
							
							try {
								if(Data.currentActivity != null) {
									 // The unread count is taken before deleteChatMessages runs,
									 // so the badge drops by what the chat held before clearing,
									 // e.g. badge 7 with 3 unread becomes 4.
									 int unreadCount = ChatDatabase.getInstance(Data.currentActivity).getUnreadCount(adapter.groups.get(position).jid);
									 SharedPreferences preferences2 = Data.currentActivity.getSharedPreferences("preference", Context.MODE_PRIVATE);
										
									 int currentBadge = preferences2.getInt("badge", 0);
									 preferences2.edit().putInt("badge", currentBadge - unreadCount).commit();
									
									Utils2.setBadgeCount(Data.currentActivity, preferences2.getInt("badge", 0));
								}	
							} catch (Exception e) {
								e.printStackTrace();
							} catch (Throwable t) {
								// Throwable is caught apart from Exception so that any error in
								// badge handling is only logged and the clearing still goes ahead.
								Logger.logWarning(tag, "Throwable ignored");
							}
													
							ContentValues newD = new ContentValues();
							newD.put("subject", "");
							
							ChatDatabase.getInstance(Data.currentActivity).updateChat(adapter.groups.get(position).jid, newD);
														
							ChatDatabase.getInstance(Data.currentActivity).deleteChatMessages(adapter.groups.get(position).jid);
							
							// The matching entry in MainActivity.chatList is blanked too, so the
							// chats tab shows the same empty subject; only the first match is
							// changed.
							for (int i = 0; i < MainActivity.chatList.size(); i++) {
								if (MainActivity.chatList.get(i).jid.equals(adapter.groups.get(position).jid)) {
									MainActivity.chatList.get(i).subject = "";
									break;
								}
							}
							
							ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
							// The adapter's own record is updated and redrawn directly rather than
							// reloaded from the database.
							adapter.groups.get(position).subject = "";
							adapter.notifyDataSetChanged();
							break;
						case 3:
						    // Case 3 asks for confirmation in a CustomYesNoDialog; its text views
						    // are static fields, so labels and listeners are set on them after
						    // show().
						    final FragmentActivity activity2 = getActivity();
						    
						    final CustomYesNoDialog confirmDialog = new CustomYesNoDialog(activity2, R.layout.custom_dialog_yesno);
						    confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
						    confirmDialog.show();
						    
							CustomYesNoDialog.messageText.setText(GroupsFragment.this.getResources().getString(R.string.dialog_delete_group));
							CustomYesNoDialog.notNowText.setText(GroupsFragment.this.getResources().getString(R.string.dialog_delete_account_yes));
							CustomYesNoDialog.noText.setText(GroupsFragment.this.getResources().getString(R.string.dialog_delete_account_no));
							
							// notNowText carries the yes label and acts as the confirm button.
							CustomYesNoDialog.notNowText.setOnClickListener(new View.OnClickListener() {
							    @Override
							    public void onClick(View v) {
							        // On confirm, the badge is lowered before deleteChat runs,
							        // using the unread count the chat still has at that moment.
							        confirmDialog.dismiss();
							        ChatDatabase.getInstance(Data.currentActivity).openDatabase();
							        
							        try {
							            if(Data.currentActivity != null) {
							                int unreadCount = ChatDatabase.getInstance(Data.currentActivity).getUnreadCount(adapter.groups.get(position).jid);
							                SharedPreferences preferences2 = Data.currentActivity.getSharedPreferences("preference", Context.MODE_PRIVATE);
							                
							                int currentBadge = preferences2.getInt("badge", 0);
							                preferences2.edit().putInt("badge", currentBadge - unreadCount).commit();
							                
							                Utils2.setBadgeCount(Data.currentActivity, preferences2.getInt("badge", 0));
							            }
							        } catch (Exception e) {
							            e.printStackTrace();
							        } catch (Throwable t) {
							            Logger.logWarning(tag, "Throwable ignored");
							        }
							        
							        ChatDatabase.getInstance(Data.currentActivity).deleteChat(adapter.groups.get(position).jid);
							        ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
							        
							        // A failure to send the delete notice is caught on its own, so
							        // leaving the room and the local list update still happen.
							        try {
							            Data.connectionConfig.sendDeleteUserMessage2(adapter.groups.get(position).jid, IdentityPrefs.getIdentity());
							        } catch (Exception e) {
							            e.printStackTrace();
							        }
							        
							        Data.connectionConfig.leaveRoom2(adapter.groups.get(position).jid);
							        
							        // The row is removed from the adapter list by the position
							        // captured at long-press time, then the chat total and the
							        // chats tab are refreshed.
							        adapter.groups.remove(position);
							        adapter.notifyDataSetChanged();
							        MainActivity.updateChatSum();

							        try {
							            ChatsFragment.updateChats2();
							        } catch (Exception e) {
							            e.printStackTrace();
							        }
							    }
							});
							
							// The no button only dismisses the dialog; nothing is changed.
							CustomYesNoDialog.noText.setOnClickListener(new View.OnClickListener() {
							    @Override
							    public void onClick(View v) {
							        confirmDialog.dismiss();
							    }
							});
							
							break;

						default:
							break;
						}
						
					}
					
				};

				dialog.setItems(items, listener);
				AlertDialog alert = dialog.create();
				alert.show();
								
				// Returning true consumes the long press, so the regular item click does not also
				// fire.
				return true;
			}
		});
		
		// Tapping the empty-state icon goes straight to group creation.
		emptyIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openCreateGroup();
			}
		});
		
		return view;
	}
	
	/**
	 * Reloads the groups each time the fragment resumes, so changes made on other screens appear
	 * on return.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Data.connectionState = "GroupsFragment";
		loadGroups();
	}



	/**
	 * Chains the hint: when the fade-in ends, the layout stays visible and the fade-out starts
	 * 3000 ms later; when the fade-out ends, the layout is hidden. The Handler binds to the thread
	 * delivering this callback, so the delayed start runs there too.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		if (animation == fadeOutAnimation) {
			firstGroupLayout.setVisibility(View.GONE);
		}
		if (animation == fadeInAnimation) {
			firstGroupLayout.setVisibility(View.VISIBLE);
			new Handler().postDelayed(new Runnable() {	
				@Override
				public void run() {
					firstGroupLayout.startAnimation(fadeOutAnimation);
				}
			}, 3000);
		}
	}



	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}



	/**
	 * The layout is made visible as the fade-in begins so the animation has something to draw; the
	 * start of the fade-out needs no change.
	 */
	@Override
	public void onAnimationStart(Animation animation) {
		if (animation == fadeInAnimation) {
			firstGroupLayout.setVisibility(View.VISIBLE);
		}
	}
}
