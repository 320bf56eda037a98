/*
 * Turns phone-call callbacks from the PhoneCallReceiver base class into two notifications for one
 * static listener. Answered incoming and outgoing calls become gsmCallStarted, and ended or missed
 * calls become gsmCallEnded. Phone numbers and times are ignored.
 */
package net.obvovan.clear2voip.utils.managers;

import android.content.Context;
import android.content.IntentFilter;

import java.util.Date;

public class GSMCallReceiver extends PhoneCallReceiver {
    private static final String TAG = "CallReceiver";

    private static GSMCallReceiver mInstance = null;
    /**
     * Replaced by updateListener. While it is null, all call events are dropped.
     */
    private static IGSMCallsListener mListener = null;

    public static GSMCallReceiver getInstance() {
        if (mInstance == null) {
            mInstance = new GSMCallReceiver();
        }
        return mInstance;
    }

    protected void onIncomingCallEnded(Context context, String number,
            Date start, Date end) {
        if (mListener != null) {
            mListener.gsmCallEnded();
        }
    }

    protected void onIncomingCallStarted(Context context, String number,
            Date start) {
        if (mListener != null) {
            mListener.gsmCallStarted();
        }
    }

    /**
     * A missed call is reported the same way as an ended call.
     */
    protected void onMissedCall(Context context, String number, Date start) {
        if (mListener != null) {
            mListener.gsmCallEnded();
        }
    }

    protected void onOutgoingCallEnded(Context context, String number,
            Date start, Date end) {
        if (mListener != null) {
            mListener.gsmCallEnded();
        }
    }

    protected void onOutgoingCallStarted(Context context, String number,
            Date start) {
        if (mListener != null) {
            mListener.gsmCallStarted();
        }
    }

    /**
     * Register to receive GSM call state notifications.
     * 
     * @param context
     *            context
     */
    public void registerWithAndroid(Context context) {
        // Registers this receiver on the given context for phone-state and outgoing-call actions.
        // Each call registers it again.
        IntentFilter filter = new IntentFilter("android.intent.action.PHONE_STATE");
        filter.addAction("android.intent.action.NEW_OUTGOING_CALL");
        filter.addCategory("DEFAULT");
        context.registerReceiver(this, filter);
    }

    public void updateListener(IGSMCallsListener Listener) {
        mListener = Listener;
    }

    public interface IGSMCallsListener {
        public void gsmCallStarted();

        public void gsmCallEnded();
    }
}
