/*
 * Lets the user pick contacts either to open a one-to-one chat at once or to collect several
 * members for a new group. In chat mode one tap adds the contact to selectedContacts and
 * openNextScreen stores a ChatRecord and launches ChatActivity. In any other mode, taps toggle
 * each contact's flags and its place in selectedContacts, which the member grid shows through
 * selectedAdapter, and the next button opens CreateGroupSecondLevelActivity once two or more are
 * chosen. Views, adapters and animations sit in static fields reachable without an instance, and
 * the animation callbacks finish the layout changes after the top member strip slides in or out.
 */
package com.quatelin.group;

import adapters.ContactCheckAdapter;
import adapters.GroupMemberAdapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.quatelin.R;
import com.quatelin.chat.ChatActivity;
import com.quatelin.main.MainActivity;
import com.quatelin.main.chats.ChatsFragment;

import data.ChatDatabase;
import data.ChatRecord;
import data.ContactInfo;
import data.Data;

import java.util.ArrayList;
import java.util.List;

import services.CallOverlayViewService;

import utils.Logger;
import utils.NetworkUtils;
import utils.views.stickylistheaders.StickyListHeadersListView;

import dialogs.CustomToast;

public class CreateGroupActivity extends AppCompatActivity implements AnimationListener {
	/**
	 * Set to the running instance in onCreate; onDestroy compares against it before clearing the
	 * other static fields.
	 */
	public static Activity activity;
	private ImageView backButton;
	private EditText searchEditText;
	private RelativeLayout newGroupLayout;
	private GridView gridView;
	private ImageView searchButton;
	private ImageView nextImage;
	private TextView nextTextView;
	private TextView titleView;
	public static StickyListHeadersListView contactsList;
	public static GroupMemberAdapter selectedAdapter;
	/**
	 * True while the search field replaces the title; both onItemClick and toggleSearch read it
	 * and reset it to false when closing search.
	 */
	private boolean searchVisible = false;
	public static ContactCheckAdapter contactAdapter;
	/**
	 * Holds chosen contacts in tap order; selectedAdapter wraps this same list, so each add or
	 * remove must be followed by selectedAdapter.notifyDataSetChanged for the grid to match.
	 */
	public static List<ContactInfo> selectedContacts;
	public static Animation fadeOutAnimation;
	public static Animation fadeInAnimation;
	public static Animation slideDownAnimation;
	public static Animation slideUpAnimation;
	public static RelativeLayout topLayout;
	public static ImageView blackBackground;
	/**
	 * "CreateChat" makes a tap open a chat directly; any other value, including the default "" and
	 * "CreateGroup", goes through the multi-select toggling in onItemClick.
	 */
	private String createType = "";

	/**
	 * Must run after setContentView, since every findViewById here looks into that layout; each
	 * call also starts a fresh, empty selectedContacts list.
	 */
	private void initViews() {
		contactsList = (StickyListHeadersListView) findViewById(R.id.lvContacts);
		topLayout = (RelativeLayout) findViewById(R.id.rlTop);
		blackBackground = (ImageView) findViewById(R.id.ivBlackBg);
		gridView = (GridView) findViewById(R.id.gridView1);
		searchButton = (ImageView) findViewById(R.id.ivSearch);
		nextImage = (ImageView) findViewById(R.id.ivNext);
		titleView = (TextView) findViewById(R.id.tvTitle);
		nextTextView = (TextView) findViewById(R.id.tvNext);
		searchEditText = (EditText) findViewById(R.id.edtSearch);
		newGroupLayout = (RelativeLayout) findViewById(R.id.rlNewGroup);

		backButton = (ImageView) findViewById(R.id.ivTopBack);
		selectedContacts = new ArrayList<ContactInfo>();
		selectedAdapter = new GroupMemberAdapter(this, R.layout.overlay_in_call, selectedContacts);
		gridView.setAdapter(selectedAdapter);

		// Create animations
		fadeOutAnimation = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fast_fade_out);
		fadeInAnimation = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fast_fade_in);
		slideDownAnimation = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.slide_down_create_group);
		slideUpAnimation = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.slide_up_create_group);

		// Set animation listeners
		fadeOutAnimation.setAnimationListener(this);
		fadeInAnimation.setAnimationListener(this);
		slideDownAnimation.setAnimationListener(this);
		slideUpAnimation.setAnimationListener(this);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Once the strip has slid in, the list is re-anchored below rlTop and its ALIGN_PARENT_TOP
		// rule is cleared (a value of 0 removes a rule), so rows start under the member strip
		// instead of behind it.
		if (animation == slideDownAnimation) {
			LayoutParams params = (LayoutParams) contactsList.getLayoutParams();
			params.addRule(RelativeLayout.BELOW, R.id.rlTop);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			contactAdapter.notifyDataSetChanged();
		}
		if (animation == slideUpAnimation) {
			LayoutParams params = (LayoutParams) contactsList.getLayoutParams();
			// The strip is hidden only here, after sliding out, so it stays drawn for the whole
			// slide-up.
			topLayout.setVisibility(View.GONE);
		}

		if (animation == fadeInAnimation) {
			blackBackground.setVisibility(View.VISIBLE);
		}
		if (animation == fadeOutAnimation) {
			// Hiding the overlay only at the end lets the fade-out stay visible until it
			// completes.
			blackBackground.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {
		// The overlay must be visible before the fade-in starts, or the animation would have
		// nothing to draw.
		if (animation == fadeInAnimation) {
			blackBackground.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_group);
		Data.connectionState = "CreateGroupActivity";
		activity = this;
		Data.currentActivity = this;


		initViews();
		Data.connectionConfig.reconnect();
		// Without extras createType keeps its default "", which takes the group branch below.
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			createType = extras.getString("CreateType");
		}

		// Set the title according to the create type
		if (createType != null && createType.equals("CreateChat")) {
			titleView.setText(getResources().getString(R.string.create_chat_title));
			newGroupLayout.setVisibility(View.VISIBLE);
		}
		else {
			titleView.setText(getResources().getString(R.string.create_group_title));
			newGroupLayout.setVisibility(View.GONE);
		}


		// Switches the same screen from chat mode to group mode in place; contacts already in
		// selectedContacts stay.
		newGroupLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				createType = "CreateGroup";
				titleView.setText(getResources().getString(R.string.create_group_title));
				newGroupLayout.setVisibility(View.GONE);

			}
		});




		/**
		 * Reset flags to 0 for every contact
		 */
		for (int i = 0; i < Data.contacts.size(); i++) {
			// flags 1 marks a contact as checked and 0 as unchecked; clearing them here means no
			// contact starts out checked from an earlier visit.
			Data.contacts.get(i).flags = 0;
		}
		contactAdapter = new ContactCheckAdapter(this);
		contactsList.setAdapter(contactAdapter);

		/**
		 * List item click
		 */

		contactsList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

				if (createType.equals("CreateChat")) {

					// With exactly one entry, openNextScreen takes its single-chat branch.
					selectedContacts.add(ContactCheckAdapter.visibleContacts.get(position));

					openNextScreen();

				}
				else {
					// Closing search first; filter("") asks the adapter to show all contacts
					// again.
					if (searchVisible) { // Escape from search on clicked
						searchEditText.setText("");
						titleView.setVisibility(View.VISIBLE);
						searchEditText.setVisibility(View.INVISIBLE);
						((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
						try {
							contactAdapter.getFilter().filter("");
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						searchVisible = false;
					}

					// A nonzero flag means the contact is already selected, so this tap deselects
					// it; otherwise it is marked 1 and appended.
					if (ContactCheckAdapter.visibleContacts.get(position).flags != 0) {
						ContactCheckAdapter.visibleContacts.get(position).flags = 0;
						for (int i = 0; i < selectedContacts.size(); i++) {
							// Matches by number rather than by object, removing only the first
							// entry with that number.
							if (selectedContacts.get(i).number.equals(ContactCheckAdapter.visibleContacts.get(position).number)) {
								selectedContacts.remove(i);

								selectedAdapter.notifyDataSetChanged();
								break;
							}
						}
					}
					else {
						ContactCheckAdapter.visibleContacts.get(position).flags = 1;
						selectedContacts.add(ContactCheckAdapter.visibleContacts.get(position));
						selectedAdapter.notifyDataSetChanged();
					}
					contactAdapter.notifyDataSetChanged();


					Logger.logInfo("CreateGroupActivity", "createType: " + createType);
					// Toggle the value of the next button
					if (createType.equals("CreateChat") && selectedContacts.size() > 0) {
						nextImage.setImageResource(R.drawable.next_red);
						nextTextView.setTextColor(Color.parseColor("#f53333"));
					}
					else if (createType.equals("CreateGroup") && selectedContacts.size() > 1) {
						nextImage.setImageResource(R.drawable.next_red);
						nextTextView.setTextColor(Color.parseColor("#f53333"));
					}
					else {
						nextImage.setImageResource(R.drawable.next_grey);
						nextTextView.setTextColor(Color.parseColor("#858585"));
					}

					// Example: selecting A then B brings size to 2 and slides the strip in;
					// deselecting B leaves size 1 and the strip stays; deselecting A brings size 0
					// and slides it out.
					if (selectedContacts.size() > 1 && topLayout.getVisibility() == View.GONE) {
						topLayout.setVisibility(View.VISIBLE);
						topLayout.startAnimation(slideDownAnimation);
					}
					else if (selectedContacts.size() == 0 && topLayout.getVisibility() == View.VISIBLE) {
						// Visibility is not changed here; onAnimationEnd sets GONE once the slide
						// finishes.
						topLayout.startAnimation(slideUpAnimation);
					}
				}

			}
		});

		/**
		 * Next button click
		 */
		nextImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The network check only blocks when more than one contact is chosen, so a single
				// chat can still open offline; in chat mode with nothing selected, openNextScreen
				// does nothing.
				if (createType.equals("CreateChat") || (createType.equals("CreateGroup") && selectedContacts.size() > 1))
					if (!NetworkUtils.isNetworkAvailable() && selectedContacts.size() > 1) {
						CustomToast.showToast(CreateGroupActivity.this, 1, getResources().getString(R.string.toast_no_connection));
					}
					else
						openNextScreen();
			}
		});
		/**
		 * Search text view click
		 */
		searchButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleSearch();
			}
		});
		titleView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleSearch();
			}
		});
		/**
		 * Back from the top layout
		 */
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

	}

	private void openNextScreen() {
		// Chooses by count: more than one opens the group naming step, exactly one opens a chat,
		// zero does nothing.
		if (selectedContacts.size() > 1) {
			// The fade-in darkens this screen behind the next one; onAnimationStart makes the
			// overlay visible first.
			blackBackground.startAnimation(fadeInAnimation);
			Intent i = new Intent(Data.currentActivity, CreateGroupSecondLevelActivity.class);
			startActivity(i);
			overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_slide_up);
		}
		else if (selectedContacts.size() == 1) {// start chat activity
			// The contact's number doubles as the chat partner id and as the first half of the
			// chat id "number:identity".
			String displayName = selectedContacts.get(0).number;
			// Seconds since the epoch as text; for example 1234567 ms becomes "1234".
			String timeStamp = System.currentTimeMillis() / 1000 + "";

			// The database is opened before addChat and closed right after it.
			ChatDatabase.getInstance(Data.currentActivity).openDatabase();
			/**
			 * Generate chat record for database
			 */
			ChatRecord historyRecord = new ChatRecord(displayName + ":" + Data.connectionManager.getIdentity(), selectedContacts.get(0).name, "", selectedContacts
					.get(0).name, Data.connectionManager.getIdentity(), "chat", timeStamp, timeStamp, "chatMutingTime", "chatMutedTill", "true", "false", "false",
					"true", selectedContacts.get(0).imagePath + "");
			// Stored before ChatsFragment.updateChats2 runs, so the refreshed chat list includes
			// the new chat, and it is also kept as Data.chat.
			ChatDatabase.getInstance(Data.currentActivity).addChat(historyRecord);
			ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
			ChatsFragment.updateChats2();
			Data.chat = historyRecord;

			// ChatActivity receives the partner id, the combined chat id, the contact name and the
			// type "chat" as extras.
			Intent launchChat = new Intent(Data.currentActivity, ChatActivity.class);
			launchChat.putExtra("toJid", displayName);
			launchChat.putExtra("chatJid", displayName + ":" + Data.connectionManager.getIdentity());
			launchChat.putExtra("chatName", selectedContacts.get(0).name);
			launchChat.putExtra("type", "chat");
			Data.currentActivity.startActivity(launchChat);
			overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
			// Data.currentActivity was set to this instance in onCreate, so this normally closes
			// the picker and Back from the chat does not return here.
			Data.currentActivity.finish();
		}

	}

	/**
	 * Open or close search
	 */
	protected void toggleSearch() {
		// Closing restores the title, hides the keyboard and clears the filter; opening shows the
		// field and attaches a watcher that filters on each text change.
		if (searchVisible) {
			titleView.setVisibility(View.VISIBLE);
			searchEditText.setVisibility(View.INVISIBLE);
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
			try {
				contactAdapter.getFilter().filter("");
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			searchVisible = false;
		}
		else {
			titleView.setVisibility(View.INVISIBLE);
			searchEditText.setVisibility(View.VISIBLE);
			/**
			 * The callback of search EditText
			 */
			searchEditText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					try {
						contactAdapter.getFilter().filter(s.toString());
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});

			// Focus comes first so the soft keyboard opens for the search field.
			searchEditText.requestFocus();
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
			searchVisible = true;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Bundle extras = intent.getExtras();
		if (extras != null) {
			Logger.logInfo("CreateGroupActivity", "finish ");
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// MainActivity.appVisible is false while paused and set back to true in onResume.
		MainActivity.appVisible = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		MainActivity.appVisible = true;

		Logger.logInfo("CreateGroupActivity", "createGroup() Data.closeCreateGroup: " + Data.closeCreateGroup);
		// A one-shot close request: the flag is cleared before finishing so the next launch is not
		// closed as well.
		if (Data.closeCreateGroup) {
			Data.closeCreateGroup = false;
			finish();
		}

		try {
			// During an active call the floating call view is added back to the window; any
			// exception, such as the view already being attached, is printed and ignored.
			if (Data.activeCall) {
				CallOverlayViewService.windowManager.addView(CallOverlayViewService.floatingView, CallOverlayViewService.layoutParams);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// Redraws the list so flags changed while this screen was paused show correctly.
			if (contactAdapter != null)
				contactAdapter.notifyDataSetChanged();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only logs; nothing is written to outState.
		Logger.logInfo("CreateGroupActivity", "onSaveInstanceState()");
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drop static references to this screen so its views and adapters can be collected.
		if (activity == this) {
			activity = null;
			contactsList = null;
			selectedAdapter = null;
			contactAdapter = null;
			fadeOutAnimation = null;
			fadeInAnimation = null;
			slideDownAnimation = null;
			slideUpAnimation = null;
			topLayout = null;
			blackBackground = null;
		}
	}

}
