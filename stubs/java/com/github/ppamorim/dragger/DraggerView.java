package com.github.ppamorim.dragger;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the Dragger library's DraggerView, written for this project: a drag view over a
 * shadow view. Dragging the drag view toward the DraggerPosition side moves it and fades the
 * shadow; let go beyond the dragger limit (a fraction of the view's size) it closes the activity,
 * short of it it slides back.
 */
public class DraggerView extends FrameLayout {

    private static final long SLIDE_MS = 200;

    private FrameLayout shadowView;
    private FrameLayout dragView;
    private DraggerPosition draggerPosition = DraggerPosition.TOP;
    private float draggerLimit = 0.5f;
    private boolean slideEnabled = true;
    private int touchSlop;
    private float downX;
    private float downY;

    public DraggerView(Context context) {
        super(context);
    }

    public void initView() {
        shadowView = new FrameLayout(getContext());
        dragView = new FrameLayout(getContext());
        addView(shadowView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(dragView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public void addViewOnDrag(View view) {
        dragView.addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void addViewOnShadow(View view) {
        shadowView.addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setSlideEnabled(boolean slideEnabled) {
        this.slideEnabled = slideEnabled;
    }

    public void setDraggerLimit(float draggerLimit) {
        this.draggerLimit = draggerLimit;
    }

    public void setDraggerPosition(DraggerPosition draggerPosition) {
        this.draggerPosition = draggerPosition;
    }

    /** Slides the drag view out by the DraggerPosition side, then finishes the activity. */
    public void closeActivity() {
        float length = length();
        if (length == 0) {
            finishActivity();
            return;
        }
        shadowView.animate().alpha(0).setDuration(SLIDE_MS);
        dragView.animate().translationX(horizontal() ? sign() * length : 0)
                .translationY(horizontal() ? 0 : sign() * length)
                .setDuration(SLIDE_MS)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        finishActivity();
                    }
                });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!slideEnabled) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                float along = offset(event);
                float across = horizontal() ? Math.abs(event.getY() - downY) : Math.abs(event.getX() - downX);
                return along > touchSlop && along > across;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!slideEnabled) {
            return false;
        }
        float offset = Math.max(0, offset(event));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                dragView.setTranslationX(horizontal() ? sign() * offset : 0);
                dragView.setTranslationY(horizontal() ? 0 : sign() * offset);
                shadowView.setAlpha(length() == 0 ? 1 : 1 - offset / length());
                return true;
            case MotionEvent.ACTION_UP:
                if (offset > draggerLimit * length()) {
                    closeActivity();
                    return true;
                }
                // Falls through: short of the limit the view slides back.
            case MotionEvent.ACTION_CANCEL:
                dragView.animate().translationX(0).translationY(0).setDuration(SLIDE_MS);
                shadowView.animate().alpha(1).setDuration(SLIDE_MS);
                return true;
        }
        return true;
    }

    private boolean horizontal() {
        return draggerPosition == DraggerPosition.LEFT || draggerPosition == DraggerPosition.RIGHT;
    }

    /** +1 when leaving by the right or bottom side, -1 by the left or top. */
    private int sign() {
        return draggerPosition == DraggerPosition.RIGHT || draggerPosition == DraggerPosition.BOTTOM ? 1 : -1;
    }

    private float length() {
        return horizontal() ? getWidth() : getHeight();
    }

    /** How far the touch moved since it went down, toward the DraggerPosition side. */
    private float offset(MotionEvent event) {
        return sign() * (horizontal() ? event.getX() - downX : event.getY() - downY);
    }

    private void finishActivity() {
        Activity activity = (Activity) getContext();
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }
}
