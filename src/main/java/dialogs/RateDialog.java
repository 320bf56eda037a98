/*
 * Shows a five-star rating prompt and routes the user by the star tapped. Each star click stores
 * the count in Data.rating, lights that star and every lower one, sends an analytics event, then
 * hands off: one to three stars go to showFollowUpDialog, which opens RateHelpDialog, and four or
 * five go to openPlayStore. Both hand-off methods share the followUpStarted flag, so only the
 * first tap starts a follow-up. Each waits 800 ms on a background thread, clears the rate-popup
 * setting and dismisses this dialog. The not-now link closes the dialog, and clears that setting
 * only when the reminder box is checked.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatelin.R;

import data.Data;

/**
 * Dialog that asks the user to rate the app
 */
public class RateDialog extends Dialog {
    private final String tag = "DialogRate";
    private int layoutId;
    private Context context;
    /**
     * Set by whichever of showFollowUpDialog or openPlayStore runs first and never reset, so later
     * star taps on the same instance start no second thread, dialog or store launch.
     */
    private boolean followUpStarted = false;

    //views declaration
    public TextView notNowText;
    /**
     * The five rating stars. Each click sets its own star and all lower ones to star_on, and no
     * handler turns a star back off.
     */
    public ImageView
            star1,
            star2,
            star3,
            star4,
            star5;

    public CheckBox reminderCheckBox;

    /**
     * The rate dialog constructor
     * @param context the host context
     * @param layout the layout resource to show
     */
    public RateDialog(Context context, int layout) {
        super(context, R.style.Theme_Dialog);
        this.layoutId = layout;
        // Kept for the follow-up step: the help dialog is built and the Play Store intent is
        // started with this context.
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(layoutId);

        // These lookups must come after setContentView, since findViewById searches the layout set
        // just above.
        reminderCheckBox = (CheckBox) findViewById(R.id.checkBox);
        notNowText = (TextView) findViewById(R.id.tvNotNow);
        star1 = (ImageView) findViewById(R.id.ivStar1);
        star2 = (ImageView) findViewById(R.id.ivStar2);
        star3 = (ImageView) findViewById(R.id.ivStar3);
        star4 = (ImageView) findViewById(R.id.ivStar4);
        star5 = (ImageView) findViewById(R.id.ivStar5);

        star1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // rating holds the chosen star count, from 1 to 5. RateHelpDialog later
                // sends it as the rating parameter of the help link.
                Data.rating = 1;
                star1.setImageResource(R.drawable.star_on);

                com.google.android.gms.analytics.Tracker t = Data.getInstance().getTracker();

                // Report the rating as an analytics event
                t.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                        .setCategory("Android")
                        .setAction("Rating 1")
                        .setLabel(Data.connectionManager.getPhone())
                        .build());

                // Low ratings lead to the help page offer rather than the store; stars 2 and 3
                // take the same route.
                showFollowUpDialog();
            }
        });

        star2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Data.rating = 2;
                // Taps only turn stars on, so tapping star 2 after star 4 leaves stars 1 to 4 lit
                // while Data.rating becomes 2. Only the follow-up from the first tap runs.
                star1.setImageResource(R.drawable.star_on);
                star2.setImageResource(R.drawable.star_on);

                com.google.android.gms.analytics.Tracker t = Data.getInstance().getTracker();

                // Report the rating as an analytics event
                t.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                        .setCategory("Android")
                        .setAction("Rating 2")
                        .setLabel(Data.connectionManager.getPhone())
                        .build());

                showFollowUpDialog();

            }
        });

        star3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Data.rating = 3;
                star1.setImageResource(R.drawable.star_on);
                star2.setImageResource(R.drawable.star_on);
                star3.setImageResource(R.drawable.star_on);

                com.google.android.gms.analytics.Tracker t = Data.getInstance().getTracker();

                // Report the rating as an analytics event
                t.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                        .setCategory("Android")
                        .setAction("Rating 3")
                        .setLabel(Data.connectionManager.getPhone())
                        .build());

                showFollowUpDialog();

            }
        });

        star4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Data.rating = 4;
                star1.setImageResource(R.drawable.star_on);
                star2.setImageResource(R.drawable.star_on);
                star3.setImageResource(R.drawable.star_on);
                star4.setImageResource(R.drawable.star_on);

                com.google.android.gms.analytics.Tracker t = Data.getInstance().getTracker();

                // Report the rating as an analytics event
                t.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                        .setCategory("Android")
                        .setAction("Rating 4")
                        .setLabel(Data.connectionManager.getPhone())
                        .build());

                // Ratings of four and five open the store listing instead of the help offer.
                openPlayStore();

            }
        });

        star5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Data.rating = 5;
                star1.setImageResource(R.drawable.star_on);
                star2.setImageResource(R.drawable.star_on);
                star3.setImageResource(R.drawable.star_on);
                star4.setImageResource(R.drawable.star_on);
                star5.setImageResource(R.drawable.star_on);

                com.google.android.gms.analytics.Tracker t = Data.getInstance().getTracker();

                // Report the rating as an analytics event
                t.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                        .setCategory("Android")
                        .setAction("Rating 5")
                        .setLabel(Data.connectionManager.getPhone())
                        .build());

                openPlayStore();

            }
        });

        notNowText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unchecked, not now only closes the dialog and the rate popup setting is left as
                // it was.
                if (reminderCheckBox.isChecked()) {
                    Data.setShowRatePopup(false);
                }

                RateDialog.this.dismiss();
            }
        });
    }

    /**
     * Method that displays a second dialog with a link to the help page
     */
    public void showFollowUpDialog() {
        // Returns at once if either follow-up already began. For example, tapping star 1 then star
        // 5 sends two events, but only the help dialog appears.
        if (followUpStarted) {
            return;
        }
        followUpStarted = true;
        // The 800 ms wait runs off the UI thread, so the click handler returns at once and the lit
        // stars stay shown until the dialog closes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(800);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Any star tap clears the rate popup setting, whatever the reminder box says.
                Data.setShowRatePopup(false);
                RateDialog.this.dismiss();

                try {
                    // This runnable is on a background thread, so the help dialog is created and
                    // shown through the current activity's UI thread. A failure to post is only
                    // printed.
                    Data.currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RateHelpDialog dialog2 = new RateHelpDialog(context, R.layout.dialog_rate_2);
                            // A transparent window background lets only the layout's own drawing
                            // show around its content.
                            dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                            dialog2.show();
                        }
                    });
                } catch (Exception e) {e.printStackTrace();}
            }
        }).start();
    }

    /**
     * Method that opens the play store with the app
     */
    public void openPlayStore() {
        if (followUpStarted) {
            return;
        }
        followUpStarted = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(800);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Data.setShowRatePopup(false);
                RateDialog.this.dismiss();

                // The listing URL is opened by whatever app handles ACTION_VIEW for it, using the
                // host context kept from the constructor.
                String url = "https://play.google.com/store/apps/details?id=YOUR_PACKAGE_NAME";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                context.startActivity(i);
            }
        }).start();
    }
}
