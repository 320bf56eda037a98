package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.quatelin.R;

/**
 * Dialog for entering a password reminder question and answer
 */
public class SetPasswordReminderDialog extends Dialog {
    private final String tag = "DialogSetPasswordReminder";
    private int layoutId;
    private Context context;

    /**
     * These fields are static and reassigned on every onCreate and onStart, so they hold the last
     * shown instance's views. They are null until first show and after that instance is dismissed.
     */
    public static TextView titleText;
    public static TextView notNowText;
    public static EditText questionEdit;
    public static EditText answerEdit;

    /**
     * The password reminder dialog constructor
     * @param context the host context
     * @param layout the layout resource to show
     */
    public SetPasswordReminderDialog(Context context, int layout) {
        super(context, R.style.Theme_Dialog);
        this.layoutId = layout;
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(layoutId);

        // No listeners are attached here, so the not-now text and both edits get behaviour only
        // from code that holds these fields.
        titleText = (TextView) findViewById(R.id.tvTitle);
        notNowText = (TextView) findViewById(R.id.tvNotNow);
        questionEdit = (EditText) findViewById(R.id.etQuestion);
        answerEdit = (EditText) findViewById(R.id.etAnswer);
    }

    @Override
    protected void onStart() {
        super.onStart();
        titleText = (TextView) findViewById(R.id.tvTitle);
        notNowText = (TextView) findViewById(R.id.tvNotNow);
        questionEdit = (EditText) findViewById(R.id.etQuestion);
        answerEdit = (EditText) findViewById(R.id.etAnswer);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (titleText == findViewById(R.id.tvTitle)) {
            titleText = null;
            notNowText = null;
            questionEdit = null;
            answerEdit = null;
        }
    }
}
