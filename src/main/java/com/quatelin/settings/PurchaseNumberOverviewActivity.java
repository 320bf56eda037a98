/*
 * Runs the screen that buys, renews, changes or cancels a subscription for an extra phone number
 * through Google Play's in-app billing service. With ordinary extras, onCreate asks the server's
 * InboundPurchase endpoint what to do. Depending on the answer, it updates the local identity at
 * once or offers a pay dialog that launches a Play buy intent. With INBOUND_ALERT_SUBSCRIPTION
 * extras, it shows the pay dialog directly. The purchase result returns in onActivityResult, which
 * reads the SKU price and posts everything to the Payment endpoint. On success the shared identity
 * list, the chat database and IdentityPrefs are updated, then other screens are refreshed through
 * their static methods. The activity's fields carry state between these steps, so the server reply
 * must arrive before the buy step reads newSubscription and oldSubscription.
 */
package com.quatelin.settings;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.animation.Animation;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quatelin.R;
import com.quatelin.main.MainActivity;
import com.quatelin.main.chats.ChatsFragment;

import data.AppConfig;
import data.ChatDatabase;
import data.Data;
import data.IdentityPrefs;

import dialogs.CustomFloatingToast;
import dialogs.CustomYesNoIconDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import services.CallOverlayViewService;

import utils.AnalyticsApi;
import utils.Logger;
import utils.NetworkUtils;
import utils.iab.BillingHelper;
import utils.iab.IabResult;

/**
 * Implements AnimationListener with empty callbacks; the activity finishes itself on every
 * terminal path (error, cancel, success), so each flow is one-shot.
 */
public class PurchaseNumberOverviewActivity extends Activity implements Animation.AnimationListener {

    /**
     * Set to this instance in onCreate so other code can reach the running screen statically.
     */
    public static Activity activity;
    /**
     * Request code for a first-time subscription buy intent; onActivityResult only processes
     * results carrying this code or changePurchaseRequestCode and finishes on any other.
     */
    private final int newPurchaseRequestCode = 101;
    /**
     * Request code for a buy intent that replaces an existing subscription SKU with another one.
     */
    private final int changePurchaseRequestCode = 201;
    private final int thirdRequestCode = 301;
    private final int noRequestCode = 0;
    /**
     * Remote Play billing interface, set when serviceConnection connects and cleared on
     * disconnect; it is null until then, and the purchase thread in onCreate polls it for that
     * reason.
     */
    private com.android.vending.billing.IInAppBillingService billingService;
    /**
     * Helper started in onCreate; its setup callback is where owned subscriptions are queried into
     * currentSubscription.
     */
    private BillingHelper billingHelper;
    private String publicKey = "YOUR_BASE64_PUBLIC_KEY";
    /**
     * Holds the single product id whose details are requested from Play after a successful
     * purchase.
     */
    private ArrayList<String> skuList;
    private String countryCode = "";
    private String cityId = "";
    private String reserved = "";
    private String numberName = "";
    private String number = "";
    private String cycle = "";
    private String price = "";
    private String type = "";
    /**
     * Both flags come from the launching intent and steer requestInboundPurchase: cancel asks the
     * server to cancel the number, cancelNow picks a full delete over marking it free.
     */
    private boolean cancel = false;
    private boolean cancelNow = false;
    private boolean flag = false;
    /**
     * Comma-joined SKUs the user already owns, filled in by the billing setup callback and sent to
     * the server only when non-empty.
     */
    private String currentSubscription = "";
    /**
     * Filled from the InboundPurchase reply (or from the alert extras); the buy step compares it
     * with oldSubscription to choose between a new purchase and a SKU replacement.
     */
    private String newSubscription = "";
    private String oldSubscription = "";
    /**
     * Optional value from the server reply, only logged before a replacement purchase.
     */
    private String action = "";
    /**
     * Binds to the Play Store billing service; onServiceConnected converts the raw binder with
     * Stub.asInterface and only logs whether subscription billing is supported at API levels 3 and
     * 5.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.logInfo("PurchaseNumberOverviewActivity", "ServiceConnection - onServiceConnected");
            billingService = com.android.vending.billing.IInAppBillingService.Stub.asInterface(service);
            try {
                // A response of 0 is the billing service's OK code; any other value or a
                // RemoteException is only logged, so the screen goes on either way.
                int response = billingService.isBillingSupported(3, "com.quatelin", "subs");
                if (response == 0) {
                    Logger.logInfo("PurchaseNumberOverviewActivity", "billing api 3 supported.");
                } else {
                    Logger.logWarning("PurchaseNumberOverviewActivity", "billing api 3 is not supported.");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // API level 5 is checked separately because the replace-SKU call used for plan
                // changes needs it.
                int response = billingService.isBillingSupported(5, "com.quatelin", "subs");
                if (response == 0) {
                    Logger.logInfo("PurchaseNumberOverviewActivity", "billing api 5 supported.");
                } else {
                    Logger.logWarning("PurchaseNumberOverviewActivity", "billing api 5 is not supported.");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Clearing the reference keeps onDestroy from unbinding and makes the polling thread wait
        // again.
        public void onServiceDisconnected(ComponentName name) {
            Logger.logInfo("PurchaseNumberOverviewActivity", "ServiceConnection - onServiceDisconnected");
            billingService = null;
        }
    };

    /**
     * Builds the identities list for the purchase payload. For identities "111" and "222" and
     * currentNumber "333" it returns "111,222,333"; with an empty list it returns just "333".
     * currentNumber is appended even when it is already in the list.
     */
    private String buildIdentities(String currentNumber) {
        String identities = "";
        for (int i = 0; i < Data.identities.size(); i++) {
            identities += Data.identities.get(i).identity + ",";
        }
        identities += currentNumber;
        return identities;
    }

    private void initialize() {
    }

    /**
     * Reports a completed Play purchase to the server as a form POST to the Payment endpoint.
     * amount is this screen's server price, while price and priceCurrency are the Play SKU's
     * price. The response then drives local bookkeeping and always ends the activity.
     */
    private final void requestPayment(final String amount, final String currency, final String productId,
                                      final String transactionId, final String purchaseTime, final String purchaseToken, final boolean autoRenewing,
                                      final String paymentReason, final String purchaseData, final String price, final String priceCurrency) {
        Logger.logInfo("PurchaseNumberOverviewActivity", "PAYMENT REQUEST");
        try {
            Tracker tracker = Data.getInstance().getTracker();
            // Each analytics send is wrapped separately so a tracker failure cannot stop the
            // payment request.
            tracker.send(new HitBuilders.EventBuilder().setCategory("Android").setAction("Payment").setLabel("user:" + IdentityPrefs.getPhone()
                    + ",amount:" + amount + ",currency:" + currency + ",cPrice:" + price + ",cCurrency:" + priceCurrency).build());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Volley method 1 is POST; the form body comes from getParams below.
        com.android.volley.toolbox.StringRequest req = new com.android.volley.toolbox.StringRequest(1, AppConfig.apiBaseUrl + "Payment",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.logInfo("PurchaseNumberOverviewActivity", "PAYMENT RESPONSE: " + response.toString());
                        try {
                            JSONObject jData = new JSONObject(response);
                            String result = jData.getString("result");
                            // On OK, three analytics events go out, each in its own try so one
                            // failing (for example Float.parseFloat on an empty amount) does not
                            // block the others. After that the number is marked paid.
                            if (result.equals("OK")) {
                                try {
                                    Tracker tracker = Data.getInstance().getTracker();
                                    tracker.send(new HitBuilders.EventBuilder().setCategory("Android").setAction("Payment - Completed").setLabel("user:" + IdentityPrefs.getPhone()
                                            + ",amount:" + amount + ",currency:" + currency + ",cPrice:" + price + ",cCurrency:" + priceCurrency).build());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    String eventName = "af_purchase";
                                    AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_DEV_KEY");
                                    Map<String, Object> eventValue = new HashMap<String, Object>();
                                    // af_revenue is the parsed amount, e.g. "4.99" becomes 4.99f;
                                    // a non-numeric amount throws here and only this event is
                                    // skipped.
                                    eventValue.put("af_revenue", Float.parseFloat(amount));
                                    eventValue.put("af_content_type", "InboundNumber");
                                    eventValue.put("af_content_id", productId);
                                    eventValue.put("af_currency", currency);
                                    eventValue.put("country_code", countryCode);
                                    eventValue.put("city_id", cityId);
                                    eventValue.put("os", "Android");
                                    eventValue.put("payment_reason", paymentReason);
                                    eventValue.put("original_iso", Data.simPrefs.getBaseNetworkCountryIso());
                                    AppsFlyerLib.trackEvent(getApplicationContext(), eventName, eventValue);
                                    Logger.logInfo("PurchaseNumberOverviewActivity", "AppsFlyer payment event sent");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Logger.logWarning("PurchaseNumberOverviewActivity", "AppsFlyer payment event Exception: " + e);
                                }
                                try {
                                    // Currency.getInstance needs an ISO 4217 code such as "USD"
                                    // and throws otherwise; that only skips the Facebook event.
                                    Data.facebookLogger.logPurchase(BigDecimal.valueOf(Float.parseFloat(amount)), Currency.getInstance(currency));
                                    Logger.logInfo("PurchaseNumberOverviewActivity", "facebook purchase event sent");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Logger.logWarning("PurchaseNumberOverviewActivity", "facebook purchase event Exception: " + e);
                                }
                                // Runs after the analytics so local identity changes happen only
                                // when the server answered OK.
                                completeOwnNumberPayment();
                            } else if (result.equals("Error")) {
                                if (jData.has("description")) {
                                    String description = jData.getString("description");
                                    CustomFloatingToast.showFloatingToast(PurchaseNumberOverviewActivity.this,
                                            2, description);
                                    finish();
                                } else {
                                    CustomFloatingToast.showFloatingToast(PurchaseNumberOverviewActivity.this,
                                            2, getResources().getString(R.string.toast_server_error));
                                    finish();
                                }
                            }
                            // Reached for every parsed reply, including results other than OK or
                            // Error, so the screen never stays open waiting.
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            CustomFloatingToast.showFloatingToast(PurchaseNumberOverviewActivity.this,
                                    2, getResources().getString(R.string.toast_server_error));
                            finish();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Transport or HTTP failure: the user sees a generic error, and the
                        // tracker action carries the HTTP status, or 0 when there was no network
                        // response at all.
                        Logger.logWarning("PurchaseNumberOverviewActivity", "PAYMENT RESPONSE: " + error.getMessage());
                        CustomFloatingToast.showFloatingToast(PurchaseNumberOverviewActivity.this,
                                2, getResources().getString(R.string.toast_server_error));
                        int statusCode = 0;
                        if (error.networkResponse != null) {
                            statusCode = error.networkResponse.statusCode;
                        }
                        Tracker tracker = Data.getInstance().getTracker();
                        tracker.send(new HitBuilders.EventBuilder().setCategory("Android").setAction("Payment Error " + statusCode).setLabel("user:" + IdentityPrefs.getPhone()
                                + ",amount:" + amount + ",currency:" + currency + ",cPrice:" + price + ",cCurrency:" + priceCurrency).build());
                        finish();
                    }
                }) {
            // Sets the form content type for the POST body that Volley builds from getParams.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }

            // Volley URL-encodes this map into the POST body. The "currency" key gets
            // priceCurrency (the store's code), cycle comes from the field set in onCreate, and
            // autoRenew becomes "true" or "false".
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> p = new HashMap<>();
                p.put("user", IdentityPrefs.getPhone());
                p.put("token", IdentityPrefs.getPassword());
                p.put("purchaseToken", purchaseToken);
                p.put("amount", amount);
                p.put("currency", priceCurrency);
                p.put("type", "google");
                p.put("subscription", "true");
                p.put("productId", productId);
                p.put("transactionId", transactionId);
                p.put("purchaseTime", purchaseTime);
                p.put("autoRenew", "" + autoRenewing);
                p.put("paymentReason", paymentReason);
                p.put("cycle", cycle);
                p.put("purchaseData", purchaseData);
                p.put("price", price);
                return p;
            }
        };

        // 120-second timeout with zero retries, so a slow payment call is never sent twice.
        req.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0F));
        Data.getInstance().addToRequestQueue(req);
    }

    /**
     * Asks the server, via GET to InboundPurchase, which subscription the number needs and whether
     * one is already held. The reply picks one of four outcomes: local delete, delete plus a
     * redirect to the Play store page, mark as covered, or a pay dialog.
     */
    private void requestInboundPurchase(final String number, final String countryCode, final String cityId,
                                        final boolean cancel, final boolean cancelNow) {
        Logger.logInfo("PurchaseNumberOverviewActivity", "INBOUND_PURCHASE REQUEST cancel: " + cancel + " cancelNow: " + cancelNow);
        // Cleared first so values left from an earlier reply cannot steer the branch choice below.
        newSubscription = "";
        oldSubscription = "";
        action = "";
        Tracker tracker = Data.getInstance().getTracker();
        tracker.send(new HitBuilders.EventBuilder().setCategory("Android").setAction("Inbound Purchase").setLabel("user:" + IdentityPrefs.getPhone()
                + ",countryCode:" + countryCode + ",cityId:" + cityId + ",number:" + number).build());

        // Builds the query string by hand without URL encoding. For example, number 4415550100,
        // countryCode 44 and cycle "m" give
        // "...&number=4415550100&countryCode=44&cityId=...&cycle=m&ind=2".
        String params = "user=" + IdentityPrefs.getPhone() + "&token=" + IdentityPrefs.getPassword() + "&os=android" + "&number=" + number
                + "&countryCode=" + countryCode + "&cityId=" + cityId + "&cycle=" + cycle + "&ind=2";
        // Cancel parameters are sent only when cancelling; e.g. cancel true and cancelNow false
        // add "&cancel=true&cancelNow=false".
        if (cancel) {
            params += "&cancel=" + cancel + "&cancelNow=" + cancelNow;
        }
        if (!currentSubscription.equals("")) {
            params += "&currentSubscription=" + currentSubscription;
        }
        // keep the session token out of the log
        Logger.logInfo("PurchaseNumberOverviewActivity", "INBOUND_PURCHASE PARAMS: " + AppConfig.apiBaseUrl + "InboundPurchase?"
                + params.replace("&token=" + IdentityPrefs.getPassword(), "&token=***"));
        // Volley method 0 is GET, so all parameters travel in the URL built above.
        com.android.volley.toolbox.StringRequest req = new com.android.volley.toolbox.StringRequest(0, AppConfig.apiBaseUrl + "InboundPurchase?" + params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.logInfo("PurchaseNumberOverviewActivity", "INBOUND_PURCHASE RESPONSE: " + response.toString());
                        try {
                            JSONObject jData = new JSONObject(response);
                            String result = jData.getString("result");
                            if (result.equals("OK")) {
                                // getString throws JSONException if either key is missing, which
                                // lands in the server-error toast below.
                                newSubscription = jData.getString("new_subscription");
                                oldSubscription = jData.getString("old_subscription");
                                if (jData.has("action")) {
                                    action = jData.getString("action");
                                }
                                Logger.logInfo("PurchaseNumberOverviewActivity", "newSubscription: " + newSubscription + " oldSubscription: " + oldSubscription);
                                // Cancel with unchanged subscription: the number is removed
                                // locally; cancelNow deletes the row outright, otherwise it is
                                // marked free.
                                if (newSubscription.equals(oldSubscription) && cancel) {
                                    if (cancelNow) {
                                        deleteIdentityCompletely2();
                                        CustomFloatingToast.showFloatingToast(PurchaseNumberOverviewActivity.this,
                                                0, getResources().getString(R.string.toast_identity_deleted_completely));
                                    } else {
                                        deleteIdentity2();
                                        CustomFloatingToast.showFloatingToast(PurchaseNumberOverviewActivity.this,
                                                0, getResources().getString(R.string.toast_identity_deleted));
                                    }
                                    finish();
                                } else if (newSubscription.equals("") && !oldSubscription.equals("") && cancel) {
                                    if (cancelNow) {
                                        deleteIdentityCompletely2();
                                    } else {
                                        deleteIdentity2();
                                    }
                                    CustomFloatingToast.showFloatingToast(Data.currentActivity, 2,
                                            Data.currentActivity.getResources().getString(R.string.toast_cancel_subscription));
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.quatelin")));
                                    finish();
                                } else if (newSubscription.equals(oldSubscription) && !cancel && !cancelNow) {
                                    markNumberInSubscription();
                                    finish();
                                } else {
                                    final CustomYesNoIconDialog dialog = new CustomYesNoIconDialog(PurchaseNumberOverviewActivity.this,
                                            R.layout.custom_dialog_yesno_big4);
                                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                    dialog.show();
                                    CustomYesNoIconDialog.titleText.setText(getResources().getString(R.string.keep_number_title));
                                    CustomYesNoIconDialog.messageText.setText("(+" + number + ")\n"
                                            + getResources().getString(R.string.keep_number_text) + price
                                            + getResources().getString(R.string.keep_number_text2));
                                    CustomYesNoIconDialog.notNowText.setText(getResources().getString(R.string.keep_number_pay));
                                    CustomYesNoIconDialog.noText.setText(getResources().getString(R.string.keep_number_cancel));
                                    CustomYesNoIconDialog.notNowText.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            if (NetworkUtils.isNetworkAvailable()) {
                                                try {
                                                    // Analytics parameters are built by string
                                                    // concatenation; a failure here is caught so the
                                                    // purchase still starts.
                                                    String params = "&param1=" + number + "&param2=" + type + "&param5=1.5.0.0";
                                                    AnalyticsApi.sendAnalytics("pay_click", params);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                // Example: new "subA" and old "" start a fresh
                                                // purchase with request code 101. New "subB" and old
                                                // "subA" replace the SKU with code 201. An empty new
                                                // SKU starts nothing beyond closing the dialog.
                                                if (!newSubscription.equals("") && oldSubscription.equals("")) {
                                                    Logger.logInfo("PurchaseNumberOverviewActivity", "new purchase");
                                                    try {
                                                        // Developer payload is
                                                        // "user=<phone>&identities=<list>", built by
                                                        // buildIdentities with this number last. A
                                                        // buy-intent RESPONSE_CODE of 0 means the intent may
                                                        // be launched.
                                                        Bundle buyIntentBundle = billingService.getBuyIntent(3, "com.quatelin",
                                                                newSubscription, "subs", "user=" + IdentityPrefs.getPhone()
                                                                        + "&identities=" + buildIdentities(number));
                                                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                                                        int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
                                                        if (responseCode == 0) {
                                                            startIntentSenderForResult(pendingIntent.getIntentSender(),
                                                                    newPurchaseRequestCode, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                } else if (!newSubscription.equals("") && !oldSubscription.equals("")) {
                                                    Logger.logInfo("PurchaseNumberOverviewActivity", "action: " + action);
                                                    try {
                                                        ArrayList<String> list = new ArrayList<String>();
                                                        list.add(oldSubscription);
                                                        int subApi = 5;
                                                        // getBuyIntentToReplaceSkus needs billing API 5, the
                                                        // level checked in serviceConnection; the old SKU is
                                                        // passed as the single-entry list to replace.
                                                        Bundle buyIntentBundle = billingService.getBuyIntentToReplaceSkus(subApi, "com.quatelin",
                                                                list, newSubscription, "subs", "user=" + IdentityPrefs.getPhone()
                                                                        + "&identities=" + buildIdentities(number));
                                                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                                                        int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
                                                        if (responseCode == 0) {
                                                            startIntentSenderForResult(pendingIntent.getIntentSender(),
                                                                    changePurchaseRequestCode, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            } else {
                                                CustomFloatingToast.showFloatingToast(Data.currentActivity, 2,
                                                        getResources().getString(R.string.toast_no_connection));
                                                finish();
                                            }
                                        }
                                    });
                                    // Declining logs the click and closes the screen without
                                    // contacting the server again.
                                    CustomYesNoIconDialog.noText.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            try {
                                                AnalyticsApi.sendAnalytics("cancel_click", "&param1=" + number + "&param5=1.5.0.0");
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            dialog.dismiss();
                                            finish();
                                        }
                                    });
                                    // Back or outside-tap dismissal is tracked separately from the
                                    // decline button and also ends the screen.
                                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            try {
                                                AnalyticsApi.sendAnalytics("back_click", "&param1=" + number + "&param5=1.5.0.0");
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            finish();
                                        }
                                    });
                                }
                            } else if (result.equals("Error")) {
                                if (jData.has("description")) {
                                    String description = jData.getString("description");
                                    CustomFloatingToast.showFloatingToast(Data.currentActivity, 2, description);
                                    finish();
                                } else {
                                    CustomFloatingToast.showFloatingToast(Data.currentActivity, 2,
                                            Data.currentActivity.getResources().getString(R.string.toast_server_error));
                                    finish();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            CustomFloatingToast.showFloatingToast(Data.currentActivity, 2,
                                    Data.currentActivity.getResources().getString(R.string.toast_server_error));
                            finish();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.logWarning("PurchaseNumberOverviewActivity", "INBOUND_PURCHASE RESPONSE: " + error.getMessage());
                        CustomFloatingToast.showFloatingToast(Data.currentActivity, 2,
                                Data.currentActivity.getResources().getString(R.string.toast_server_error));
                        int statusCode = 0;
                        if (error.networkResponse != null) {
                            statusCode = error.networkResponse.statusCode;
                        }
                        Tracker tracker = Data.getInstance().getTracker();
                        tracker.send(new HitBuilders.EventBuilder().setCategory("Android").setAction("Inbound Purchase Error " + statusCode).setLabel("user:" + IdentityPrefs.getPhone()
                                + ",countryCode:" + countryCode + ",cityId:" + cityId + ",number:" + number).build());
                        finish();
                    }
                });
        // Same 120-second, no-retry policy as the payment call.
        req.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0F));
        Data.getInstance().addToRequestQueue(req);
    }

    /**
     * Applies a paid purchase locally: the number is marked not free, made the current identity
     * and celebrated with the thank-you dialog. When cancelNow is set, those steps are skipped and
     * only the refreshes run.
     */
    private void completeOwnNumberPayment() {
        if (!cancelNow) {
            Logger.logInfo("PurchaseNumberOverviewActivity", "PAYMENT own number - " + number);
            ChatDatabase.getInstance(PurchaseNumberOverviewActivity.this).openDatabase();
            ContentValues cvValues = new ContentValues();
            cvValues.put("free", "false");
            ChatDatabase.getInstance(PurchaseNumberOverviewActivity.this).updateIdentity(number, cvValues);
            ChatDatabase.getInstance(PurchaseNumberOverviewActivity.this).closeDatabase();
            // j starts at 0, so when no identity matches, the name and URI below are taken from
            // the first list entry if the list is non-empty.
            int j = 0;
            for (int i = 0; i < Data.identities.size(); i++) {
                if (Data.identities.get(i).identity.equals(number)) {
                    Data.identities.get(i).free = "false";
                    j = i;
                    break;
                }
            }
            IdentityPrefs.setIdentity(number);
            // Guards the empty list case, where index 0 does not exist.
            if (j < Data.identities.size()) {
                IdentityPrefs.setIdentityName(Data.identities.get(j).profileName);
                IdentityPrefs.setIdentityUri(Data.identities.get(j).identityUri);
            }

            try {
                MainActivity.showThankYouDialog(number);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Refreshes other screens through static methods. Each is wrapped on its own so a screen
        // that is not currently alive cannot stop the later refreshes.
        MainActivity.setIdentity2();
        try {
            MyProfileActivity.refreshNumberList();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            MainActivity.refreshIdentities2();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ChatsFragment.updateChats2();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Syncing runs on a new background thread so the calling thread is not blocked; nothing
        // waits for it to finish.
        new Thread(new Runnable() {
            public void run() {
                Data.simPrefs.syncIdentities();
                Data.simPrefs.syncSettings();
            }
        }).start();
    }

    /**
     * Marks the number as free with status "50" in both the database and the in-memory list. The
     * current identity then falls back to the account's own phone, name and profile URI, and
     * dependent screens refresh.
     */
    private void deleteIdentity2() {
        Logger.logInfo("PurchaseNumberOverviewActivity", "deleteIdentity()");
        ChatDatabase.getInstance(PurchaseNumberOverviewActivity.this).openDatabase();
        ContentValues cvValues = new ContentValues();
        cvValues.put("free", "true");
        cvValues.put("status", "50");
        ChatDatabase.getInstance(PurchaseNumberOverviewActivity.this).updateIdentity(number, cvValues);
        ChatDatabase.getInstance(PurchaseNumberOverviewActivity.this).closeDatabase();
        for (int i = 0; i < Data.identities.size(); i++) {
            if (Data.identities.get(i).identity.equals(number)) {
                Data.identities.get(i).free = "true";
                Data.identities.get(i).status = "50";
                break;
            }
        }
        // Switching back to the main identity keeps the app from acting as a number that was just
        // released.
        IdentityPrefs.setIdentity(IdentityPrefs.getPhone());
        IdentityPrefs.setIdentityName(IdentityPrefs.getName());
        IdentityPrefs.setIdentityUri(IdentityPrefs.getProfileUri());
        MainActivity.setIdentity2();
        try {
            MyProfileActivity.refreshNumberList();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            MainActivity.refreshIdentities2();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ChatsFragment.updateChats2();
        } catch (Exception e) {
            e.printStackTrace();
        }
        new Thread(new Runnable() {
            public void run() {
                Data.simPrefs.syncIdentities();
                Data.simPrefs.syncSettings();
            }
        }).start();
    }

    /**
     * Removes the number's row from the database and its entry from Data.identities, then resets
     * the current identity to the account's own phone exactly as deleteIdentity2 does.
     */
    private void deleteIdentityCompletely2() {
        Logger.logInfo("PurchaseNumberOverviewActivity", "deleteIdentityCompletely()");
        ChatDatabase.getInstance(PurchaseNumberOverviewActivity.this).openDatabase();
        ChatDatabase.getInstance(PurchaseNumberOverviewActivity.this).deleteIdentity(number);
        ChatDatabase.getInstance(PurchaseNumberOverviewActivity.this).closeDatabase();
        for (int i = 0; i < Data.identities.size(); i++) {
            if (Data.identities.get(i).identity.equals(number)) {
                // Removing inside the loop is fine only because of the break right after it; only
                // the first match is removed.
                Data.identities.remove(i);
                break;
            }
        }
        IdentityPrefs.setIdentity(IdentityPrefs.getPhone());
        IdentityPrefs.setIdentityName(IdentityPrefs.getName());
        IdentityPrefs.setIdentityUri(IdentityPrefs.getProfileUri());
        MainActivity.setIdentity2();
        try {
            MyProfileActivity.refreshNumberList();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            MainActivity.refreshIdentities2();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ChatsFragment.updateChats2();
        } catch (Exception e) {
            e.printStackTrace();
        }
        new Thread(new Runnable() {
            public void run() {
                Data.simPrefs.syncIdentities();
                Data.simPrefs.syncSettings();
            }
        }).start();
    }

    /**
     * Used when the server says the number is already covered by the current subscription. It
     * marks it paid, makes it current, shows a short notice and refreshes, without the thank-you
     * dialog.
     */
    private void markNumberInSubscription() {
        ChatDatabase.getInstance(PurchaseNumberOverviewActivity.this).openDatabase();
        ContentValues cvValues = new ContentValues();
        cvValues.put("free", "false");
        ChatDatabase.getInstance(PurchaseNumberOverviewActivity.this).updateIdentity(number, cvValues);
        ChatDatabase.getInstance(PurchaseNumberOverviewActivity.this).closeDatabase();
        // Same j lookup as in completeOwnNumberPayment: with no match the first list entry
        // supplies the name and URI.
        int j = 0;
        for (int i = 0; i < Data.identities.size(); i++) {
            if (Data.identities.get(i).identity.equals(number)) {
                Data.identities.get(i).free = "false";
                j = i;
                break;
            }
        }
        IdentityPrefs.setIdentity(number);
        if (j < Data.identities.size()) {
            IdentityPrefs.setIdentityName(Data.identities.get(j).profileName);
            IdentityPrefs.setIdentityUri(Data.identities.get(j).identityUri);
        }
        CustomFloatingToast.showFloatingToastNoIcon(PurchaseNumberOverviewActivity.this,
                getResources().getString(R.string.purchase_number_in_subscription));
        MainActivity.setIdentity2();
        try {
            MyProfileActivity.refreshNumberList();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            MainActivity.refreshIdentities2();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ChatsFragment.updateChats2();
        } catch (Exception e) {
            e.printStackTrace();
        }
        new Thread(new Runnable() {
            public void run() {
                Data.simPrefs.syncIdentities();
                Data.simPrefs.syncSettings();
            }
        }).start();
    }

    /**
     * Handles the Play buy flow's result. For the two purchase request codes it parses
     * INAPP_PURCHASE_DATA, looks up the SKU's store price and forwards everything to
     * requestPayment. Every other outcome finishes the activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logInfo("PurchaseNumberOverviewActivity", "onActivityResult");
        Logger.logInfo("PurchaseNumberOverviewActivity", "requestCode: " + requestCode + "   resultCode: " + resultCode);
        // Codes 101 and 201 both end in the same payment report, so fresh purchases and plan
        // changes share one path.
        if (requestCode == newPurchaseRequestCode || requestCode == changePurchaseRequestCode) {
            String productId = "";
            String orderId = "";
            String purchaseTime = "";
            String purchaseToken = "";
            boolean autoRenewing = false;
            // RESPONSE_CODE defaults to 0 when absent, which the branch below treats as success.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            try {
                String param1 = "&param1=" + responseCode;
                String param2 = "&param2=" + BillingHelper.describeResponse(responseCode);
                String param3 = "&param3=" + number;
                String param5 = "&param5=1.5.0.0";
                String params = param1 + param2 + param3 + param5;
                AnalyticsApi.sendAnalytics("payment_response", params);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 0 is the billing OK code; the JSON fields read here become the payment parameters,
            // and a malformed payload leaves them empty strings while the flow still continues.
            if (responseCode == 0) {
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                try {
                    JSONObject o = new JSONObject(purchaseData);
                    productId = o.getString("productId");
                    purchaseTime = o.getString("purchaseTime");
                    purchaseToken = o.getString("purchaseToken");
                    autoRenewing = o.getBoolean("autoRenewing");
                    // orderId is optional in the purchase JSON, so it stays "" when missing.
                    if (o.has("orderId")) {
                        orderId = o.getString("orderId");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Logger.logInfo("purchase", "RESPONSE_CODE: " + responseCode);
                Logger.logInfo("purchase", "INAPP_PURCHASE_DATA: " + purchaseData);
                Logger.logInfo("purchase", "INAPP_DATA_SIGNATURE: " + dataSignature);
                Logger.logInfo("purchase", "sku: " + productId);
                String priceAmount = "";
                String amount = "";
                String priceCurrency = "";
                String currency = "";
                try {
                    // Queries this product's details to learn the price and currency the store
                    // charged; a failure leaves these values empty, and requestPayment is still
                    // called.
                    skuList = new ArrayList<>();
                    skuList.add(productId);
                    Bundle querySkus = new Bundle();
                    querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                    Bundle skuDetails = billingService.getSkuDetails(3, getPackageName(),
                            "subs", querySkus);
                    int response = skuDetails.getInt("RESPONSE_CODE");
                    if (response == 0) {
                        ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                        if (responseList != null) {
                            for (int i = 0; i < responseList.size(); ++i) {
                                String thisResponse = responseList.get(i);
                                Logger.logInfo("PurchaseNumberOverviewActivity", "purchase sku: " + thisResponse.toString());
                                JSONObject object = new JSONObject(thisResponse.toString());
                                // amount is the server price from the intent extras and currency
                                // is fixed to "USD". Only priceAmount and priceCurrency come from
                                // Play. With several entries, the last one wins.
                                amount = price;
                                priceAmount = object.getString("price");
                                // Keeps only digits and dots from the formatted store price, e.g.
                                // "US$4.99" becomes "4.99".
                                priceAmount = priceAmount.replaceAll("[^\\d.]", "");
                                priceCurrency = object.getString("price_currency_code");
                                currency = "USD";
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // requestPayment itself finishes the activity once the server answers; an
                // exception here is only logged.
                try {
                    requestPayment(amount, currency, productId, orderId, purchaseTime, purchaseToken, autoRenewing,
                            "inboundNumber", purchaseData, priceAmount, priceCurrency);
                } catch (Exception e) {
                    Logger.logWarning("PurchaseNumberOverviewActivity", "payment request Exception: " + e);
                }
            } else if (responseCode == 7) {
                Logger.logWarning("PurchaseNumberOverviewActivity", "already subscribed, Error: response code - " + responseCode);
                finish();
            } else {
                Logger.logWarning("PurchaseNumberOverviewActivity", "no buy, Error: response code - " + responseCode);
                finish();
            }
        } else {
            Logger.logWarning("PurchaseNumberOverviewActivity", "no buy, Error: requestCode - " + requestCode);
            finish();
        }
    }

    public void onAnimationEnd(Animation animation) {
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
    }

    /**
     * Closes with a fade transition instead of the default animation.
     */
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    /**
     * Sets up billing, then picks a flow from the launching intent's extras. An alert flow shows a
     * multi-number pay dialog; any other extras trigger the server lookup. With no extras, the
     * screen closes at once.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_number_overview);
        // Reset on each creation so flags are only true when the extras below set them.
        cancel = false;
        cancelNow = false;
        activity = this;
        Data.currentActivity = this;
        initialize();
        // The explicit package is needed because Android 5.0 and later reject binding to a service
        // with an implicit intent.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        getBaseContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        // The setup callback relies on billingService already being bound; if it is still null,
        // the exception is caught and currentSubscription stays empty.
        billingHelper = new BillingHelper(PurchaseNumberOverviewActivity.this, publicKey);
        billingHelper.startSetup(new BillingHelper.BillingSetupListener() {
            public void onSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Logger.logInfo("", "Problem setting up In-app Billing: " + result);
                } else {
                    try {
                        // Lists the user's owned subscriptions (continuation token null, so only
                        // the first page) to build currentSubscription.
                        Bundle ownedItems = billingService.getPurchases(3,
                                "com.quatelin", "subs", (String) null);
                        int response = ownedItems.getInt("RESPONSE_CODE");
                        if (response == 0) {
                            ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                            if (ownedSkus != null) {
                                // One SKU gives "subA" with no separator; several give
                                // "subA,subB," with a trailing comma; none leave the value
                                // unchanged.
                                if (ownedSkus.size() == 1) {
                                    currentSubscription = currentSubscription + ownedSkus.get(0).toString();
                                } else {
                                    for (int i = 0; i < ownedSkus.size(); ++i) {
                                        String sku = ownedSkus.get(i);
                                        currentSubscription = currentSubscription + sku + ",";
                                    }
                                }
                            }
                            Logger.logInfo("PurchaseNumberOverviewActivity", "myPurchases " + currentSubscription);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Alert flow: param1, param2 and param3 must all be present and non-empty, or the
            // screen closes at once.
            if (extras.containsKey("type") && extras.getString("type").equals("INBOUND_ALERT_SUBSCRIPTION")) {
                if (extras.containsKey("param1") && extras.getString("param1") != null && !extras.getString("param1").equals("") && extras.containsKey("param2") && extras.getString("param2") != null && !extras.getString("param2").equals("") && extras.containsKey("param3") && extras.getString("param3") != null && !extras.getString("param3").equals("")) {
                    // Default SKU, replaced by param2 when it is non-empty.
                    newSubscription = "com.quatelin.sub10";
                    if (extras.getString("param2") != null && !extras.getString("param2").equals("")) {
                        newSubscription = extras.getString("param2");
                    }
                    final String param3Value = extras.getString("param3");
                    Logger.logInfo("PurchaseNumberOverviewActivity", "param1: " + extras.getString("param1"));
                    Logger.logInfo("PurchaseNumberOverviewActivity", "param2: " + extras.getString("param2"));
                    Logger.logInfo("PurchaseNumberOverviewActivity", "param3: " + extras.getString("param3"));
                    final CustomYesNoIconDialog dialog = new CustomYesNoIconDialog(PurchaseNumberOverviewActivity.this, R.layout.custom_dialog_yesno_big4);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.show();
                    CustomYesNoIconDialog.titleText.setText(getResources().getString(R.string.keep_numbers_title));
                    // The message template's "XXX" is filled with param3 and "DDD" with param1.
                    CustomYesNoIconDialog.messageText.setText(getResources().getString(R.string.keep_numbers_text)
                            .replace("XXX", extras.getString("param3"))
                            .replace("DDD", extras.getString("param1")));
                    CustomYesNoIconDialog.notNowText.setText(getResources().getString(R.string.keep_numbers_pay));
                    CustomYesNoIconDialog.noText.setText(getResources().getString(R.string.keep_numbers_cancel));
                    final String param3 = extras.getString("param3");
                    CustomYesNoIconDialog.notNowText.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                            if (NetworkUtils.isNetworkAvailable()) {
                                try {
                                    String params = "&param1=" + param3 + "&param2=INBOUND_ALERT_SUBSCRIPTION&param5=1.5.0.0";
                                    // Spaces are stripped so the param1 value concatenated from
                                    // param3 contains no spaces.
                                    params = params.replace(" ", "");
                                    AnalyticsApi.sendAnalytics("pay_click", params);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // waits until the billing service is bound before starting the purchase
                                Thread t = new Thread(new Runnable() {
                                    public void run() {
                                        // The do-while sleeps one second before its first check,
                                        // so the purchase starts at least a second after the tap
                                        // even when the service is already bound. It keeps polling
                                        // as long as billingService is null.
                                        do {
                                            try {
                                                Thread.sleep(1000);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } while (billingService == null);
                                        Logger.logInfo("PurchaseNumberOverviewActivity", "new purchase");
                                        try {
                                            Bundle buyIntentBundle =
                                                    billingService.getBuyIntent(3, "com.quatelin", newSubscription,
                                                            "subs", "user=" + IdentityPrefs.getPhone() + "&identities=" + param3Value);
                                            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                                            int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
                                            if (responseCode == 0) {
                                                startIntentSenderForResult(pendingIntent.getIntentSender(),
                                                        newPurchaseRequestCode, new Intent(), Integer.valueOf(0),
                                                        Integer.valueOf(0), Integer.valueOf(0));
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            finish();
                                        }
                                    }
                                });
                                t.start();
                            } else {
                                CustomFloatingToast.showFloatingToast(Data.currentActivity,
                                        2, getResources().getString(R.string.toast_no_connection));
                                finish();
                            }
                        }
                    });
                    // Declining from the alert dialog reports cancel_click with the same
                    // parameters and closes the screen.
                    CustomYesNoIconDialog.noText.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                String params = "&param1=" + param3 + "&param2=INBOUND_ALERT_SUBSCRIPTION&param5=1.5.0.0";
                                params = params.replace(" ", "");
                                AnalyticsApi.sendAnalytics("cancel_click", params);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                            finish();
                        }
                    });
                    // Dismissing with back reports back_click and closes the screen, like the
                    // decline button.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            try {
                                String params = "&param1=" + param3 + "&param2=INBOUND_ALERT_SUBSCRIPTION&param5=1.5.0.0";
                                params = params.replace(" ", "");
                                AnalyticsApi.sendAnalytics("back_click", params);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            finish();
                        }
                    });
                } else {
                    finish();
                }
            } else {
                // Ordinary flow: missing keys make these fields null rather than "", and they are
                // then used as-is in the InboundPurchase query.
                countryCode = extras.getString("countryCode");
                cityId = extras.getString("cityId");
                number = extras.getString("number");
                numberName = extras.getString("numberName");
                cycle = extras.getString("cycle");
                price = extras.getString("price");
                // cancelNow and cancel keep their false defaults when the keys are absent.
                if (extras.containsKey("cancelNow")) {
                    cancelNow = extras.getBoolean("cancelNow");
                }
                if (extras.containsKey("cancel")) {
                    cancel = extras.getBoolean("cancel");
                }
                if (extras.containsKey("type")) {
                    type = extras.getString("type");
                }
                Logger.logInfo("PurchaseNumberOverviewActivity", "countryCode: " + countryCode + " cityId: " + cityId + " number: " + number
                        + " numberName: " + numberName + " cycle: " + cycle + " price: " + price);
                // The server reply decides what happens next; until it arrives, the activity shows
                // only its layout.
                requestInboundPurchase(number, countryCode, cityId, cancel, cancelNow);
            }
        } else {
            finish();
        }
    }

    public void onDestroy() {
        super.onDestroy();
        Data.imageUri = null;
        // The service is unbound only when a connection was established, since billingService
        // stays null otherwise.
        if (billingService != null) {
            getBaseContext().unbindService(serviceConnection);
        }
    }

    /**
     * appVisible lets other code know whether this app is in the foreground; onResume sets it back
     * to true.
     */
    protected void onPause() {
        super.onPause();
        MainActivity.appVisible = false;
    }

    protected void onResume() {
        super.onResume();
        MainActivity.appVisible = true;
        try {
            // During an active call the floating call overlay is re-added to the window manager;
            // any failure, such as the overlay already being shown, is caught and ignored.
            if (Data.activeCall) {
                CallOverlayViewService.windowManager.addView(CallOverlayViewService.floatingView,
                        CallOverlayViewService.layoutParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
