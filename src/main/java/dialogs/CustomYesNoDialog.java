/*
 * Two-choice dialog that exposes its title, message and two answer views as static fields, bound
 * from the given layout when the dialog is first shown. The caller sets their text and click
 * handlers after that.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.quatelin.R;

public class CustomYesNoDialog extends Dialog {
	
	private final String tag = "DialogCustomYesNo";
	
	private int layoutResId;
	private Context context;
	
	/**
	 * Static, so a later instance's onCreate replaces these references.
	 */
	public static TextView messageText;
	public static TextView noText;
	public static TextView notNowText;
	public static TextView titleText;
	
    public CustomYesNoDialog(Context context, int layoutResID) {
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
        messageText = (TextView) findViewById(R.id.tvDialogText);
        noText = (TextView) findViewById(R.id.tvDialogNoText);
        notNowText = (TextView) findViewById(R.id.tvNotNow);
    }
}
