/*
 * Intercepts outgoing native calls and phone-state changes. For a dialed number starting with six
 * zeros, it opens the main screen with a group page request. For an international-prefixed number
 * whose country code is not the stored current one, it acts on the stored calling method: it
 * either lets the native call through or cancels it and opens the app's call screen or chooser
 * screen. Phone-state broadcasts put the current VoIP call on local hold while the phone rings or
 * is off-hook, and release the hold and refresh the audio route once the phone is idle.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.quatelin.main.MainActivity;

import data.Country;
import data.Data;

import dialogs.ActivityChooseDialer;

import voip.VoipClient;

import java.util.ArrayList;

import net.obvovan.clear2voip.service.VoipService;
import net.obvovan.clear2voip.utils.managers.DialerMediaManager;

import utils.Logger;
import utils.PhoneNumberUtils;

/**
 * dial out broadcast receiver
 */
public class IntentReceiverDialOut extends BroadcastReceiver {

    public static String TAG = "IntentReceiverDialOut";
    private VoipService voipService = null;

    /**
     * Strips the international prefix forms and returns true when the rest starts with the code of
     * any stored country other than the current one. For example, with current code "1" and a
     * stored country "44", "+4412345" becomes "4412345" and yields true, while "+12025550" yields
     * false unless another stored code also prefixes it.
     */
    private boolean isInterNumber2(Context context, String number) {

    	boolean result = false;
    	
    	Logger.logInfo(TAG, "isInterNumber() number: "+number);
    	
    	if (number.startsWith("+")) {
	        // replace removes every plus sign in the number, not only the leading one.
	        number = number.replace("+", "");
	    }
	    // The checks run in sequence, so "00011..." loses "00" and then "011".
	    if (number.startsWith("00")) {
	        number = number.substring(2);
	    }
	    if (number.startsWith("011")) {
	        number = number.substring(3);
	    }
    		
    	SharedPreferences globalInfo = context
                .getSharedPreferences("preference", 0);
        ArrayList<Country> countryList = PhoneNumberUtils
        		.parseCountries(globalInfo.getString("Countries", ""));
        
        for (int i = 0; i < countryList.size(); i++) {
        	if (!globalInfo.getString("CurrentCountryCode", "").equals(
        			countryList.get(i).code)) {
        		if (number.startsWith(countryList.get(i).code)) {
        			result = true;
        			break;
        		}
        	}
        }
        
        return result;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logInfo(TAG, "onReceive()");

        if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            Logger.logInfo(TAG, "number: " + number);

            // A null number or any other failure here is logged as a warning.
            try {
                // Checked first, so a six-zero number is never treated as international even
                // though it starts with "00".
                if (number.startsWith("000000")) {
                    Intent i = new Intent(context, MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("type", "GROUP_PAGE_REQUEST");
                    i.putExtra("callerName", number);
                    i.putExtra("isConf", "true");
                    i.putExtra("callerNumber", number);
                    context.startActivity(i);
                } else if (number.startsWith("+") || number.startsWith("00")
                        || number.startsWith("011")) {
                	
                	if (isInterNumber2(context, number)) {
                        SharedPreferences prefInstance = context
                                .getSharedPreferences("preference", 0);

                        // An unset CallingMethod defaults to 2, the chooser screen.
                        switch(prefInstance.getInt("CallingMethod", 2)) {

                            case 0:
                                // Passing the number through lets the native call proceed
                                // unchanged.
                                setResultData(number);
                                break;

                            // Internal call
                            case 1:
                                // Null result data cancels the native call. The app's own call
                                // screen replaces it, using the number with its plus signs
                                // removed.
                                setResultData(null);
                                if (number.startsWith("+")) {
                                    number = number.replace("+", "");
                                }
                                Intent i = new Intent(context, MainActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.putExtra("type", "CALL_REQUEST");
                                i.putExtra("callerName", number);
                                i.putExtra("isConf", "false");
                                i.putExtra("callerNumber", number);
                                context.startActivity(i);
                                break;

                            case 2:

                                // The native call is cancelled, and the chooser screen receives
                                // the number still carrying its prefix.
                                setResultData(null);

                                Intent intent1 = new Intent(context, ActivityChooseDialer.class);
                                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent1.putExtra("INTERNATIONAL_CALL_VALUE", number);
                                context.startActivity(intent1);
                                break;

                            case 3:
                                //set again to default
                                String uri;
                                // The preference is reset to 2 first, so only this one call takes
                                // this path and the next international call goes to the chooser
                                // again.
                                prefInstance.edit().putInt("CallingMethod", 2).commit();
                                Intent intent2 = new Intent(Intent.ACTION_CALL);

                                // The number is kept as dialed, e.g. "0044123" becomes "tel:0044123".
                                if(!number.contains("+")) {
                                    uri = "tel:"+number;
                                }else {
                                    uri = "tel:" + number;
                                }


                                intent2.setData(Uri.parse(uri));
                                // The system's outgoing call proceeds with the number, so only
                                // one native call is placed.
                                try{
                                    setResultData(number);

                                } catch (SecurityException exc) {

                                }
                                break;
                        }
                    }
                }
            } catch (Exception e) {
                Logger.logWarning(TAG, "onReceive() Exception: " + e);
            }
        } else {
        	
        	// Any other action is read as a phone-state change. Its state extra is required here,
        	// because a missing one makes the comparisons below throw.
        	String phone_state = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
        	String incoming_number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
        	
            // Unknown states stay idle, the same as the explicit idle case.
            int state = TelephonyManager.CALL_STATE_IDLE;
            if (phone_state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            	
        	} else if (phone_state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
        		state = TelephonyManager.CALL_STATE_OFFHOOK;
        	} else if (phone_state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
        		state = TelephonyManager.CALL_STATE_RINGING;
        	}
        	
        	// Ringing or off-hook puts the current VoIP call on local hold, but only when a
        	// current number is set.
        	if ((state != TelephonyManager.CALL_STATE_IDLE)
        			&& Data.currentNumber != null
        			&& Data.currentNumber.length() > 0) {
	            try {
	            	VoipClient.getInstance().setLocalHold(Data.currentNumber, true);
	            } catch (Exception e) {
	                Logger.logWarning(TAG, "localHold() Exception: " + e);
	            }
        	} else {
        		// A return to idle releases the hold. The two steps below have separate catches,
        		// so a failure to release the hold still lets the audio route be refreshed.
        		if ((state == TelephonyManager.CALL_STATE_IDLE)
        				&& Data.currentNumber != null
        				&& Data.currentNumber.length() > 0) {
        			
		            try {
		            	VoipClient.getInstance().setLocalHold(Data.currentNumber, false);
		            } catch (Exception e) {
		                Logger.logWarning(TAG, "localHold() Exception: " + e);
		            }
		            
		            try {
		            	int curAudioRoute = DialerMediaManager.getInstance().getAudioRoute();
		            	Logger.logDebug(TAG, "AudioRoute="+curAudioRoute);
		            	// Route 3 is set again only when it is already the current route. Other
		            	// routes are left as they are.
		            	if (curAudioRoute == 3) {
		            		DialerMediaManager.getInstance().setAudioRoute(3);
		            	}
		            } catch (Exception e) {
		                Logger.logWarning(TAG, "setAudioRoot() Exception: " + e);
		            }
		            
        		}
        	}
        }
    }
}
