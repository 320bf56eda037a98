/*
 * Binds a list of group chats to row views and starts a group call when a row's call icon is
 * tapped. The adapter keeps two lists: allGroups holds every record, and the static groups list
 * holds what is shown, which GroupFilter replaces by name search. getView fills each row with the
 * name, a relative creation time, a circular image and the call state. The call listener gathers
 * members from ChatDatabase, sets shared call state on Data, opens either the overlay service or a
 * full-screen call activity, and then calls MainActivity.placeCall; a background thread writes the
 * log entries afterwards.
 */
package adapters;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatelin.R;
import com.quatelin.call.NonOverlayCallActivity;
import com.quatelin.main.MainActivity;

import data.ChatDatabase;
import data.ChatMessage;
import data.ChatRecord;
import data.ContactInfo;
import data.Data;
import data.GroupMember;
import data.HistoryEntry;
import data.AppConfig;

import dialogs.CustomBigToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import services.CallOverlayViewService;

import utils.Logger;
import utils.NetworkUtils;
import utils.TimeUtils;
import utils.Utils2;
import utils.image.CircleTransform;

public class GroupListAdapter extends ArrayAdapter<ChatRecord>{

	/**
	 * Visible rows: getCount and getView read this list, and publishResults swaps it, so it can
	 * hold fewer records than allGroups.
	 */
	public static List<ChatRecord> groups;
	
	private Context context;
	ViewHolder holder;
	private GroupFilter filter;
	/**
	 * Unfiltered source list, kept so a cleared search can bring back every group.
	 */
	private List<ChatRecord> allGroups;
	private final String logTag = "CustomArrayAdapterGroups";
	
	/**
	 * Width and height in pixels that Picasso resizes and center-crops each group image to before
	 * making it circular.
	 */
	private final int imageSize = 80;
	
	private static Typeface typeface = null;
	
	public GroupListAdapter(Context context, int textViewResourceId, List<ChatRecord> objects) {
		super(context, textViewResourceId, objects);
		Logger.logInfo(logTag, logTag);
		groups = objects;
		allGroups = objects;
		this.context = context;
		typeface = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
	}
	
	@Override
	public int getCount() {
		// Counts the filtered list rather than ArrayAdapter's own list, so a search shrinks the
		// visible rows.
		return groups.size();
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new GroupFilter();
		}
		
		return filter;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Picks from the filtered list, so position is an index into the current search result.
		ChatRecord o = groups.get(position);

		holder = new ViewHolder();
		
		if(convertView == null) {
		 	LayoutInflater vi = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.row_group, null);
			
			holder.image = (ImageView)convertView.findViewById(R.id.ivGroupImage);
			holder.name = (TextView)convertView.findViewById(R.id.tvName);
			holder.number = (TextView)convertView.findViewById(R.id.tvNumber);
			holder.timeCreated = (TextView)convertView.findViewById(R.id.tvTimeCreated);
			holder.directCall = (ImageView)convertView.findViewById(R.id.ivDirectCall);

			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
								
		holder.name.setText(o.name);
		
		try {
			
			// A digits-only value is read as seconds and turned into milliseconds, so "120"
			// becomes 120000; any other text shows the current time, rounded down to whole
			// seconds.
			if(o.timeCreated.matches("[0-9]+"))
				holder.timeCreated.setText(TimeUtils.formatRelativeDate(Long.parseLong(o.timeCreated)*1000));
			else
				holder.timeCreated.setText(TimeUtils.formatRelativeDate((System.currentTimeMillis()/1000)*1000));
			
		}catch (Exception e) {
			// A null timeCreated or a digit string too long for a long ends up here and falls back
			// to the current time.
			e.printStackTrace();
			holder.timeCreated.setText(TimeUtils.formatRelativeDate((System.currentTimeMillis()/1000)*1000));
		}

		if(o.imagePath != null) {
			
			File f = new File(o.imagePath);
			
			// A local file wins; without one, the preview is requested from the server by group
			// jid, with the session phone and password as query parameters.
			if(f.exists()) {
				com.squareup.picasso.Picasso.with(context).load(Uri.fromFile(f)).placeholder(R.drawable.default_profile).resize(imageSize, imageSize).centerCrop()
				.transform(new CircleTransform()).into(holder.image);
				
			}else {
				// No local copy: load the preview from the server
				final String imageUrl = AppConfig.apiBaseUrl + "FileDownload?user=" + Data.connectionManager.getPhone() + "&token="
						+ Data.connectionManager.getPassword() + "&action=groupImage&fileId=" + o.jid + "&preview=true&from=";

				com.squareup.picasso.Picasso.with(context).load(imageUrl).placeholder(R.drawable.default_profile).resize(imageSize, imageSize).centerCrop()
				.transform(new CircleTransform()).into(holder.image);
			}
		} else {
			// Cancelling matters on a reused row, since a pending load for an earlier group could
			// otherwise overwrite the default image.
			com.squareup.picasso.Picasso.with(context).cancelRequest(holder.image);
			holder.image.setImageResource(R.drawable.default_profile);
		}
		
		// Status 1 marks a group call in progress: the icon animates, and the time text is
		// replaced by a call-in-progress label in a highlight color.
		if (o.callStatus == 1) {
			holder.directCall.setBackgroundResource(R.drawable.active_call_animation);
			AnimationDrawable anim = (AnimationDrawable)holder.directCall.getBackground();
			anim.start();
			holder.timeCreated.setText(context.getResources().getString(R.string.call_in_progress));
			holder.timeCreated.setTextColor(Color.parseColor("#4cd964"));
		}
		else {
			holder.directCall.setBackgroundResource(R.drawable.custom_direct_call);
			// Resetting the color is needed because a recycled row may still carry the in-progress
			// color.
			holder.timeCreated.setTextColor(Color.parseColor("#bebebf"));
		}
		holder.directCall.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// Ignore repeated taps within 3 seconds
				if(SystemClock.elapsedRealtime() - holder.lastClick < 3000) {
					return;
				}
				// Taps within 3000 ms of the time stored in the holder field are dropped.
				holder.lastClick = SystemClock.elapsedRealtime();
				
				if (NetworkUtils.isNetworkAvailable()) {
					
					
					if (Build.VERSION.SDK_INT >= 23) {
						// On API 23 and up, the call stops here when
						// MainActivity.checkOverlayPermission2 returns false.
						if (Build.VERSION.SDK_INT >= 23
								&& !MainActivity.checkOverlayPermission2((Activity) context, 8))
							return;
					}
					
					com.google.android.gms.analytics.Tracker t1 = Data.getInstance().getTracker();
					t1.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Android").setAction("Group call (group list)")
							.setLabel(Data.connectionManager.getPhone()).build());
					
					ChatDatabase.getInstance(context).openDatabase();
					List<GroupMember> members = ChatDatabase.getInstance(context).getMembers2(o.jid);
					ChatDatabase.getInstance(context).closeDatabase();

					// A group with no stored members places no call.
					if (members.size() <= 0)
						return;

					String dest = "";
					Data.callParticipants = new ArrayList<ContactInfo>();

					String phoneNumber = "";
					// Builds the participant list and a comma-separated dial string; a number
					// starting with "549" has those characters replaced by "54", so members
					// "5491234" and "5678" give "541234,5678".
					for (int i = 0; i < members.size(); i++) {
						try {
							Data.callParticipants.add(new ContactInfo(i, members.get(i).name, "", members.get(i).imageUri,
									members.get(i).number, null, 300));
							phoneNumber = members.get(i).number;
							if (phoneNumber.startsWith("549")) {
								phoneNumber = "54" + phoneNumber.substring(3);
							}
							if (i == members.size() - 1)
								dest += (phoneNumber);
							else
								dest += (phoneNumber + ",");
						} catch (Exception e) {
							// A member that throws is skipped, which can leave a trailing comma
							// when it was the last one.
							e.printStackTrace();
						}
					}

					if (members.size() > 1) {
						// Strips that trailing comma, so "541234," becomes "541234".
						if (dest.length() > 1 && dest.substring(dest.length() - 1, dest.length()).equals(",")) {
							dest = dest.substring(0, dest.length() - 1);
						}
					}

					Logger.logWarning(logTag, "dest: " + dest);

					// No call when the only target is the user's own identity or nothing was
					// collected.
					if (dest.equals(Data.connectionManager.getIdentity()) || dest.equals(""))
						return;

					Data.lastCountry = o.jid;

					// A single member is called as that person; otherwise the group name, image
					// path and full dial string stand in as the callee.
					if (members.size() == 1) {
						Data.voipHelper = new ContactInfo(0, members.get(0).name, "", members.get(0).imageUri,
								members.get(0).number, null);
					} else {
						Data.voipHelper = new ContactInfo(0, o.name, "", o.imagePath, dest, null);
					}					
					
					Data.callType = "group";
					Data.callerName = "";
					Data.callDisplayName = o.name;
					// The overlay service is used when overlays are allowed or the stored
					// preference says so; otherwise a full-screen activity is opened with the
					// caller and group details as extras.
					if (Build.VERSION.SDK_INT < 23
							|| (Build.VERSION.SDK_INT >= 23 && Settings.canDrawOverlays(Data.appContext))
							|| Data.settingsPrefs.isOverlayPermission(Data.currentActivity)) {
						Intent service = new Intent(Data.currentActivity, CallOverlayViewService.class);
						Data.currentActivity.startService(service);
					} else {
						Intent nonOvr = new Intent(Data.currentActivity, NonOverlayCallActivity.class);
						nonOvr.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
														
						nonOvr.putExtra("callerNumber", Utils2.getPhonePart(Data.lastCountry));
						nonOvr.putExtra("callerName", Data.callerName);
						nonOvr.putExtra("isConf","true");
						nonOvr.putExtra("identity", Data.callIdentity); 
						nonOvr.putExtra("jid", Utils2.getPhonePart(o.jid));
														
						Data.currentActivity.startActivity(nonOvr);
						Data.currentActivity.overridePendingTransition(R.anim.activity_fade_in,
								R.anim.activity_fade_out);
					}
					
					Data.chat = o;
					
					boolean restart = false;
					
					// Tapping a group whose call is already active asks placeCall to restart it
					// instead of starting a fresh one.
					if(o.callStatus == 1)
						restart = true;
					
					MainActivity.placeCall(dest, true, restart);
					
					final boolean restartFinal = restart;
					// Database writes run off the UI thread, after the call has been started.
					new Thread(new Runnable() {
						@Override
						public void run() {

							// The outgoing-call info message is added only for a new call, not a
							// restart.
							if(!restartFinal)
								addInfoMessage("   " + Data.connectionManager.getIdentityName() + context.getString(R.string.info_outgoing_group_call), o.jid);
							
							ChatDatabase.getInstance(context).openDatabase();
							// Logs the call under the group's chat id with a "000000" prefix, then
							// records a history entry whose timestamp is in seconds.
							Utils2.insertCallLog2("000000"+ChatDatabase.getInstance(context).getChatIdByJid(o.jid), o.name, 2,o.jid);
							ChatDatabase.getInstance(context).addLog(new HistoryEntry(o.jid, Data.connectionManager.getPhone(),
									System.currentTimeMillis() / 1000 + "", 2, 1));
							ChatDatabase.getInstance(context).closeDatabase();

						}
					}).start();
					
				} else{
					// Without a network only a toast is shown, and no call state on Data is
					// changed.
					CustomBigToast.showBigToast(Data.currentActivity, 2,
							context.getResources().getString(R.string.toast_outgoing_call_no_connection));
				}				
				
			}
		});

		
		return convertView;
	}
	
	/**
	 * Writes a local info message into the group chat on its own thread, then sets the chat's
	 * timestamp to the same value so the chat reflects the new message.
	 */
	private void addInfoMessage(final String message, final String chatJid) {
		Logger.logInfo(logTag, "addInfoMessage " + message);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The current time in seconds serves as both the message id and its timestamp.
				String messageId = System.currentTimeMillis() / 1000 + "";
				
				ChatDatabase.getInstance(Data.currentActivity).openDatabase();	
				ChatMessage msg = new ChatMessage(messageId, chatJid, Data.connectionManager.getPhone(),
						Data.connectionManager.getName(), message,
						messageId, "false", "1", "false", "false", 4, "", null, 0);
				
				ChatDatabase.getInstance(Data.currentActivity).addMessage(msg);
				
				ContentValues vals = new ContentValues();
				vals.put("timestamp", messageId);
				ChatDatabase.getInstance(Data.currentActivity).updateChat(chatJid, vals);				
				ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
			}
		}).start();
	}
	
	private class GroupFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			
			// Lower-casing here and on each name makes the match case-insensitive.
			if (constraint != null)
				constraint = constraint.toString().toLowerCase();
			FilterResults results = new FilterResults();

			// A non-empty query keeps the groups whose name contains it as a substring, and groups
			// with a null name never match; a null or empty query returns the full list.
			if (constraint != null && constraint.toString().length() > 0) {
				
				final List<ChatRecord> list = allGroups;
				final ArrayList<ChatRecord> found = new ArrayList<>();
				final int count = list.size();
				for (int i = 0; i < count; i++) {
					final ChatRecord g = list.get(i);
					
					if(g.name != null && g.name.toLowerCase().contains(constraint))
						found.add(g);
				}

				results.values = found;
				results.count = found.size();
				
			} else {
				synchronized (this) {
					results.values = allGroups;
					results.count = allGroups.size();					
				}
			}

			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Runs on the UI thread, replacing the shown list and redrawing the rows.
			groups = (ArrayList<ChatRecord>)results.values;
			notifyDataSetChanged();
		}
		
	}
	
	
	/**
	 * Caches a row's views in its tag so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		ImageView image;
		TextView name;
		TextView number;
		TextView timeCreated;
		ImageView directCall;
		/**
		 * Elapsed-realtime milliseconds of the last accepted call tap, used for the 3-second
		 * debounce.
		 */
		public long lastClick = 0;
	}
}
