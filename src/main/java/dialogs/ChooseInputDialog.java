/*
 * Dialog with cancel, take-photo and choose-from-gallery options, inflated from the layout id
 * given to the constructor.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.quatelin.R;

public class ChooseInputDialog extends Dialog {
	
	private final String tag = "DialogChooseInput";
	
	private int layoutResId;
	private Context context;
	
	/**
	 * Set in onCreate, which runs on first show, so callers must wire listeners after that; each
	 * new dialog overwrites these statics.
	 */
	public static TextView cancelText;
	public static TextView takePhotoText;
	public static TextView chooseGalleryText;
	
    public ChooseInputDialog(Context context, int layoutResID) {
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
        
        cancelText = (TextView) findViewById(R.id.tvCancel);
        takePhotoText = (TextView) findViewById(R.id.tvTakePhoto);
        chooseGalleryText = (TextView) findViewById(R.id.tvChooseGallery);
    }
}
