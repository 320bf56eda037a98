package utils;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Fades the pages of the image preview pager in and out as they slide.
 */
public class PageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        if (position <= -1 || position >= 1) {
            page.setAlpha(0f);
        } else {
            page.setAlpha(1f - Math.abs(position));
        }
    }
}
