package com.quatelin.preview;

import com.github.ppamorim.dragger.DraggerActivity;
import com.github.ppamorim.dragger.DraggerView;
import com.quatelin.R;

public class SlidingPreviewActivity extends DraggerActivity
{
	public static DraggerView dragger;

	@Override
	public void setContentView(int layoutResID)
	{
		// initDragger must run first because setupLayers uses dragger; setDragLimit works only
		// after this call.
		initDragger();
		setupLayers(layoutResID);

		super.setContentView(dragger);
	}

	private void setupLayers(int layoutResId)
	{
		dragger.addViewOnDrag(inflateLayout(layoutResId));

		if (shadowResID == -1)
			shadowResID = R.layout.layout_shadow;

		dragger.addViewOnShadow(inflateLayout(shadowResID));
	}

	public static void setSlideEnabled(boolean enabled)
	{
		dragger.setSlideEnabled(enabled);
	}

	private void initDragger()
	{
		dragger = new DraggerView(this);
		dragger.initView();
	}

	public void setDragLimit(float draggerLimit)
	{
		dragger.setDraggerLimit(draggerLimit);
	}

	@Override
	public void onBackPressed()
	{
		// The platform onBackPressed is never called here.
		dragger.closeActivity();
	}
}
