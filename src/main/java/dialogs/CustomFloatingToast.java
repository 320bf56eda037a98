/*
 * Builds Android Toasts from a custom inflated layout, with or without an icon, centred vertically
 * and shown for LENGTH_LONG. Unlike the dialog-based toasts, the system times these out, and a
 * touch on the view cancels them early.
 */
package dialogs;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quatelin.R;

import utils.Logger;

public class CustomFloatingToast {
	
	public static String tag = "CustomFloatingToast";
	
	/**
	 * Shows custom floating toast with icon and text.
	 * 0 - good
	 * 1 - error
	 * 2 - technical
	 * 3 - mute
	 * 4 - muted
	 * 
	 * @param activity
	 * @param icon
	 * @param message
	 */
	public static void showFloatingToast(Activity activity, int icon, String message){
		Logger.logInfo(tag, "CustomFloatingToast()");
		
		LayoutInflater inflater = activity.getLayoutInflater();
		// The activity's toast_layout_root view is passed as the inflation parent for the toast
		// layout.
		View layout = inflater.inflate(R.layout.custom_toast,
		                               (ViewGroup) activity.findViewById(R.id.toast_layout_root));
		
		ImageView iconImage = (ImageView) layout.findViewById(R.id.ivToastIcon);
		
		// Values outside 0 to 4 keep the layout's default image.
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
		
		TextView messageText = (TextView) layout.findViewById(R.id.tvToastText);
		messageText.setText(message);

		final Toast toast = new Toast(activity);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
		
		// The listener is attached after show(); returning false leaves the touch unconsumed.
		layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(toast != null){
					toast.cancel();
				}
				return false;
			}
		});
	}
	
	/**
	 * Same flow as showFloatingToast, but it inflates custom_toast_no_icon and sets only the text.
	 */
	public static void showFloatingToastNoIcon(Activity activity, String message){
		Logger.logInfo(tag, "CustomFloatingToast()");
		
		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast_no_icon,
		                               (ViewGroup) activity.findViewById(R.id.toast_layout_root));
		
		TextView messageText = (TextView) layout.findViewById(R.id.tvToastText);
		messageText.setText(message);

		final Toast toast = new Toast(activity);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
		
		layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(toast != null){
					toast.cancel();
				}
				return false;
			}
		});
	}
}
