/*
 * Runs an on-screen dial pad for typing a phone number, then adds that number to a group chat.
 * Each key press inserts a character at the cursor of the phone field, paints the key red and
 * starts that key's own fade-out animation. onAnimationEnd later restores the key's white and
 * black colors. The next button checks the length and, depending on the "activity" extra, either
 * stores the member in the chat database and messages the server (GroupEdit) or only appends it to
 * GroupInfoActivity.members (GroupInfo). Several views and animations are static; onDestroy clears
 * them only while this instance still owns them.
 */
package com.quatelin.group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatelin.R;
import com.quatelin.call.CountrySelectorActivity;
import com.quatelin.main.MainActivity;

import data.ChatDatabase;
import data.Data;
import data.GroupMember;

import dialogs.CustomToast;

import utils.PhoneNumberUtils;
import utils.Utils2;

public class EnterNumberActivity extends Activity implements Animation.AnimationListener {

	/**
	 * Static, so other classes can reach the field without a reference to this activity; it is
	 * null after the owning instance is destroyed.
	 */
	public static EditText phoneInput;
	private ImageView backButton;
	private TextView nextButton;
	private ImageView keyButton0,keyButton1, keyButton2, keyButton3, keyButton4, keyButton5, keyButton6, keyButton7, keyButton8, keyButton9, keyButtonStar, keyButtonHash;
	private TextView digitLabel0, digitLabel1, digitLabel2, digitLabel3, digitLabel4, digitLabel5, digitLabel6, digitLabel7, digitLabel8, digitLabel9, starLabel, hashLabel;
	/**
	 * Set in bindViews and cleared in onDestroy, like the other static view fields.
	 */
	public static RelativeLayout keypadLayout;
	private TextView subLabel0, subLabel1, subLabel2, subLabel3, subLabel4, subLabel5, subLabel6, subLabel7, subLabel8, subLabel9;
	private Menu optionsMenu;
	private ImageView deleteButton;
	public static Activity activity;
	/**
	 * Each key has its own instance so onAnimationEnd can tell, by identity, which key's fade
	 * finished; one shared animation could not say which key to restore.
	 */
	public static Animation keyAnim0, keyAnim1, keyAnim2, keyAnim3, keyAnim4, keyAnim5, keyAnim6, keyAnim7, keyAnim8, keyAnim9, keyAnimStar, keyAnimHash;
	public static TextView prefixView;
	private ImageView flagView;
	/**
	 * Stays empty when the intent carries no extras; then neither group branch in the next button
	 * runs and the screen just finishes.
	 */
	private String sourceActivity = "";
	int state = 1;
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enter_number);
		// Data.currentActivity is what the database calls and the resource lookups in onResume use
		// as their context.
		activity = this;
		Data.currentActivity = this;
		
		// bindViews must run first, because bindListeners calls setOnClickListener on the fields
		// it fills; reversed, the first call would throw a NullPointerException.
		bindViews();
		bindListeners();
	
		
		phoneInput.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf"));
		// keep the soft keyboard hidden; input comes from the on-screen keypad
		phoneInput.setOnTouchListener (new OnTouchListener() {
	        @Override 
	        public boolean onTouch (View v, MotionEvent event) {
	            // The event is passed on so a tap still moves the cursor, then the keyboard is
	            // hidden; returning true stops the EditText from handling the touch again and
	            // reopening it.
	            v.onTouchEvent (event);
	            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService (Context.INPUT_METHOD_SERVICE);
	            if (imm != null)
	                imm.hideSoftInputFromWindow (v.getWindowToken (), 0);
	            return true;
	        }
	    });
		
		
		Bundle extras = getIntent().getExtras();
		
		if(extras != null)
			sourceActivity = extras.getString("activity");
		
		// The prefix and the flag both open the country selector; onResume re-reads the prefix and
		// flag each time this screen comes back.
		prefixView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EnterNumberActivity.this, CountrySelectorActivity.class);
				startActivity(intent);
			}
		});
		
		flagView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EnterNumberActivity.this, CountrySelectorActivity.class);
				startActivity(intent);
			}
		});

		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EnterNumberActivity.this.onBackPressed();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		this.optionsMenu = menu;
		getMenuInflater().inflate(R.menu.menu_enter_number, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The result is ignored, so every menu item falls through to the default handling.
		item.getItemId();

		return super.onOptionsItemSelected(item);
	}

	private void bindListeners() {

		// Deletes the character just before the cursor. For "12345" with the cursor at 3, this
		// gives "12" + "45" = "1245" and moves the cursor to 2. With the cursor at 0, nothing is
		// removed.
		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// remove character from cursor
				if(phoneInput.getText().toString().length() > 0) {
					int pos = phoneInput.getSelectionStart();

					if(pos != 0)
					{
						// Any exception thrown by substring or setSelection is caught and printed,
						// and the text is left as it was.
						try
						{
							phoneInput.setText(phoneInput.getText().toString().substring(0,(pos-1)).concat(phoneInput.getText().toString().substring(pos,phoneInput.getText().toString().length())));
							if(pos-1 < phoneInput.getText().toString().length()+1)
							{
								phoneInput.setSelection(pos-1);
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		});
		
		// Returning true consumes the long press, so the single-character delete above does not
		// also fire.
		deleteButton.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				//delete all
				if(phoneInput.getText().toString().length() > 0) {
					phoneInput.setText("");
				}
				return true;
			}
		});

		// All twelve keys follow the same pattern: vibrate, insert the key's character, paint the
		// key red with white labels, then start its fade. The colors are restored when that fade
		// ends.
		keyButton0.setOnClickListener(new OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				vibrate2();
				insertAtCursor("0");
				keyButton0.setBackgroundColor(0xFFFF0000);
				digitLabel0.setTextColor(0xFFFFFFFF);
				subLabel0.setTextColor(0xFFFFFFFF);
				keyButton0.startAnimation(keyAnim0);
			}
		});

		keyButton1.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				vibrate2();  
				insertAtCursor("1");
				keyButton1.setBackgroundColor(0xFFFF0000);
				digitLabel1.setTextColor(0xFFFFFFFF);
				subLabel1.setTextColor(0xFFFFFFFF);
				keyButton1.startAnimation(keyAnim1);
			}
		});

		keyButton2.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				vibrate2();  
				insertAtCursor("2");
				keyButton2.setBackgroundColor(0xFFFF0000);
				digitLabel2.setTextColor(0xFFFFFFFF);
				subLabel2.setTextColor(0xFFFFFFFF);
				keyButton2.startAnimation(keyAnim2);
			}
		});

		keyButton3.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				vibrate2();  
				insertAtCursor("3");
				keyButton3.setBackgroundColor(0xFFFF0000);
				digitLabel3.setTextColor(0xFFFFFFFF);
				subLabel3.setTextColor(0xFFFFFFFF);
				keyButton3.startAnimation(keyAnim3);
			}
		});

		keyButton4.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				vibrate2();  
				insertAtCursor("4");
				keyButton4.setBackgroundColor(0xFFFF0000);
				digitLabel4.setTextColor(0xFFFFFFFF);
				subLabel4.setTextColor(0xFFFFFFFF);
				keyButton4.startAnimation(keyAnim4);
			}
		});

		keyButton5.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				vibrate2();  
				insertAtCursor("5");
				keyButton5.setBackgroundColor(0xFFFF0000);
				digitLabel5.setTextColor(0xFFFFFFFF);
				subLabel5.setTextColor(0xFFFFFFFF);
				keyButton5.startAnimation(keyAnim5);
			}
		});

		keyButton6.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				vibrate2();  
				insertAtCursor("6");
				keyButton6.setBackgroundColor(0xFFFF0000);
				digitLabel6.setTextColor(0xFFFFFFFF);
				subLabel6.setTextColor(0xFFFFFFFF);
				keyButton6.startAnimation(keyAnim6);
			}
		});

		keyButton7.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				vibrate2();  
				insertAtCursor("7");
				keyButton7.setBackgroundColor(0xFFFF0000);
				digitLabel7.setTextColor(0xFFFFFFFF);
				subLabel7.setTextColor(0xFFFFFFFF);
				keyButton7.startAnimation(keyAnim7);
			}
		});

		keyButton8.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				vibrate2();  
				insertAtCursor("8");
				keyButton8.setBackgroundColor(0xFFFF0000);
				digitLabel8.setTextColor(0xFFFFFFFF);
				subLabel8.setTextColor(0xFFFFFFFF);
				keyButton8.startAnimation(keyAnim8);
			}
		});

		keyButton9.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				vibrate2();  
				insertAtCursor("9");
				keyButton9.setBackgroundColor(0xFFFF0000);
				digitLabel9.setTextColor(0xFFFFFFFF);
				subLabel9.setTextColor(0xFFFFFFFF);
				keyButton9.startAnimation(keyAnim9);
			}
		});

		keyButtonStar.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				vibrate2();  
				insertAtCursor("*");
				keyButtonStar.setBackgroundColor(0xFFFF0000);
				starLabel.setTextColor(0xFFFFFFFF);
				keyButtonStar.startAnimation(keyAnimStar);
			}
		});

		// Returning true consumes the long press, so a long press inserts exactly one "*" and,
		// unlike a tap, gives no vibration.
		keyButtonStar.setOnLongClickListener(new OnLongClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public boolean onLongClick(View view) {
				insertAtCursor("*");
				keyButtonStar.setBackgroundColor(0xFFFF0000);
				starLabel.setTextColor(0xFFFFFFFF);
				keyButtonStar.startAnimation(keyAnimStar);
				return true;
			}
		});

		keyButtonHash.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				vibrate2();  
				insertAtCursor("#");
				keyButtonHash.setBackgroundColor(0xFFFF0000);
				hashLabel.setTextColor(0xFFFFFFFF);
				keyButtonHash.startAnimation(keyAnimHash);
			}
		});

		// Same as the star long press: one "#" inserted, no vibration, and the click listener does
		// not also run.
		keyButtonHash.setOnLongClickListener(new OnLongClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public boolean onLongClick(View view) {
				insertAtCursor("#");
				keyButtonHash.setBackgroundColor(0xFFFF0000);
				hashLabel.setTextColor(0xFFFFFFFF);
				keyButtonHash.startAnimation(keyAnimHash);
				return true;
			}
		});
		
		// An empty field closes the screen without adding anyone. Fewer than 7 characters shows a
		// toast and keeps the screen open. The count includes "*" and "#", so "12*#567" passes.
		// Anything else is added according to sourceActivity, and then the screen finishes.
		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(phoneInput.getText().toString().equals("")) {
					finish();
				}
				else if(phoneInput.getText().toString().length() < 7)
				{
					CustomToast.showToast(EnterNumberActivity.this, 2, getResources().getString(R.string.toast_number_is_not_valid));
				}
				else {

					if(!phoneInput.getText().toString().equals("")) {
						if(sourceActivity.equals("GroupEdit"))
						{
							GroupMember newMember;
							// The number is stripped first, then formatted with the current
							// Data.defaultCountryIso. This stored form is also the key sent to the
							// server.
							String phoneNo2 = PhoneNumberUtils.formatNumber(PhoneNumberUtils.stripNonDigits(phoneInput.getText().toString()), Data.defaultCountryIso);
							
							// The formatted number fills two of the constructor's arguments; the
							// color image path comes from the color index looked up for "New
							// Contact".
							newMember = new GroupMember(Data.chat.jid, phoneNo2, "none", "true", "false", "true", "memberColor", phoneNo2, Utils2.createColorImagePath(Utils2.colors.get(Utils2.getColorIndex("New Contact"))));
							// The singleton is opened, written and closed in that order around the
							// single insert.
							ChatDatabase.getInstance(Data.currentActivity).openDatabase();
							ChatDatabase.getInstance(Data.currentActivity).addMember(newMember);
							ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
							
							// Both group screens refresh their lists only after the member is in
							// the database.
							GroupEditActivity.refreshMembers();
							GroupInfoActivity.updateMemberList2();
							
							Data.connectionConfig.groupInvite2(Data.chat.jid, phoneNo2, true, Data.chat.name);
							// A sendAddUserMessage2 failure is only logged. The screen still finishes.
							try {
								Data.connectionConfig.sendAddUserMessage2(Data.chat.jid, phoneNo2);
							}catch(Exception e){
								e.printStackTrace();
							}
						}
						else if(sourceActivity.equals("GroupInfo"))
						{
							GroupMember newMember;
							String phoneNo2 = PhoneNumberUtils.formatNumber(PhoneNumberUtils.stripNonDigits(phoneInput.getText().toString()), Data.defaultCountryIso);
							
							newMember = new GroupMember(Data.chat.jid, phoneNo2, "none", "true", "false", "true", "memberColor", phoneNo2, Utils2.createColorImagePath(Utils2.colors.get(Utils2.getColorIndex("New Contact"))));
							
							// Adds the member only to the in-memory list; this branch writes
							// nothing to the database and sends nothing to the server.
							GroupInfoActivity.members.add(newMember);
							GroupInfoActivity.skipMemberReload = true;
						}
						// Runs for both branches, and also when sourceActivity matches neither, in
						// which case nothing is added.
						finish();
					}
				}
			}
		});
	}

	/**
	 * Inserts text at the cursor and puts the cursor after it. For "1234" with the cursor at 2,
	 * inserting "5" gives "12534" and moves the cursor to 3. A negative selection start is treated
	 * as 0, so the text goes at the front.
	 */
	private void insertAtCursor(String text) {
		String str = phoneInput.getText().toString();
		int pos = phoneInput.getSelectionStart()>=0?phoneInput.getSelectionStart():0;
		StringBuilder sb = new StringBuilder(str);
		sb.insert(pos, text);
		// setText does not keep the cursor where it was, so setSelection must follow to restore
		// it.
		phoneInput.setText(sb.toString());
		phoneInput.setSelection(pos+text.length());


	}

	/**
	 * Looks up every view by its layout id and loads one fade_out animation per key, each
	 * reporting back to this activity.
	 */
	private void bindViews() {
		backButton = (ImageView) findViewById(R.id.ivTopBack);
		nextButton = (TextView) findViewById(R.id.tvNext);
		
		phoneInput = (EditText) findViewById(R.id.etPhone);
		deleteButton = (ImageView) findViewById(R.id.ivDelete);
		keypadLayout = (RelativeLayout) findViewById(R.id.relativeLayout2);

		prefixView = (TextView) findViewById(R.id.tvPrefix);
		
		flagView = (ImageView) findViewById(R.id.ivFlag);
		
		keyButton0 = (ImageView) findViewById(R.id.iv0);
		keyButton1 = (ImageView) findViewById(R.id.iv1);
		keyButton2 = (ImageView) findViewById(R.id.iv2);
		keyButton3 = (ImageView) findViewById(R.id.iv3);
		keyButton4 = (ImageView) findViewById(R.id.iv4);
		keyButton5 = (ImageView) findViewById(R.id.iv5);
		keyButton6 = (ImageView) findViewById(R.id.iv6);
		keyButton7 = (ImageView) findViewById(R.id.iv7);
		keyButton8 = (ImageView) findViewById(R.id.iv8);
		keyButton9 = (ImageView) findViewById(R.id.iv9);
		keyButtonStar = (ImageView) findViewById(R.id.ivA);
		keyButtonHash = (ImageView) findViewById(R.id.ivB);
		
		digitLabel0 = (TextView) findViewById(R.id.tv0);
		digitLabel1 = (TextView) findViewById(R.id.tv1);
		digitLabel2 = (TextView) findViewById(R.id.tv2);
		digitLabel3 = (TextView) findViewById(R.id.tv3);
		digitLabel4 = (TextView) findViewById(R.id.tv4);
		digitLabel5 = (TextView) findViewById(R.id.tv5);
		digitLabel6 = (TextView) findViewById(R.id.tv6);
		digitLabel7 = (TextView) findViewById(R.id.tv7);
		digitLabel8 = (TextView) findViewById(R.id.tv8);
		digitLabel9 = (TextView) findViewById(R.id.tv9);
		starLabel = (TextView) findViewById(R.id.tvA);
		hashLabel = (TextView) findViewById(R.id.tvB);
		
		subLabel0 = (TextView) findViewById(R.id.tvSubText0);
		subLabel1 = (TextView) findViewById(R.id.tvSubText1);
		subLabel2 = (TextView) findViewById(R.id.tvSubText2);
		subLabel3 = (TextView) findViewById(R.id.tvSubText3);
		subLabel4 = (TextView) findViewById(R.id.tvSubText4);
		subLabel5 = (TextView) findViewById(R.id.tvSubText5);
		subLabel6 = (TextView) findViewById(R.id.tvSubText6);
		subLabel7 = (TextView) findViewById(R.id.tvSubText7);
		subLabel8 = (TextView) findViewById(R.id.tvSubText8);
		subLabel9 = (TextView) findViewById(R.id.tvSubText9);
		
		// All twelve are loaded from the same resource but as separate objects; onAnimationEnd
		// depends on that to tell them apart.
		keyAnim0 = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fade_out);
		keyAnim1 = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fade_out);
		keyAnim2 = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fade_out);
		keyAnim3 = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fade_out);
		keyAnim4 = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fade_out);
		keyAnim5 = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fade_out);
		keyAnim6 = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fade_out);
		keyAnim7 = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fade_out);
		keyAnim8 = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fade_out);
		keyAnim9 = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fade_out);
		keyAnimStar = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fade_out);
		keyAnimHash = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fade_out);
		
		// Without this listener the keys would stay red after a press.
		keyAnim0.setAnimationListener(this);
		keyAnim1.setAnimationListener(this);
		keyAnim2.setAnimationListener(this);
		keyAnim3.setAnimationListener(this);
		keyAnim4.setAnimationListener(this);
		keyAnim5.setAnimationListener(this);
		keyAnim6.setAnimationListener(this);
		keyAnim7.setAnimationListener(this);
		keyAnim8.setAnimationListener(this);
		keyAnim9.setAnimationListener(this);
		keyAnimStar.setAnimationListener(this);
		keyAnimHash.setAnimationListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with onResume, which sets the flag back to true.
		MainActivity.appVisible = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only clear the static fields if a newer instance has not already replaced them.
		if(activity == this) {
			activity = null;
			phoneInput = null;
			keypadLayout = null;
			prefixView = null;
			keyAnim0 = null;
			keyAnim1 = null;
			keyAnim2 = null;
			keyAnim3 = null;
			keyAnim4 = null;
			keyAnim5 = null;
			keyAnim6 = null;
			keyAnim7 = null;
			keyAnim8 = null;
			keyAnim9 = null;
			keyAnimStar = null;
			keyAnimHash = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MainActivity.appVisible = true;
		
		try
		{
			// Builds the dialing prefix from the stored country code, so a code of 44 shows "+44".
			prefixView.setText("+" + Data.defaultCountryCode);
			
			// The flag drawable is found by the lowercased country ISO code in package
			// com.quatelin, so "DE" looks up "de". If that name is not found, "de_" is tried next.
			int imageId = Data.currentActivity.getResources().getIdentifier(Data.defaultCountryIso.toLowerCase(),
					"drawable", "com.quatelin");
			
			if(imageId == 0)
			{
				imageId = Data.currentActivity.getResources().getIdentifier(Data.defaultCountryIso.toLowerCase() + "_",
						"drawable", "com.quatelin");
			}

			// If neither name exists the id stays 0, and the flag view keeps its previous image.
			if(imageId != 0)
			{
				Drawable drawable = Data.currentActivity.getResources().getDrawable(imageId);
				flagView.setImageDrawable(drawable);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void vibrate2() {
		// Vibrates for 50 ms on each tap; the long-press handlers do not call this method.
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(50);
	}

	@Override
	public void onAnimationEnd(Animation animation) {

		if(animation == keyAnim0)
		{
			keyButton0.setBackgroundColor(0xFFFFFFFF);
			digitLabel0.setTextColor(0xFF000000);
			subLabel0.setTextColor(0xFF000000);
		}
		if(animation == keyAnim1)
		{
			keyButton1.setBackgroundColor(0xFFFFFFFF);
			digitLabel1.setTextColor(0xFF000000);
			subLabel1.setTextColor(0xFF000000);
		}
		if(animation == keyAnim2)
		{
			keyButton2.setBackgroundColor(0xFFFFFFFF);
			digitLabel2.setTextColor(0xFF000000);
			subLabel2.setTextColor(0xFF000000);
		}
		if(animation == keyAnim3)
		{
			keyButton3.setBackgroundColor(0xFFFFFFFF);
			digitLabel3.setTextColor(0xFF000000);
			subLabel3.setTextColor(0xFF000000);
		}
		if(animation == keyAnim4)
		{
			keyButton4.setBackgroundColor(0xFFFFFFFF);
			digitLabel4.setTextColor(0xFF000000);
			subLabel4.setTextColor(0xFF000000);
		}
		if(animation == keyAnim5)
		{
			keyButton5.setBackgroundColor(0xFFFFFFFF);
			digitLabel5.setTextColor(0xFF000000);
			subLabel5.setTextColor(0xFF000000);
		}
		if(animation == keyAnim6)
		{
			keyButton6.setBackgroundColor(0xFFFFFFFF);
			digitLabel6.setTextColor(0xFF000000);
			subLabel6.setTextColor(0xFF000000);
		}
		if(animation == keyAnim7)
		{
			keyButton7.setBackgroundColor(0xFFFFFFFF);
			digitLabel7.setTextColor(0xFF000000);
			subLabel7.setTextColor(0xFF000000);
		}
		if(animation == keyAnim8)
		{
			keyButton8.setBackgroundColor(0xFFFFFFFF);
			digitLabel8.setTextColor(0xFF000000);
			subLabel8.setTextColor(0xFF000000);
		}
		if(animation == keyAnim9)
		{
			keyButton9.setBackgroundColor(0xFFFFFFFF);
			digitLabel9.setTextColor(0xFF000000);
			subLabel9.setTextColor(0xFF000000);
		}
		if(animation == keyAnimStar)
		{
			keyButtonStar.setBackgroundColor(0xFFFFFFFF);
			starLabel.setTextColor(0xFF000000);
		}
		if(animation == keyAnimHash)
		{
			keyButtonHash.setBackgroundColor(0xFFFFFFFF);
			hashLabel.setTextColor(0xFF000000);
		}

	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
