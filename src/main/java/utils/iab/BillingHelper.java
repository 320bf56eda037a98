/*
 * Binds to the Play Store's in-app billing service and, once connected, asks whether billing API
 * version 3 supports subscriptions for this package, passing the outcome to a listener as an
 * IabResult. startSetup must be called before anything can use the service field, which is filled
 * on connection and cleared on disconnection. The constructor keeps the application context and
 * the public key. describeResponse turns the numeric codes used here into names.
 */
package utils.iab;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

/**
 * Sets up in-app billing (version 3) for subscriptions: binds the Play Store's billing service and
 * reports to the listener whether it supports subscriptions for this app. The public key is kept
 * for the purchase checks.
 */
public class BillingHelper {

    public interface BillingSetupListener {
        /**
         * Receives the outcome: code 0 on success, the service's own code when subscriptions are
         * refused, 6 on a remote failure, or 3 when binding fails.
         */
        void onSetupFinished(IabResult result);
    }

    private Context context;
    private String signatureBase64;
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;

    public BillingHelper(Activity activity, String base64PublicKey) {
        // Keeps the application context so the binding does not hold on to the activity.
        this.context = activity.getApplicationContext();
        this.signatureBase64 = base64PublicKey;
    }

    public void startSetup(final BillingSetupListener listener) {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Runs on the main thread once the binding completes, so the listener is normally
                // called from here, after startSetup has returned.
                service = IInAppBillingService.Stub.asInterface(binder);
                try {
                    // A non-zero reply is passed through unchanged as the result code; for
                    // example, 3 gives a result whose describeResponse name is
                    // BILLING_UNAVAILABLE.
                    int response = service.isBillingSupported(3, context.getPackageName(), "subs");
                    if (response == 0) {
                        listener.onSetupFinished(new IabResult(0, "Setup successful."));
                    } else {
                        listener.onSetupFinished(new IabResult(response, "Subscriptions not available."));
                    }
                } catch (RemoteException e) {
                    listener.onSetupFinished(new IabResult(6, "RemoteException while setting up in-app billing."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only drops the reference; the listener is not told about the disconnection.
                service = null;
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package restricts the bind intent to the store app.
        serviceIntent.setPackage("com.android.vending");
        // bindService returning false means no service could be bound, so the listener hears code
        // 3 synchronously, inside startSetup.
        if (!context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            listener.onSetupFinished(new IabResult(3, "Billing service unavailable on device."));
        }
    }

    /**
     * The name of a billing response code, as the billing API documents them.
     */
    public static String describeResponse(int code) {
        switch (code) {
            case 0:
                return "OK";
            case 1:
                return "USER_CANCELED";
            case 2:
                return "SERVICE_UNAVAILABLE";
            case 3:
                return "BILLING_UNAVAILABLE";
            case 4:
                return "ITEM_UNAVAILABLE";
            case 5:
                return "DEVELOPER_ERROR";
            case 6:
                return "ERROR";
            case 7:
                return "ITEM_ALREADY_OWNED";
            case 8:
                return "ITEM_NOT_OWNED";
            default:
                // Codes outside 0 to 8 keep their number, for example 9 gives "UNKNOWN_9".
                return "UNKNOWN_" + code;
        }
    }
}
