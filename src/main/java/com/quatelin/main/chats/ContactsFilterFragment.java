/*
 * Builds a dial-pad screen whose typed number live-filters a contact list, and lets the user open
 * a contact or put call and chat shortcuts for it on the launcher. onCreateView inflates the
 * layout, bindViews looks up the views and loads the animations, and setButtonListeners wires each
 * key through insertDigit. A TextWatcher normalises the field text and passes it to the adapter's
 * filter on every edit. The dial panel and the floating button swap places through a chain of
 * animations that meets in onAnimationEnd, with panelReady deciding when hideDialPanel may start
 * another slide-down. The list, field, panel, prefix view, adapter and animations are static
 * fields that each onCreateView overwrites, and bindViews must run before any listener or
 * hideDialPanel touches them.
 */
package com.quatelin.main.chats;

import adapters.ContactFilterAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatelin.R;
import com.quatelin.call.CountrySelectorActivity;
import com.quatelin.main.ContactInfoActivity;
import com.quatelin.main.MainActivity;

import data.Data;

import java.io.File;

import utils.Logger;
import utils.PhoneNumberUtils;
import utils.Utils2;

public class ContactsFilterFragment extends Fragment implements Animation.AnimationListener {
	
	int mode=1;
	
	/**
	 * Used as the log tag and also written into Data.connectionState when the view is created, so
	 * other code can see that this screen is showing.
	 */
	private final String tag = "ContactsFilterFragment";
	/**
	 * Created anew in each onCreateView; its visibleContacts list is the filtered list, so list
	 * positions index into it and not into the full contact set.
	 */
	public static ContactFilterAdapter contactAdapter;
	public static ListView contactsList;
	public static EditText  phoneField;
	private ImageView deleteButton;
	public static TextView prefixView;
	/**
	 * Holds the keypad; it becomes GONE after the slide-down animation ends and VISIBLE after the
	 * slide-up ends, with fabButton shown in its place while it is hidden.
	 */
	public static RelativeLayout dialPanel;
	
	/**
	 * Each animation calls back into this fragment, and onAnimationEnd tells them apart by
	 * instance identity, so these fields must not be replaced while an animation is running.
	 */
	public static Animation slideDown,slideUp,fabSlideUp,fabSlideDown;
	/**
	 * One fade instance per key, even though all load the same resource, because onAnimationEnd
	 * finds out which key to restore by comparing the finished instance against these fields.
	 */
	public static Animation fadeOut0,fadeOut1,fadeOut2,fadeOut3,fadeOut4,fadeOut5,fadeOut6,fadeOut7,fadeOut8,fadeOut9,fadeOutStar,fadeOutHash;
	
	/**
	 * Set to false when a slide-down starts and back to true when the floating button is tapped or
	 * the screen resumes, so one touch cannot start a second slide-down while the first hide is
	 * still in progress.
	 */
	public static boolean panelReady=true;
	/**
	 * Starts hiding the keypad and returns true only when it did start; the panel's visibility is
	 * changed later, in onAnimationEnd, not here.
	 */
	public static boolean hideDialPanel(){
		boolean result=false;
		
		
		// All three must hold: the panel is on screen, no hide is already in progress, and the
		// list has at least one row to scroll, so an empty result list leaves the keypad up.
		if (dialPanel.getVisibility()==View.VISIBLE && panelReady==true && contactsList.getCount()>0){
			dialPanel.startAnimation(slideDown);
			panelReady=false;
			result=true;
		}
		return result;
	}
	/**
	 * Shown while the keypad is hidden; tapping it plays fabSlideDown, whose end brings the keypad
	 * back.
	 */
	private ImageView fabButton;
	
	private ImageView flagImage;
	
	private ImageView key0;
	private ImageView key1;
	private ImageView key2;
	private ImageView key3;
	private ImageView key4;
	private ImageView key5;
	private ImageView key6;
	private ImageView key7;
	private ImageView key8;
	private ImageView key9;
	private ImageView keyStar;
	private ImageView keyHash;
	
	private TextView digitLabel0;
	private TextView digitLabel1;
	private TextView digitLabel2;
	private TextView digitLabel3;
	private TextView digitLabel4;
	private TextView digitLabel5;
	private TextView digitLabel6;
	private TextView digitLabel7;
	private TextView digitLabel8;
	private TextView digitLabel9;
	private TextView digitLabelStar;
	private TextView digitLabelHash;
	
	private TextView subLabel0;
	private TextView subLabel1;
	private TextView subLabel2;
	private TextView subLabel3;
	private TextView subLabel4;
	private TextView subLabel5;
	private TextView subLabel6;
	private TextView subLabel7;
	private TextView subLabel8;
	private TextView subLabel9;
	
	/**
	 * Gives a 20 ms buzz on each key tap; any exception from getting the service or vibrating is
	 * logged as a warning so a key press never fails because of it.
	 */
	private void vibrate3(){
		try{
			Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(20);
		}catch(Exception e){
			Logger.logWarning(tag, "vibrate() Exception: " + e);
		}
	}
	
	/**
	 * Needs bindViews to have run, since every listener reads the key, label and animation fields
	 * directly.
	 */
	private void setButtonListeners(){
	
		// Deletes the one character just before the cursor rather than the last character of the
		// number, so the user can edit in the middle.
		deleteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(phoneField.getText().toString().length()>0){
					int start=phoneField.getSelectionStart();
					// With the cursor at position 0 there is nothing before it, so the tap does
					// nothing.
					if(start!=0){
						try {
							// For example "1234" with the cursor at 2 gives "1" + "34" = "134",
							// and the cursor then moves to 1, just after the kept "1".
							String result=phoneField.getText().toString().substring(0,start-1) + phoneField.getText().toString().substring(start,phoneField.getText().toString().length());
							// setText resets the cursor, which is why it is placed again below,
							// and it fires the TextWatcher so the list is filtered again.
							phoneField.setText(result);
							if((start-1)<result.length()+1){
								phoneField.setSelection(start-1);
							}					
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				
			}
		});
		// A long press clears the whole number; the resulting text change filters the list with an
		// empty query, and returning true stops a click from also firing.
		deleteButton.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if(phoneField.getText().toString().length()>0){
					phoneField.setText("");
				}
				return true;
			}
		});
		// Every digit key follows the same pattern: a short vibration, insert the digit at the
		// cursor, flash the key red with white labels, then start its own fade, whose end in
		// onAnimationEnd sets white and black back.
		key0.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				vibrate3();
				insertDigit("0");
				key0.setBackgroundColor(Color.RED);
				digitLabel0.setTextColor(Color.WHITE);
				subLabel0.setTextColor(Color.WHITE);
				key0.startAnimation(fadeOut0);
			}
		});
		key1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				vibrate3();
				insertDigit("1");
				key1.setBackgroundColor(Color.RED);
				digitLabel1.setTextColor(Color.WHITE);
				subLabel1.setTextColor(Color.WHITE);
				key1.startAnimation(fadeOut1);
			}
		});
		key2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				vibrate3();
				insertDigit("2");
				key2.setBackgroundColor(Color.RED);
				digitLabel2.setTextColor(Color.WHITE);
				subLabel2.setTextColor(Color.WHITE);
				key2.startAnimation(fadeOut2);
			}
		});
		key3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				vibrate3();
				insertDigit("3");
				key3.setBackgroundColor(Color.RED);
				digitLabel3.setTextColor(Color.WHITE);
				subLabel3.setTextColor(Color.WHITE);
				key3.startAnimation(fadeOut3);
			}
		});
		key4.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				vibrate3();
				insertDigit("4");
				key4.setBackgroundColor(Color.RED);
				digitLabel4.setTextColor(Color.WHITE);
				subLabel4.setTextColor(Color.WHITE);
				key4.startAnimation(fadeOut4);
			}
		});
		key5.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				vibrate3();
				insertDigit("5");
				key5.setBackgroundColor(Color.RED);
				digitLabel5.setTextColor(Color.WHITE);
				subLabel5.setTextColor(Color.WHITE);
				key5.startAnimation(fadeOut5);
			}
		});
		key6.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				vibrate3();
				insertDigit("6");
				key6.setBackgroundColor(Color.RED);
				digitLabel6.setTextColor(Color.WHITE);
				subLabel6.setTextColor(Color.WHITE);
				key6.startAnimation(fadeOut6);
			}
		});
		key7.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				vibrate3();
				insertDigit("7");
				key7.setBackgroundColor(Color.RED);
				digitLabel7.setTextColor(Color.WHITE);
				subLabel7.setTextColor(Color.WHITE);
				key7.startAnimation(fadeOut7);
			}
		});
		key8.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				vibrate3();
				insertDigit("8");
				key8.setBackgroundColor(Color.RED);
				digitLabel8.setTextColor(Color.WHITE);
				subLabel8.setTextColor(Color.WHITE);
				key8.startAnimation(fadeOut8);
			}
		});
		key9.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				vibrate3();
				insertDigit("9");
				key9.setBackgroundColor(Color.RED);
				digitLabel9.setTextColor(Color.WHITE);
				subLabel9.setTextColor(Color.WHITE);
				key9.startAnimation(fadeOut9);
			}
		});
		// Star and hash keys have no sub-label, so only the digit label changes colour.
		keyStar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				vibrate3();
				insertDigit("*");
				keyStar.setBackgroundColor(Color.RED);
				digitLabelStar.setTextColor(Color.WHITE);
				keyStar.startAnimation(fadeOutStar);
			}
		});
		// The long press inserts the same symbol as a tap but without the vibration, and returns
		// true so the tap handler does not also insert one.
		keyStar.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				insertDigit("*");
				keyStar.setBackgroundColor(Color.RED);
				digitLabelStar.setTextColor(Color.WHITE);
				keyStar.startAnimation(fadeOutStar);
				return true;
			}
		});
		keyHash.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				vibrate3();
				insertDigit("#");
				keyHash.setBackgroundColor(Color.RED);
				digitLabelHash.setTextColor(Color.WHITE);
				keyHash.startAnimation(fadeOutHash);
			}
		});
		// Same as the star key: a long press inserts "#" once, without vibration, and consumes the
		// event.
		keyHash.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				insertDigit("#");
				keyHash.setBackgroundColor(Color.RED);
				digitLabelHash.setTextColor(Color.WHITE);
				keyHash.startAnimation(fadeOutHash);
				return true;
			}
		});
	}
	
	/**
	 * Resolves every view from the inflated layout and loads fresh animation instances; the star
	 * and hash keys use the ivA/tvA and ivB/tvB ids.
	 */
	private void bindViews(View view){
		phoneField = (EditText) view.findViewById(R.id.etPhone);
        deleteButton = (ImageView)view.findViewById(R.id.ivDelete);
        contactsList = (ListView) view.findViewById(R.id.lvMembers);
        dialPanel = (RelativeLayout) view.findViewById(R.id.relativeLayout2);
        prefixView = (TextView) view.findViewById(R.id.tvPrefix);
        fabButton = (ImageView) view.findViewById(R.id.ivFAB);
        flagImage = (ImageView)view.findViewById(R.id.ivFlag);
        
        key0 = (ImageView)view.findViewById(R.id.iv0);
        key1 = (ImageView)view.findViewById(R.id.iv1);
        key2 = (ImageView)view.findViewById(R.id.iv2);
        key3 = (ImageView)view.findViewById(R.id.iv3);
        key4 = (ImageView)view.findViewById(R.id.iv4);
        key5 = (ImageView)view.findViewById(R.id.iv5);
        key6 = (ImageView)view.findViewById(R.id.iv6);
        key7 = (ImageView)view.findViewById(R.id.iv7);
        key8 = (ImageView)view.findViewById(R.id.iv8);
        key9 = (ImageView)view.findViewById(R.id.iv9);
        keyStar = (ImageView)view.findViewById(R.id.ivA);
        keyHash = (ImageView)view.findViewById(R.id.ivB);
        
        digitLabel0 = (TextView)view.findViewById(R.id.tv0);
        digitLabel1 = (TextView)view.findViewById(R.id.tv1);
        digitLabel2 = (TextView)view.findViewById(R.id.tv2);
        digitLabel3 = (TextView)view.findViewById(R.id.tv3);
        digitLabel4 = (TextView)view.findViewById(R.id.tv4);
        digitLabel5 = (TextView)view.findViewById(R.id.tv5);
        digitLabel6 = (TextView)view.findViewById(R.id.tv6);
        digitLabel7 = (TextView)view.findViewById(R.id.tv7);
        digitLabel8 = (TextView)view.findViewById(R.id.tv8);
        digitLabel9 = (TextView)view.findViewById(R.id.tv9);
        digitLabelStar = (TextView)view.findViewById(R.id.tvA);
        digitLabelHash = (TextView)view.findViewById(R.id.tvB);
        
        subLabel0 = (TextView)view.findViewById(R.id.tvSubText0);
        subLabel1 = (TextView)view.findViewById(R.id.tvSubText1);
        subLabel2 = (TextView)view.findViewById(R.id.tvSubText2);
        subLabel3 = (TextView)view.findViewById(R.id.tvSubText3);
        subLabel4 = (TextView)view.findViewById(R.id.tvSubText4);
        subLabel5 = (TextView)view.findViewById(R.id.tvSubText5);
        subLabel6 = (TextView)view.findViewById(R.id.tvSubText6);
        subLabel7 = (TextView)view.findViewById(R.id.tvSubText7);
        subLabel8 = (TextView)view.findViewById(R.id.tvSubText8);
        subLabel9 = (TextView)view.findViewById(R.id.tvSubText9);
        
        // Animations are loaded with the application context taken from Data.appContext rather
        // than the activity, so this relies on Data.appContext already being set.
        slideDown = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.slide_down);
        slideUp = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.slide_up);
        fabSlideUp = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fab_slide_up);
        fabSlideDown = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fab_slide_down);
        // Loading the same fade resource twelve times gives twelve separate objects, which
        // onAnimationEnd needs to tell the keys apart.
        fadeOut0 = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fade_out);
        fadeOut1 = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fade_out);
        fadeOut2 = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fade_out);
        fadeOut3 = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fade_out);
        fadeOut4 = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fade_out);
        fadeOut5 = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fade_out);
        fadeOut6 = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fade_out);
        fadeOut7 = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fade_out);
        fadeOut8 = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fade_out);
        fadeOut9 = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fade_out);
        fadeOutStar = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fade_out);
        fadeOutHash = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fade_out);
        
        // The fragment itself is the listener for every animation, so onAnimationStart and
        // onAnimationEnd receive all of them and branch on which one it is.
        slideDown.setAnimationListener(this);
        slideUp.setAnimationListener(this);
        fabSlideUp.setAnimationListener(this);
        fabSlideDown.setAnimationListener(this);
        fadeOut0.setAnimationListener(this);
        fadeOut1.setAnimationListener(this);  
        fadeOut2.setAnimationListener(this); 
        fadeOut3.setAnimationListener(this); 
        fadeOut4.setAnimationListener(this); 
        fadeOut5.setAnimationListener(this); 
        fadeOut6.setAnimationListener(this); 
        fadeOut7.setAnimationListener(this); 
        fadeOut8.setAnimationListener(this); 
        fadeOut9.setAnimationListener(this); 
        fadeOutStar.setAnimationListener(this); 
        fadeOutHash.setAnimationListener(this); 
	}
	
	/**
	 * Inserts a digit or symbol at the cursor, not at the end of the number. For example "12" with
	 * the cursor at 1 and digit "5" becomes "152" with the cursor at 2.
	 */
	private void insertDigit(String digit){
		String numberNow=phoneField.getText().toString();
		int selPos=0;
		// getSelectionStart returns -1 when the field has no selection, and then the digit goes in
		// at the start.
		if(phoneField.getSelectionStart()>=0){
			selPos=phoneField.getSelectionStart();
		}
		StringBuilder numberBuilder = new StringBuilder(numberNow);
		numberBuilder.insert(selPos,digit);
		
		// Replacing the whole text fires the TextWatcher, so every key press filters the list
		// again; the cursor is then put back just after the inserted text.
		phoneField.setText(numberBuilder.toString());
		phoneField.setSelection(selPos+digit.length());
	}
	
	/**
	 * Creates the view and wires all behaviour; bindViews must run before setButtonListeners and
	 * before the listeners below, because they all read fields it assigns.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup lContainer,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_phone_dial, lContainer,false);
		Data.connectionState=tag;
		Logger.logInfo(tag, "onCreateView");
		bindViews(view);
		setButtonListeners();
		// Applies the bundled OpenSans font from the assets folder to the number field.
		phoneField.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"fonts/OpenSans-Regular.ttf"));
		// Scrolling the list hides the keypad. The touch is consumed only when hideDialPanel
		// actually starts the slide-down; otherwise it is passed on and the list scrolls normally.
		contactsList.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				return hideDialPanel();
			}
		});
		// The floating button does not show the keypad directly: it plays fabSlideDown, and the
		// end of that animation starts the keypad slide-up and sets panelReady again.
		fabButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				fabButton.startAnimation(fabSlideDown);				
			}
		});
		// The country prefix and the flag both open the country selector; onResume then shows the
		// new prefix and flag when this screen returns.
		prefixView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), CountrySelectorActivity.class);	
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(R.anim.activity_fade_in,R.anim.activity_fade_out);
				
			}
		});
		flagImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), CountrySelectorActivity.class);	
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(R.anim.activity_fade_in,R.anim.activity_fade_out);
				
			}
		});
		// keep the soft keyboard hidden; digits are entered through the dial pad
		phoneField.setOnTouchListener(new OnTouchListener() {  
		    // The event goes to the field's own onTouchEvent first so the cursor still moves to
		    // the touched spot, and returning true keeps the default handling from opening the
		    // keyboard again.
		    @Override  
		    public boolean onTouch(View v, MotionEvent event) {  
		        v.onTouchEvent(event);  
		        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
		        if(imm != null)  
		        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);  
		        return true;  
		    }  
		});
		// Only onTextChanged does work; the text passed in is ignored and the field is read again
		// instead.
		phoneField.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				
				
				// Non-digit characters are stripped before formatting with the default country
				// ISO, so symbols typed with star or hash do not take part in the search. The
				// result is stored in Data.userEmail before being used as the filter query.
				Data.userEmail=PhoneNumberUtils.formatNumber(PhoneNumberUtils.stripNonDigits(phoneField.getText().toString()),Data.defaultCountryIso);
				// contactAdapter is assigned only further down this method; the watcher reads it
				// when the text changes, which comes after it has been created.
				contactAdapter.getFilter().filter(Data.userEmail);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		// A new adapter is built for each created view and put in the static field, which the
		// watcher, the click handlers and onResume all read.
		contactAdapter = new  ContactFilterAdapter(getActivity());
		contactsList.setAdapter(contactAdapter);
		
		// A tap stores the picked contact from the filtered list in Data.voipHelper and opens
		// ContactInfoActivity, telling it through prevScreen which screen started it.
		contactsList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,final int position, long id) {
				Data.voipHelper=contactAdapter.visibleContacts.get(position);
				Intent intent = new Intent(getActivity(), ContactInfoActivity.class);
				intent.putExtra("prevScreen","ContactsFilterFragment");
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(R.anim.activity_fade_in,R.anim.activity_fade_out);
				
			}
		});
		
		// A long press offers three actions in order: a call shortcut, a chat shortcut, and
		// editing the contact; the item index reaches the dialog handler as 'which'.
		contactsList.setOnItemLongClickListener(new OnItemLongClickListener(){
    		
			public boolean onItemLongClick(AdapterView<?> parent,final View itemView,	final int pos, long id) {
							
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()); 
				builder.setTitle(contactAdapter.visibleContacts.get(pos).name);
				builder.setItems(new CharSequence[] {
                    getResources().getString(R.string.menu_call_shortcut), 
                    getResources().getString(R.string.menu_chat_shortcut),
                    getResources().getString(R.string.menu_edit)
				}, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				        // The 'which' argument contains the index position
				        // of the selected item
				    	switch (which){
				    	// Builds a launcher shortcut that opens MainActivity with a CALL_REQUEST
				    	// carrying the contact's name and number, with isConf passed as the string
				    	// "false".
				    	case 0:
				    		
				    		Activity activity = Data.currentActivity;
				            Intent shortcutIntent = new Intent(activity, MainActivity.class);
				            shortcutIntent.setAction(Intent.ACTION_MAIN);
				            shortcutIntent.putExtra("type","CALL_REQUEST");
				            shortcutIntent.putExtra("callerName",contactAdapter.visibleContacts.get(pos).name);
				    		shortcutIntent.putExtra("isConf","false");
				    		shortcutIntent.putExtra("callerNumber",contactAdapter.visibleContacts.get(pos).number);
				            
				            // The outer broadcast intent carries the shortcut's target intent, its
				            // label and its icon; duplicate is false.
				            Intent addIntent = new Intent();
				            addIntent.putExtra("duplicate", false);
				            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
				            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, contactAdapter.visibleContacts.get(pos).name);
				            
				            
				            // check if there is a picture of the contact
				    		String picturePath="/storage/emulated/0/.QuatelinData/"+contactAdapter.visibleContacts.get(pos).number+".jpeg";
				    		File file = new File(picturePath);
				    		
				    		String genPicturePath="/storage/emulated/0/.QuatelinData/"+contactAdapter.visibleContacts.get(pos).number+"_gen.jpeg";
				    		
				    		File genFile = new File(genPicturePath);
				    		
				    		// The colour index is computed from the contact's name through Utils2
				    		// and picks an entry from Utils2.colors, whose image path comes from
				    		// createColorImagePath.
				    		int colorIndex=Utils2.getColorIndex(contactAdapter.visibleContacts.get(pos).name);
				    		String colorImagePath=Utils2.createColorImagePath(Utils2.colors.get(colorIndex));
				    		File colorFile = new File(colorImagePath);	
				            
				            // Whichever picture is found is center-cropped, scaled to a 300 pixel
				            // square, given rounded corners and overlaid with the call badge; any
				            // exception while decoding or processing it falls back to the launcher
				            // icon.
				            if(file.exists()){
				            	try{	
				                	BitmapFactory.Options options = new BitmapFactory.Options();
				                	Bitmap src = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
				                	src=Utils2.addShortcutCallIconOverlay(Utils2.getRoundedCornerBitmap(Utils2.scaleToSquare(Utils2.cropCenter2(src),300),1000));
				                	addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, src);
				            	}catch (Exception e){
				            		e.printStackTrace();
				            		addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(Data.currentActivity, R.mipmap.ic_launcher));	
				            	}
				            }else if(genFile.exists()){
				            	try{	
				                	BitmapFactory.Options options = new BitmapFactory.Options();
				                	Bitmap src = BitmapFactory.decodeFile(genFile.getAbsolutePath(), options);
				                	src=Utils2.addShortcutCallIconOverlay(Utils2.getRoundedCornerBitmap(Utils2.scaleToSquare(Utils2.cropCenter2(src),300),1000));
				                	addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, src);
				            	}catch (Exception e){
				            		e.printStackTrace();
				            		addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(Data.currentActivity, R.mipmap.ic_launcher));
				            	}
				            }else if(colorFile.exists()){
				            	try{	
				                	BitmapFactory.Options options = new BitmapFactory.Options();
				                	Bitmap src = BitmapFactory.decodeFile(colorFile.getAbsolutePath(), options);
				                	src=Utils2.addShortcutCallIconOverlay(Utils2.getRoundedCornerBitmap(Utils2.scaleToSquare(Utils2.cropCenter2(src),300),1000));
				                	addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, src);
				            	}catch (Exception e){
				            		e.printStackTrace();
				            		addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(Data.currentActivity, R.mipmap.ic_launcher));
				            	}
				            }else{
				            	addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(Data.currentActivity, R.mipmap.ic_launcher));
				            }
				          
				            
				            // Sent from Data.currentActivity as an INSTALL_SHORTCUT broadcast;
				            // whether a shortcut really appears depends on the launcher receiving
				            // it.
				            addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
				    		Data.currentActivity.sendBroadcast(addIntent);
				    		
				    		
				    		break;
				    	// The chat shortcut mirrors the call one but with type MESSAGE, extra
				    	// chatName and chatJid, and the message badge instead of the call badge.
				    	case 1:
		
				    		Activity activityM = Data.currentActivity;
				            Intent shortcutIntentM = new Intent(activityM, MainActivity.class);
				            shortcutIntentM.setAction(Intent.ACTION_MAIN);
				            shortcutIntentM.putExtra("type","MESSAGE");
				            shortcutIntentM.putExtra("callerName",contactAdapter.visibleContacts.get(pos).name);
				    		shortcutIntentM.putExtra("isConf","false");
				    		shortcutIntentM.putExtra("callerNumber",contactAdapter.visibleContacts.get(pos).number);
				    		shortcutIntentM.putExtra("chatName",contactAdapter.visibleContacts.get(pos).name);
				    		// The chat id joins the contact number and the connection's identity
				    		// with a colon, so number "123" and identity "abc" give "123:abc".
				    		shortcutIntentM.putExtra("chatJid",contactAdapter.visibleContacts.get(pos).number+":"+Data.connectionManager.getIdentity());
				            Intent addIntentM = new Intent();
				            addIntentM.putExtra("duplicate", false);
				            addIntentM.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntentM);
				            addIntentM.putExtra(Intent.EXTRA_SHORTCUT_NAME, contactAdapter.visibleContacts.get(pos).name);
				            
				            
				            // check if there is a picture of the contact
				    		String titlePicturePath="/storage/emulated/0/.QuatelinData/"+contactAdapter.visibleContacts.get(pos).number+".jpeg";
				    		File files = new File(titlePicturePath);
				    		
				    		String titleGenPicturePath="/storage/emulated/0/.QuatelinData/"+contactAdapter.visibleContacts.get(pos).number+"_gen.jpeg";
				    		
				    		File genTitleFile = new File(titleGenPicturePath);
				    		
				    		int titleColorIndex=Utils2.getColorIndex(contactAdapter.visibleContacts.get(pos).name);
				    		String titleColorImagePath=Utils2.createColorImagePath(Utils2.colors.get(titleColorIndex));
				    		File titleColorFile = new File(titleColorImagePath);	
				            
				            // The same picture fallback order as the call shortcut, with failures
				            // again falling back to the launcher icon.
				            if(files.exists()){
				            	
				            	try{	
				                	BitmapFactory.Options options = new BitmapFactory.Options();
				                	Bitmap src = BitmapFactory.decodeFile(files.getAbsolutePath(), options);
				                	src=Utils2.addMIconOverlay(Utils2.getRoundedCornerBitmap(Utils2.scaleToSquare(Utils2.cropCenter2(src),300),1000));
				                	addIntentM.putExtra(Intent.EXTRA_SHORTCUT_ICON, src);
				            	}catch (Exception e){
				            		e.printStackTrace();
				            		addIntentM.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(Data.currentActivity, R.mipmap.ic_launcher));
				            	}
				            }else if(genTitleFile.exists()){
				            	
				            	try{	
				                	BitmapFactory.Options options = new BitmapFactory.Options();
				                	Bitmap src = BitmapFactory.decodeFile(genTitleFile.getAbsolutePath(), options);
				                	src=Utils2.addMIconOverlay(Utils2.getRoundedCornerBitmap(Utils2.scaleToSquare(Utils2.cropCenter2(src),300),1000));
				                	addIntentM.putExtra(Intent.EXTRA_SHORTCUT_ICON, src);
				            	}catch (Exception e){
				            		e.printStackTrace();
				            		addIntentM.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(Data.currentActivity, R.mipmap.ic_launcher));
				            	}
				            }else if(titleColorFile.exists()){
				            	
				            	try{	
				                	BitmapFactory.Options options = new BitmapFactory.Options();
				                	Bitmap src = BitmapFactory.decodeFile(titleColorFile.getAbsolutePath(), options);
				                	src=Utils2.addMIconOverlay(Utils2.getRoundedCornerBitmap(Utils2.scaleToSquare(Utils2.cropCenter2(src),300),1000));
				                	addIntentM.putExtra(Intent.EXTRA_SHORTCUT_ICON, src);
				            	}catch (Exception e){
				            		e.printStackTrace();
				            		addIntentM.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(Data.currentActivity, R.mipmap.ic_launcher));
				            	}
				            }else{
				            	addIntentM.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(Data.currentActivity, R.mipmap.ic_launcher));
				            }
				          
				            
				            addIntentM.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
				    		Data.currentActivity.sendBroadcast(addIntentM);
				    		break;
				    	// Editing does the same as a plain tap: store the contact and open
				    	// ContactInfoActivity.
				    	case 2:
				    		Data.voipHelper=contactAdapter.visibleContacts.get(pos);
							Intent intentE = new Intent(getActivity(), ContactInfoActivity.class);
							intentE.putExtra("prevScreen","ContactsFilterFragment");
							getActivity().startActivity(intentE);
							getActivity().overridePendingTransition(R.anim.activity_fade_in,R.anim.activity_fade_out);
				    	
				    		break;
				    	}
				    }
				});
				
			
				// Returning true after showing the dialog consumes the long press, so the item's
				// tap handler does not also open the contact.
				AlertDialog dialog = builder.create(); // Create the AlertDialog object
			
				
		    	dialog.show();
				return true;
			}
		});
		
		return view;
	}

	/**
	 * Drives the keypad and button swap and restores keys after their flash, matching the finished
	 * animation by instance identity.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		// After the keypad has slid out it is removed from layout, and the floating button appears
		// and slides in.
		if (animation==slideDown){
			dialPanel.setVisibility(View.GONE);
			fabButton.setVisibility(View.VISIBLE);
			fabButton.startAnimation(fabSlideUp);
			
		}else if (animation==slideUp){
			// When the keypad has slid back in it is made visible and the floating button is
			// hidden.
			dialPanel.setVisibility(View.VISIBLE);
			fabButton.setVisibility(View.INVISIBLE);
		}else if (animation==fabSlideDown){
			// The button is hidden and the keypad slide-up begins; panelReady is set here, when
			// the slide-up starts, not when it ends.
			fabButton.setVisibility(View.INVISIBLE);
			dialPanel.startAnimation(slideUp);
			panelReady=true;
		}else if(animation==fadeOut0){
			key0.setBackgroundColor(Color.WHITE);
			digitLabel0.setTextColor(Color.BLACK);
			subLabel0.setTextColor(Color.BLACK);
		}else if(animation==fadeOut1){
			key1.setBackgroundColor(Color.WHITE);
			digitLabel1.setTextColor(Color.BLACK);
			subLabel1.setTextColor(Color.BLACK);
		}else if(animation==fadeOut2){
			key2.setBackgroundColor(Color.WHITE);
			digitLabel2.setTextColor(Color.BLACK);
			subLabel2.setTextColor(Color.BLACK);
		}else if(animation==fadeOut3){
			key3.setBackgroundColor(Color.WHITE);
			digitLabel3.setTextColor(Color.BLACK);
			subLabel3.setTextColor(Color.BLACK);
		}else if(animation==fadeOut4){
			key4.setBackgroundColor(Color.WHITE);
			digitLabel4.setTextColor(Color.BLACK);
			subLabel4.setTextColor(Color.BLACK);
			
		}else if(animation==fadeOut5){
			key5.setBackgroundColor(Color.WHITE);
			digitLabel5.setTextColor(Color.BLACK);
			subLabel5.setTextColor(Color.BLACK);
		}else if(animation==fadeOut6){
			key6.setBackgroundColor(Color.WHITE);
			digitLabel6.setTextColor(Color.BLACK);
			subLabel6.setTextColor(Color.BLACK);
		}else if(animation==fadeOut7){
			key7.setBackgroundColor(Color.WHITE);
			digitLabel7.setTextColor(Color.BLACK);
			subLabel7.setTextColor(Color.BLACK);
		}else if(animation==fadeOut8){
			key8.setBackgroundColor(Color.WHITE);
			digitLabel8.setTextColor(Color.BLACK);
			subLabel8.setTextColor(Color.BLACK);
		}else if(animation==fadeOut9){
			key9.setBackgroundColor(Color.WHITE);
			digitLabel9.setTextColor(Color.BLACK);
			subLabel9.setTextColor(Color.BLACK);
		}else if(animation==fadeOutStar){
			keyStar.setBackgroundColor(Color.WHITE);
			digitLabelStar.setTextColor(Color.BLACK);
		}else if(animation==fadeOutHash){
			keyHash.setBackgroundColor(Color.WHITE);
			digitLabelHash.setTextColor(Color.BLACK);
		}
		
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	/**
	 * Keeps PhoneFragment's call icon in step with the keypad: it fades in when the keypad starts
	 * sliding up while the icon is invisible, and fades out when the keypad starts sliding down
	 * while the icon is visible.
	 */
	@Override
	public void onAnimationStart(Animation animation) {
		if (animation==slideUp && PhoneFragment.callIcon.getVisibility()==View.INVISIBLE){
			PhoneFragment.callIcon.startAnimation(PhoneFragment.fadeInAnimation);
		}else if(animation==slideDown && PhoneFragment.callIcon.getVisibility()==View.VISIBLE){
			PhoneFragment.callIcon.startAnimation(PhoneFragment.fadeOutAnimation);
		}
		
	}
	
	/**
	 * Runs on first display and again on return from other screens, such as the country selector,
	 * so the prefix, flag and list show current data.
	 */
	@Override
	public void onResume() {
		
		
		super.onResume();
		
		try{
			// The prefix is a plus sign in front of the default country code, so code 44 shows
			// "+44".
			ContactsFilterFragment.prefixView.setText("+"+Data.defaultCountryCode);
			// The flag drawable is looked up in the app's package by the lower-case ISO code, then
			// by that code with a trailing underscore. "US" tries "us" and then "us_", and if
			// neither exists the current flag stays.
			int resID = Data.currentActivity.getResources().getIdentifier(Data.defaultCountryIso.toLowerCase(), "drawable","com.quatelin");
			if(resID==0){
				resID = Data.currentActivity.getResources().getIdentifier(Data.defaultCountryIso.toLowerCase()+"_","drawable","com.quatelin");
			}
			if(resID!=0){
				Drawable res = Data.currentActivity.getResources().getDrawable(resID);
				flagImage.setImageDrawable(res);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// Set here so a keypad hide can start after resuming, even if one was in progress when the
		// screen was left.
		panelReady=true;
		
		try {
			// Asks the list to redraw from the adapter, which may show contact changes made on
			// other screens; the null check covers a missing adapter.
			if(contactAdapter!=null){
				contactAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {	
			e.printStackTrace();
		}
		
	}

}
