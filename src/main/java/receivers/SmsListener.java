package receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.quatelin.registration.RegistrationActivity;
import com.quatelin.registration.activation.ActivationFragment;
import com.quatelin.registration.activation.SimActivationFragment;

import data.Data;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utils.Logger;

/**
 * When an incoming SMS matches PIN_PATTERN, this brings RegistrationActivity forward and feeds the
 * digits to the active activation screen.
 */
public class SmsListener extends BroadcastReceiver {

	private final String tag = "SmsListener";
	/**
	 * The whole body must contain the fixed word and, after it, four consecutive digits; the first
	 * such four digits are the pin. With DOTALL, a body with a line break also matches.
	 */
	private static final Pattern PIN_PATTERN = Pattern
			.compile(".*?Voxly.*?([0-9][0-9][0-9][0-9]).*$", Pattern.DOTALL);
	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {

		Logger.logInfo(tag, "onReceive");
		this.context = context;

		SmsMessage[] msgs = null;
		String strMessage = "";

		if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {

			try {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {

					// Retrieve the SMS message received
					Object[] pdus = (Object[]) bundle.get("pdus");
					// Each PDU is matched on its own, so the word and the digits must arrive in
					// the same part.
					msgs = new SmsMessage[pdus.length];

					// For every SMS message received
					for (int i = 0; i < msgs.length; i++) {

						msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);

						// Get the message from that particular SMS
						strMessage = msgs[i].getMessageBody();

						Logger.logInfo(tag, "SmsListener handleMessage");
						Matcher matcher = PIN_PATTERN.matcher(strMessage);
						if (matcher.matches()) {
							try {
								// In case registration screen was not active.
								Intent resultIntent = new Intent(
										"intent.my.action");
								resultIntent.setComponent(new ComponentName(
										context.getPackageName(),
										RegistrationActivity.class.getName()));
								resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.getApplicationContext().startActivity(
										resultIntent);

							} catch (Exception e) {
								Logger.logWarning(tag,
										"RegistrationActivity to foreground Exception: "
												+ e);
							}
							// The pin is the four digits captured by the pattern's group.
							String pin = matcher.group(1);
							Data.receivedPin = pin;

							Logger.logInfo(tag, "pin received");
							try {
								// Data.connectionState picks the screen. Any other value only
								// stores Data.receivedPin.
								if (Data.connectionState
										.equals("ActivationFragment")) {
									ActivationFragment.manual = false;
									ActivationFragment.pinInput.setText(pin);
									ActivationFragment.sendActivationRequest();
								} else if(Data.connectionState
										.equals("SimActivationFragment")) {
									SimActivationFragment.manualEntry = false;
									SimActivationFragment.pinInput.setText(pin);
									SimActivationFragment.submitSimActivation();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			} catch (Exception e) {
				// A missing "pdus" extra or a malformed PDU ends processing here, with only a log
				// line.
				Logger.logInfo("SmsListener", "SmsListener error: "
						+ e.getMessage());
			}
		}
	}

}
