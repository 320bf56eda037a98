/*
 * Two-choice dialog with an extra icon view; its five views are bound in onCreate from the given
 * layout and exposed as statics for the caller.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatelin.R;

public class CustomYesNoIconDialog extends Dialog {
	
	private final String tag = "DialogCustomYesNoIcon";
	
	private int layoutResId;
	private Context context;
	
	public static TextView messageText;
	public static TextView noText;
	public static TextView notNowText;
	public static TextView titleText;
	/**
	 * Null until first show; every instance writes these same fields, so the caller must use them
	 * right after showing its own dialog.
	 */
	public static ImageView iconImage;
	
    public CustomYesNoIconDialog(Context context, int layoutResID) {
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
        
        iconImage = (ImageView) findViewById(R.id.ivIcon);
        titleText = (TextView) findViewById(R.id.tvTitle);
        messageText = (TextView) findViewById(R.id.tvDialogText);
        noText = (TextView) findViewById(R.id.tvDialogNoText);
        notNowText = (TextView) findViewById(R.id.tvNotNow);
    }
}
