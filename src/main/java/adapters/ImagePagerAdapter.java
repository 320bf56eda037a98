/*
 * Shows the images of a list of chat messages as pages, one zoomable TouchImageView per page,
 * loaded from each message's fileUri. Its touch and click listeners call static methods of
 * ImagePreviewActivity to turn sliding on or off by zoom and to toggle the bars. setPrimaryItem
 * keeps the current page in the static primaryView.
 */
package adapters;

import android.content.Context;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.quatelin.R;
import com.quatelin.preview.ImagePreviewActivity;

import data.ChatMessage;

import java.io.File;
import java.util.List;

import utils.Logger;
import utils.views.TouchImageView;

public class ImagePagerAdapter extends PagerAdapter {

	Context context;
	List<ChatMessage> images;

	// Layout Inflater
	LayoutInflater inflater;
	private final String logTag = "CustomPagerAdapter";

	// Constructor
	public ImagePagerAdapter(Context context, List<ChatMessage> images) {
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.images = images;
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the image view itself as the page key, so the key and the view
		// are the same object.
		return view == ((TouchImageView) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View itemView = inflater.inflate(R.layout.pager_item, container, false);

		final TouchImageView imageView = (TouchImageView) itemView.findViewById(R.id.ivPreview);

		try {
			Logger.logInfo(logTag, "image uri: " + images.get(position).fileUri);
			imageView.setImageURI(Uri.fromFile(new File(images.get(position).fileUri.replace("file://", ""))));

		} catch (Exception e) {
			e.printStackTrace();
		}

		imageView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Sliding the screen away is turned off while the image is zoomed, so panning does not
				// close the preview; this is checked again on every touch.
				if (imageView.isZoomed()) {
					ImagePreviewActivity.setSlideEnabled(false);
				} else {
					ImagePreviewActivity.setSlideEnabled(true);
				}

				// Returning false leaves the event to the view's own zoom, pan and click handling.
				return false;
			}
		});

		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImagePreviewActivity.toggleBars();
			}
		});

		try {
			container.addView(imageView);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The key from instantiateItem is the view that was added, so it is removed directly.
		container.removeView((TouchImageView) object);
	}

	public static View primaryView;

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		primaryView = (View) object;
	}

}
