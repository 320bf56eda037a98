/*
 * Watches the device's connectivity broadcasts and drives the VoIP service's network lifecycle
 * from them. startWithService creates the single instance, which registers a receiver on the
 * service at once; getInstance returns null until then. On each broadcast the receiver maps the
 * active network to a type code, and only when that code changes does it stop, start or restart
 * the service's networking and then ask the service to reregister. Start and restart notify the
 * service only while a connection is up; otherwise they store a pending NetworkAction and post a
 * runnable that retries every second until the network is up or a stop or new change clears the
 * action. mNetworkAction, mShouldCheckNetwork and mNetworkActionHandler are the state shared
 * between the receiver, the retry runnable and stopConnectivityManager.
 */
package net.obvovan.clear2voip.utils.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import net.obvovan.clear2voip.service.VoipService;
import net.obvovan.clear2voip.utils.SDKLogger;

/**
 * Connectivity Manager
 * This is used to detect connection related events and take appropriate action.
 *
 * Connection types: 1 = no network, 2 = wifi, 3 = mobile.
 */
public class ConnectivityManager {

    private static final String TAG = "SdkConnectivityManager";

    /**
     * Set only by startWithService, so getInstance returns null before the first call.
     */
    private static ConnectivityManager mInstance = null;

    private ConnectivityReceiver mConnectionReceiver = new ConnectivityReceiver();
    private IntentFilter mConnectionInnerFilter = new IntentFilter();
    private IntentFilter mWifiInnerFilter = new IntentFilter();

    private android.net.ConnectivityManager mConnectivityManager;
    private WifiManager mWifiManager;
    private VoipService mService;
    private WifiManager.WifiLock mWifiLock;

    /**
     * Both codes start at 1 (no network), so the first broadcast that reports Wi-Fi or mobile
     * counts as a change from no network and leads to startNetwork rather than restartNetwork.
     */
    private int mPrevConnectionType = 1;
    private int mCurrentConnectionType = 1;

    /**
     * The pending retry kind; null means nothing to retry, and the runnable returns at once when
     * it finds null.
     */
    private NetworkAction mNetworkAction = null;
    private boolean mShouldCheckNetwork;

    /**
     * Created lazily by the first scheduleNetworkAction; a no-argument Handler posts to the looper
     * of the thread that creates it.
     */
    private Handler mNetworkActionHandler;

    final private int NETWORK_START_OR_RESTART_INTERVAL = 1000;

    private boolean mIsWifiEnabledByUser = false;

    /**
     * Registration happens here, so connectivity broadcasts can reach the receiver as soon as the
     * instance exists.
     */
    private ConnectivityManager(VoipService service) {
        mService = service;
        mConnectivityManager = (android.net.ConnectivityManager) mService.getSystemService(Context.CONNECTIVITY_SERVICE);
        mConnectionInnerFilter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        mService.registerReceiver(mConnectionReceiver, mConnectionInnerFilter);
        mWifiManager = (WifiManager) mService.getSystemService(Context.WIFI_SERVICE);
        // The lock is only released, and only when held, in stopConnectivityManager.
        mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,"SipService-WifiLock");
        mIsWifiEnabledByUser = isWifiEnabled();
    }

    public static ConnectivityManager getInstance() {
        return mInstance;
    }

    /**
     * Pending state is cleared first so that a successful attempt leaves nothing to retry; a
     * failed attempt re-arms NETWORK_RESTART and posts a retry one interval later.
     */
    private void restartNetwork() {
        mShouldCheckNetwork = false;
        mNetworkAction = null;
        if(isInternetUp()) {
            mService.networkChanged();
        } else {
            mShouldCheckNetwork = true;
            mNetworkAction = NetworkAction.NETWORK_RESTART;
            scheduleNetworkAction();
        }
    }

    /**
     * Same pattern as restartNetwork, but success calls networkStarted and a failure re-arms
     * NETWORK_START.
     */
    private void startNetwork() {
        mShouldCheckNetwork = false;
        mNetworkAction = null;
        if(isInternetUp()) {
            mService.networkStarted();
        } else {
            mShouldCheckNetwork = true;
            mNetworkAction = NetworkAction.NETWORK_START;
            scheduleNetworkAction();
        }
    }

    /**
     * Each call builds a new instance and replaces the one that getInstance returns.
     */
    public static synchronized void startWithService(VoipService service) {
        mInstance = new ConnectivityManager(service);
    }

    /**
     * Removing the runnable cancels any retry already posted, so a queued start or restart cannot
     * fire after the service has been told the network stopped.
     */
    private void stopNetwork() {
        mShouldCheckNetwork = false;
        mNetworkAction = null;
        if (mNetworkActionHandler != null)
            mNetworkActionHandler.removeCallbacks(mNetworkActionRunnable);
        mService.networkStopped();
    }

    private void scheduleNetworkAction() {
        if (mNetworkActionHandler == null)
            mNetworkActionHandler = new Handler();
        // Removing before posting keeps at most one retry pending on this handler, however often
        // scheduling is called.
        mNetworkActionHandler.removeCallbacks(mNetworkActionRunnable);
        mNetworkActionHandler.postDelayed(mNetworkActionRunnable, NETWORK_START_OR_RESTART_INTERVAL);
    }


    private void wakeSDK(Context context) {
        mService.reregister();
    }


    /**
     * Any connected type other than Wi-Fi gives 3; for example a connected Ethernet network
     * returns 3, and a network that is present but not connected returns 1.
     */
    public int getNetworkType() {
        if (mConnectivityManager != null) {
            NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                if (netInfo.getType() == android.net.ConnectivityManager.TYPE_WIFI) {
                    return 2;
                } else {
                    return 3;
                }
            }
        }
        return 1;
    }


    public int getWifiRssi() {
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        return wifiInfo.getRssi();
    }


    /**
     * Uses the same test as getNetworkType but ignores the network type.
     */
    public boolean isInternetUp() {
        NetworkInfo activeNetwork = mConnectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        return isConnected;
    }


    public boolean isWifiEnabled() {
        return mWifiManager.isWifiEnabled();
    }


    public boolean setWifiEnabled(boolean boolValue) {
        return mWifiManager.setWifiEnabled(boolValue);
    }


    /**
     * Stop Connectivity Manager
     * To be used used while shutting down the SDK.
     */
    public void stopConnectivityManager() {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // for example on a second call; catching it lets the rest of the shutdown still run.
        try {
            mService.unregisterReceiver(mConnectionReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Clearing the action as well as removing callbacks means a retry that is already running
        // returns without acting.
        mShouldCheckNetwork = false;
        mNetworkAction = null;
        if (mNetworkActionHandler != null)
            mNetworkActionHandler.removeCallbacks(mNetworkActionRunnable);

        // The isHeld check avoids releasing a lock that was never acquired.
        if (mWifiLock.isHeld())
            mWifiLock.release();
    }


    private class ConnectivityReceiver extends BroadcastReceiver {

        @Override

        public void onReceive(Context context, Intent intent) {

            try {
                if (!mService.isInitialized() || intent == null || mService == null)
                    return;

                int currentNetworkType = getNetworkType();

                // Only a change of type code acts. Moving from one Wi-Fi network to another keeps
                // type 2, so nothing happens.
                if (mCurrentConnectionType != currentNetworkType) {
                    mPrevConnectionType = mCurrentConnectionType;
                    mCurrentConnectionType = currentNetworkType;
                    // Any pending retry is dropped because the new type decides the action afresh.
                    mShouldCheckNetwork = false;
                    mNetworkAction = null;
                    SDKLogger.d(TAG, "Current network: " + currentNetworkType);
                    switch (currentNetworkType) {
                        case 1:
                            // no network
                            stopNetwork();
                            break;
                        case 2:
                            // wifi
                            if (mPrevConnectionType == 1) {
                                startNetwork();
                                wakeSDK(context);
                            } else {
                                restartNetwork();
                                wakeSDK(context);
                            }
                            break;
                        case 3:
                            // mobile
                            if (mPrevConnectionType == 1) {
                                startNetwork();
                                wakeSDK(context);
                            } else {
                                restartNetwork();
                                wakeSDK(context);
                            }
                            break;
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    private enum NetworkAction {
        NETWORK_RESTART,
        NETWORK_START
    }


    private Runnable mNetworkActionRunnable  = new Runnable() {
        @Override
        public void run() {
            // A network change or a stop may have dropped the action after this retry was posted.
            if (mNetworkAction == null)
                return;
            switch (mNetworkAction) {
                case NETWORK_START:
                    startNetwork();
                    break;
                case NETWORK_RESTART:
                    restartNetwork();
                    break;
            }

            // After a failed attempt the called method has already posted the runnable through
            // scheduleNetworkAction; this block removes that post and posts once more on a new
            // Handler, so exactly one retry stays pending.
            if (mShouldCheckNetwork) {
                mNetworkActionHandler.removeCallbacks(mNetworkActionRunnable);
                mNetworkActionHandler = new Handler();
                mNetworkActionHandler.postDelayed(mNetworkActionRunnable, NETWORK_START_OR_RESTART_INTERVAL);
            }
        }
    };

}
