/*
 * Media picker dialog with cancel, photo, gallery and two video options; a touch on its root
 * closes it. Its views come from the layout id given at construction and are exposed as statics
 * for the caller to wire.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatelin.R;

public class ChooseMediaDialog extends Dialog {
	
	private final String tag = "DialogChooseInput";
	
	private int layoutResId;
	private Context context;
	
	/**
	 * Null until onCreate runs on first show; every instance writes the same static fields, so
	 * only the latest dialog's views can be reached.
	 */
	public static TextView cancelText;
	public static TextView takePhotoText;
	public static TextView chooseGalleryText;
	public static TextView chooseVideoText;
	public static TextView captureVideoText;
	public static RelativeLayout rootLayout;
	
    public ChooseMediaDialog(Context context, int layoutResID) {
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
        
        rootLayout = (RelativeLayout) findViewById(R.id.rlDialog);
        cancelText = (TextView) findViewById(R.id.tvCancel);
        takePhotoText = (TextView) findViewById(R.id.tvTakePhoto);
        chooseGalleryText = (TextView) findViewById(R.id.tvChooseGallery);
        chooseVideoText = (TextView) findViewById(R.id.tvChooseVideo);
        captureVideoText = (TextView) findViewById(R.id.tvCaptureVideo);
        
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				ChooseMediaDialog.this.dismiss();
				// False lets the touch pass on after the dialog is dismissed.
				return false;
			}
		});
    }
}
