/*
 * Renders a row of dots for a ViewPager. setViewPager registers this view as the pager's
 * page-change listener and records the current page, onPageSelected updates that page and redraws,
 * and onDraw draws one circle per adapter item. Each setter changes the radius or a Paint and then
 * invalidates. Nothing is drawn until setViewPager has been given a pager whose adapter is set.
 */
package com.quatelin.tutorial.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one circle per page of its ViewPager, side by side and centred; the current page's circle
 * is filled.
 */
public class CirclePageIndicator extends View implements IndicatorPageChangeListener {

    /**
     * pagePaint fills the other pages' circles, fillPaint the current one, and strokePaint
     * outlines every circle.
     */
    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Defaults to 0, so the circles have no size until setRadius is called.
     */
    private float radius;
    private ViewPager viewPager;
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the outline paint is switched to STROKE; the other two keep Paint's default FILL
        // style.
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    public void setPageColor(int color) {
        pagePaint.setColor(color);
        invalidate();
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setStrokeColor(int color) {
        strokePaint.setColor(color);
        invalidate();
    }

    public void setStrokeWidth(float width) {
        strokePaint.setStrokeWidth(width);
        invalidate();
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        pager.addOnPageChangeListener(this);
        currentPage = pager.getCurrentItem();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int count = viewPager.getAdapter().getCount();
        // Centres are three radii apart, which leaves a gap of one radius between circles of
        // diameter 2r.
        float step = radius * 3;
        // The first centre is offset by half of what is left after the span from the first to the
        // last centre. For example, width 200, radius 10 and 3 pages give step 30, x = (200 - 60)
        // / 2 = 70, and centres at 70, 100 and 130.
        float x = (getWidth() - step * (count - 1)) / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(x + i * step, y, radius, i == currentPage ? fillPaint : pagePaint);
            // The outline is skipped while the stroke width is still 0.
            if (strokePaint.getStrokeWidth() > 0) {
                canvas.drawCircle(x + i * step, y, radius, strokePaint);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
