/*
 * Invitation dialog that exposes its title, message and yes views as static fields, bound from the
 * layout id given to the constructor when the dialog is first shown.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.quatelin.R;

public class InviteDialog extends Dialog {
	
	private final String tag = "DialogInvite";
	
	private int layoutResId;
	private Context context;
	
	/**
	 * Shared across instances and overwritten by each onCreate, so callers set text and listeners
	 * after show().
	 */
	public static TextView yesText;
	public static TextView messageText;
	public static TextView titleText;
	
    public InviteDialog(Context context, int layoutResID) {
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
        yesText = (TextView) findViewById(R.id.tvDialogYesText);
    }
}
