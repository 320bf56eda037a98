/*
 * Shows a contact's picture full size, loaded with Picasso from a local file or from the imagePath
 * held in the shared Data.voipHelper, and closes on any touch.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.quatelin.R;

import data.Data;

import java.io.File;

public class ContactImageDialog extends Dialog {
	
	private final String tag = "DialogContactImage";
	
	private int layoutResId;
	private Context context;
	
	/**
	 * Static, and reassigned by each onCreate.
	 */
	public static ImageView profileImage;
	
    public ContactImageDialog(Context context, int layoutResID) {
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
        
        profileImage = (ImageView) findViewById(R.id.ivProfile);
        
        // Local file comes first, e.g. contactId 42 gives ".../.QuatelinData/42.jpeg"; then
        // imagePath, unless it contains "cgen".
        File imgFile = new  File("/storage/emulated/0/.QuatelinData/" + Data.voipHelper.contactId + ".jpeg");
        if(imgFile.exists()){
            // Picasso loads asynchronously into the view and uses Data.currentActivity as its
            // context, not this dialog.
            Picasso.with(Data.currentActivity).load(Uri.fromFile(imgFile)).into(profileImage);
        }else if(Data.voipHelper.imagePath != null && !Data.voipHelper.imagePath.contains("cgen")){
        	Picasso.with(Data.currentActivity).load(Uri.parse(Data.voipHelper.imagePath)).into(profileImage);
        } else {
        	// When neither source is usable the dialog closes at once from inside onCreate, so no
        	// picture is shown.
        	dismiss();
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Returning true consumes the touch, so any touch on the dialog closes it.
        dismiss();
        return true;
    }
}
