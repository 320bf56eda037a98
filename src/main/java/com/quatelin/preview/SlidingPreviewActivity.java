/*
 * Wraps each layout passed to setContentView in a DraggerView holding the content layer and a
 * shadow layer, so the screen can be dragged away, and back presses close it through the same
 * view. The static dragger points at the latest created view so setSlideEnabled can reach it;
 * onDestroy clears it only when it still holds this instance's view.
 */
package com.quatelin.preview;

import com.github.ppamorim.dragger.DraggerActivity;
import com.github.ppamorim.dragger.DraggerView;
import com.quatelin.R;

public class SlidingPreviewActivity extends DraggerActivity
{
	public static DraggerView dragger;

	private DraggerView draggerView;

	@Override
	public void setContentView(int layoutResID)
	{
		// initDragger must run first because setupLayers uses draggerView; setDragLimit works only
		// after this call.
		initDragger();
		setupLayers(layoutResID);

		super.setContentView(draggerView);
	}

	private void setupLayers(int layoutResId)
	{
		draggerView.addViewOnDrag(inflateLayout(layoutResId));

		// -1 selects the default shadow layout.
		if (shadowResID == -1)
			shadowResID = R.layout.layout_shadow;

		draggerView.addViewOnShadow(inflateLayout(shadowResID));
	}

	public static void setSlideEnabled(boolean enabled)
	{
		if (dragger != null)
			dragger.setSlideEnabled(enabled);
	}

	private void initDragger()
	{
		draggerView = new DraggerView(this);
		draggerView.initView();
		dragger = draggerView;
	}

	public void setDragLimit(float draggerLimit)
	{
		draggerView.setDraggerLimit(draggerLimit);
	}

	@Override
	public void onBackPressed()
	{
		draggerView.closeActivity();
	}

	@Override
	protected void onDestroy()
	{
		if (dragger == draggerView)
			dragger = null;
		super.onDestroy();
	}
}
