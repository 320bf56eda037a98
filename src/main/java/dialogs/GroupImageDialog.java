/*
 * Shows a group's picture from Data.chat, using a local file at imagePath when one exists and
 * otherwise loading a preview from the server with Picasso. The static profileImage is bound in
 * onCreate, rebound in onStart and cleared in onStop, and any touch closes the dialog.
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

import data.AppConfig;
import data.Data;

import java.io.File;

public class GroupImageDialog extends Dialog {
	
	private final String tag = "DialogContactImage";
	
	private int layoutResId;
	private Context context;
	
	public static ImageView profileImage;
	
    public GroupImageDialog(Context context, int layoutResID) {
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
        
        // No local file is used when imagePath is null.
        File imgFile = Data.chat.imagePath != null ? new  File(Data.chat.imagePath) : null;
        if(imgFile != null && imgFile.exists()){
            Picasso.with(Data.currentActivity).load(Uri.fromFile(imgFile)).into(profileImage);
        }else{
        	// Preview URL built from the connection's phone and password plus the session chat jid,
        	// with preview=true.
        	String GET_PROFILE_PICTURE = AppConfig.apiBaseUrl + "FileDownload?user="
                    + Uri.encode(Data.connectionManager.getPhone()) + "&token="
                    + Uri.encode(Data.connectionManager.getPassword()) + "&action=groupImage" + "&fileId="
                    + Uri.encode(Data.chat.jid) + "&preview=true" + "&from=";
        	
        	// Picasso fetches asynchronously; Uri.encode escapes each query value, so characters
        	// such as '&' or '+' in them do not break the query string.
        	Picasso.with(Data.currentActivity).load(GET_PROFILE_PICTURE).into(profileImage);
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Rebinding here restores the reference that onStop cleared, for when the dialog is shown
        // again.
        profileImage = (ImageView) findViewById(R.id.ivProfile);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Clearing the static drops the view reference once the dialog is no longer visible.
        profileImage = null;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Consumes any touch and closes the dialog.
        dismiss();
        return true;
    }
}
