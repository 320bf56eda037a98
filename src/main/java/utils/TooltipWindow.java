/*
 * Shows a short text tooltip in a PopupWindow next to an anchor view, styled by an integer colour
 * code, and fades it out after three seconds. The popup and both animations are static, so only
 * one tooltip exists at a time, and constructing a new instance dismisses any tooltip still
 * showing. showTooltip sizes, colours and places the popup, registers this instance on the
 * zoom-out animation and posts a delayed message. The handler then starts the zoom-out animation,
 * and onAnimationEnd dismisses the popup once it finishes.
 */
package utils;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quatelin.R;

public class TooltipWindow implements Animation.AnimationListener {

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Shared by all instances and read by isTooltipShowing without an instance.
	 */
	public static PopupWindow tooltipPopup;
	private View tooltipView;
	/**
	 * Reloaded by every constructor, so the latest instance's animations replace earlier ones.
	 */
	public static Animation zoomOutAnimation, zoomInAnimation;
	private TextView textView;
	private ImageView navUpArrow;

	public TooltipWindow(Context context){
		this.context = context;

		// Closes any tooltip that is still visible before the shared popup is replaced.
		if (tooltipPopup != null && tooltipPopup.isShowing())
			tooltipPopup.dismiss();
		tooltipPopup = new PopupWindow(context);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		tooltipView = inflater.inflate(R.layout.tooltip_layout, null);

		textView = (TextView) tooltipView.findViewById(R.id.tooltip_text);
		navUpArrow = (ImageView) tooltipView.findViewById(R.id.tooltip_nav_up);

		zoomOutAnimation = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.tooltip_zoomout);
		zoomInAnimation = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.tooltip_zoomin);
	}

	/**
	 * Returns false when no tooltip has been created yet as well as when it is hidden.
	 */
	public static boolean isTooltipShowing() {
		if(tooltipPopup != null) {
			if(tooltipPopup.isShowing()){
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * A null anchor only logs a warning. Other failures during setup or display are caught and
	 * logged, so callers never see an exception.
	 */
	public void showTooltip(View anchor, String msg, int style, boolean isNavBarShowing) {
		try {
			if (anchor == null) {
				Logger.logWarning("TooltipWindow", "showToolTip() anchor is null!");
			}else{
				// Size the popup to wrap its content
				tooltipPopup.setHeight(LayoutParams.WRAP_CONTENT);
				tooltipPopup.setWidth(LayoutParams.WRAP_CONTENT);

				// The popup takes neither touches nor focus
				tooltipPopup.setOutsideTouchable(true);
				tooltipPopup.setTouchable(false);
				tooltipPopup.setFocusable(false);

				// Displaying window with the correct animation (zoomin)
				tooltipPopup.setBackgroundDrawable(new BitmapDrawable());
				tooltipView.setAnimation(AnimationUtils.loadAnimation(context, R.anim.tooltip_zoomin));
				// Makes this instance the listener, so the end of the zoom-out animation reaches
				// onAnimationEnd here.
				zoomOutAnimation.setAnimationListener(this);
				tooltipPopup.setContentView(tooltipView);

				// Creating the backgound and nav_up for the popup window
				switch (style) {
				// Codes 2, 5 and 6 share the red drawables. Any code outside 0–6 and 9 leaves the
				// views with whatever backgrounds they already had.
				case 0: //grey
					textView.setBackgroundResource(R.drawable.tooltip_bg_grey);
					navUpArrow.setBackgroundResource(R.drawable.nav_up_grey);
					break;
				case 1: //blue
					textView.setBackgroundResource(R.drawable.tooltip_bg_blue);
					navUpArrow.setBackgroundResource(R.drawable.nav_up_blue);
					break;
				case 2: //red
					textView.setBackgroundResource(R.drawable.tooltip_bg_red);
					navUpArrow.setBackgroundResource(R.drawable.nav_up_red);
					break;
				case 3: //dark grey
					textView.setBackgroundResource(R.drawable.tooltip_bg_dark_grey);
					navUpArrow.setBackgroundResource(R.drawable.nav_up_dark_grey);
					break;
				case 4: //green
					textView.setBackgroundResource(R.drawable.tooltip_bg_green);
					navUpArrow.setBackgroundResource(R.drawable.nav_up_green);
					break;
				case 5: //red
					textView.setBackgroundResource(R.drawable.tooltip_bg_red);
					navUpArrow.setBackgroundResource(R.drawable.nav_up_red);
					break;
				case 6: //red
					textView.setBackgroundResource(R.drawable.tooltip_bg_red);
					navUpArrow.setBackgroundResource(R.drawable.nav_up_red);
					break;
				case 9: //yellow
					textView.setBackgroundResource(R.drawable.tooltip_bg_yellow);
					navUpArrow.setBackgroundResource(R.drawable.nav_up_yellow);
					break;
				}
				textView.setText(msg);

				int[] location = new int[2];
				// Getting the anchor location in the screen
				anchor.getLocationOnScreen(location);
				// Right and bottom edges of the anchor
				int width = location[0] + anchor.getWidth();
				// These hold the right and bottom edges in screen coordinates, not sizes.
				int height = location[1] + anchor.getHeight();
				
				if(isNavBarShowing == true){
					// Because y below is the midpoint of top and bottom, lowering bottom by 200
					// moves the tooltip up by 100 pixels.
					height = height - 200;
				}
				Logger.logInfo("TooltipWindow", "width: " + width + " height: " + height);
				
				Rect locationOfViewInWindow = new Rect(location[0], location[1], width, height);

				// Centre the popup horizontally on the anchor and place its
				// top at the anchor's vertical centre
				tooltipView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				int tooltipHeight = tooltipView.getMeasuredHeight();
				int tooltipWidth = tooltipView.getMeasuredWidth();

				// For example, with an anchor at (100, 400) sized 80×40 and a tooltip 120 wide,
				// the rectangle spans 100–180 and 400–440. That gives x = 140 − 60 = 80 and y =
				// 440 − 20 = 420.
				int x = (int) (locationOfViewInWindow.centerX() - tooltipWidth / 2);
				int y = (int) locationOfViewInWindow.bottom - locationOfViewInWindow.height() / 2;

				// After showing, message 100 is posted with a 3000 ms delay to begin the fade-out.
				tooltipPopup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);

				// Hide after 3 sec
				handler.sendEmptyMessageDelayed(100, 3000);
			}
		} catch (Exception ex) {
			Logger.logWarning("TooltipWindow", "showToolTip() Exception: " + ex);
		}
	}
	
	
	// Dismiss the popup once the zoom-out animation ends
	@Override
	public void onAnimationEnd(Animation animation) {
		// Only the shared zoom-out animation dismisses the popup. Other animation ends do nothing.
		if (animation == zoomOutAnimation)
			tooltipPopup.dismiss();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {}

	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that built
	 * the instance. It reacts only to message 100.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				// Nothing happens if the shared popup is already gone or hidden.
				if (tooltipPopup != null && tooltipPopup.isShowing())
					tooltipView.startAnimation(zoomOutAnimation);
				break;
			}
		}
	};
}
