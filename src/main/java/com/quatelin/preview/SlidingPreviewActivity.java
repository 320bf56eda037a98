package com.quatelin.preview;

import com.github.ppamorim.dragger.a_2;
import com.github.ppamorim.dragger.g_2;
import com.quatelin.R;

public class SlidingPreviewActivity extends a_2
{
	public static g_2 dragger;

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
		dragger.b(c(layoutResId));

		if (n_3 == -1)
			n_3 = R.layout.layout_shadow;

		dragger.a(c(n_3));
	}

	public static void setSlideEnabled(boolean enabled)
	{
		dragger.setSlideEnabled(enabled);
	}

	private void initDragger()
	{
		dragger = new g_2(this);
		dragger.a();
	}

	public void setDragLimit(float draggerLimit)
	{
		dragger.setDraggerLimit(draggerLimit);
	}

	@Override
	public void onBackPressed()
	{
		// The platform onBackPressed is never called here.
		dragger.b();
	}
}
