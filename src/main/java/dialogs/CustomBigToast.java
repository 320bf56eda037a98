/*
 * Shows a toast-like transparent dialog with an icon and a message over the given activity, and
 * closes it on a touch or after 4000 ms, whichever comes first.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatelin.R;

import utils.Logger;

public class CustomBigToast {
	
	public static String tag = "CustomBigToast";

	/**
	 * Icon codes 0 to 4 each pick a drawable; any other value keeps the layout's default image. An
	 * exception while building or showing is printed and swallowed, so a failure shows nothing.
	 */
	public static void showBigToast(Activity activity, int icon, String message){
		Logger.logInfo(tag, "CustomBigToast()");
		
		try {
			final Dialog dialog = new Dialog(activity, R.style.Theme_Dialog_Transparent);
			dialog.setContentView(R.layout.custom_big_toast);
			
			RelativeLayout rootLayout = (RelativeLayout) dialog.findViewById(R.id.toast_layout_root);
			ImageView iconImage = (ImageView) dialog.findViewById(R.id.ivToastIcon);
			
			rootLayout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					try {
						// Both the touch and the timer try to close the dialog, so isShowing stops
						// the second one from dismissing it again.
						if(dialog != null && dialog.isShowing()){
							dialog.dismiss();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					return false;
				}
			});
			
			if(icon == 0)
				iconImage.setImageResource(R.drawable.icon_good);
			else if(icon == 1)
				iconImage.setImageResource(R.drawable.icon_err);
			else if(icon == 2)
				iconImage.setImageResource(R.drawable.icon_technical);
			else if(icon == 3)
				iconImage.setImageResource(R.drawable.icon_mute);
			else if(icon == 4)
				iconImage.setImageResource(R.drawable.icon_muted);
			
			TextView messageText = (TextView) dialog.findViewById(R.id.tvToastText);
			messageText.setText(message);
			
			dialog.show();
			
			// new Handler() binds to the calling thread's looper, so this must run on a thread
			// that has one, normally the UI thread.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					try {
						if(dialog != null && dialog.isShowing()){
							dialog.dismiss();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 4000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
