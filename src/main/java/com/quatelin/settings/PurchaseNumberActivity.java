/*
 * Runs the screen where a user picks a subscription plan, country and city, names a profile and a
 * number, and obtains a new phone number (an identity) from the server, going through Google Play
 * subscription billing when the server asks for a purchase. onCreate binds the views, resets the
 * shared static state, binds the Play billing service, collects owned subscription SKUs and calls
 * requestInboundData to build the plan, country and city lists. The continue button leads either
 * straight to requestInboundGet, or to requestInboundPurchase, which may open a Play purchase; the
 * result comes back through onActivityResult to requestPayment and then requestInboundGet. On
 * success, requestInboundGet stores the identity in ChatDatabase, IdentityPrefs and
 * Data.identities and locks the form. Most state lives in public static fields, so the static
 * methods selectSubscription and applyCityInfo can change this screen directly, and each onCreate
 * overwrites that state.
 */
package com.quatelin.settings;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.appsflyer.AppsFlyerLib;
import com.squareup.picasso.Picasso;
import com.google.android.gms.analytics.HitBuilders;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quatelin.R;
import com.quatelin.call.CitySelectorActivity;
import com.quatelin.main.MainActivity;
import com.quatelin.main.chats.ChatsFragment;
import com.quatelin.main.chats.PhoneFragment;
import com.quatelin.main.chats.RecentCallsFragment;
import com.quatelin.preview.CropActivity;
import com.wang.avi.AVLoadingIndicatorView;

import data.AppConfig;
import data.ChatDatabase;
import data.City;
import data.Country;
import data.Data;
import data.IdentityPrefs;
import data.NumberRecord;
import data.PhoneRecord;
import data.PlanItem;

import dialogs.ChooseInputDialog;
import dialogs.CustomFloatingToast;
import dialogs.CustomToast;
import dialogs.CustomYesNoIconDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import dortevik.activities.AlbumSelectActivity;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import services.CallOverlayViewService;

import utils.AnalyticsApi;
import utils.Logger;
import utils.NetworkUtils;
import utils.Utils2;
import utils.iab.BillingHelper;
import utils.iab.IabResult;
import utils.image.CircleTransform;
import utils.image.StackBlurTransformation;

/**
 * Registers itself as the listener of all four fade animations so that onAnimationEnd can make the
 * country and city controls stay visible once the content fade-in finishes.
 */
public class PurchaseNumberActivity extends Activity implements Animation.AnimationListener {

	private static final String TAG = "PurchaseNumberActivity";

	/**
	 * Set to the running instance in onCreate so static code can reach this screen.
	 */
	public static Activity activity;
	
	public static ImageView backButton;
	public static ImageView profileImage;
	public static ImageView cameraButton;
	public static ImageView backgroundImage;
	public static ImageView applyIcon;
	
	public static TextView countrySpinner;
	public static TextView citySpinner;
	/**
	 * Rows parallel to the flattened plan and country label list built in requestInboundData; null
	 * entries stand for the hint row and for each plan header, so every reader must skip nulls, as
	 * selectSubscription and restoreSelection do.
	 */
	public static ArrayList<PhoneRecord> countryRecords = new ArrayList<PhoneRecord>();
	public static TextView continueButton;
	public static TextView newNumberText;
	public static TextView subTitleBoldText;
	public static TextView subTitleText;
	
	/**
	 * Number given in the launch extras; in buy mode it is sent as the number parameter of
	 * InboundPurchase, otherwise the marker "directBuy" is sent instead.
	 */
	public static String purchaseNumber = "";
	/**
	 * Empty string means no country chosen yet; the city selector and the continue button both
	 * refuse to go on while it is empty.
	 */
	public static String selectedCountryCode = "";
	/**
	 * Empty string means no city chosen; selectSubscription resets it to empty and applyCityInfo
	 * fills it from City.id.
	 */
	public static String selectedCityId = "";
	public static String profileName = "";
	public static String numberName = "";
	
	/**
	 * Starts as the path of a generated single-color image and is replaced by the "uri" extra in
	 * buy mode; used as the stored identity uri unless Data.imageUri is set.
	 */
	public static String profileImageUri = "";
	/**
	 * Hex color picked at random in onCreate from the same index as the generated image, so the
	 * stored color matches the default avatar.
	 */
	public static String color = "";
	public static String extraText = "";
	public static String subTitle = "";
	
	/**
	 * True when the chosen city offers a free try (set in applyCityInfo) or when InboundPurchase
	 * reports the same old and new subscription; it routes continue straight to InboundGet and
	 * picks the payment reason.
	 */
	public static boolean freeTryFlag = false;
	/**
	 * Set to true only when the screen is launched with extras; it then sends continue through
	 * requestInboundPurchase with the fixed purchaseNumber.
	 */
	public static boolean buyNumberFlag = false;
	
	/**
	 * Owned subscription SKUs joined by commas: one SKU "a" gives "a", two SKUs "a" and "b" give
	 * "a,b," with a trailing comma; applyCityInfo searches it and requestInboundPurchase sends it
	 * as currentSubscription.
	 */
	public static String myPurchases = "";
	
	/**
	 * Rebuilt by selectSubscription from the chosen country; cities is handed to the city selector
	 * through Data.cities because no intent extra carries it.
	 */
	public static ArrayList<String> cityLabels = new ArrayList<String>();
	public static ArrayList<City> cities = new ArrayList<City>();
	
	/**
	 * One entry per key of sub_data in the InboundData response, each later given the country
	 * records it covers.
	 */
	public static ArrayList<PlanItem> plans = new ArrayList<PlanItem>();
	
	/**
	 * SKU and price of the plan row chosen through selectSubscription; the price replaces "XX" in
	 * the marketing text of applyCityInfo.
	 */
	public static String selectedSubscription = "";
	public static String selectedSubscriptionPrice = "";
	
	/**
	 * Banner that applyCityInfo shows green with free days or red with a sale label, and hides
	 * when the selected subscription is already owned.
	 */
	public static RelativeLayout marketingLayout;
	public static TextView daysText;
	public static TextView daysLabel;
	public static TextView marketingText;
	
	public static TextView chooseCountryText;
	public static TextView chooseCityText;

	/**
	 * Progress marks of the form; a step shows R.drawable.step_check once done and falls back to
	 * its numbered drawable when its field is left empty.
	 */
	public static ImageView step1Image;
	public static ImageView step2Image;
	public static ImageView step3Image;
	public static ImageView step4Image;
	public static ImageView step5Image;
	
	/**
	 * Loaded in bindViews; only the end of contentFadeIn has an effect in onAnimationEnd, the
	 * others just run their fade.
	 */
	public static Animation contentFadeIn;
	public static Animation fadeOut;
	public static Animation buttonFadeIn;
	public static Animation buttonFadeOut;

	/**
	 * Request codes passed to startIntentSenderForResult for a new subscription and for a
	 * replacement; onActivityResult treats both alike, while the camera uses code 1.
	 */
	private final int purchaseRequestCode = 100;
	private final int replaceRequestCode = 200;

	private BillingHelper billingHelper;
	private final int spareRequestCode = 300;
	private final int noRequestCode = 0;

	/**
	 * Passed to BillingHelper at setup together with this activity.
	 */
	private String base64PublicKey = "YOUR_BASE64_PUBLIC_KEY";

	/**
	 * Binder interface to the Play billing service, set in onServiceConnected and cleared in
	 * onServiceDisconnected; getPurchases, getSkuDetails and both buy intent calls go through it.
	 */
	private IInAppBillingService billingService;
	/**
	 * Rebuilt for each successful purchase result to hold the single SKU whose details are
	 * queried.
	 */
	private ArrayList<String> skuList;
	private long startTime = 0;
	
	private EditText profileNameEdit;
	private EditText numberNameEdit;
	
	private AVLoadingIndicatorView loader;
	private AVLoadingIndicatorView createLoader;
	private View line;

	/**
	 * subscriptionHeaderPositions holds the label indices of plan headers in the flattened list;
	 * subscriptionItems collects plan and country rows that requestInboundData publishes as
	 * Data.subscriptions.
	 */
	private int selectedIndex = 0;
	private String cycle = "";
	private ArrayList<Integer> subscriptionHeaderPositions = new ArrayList<Integer>();
	private List<PhoneRecord> subscriptionItems = new ArrayList<PhoneRecord>();

	@Override
	public void onAnimationStart(Animation animation) {
		
	}

	/**
	 * Checks the animation by identity because every animation shares this listener; setting
	 * VISIBLE again is harmless when the same animation ends on several views.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		if(animation == contentFadeIn){
			chooseCountryText.setVisibility(View.VISIBLE);
			countrySpinner.setVisibility(View.VISIBLE);
			chooseCityText.setVisibility(View.VISIBLE);
			citySpinner.setVisibility(View.VISIBLE);
			line.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}


	/**
	 * Finishes with the app's fade transition instead of the default slide; the back arrow calls
	 * this too.
	 */
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_purchase_number);

		// Both static references are set before any listener runs, since the static methods and
		// the Volley callbacks reach the screen through them.
		activity = this;
		Data.currentActivity = this;
		
		bindViews();
		
		// Static fields keep their values after the previous instance is gone, so each run clears
		// the form state before reading defaults and launch extras.
		color = "";
		extraText = "";
		purchaseNumber = "";
		selectedCountryCode = "";
		selectedCityId = "";
		profileName = "";
		numberName = "";
		profileImageUri = "";
		
		selectedSubscription = "";
		selectedSubscriptionPrice = "";
		
		subTitle = "";
		myPurchases = "";
		cycle = "";
		
		// One random index picks both the hex color and the generated avatar, keeping them
		// consistent.
		int colorIndex = Utils2.randomColorIndex();
		color = Utils2.colorHexes[colorIndex];
		profileImageUri = Utils2.createColorImagePath(Utils2.colors.get(colorIndex));

		// Defaults both names to the stored name; the number name gets the description counter
		// appended, so name "Ann" with counter 3 gives "Ann3", and continue increments the counter
		// for the next run.
		profileNameEdit.setText(IdentityPrefs.getName());
		numberNameEdit.setText(IdentityPrefs.getName() + Data.getDescriptionCounter());

		// Touching the field marks step 2 as done; returning false lets the EditText still take
		// focus and place the cursor.
		profileNameEdit.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View arg0, MotionEvent arg1) {
				step2Image.setImageResource(R.drawable.step_check);
				return false;
			};
		});

		// When focus leaves an empty field the step goes back to its unchecked image, undoing the
		// mark set on touch.
		profileNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					if (profileNameEdit.getText().toString().length() == 0) {
						step2Image.setImageResource(R.drawable.step2);
					}
				}
			}
		});

		numberNameEdit.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View arg0, MotionEvent arg1) {
				step3Image.setImageResource(R.drawable.step_check);
				return false;
			};
		});

		numberNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					if (numberNameEdit.getText().toString().length() == 0) {
						step3Image.setImageResource(R.drawable.step3);
					}
				}
			}
		});
		
		// Loads the same file twice, once as a 200 by 200 circle for the avatar and once as a 700
		// by 300 blur for the background; any failure only prints a trace and leaves the default
		// images.
		try {
			File file = new File(profileImageUri);
			
			if (file.exists()) {
				Picasso.with(Data.currentActivity).load(Uri.fromFile(file)).resize(200, 200).centerCrop().transform(new CircleTransform()).into(profileImage);
				Picasso.with(Data.currentActivity).load(Uri.fromFile(file)).resize(700, 300).centerCrop().transform(new StackBlurTransformation(56)).into(backgroundImage);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		// setPackage makes the bind intent explicit for the Play Store package, which bindService
		// requires for service intents on newer Android versions.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		
		serviceIntent.setPackage("com.android.vending");
		
		// Bound through the base context; onDestroy unbinds through the same context.
		getBaseContext().bindService(serviceIntent, billingServiceConnection, Context.BIND_AUTO_CREATE);
		
		billingHelper = new BillingHelper(this, base64PublicKey);
		
		// When setup succeeds, the owned subscriptions are read into myPurchases; this needs
		// billingService connected by then, otherwise the call throws, the exception is caught and
		// myPurchases stays empty.
		billingHelper.startSetup(new BillingHelper.BillingSetupListener(){
			
			@Override
			public void onSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Logger.logInfo("", "Problem setting up In-app Billing: " + result);
				} else {
					try {
						// Billing API version 3 with a null continuation token returns the first
						// page of owned "subs" items; a response code of 0 means success.
						Bundle ownedItems = billingService.getPurchases(3, "com.quatelin", "subs", null);
						int response = ownedItems.getInt("RESPONSE_CODE");
						
						if (response == 0) {
							ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
							
							if(ownedSkus != null){
								// A single SKU is stored without a separator, several get a comma
								// after each, so the result differs in its trailing comma.
								if (ownedSkus.size() == 1) {
									myPurchases = myPurchases + ownedSkus.get(0).toString();
								} else {
									for (int x = 0; x < ownedSkus.size(); x++) {
										myPurchases = myPurchases + ownedSkus.get(x).toString() + ",";
									}
								}
							}
							Logger.logInfo(TAG, "myPurchases " + myPurchases);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// Volley delivers responses on the main thread, so the reply is handled only after
		// onCreate returns; by then the extras below have set selectedCountryCode and
		// selectedCityId, which restoreSelection needs.
		requestInboundData();
		
		// The country field is a TextView that opens a separate selection screen instead of a
		// spinner.
		countrySpinner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(PurchaseNumberActivity.this, SubscriptionsActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
			}
		});
		
		// A city can be chosen only after a country; the city list travels through the static
		// Data.cities.
		citySpinner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(selectedCountryCode.equals("")){
					CustomFloatingToast.showFloatingToast(PurchaseNumberActivity.this, 2, getResources().getString(R.string.purchase_no_country));
				} else {
					Data.cities = cities;
					Intent intent = new Intent(PurchaseNumberActivity.this, CitySelectorActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
				}
			}
		});
		
		// Checks the network first, then both names, then country and city, and only then starts
		// the server request; each missing piece produces its own floating toast.
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean isConnected = NetworkUtils.isNetworkAvailable();

				if (isConnected) {
					Data.setShowCreateNumberTooltip(false);
					Logger.logInfo(TAG, "countryCode: " + selectedCountryCode + " cityId: " + selectedCityId);

					if (profileNameEdit.getText().toString().length() == 0) {
						step2Image.setImageResource(R.drawable.step2);
					}

					if (numberNameEdit.getText().toString().length() == 0) {
						step3Image.setImageResource(R.drawable.step3);
					}
					
					// Both names must be non-empty; the step marks above are reset for each empty
					// one before the toast is chosen below.
					if (profileNameEdit.getText().toString().length() > 0 && numberNameEdit.getText().toString().length() > 0) {
						if (selectedCountryCode.equals("")) {
							CustomFloatingToast.showFloatingToast(PurchaseNumberActivity.this, 2, getResources().getString(R.string.purchase_no_country));
						} else if (selectedCityId.equals("")) {
							CustomFloatingToast.showFloatingToast(PurchaseNumberActivity.this, 2, getResources().getString(R.string.purchase_no_city));
						} else {
							// Disables and fades out the button so a second tap cannot start
							// another request; the error paths of the requests re-enable it and
							// fade it back in.
							createLoader.setVisibility(View.VISIBLE);
							continueButton.setEnabled(false);

							applyIcon.startAnimation(buttonFadeOut);
							continueButton.startAnimation(buttonFadeOut);
							
							// Incremented before the request so the next default number name
							// differs even if this attempt fails.
							Data.incrementDescriptionCounter();
							
							profileName = profileNameEdit.getText().toString();
							numberName = numberNameEdit.getText().toString();
							// A new dash-free UUID per attempt, sent with InboundPurchase,
							// InboundGet and Payment and stored with the identity, so all requests
							// of one attempt share it.
							cycle = Utils2.generateUuidNoDash();
							
							Logger.logInfo(TAG, "buyNumberFlag: " + buyNumberFlag);
							Logger.logInfo(TAG, "freeTryFlag: " + freeTryFlag);
							
							// Buy mode asks InboundPurchase about the given number; a free-try
							// city goes straight to InboundGet with no payment token; any other
							// case asks InboundPurchase with the "directBuy" marker.
							if(buyNumberFlag){
								requestInboundPurchase(purchaseNumber, selectedCountryCode, selectedCityId);
							} else if(freeTryFlag){
								requestInboundGet(selectedCountryCode, selectedCityId, "");
							} else {
								requestInboundPurchase("directBuy", selectedCountryCode, selectedCityId);
							}
						}
					} else {
						if(profileNameEdit.getText().toString().length() == 0){
							CustomFloatingToast.showFloatingToast(PurchaseNumberActivity.this, 2, getResources().getString(R.string.purchase_no_profile_name));
						} else if(numberNameEdit.getText().toString().length() == 0){
							CustomFloatingToast.showFloatingToast(PurchaseNumberActivity.this, 2, getResources().getString(R.string.purchase_no_description));
						}
					}
				} else {
					CustomToast.showToast(Data.currentActivity, 2, getResources().getString(R.string.toast_no_connection));
				}
			}
		});
		
		cameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showPhotoChooser();
			}
		});

		profileImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showPhotoChooser();
			}
		});

		// Any extras switch the screen to buy mode: number, country, city, image and names come
		// from the caller and the form becomes read-only.
		Bundle extras = getIntent().getExtras();
        
        if(extras != null){
            buyNumberFlag = true;
            purchaseNumber = extras.getString("number");
            selectedCountryCode = extras.getString("countryCode");
            selectedCityId = extras.getString("cityId");
            
            profileImageUri = extras.getString("uri");
            profileName = extras.getString("profileName");
            numberName = extras.getString("numberName");
            
            // The plain subtitle shows param3 when present and is hidden otherwise; the bold
            // subtitle is always hidden in this mode.
            if(extras.containsKey("param3")){
                subTitle = extras.getString("param3");
                subTitleText.setText(subTitle);
            } else {
                subTitleText.setVisibility(View.INVISIBLE);
            }
            
            subTitleBoldText.setVisibility(View.INVISIBLE);
            
            newNumberText.setText("+" + purchaseNumber);
            newNumberText.setVisibility(View.VISIBLE);
            
            continueButton.setText(getResources().getText(R.string.purchase_buy));
            
            profileNameEdit.setText(profileName);
            numberNameEdit.setText(numberName);
            
            profileNameEdit.setEnabled(false);
            numberNameEdit.setEnabled(false);
            countrySpinner.setEnabled(false);
            citySpinner.setEnabled(false);
            
            countrySpinner.setClickable(false);
            citySpinner.setClickable(false);
            
            cameraButton.setVisibility(View.INVISIBLE);
            cameraButton.setEnabled(false);
            
            numberNameEdit.setTextColor(Color.parseColor("#424242"));
            profileNameEdit.setTextColor(Color.parseColor("#424242"));
            countrySpinner.setTextColor(Color.parseColor("#424242"));
            citySpinner.setTextColor(Color.parseColor("#424242"));
            
            applyIcon.setImageResource(R.drawable.apply);
            
            // Left padding of 50 dp converted to pixels for the button text.
            float pixelsToDp1 = Utils2.dpToPx(50.0f, this);
            continueButton.setPadding((int)pixelsToDp1, 0, 10, 0);
            
            // Reloads avatar and blurred background from the uri given in the extras, replacing
            // the generated image loaded earlier.
            try {
                File file = new File(profileImageUri);
                
                if (file.exists()) {
                	Picasso.with(Data.currentActivity).load(Uri.fromFile(file)).resize(200, 200).centerCrop().transform(new CircleTransform()).into(profileImage);
    				Picasso.with(Data.currentActivity).load(Uri.fromFile(file)).resize(700, 300).centerCrop().transform(new StackBlurTransformation(56)).into(backgroundImage);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	}

	/**
	 * ServiceConnection to In App Billing Service
	 */
	ServiceConnection billingServiceConnection = new ServiceConnection() {
		// Called when the billing service binds; stores the interface and only logs whether
		// billing API versions 3 and 5 support subscriptions.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Logger.logInfo(TAG, "ServiceConnection - onServiceConnected");

			billingService = IInAppBillingService.Stub.asInterface(service);
			
			try {
				int response = billingService.isBillingSupported(3, "com.quatelin", "subs");
				if (response == 0) {
					Logger.logInfo(TAG, "billing api 3 supported.");
				} else {
					Logger.logWarning(TAG, "billing api 3 is not supported.");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// Version 5 is the one the replacement flow in requestInboundPurchase asks for
				// through getBuyIntentToReplaceSkus.
				int response = billingService.isBillingSupported(5, "com.quatelin", "subs");
				if (response == 0) {
					Logger.logInfo(TAG, "billing api 5 supported.");
				} else {
					Logger.logWarning(TAG, "billing api 5 is not supported.");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Logger.logInfo(TAG, "ServiceConnection - onServiceDisconnected");
			// Cleared so onDestroy skips unbinding a service that already went away.
			billingService = null;
        }
	};

    /**
     * Handles two sources: request code 1 from the camera, and the two billing codes from purchase
     * or replacement intents.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

		Logger.logInfo(TAG, "onActivityResult");
		Logger.logInfo(TAG, "requestCode: " + requestCode + "   resultCode: " + resultCode);

		// Defaults stay empty strings when parsing fails, and requestPayment is still called with
		// them.
		String purchaseData = "";
		String paymentReason = "";
		String sku = "";
		String purchaseTOken = "";
		String orderId = "";
		String purchaseTime = "";
		boolean isAutoRenewing = false;

		String amount = "";
		String currency = "";

		// Camera result; a returned data URI overrides the MediaStore URI prepared in
		// showPhotoChooser, and either one is cropped next.
		if (requestCode == 1) {
			if (data != null) {
				Logger.logWarning(TAG, "Intent value:" + data.toString());

				if (data.getData() != null) {
					Data.imageUri = data.getData();
				}
			}

			// Cropping runs in CropActivity, tagged with this screen's name, only when the result
			// is OK and some image URI exists.
			if (resultCode == RESULT_OK && Data.imageUri != null) {
				Intent myIntent = new Intent(Data.currentActivity, CropActivity.class);
				myIntent.putExtra("activity", "PurchaseNumberActivity");
				Data.currentActivity.startActivity(myIntent);
				overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
			}
		} else if (requestCode == purchaseRequestCode || requestCode == replaceRequestCode) {
			// A missing RESPONSE_CODE extra reads as 0, which the branch below treats as success.
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			
			try {
				// Sends the raw response code and its text to the analytics endpoint before any
				// branching.
				AnalyticsApi.sendAnalytics("payment_response", "&param1=" + responseCode + "&param2=" + BillingHelper.describeResponse(responseCode) + "&param5=1.5.0.0");
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Play billing code 0 means the purchase went through; 7 means the item is already
			// owned; 1 means the user cancelled and is not logged.
			if (responseCode == 0) {
				purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

				try {
					// orderId is optional in the purchase JSON; the other four fields are read
					// with getString or getBoolean, so a missing one throws and leaves the later
					// ones at their defaults.
					JSONObject jo = new JSONObject(purchaseData);
					sku = jo.getString("productId");
					purchaseTime = jo.getString("purchaseTime");
					purchaseTOken = jo.getString("purchaseToken");
					isAutoRenewing = jo.getBoolean("autoRenewing");
					
					if(jo.has("orderId")){
						orderId = jo.getString("orderId");
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}

				Logger.logInfo("purchase", "RESPONSE_CODE: " + responseCode);
				Logger.logInfo("purchase", "INAPP_PURCHASE_DATA: " + purchaseData);
				Logger.logInfo("purchase", "INAPP_DATA_SIGNATURE: " + dataSignature);
				Logger.logInfo("purchase", "sku: " + sku);

				// Queries the details of the purchased SKU to learn its price and currency for
				// reporting.
				try {
					skuList = new ArrayList<String>();
					skuList.add(sku);
					Bundle querySku = new Bundle();
					querySku.putStringArrayList("ITEM_ID_LIST", skuList);
					Bundle skuDetails = billingService.getSkuDetails(3, getPackageName(), "subs", querySku);

					int reponse = skuDetails.getInt("RESPONSE_CODE");
					if (reponse == 0) {
						ArrayList<String> skuOptions = skuDetails.getStringArrayList("DETAILS_LIST");

						if(skuOptions != null){
							for (int i = 0; i < skuOptions.size(); i++) {
								Logger.logInfo(TAG, "purchase sku: " + skuOptions.get(i).toString());

								JSONObject skuObject = new JSONObject(skuOptions.get(i).toString());

								amount = skuObject.getString("price");
								// Keeps only digits and dots, so a price of "$4.99" becomes
								// "4.99".
								amount = amount.replaceAll("[^\\d.]", "");
								currency = skuObject.getString("price_currency_code");
								
								// If the SKU details carry a paymentToken, the number is requested
								// immediately with it; requestPayment below may lead to a second
								// InboundGet with the server's token.
								if(skuObject.has("paymentToken")){
									String paymentToken = skuObject.getString("paymentToken");
									requestInboundGet(selectedCountryCode, selectedCityId, paymentToken);
								} else {
									Logger.logWarning(TAG, "no paymentToken found");
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The payment is reported as an inbound number when free try was set and as a
				// direct buy otherwise.
				if (!freeTryFlag) {
					paymentReason = "inboundDirectBuy";
				} else {
					paymentReason = "inboundNumber";
				}
				
				try {
					requestPayment(amount, currency, sku, orderId, purchaseTime, purchaseTOken, isAutoRenewing, paymentReason, purchaseData);
				} catch (Exception e) {
					Logger.logWarning(TAG, "payment request Exception: " + e);
				}
			} else if (responseCode == 7) {
				Logger.logWarning(TAG, "already subscribed, Error: response code - " + responseCode);
			} else if (responseCode != 1) {
				Logger.logWarning(TAG, "no buy, Error: response code - " + responseCode);
			}
		}
	}

	/**
	 * Applies a chosen city: stores its id, shows its name, sets freeTryFlag from City.freeTry and
	 * sets up the marketing banner.
	 */
	public static void applyCityInfo(City city) {
		selectedCityId = city.id;
		
		citySpinner.setText(city.name);
		// The marketing text gets the selected plan price in place of "XX", so a price of "4.99"
		// shows as 4.99 in the sentence.
		marketingText.setText(Data.currentActivity.getResources().getString(R.string.purchase_marketing_free_try).replace("XX", selectedSubscriptionPrice));
		
		if (city.freeTry) {
			freeTryFlag = true;
		} else {
			freeTryFlag = false;
		}

		// Substring search in the comma list; with an empty selectedSubscription any non-empty
		// myPurchases matches, so the banner is hidden.
		if(!myPurchases.equals("") && myPurchases.contains(selectedSubscription)) {
			marketingLayout.setVisibility(View.GONE);
		} else {
			// A free-try city shows a green banner with its free days in green and the days label;
			// otherwise a red banner shows the sale text in white without the label.
			if (city.freeTry) {
				marketingLayout.setBackgroundResource(R.drawable.marketing_bg_green_ltr);
				daysText.setTextColor(Color.parseColor("#22C73E"));
				daysText.setText("" + city.freeDays);
				daysLabel.setVisibility(View.VISIBLE);
			} else {
				marketingLayout.setBackgroundResource(R.drawable.marketing_bg_red_ltr);
				daysText.setTextColor(Color.parseColor("#ffffff"));
				daysText.setText(Data.currentActivity.getResources().getString(R.string.purchase_marketing_sale));
				daysLabel.setVisibility(View.INVISIBLE);
			}
			
			marketingLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Applies a chosen plan and country row: stores SKU, price and country code, rebuilds the city
	 * lists for that country, then clears any earlier city choice.
	 */
	public static void selectSubscription(PhoneRecord selectedPhoneSub) {
		Logger.logInfo(TAG, "selectedSub: " + selectedPhoneSub.subscription);
		
		selectedSubscription = selectedPhoneSub.subscription;
		selectedSubscriptionPrice = selectedPhoneSub.price;
		
		selectedCountryCode = selectedPhoneSub.countryCode;
		
		countrySpinner.setText(selectedPhoneSub.name);

		// reset the rest 
		cityLabels = new ArrayList<String>();
		cities = new ArrayList<City>();
		
		// Uses the first non-null record with the same country code; each label reads "name
		// (prefix)", for example "Town (12)".
		for (int loop = 0; loop < countryRecords.size(); loop++) {
			if(countryRecords.get(loop) != null){
				if (countryRecords.get(loop).countryCode.equals(selectedCountryCode)) {
					for (int countryLoop = 0; countryLoop < countryRecords.get(loop).cities.size(); countryLoop++) {
						cityLabels.add(countryRecords.get(loop).cities.get(countryLoop).name + " (" + countryRecords.get(loop).cities.get(countryLoop).prefix + ")");
						cities.add(countryRecords.get(loop).cities.get(countryLoop));
					}
					break;
				}
			}
		}
		
		// The city is cleared and the banner hidden, so applyCityInfo must run again before
		// continue will accept the form.
		selectedCityId = "";
		citySpinner.setText(Data.currentActivity.getResources().getText(R.string.purchase_cities_hint));
		marketingLayout.setVisibility(View.GONE);
	}

	/**
	 * In buy mode only, writes the plan name and city name matching the codes from the extras into
	 * the two fields; the city text stays empty when no city id matches.
	 */
	private void restoreSelection(){
        if (getIntent().getExtras() != null) {
            for (int i = 0; i < countryRecords.size(); i++) {
                if (countryRecords.get(i) != null && countryRecords.get(i).countryCode.equals(selectedCountryCode)) {
                    String subscription = countryRecords.get(i).name;
                    String city = "";
                    
                    for(int j = 0; j < countryRecords.get(i).cities.size(); j++){
                        if(countryRecords.get(i).cities.get(j).id.equals(selectedCityId)){
                            city = countryRecords.get(i).cities.get(j).name;
                            break;
                        }
                    }
                    
                    countrySpinner.setText(subscription);
                    citySpinner.setText(city);
                    
                    return;
                }
            }
        }
    }

	/**
	 * Opens a dialog whose cancel, camera and gallery choices are reached through static fields of
	 * ChooseInputDialog.
	 */
	private void showPhotoChooser() {
		final ChooseInputDialog myDialog = new ChooseInputDialog(PurchaseNumberActivity.this, R.layout.dialog_choose_input);
		myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		myDialog.show();

		ChooseInputDialog.cancelText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myDialog.dismiss();
			}
		});

		ChooseInputDialog.takePhotoText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myDialog.dismiss();

				// Seconds since the epoch give the image title a per-second unique name.
				String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
				String imagePath = "identity_" + timeStamp + ".jpg";

				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, imagePath);
				// Inserting an empty MediaStore row gives the camera a target URI; it is kept in
				// Data.imageUri so onActivityResult still has it when the camera returns no data
				// intent.
				Data.imageUri = Data.currentActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Data.imageUri);

				try {
					intent.putExtra("return-data", true);
					// Request code 1 routes the result to the camera branch of onActivityResult; a
					// missing camera app only prints a trace.
					startActivityForResult(intent, 1);
				} catch (ActivityNotFoundException localActivityNotFoundException) {
					localActivityNotFoundException.printStackTrace();
				}
			}
		});

		ChooseInputDialog.chooseGalleryText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myDialog.dismiss();
				// The gallery screen is started without a result code and is told the caller and a
				// limit of one image.
				Intent intent2cp = new Intent(PurchaseNumberActivity.this, AlbumSelectActivity.class);
				intent2cp.putExtra("activity", "PurchaseNumberActivity");
				intent2cp.putExtra("limit", 1);
				startActivity(intent2cp);
				overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
			}
		});
	}

	/**
	 * Shows the success dialog for the new number; "got it" logs an event and finishes the screen,
	 * "share" logs an event and opens a text share chooser with the number.
	 */
	private void showCongratulations(final String contactName) {
		try {
			final CustomYesNoIconDialog myDialog = new CustomYesNoIconDialog(PurchaseNumberActivity.this, R.layout.custom_dialog_yesno_big4);
			myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			myDialog.show();

			CustomYesNoIconDialog.iconImage.setImageResource(R.drawable.receipt);
			CustomYesNoIconDialog.titleText.setText(getResources().getString(R.string.congratulations_title));
			CustomYesNoIconDialog.messageText.setText(getResources().getString(R.string.congratulations_text) + "\n\n +" + contactName);

			CustomYesNoIconDialog.notNowText.setText(getResources().getString(R.string.congratulations_got_it));
			CustomYesNoIconDialog.noText.setText(getResources().getString(R.string.congratulations_share));
			
			CustomYesNoIconDialog.notNowText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					myDialog.dismiss();
					Data.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("Android").setAction("Got It").setLabel(IdentityPrefs.getPhone()).build());
					finish();
				}
			});
			
			CustomYesNoIconDialog.noText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					myDialog.dismiss();
					Data.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("Android").setAction("Share new number").setLabel(IdentityPrefs.getPhone()).build());
					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("text/plain");

					String shareBody = Data.currentActivity.getResources().getString(R.string.purchase_share_new_number_text) + " +" + contactName;
					share.putExtra(Intent.EXTRA_SUBJECT, "Quatelin");
					share.putExtra(Intent.EXTRA_TEXT, shareBody);

					Data.currentActivity.startActivity(Intent.createChooser(share, "Share new number"));
				}
			});
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Decodes the image file, writes it back as JPEG at quality 100, then posts it with the user's
	 * credentials and the identity as a multipart upload; success and failure are only logged.
	 */
	private void uploadProfileImage3(String profileImagePath, String identity) {
		Logger.logInfo(TAG, "UPLOAD PROFILE IMAGE REQUEST");

		try {
			File myFile = new File(profileImagePath);
			Bitmap bitmap = null;
			
			try {
				FileInputStream in = new FileInputStream(myFile);
				try {
					bitmap = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			if (bitmap != null) {
				try {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					// The file is overwritten only when compression succeeds; the bitmap is
					// recycled either way to free its memory.
					if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes)) {
						FileOutputStream out = new FileOutputStream(myFile);
						try {
							out.write(bytes.toByteArray());
						} finally {
							out.close();
						}
					}
					bitmap.recycle();
				} catch (Exception e) {
					Logger.logInfo(TAG, "Exception: " + e);
				}
			}

			RequestParams params = new RequestParams();
			
			try {
				params.put("user", IdentityPrefs.getPhone());
				params.put("token", IdentityPrefs.getPassword());
				params.put("filename", identity + ".jpeg");
				params.put("action", "userImage");
				params.put("file", myFile.getAbsoluteFile());
				params.put("identity", identity);
			} catch (FileNotFoundException e) {
				
			}

			AsyncHttpClient client = new AsyncHttpClient();
			// Allows 240 seconds for the upload.
			client.setTimeout(240000);

			Logger.logInfo(TAG, "UPLOAD PROFILE IMAGE PARAMS: " + identity + ".jpeg");

			client.post(AppConfig.apiBaseUrl + "FileUpload", params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					Logger.logInfo(TAG, "UPLOAD PROFILE IMAGE SUCCESS");
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					Logger.logWarning(TAG, "UPLOAD PROFILE IMAGE FAILED");
				}
			});

		} catch (Exception e) {
			Logger.logWarning(TAG, "uploadProfileImage() Exception: " + e);
		}
	}

	/**
	 * Asks the server for a new number with the current names, country, city and cycle; an OK
	 * reply stores and activates the identity, any other reply or error shows a toast and
	 * re-enables the continue button.
	 */
	private void requestInboundGet(final String countryCode, final String cityId, final String paymentToken) {
		Logger.logInfo(TAG, "INBOUND_GET REQUEST");
		Data.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("Android").setAction("Inbound Get").setLabel("user:" + IdentityPrefs.getPhone() + ",countryCode:" + countryCode + ",cityId:" + cityId).build());

		try {
			// The shownName parameter carries profileName and the profileName parameter carries
			// numberName; only these two are URL-encoded.
			String params = "user=" + IdentityPrefs.getPhone() 
							+ "&token=" + IdentityPrefs.getPassword()
							+ "&os=android" 
							+ "&countryCode=" + countryCode 
							+ "&cityId=" + cityId
							+ "&shownName=" + URLEncoder.encode(profileName, "utf-8")
							+ "&profileName=" + URLEncoder.encode(numberName, "utf-8")
							+ "&cycle=" + cycle
							+ "&ind=1";
			
			// The free-try path passes an empty token, so the parameter is left out.
			if(!paymentToken.equals("")){
				params += "&paymentToken=" + paymentToken;
			}
			
			// Masks the password by string replacement before logging the URL.
			Logger.logInfo(TAG, "INBOUND_GET PARAMS: " + AppConfig.apiBaseUrl + "InboundGet?" + params.replace("&token=" + IdentityPrefs.getPassword(), "&token=***"));

			StringRequest volleyRequest = new StringRequest(Method.GET, AppConfig.apiBaseUrl + "InboundGet?" + params,

					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							Logger.logErrorMessage(TAG, "INBOUND_GET RESPONSE: " + response.toString());

							try {
								JSONObject jo = new JSONObject(response);
								
								if (jo.getString("result").equals("OK")) {
									String identity = jo.getString("number");
									String endTimestamp = jo.getString("end");
									String price = jo.getString("price");
									String free = jo.getString("free");
									String status = jo.getString("status");

									String uri = profileImageUri;

									try {
										if (Data.imageUri != null) {
											if (Data.imageUri.getPath().contains("external")) {
												uri = "content://media" + Data.imageUri.getPath();
											} else {
												uri = Data.imageUri.getPath();
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}

									// Opens the database, inserts one identity row and closes it
									// again; password and lock timestamp start empty and lock at
									// 0.
									ChatDatabase.getInstance(PurchaseNumberActivity.this).openDatabase();

									ContentValues values = new ContentValues();
									values.put("number", identity);
									values.put("password", "");
									values.put("lock", 0);
									values.put("uri", uri);
									values.put("status", status);
									values.put("profile_name", profileName);
									values.put("number_name", numberName);
									values.put("country", countryCode);
									values.put("city_id", cityId);
									values.put("end_timestamp", endTimestamp);
									values.put("price", price);
									values.put("free", free);
									values.put("color", color);
									values.put("cycle", cycle);
									values.put("lock_timestamp", "");

									ChatDatabase.getInstance(PurchaseNumberActivity.this).insertIdentity(values);

									ChatDatabase.getInstance(PurchaseNumberActivity.this).closeDatabase();

									// Makes the new number the active identity in preferences
									// before the main screen refreshes from them.
									IdentityPrefs.setIdentity(identity);
									IdentityPrefs.setIdentityName(profileName);
									
									IdentityPrefs.setIdentityUri(uri);

				         			MainActivity.setIdentity2();
				         			
									// Adds the same values to the in-memory list so the main
									// screen and buildIdentitiesParam see the new number without
									// reloading.
									Data.identities.add(new NumberRecord(identity, "", 0, uri, status, profileName, numberName, countryCode, cityId, endTimestamp, price, free, color, cycle, ""));

				         			try{
				         				MainActivity.refreshIdentities2();
				        			} catch (Exception e){
				        				e.printStackTrace();
				        			}
				         			
				        			try{
				        				ChatsFragment.updateChats2();
				        			} catch (Exception e){
				        				e.printStackTrace();
				        			}
				        			
				         			// Syncing runs on a background thread to keep it off the main
				         			// thread that delivers this response.
				         			new Thread(new Runnable() {
										@Override
										public void run() {
											Data.simPrefs.syncIdentities();
											Data.simPrefs.syncSettings();
										}
									}).start();

				        			// After success the form is locked and the continue button
				        			// removed, so the same attempt cannot be sent again.
				        			profileNameEdit.setEnabled(false);
				        			numberNameEdit.setEnabled(false);
				        			
				        			countrySpinner.setEnabled(false);
				        			citySpinner.setEnabled(false);
				        			
				        			cameraButton.setEnabled(false);
				        			profileImage.setEnabled(false);
				        			
				        			cameraButton.setVisibility(View.INVISIBLE);
				        			
				        			continueButton.setEnabled(false);
				        			continueButton.setVisibility(View.GONE);
				        			
				                    applyIcon.setVisibility(View.GONE);
				                    
				                    subTitleBoldText.setText(getResources().getString(R.string.purchase_great));

				                    profileNameEdit.setTextColor(Color.parseColor("#424242"));
				                    numberNameEdit.setTextColor(Color.parseColor("#424242"));
				                    countrySpinner.setTextColor(Color.parseColor("#424242"));
				                    citySpinner.setTextColor(Color.parseColor("#424242"));

									showCongratulations(identity);
									
									String image;
									
									// Without a picked image the default avatar is saved to a file
									// and uploaded; otherwise the path of the picked image's URI
									// is uploaded.
									if(Data.imageUri == null){
										try {
											image = Utils2.saveAndHideBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.default_profile1), "default_profile");
										} catch (Exception e) {
											e.printStackTrace();
											image = null;
										}
									} else {
										image = Utils2.getPathFromUri(Data.imageUri);
									}

									try {
										if (image != null) {
											if (!image.equals("")) {
												uploadProfileImage3(image, identity);
											}
										}
									} catch (Exception e) {
										Logger.logWarning(TAG, "uploadProfileImage Exception: " + e);
									}
									
									Data.currentActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											createLoader.setVisibility(View.GONE);
										}
									});

									// Logs completion with the new number; the AppsFlyer
									// "free_try" event below is sent for every OK reply, whichever
									// path led here.
									Data.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("Android").setAction("Inbound Get - Completed").setLabel("user:" + IdentityPrefs.getPhone() + ",countryCode:" + countryCode + ",cityId:" + cityId + ",number:" + identity).build());
									
									try{
										AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_DEV_KEY");
										
										Map<String, Object> eventValue = new HashMap<String, Object>();
										eventValue.put("country_code", countryCode);
										eventValue.put("city_id", cityId);
										eventValue.put("os", "Android");
										eventValue.put("original_iso", Data.simPrefs.getBaseNetworkCountryIso());

										AppsFlyerLib.trackEvent(getApplicationContext(), "free_try", eventValue);
										
										Logger.logInfo(TAG, "AppsFlyer free_try event sent");
									} catch (Exception e){
										e.printStackTrace();
									}
									
								} else {
									int code = jo.getInt("code");
									
									// Server code 1025 is shown as the maximum-numbers message and
									// logged; other codes show the server description or a generic
									// error.
									if(code == 1025){
										CustomFloatingToast.showFloatingToast(PurchaseNumberActivity.this, 2, getResources().getString(R.string.error_max_numbers));
										
										Data.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("Android").setAction("Inbound Get - Maximum Numbers").setLabel("user:" + IdentityPrefs.getPhone()).build());
									} else {
										if(jo.has("description")){
											String description = jo.getString("description");
											
											CustomFloatingToast.showFloatingToast(PurchaseNumberActivity.this, 2, description);
										} else {
											CustomFloatingToast.showFloatingToast(PurchaseNumberActivity.this, 2, getResources().getString(R.string.toast_server_error));
										}
									}
									
									// Any non-OK reply undoes the disabled state set by continue
									// so the user can try again.
									Data.currentActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											createLoader.setVisibility(View.GONE);
											continueButton.setEnabled(true);

											applyIcon.startAnimation(buttonFadeIn);
											continueButton.startAnimation(buttonFadeIn);
										}
									});
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Logger.logWarning(TAG, "INBOUND_GET RESPONSE: " + error.getMessage());
							CustomFloatingToast.showFloatingToast(PurchaseNumberActivity.this, 2, getResources().getString(R.string.toast_server_error));
							
							// The HTTP status is 0 when there is no network response, such as a
							// timeout.
							int errorCode = 0;

							if (error.networkResponse != null) {
								errorCode = error.networkResponse.statusCode;
							}

							Data.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("Android").setAction("Inbound Get Error " + errorCode).setLabel("user:" + IdentityPrefs.getPhone() + ",countryCode:" + countryCode + ",cityId:" + cityId).build());

							Data.currentActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									createLoader.setVisibility(View.GONE);
									continueButton.setEnabled(true);

									applyIcon.startAnimation(buttonFadeIn);
									continueButton.startAnimation(buttonFadeIn);
								}
							});
						}
					});

			// 120 second timeout with no retries, so a slow server is never sent the same request
			// twice.
			volleyRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0f));

			Data.getInstance().addToRequestQueue(volleyRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the server which subscription this number needs; the reply's old and new subscription
	 * decide between direct number creation, free try, a new Play purchase or a subscription
	 * replacement.
	 */
	private void requestInboundPurchase(final String number, final String countryCode, final String cityId) {
		Logger.logInfo(TAG, "INBOUND_PURCHASE REQUEST");
		Data.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("Android").setAction("Inbound Purchase").setLabel("user:" + IdentityPrefs.getPhone() 
									  + ",countryCode:" + countryCode 
									  + ",cityId:" + cityId 
									  + ",number:" + number).build());

		String params = "user=" + IdentityPrefs.getPhone()
						+ "&token=" + IdentityPrefs.getPassword()
						+ "&os=android" 
						+ "&number=" + number 
						+ "&countryCode=" + countryCode 
						+ "&cityId=" + cityId
						+ "&cycle=" + cycle
						+ "&ind=1";
		
		// Tells the server which subscriptions are already owned so it can answer with an old
		// subscription to replace.
		if(!myPurchases.equals("")){
			params += "&currentSubscription=" + myPurchases;
		}
		
		Logger.logInfo(TAG, "INBOUND_PURCHASE PARAMS: " + AppConfig.apiBaseUrl + "InboundPurchase?" + params.replace("&token=" + IdentityPrefs.getPassword(), "&token=***"));
		
		StringRequest volleyRequest = new StringRequest(Method.GET, AppConfig.apiBaseUrl + "InboundPurchase?" + params,

				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Logger.logInfo(TAG, "INBOUND_PURCHASE RESPONSE: " + response.toString());

						try {
							JSONObject jo = new JSONObject(response);
							
							if (jo.getString("result").equals("OK")) {
								String newSubscription = jo.getString("new_subscription");
								String oldSubscription = jo.getString("old_subscription");

								String action = "";
								
								if(jo.has("action")){
									action = jo.getString("action");
								}
								
								Logger.logInfo(TAG, "newSubscription: " + newSubscription + " oldSubscription: " + oldSubscription);

								// Equal old and new subscriptions mean no purchase is needed: for
								// "directBuy" a server paymentToken leads to InboundGet; otherwise
								// free try is set and InboundGet runs only when the screen has no
								// launch extras.
								if (number.equals("directBuy") && newSubscription.equals(oldSubscription)) {
									// direct buy flow
									if(jo.has("paymentToken")){
										String paymentToken = jo.getString("paymentToken");
										
										requestInboundGet(countryCode, cityId, paymentToken);
									}
								} else if (newSubscription.equals(oldSubscription)) {
									freeTryFlag = true;
									
									if (getIntent().getExtras() == null) {
										requestInboundGet(countryCode, cityId, "");
									}
								} else if (!newSubscription.equals("") && oldSubscription.equals("")) {
									Logger.logInfo(TAG, "new purchase");

									try {
										// The developer payload carries the phone and a comma list
										// of all identities plus the requested number.
										Bundle buyIntentBundle = billingService.getBuyIntent(3, "com.quatelin", newSubscription, "subs", "user=" + IdentityPrefs.getPhone() + "&identities=" + buildIdentitiesParam(number));
										
										PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
										int response1 = buyIntentBundle.getInt("RESPONSE_CODE");
										
										if (response1 == 0) {
											// Flag arguments of zero start the purchase screen
											// with no extra intent flags; nothing starts when the
											// buy intent response code is not 0.
											startIntentSenderForResult(pendingIntent.getIntentSender(), purchaseRequestCode, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else if (!newSubscription.equals("") && !oldSubscription.equals("")) {
									Logger.logInfo(TAG, "action: " + action);
									
									try {
										List<String> oldSkuList = new ArrayList<String>();
										oldSkuList.add(oldSubscription);
										
										Bundle buyIntentBundle = billingService.getBuyIntentToReplaceSkus(5, "com.quatelin", oldSkuList, newSubscription, "subs", "user=" + IdentityPrefs.getPhone() + "&identities=" + buildIdentitiesParam(number));

										PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
										int response1 = buyIntentBundle.getInt("RESPONSE_CODE");

										if (response1 == 0) {
											startIntentSenderForResult(pendingIntent.getIntentSender(), replaceRequestCode, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									CustomFloatingToast.showFloatingToast(PurchaseNumberActivity.this, 2, getResources().getString(R.string.toast_server_error));
								}
							} else {
								// Only a result of "Error" shows a message; any other non-OK
								// result is ignored.
								if (jo.getString("result").equals("Error")) {
									if (jo.has("description")) {
										String description = jo.getString("description");
										
										CustomFloatingToast.showFloatingToast(PurchaseNumberActivity.this, 2, description);
									} else {
										CustomFloatingToast.showFloatingToast(PurchaseNumberActivity.this, 2, getResources().getString(R.string.toast_server_error));
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							CustomFloatingToast.showFloatingToast(PurchaseNumberActivity.this, 2, getResources().getString(R.string.toast_server_error));
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Logger.logWarning(TAG, "INBOUND_PURCHASE RESPONSE: " + error.getMessage());
						CustomFloatingToast.showFloatingToast(PurchaseNumberActivity.this, 2, getResources().getString(R.string.toast_server_error));
						
						int errorCode = 0;

						if (error.networkResponse != null) {
							errorCode = error.networkResponse.statusCode;
						}
	
						Data.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("Android").setAction("Inbound Purchase Error " + errorCode).setLabel("user:" + IdentityPrefs.getPhone() + ",countryCode:" + countryCode + ",cityId:" + cityId + ",number:" + number).build());

						Data.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								createLoader.setVisibility(View.GONE);
								continueButton.setEnabled(true);

								applyIcon.startAnimation(buttonFadeIn);
								continueButton.startAnimation(buttonFadeIn);
							}
						});
					}
				});

				volleyRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0f));
			
				Data.getInstance().addToRequestQueue(volleyRequest);
	}

	/**
	 * Joins every known identity and the requested number with commas: identities "111" and "222"
	 * with number "333" give "111,222,333"; with no identities the result is just "333".
	 */
	private String buildIdentitiesParam(String number){
		String result = "";
		
		for(int i = 0; i < Data.identities.size(); i++){
			result = result + Data.identities.get(i).identity + ",";
		}
		
		result = result + number;
		
		return result;
	}
	
	/**
	 * Reports a completed Play purchase to analytics, AppsFlyer and the Facebook logger, then
	 * posts it to the Payment endpoint; an OK reply carries the paymentToken for InboundGet.
	 */
	private final void requestPayment(final String amount, final String currency, final String sku, final String orderId, final String purchaseTime, final String purchaseToken, final boolean isAutoRenewing, final String paymentReason, final String purchaseData){
		Logger.logInfo(TAG, "PAYMENT REQUEST");
		
		try {
			Data.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("Android").setAction("Payment").setLabel("user:" + IdentityPrefs.getPhone() 
								 + ",amount:" + amount 
								 + ",currency:" + currency).build());
		} catch (Exception e) {
			e.printStackTrace();
		}

		try{
			AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_DEV_KEY");
			
			Map<String, Object> eventValue = new HashMap<String, Object>();
			// An empty or non-numeric amount makes parseFloat throw; the catch skips only the
			// AppsFlyer event and the server request still goes out.
			eventValue.put("af_revenue", Float.parseFloat(amount));
			eventValue.put("af_content_type","InboundNumber");
			eventValue.put("af_content_id", sku);
			eventValue.put("af_currency", currency);
			eventValue.put("country_code", selectedCountryCode);
			eventValue.put("city_id", selectedCityId);
			eventValue.put("os", "Android");
			eventValue.put("payment_reason", paymentReason);
			eventValue.put("original_iso", Data.simPrefs.getBaseNetworkCountryIso());

			AppsFlyerLib.trackEvent(getApplicationContext(), "af_purchase", eventValue);
			
			Logger.logInfo(TAG, "AppsFlyer payment event sent");
		} catch (Exception e){
			e.printStackTrace();
			Logger.logWarning(TAG, "AppsFlyer payment event Exception: " + e);
		}

		try {
			// Same parsing rule for the Facebook event; an unknown currency code also throws and
			// skips only this event.
			BigDecimal amountBigDecimal = BigDecimal.valueOf(Float.parseFloat(amount));
			Currency currencyObject = Currency.getInstance(currency);
			
			Data.facebookLogger.logPurchase(amountBigDecimal, currencyObject);
			
			Logger.logInfo(TAG, "facebook purchase event sent");
		} catch (Exception e){
			e.printStackTrace();
			Logger.logWarning(TAG, "facebook purchase event Exception: " + e);
		}
		
		StringRequest volleyRequest = new StringRequest(Method.POST, AppConfig.apiBaseUrl + "Payment",

			new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					Logger.logInfo(TAG, "PAYMENT RESPONSE: " + response.toString());

					try {
						JSONObject jo = new JSONObject(response);

						if (jo.getString("result").equals("OK")) {
							String paymentToken = jo.getString("paymentToken");

							requestInboundGet(selectedCountryCode, selectedCityId, paymentToken);
						} else if (jo.getString("result").equals("Error")) {
                            if (jo.has("description")) {
                                String description = jo.getString("description");
                                
                                CustomFloatingToast.showFloatingToast(PurchaseNumberActivity.this, 2, description);
                            } else {
                                CustomFloatingToast.showFloatingToast(PurchaseNumberActivity.this, 2, getResources().getString(R.string.toast_server_error));
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						CustomFloatingToast.showFloatingToast(PurchaseNumberActivity.this, 2, getResources().getString(R.string.toast_server_error));
					}

				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Logger.logWarning(TAG, "PAYMENT RESPONSE: " + error.getMessage());
					CustomFloatingToast.showFloatingToast(PurchaseNumberActivity.this, 2, getResources().getString(R.string.toast_server_error));

					int errorCode = 0;

					if (error.networkResponse != null) {
						errorCode = error.networkResponse.statusCode;
					}

					Data.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("Android").setAction("Payment Error " + errorCode).setLabel("user:" + IdentityPrefs.getPhone() + ",amount:" + amount + ",currency:" + currency).build());
				}
			}) {
			// Volley sends the map from getParams as a form body for this POST; the header
			// declares that encoding.
			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("Content-Type", "application/x-www-form-urlencoded");
				return params;
			}

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("user", IdentityPrefs.getPhone());
				params.put("token", IdentityPrefs.getPassword());
				params.put("purchaseToken", purchaseToken);
				params.put("amount", amount);
				params.put("currency", currency);
				params.put("type", "google");
				params.put("subscription", "true");
				params.put("productId", sku);
				params.put("transactionId", orderId);
				params.put("purchaseTime", purchaseTime);
				// Sent as the text "true" or "false".
				params.put("autoRenew", "" + isAutoRenewing);
				params.put("paymentReason", paymentReason);
				params.put("cycle", cycle);
				params.put("purchaseData", purchaseData);
				return params;
			}
		};

        volleyRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0f));

        Data.getInstance().addToRequestQueue(volleyRequest);
	}

	/**
	 * Loads plans and countries, builds plan and country rows for the selection screen, flattens
	 * them into the parallel lists, then shows the form and, in buy mode, restores the chosen
	 * names.
	 */
	private final void requestInboundData() {
		Logger.logInfo(TAG, "INBOUND_DATA REQUEST");
		Data.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("Android").setAction("Inbound Data").setLabel(IdentityPrefs.getPhone()).build());

		String params = "user=" + IdentityPrefs.getPhone()
                + "&token=" + IdentityPrefs.getPassword()
                + "&os=android";

		Logger.logInfo(TAG, "INBOUND_DATA PARAMS: " + AppConfig.apiBaseUrl + "InboundData?" + params.replace("&token=" + IdentityPrefs.getPassword(), "&token=***"));

		StringRequest volleyRequest = new StringRequest(Method.GET, AppConfig.apiBaseUrl + "InboundData?" + params,
	
			new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					Logger.logErrorMessage(TAG, "INBOUND_DATA RESPONSE: " + response.toString());

					try {
						JSONObject jo = new JSONObject(response);
						
						if (jo.getString("result").equals("OK")) {
							plans = new ArrayList<PlanItem>();
							
							JSONObject subData = jo.getJSONObject("sub_data");
			                
			                Iterator<String> keys = subData.keys();
			                
			                while(keys.hasNext()){
			                    String key = keys.next();
			                    
								// Every key of sub_data except "result" is a plan id whose object
								// holds a data block and a countries array of ISO codes.
								if(!key.equals("result")){
				    				try{
				    					JSONObject sub = subData.getJSONObject(key);
				    					JSONObject data = sub.getJSONObject("data");
				    					JSONArray countries = sub.getJSONArray("countries");
				    					
				    					// ISO codes are stored as both key and value so later code
				    					// can ask containsKey for a country.
				    					Map<String, String> countriesArrayList = new HashMap<String, String>();
				    					
				    					for(int x = 0; x < countries.length(); x++){
				    						countriesArrayList.put(countries.getString(x), countries.getString(x));
				    					}
				    					
				    					plans.add(new PlanItem(key, 
														   data.getString("name"), 
														   data.getString("price"), 
														   data.getBoolean("active"), 
														   data.getInt("max_numbers"), 
														   countriesArrayList));
				    					
										// Plan header row whose text replaces "MMM" with
										// max_numbers, so a plan allowing 5 numbers shows 5 there.
										PhoneRecord subscriptionPrice = new PhoneRecord(1, data.getString("name"), getResources().getString(R.string.unlimited_plan_text).replace("MMM", "" + data.getInt("max_numbers")), key, data.getString("price"));
										subscriptionItems.add(subscriptionPrice);
				    					
				    					for(int j = 0; j < countries.length(); j++){
				    						// ISO codes come through Data.countriesByIso; an
				    						// unknown code gives null, throws below and is caught,
				    						// so the remaining countries of that plan are skipped.
				    						Country country = Data.countriesByIso.get(countries.getString(j));
				    						
				    						String flag = country.iso;
				    						String countryName = country.name;
				    						String countryPrefix = country.code;
				    						
											Logger.logInfo(TAG, "sub: " + key);
				    						
											PhoneRecord countryRecord = new PhoneRecord(flag, countryName, countryPrefix, null, key, data.getString("price"));
											subscriptionItems.add(countryRecord);
				    					}
				    				} catch (Exception e){
				    					e.printStackTrace();
										Logger.logWarning(TAG, "inboundData Exception: " + e);
				    				}
			                    }
			                }
			
			                countryRecords = new ArrayList<PhoneRecord>();
			                
	                        JSONArray countries = jo.getJSONArray("countries");
	                        
	                        Logger.logInfo(TAG, "countries: " + countries.length());
	
	                        // Each country is parsed with all its cities; a bad entry is logged
	                        // and skipped without stopping the loop.
	                        for (int loop = 0; loop < countries.length(); loop++) {
	                        	String countryName = "";
	                        	
		                        try {
		                        	JSONObject country = countries.getJSONObject(loop);
	                        	
		                            ArrayList<City> citiesArrayList = new ArrayList<City>();
	
		                            String countryIso = country.getString("iso");
		                            countryName = country.getString("name");
	                                
		                            JSONArray citiesArray = country.getJSONArray("cities");
		                            
		                            for (int cityCount = 0; cityCount < citiesArray.length(); cityCount++) {
		                            	JSONObject cityElement = citiesArray.getJSONObject(cityCount);
	                                    
	                                    String cityId = cityElement.getString("id");
	                                    String price = cityElement.getString("price");
	                                    String prefix = cityElement.getString("prefix");
	                                    String name = cityElement.getString("name");
	                                    
	                                    boolean freeTry = cityElement.getBoolean("free_try");
	                                    int freeDays = cityElement.getInt("free_days");
	                                    
	                                    citiesArrayList.add(new City(cityId, price, prefix, name, freeTry, freeDays));
	                                }
		                            
		                            // A country is attached to every active plan that lists its
		                            // ISO code, so it can appear under several plans.
		                            for(int j = 0; j < plans.size(); j++){
		                            	if(plans.get(j).active && plans.get(j).countries.containsKey(countryIso)){
		                            		plans.get(j).countryRecords.add(new PhoneRecord(countryIso, countryName, citiesArrayList));
		                            	}
		                            }
		                        } catch (Exception e){
		                        	Logger.logWarning(TAG, "countryName: " + countryName + " Exception: " + e);
		                        	e.printStackTrace();
		                        }
	                        }
	                        
	                        // Flattens active plans: index 0 is the hint, then each plan header,
	                        // then its countries; one plan with countries A and B gives labels
	                        // [hint, "Plan - 4.99$", A, B], records [null, null, A, B] and header
	                        // positions [1].
	                        subscriptionHeaderPositions = new ArrayList<Integer>();
	                        ArrayList<String> subscription = new ArrayList<String>();
			                
							subscription.add(getResources().getString(R.string.purchase_countries_hint));
							countryRecords.add(null);
                            
							for(int h = 0; h < plans.size(); h++){
								if(plans.get(h).active){
									subscriptionHeaderPositions.add(subscription.size());
									
									Logger.logInfo(TAG, plans.get(h).name);
									
									subscription.add(plans.get(h).name + " - " + plans.get(h).price + "$");
									
									countryRecords.add(null);
			                		
									for(int j = 0; j < plans.get(h).countryRecords.size(); j++){
		                				subscription.add(plans.get(h).countryRecords.get(j).name);
		                				countryRecords.add(plans.get(h).countryRecords.get(j));
									}
								}
							}
	                        
	                        cityLabels = new ArrayList<String>();
	                        cities = new ArrayList<City>();
	                        
	                        cityLabels.add(getResources().getString(R.string.purchase_countries_hint));
                            
                            // With exactly one plan holding one country, that row gets the plan id
                            // and price first, since selectSubscription reads them, and is
                            // selected at once.
                            if(plans.size() == 1 && plans.get(0).countryRecords.size() == 1){
                            	// it looks like we have only one subscription and we should select it
                                plans.get(0).countryRecords.get(0).subscription = plans.get(0).id;
                            	plans.get(0).countryRecords.get(0).price = plans.get(0).price;
                            	selectSubscription(plans.get(0).countryRecords.get(0));
                            	step4Image.setImageResource(R.drawable.step_check);
                            }
						}

						// Runs for any parsed reply, OK or not, so the form is always revealed;
						// restoreSelection needs countryRecords filled above.
						Data.subscriptions = subscriptionItems;
						showContent();
						restoreSelection();
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// Reveals the form even on failure, leaving empty lists.
					Logger.logWarning(TAG, "INBOUND_DATA RESPONSE: " + error.getMessage());

					try {
						showContent();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
		            int errorCode = 0;
		
		            if (error.networkResponse != null) {
		                errorCode = error.networkResponse.statusCode;
		            }
		
		            Data.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("Android").setAction("Inbound Data Error " + errorCode).setLabel(IdentityPrefs.getPhone()).build());
				}
			});

		volleyRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0f));

		Data.getInstance().addToRequestQueue(volleyRequest);
	}

	/**
	 * Hides the loading indicator and fades the country and city controls in; onAnimationEnd then
	 * keeps them visible.
	 */
	private void showContent(){
		loader.setVisibility(View.INVISIBLE);
		
		chooseCountryText.startAnimation(contentFadeIn);
		countrySpinner.startAnimation(contentFadeIn);
		chooseCityText.startAnimation(contentFadeIn);
		citySpinner.startAnimation(contentFadeIn);
		line.startAnimation(contentFadeIn);
	}
	
	/**
	 * Clears the picked image so the next screen starts without it, unbinds billing only if still
	 * connected, and, when recents should show, switches the main pager to the recent calls tab.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		Data.imageUri = null;

		if (billingService != null) {
			getBaseContext().unbindService(billingServiceConnection);
        }
		
		if (Data.isShowRecents()) {
			try {
				MainActivity.mainPager.setCurrentItem(1);
				
				try {
					PhoneFragment.highlightTab(1);
					Data.setBottomTab(1);
					
					// commitAllowingStateLoss lets the fragment swap go through even if the main
					// activity has already saved its state.
					PhoneFragment.fragmentTransaction = PhoneFragment.fragmentManager.beginTransaction();
					PhoneFragment.fragmentTransaction.replace(R.id.inside_frame, new RecentCallsFragment());
					PhoneFragment.fragmentTransaction.commitAllowingStateLoss();
					
					// The call icon fades out only if it is currently visible.
					if (PhoneFragment.callIcon.getVisibility() == View.VISIBLE) {
						PhoneFragment.callIcon.startAnimation(fadeOut);
					}
				} catch (IllegalArgumentException e) {
					Logger.logWarning(TAG, "IllegalArgumentException crash");
				} catch (IllegalStateException e) {
					Logger.logWarning(TAG, "saveInstanceState crash");
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * Marks the app as visible and, during an active call, adds the floating call overlay back to
	 * the window manager; failures only print a trace.
	 */
	@Override 
	protected void onResume() { 
	    super.onResume(); 
	    
		MainActivity.appVisible = true;

		try{
			if(Data.activeCall){
				CallOverlayViewService.windowManager.addView(CallOverlayViewService.floatingView, CallOverlayViewService.layoutParams);
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Marks the app as not visible while this screen is paused.
	 */
	@Override 
	protected void onPause() { 
	    super.onPause(); 

        MainActivity.appVisible = false;
	}

	/**
	 * Must run before anything in onCreate touches a view; the animations come from the
	 * application context and all report to this activity.
	 */
	private void bindViews(){
		applyIcon = (ImageView) findViewById(R.id.ivApply);
		backgroundImage = (ImageView) findViewById(R.id.ivBackground);
		profileImage = (ImageView) findViewById(R.id.ivProfile);
		cameraButton = (ImageView) findViewById(R.id.ivCamera);
		continueButton = (TextView) findViewById(R.id.btnContinue);
		backButton = (ImageView) findViewById(R.id.ivTopBack);
		profileNameEdit = (EditText) findViewById(R.id.etProfileName);
		numberNameEdit = (EditText) findViewById(R.id.etNumberName);
		countrySpinner = (TextView) findViewById(R.id.spnCountries);
		citySpinner = (TextView) findViewById(R.id.spnCities);
		newNumberText = (TextView) findViewById(R.id.tvNewNumber);
		subTitleBoldText = (TextView) findViewById(R.id.tvSubTitleBold);
		subTitleText = (TextView) findViewById(R.id.tvSubTitle);
		marketingLayout = (RelativeLayout) findViewById(R.id.rlBottom);
		daysText = (TextView) findViewById(R.id.tvDays);
		daysLabel = (TextView) findViewById(R.id.tvDaysText);
		marketingText = (TextView) findViewById(R.id.tvMarketingText);
		chooseCountryText = (TextView) findViewById(R.id.tvChooseCountry);
		chooseCityText = (TextView) findViewById(R.id.tvChooseCity);
		loader = (AVLoadingIndicatorView) findViewById(R.id.avLoader);
		createLoader = (AVLoadingIndicatorView) findViewById(R.id.avCreateLoader);
		line = findViewById(R.id.line4);
		
		step1Image = (ImageView) findViewById(R.id.ivStep1);
		step2Image = (ImageView) findViewById(R.id.ivStep2);
		step3Image = (ImageView) findViewById(R.id.ivStep3);
		step4Image = (ImageView) findViewById(R.id.ivStep4);
		step5Image = (ImageView) findViewById(R.id.ivStep5);

		contentFadeIn = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fade_in);
		fadeOut = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fade_out);

		buttonFadeIn = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fade_in);
		buttonFadeOut = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fade_out);

		contentFadeIn.setAnimationListener(this);
		fadeOut.setAnimationListener(this);
		buttonFadeIn.setAnimationListener(this);
		buttonFadeOut.setAnimationListener(this);
	}
}
