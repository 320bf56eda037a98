/*
 * Dialog-based toasts shown over an activity with a transparent theme. Each call builds a new
 * Dialog, sets the message, shows it and schedules its dismissal with a Handler. The three methods
 * differ only in layout and delay: showToast waits 2000 ms, showToastDuration waits the caller's
 * time, and showToastNoIcon uses the icon-free layout with the caller's time. A touch on the root
 * closes any of them early.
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

public class CustomToast {
	
	public static String tag = "CustomToast";

	/**
	 * Icon codes are 0 good, 1 error, 2 technical, 3 mute and 4 muted; other values keep the
	 * layout's default image. An exception while building or showing is printed and swallowed.
	 */
	public static void showToast(Activity activity, int icon, String message){
		Logger.logInfo(tag, "CustomToast()");
		
		try {
			final Dialog dialog = new Dialog(activity, R.style.Theme_Dialog_Transparent);
			dialog.setContentView(R.layout.custom_toast);
			
			RelativeLayout rootLayout = (RelativeLayout) dialog.findViewById(R.id.toast_layout_root);
			ImageView iconImage = (ImageView) dialog.findViewById(R.id.ivToastIcon);
			
			rootLayout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					try {
						// The dialog may already be closed by the time the touch or the timer
						// fires, so isShowing stops a second dismissal.
						if(dialog != null && dialog.isShowing()){
							dialog.dismiss();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// False leaves the touch unconsumed.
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
			
			// Handler() uses the calling thread's looper, so call this from the UI thread; the
			// delay is in milliseconds.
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
			}, 2000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Like showToast, except that time sets the delay before auto-dismissal; for example, 5000
	 * keeps the toast up for five seconds unless it is touched.
	 */
	public static void showToastDuration(Activity activity, int icon, String message, long time){
		Logger.logInfo(tag, "CustomToast()");
		
		try {
			final Dialog dialog = new Dialog(activity, R.style.Theme_Dialog_Transparent);
			dialog.setContentView(R.layout.custom_toast);
			
			RelativeLayout rootLayout = (RelativeLayout) dialog.findViewById(R.id.toast_layout_root);
			ImageView iconImage = (ImageView) dialog.findViewById(R.id.ivToastIcon);
			
			rootLayout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					try {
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
			}, time);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the layout without an icon view and sets only the message; time is the auto-dismiss
	 * delay in milliseconds.
	 */
	public static void showToastNoIcon(Activity activity, int icon, String message, long time){
		Logger.logInfo(tag, "CustomToast()");
		
		try {
			final Dialog dialog = new Dialog(activity, R.style.Theme_Dialog_Transparent);
			dialog.setContentView(R.layout.custom_toast_no_icon);
			
			RelativeLayout rootLayout = (RelativeLayout) dialog.findViewById(R.id.toast_layout_root);
			
			rootLayout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					try {
						if(dialog != null && dialog.isShowing()){
							dialog.dismiss();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					return false;
				}
			});
			
			TextView messageText = (TextView) dialog.findViewById(R.id.tvToastText);
			messageText.setText(message);
			
			dialog.show();
			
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
			}, time);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
