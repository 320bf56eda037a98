/*
 * Shows a four-box pin entry dialog and publishes its views through static fields, for other code
 * to read and fill. onCreate sets the layout, binds the views and wires focus handling. The first
 * box raises the keyboard when it gains focus, and text watchers move focus forward as a box gets
 * a character and back as a box is emptied. onStart rebinds the static fields on every show, and
 * onStop clears them only if they still point at this instance's views.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.quatelin.R;

/**
 * Dialog for entering a four digit pin
 */
public class SetPasswordDialog extends Dialog {
    private final String tag = "DialogSetPassword";
    private int layoutId;
    private Context context;

    /**
     * These fields are static and reassigned on every onCreate and onStart, so callers read the
     * newest instance's views. They are null until the dialog is shown and again once it stops.
     */
    public static TextView titleText;
    public static TextView dialogText;
    public static TextView dialogNoText;
    public static TextView notNowText;
    public static EditText digit1;
    public static EditText digit2;
    public static EditText digit3;
    public static EditText digit4;

    /**
     * The set password dialog constructor
     * @param context the host context
     * @param layout the layout resource to show
     */
    public SetPasswordDialog(Context context, int layout) {
        super(context, R.style.Theme_Dialog);
        this.layoutId = layout;
        this.context = context;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onCreate runs once per instance but onStart runs on every show, so rebinding here lets a
        // reshown dialog take back the static fields from any other instance that bound them in
        // between.
        titleText = (TextView) findViewById(R.id.tvTitle);
        dialogText = (TextView) findViewById(R.id.tvDialogText);
        dialogNoText = (TextView) findViewById(R.id.tvDialogNoText);
        notNowText = (TextView) findViewById(R.id.tvNotNow);
        digit1 = (EditText) findViewById(R.id.etDig1);
        digit2 = (EditText) findViewById(R.id.etDig2);
        digit3 = (EditText) findViewById(R.id.etDig3);
        digit4 = (EditText) findViewById(R.id.etDig4);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The identity check on digit1 keeps an older dialog from wiping a newer one's views. If A
        // is shown, then B is shown, then A stops, B's fields stay in place.
        if (digit1 != null && digit1 == findViewById(R.id.etDig1)) {
            titleText = null;
            dialogText = null;
            dialogNoText = null;
            notNowText = null;
            digit1 = null;
            digit2 = null;
            digit3 = null;
            digit4 = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(layoutId);

        utils.Logger.logInfo(tag,tag);

        titleText = (TextView) findViewById(R.id.tvTitle);
        dialogText = (TextView) findViewById(R.id.tvDialogText);
        dialogNoText = (TextView) findViewById(R.id.tvDialogNoText);
        notNowText = (TextView) findViewById(R.id.tvNotNow);

        digit1 = (EditText) findViewById(R.id.etDig1);
        digit2 = (EditText) findViewById(R.id.etDig2);
        digit3 = (EditText) findViewById(R.id.etDig3);
        digit4 = (EditText) findViewById(R.id.etDig4);

        /**
         * Show the keyboard when the first pin edit gets focus, and focus it on start
         */
        digit1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    // The window is checked for null before use, and any error from setting the
                    // always-visible soft input mode is only printed.
                    if (SetPasswordDialog.this.getWindow() != null) {
                        try {
                            SetPasswordDialog.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        // The focus listener is registered before this call, so if the request moves focus here
        // the listener sees it and raises the keyboard at start.
        digit1.requestFocus();

        /**
         * Move the focus between the pin edits as digits are typed or deleted
         */
        digit1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty content moves focus to the second box. Emptying the first box
                // moves nothing, since no box comes before it.
                if (s.length() > 0) {
                    digit2.requestFocus();
                }
            }
        });

        digit2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The middle boxes go both ways: emptied, focus moves back one box; filled, it
                // moves forward one. Typing 4 into the second box moves to the third, and deleting
                // it returns to the first.
                if (s.length() == 0) {
                    digit1.requestFocus();

                } else {
                    digit3.requestFocus();
                }
            }
        });

        // These watchers also fire when code sets a box's text. Clearing the boxes from the fourth
        // down to the second therefore steps focus back to the first box.
        digit3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    digit2.requestFocus();

                } else {
                    digit4.requestFocus();
                }
            }
        });

        digit4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The last box only moves focus back when it is emptied. A character here leaves
                // focus on it, since no box follows.
                if (s.length() == 0) {
                    digit3.requestFocus();
                }
            }
        });
    }
}
