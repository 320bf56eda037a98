/*
 * Runs a dialer screen with three bottom tabs (recents, keypad, contacts) and a call button. A tab
 * click highlights its icon through highlightTab, stores the tab in Data and swaps a child
 * fragment into R.id.inside_frame, fading the call button in for the keypad and out for the other
 * tabs. A call tap passes a three-second repeat guard and, on API 23 and later, an overlay
 * permission check before dialNumber reads the keypad field and either runs a special code, asks
 * for mobile confirmation, or sets shared call state in Data and places the call. Views and
 * animations sit in static fields filled by bindViews, so bindViews must run before any listener
 * or highlightTab call.
 */
package com.quatelin.main.chats;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quatelin.R;
import com.quatelin.main.MainActivity;
import com.quatelin.tutorial.ViewPagerFragmentActivity;

import data.AppConfig;
import data.ChatDatabase;
import data.ContactInfo;
import data.Data;

import dialogs.CustomBigToast;
import dialogs.CustomYesNoDialog;

import java.io.File;

import services.CallOverlayViewService;

import utils.Logger;
import utils.ContactsLogger;
import utils.NetworkUtils;
import utils.PhoneNumberUtils;
import utils.Utils2;

/**
 * Registered as the listener of both fade animations, so their start and end callbacks set the
 * final visibility of the call icon and keypad label.
 */
public class PhoneFragment extends Fragment implements Animation.AnimationListener {

    private final String tag = "PhoneFragment";
    /**
     * Static so the static highlightTab can reach them; they stay null until bindViews runs and
     * are overwritten by each new view.
     */
    public static ImageView contactsIcon, keypadIcon, recentsIcon, callIcon;
    public static TextView contactsLabel, keypadLabel, recentsLabel;
    /**
     * Reassigned by every tab switch and reused only within that switch.
     */
    public static FragmentManager fragmentManager;
    public static FragmentTransaction fragmentTransaction;
    /**
     * The animation callbacks tell these two apart by reference, so each must keep the same
     * instance that had the listener attached.
     */
    public static Animation fadeOutAnimation, fadeInAnimation;
    /**
     * Time of the last accepted call tap, in SystemClock.elapsedRealtime milliseconds, which count
     * from boot; it is updated only when a tap is accepted.
     */
    private long lastCallClickTime = 0;
    /**
     * Set to true by the confirmation dialog's yes button and cleared as soon as one call uses it,
     * so a confirmation covers a single call.
     */
    private boolean mobileConfirmed = false;

    /**
     * Reads the number from ContactsFilterFragment's static phone field, so that fragment's view
     * must be bound. It may re-enter itself once, from the confirmation dialog.
     */
    private void dialNumber() {
        // Tab 2 puts every tab icon and label in its inactive look and sets Data.buildType to 2.
        PhoneFragment.highlightTab(2);
        String calledNumber = ContactsFilterFragment.phoneField.getText().toString();
        // Hidden dialer codes: tutorial, log export, debug settings and contacts log
        if (calledNumber.equals("###")) {
            ContactsFilterFragment.phoneField.setText("");
            startActivity(new Intent(Data.currentActivity, ViewPagerFragmentActivity.class));
        } else if (calledNumber.equals("*#564#*")) {
            ContactsFilterFragment.phoneField.setText("");
            // The path is plain string concatenation, so logDirectory needs a trailing separator.
            File f = new File(Logger.logDirectory + Logger.fileName);
            Uri u1 = Uri.fromFile(f);

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("plain/text");
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            sendIntent.putExtra(Intent.EXTRA_STREAM, u1);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Log from " + Data.connectionManager.getPhone());
            startActivity(Intent.createChooser(sendIntent, "Send log file"));
        } else if (calledNumber.equals("*#33284638224#*")) {
            Data.settingsPrefs.setShowDebugSettings(Data.currentActivity, true);
            ContactsFilterFragment.phoneField.setText("");
            return;
        } else if (calledNumber.equals("*#2668228#*")) {
            ContactsLogger.getInstance().sendContactsLog("CONTACTS");
            ContactsFilterFragment.phoneField.setText("");
            return;
        } else if (!calledNumber.contains("#") && !calledNumber.contains("*")) {
            if (NetworkUtils.isNetworkAvailable()) {
                // A visible call icon means the keypad tab is showing; otherwise the tap only
                // switches to the keypad, handled by the else branch below.
                if (callIcon.getVisibility() == View.VISIBLE) {
                    // The number is normalized with the current country ISO so it can be compared
                    // with the user's own number. An empty field leaves this as "", and the next
                    // check rejects empty input anyway.
                    String calledPrefix = "";
                    if (!ContactsFilterFragment.phoneField.getText().toString().equals("")) {
                        calledPrefix = PhoneNumberUtils.formatNumber(PhoneNumberUtils.stripNonDigits(ContactsFilterFragment.phoneField.getText().toString()), Data.getCurrentCountryIso());
                    }

                    // An empty field or the user's own number ends the method silently.
                    if (!ContactsFilterFragment.phoneField.getText().toString().equals("") && !calledPrefix.equals(Data.connectionManager.getPhone())) {
                        // The mobile test uses Data.defaultCountryIso, while the self-number check
                        // above uses getCurrentCountryIso. A number that fails the test dials only
                        // after the dialog sets mobileConfirmed.
                        if (PhoneNumberUtils.isMobileNumber(ContactsFilterFragment.phoneField.getText().toString(), Data.defaultCountryIso) || mobileConfirmed == true) {
                            mobileConfirmed = false;
                            // The normalized number becomes the shared dialed number that the call
                            // log, contact lookup and placeCall all use.
                            Data.dialedNumber = PhoneNumberUtils.formatNumber(PhoneNumberUtils.stripNonDigits(ContactsFilterFragment.phoneField.getText().toString()), Data.defaultCountryIso);
                            Utils2.insertCallLog2(Data.dialedNumber, Data.dialedNumber, 2, null);
                            Logger.logInfo("PhoneFragment", "Call to: " + Data.dialedNumber);

                            // The database is opened just for this single lookup and closed right
                            // after it.
                            ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                            Data.voipHelper = ChatDatabase.getInstance(Data.currentActivity).getContactByPhone(Data.dialedNumber);
                            ChatDatabase.getInstance(Data.currentActivity).closeDatabase();

                            // With no stored contact, a ContactInfo built from the number alone is
                            // used, so later code finds a non-null Data.voipHelper.
                            if (Data.voipHelper == null) {
                                Data.voipHelper = new ContactInfo(0, Data.dialedNumber, "", "", Data.dialedNumber, null);
                            }

                            // Shared call state is reset and filled in before placeCall, so it is
                            // already set when the call starts.
                            MainActivity.answerCount = 0;
                            Data.callIdentity = Data.connectionManager.getIdentity();
                            Data.lastCountry = Data.dialedNumber;
                            Data.callType = "private";
                            Data.logLevel = 2;

                            MainActivity.placeCall(Data.dialedNumber, false, false);

                            // The overlay service starts after the call is placed; on API 23 and
                            // later the call button has already checked overlay permission.
                            Intent i = new Intent(Data.currentActivity, CallOverlayViewService.class);
                            Data.currentActivity.startService(i);
                        } else {
                            // Shown when the number is not recognized as mobile; the message and
                            // both button texts go onto the dialog's static views.
                            final CustomYesNoDialog dialog = new CustomYesNoDialog(getActivity(), R.layout.custom_dialog_yesno);
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            dialog.show();
                            CustomYesNoDialog.messageText.setText(getResources().getString(R.string.dialog_check_mobile_text));
                            CustomYesNoDialog.notNowText.setText(getResources().getString(R.string.dialog_check_mobile_yes));
                            CustomYesNoDialog.noText.setText(getResources().getString(R.string.dialog_check_mobile_no));

                            // Yes sets mobileConfirmed, sends the number to the server for
                            // checking and then calls dialNumber again. The server request runs in
                            // the background and only logs its reply, so the repeated dialNumber
                            // passes the mobile test because of the flag alone.
                            CustomYesNoDialog.notNowText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    mobileConfirmed = true;
                                    String number = PhoneNumberUtils.formatNumber(PhoneNumberUtils.stripNonDigits(ContactsFilterFragment.phoneField.getText().toString()), Data.getCurrentCountryIso());
                                    checkMobileNumber(ContactsFilterFragment.phoneField.getText().toString(), number, Data.getCurrentCountryIso(), "Dialer");
                                    dialNumber();
                                }
                            });

                            // No only closes the dialog: nothing is dialed and mobileConfirmed
                            // stays false.
                            CustomYesNoDialog.noText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });

                        }
                    }
                } else {
                    try {
                        if (!getActivity().isFinishing()) {
                            fragmentManager = getActivity().getSupportFragmentManager();
                            fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction
                                    .replace(R.id.inside_frame, new ContactsFilterFragment());

                            // Unlike the tab listeners, this uses commit(), which throws
                            // IllegalStateException once the activity's state has been saved; the
                            // catch below logs it.
                            fragmentTransaction.commit();
                            if (callIcon.getVisibility() == View.INVISIBLE) {
                                callIcon.startAnimation(fadeInAnimation);
                            }
                        }
                    } catch (IllegalArgumentException e) {
                        Logger.logWarning(tag, "IllegalArgumentException crash");
                    } catch (IllegalStateException e) {
                        Logger.logWarning(tag, "saveInstanceState crash");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                CustomBigToast.showBigToast(getActivity(), 2, getResources().getString(R.string.toast_outgoing_call_no_connection));
            }
        }
    }

    /**
     * Sends the dialed number, its normalized form, the country and a note to the server as a GET
     * query. The reply is only logged and never changes the call flow.
     */
    private final void checkMobileNumber(final String number, String numberNorm, String numberCountry, String numberNote) {
        Logger.logInfo(tag, "CHECK NUMBER REQUEST");
        String token = Data.getInstance().connectionManager.getPassword();
        // Values go into the query string as they are, with no URL encoding.
        String params = "user=" + Data.getInstance().connectionManager.getPhone() + "&token=" + token
                + "&os=android&action=isMobile&number=" + number + "&norm=" + numberNorm
                + "&country=" + numberCountry + "&note=" + numberNote;
        // The token is masked only in the logged copy; for example "&token=abc" becomes
        // "&token=***" in the log while the real request keeps it.
        Logger.logInfo(tag, "CHECK NUMBER PARAMS: " + params.replace("&token=" + token, "&token=***"));

        // Volley method 0 is GET, so all parameters travel in the URL.
        StringRequest jsonRequest = new StringRequest(0, AppConfig.apiBaseUrl + "CheckNumber?" + params,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String jsonString) {

                        Logger.logInfo(tag, "CHECK NUMBER RESPONSE: " + jsonString.toString());
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Logger.logWarning(tag, "CHECK NUMBER RESPONSE: " + volleyError.getMessage());
            }
        });
        // The timeout is 120000 ms with 0 retries and a backoff multiplier of 1.0, so the request
        // makes a single attempt and waits up to two minutes.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0F));

        // The request is queued and runs in the background, so this method returns before any
        // reply.
        Data.getInstance().addToRequestQueue(jsonRequest);
    }

    /**
     * Refills every static view and animation from the new layout. Animations load from the
     * application context, and this fragment becomes their listener, so the newest instance
     * receives the callbacks.
     */
    private void bindViews(View view) {

        contactsIcon = (ImageView) view.findViewById(R.id.ivContacts);
        keypadIcon = (ImageView) view.findViewById(R.id.ivKeypad);
        recentsIcon = (ImageView) view.findViewById(R.id.ivRecents);
        callIcon = (ImageView) view.findViewById(R.id.ivCall);

        keypadLabel = (TextView) view.findViewById(R.id.tvKeypad);
        contactsLabel = (TextView) view.findViewById(R.id.tvContacts);
        recentsLabel = (TextView) view.findViewById(R.id.tvRecents);

        fadeOutAnimation = AnimationUtils.
                loadAnimation(Data.appContext.getApplicationContext(), R.anim.fast_fade_out);
        fadeInAnimation = AnimationUtils.
                loadAnimation(Data.appContext.getApplicationContext(), R.anim.fast_fade_in);

        fadeOutAnimation.setAnimationListener(this);
        fadeInAnimation.setAnimationListener(this);
    }

    /**
     * Stores the tab in Data.buildType, which the call button's repeat guard reads. Tab 1 marks
     * recents and tab 3 marks contacts; tab 2 leaves every tab inactive. Any other value changes
     * only buildType.
     */
    public static void highlightTab(int tab) {
        Data.buildType = tab;
        switch (tab) {
            case 1:
                recentsIcon.setImageResource(R.drawable.tab_recents_down);
                keypadIcon.setImageResource(R.drawable.tab_keypad);
                contactsIcon.setImageResource(R.drawable.tab_contacts);
                // #FE150F colours the active tab's label and #858585 the inactive ones.
                recentsLabel.setTextColor(android.graphics.Color.parseColor("#FE150F"));
                keypadLabel.setTextColor(android.graphics.Color.parseColor("#858585"));
                contactsLabel.setTextColor(android.graphics.Color.parseColor("#858585"));
                break;
            case 2:
                recentsIcon.setImageResource(R.drawable.tab_recents);
                keypadIcon.setImageResource(R.drawable.tab_keypad);
                contactsIcon.setImageResource(R.drawable.tab_contacts);
                recentsLabel.setTextColor(android.graphics.Color.parseColor("#858585"));
                keypadLabel.setTextColor(android.graphics.Color.parseColor("#858585"));
                contactsLabel.setTextColor(android.graphics.Color.parseColor("#858585"));
                break;
            case 3:
                recentsIcon.setImageResource(R.drawable.tab_recents);
                keypadIcon.setImageResource(R.drawable.tab_keypad);
                contactsIcon.setImageResource(R.drawable.tab_contacts_down);
                recentsLabel.setTextColor(android.graphics.Color.parseColor("#858585"));
                keypadLabel.setTextColor(android.graphics.Color.parseColor("#858585"));
                contactsLabel.setTextColor(android.graphics.Color.parseColor("#FE150F"));
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews must run before the listeners are attached below, since they are set on the
        // static fields it fills.
        View rootView = inflater.inflate(R.layout.fragment_phone, container, false);
        Data.connectionState = "PhoneFragment";
        bindViews(rootView);

        // The contacts tab fades in the activity's attach button if it is gone, shows
        // ContactsFragment and fades out the call icon if visible.
        contactsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (!getActivity().isFinishing()) {

                        if (MainActivity.attachButton.getVisibility() == View.GONE) {
                            MainActivity.attachButton.startAnimation(MainActivity.fastFadeInB);
                        }
                        PhoneFragment.highlightTab(3);
                        Data.setBottomTab(3);
                        fragmentManager = getActivity().getSupportFragmentManager();
                        fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction
                                .replace(R.id.inside_frame, new ContactsFragment());

                        // commitAllowingStateLoss does not throw when the activity's state is
                        // already saved; the replaced fragment may then not be restored.
                        fragmentTransaction.commitAllowingStateLoss();
                        if (callIcon.getVisibility() == View.VISIBLE) {
                            callIcon.startAnimation(fadeOutAnimation);
                        }
                    }
                } catch (IllegalArgumentException e) {
                    Logger.logWarning(tag, "IllegalArgumentException crash");
                } catch (IllegalStateException e) {
                    Logger.logWarning(tag, "saveInstanceState crash");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The keypad tab shows ContactsFilterFragment, whose phone field dialNumber reads, and
        // fades the call icon in if it is hidden.
        keypadIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (!getActivity().isFinishing()) {

                        PhoneFragment.highlightTab(2);
                        Data.setBottomTab(2);

                        fragmentManager = getActivity().getSupportFragmentManager();
                        fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction
                                .replace(R.id.inside_frame, new ContactsFilterFragment());

                        fragmentTransaction.commitAllowingStateLoss();
                        if (callIcon.getVisibility() == View.INVISIBLE) {
                            callIcon.startAnimation(fadeInAnimation);
                        }
                    }
                } catch (IllegalArgumentException e) {
                    Logger.logWarning(tag, "IllegalArgumentException crash");
                } catch (IllegalStateException e) {
                    Logger.logWarning(tag, "saveInstanceState crash");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The recents tab shows RecentCallsFragment and fades out the call icon like the contacts
        // tab.
        recentsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (!getActivity().isFinishing()) {
                        PhoneFragment.highlightTab(1);
                        Data.setBottomTab(1);
                        fragmentManager = getActivity().getSupportFragmentManager();
                        fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction
                                .replace(R.id.inside_frame, new RecentCallsFragment());
                        fragmentTransaction.commitAllowingStateLoss();

                        if (callIcon.getVisibility() == View.VISIBLE) {
                            callIcon.startAnimation(fadeOutAnimation);
                        }
                    }
                } catch (IllegalArgumentException e) {
                    Logger.logWarning(tag, "IllegalArgumentException crash");
                } catch (IllegalStateException e) {
                    Logger.logWarning(tag, "saveInstanceState crash");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Example of the guard on the keypad tab: a tap at 10000 ms is accepted, one at 12000 ms
        // is ignored (2000 < 3000), and one at 13500 ms is accepted. Other tabs skip the guard.
        callIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Ignore repeated call taps within three seconds on the keypad tab
                if (Data.buildType == 2) {
                    if (SystemClock.elapsedRealtime() - lastCallClickTime < 3000) {
                        return;
                    }
                    lastCallClickTime = SystemClock.elapsedRealtime();
                }

                // On API 23 and later nothing is dialed unless checkOverlayPermission2 returns
                // true.
                if (Build.VERSION.SDK_INT < 23) {
                    dialNumber();
                } else if (Build.VERSION.SDK_INT >= 23
                        && MainActivity.checkOverlayPermission2(getActivity(), 8)) {
                    dialNumber();
                }
            }
        });

        // Reopens the stored tab by simulating a click, which runs the listener at once. Any value
        // other than 1 or 3 opens the keypad.
        if (Data.getBottomTab() == 1) {
            recentsIcon.performClick();
        } else {
            if (Data.getBottomTab() == 3) {
                contactsIcon.performClick();
            } else {
                keypadIcon.performClick();
            }
        }
        return rootView;
    }

    @Override
    public void onAnimationEnd(Animation anim) {
        // A finished fade-in leaves the call icon visible, and a finished fade-out hides it and
        // brings back the keypad label. The label is hidden only while the call icon is shown.
        if (anim == fadeInAnimation) {
            callIcon.setVisibility(View.VISIBLE);
        }

        if (anim == fadeOutAnimation) {
            keypadLabel.setVisibility(View.VISIBLE);
            callIcon.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation anim) {
    }

    @Override
    public void onAnimationStart(Animation anim) {
        // The keypad label is hidden as soon as a fade-in starts, not when it ends.
        if (anim == fadeInAnimation) {
            keypadLabel.setVisibility(View.INVISIBLE);
        }
    }
}
