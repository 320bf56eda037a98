/*
 * Lets the user choose how to place a call to the number passed in the INTERNATIONAL_CALL_VALUE
 * extra: through the system phone app or through MainActivity inside the app. Tapping one of the
 * two icons stores the choice in selectedOption and moves the highlight to it. Tapping "just once"
 * or "always" writes a CallingMethod preference, runs performSelectedAction with the current
 * choice and closes the screen. The default choice is 0, so confirming without tapping an icon
 * dials through the system.
 */
package dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatelin.R;
import com.quatelin.main.MainActivity;

import utils.Logger;

public class ActivityChooseDialer extends Activity {

	private ImageView dialerIcon, dialerQuatelinIcon;
	private TextView justOnceText, alwaysText, dialerText, quatelinText;
	
	/**
	 * Public, and changed by performSelectedAction case 1, which strips '+' from it before passing
	 * it to MainActivity.
	 */
	public String phoneNumber = "";
	
	/**
	 * 0 means the system dialer and 1 means MainActivity; it is read only when a confirm button is
	 * tapped.
	 */
	private int selectedOption = 0;
	
	@Override
	public void onBackPressed() {
		// Back closes the screen without saving a preference or placing a call.
		this.finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_choose_dialer);
		
		Logger.logInfo("ActivityChooseDialer", "onCreate()");
		
		bindViews();
		
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			phoneNumber = extras.getString("INTERNATIONAL_CALL_VALUE");	
		}
		
		dialerIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedOption = 0;
				// The selected pair gets the translucent tint and the other pair gets opaque
				// white, so only one option looks highlighted.
				dialerIcon.setBackgroundColor(Color.parseColor("#13000000"));
				dialerText.setBackgroundColor(Color.parseColor("#13000000"));
				
				dialerQuatelinIcon.setBackgroundColor(Color.parseColor("#ffffff"));
				quatelinText.setBackgroundColor(Color.parseColor("#ffffff"));
			}
		});
		
		dialerQuatelinIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedOption = 1;
				dialerQuatelinIcon.setBackgroundColor(Color.parseColor("#13000000"));
				quatelinText.setBackgroundColor(Color.parseColor("#13000000"));
				
				dialerIcon.setBackgroundColor(Color.parseColor("#ffffff"));
				dialerText.setBackgroundColor(Color.parseColor("#ffffff"));
			}
		});
		
		justOnceText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences preferences = getSharedPreferences("preference", 0);
				// Stores the fixed value 3 instead of selectedOption, while the call still uses
				// the current selection; commit() writes synchronously before the call starts.
				preferences.edit().putInt("CallingMethod", 3).commit();
				performSelectedAction(selectedOption);
				finish();
			}
		});
		
		alwaysText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences preferences = getSharedPreferences("preference", 0);
				// Persists the selected option, 0 or 1, under CallingMethod before acting on it.
				preferences.edit().putInt("CallingMethod", selectedOption).commit();
				performSelectedAction(selectedOption);
				finish();
			}
		});
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	private void bindViews(){
		dialerIcon = (ImageView) findViewById(R.id.ivDialer);
		dialerQuatelinIcon = (ImageView) findViewById(R.id.ivDialerQuatelin);
		
		justOnceText = (TextView) findViewById(R.id.tvJustOnce);
		alwaysText = (TextView) findViewById(R.id.tvAlways);
		
		dialerText = (TextView) findViewById(R.id.tvDialer);
		quatelinText = (TextView) findViewById(R.id.tvQuatelin);
	}
	
	/**
	 * The parameter shadows the field of the same name; values other than 0 and 1 match no case
	 * and do nothing.
	 */
	private void performSelectedAction(int selectedOption){
		switch(selectedOption){
			case 0:
				String number = phoneNumber;
				
				// ACTION_CALL dials without user confirmation and needs the CALL_PHONE permission;
				// without it the SecurityException is caught and the number is opened in the dialer instead.
				Intent intent = new Intent(Intent.ACTION_CALL);
				// Adds '+' only when none appears anywhere, e.g. "4412345" becomes "tel:+4412345";
				// a leading "00" is replaced by it, so "004412345" becomes "tel:+4412345" too.
				if(number.startsWith("00")){
					number = "+"+number.substring(2);
				}else if(!number.contains("+")){
					number = "+"+number;
				}
				intent.setData(Uri.parse("tel:"+number));
				try {
					startActivity(intent);
				} catch (SecurityException e) {
					e.printStackTrace();
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+number)));
				}
				
				break;
			case 1:
				// Only a leading '+' triggers this, but replace removes every '+', so "+4412345"
				// becomes "4412345".
				if(phoneNumber.startsWith("+")){
					phoneNumber = phoneNumber.replace("+", "");
				}
				
				Intent mIntent = new Intent(ActivityChooseDialer.this, MainActivity.class);
				mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// For example, "+000000123" becomes "000000123", which is sent as a group page
				// with isConf "true"; "4412345" is sent as a plain call request.
				if(phoneNumber.startsWith("000000")){ //Starts with
					mIntent.putExtra("type", "GROUP_PAGE_REQUEST");
					mIntent.putExtra("isConf", "true");
				}else{
					mIntent.putExtra("type", "CALL_REQUEST");
					mIntent.putExtra("isConf", "false");
				}
				// Both the name and the number carry the stripped number, because no contact name
				// is looked up here.
				mIntent.putExtra("callerName", phoneNumber);
				mIntent.putExtra("callerNumber", phoneNumber);
				startActivity(mIntent);
			
				break;
		}
	}
}
