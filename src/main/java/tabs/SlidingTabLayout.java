/*
 * A scroll view that holds a single TabStrip. setViewPager fills the strip with one equal-width
 * TextView per page. It also registers a page listener that passes the current page and fraction
 * to the strip, so the indicator follows swipes as well as taps.
 */
package tabs;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip for a ViewPager: one title per page in a TabStrip, which draws the indicator under the
 * selected title. Tapping a title selects its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private final TabStrip tabStrip;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to the full width when the titles are narrower, so the weights split
        // the whole width evenly.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Builds one title per page of the pager's adapter; called again, it rebuilds the titles.
     */
    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // Drops earlier titles so that a repeat call does not duplicate them.
        tabStrip.removeAllViews();
        // The pager must already have its adapter; a null adapter fails at getCount.
        PagerAdapter adapter = pager.getAdapter();
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView title = new TextView(getContext());
            title.setText(adapter.getPageTitle(i));
            title.setGravity(Gravity.CENTER);
            // 16 by 12 density-independent pixels converted to pixels, e.g. 32 and 24 at density
            // 2.
            title.setPadding((int) (16 * density), (int) (12 * density), (int) (16 * density), (int) (12 * density));
            // A final copy, so each listener keeps its own page index.
            final int position = i;
            title.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 gives every title an equal share of the strip.
            tabStrip.addView(title, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        // setOnPageChangeListener holds a single listener, so this replaces any listener set on
        // the pager before.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the page on the left and positionOffset runs from 0 to 1 toward the
                // next page, e.g. 1 and 0.5 halfway between pages 1 and 2.
                tabStrip.setScrollPosition(position, positionOffset);
            }
        });
        // Places the indicator under the current page before any scroll happens.
        tabStrip.setScrollPosition(pager.getCurrentItem(), 0f);
    }
}
