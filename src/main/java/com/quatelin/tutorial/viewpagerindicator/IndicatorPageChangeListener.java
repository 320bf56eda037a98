/*
 * Page-change listener type that adds no members to ViewPager.OnPageChangeListener.
 */
package com.quatelin.tutorial.viewpagerindicator;

import android.support.v4.view.ViewPager;

public interface IndicatorPageChangeListener extends ViewPager.OnPageChangeListener
{
	
}
