/*
 * Single-button message dialog whose message and OK views become statics once onCreate runs on
 * first show, so the caller can fill them in and wire them.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.quatelin.R;

public class CustomOkDialog extends Dialog {
	
	private final String tag = "DialogCustomOk";
	
	private int layoutResId;
	private Context context;
	
	/**
	 * Shared by all instances, and overwritten by each onCreate.
	 */
	public static TextView okText;
	public static TextView messageText;
	
    public CustomOkDialog(Context context, int layoutResID) {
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
        
        messageText = (TextView) findViewById(R.id.tvDialogText);
        okText = (TextView) findViewById(R.id.tvDialogOk);
    }
}
