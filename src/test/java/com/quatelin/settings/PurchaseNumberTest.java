/*
 * Tests getting, buying, keeping and cancelling a number through the screens, against the test
 * servers. Most tests open the purchase screen by registering and closing the tutorial, then pick
 * a country and city with the shared helpers. Store behaviour is set by swapping
 * InAppBillingService.binder. AskedStore passes calls on to the unpaid store and only records the
 * product asked for. PaidStore hands out a buy intent that the test answers as a completed
 * payment. The original binder is saved before each test and restored after it, and the stored
 * numbers are read from the chat database to check the outcome.
 */
package com.quatelin.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;
import com.quatelin.main.MainActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import data.AppConfig;
import data.ChatDatabase;
import data.Data;
import data.IdentityPrefs;
import data.NumberRecord;
import server.ApiServer;
import start.AppDriver;
import testing.FreeNumber;
import testing.FreshApp;
import testing.Servers;
import testing.Users;

/**
 * Getting a number: the first run's tutorial ends on the purchase screen (ClientAction 2001), where
 * the user picks a plan and country (SubscriptionsActivity) and a city (CitySelectorActivity), then
 * takes a free trial or buys through the store; the overview keeps or cancels a number held.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class PurchaseNumberTest {

    /**
     * The binder installed before each test, kept so that a test which replaces the store can be
     * undone in unpaidAgain.
     */
    private IInAppBillingService.Stub unpaidStore;

    @Before
    public void servers() throws Exception {
        Servers.start();
        // Saves the store binder before any test swaps it.
        unpaidStore = InAppBillingService.binder;
        FreshApp.noChatConnection();
        FreshApp.noStoredData();
    }

    @After
    public void unpaidAgain() {
        // Restores the store so a replaced binder does not carry into the next test, and wipes the
        // numbers and prefs this test stored.
        InAppBillingService.binder = unpaidStore;
        FreshApp.noStoredData();
    }

    /** Registers a new user and closes the tutorial, which opens the purchase screen. */
    static AppDriver openPurchaseScreen() throws Exception {
        AppDriver d = new AppDriver();
        Users.registerThroughScreens(d, "Dana");
        // Next, Next and Done walk the tutorial's three pages; closing it leads to the purchase
        // screen.
        d.tap("tvNext");
        d.tap("tvNext");
        d.tap("tvDone");
        // Waits until the purchase screen is on top and its country spinner is shown, not only
        // created.
        assertTrue(d.settleUntil(() -> d.top() instanceof PurchaseNumberActivity && d.find("spnCountries").isShown(), 5000));
        return d;
    }

    static void pick(AppDriver d, String country, String city) {
        // Country and city are chosen by tapping each spinner and then the entry's text.
        d.tap("spnCountries");
        d.tap(country);
        d.tap("spnCities");
        d.tap(city);
    }

    static List<NumberRecord> storedNumbers() {
        // Reads all numbers stored in the database; an empty list means the user holds no bought
        // or trial number here.
        ChatDatabase.getInstance(Data.appContext).openDatabase();
        List<NumberRecord> numbers = ChatDatabase.getInstance(Data.appContext).getIdentities2();
        ChatDatabase.getInstance(Data.appContext).closeDatabase();
        return numbers;
    }

    @Test
    public void freeTrialNumberShowsInThePanelAndTheProfile() throws Exception {
        AppDriver d = openPurchaseScreen();
        d.tap("spnCountries");
        // The country spinner opens the subscriptions screen rather than a drop-down.
        assertTrue(d.top() instanceof SubscriptionsActivity);
        d.tap("USA");
        d.tap("spnCities");
        // the country is in both plans; its cities are listed once
        assertEquals(1, d.texts().split("cityName: New York").length - 1);
        d.tap("New York");
        // The free trial's length is shown as 7 days before continuing.
        assertTrue(d.texts().contains("tvDays: 7"));
        d.tap("btnContinue");
        assertTrue(d.settleUntil(() -> d.texts().contains("Your new number is ready"), 5000));
        // The new number becomes the identity in use.
        String number = IdentityPrefs.getIdentity();
        assertTrue(number, number.startsWith("1212"));
        // The stored record marks the number as a trial with the string "true".
        assertEquals("true", storedNumbers().get(0).free);
        d.tap("Got it");
        assertTrue(d.top() instanceof MainActivity);
        // The main screen's identity panel shows the new number.
        assertTrue(d.texts().contains("tvIdentityNumber: +" + number));
        d.tap("llIdentity");
        assertTrue(d.texts().contains("tvName: Dana (Dana1)"));
        d.tap("tvSettings");
        d.tap("tvMyProfile");
        assertTrue(d.texts().contains("tvProfileNumber: +" + number));
        assertTrue(d.texts().contains("tvName: Dana (Dana1)"));
    }

    @Test
    public void buyingWithTheUnpaidStoreGivesNoNumber() throws Exception {
        // Wraps the unpaid store to record the product asked for, without changing its answers.
        AskedStore store = new AskedStore(unpaidStore);
        InAppBillingService.binder = store;
        AppDriver d = openPurchaseScreen();
        // The own phone number is the identity before any purchase.
        String phone = IdentityPrefs.getPhone();
        pick(d, "USA", "Los Angeles");
        d.tap("btnContinue");
        // Continuing with a city chosen asks the store for a buy intent; the wait ends once a
        // product id has been recorded.
        assertTrue(d.settleUntil(() -> store.sku != null, 5000));
        assertEquals("com.quatelin.sub10", store.sku);
        // Gives the app time to react to the store's answer before checking that nothing happened.
        d.settle(500);
        assertTrue(d.top() instanceof PurchaseNumberActivity);
        // No store purchase screen was launched, so no intent-sender request was recorded.
        assertNull(shadowOf(d.top()).getLastIntentSenderRequest());
        assertFalse(d.texts().contains("Your new number is ready"));
        // The identity stays the own phone number and no number is stored.
        assertEquals(phone, IdentityPrefs.getIdentity());
        assertTrue(storedNumbers().isEmpty());
    }

    @Test
    public void buyingWithAPaidStoreCompletesPaymentAndGetsTheNumber() throws Exception {
        // This store hands back a buy intent that the app launches for a result.
        PaidStore store = new PaidStore();
        InAppBillingService.binder = store;
        AppDriver d = openPurchaseScreen();
        pick(d, "USA", "Los Angeles");
        d.tap("btnContinue");
        assertTrue(d.settleUntil(() -> store.sku != null, 5000));
        assertEquals("com.quatelin.sub10", store.sku);
        Activity screen = d.top();
        // The buy intent the app launched; its request code routes the answer back to the screen's
        // result handler.
        ShadowActivity.IntentSenderRequest buy = shadowOf(screen).getLastIntentSenderRequest();
        // Answers as the store does after payment, with RESULT_OK and the purchase data for the
        // recorded product.
        shadowOf(screen).callOnActivityResult(buy.requestCode, Activity.RESULT_OK, store.purchased());
        assertTrue(d.settleUntil(() -> d.texts().contains("Your new number is ready"), 5000));
        String number = IdentityPrefs.getIdentity();
        assertTrue(number, number.startsWith("1213"));
        // A bought number is stored with free set to "false".
        assertEquals("false", storedNumbers().get(0).free);
    }

    @Test
    public void keepingATrialNumberGoesToTheStoreAndStopsThere() throws Exception {
        AskedStore store = new AskedStore(unpaidStore);
        InAppBillingService.binder = store;
        AppDriver d = new AppDriver();
        Users.registerThroughScreens(d, "Dana");
        // The trial number is taken first, so the identity panel offers to buy it.
        String number = FreeNumber.getThroughScreens(d);
        d.tap("llIdentity");
        d.tap("Buy");
        // Buy on the identity panel opens the overview for the number held, not the purchase
        // screen.
        assertTrue(d.top() instanceof PurchaseNumberOverviewActivity);
        assertTrue(d.settleUntil(() -> d.texts().contains("Keep your number"), 5000));
        // The overview names the number held, in brackets.
        assertTrue(d.texts().contains("(+" + number + ")"));
        d.tap("Pay");
        assertTrue(d.settleUntil(() -> store.sku != null, 5000));
        assertEquals("com.quatelin.sub10", store.sku);
        // As before, the unpaid store's answer launches no purchase screen; the overview's text
        // goes away and the number stays a trial.
        assertNull(shadowOf(d.top()).getLastIntentSenderRequest());
        assertFalse(d.texts().contains("Keep your number"));
        assertEquals("true", storedNumbers().get(0).free);
    }

    @Test
    public void cancellingATrialNumberDeletesIt() throws Exception {
        AppDriver d = new AppDriver();
        Users.registerThroughScreens(d, "Dana");
        String number = FreeNumber.getThroughScreens(d);
        d.tap("tvSettings");
        d.tap("tvMyProfile");
        // A long tap on the number's row opens its actions; Delete number asks for confirmation,
        // which Delete gives.
        d.longTap("Dana (Dana1)");
        d.tap("Delete number");
        d.tap("Delete");
        assertTrue(d.settleUntil(() -> d.texts().contains("Number deleted for good"), 5000));
        assertTrue(d.top() instanceof MyProfileActivity);
        // With the number gone, the identity falls back to the own phone number.
        assertEquals(IdentityPrefs.getPhone(), IdentityPrefs.getIdentity());
        assertTrue(storedNumbers().isEmpty());
    }

    @Test
    public void aUserWhoHoldsTheMostNumbersIsToldSoUntilHisTrialEnds() throws Exception {
        AppDriver d = openPurchaseScreen();
        // the same user takes a free trial number on another device meanwhile
        String taken = get("InboundGet?user=" + IdentityPrefs.getPhone() + "&token=" + IdentityPrefs.getPassword()
                + "&os=android&countryCode=GB&cityId=3&shownName=Dana&profileName=Dana2&cycle=c1&ind=1");
        // The direct API request got a free trial number for the same user.
        assertEquals("true", new JSONObject(taken).getString("free"));
        pick(d, "USA", "New York");
        d.tap("btnContinue");
        // The app shows the limit message and stores no number.
        assertTrue(d.settleUntil(() -> d.texts().contains("You have reached the largest number of numbers."), 5000));
        assertTrue(storedNumbers().isEmpty());

        // the trial's days pass: that number has ended, and the user gets the one he asked for
        ApiServer.end(new JSONObject(taken).getString("number"), System.currentTimeMillis() - 1000);
        // Continuing again after the taken number's end time, which was set one second in the
        // past, now gets a number with the same prefix as the New York trial above.
        d.tap("btnContinue");
        assertTrue(d.settleUntil(() -> d.texts().contains("Your new number is ready"), 5000));
        assertTrue(IdentityPrefs.getIdentity(), IdentityPrefs.getIdentity().startsWith("1212"));
    }

    private static String get(String path) throws Exception {
        // Reads the whole API response as UTF-8 text.
        try (InputStream in = new URL(AppConfig.apiBaseUrl + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The unpaid store, noting the product the app asks it to sell. */
    static class AskedStore extends IInAppBillingService.Stub {

        /**
         * The store that every call is passed on to.
         */
        private final IInAppBillingService unpaid;
        /**
         * Last product id asked for; it is volatile because the thread calling the store writes it
         * while the test's polling reads it.
         */
        volatile String sku;

        AskedStore(IInAppBillingService unpaid) {
            this.unpaid = unpaid;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
            return unpaid.isBillingSupported(apiVersion, packageName, type);
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
            return unpaid.getSkuDetails(apiVersion, packageName, type, skusBundle);
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
                throws RemoteException {
            // Records the product before passing the request on unchanged.
            this.sku = sku;
            return unpaid.getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
            return unpaid.getPurchases(apiVersion, packageName, type, continuationToken);
        }

        @Override
        public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku,
                String type, String developerPayload) throws RemoteException {
            // A replace request records the new product, so either kind of buy shows in sku.
            this.sku = newSku;
            return unpaid.getBuyIntentToReplaceSkus(apiVersion, packageName, oldSkus, newSku, type, developerPayload);
        }
    }

    /**
     * The store for a user who pays: a buy request gets a buy intent, and the test answers it as the
     * store's purchase screen does when the user has paid.
     */
    static class PaidStore extends IInAppBillingService.Stub {

        /**
         * Product id of the last buy request, read by purchased() and by the test.
         */
        volatile String sku;

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // 0 is the billing API's OK response, meaning billing is supported.
            return 0;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            // Gives each requested product id the same fixed price entry.
            for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                details.add("{\"productId\":\"" + id + "\",\"price\":\"$4.99\",\"price_currency_code\":\"USD\"}");
            }
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            this.sku = sku;
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            // The buy intent the app starts for a result; the test answers it in place of a store
            // screen.
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            // An empty list of owned purchases: the user has bought nothing yet.
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            return answer;
        }

        @Override
        public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku,
                String type, String developerPayload) {
            // Handled as a plain buy of the new product.
            return getBuyIntent(apiVersion, packageName, newSku, type, developerPayload);
        }

        /** The store's answer to the buy intent: the purchase of the plan asked for. */
        Intent purchased() {
            Intent data = new Intent();
            data.putExtra("RESPONSE_CODE", 0);
            // The purchase data names the recorded product, so this must run after getBuyIntent
            // has set sku; a null sku would appear as the text null.
            data.putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"GPA.1\",\"productId\":\"" + sku + "\",\"purchaseTime\":"
                    + System.currentTimeMillis() + ",\"purchaseToken\":\"token-" + sku + "\",\"autoRenewing\":true}");
            data.putExtra("INAPP_DATA_SIGNATURE", "");
            return data;
        }
    }
}
