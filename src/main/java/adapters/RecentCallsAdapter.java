/*
 * Shows the call history as list rows and starts a call when a row's call button is tapped.
 * getView works out each record's name, retry count, time, direction icon and avatar through
 * ChatDatabase lookups, opening and closing the database around each group of reads. The button's
 * listener splits on whether the record's title starts with "000000". Those records are called as
 * groups through the chat's selected members. All others are called as private numbers, with a
 * confirmation dialog when the number is not recognised as mobile. Both paths fill shared fields
 * in Data, choose between an overlay service and a full-screen activity, and then call
 * MainActivity.placeCall, while CallFilter narrows the rows by text against a snapshot taken at
 * construction.
 */
package adapters;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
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

import com.squareup.picasso.Picasso;
import com.quatelin.R;
import com.quatelin.call.NonOverlayCallActivity;
import com.quatelin.main.MainActivity;

import data.AppConfig;
import data.ChatDatabase;
import data.ChatMessage;
import data.ContactInfo;
import data.Data;
import data.GroupMember;
import data.HistoryEntry;
import data.HistoryRecord;
import data.SettingsPrefs;

import dialogs.CustomToast;
import dialogs.CustomYesNoDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import services.CallOverlayViewService;

import utils.Logger;
import utils.NetworkUtils;
import utils.PhoneNumberUtils;
import utils.TimeUtils;
import utils.Utils2;
import utils.image.CircleTransform;

public class RecentCallsAdapter extends ArrayAdapter<HistoryRecord> {

	/**
	 * Holder of the row bound most recently; getView reassigns it on every call, and the
	 * call-button listener reads this field when it runs.
	 */
	private RecentCallViewHolder viewHolder;
	private Context context;
	/**
	 * Rows that getView reads by position; it starts as the constructor's list and is pointed at
	 * the filtered result in publishResults.
	 */
	private List<HistoryRecord> calls;
	private CallFilter callFilter;
	/**
	 * Copy of the constructor's list, taken once and never changed afterwards; filtering only
	 * searches this copy, so records added to the adapter later are not found by a search.
	 */
	private List<HistoryRecord> allCalls;
    private final String logTag = "CustomArrayAdapterRecentCalls";

	public RecentCallsAdapter(Context context, int resource, List<HistoryRecord> calls) {
		super(context, resource, calls);
		this.calls = calls;
		this.context = context;
		allCalls = new ArrayList<HistoryRecord>();
		allCalls.addAll(calls);
	}

    /**
     * Writes an info-type chat message to the chat with this jid on a new thread, then sets that
     * chat's timestamp to the same value.
     */
    private void addInfoMessage(final String info, final String jid)
    {
        Logger.logInfo(logTag, "addInfoMessage " + info);
        new Thread(new Runnable() {
            public void run() {
                // Unix seconds as text, used both as the message id and as its timestamp, e.g.
                // 1700000000123 ms gives "1700000000"; two messages added within the same second
                // share an id.
                String iid = "" + System.currentTimeMillis() / 1000L;
                ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                ChatDatabase.getInstance(Data.currentActivity).addMessage(new ChatMessage(iid, jid, Data.connectionManager.getPhone(), Data.connectionManager.getName(), info, iid, "false", "1", "false", "false", 4, "", null,0)); // 4 = info msg
                ContentValues values = new ContentValues();
                values.put("timestamp", iid);
                ChatDatabase.getInstance(Data.currentActivity).updateChat(jid, values);
                ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
            }
        }).start();
    }

    /**
     * Sends a request to the CheckNumber endpoint with the user's phone and token, the dialed
     * number, its stored form as norm, a country code and a note naming the caller. The response
     * and any error are only logged, and nothing waits on the result.
     */
    private final void checkNumber(final String phone, final String norm, final String countryISO, final String note)
    {
        Logger.logInfo(logTag, "CHECK NUMBER REQUEST");
        String token = Data.getInstance().connectionManager.getPassword();
        String phoneNumber = Data.getInstance().connectionManager.getPhone();
        String params = "user=" + phoneNumber + "&token=" + token + "&os=android&action=isMobile&number=" + phone + "&norm=" + norm + "&country=" + countryISO + "&note=" + note;

        // The token is masked so it never reaches the log
        Logger.logInfo(logTag, "CHECK NUMBER PARAMS: " + params.replace("&token=" + token, "&token=***"));
        // Method 0 is Volley's GET, so all values travel in the query string built above.
        com.android.volley.toolbox.StringRequest personReq = new com.android.volley.toolbox.StringRequest(0, AppConfig.apiBaseUrl + "CheckNumber?" + params, new com.android.volley.Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Logger.logInfo(logTag, "CHECK NUMBER RESPONSE: " + response.toString());
            }
        }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                Logger.logWarning(logTag, "CHECK NUMBER RESPONSE: " + error.getMessage());
            }
        });
        // A single 120-second attempt with zero retries, so a slow server produces one error
        // callback; the backoff multiplier has no effect when there are no retries.
        personReq.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(120000, 0, 1.0F));
        Data.getInstance().addToRequestQueue(personReq);
    }

	/**
	 * Created on first use and reused, so every search goes through the same CallFilter instance.
	 */
	@Override
	public Filter getFilter() {
		if (callFilter == null)
			callFilter = new CallFilter();

		return callFilter;
	}

	/**
	 * Row views are cached in the row's tag so findViewById runs only when a row is inflated;
	 * lastClickTime holds the elapsedRealtime of the last accepted call-button tap.
	 */
	private static class RecentCallViewHolder {
		ImageView profileImage;
		TextView nameView;
		TextView countView;
		TextView timeView;
		TextView tempNameView;
		ImageView statusIcon;
		ImageView directCallIcon;
		public long lastClickTime = 0;
	}

	/**
	 * Binds the record at position into a new or recycled row, setting the name, retry count,
	 * call-button icon and listener, time, direction icon and avatar, in that order.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final HistoryRecord call = calls.get(position);

		// This fresh holder is replaced by the row's tag when convertView is recycled.
		viewHolder = new RecentCallViewHolder();
		if (convertView == null) 
		{
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.row_recent_call, null);
			viewHolder.profileImage = (ImageView) convertView.findViewById(R.id.ivProfile);
			viewHolder.nameView = (TextView) convertView.findViewById(R.id.tvName);
			viewHolder.countView = (TextView) convertView.findViewById(R.id.tvCount);
			viewHolder.timeView = (TextView) convertView.findViewById(R.id.tvTime);
			viewHolder.tempNameView = (TextView) convertView.findViewById(R.id.tvTempName);
			viewHolder.statusIcon = (ImageView) convertView.findViewById(R.id.ivStatus);
			viewHolder.directCallIcon = (ImageView) convertView.findViewById(R.id.ivDirectCall);
			convertView.setTag(viewHolder);
		} 
		else 
			viewHolder = (RecentCallViewHolder) convertView.getTag();

		// Opened for the name and call-status lookups below and closed once the call-button icon
		// is chosen.
		ChatDatabase.getInstance(context).openDatabase();

        // Name precedence is as follows. A cached display name that is not all digits wins and is
        // also written back into call.subject. Next, a non-group record with no subject, or any
        // record whose subject minus "+" equals the title, shows the contact name or else
        // "+title". Group records show the subject with its fixed suffix removed. A subject equal
        // to the title shows "+title", and anything else shows the subject. Example: title
        // "15551234567" with subject "+15551234567" and no cached name shows the contact name, or
        // "+15551234567".
        if(Data.displayNames.containsKey(call.title) && !Data.displayNames.get(call.title).matches("[0-9]+"))
        {
            call.subject = Data.displayNames.get(call.title);
            viewHolder.nameView.setText(Data.displayNames.get(call.title));
        }
        else if((!call.title.startsWith("000000") && call.subject.equals("")) || call.subject.replace("+","").equals(call.title))
        {
            String contactName = ChatDatabase.getInstance(context).getContactName(call.title);

            if(!contactName.equals(""))
                viewHolder.nameView.setText(contactName);
            else
                viewHolder.nameView.setText("+" + call.title);
        }
        else if(call.title.startsWith("000000") )
            viewHolder.nameView.setText(call.subject.replace(" @ Voxly", ""));
		else if(call.subject.equals(call.title))
			viewHolder.nameView.setText("+" + call.title);
		else
			viewHolder.nameView.setText(call.subject);

        // A group record whose database call status is 1 gets the animated drawable, started here;
        // every other record gets the static call-button image.
        if(call.title.startsWith("000000"))
        {
            if(ChatDatabase.getInstance(context).getCallStatus(call.path) == 1)
            {
                viewHolder.directCallIcon.setImageResource(R.drawable.active_call_animation);
                AnimationDrawable frameAnimation = (AnimationDrawable) viewHolder.directCallIcon.getDrawable();
                frameAnimation.start();
            }
            else
                viewHolder.directCallIcon.setImageResource(R.drawable.custom_direct_call);
        }
        else
            viewHolder.directCallIcon.setImageResource(R.drawable.custom_direct_call);

        ChatDatabase.getInstance(context).closeDatabase();

		// The count appears only from two attempts up: retryCount 3 shows "(3)", while 1 or 0
		// shows nothing.
		if(call.retryCount>1)
			viewHolder.countView.setText("(" + call.retryCount + ")");
		else
			viewHolder.countView.setText("");

		// Tap handler that places a call; everything runs on the UI thread except the info-message
		// and call-log writes.
		viewHolder.directCallIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

                // Preventing multiple clicks, using threshold of 3 seconds
                if (SystemClock.elapsedRealtime() - viewHolder.lastClickTime < 3000){
                    return;
                }
                // The timestamp is stored before the checks below, so a tap that fails the network
                // or permission test still blocks further taps for three seconds.
                viewHolder.lastClickTime = SystemClock.elapsedRealtime();

                // Nothing happens without a network; on API 23 and later
                // MainActivity.checkOverlayPermission2 must also return true before any call is
                // attempted.
                if(NetworkUtils.isNetworkAvailable() && (Build.VERSION.SDK_INT < 23 || (Build.VERSION.SDK_INT >= 23 && MainActivity.checkOverlayPermission2((Activity) context,8))))
                {
				if(!call.title.startsWith("000000"))
                {
                com.google.android.gms.analytics.Tracker tracker = Data.getInstance().getTracker();   // Get tracker.
                com.google.android.gms.analytics.HitBuilders.EventBuilder cl = new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Android").setAction("Private call (recent calls)")
                        .setLabel(Data.connectionManager.getPhone());
                tracker.send(cl.build());

				// The country comes from the dialing code of "+title" and is used both for the
				// mobile check and for the rewrite below.
				String country =  Data.countriesByDialingCode.get(PhoneNumberUtils.getCountryCode("+"+call.title)).iso;
				String phoneNumber = call.title;

                // Outside BR, the number is checked as a leading "0" plus what removePrefixNoPlus2
                // returns; BR numbers are checked exactly as stored.
                if(!country.equals("BR"))
                    phoneNumber = "0" + PhoneNumberUtils.removePrefixNoPlus2(call.title);

				boolean mob = PhoneNumberUtils.isMobileNumber(phoneNumber, country);
				// Numbers not recognised as mobile need confirmation: the notNowText button places
				// the call anyway and reports the number through checkNumber, while noText only
				// closes the dialog.
				if( !mob)
				{
					final CustomYesNoDialog mobileDialog = new CustomYesNoDialog(context,R.layout.custom_dialog_yesno);
					mobileDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					mobileDialog.show();
					mobileDialog.messageText.setText(context.getString(R.string.dialog_check_mobile_text));
					mobileDialog.notNowText.setText(context.getString(R.string.dialog_check_mobile_yes));
					mobileDialog.noText.setText(context.getString(R.string.dialog_check_mobile_no));
					mobileDialog.notNowText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mobileDialog.dismiss();
							// Reports the rewritten local form, with the stored number as norm and
							// Data.getCurrentCountryIso() rather than the country derived above.
							checkNumber("0" + PhoneNumberUtils.removePrefixNoPlus2(call.title), call.title, Data.getCurrentCountryIso(), "RecentCalls");
							MainActivity.answerCount = 0;
							// No contact image is looked up on this path, so voipHelper gets an
							// empty image path; all these shared fields are filled before the call
							// screen is started and placeCall runs.
							Data.voipHelper = new ContactInfo(0, call.subject, "", "", call.title, null);
							Data.callType = "private";
							Data.dialedNumber = call.title;
							Data.callerName = "";
							Data.callDisplayName=call.subject;
							Data.logLevel = 2;
							Data.callIdentity = Data.connectionManager.getIdentity();

                            boolean canDrawOverlays = false;
                            if (Build.VERSION.SDK_INT >= 23)
                                canDrawOverlays = Settings.canDrawOverlays(Data.appContext);
                            else
                                canDrawOverlays = true;

                            // The full-screen activity is used only on API 23+ when the app cannot
                            // draw overlays and the stored overlay preference is also false; in
                            // every other case the overlay service is started.
                            if(Build.VERSION.SDK_INT >= 23 && !canDrawOverlays && !SettingsPrefs.isOverlayPermission(Data.currentActivity))
                            {
                                Intent intent = new Intent(Data.currentActivity, NonOverlayCallActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                // callerNumber is the phone part of the title, and isConf is
                                // "false" for private calls.
                                intent.putExtra("callerNumber", Utils2.getPhonePart(call.title));
                                intent.putExtra("callerName", Data.callerName);
                                intent.putExtra("isConf", "false");
                                intent.putExtra("identity", Data.callIdentity);
                                Data.currentActivity.startActivity(intent);
                                Data.currentActivity.overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
                            }
                            else
                            {
                                Intent i = new Intent(Data.currentActivity, CallOverlayViewService.class);
                                Data.currentActivity.startService(i);
                            }

							// The info message and call-log row are written on a background thread
							// after placeCall; addInfoMessage then starts a second thread of its
							// own.
							MainActivity.placeCall(call.title, false, false);
							new Thread(new Runnable() {
								public void run() {
									addInfoMessage("   " + Data.connectionManager.getIdentityName() + context.getString(R.string.info_outgoing_call), call.title + ":" + Data.connectionManager.getIdentity());
									Utils2.insertCallLog2(call.title, call.subject, 2, null);
								}
							}).start();
						}
					});

					mobileDialog.noText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mobileDialog.dismiss();
						}
					});
				}
				else
                {
					// Path for recognised mobile numbers: the same steps as the confirmed path,
					// plus the contact's image URI for voipHelper.
					MainActivity.answerCount = 0;

                    ChatDatabase.getInstance(context).openDatabase();
                    // The database is opened and closed just for this read, since getView closed
                    // its own session earlier.
                    String imgPath = ChatDatabase.getInstance(context).getContactUri(call.title);
                    ChatDatabase.getInstance(context).closeDatabase();

					Data.voipHelper = new ContactInfo(0,call.subject,"",imgPath,call.title,null);
					Data.callType = "private";
					Data.dialedNumber = call.title;
					Data.callerName = "";
					Data.callDisplayName=call.subject;
					Data.logLevel = 2;
					Data.callIdentity = Data.connectionManager.getIdentity();

                    boolean canDrawOverlays = false;
                    if (Build.VERSION.SDK_INT >= 23)
                        canDrawOverlays = Settings.canDrawOverlays(Data.appContext);
                    else
                        canDrawOverlays = true;

                    if(Build.VERSION.SDK_INT >= 23 && !canDrawOverlays && !SettingsPrefs.isOverlayPermission(Data.currentActivity))
                    {
                        Intent intent = new Intent(Data.currentActivity, NonOverlayCallActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra("callerNumber", Utils2.getPhonePart(call.title));
                        intent.putExtra("callerName", Data.callerName);
                        intent.putExtra("isConf", "false");
                        intent.putExtra("identity", Data.callIdentity);
                        Data.currentActivity.startActivity(intent);
                        Data.currentActivity.overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
                    }
                    else
                    {
                        Intent i = new Intent(Data.currentActivity, CallOverlayViewService.class);
                        Data.currentActivity.startService(i);
                    }

					MainActivity.placeCall(call.title, false, false);
					new Thread(new Runnable() {
						public void run() {
							addInfoMessage("   " + Data.connectionManager.getIdentityName() + context.getString(R.string.info_outgoing_call), call.title + ":" + Data.connectionManager.getIdentity());
							Utils2.insertCallLog2(call.title, call.subject, 2, null);
						}
					}).start();
				}
			}
                else
                {
					com.google.android.gms.analytics.Tracker tracker = Data.getInstance().getTracker();   // Get tracker.
					com.google.android.gms.analytics.HitBuilders.EventBuilder cl = new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Android").setAction("Group call (recent calls)")
							.setLabel(Data.connectionManager.getPhone());
					tracker.send(cl.build());

					ChatDatabase.getInstance(context).openDatabase();
					// The group id is the title with the "000000" marker removed, while the chat
					// itself is looked up by call.path.
					String gid = call.title.replace("000000", "");
					String jid = call.path;
					// Data.chat is assigned even when the lookup returns null; a missing chat
					// closes the database and shows a toast.
					Data.chat = ChatDatabase.getInstance(context).getChatByJid(jid);
					if(Data.chat != null)
					{
						// Members are read in the session opened above, which is closed at the end
						// of this branch whether or not a call is placed.
						List<GroupMember> gm = ChatDatabase.getInstance(context).getMembers2(Data.chat.jid);

						if(gm.size() > 0)
						{
							String dest = "";
							Data.callParticipants = new ArrayList<ContactInfo>();
							for(int i = 0; i < gm.size(); i++)
							{
								// Only selected members that are not the add_member entry join;
								// each one adds a participant at index i and appends its number to
								// dest.
								if(!gm.get(i).type.equals("add_member") && gm.get(i).selected==1)
								{
									try
									{
										Data.callParticipants.add(new ContactInfo(i, gm.get(i).name, "", gm.get(i).imageUri, gm.get(i).number, null, 300));

										String number = gm.get(i).number;
										// A number starting with 549 has those three digits
										// replaced by 54, e.g. 5491123456789 becomes 541123456789.
										if(number.startsWith("549"))
											number = "54" + number.substring(3);

										// Comma placement checks whether i is the last index, not
										// the last included member. For example, a and b selected
										// with an add_member entry last give "a,b,", and the trim
										// below turns that into "a,b".
										if(i==gm.size()-1)
											dest += number;
										else
											dest += number + ",";
									}
									catch(Exception e)
									{
										// A member whose data throws is logged and left out of
										// dest.
										e.printStackTrace();
									}
								}
							}

							if(gm.size() > 1 && dest.length() > 1)
								if(dest.substring(dest.length()-1,dest.length()).equals(","))
									dest = dest.substring(0, dest.length()-1);

							Logger.logWarning(logTag, "dest: " + dest);
							// The call proceeds only when dest is non-empty and is not just the
							// user's own number.
							if(!dest.equals(Data.connectionManager.getPhone()) && !dest.equals(""))
							{
								// The call log stores the "000000"-prefixed group id with the chat
								// name; addLog records the chat jid with the user's phone and the
								// current Unix seconds.
								Utils2.insertCallLog2("000000" + gid, Data.chat.name, 2, null);

								ChatDatabase.getInstance(context).addLog(new HistoryEntry(Data.chat.jid,Data.connectionManager.getPhone(),""+System.currentTimeMillis()/1000,2,1));

								Data.lastCountry=Data.chat.jid;
								// With exactly one member, that member becomes the display
								// contact; otherwise voipHelper gets the group name without
								// suffix, the chat image and the whole dest list.
								if(gm.size() == 1)
								{
									Data.voipHelper = new ContactInfo(0, gm.get(0).name, "", gm.get(0).imageUri, gm.get(0).number, null);
								}
								else
								{
									Data.voipHelper = new ContactInfo(0, call.subject.replace(" @ Voxly", ""), "", Data.chat.imagePath, dest, null);
								}

								Data.callType = "group";
								Data.logLevel = 2;
								Data.callDisplayName = call.subject.replace(" @ Voxly", "");

                                boolean canDrawOverlays = false;
                                if (Build.VERSION.SDK_INT >= 23)
                                    canDrawOverlays = Settings.canDrawOverlays(Data.appContext);
                                else
                                    canDrawOverlays = true;

                                if(Build.VERSION.SDK_INT >= 23 && !canDrawOverlays && !SettingsPrefs.isOverlayPermission(Data.currentActivity))
                                {
                                    // Unlike the private case, isConf is "true" and the jid's
                                    // phone part is passed as an extra.
                                    Intent intent = new Intent(Data.currentActivity, NonOverlayCallActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    intent.putExtra("callerNumber", Utils2.getPhonePart(call.title));
                                    intent.putExtra("callerName", "");
                                    intent.putExtra("isConf", "true");
                                    intent.putExtra("identity", Data.callIdentity);
                                    intent.putExtra("jid", Utils2.getPhonePart((call.path)));
                                    Data.currentActivity.startActivity(intent);
                                    Data.currentActivity.overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
                                }
                                else
                                {
                                    Intent i = new Intent(Data.currentActivity, CallOverlayViewService.class);
                                    Data.currentActivity.startService(i);
                                }

                                boolean isActive = false;
                                // A call status of 1 makes placeCall receive true as its third
                                // argument and skips the outgoing-group info message.
                                if(ChatDatabase.getInstance(context).getCallStatus(call.path) == 1)
                                    isActive = true;

								MainActivity.placeCall(dest, true, isActive);

                                if(!isActive)
								    addInfoMessage("   " + Data.connectionManager.getIdentityName() + context.getString(R.string.info_outgoing_group_call),call.path);
							}
						}

						ChatDatabase.getInstance(context).closeDatabase();
					}
					else
                    {
						ChatDatabase.getInstance(context).closeDatabase();
						CustomToast.showToast(Data.currentActivity, 1, context.getResources().getString(R.string.toast_group_not_exist));
					}
				}
                }
			}
		});

		// A null date leaves the time empty; otherwise the epoch milliseconds go through
		// formatRelativeDateTime.
		if(call.date!=null)
			viewHolder.timeView.setText(TimeUtils.formatRelativeDateTime(call.date.getTime()));
		else
			viewHolder.timeView.setText("");

		// Status 1 shows the in_call icon, 2 shows out_call, and any other value shows miss_call.
		if(call.status == 1)
			viewHolder.statusIcon.setImageResource(R.drawable.in_call);
		else if(call.status == 2)
			viewHolder.statusIcon.setImageResource(R.drawable.out_call);
		else
			viewHolder.statusIcon.setImageResource(R.drawable.miss_call);

        // Group avatar: the chat's stored image is loaded as a file when one exists at that path,
        // and otherwise parsed as a URI. Without a stored image, a colour image picked from the
        // title (when there is no subject) or from the subject is shown with initials over it,
        // falling back to the default picture.
        if(call.title.startsWith("000000"))
        {
            ChatDatabase.getInstance(context).openDatabase();
            String jid = call.path;
            String profileImagePath = ChatDatabase.getInstance(context).getChatUriByJid(jid);
            ChatDatabase.getInstance(context).closeDatabase();

            if(profileImagePath!=null && !profileImagePath.equals(""))
            {
                File f = new File(profileImagePath);
                if(f.exists())
                    Picasso.with(Data.appContext).load(Uri.fromFile(f)).placeholder(R.drawable.default_profile).resize(70,70).centerCrop().transform(new CircleTransform()).into(viewHolder.profileImage);
                else
                    Picasso.with(Data.appContext).load(Uri.parse(profileImagePath)).placeholder(R.drawable.default_profile).resize(70,70).centerCrop().transform(new CircleTransform()).into(viewHolder.profileImage);
                viewHolder.tempNameView.setText("");
            }
            else
            {
                File f = null;
                if(call.subject.equals(""))
                {
                    try
                    {
                        // The colour index is derived from the title here, because there is no
                        // subject to use.
                        String imgPath = Utils2.createColorImagePath(Utils2.colors.get(Utils2.getColorIndex(call.title)));
                        if (imgPath != null)
                            f = new File(imgPath);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    try {
                        String imgPath = Utils2.createColorImagePath(Utils2.colors.get(Utils2.getColorIndex(call.subject)));
                        if (imgPath != null)
                            f = new File(imgPath);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                if(f!=null && f.exists())
                {
                    Logger.logInfo(logTag, call.subject + " " + call.title + " imgFile exist");
                    Picasso.with(Data.appContext).load(Uri.fromFile(f)).placeholder(R.drawable.default_profile).resize(70,70).centerCrop().transform(new CircleTransform()).into(viewHolder.profileImage);

                    String [] users = null;
                    String initials = "";
                    try
                    {
                        // Initials are the first letters of the first two words of the subject
                        // without its suffix, or the first two characters of the full subject for
                        // a single word; "Team Alpha" gives "TA". A subject shorter than two
                        // characters throws, leaving initials empty.
                        users = call.subject.replace(" @ Voxly", "").split(" ");
                        if(users.length>1)
                            initials = users[0].substring(0,1) + users[1].substring(0,1);
                        else
                            initials = call.subject.substring(0,2);

                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    viewHolder.tempNameView.setText(initials.toUpperCase());
                }
                else
                {
                    // The pending Picasso load is cancelled before the default image is set, so a
                    // late result for a recycled row cannot replace it.
                    Picasso.with(Data.appContext).cancelRequest(viewHolder.profileImage);
                    viewHolder.profileImage.setImageResource(R.drawable.default_profile);
                    viewHolder.tempNameView.setText("");
                }
            }

        }
        else
        {
            // Private avatar order: a per-number JPEG in a fixed storage folder, then a contacts
            // URI containing "content", then a "content" URI stored in call.body, then the colour
            // image with initials, then the default picture.
            ChatDatabase.getInstance(context).openDatabase();
            String imgPath = ChatDatabase.getInstance(context).getContactUri(call.title);
            ChatDatabase.getInstance(context).closeDatabase();

            // The file name is the raw title plus ".jpeg", with no "+".
            File imgFile = new File("/storage/emulated/0/.VoxlyData/" + call.title + ".jpeg");
            if(imgFile.exists()) {
                viewHolder.tempNameView.setText("");
                Picasso.with(Data.appContext).load(Uri.fromFile(imgFile)).placeholder(R.drawable.default_profile).resize(70,70).centerCrop().transform(new CircleTransform()).into(viewHolder.profileImage);
            }
            else if(imgPath!= null && imgPath.contains("content"))
            {
                Uri imageUri = Uri.parse(imgPath);
                if(imageUri != null)
                {
                    viewHolder.tempNameView.setText("");
                    Picasso.with(Data.appContext).load(imageUri).placeholder(R.drawable.default_profile).resize(70,70).centerCrop().transform(new CircleTransform()).into(viewHolder.profileImage);
                }
            }
            else if(call.body!= null && call.body.contains("content"))
            {
                Uri imageUri = Uri.parse(call.body);
                if(imageUri != null)
                {
                    viewHolder.tempNameView.setText("");
                    Picasso.with(Data.appContext).load(imageUri).placeholder(R.drawable.default_profile).resize(70,70).centerCrop().transform(new CircleTransform()).into(viewHolder.profileImage);
                }
            }
            else
            {
                // The colour index comes from the subject, unlike the group branch, which falls
                // back to the title.
                String colorImgPath = Utils2.createColorImagePath(Utils2.colors.get(Utils2.getColorIndex(call.subject)));
                if(colorImgPath!=null)
                {
                    File f = new File(colorImgPath);
                    if(f.exists())
                    {
                        Picasso.with(Data.appContext).load(Uri.fromFile(f)).placeholder(R.drawable.default_profile).resize(70,70).centerCrop().transform(new CircleTransform()).into(viewHolder.profileImage);

                        String [] users = null;
                        String initials = "";
                        try
                        {
                            // First letters of two words are used only when both words have at
                            // least two characters; otherwise the first two characters of the
                            // subject. "Ana Lima" gives "AL" and "Jo B" gives "JO"; a
                            // one-character subject throws and leaves initials empty.
                            users = call.subject.split(" ");
                            if(users.length>1)
                            {
                                if(users[0].length()>1 && users[1].length()>1)
                                    initials = users[0].substring(0,1) + users[1].substring(0,1);
                                else
                                    initials = call.subject.substring(0,2);
                            }
                            else
                                initials = call.subject.substring(0,2);

                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                        viewHolder.tempNameView.setText(initials.toUpperCase());
                    }
                    else
                    {
                        Picasso.with(Data.appContext).cancelRequest(viewHolder.profileImage);
                        viewHolder.profileImage.setImageResource(R.drawable.default_profile);
                        viewHolder.tempNameView.setText("");
                    }
                }
                else
                {
                    Picasso.with(Data.appContext).cancelRequest(viewHolder.profileImage);
                    viewHolder.profileImage.setImageResource(R.drawable.default_profile);
                    viewHolder.tempNameView.setText("");
                }
            }
        }

		return convertView;
	}

	/**
	 * Searches allCalls ignoring case: a record matches when its lowercased subject or its title
	 * contains the lowercased text, and null or empty text returns all of allCalls.
	 */
	private class CallFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint)
		{
			constraint = constraint == null ? null : constraint.toString().toLowerCase();
			FilterResults result = new FilterResults();
			if(constraint != null)
			{
				if (constraint.toString().length() > 0)
				{
					ArrayList<HistoryRecord> filteredCalls = new ArrayList<HistoryRecord>();

					for (int i = 0, l = allCalls.size(); i < l; i++)
					{
						final HistoryRecord call = allCalls.get(i);

						// Titles are compared without lowercasing, which matters only if a title
						// contains letters.
						if (call.subject.toLowerCase().contains(constraint) || call.title.contains(constraint))
						{
							filteredCalls.add(call);
						}
					}

					result.count = filteredCalls.size();
					result.values = filteredCalls;
				
			}
			else 
			{
				synchronized (this) 
				{
					result.values = allCalls;

					result.count = allCalls.size();
					
				}

			}
			}
			else
			{
				synchronized (this) {
					result.values = allCalls;
					
					result.count = allCalls.size();
					
				}

			}
			return result;
		}


		@Override
		protected void publishResults(CharSequence constraint, FilterResults results)
		{
			// clear() empties the list that was given to the constructor, so calls is first
			// pointed at the result. Since allCalls is a separate copy, clearing never loses it,
			// and the adapter is then refilled from the result one add at a time.
			calls = (ArrayList<HistoryRecord>) results.values;
			notifyDataSetChanged();
			clear();

			for (int i = 0, l = calls.size(); i < l; i++) {
				add(calls.get(i));
			}
			notifyDataSetInvalidated();

		}

	}
}
