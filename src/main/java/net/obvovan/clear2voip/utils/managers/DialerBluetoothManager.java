/*
 * Manages a Bluetooth headset for calls. The same object is the broadcast receiver for SCO audio
 * state, adapter connection state and vendor headset events, and the owner of the HEADSET profile
 * proxy. initBluetooth registers the receiver once and opens the proxy; the profile listener's
 * callbacks then fill mBluetoothHeadset and mIsBluetoothConnected. Adapter connect and disconnect
 * broadcasts are forwarded to the app's own package as ON_BLUETOOTH_STATE ordered broadcasts and
 * start or stop the proxy, and headset button events are forwarded as ON_BLUETOOTH_BUTTONS_STATE.
 * routeAudioToBluetooth and disableBluetoothSCO start or stop SCO audio and poll mIsScoConnected,
 * which only onReceive updates.
 */
package net.obvovan.clear2voip.utils.managers;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import java.util.List;

import net.obvovan.clear2voip.api.interfaces.IVoIPObserver;
import net.obvovan.clear2voip.appinterface.SipCallbacksReceiver;
import net.obvovan.clear2voip.utils.SDKLogger;

/**
 * Handles bluetooth headsets: the headset profile, the SCO audio channel
 * and headset state / button events.
 **/

public class DialerBluetoothManager extends BroadcastReceiver {

    public int PLANTRONICS_BUTTON_PRESS = 1;
    public int PLANTRONICS_BUTTON_LONG_PRESS = 2;
    public int PLANTRONICS_BUTTON_DOUBLE_PRESS = 5;
    public int PLANTRONICS_BUTTON_CALL = 2;
    public int PLANTRONICS_BUTTON_MUTE = 3;
    /**
     * Set once the receiver is registered, so later initBluetooth calls do nothing.
     */
    private boolean mIsInitialized = false;
    /**
     * Written only from SCO audio state broadcasts in onReceive; the routing and disabling loops
     * poll it.
     */
    private boolean mIsScoConnected;
    /**
     * True only between onServiceConnected for the headset profile and the next disconnect or
     * stopBluetooth; startBluetooth does nothing while it is true.
     */
    private boolean mIsBluetoothConnected;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothProfile.ServiceListener mProfileListener;
    private BluetoothHeadset mBluetoothHeadset;
    private Context mContext;
    /**
     * The connected device found by the last isBluetoothHeadsetAvailable call that had a proxy;
     * isUsingBluetoothAudioRoute asks the proxy about this device.
     */
    private BluetoothDevice mBluetoothDevice;
    private AudioManager mAudioManager;
    /**
     * Overwritten by every constructor call, including direct construction, so getInstance returns
     * the most recently created manager.
     */
    private static DialerBluetoothManager sInstance;

    /**
     * Construction only looks up the adapter and the AudioManager; registering the receiver and
     * opening the proxy wait for initBluetooth.
     */
    public DialerBluetoothManager(Context context) {
        mContext = context;
        mIsBluetoothConnected = false;

        // whenever bluetooth is available, it will be initialized from here
        if (!ensureInit()) {
            SDKLogger.w("BluetoothManager", "tried to init but LinphoneService not ready yet...");
        }

        sInstance = this;
    }

    /**
     * The intent is limited to this app's package. With null params only EVENT_TITLE is set;
     * otherwise all six values are written, and fields a constructor left unset go out as 0 or
     * null. For example, a connect event carries EVENT_STRING_PARAM_0 set to the
     * BLUETOOTH_CONNECTED name and 0 for each int.
     */
    private void broadcastBluetoothEvent(String stringParam0, CallbackParams eventParams) {
        Intent intent = new Intent();
        intent.setAction(SipCallbacksReceiver.BLUETOOTH_EVENT_CALLBACK);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("EVENT_TITLE", stringParam0);

        if (eventParams != null) {
            intent.putExtra("EVENT_INT_PARAM_0", eventParams.intParam0);
            intent.putExtra("EVENT_INT_PARAM_1", eventParams.intParam1);
            intent.putExtra("EVENT_INT_PARAM_2", eventParams.intParam2);
            intent.putExtra("EVENT_STRING_PARAM_0", eventParams.stringParam0);
            intent.putExtra("EVENT_STRING_PARAM_1", eventParams.stringParam1);
            intent.putExtra("EVENT_STRING_PARAM_2", eventParams.stringParam2);
        }

        mContext.sendOrderedBroadcast(intent, null);
    }

    @SuppressLint("NewApi")
    private boolean ensureInit() {
        if (mBluetoothAdapter == null)
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if ((mContext != null) && (mAudioManager == null))
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        return true;
    }


    public static DialerBluetoothManager getInstance() {
        return sInstance;
    }

    /**
     * Unlike the no-argument form, this creates a manager when none exists, so it never returns
     * null.
     */
    public static DialerBluetoothManager getInstance(Context context) {
        if (sInstance == null) sInstance = new DialerBluetoothManager(context);
        return sInstance;
    }

    @SuppressLint("NewApi")
    private void startBluetooth() {
        if (mIsBluetoothConnected) {
            SDKLogger.e("Bluetooth", "already started");
        } else {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                if (mProfileListener != null) {
                    SDKLogger.w("Bluetooth", "Bluetooth headset profile was already opened, let's close it");
                    if (Build.VERSION.SDK_INT >= 11)
                        mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
                    mBluetoothHeadset = null;
                }
                if (Build.VERSION.SDK_INT >= 11) {
                    mProfileListener = new BluetoothProfile.ServiceListener() {

                        @Override
                        public void onServiceConnected(int profile, BluetoothProfile proxy) {
                            if (profile == BluetoothProfile.HEADSET) {
                                SDKLogger.d("Bluetooth", "headset connected");
                                if (Build.VERSION.SDK_INT >= 11)
                                    mBluetoothHeadset = (BluetoothHeadset) proxy;
                                mIsBluetoothConnected = true;
                            }
                        }

                        @Override
                        public void onServiceDisconnected(int profile) {
                            if (profile == BluetoothProfile.HEADSET) {
                                mBluetoothHeadset = null;
                                mIsBluetoothConnected = false;
                                SDKLogger.d("Bluetooth", "headset disconnected");
                                // Turning the speakerphone off when the headset profile goes away
                                // keeps audio from staying on the speaker.
                                mAudioManager.setSpeakerphoneOn(false);
                            }
                        }
                    };
                }
                boolean proxySuccess = false;
                if (Build.VERSION.SDK_INT >= 11)
                    proxySuccess = mBluetoothAdapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.HEADSET);

                // A false result means the listener will not be called, so the headset fields stay
                // unset.
                if (!proxySuccess) {
                    SDKLogger.e("Bluetooth", "getProfileProxy failed !");
                }
            } else {
                Log.w("Bluetooth", "interface disabled on device");
            }
        }
    }

    /**
     * If stopBluetooth throws, the method returns before unregistering. An unregister failure, for
     * example when initBluetooth never registered the receiver, is ignored.
     */
    public void destroy() {
        try {
            stopBluetooth();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            mContext.unregisterReceiver(this);
        } catch (Exception e) {
        }
    }

    public void disableBluetoothSCO() {
        // Acts only while SCO is on; otherwise it returns without logging.
        if (mAudioManager != null && mAudioManager.isBluetoothScoOn()) {
            mAudioManager.stopBluetoothSco();
            mAudioManager.setBluetoothScoOn(false);

            // mIsScoConnected is cleared only by onReceive on SCO_AUDIO_STATE_DISCONNECTED. The
            // loop waits at most 10 × 200 ms = 2 s and repeats the stop request on each pass.
            // On the main thread the flag cannot change while waiting, so the loop is skipped there.
            int i = 0;
            while (mIsScoConnected && i < 10 && Looper.myLooper() != Looper.getMainLooper()) {
                i++;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException bie) {
                }
                mAudioManager.stopBluetoothSco();
                mAudioManager.setBluetoothScoOn(false);
            }
            SDKLogger.w("Bluetooth", "sco disconnected!");
        }
    }

    /**
     * Only the first successful call registers this object for the three actions and opens the
     * headset proxy.
     */
    public void initBluetooth() {
        if (!mIsInitialized) {
            if (!ensureInit()) {
                SDKLogger.w("BluetoothManager", "tried to init bluetooth but LinphoneService not ready yet...");
            } else {
                mIsInitialized = true;

                IntentFilter filter = new IntentFilter();
                filter.addCategory("android.bluetooth.headset.intent.category.companyid." + 0x55);
                filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
                filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
                filter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);

                mContext.registerReceiver(this, filter);
                SDKLogger.d("Bluetooth", "receiver started");

                startBluetooth();
            }
        }
    }

    @SuppressLint("NewApi")
    public boolean isBluetoothHeadsetAvailable() {
        // bluetooth is not supported
        if (!ensureInit()) return false;

        // Any failed precondition returns false without touching mBluetoothDevice.
        if (mBluetoothAdapter == null || !(mBluetoothAdapter.isEnabled()))
            return false;
        if ((mAudioManager == null) || !(mAudioManager.isBluetoothScoAvailableOffCall()))
            return false;

        boolean isBluetoothHeadsetAvail = false;

        // When the proxy has not connected yet the result is false. Otherwise mBluetoothDevice is
        // reset and then set to the first device whose state is STATE_CONNECTED.
        if (mBluetoothHeadset != null) {
            List<BluetoothDevice> devices = (Build.VERSION.SDK_INT >= 11) ? mBluetoothHeadset.getConnectedDevices() : null;
            mBluetoothDevice = null;
            for (BluetoothDevice device : devices) {
                if (Build.VERSION.SDK_INT >= 11)
                    if (mBluetoothHeadset.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) {
                        mBluetoothDevice = device;
                        isBluetoothHeadsetAvail = true;
                        break;
                    }
            }

            SDKLogger.d("Bluetooth", isBluetoothHeadsetAvail ? "Found bluetooth headset" : "No headset found");
        }
        return isBluetoothHeadsetAvail;
    }

    @SuppressLint("NewApi")
    public boolean isUsingBluetoothAudioRoute() {
        // All four conditions must hold: a proxy, audio connected on the remembered device, the
        // SCO flag and an available headset. The single & evaluates every operand, so
        // isBluetoothHeadsetAvailable runs on each call.
        boolean isUsingBluetoothRoute = (Build.VERSION.SDK_INT >= 11) ? mBluetoothHeadset != null : false;
        if (isUsingBluetoothRoute)
            isUsingBluetoothRoute &= mBluetoothHeadset.isAudioConnected(mBluetoothDevice) & mIsScoConnected & isBluetoothHeadsetAvailable();
        return isUsingBluetoothRoute;
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
            // A missing extra counts as disconnected; intermediate states such as connecting are
            // only logged and leave the flag unchanged.
            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
            if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                SDKLogger.d("Bluetooth", "sco state is connected");
                mIsScoConnected = true;
            } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                SDKLogger.d("Bluetooth", "sco state is disconnected");
                mIsScoConnected = false;
            } else {
                SDKLogger.d("Bluetooth", "sco state => " + state);
            }
        } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 0);
            if (state == BluetoothAdapter.STATE_DISCONNECTED) {
                broadcastBluetoothEvent("ON_BLUETOOTH_STATE",
                        new CallbackParams(
                            IVoIPObserver.BluetoothState.BLUETOOTH_DISCONNECTED.toString()));

                SDKLogger.d("Bluetooth", "state is disconnected");
                // Besides notifying the app, each adapter state change starts or stops the headset
                // proxy.
                stopBluetooth();
            } else if (state == BluetoothAdapter.STATE_CONNECTED) {
                broadcastBluetoothEvent("ON_BLUETOOTH_STATE",
                        new CallbackParams(
                            IVoIPObserver.BluetoothState.BLUETOOTH_CONNECTED.toString()));

                SDKLogger.d("Bluetooth", "state is connected");
                startBluetooth();
            } else {
                SDKLogger.d("Bluetooth", "state is " + state);
            }
        } else if (intent.getAction().equals(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT)) {
            // Only a BUTTON command with at least three arguments is forwarded. For example, args
            // {"BUTTON", 2, 1} gives itemId 2 and buttonEvent 1, which end up as EVENT_INT_PARAM_0
            // = 2 and EVENT_INT_PARAM_1 = 1.
            String command = (String) intent.getExtras().getString(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD);
            Object[] args = (Object[]) intent.getExtras().get(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS);
            if (args == null || args.length == 0)
                return;
            try {
                String commandType = (String) args[0];
                if (commandType.equals("BUTTON")) {
                    if (args.length < 3)
                        return;

                    Integer itemId = (Integer) args[1];
                    Integer buttonEvent = (Integer) args[2];
                    SDKLogger.d("Bluetooth", "event: " + command +" : " + commandType + ", id = " + itemId + " (" + buttonEvent + ")");

                    broadcastBluetoothEvent("ON_BLUETOOTH_BUTTONS_STATE",
                            new CallbackParams(
                                IVoIPObserver.BluetoothButtonsState.BLUETOOTH_BUTTONS.toString(),
                                command,
                                commandType,
                                itemId,
                                buttonEvent));

                }
            } catch (ClassCastException e) {
                SDKLogger.e("DialerBluetoothManager", "Class cast exception when receiving BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT");
            }
        }
    }

    @SuppressLint("NewApi")
    synchronized public boolean routeAudioToBluetooth() {
        // does nothing if BT is not supported
        if (!ensureInit()) return false;

        boolean useBluetooth = false;

        if (mBluetoothAdapter == null || !(mBluetoothAdapter.isEnabled()))
            return false;
        if ((mAudioManager == null) || !(mAudioManager.isBluetoothScoAvailableOffCall()))
            return false;

        if (isBluetoothHeadsetAvailable()) {
            Log.i("Bluetooth", "Audio mode is:" + mAudioManager.getMode());
            // SCO is requested only when it is off, so a route that is already up can succeed at
            // once with no retries.
            if ((mAudioManager != null) && !mAudioManager.isBluetoothScoOn()) {
                Log.d("Bluetooth", "sco off, let's start it");
                mAudioManager.setBluetoothScoOn(true);
                mAudioManager.startBluetoothSco();
            }

            useBluetooth = isUsingBluetoothAudioRoute();
            int i = 0;
            while (!useBluetooth && i < 5) {
                // retry up to 5 times, 200 ms apart
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
                i++;

                if (mAudioManager != null) {
                    mAudioManager.setBluetoothScoOn(true);
                    mAudioManager.startBluetoothSco();
                }
                useBluetooth = isUsingBluetoothAudioRoute();
            }
            if (useBluetooth) {
                if (i > 0)
                    Log.d("Bluetooth", "route ok after " + i + " retries");
                else
                    Log.d("Bluetooth", "Route OK immediately");
            } else
                Log.d("Bluetooth", "Failed to set bluetooth route");
        }
        return useBluetooth;
    }

    @SuppressLint({"NewApi", "InlinedApi"})
    public void stopBluetooth() {
        SDKLogger.w("Bluetooth", "Stopping bluetooth...");
        mIsBluetoothConnected = false;
        disableBluetoothSCO();

        // The proxy is closed only when the adapter, listener and headset are all present;
        // otherwise the listener is left as it is.
        if (mBluetoothAdapter != null && mProfileListener != null && mBluetoothHeadset != null) {
            if (Build.VERSION.SDK_INT >= 11)
                mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
            mProfileListener = null;
            mBluetoothHeadset = null;
        }

        mBluetoothDevice = null;
        SDKLogger.w("Bluetooth", "Bluetooth stopped!");

        // Needs a non-null AudioManager, which ensureInit provides when the manager was built with
        // a context.
        mAudioManager.setSpeakerphoneOn(false);
    }

    /**
     * Carries the optional values of a bluetooth event for broadcastBluetoothEvent; any field left
     * unset keeps its default of 0 or null.
     */
    class CallbackParams {
        String stringParam0;
        int intParam0;
        String stringParam1;
        String stringParam2;
        int intParam1;
        int intParam2;


        public CallbackParams(String stringParam0) {
            this.stringParam0 = stringParam0;
        }

        /**
         * Strings come first and then ints; intParam2 is left at 0.
         */
        CallbackParams(String stringParam0, String stringParam1, String stringParam2, int intParam0, int intParam1) {
            this.stringParam0 = stringParam0;
            this.stringParam1 = stringParam1;
            this.stringParam2 = stringParam2;
            this.intParam0 = intParam0;
            this.intParam1 = intParam1;
        }
    }
}
