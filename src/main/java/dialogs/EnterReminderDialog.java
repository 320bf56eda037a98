/*
 * Dialog that asks a question and takes a typed answer. It exposes title, question, answer-field
 * and not-now views as static fields, bound from the given layout on first show.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.quatelin.R;

public class EnterReminderDialog extends Dialog {
	
	private final String tag = "DialogEnterReminder";
	
	private int layoutResId;
	private Context context;
	
	public static TextView notNowText;
	public static TextView titleText;
	public static TextView questionText;
	/**
	 * Read the entered text from here after showing; a newer instance's onCreate replaces this
	 * reference.
	 */
	public static EditText answerField;
	
    public EnterReminderDialog(Context context, int layoutResID) {
        super(context, R.style.Theme_Dialog);
        
        // store the layout id and a reference to the context
        layoutResId = layoutResID;
        this.context = context;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // set the layout
        setContentView(layoutResId);
        
        titleText = (TextView) findViewById(R.id.tvTitle);
        notNowText = (TextView) findViewById(R.id.tvNotNow);
        questionText = (TextView) findViewById(R.id.tvQuestion);
        answerField = (EditText) findViewById(R.id.etAnswer);
    }
}
