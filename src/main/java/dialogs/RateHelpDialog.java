/*
 * Offers a help page link or a not-now button. The link closes the dialog and opens WebActivity on
 * a URL that carries the user's phone and the value in Data.rating.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quatelin.R;

import data.Data;

import utils.views.WebActivity;

/**
 * Dialog that offers the help page after a low rating
 */
public class RateHelpDialog extends Dialog {
    private final String tag = "DialogRate2";
    private int layoutId;
    private Context context;

    //views declaration
    public TextView linkText;
    public TextView notNowText;

    /**
     * The rate help dialog constructor
     * @param context the host context
     * @param layout the layout resource to show
     */
    public RateHelpDialog(Context context, int layout) {
        super(context, R.style.Theme_Dialog);
        this.layoutId = layout;
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(layoutId);

        linkText = (TextView) findViewById(R.id.tvLink);
        notNowText = (TextView) findViewById(R.id.tvNotNow);

        // Not now only closes the dialog; nothing in Data is changed.
        notNowText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RateHelpDialog.this.dismiss();
            }
        });

        linkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    RateHelpDialog.this.dismiss();
                    Intent myIntent = new Intent(context, WebActivity.class);
                    // With a rating of 2 the URL ends in &rating=2, after the user value taken
                    // from the connection manager's phone. The dialog is dismissed before the
                    // activity starts, and any exception in this block is only printed.
                    myIntent.putExtra("url", "http://help.example/help?user=" + Data.connectionManager.getPhone() + "&rating=" + Data.rating);
                    context.startActivity(myIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
