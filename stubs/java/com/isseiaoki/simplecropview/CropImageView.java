/*
 * Draws the bitmap fitted in the view under a fixed dark overlay, with a white frame and four
 * round handles, and crops in bitmap pixels; unlike the SimpleCropView library, this stub draws no
 * guide lines and has no setCropMode or colour setters such as setOverlayColor.
 */
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Stand-in for the SimpleCropView library's CropImageView, written for this project: shows the
 * bitmap fitted in the view with a crop frame of the set ratio over it (at first the largest
 * centred one); the frame is moved by dragging inside it and resized by dragging a corner handle;
 * getCroppedBitmap() cuts the framed part out of the bitmap.
 */
public class CropImageView extends ImageView {

    private static final int NONE = -1;
    private static final int MOVE = 4;

    private Bitmap bitmap;
    /** The crop frame, in bitmap pixels. */
    private final RectF frame = new RectF();
    /** Where the bitmap is drawn, in view pixels. */
    private final RectF shown = new RectF();
    private final RectF frameShown = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int ratioX = 1;
    private int ratioY = 1;
    private float handleSize;
    /** NONE, a corner (0 top left, 1 top right, 2 bottom left, 3 bottom right) or MOVE. */
    private int touching = NONE;
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    /**
     * Only ImageView reads attrs here; the library's view also reads its own scv_ attributes, such
     * as crop mode and handle size, which this stub ignores.
     */
    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHandleSizeInDp(8);
    }

    public void setHandleSizeInDp(int handleSizeDp) {
        handleSize = handleSizeDp * getResources().getDisplayMetrics().density;
        invalidate();
    }

    /** The frame keeps the ratio ratioX : ratioY; it is reset to the largest centred one. */
    public void setCustomRatio(int ratioX, int ratioY) {
        this.ratioX = ratioX;
        this.ratioY = ratioY;
        resetFrame();
        invalidate();
    }

    /**
     * Only a bitmap set here is cropped: setImageResource or setImageDrawable leave bitmap null,
     * so no frame is drawn, whereas the library's view also crops images set those ways.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        bitmap = bm;
        resetFrame();
    }

    public Bitmap getCroppedBitmap() {
        if (bitmap == null) {
            return null;
        }
        int x = Math.min(Math.max(Math.round(frame.left), 0), bitmap.getWidth() - 1);
        int y = Math.min(Math.max(Math.round(frame.top), 0), bitmap.getHeight() - 1);
        int w = Math.min(Math.max(Math.round(frame.width()), 1), bitmap.getWidth() - x);
        int h = Math.min(Math.max(Math.round(frame.height()), 1), bitmap.getHeight() - y);
        return Bitmap.createBitmap(bitmap, x, y, w, h);
    }

    private void resetFrame() {
        if (bitmap == null) {
            return;
        }
        float w = bitmap.getWidth();
        float h = w * ratioY / ratioX;
        if (h > bitmap.getHeight()) {
            h = bitmap.getHeight();
            w = h * ratioX / ratioY;
        }
        float left = (bitmap.getWidth() - w) / 2;
        float top = (bitmap.getHeight() - h) / 2;
        frame.set(left, top, left + w, top + h);
    }

    /** Fits the bitmap in the view (less padding), centred; returns view pixels per bitmap pixel. */
    private float layoutShown() {
        float areaW = getWidth() - getPaddingLeft() - getPaddingRight();
        float areaH = getHeight() - getPaddingTop() - getPaddingBottom();
        float scale = Math.min(areaW / bitmap.getWidth(), areaH / bitmap.getHeight());
        float left = getPaddingLeft() + (areaW - bitmap.getWidth() * scale) / 2;
        float top = getPaddingTop() + (areaH - bitmap.getHeight() * scale) / 2;
        shown.set(left, top, left + bitmap.getWidth() * scale, top + bitmap.getHeight() * scale);
        frameShown.set(left + frame.left * scale, top + frame.top * scale,
                left + frame.right * scale, top + frame.bottom * scale);
        return scale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            super.onDraw(canvas);
            return;
        }
        layoutShown();
        canvas.drawBitmap(bitmap, null, shown, null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        canvas.drawRect(shown.left, shown.top, shown.right, frameShown.top, paint);
        canvas.drawRect(shown.left, frameShown.bottom, shown.right, shown.bottom, paint);
        canvas.drawRect(shown.left, frameShown.top, frameShown.left, frameShown.bottom, paint);
        canvas.drawRect(frameShown.right, frameShown.top, shown.right, frameShown.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(handleSize / 4);
        paint.setColor(0xFFFFFFFF);
        canvas.drawRect(frameShown, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(frameShown.left, frameShown.top, handleSize, paint);
        canvas.drawCircle(frameShown.right, frameShown.top, handleSize, paint);
        canvas.drawCircle(frameShown.left, frameShown.bottom, handleSize, paint);
        canvas.drawCircle(frameShown.right, frameShown.bottom, handleSize, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        float scale = layoutShown();
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = NONE;
                float reach = handleSize * 3;
                for (int corner = 0; corner < 4; corner++) {
                    float cx = corner % 2 == 0 ? frameShown.left : frameShown.right;
                    float cy = corner < 2 ? frameShown.top : frameShown.bottom;
                    if (Math.abs(x - cx) <= reach && Math.abs(y - cy) <= reach) {
                        touching = corner;
                        break;
                    }
                }
                if (touching == NONE && frameShown.contains(x, y)) {
                    touching = MOVE;
                }
                if (touching == NONE) {
                    return false;
                }
                lastX = x;
                lastY = y;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (touching == MOVE) {
                    moveFrame((x - lastX) / scale, (y - lastY) / scale);
                } else if (touching != NONE) {
                    resizeFrame(touching, (x - lastX) / scale, (y - lastY) / scale, handleSize * 2 / scale);
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = NONE;
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return true;
    }

    /** Moves the frame by (dx, dy) bitmap pixels, keeping it inside the bitmap. */
    private void moveFrame(float dx, float dy) {
        dx = Math.max(-frame.left, Math.min(dx, bitmap.getWidth() - frame.right));
        dy = Math.max(-frame.top, Math.min(dy, bitmap.getHeight() - frame.bottom));
        frame.offset(dx, dy);
    }

    /** Moves a corner by (dx, dy) bitmap pixels; the opposite corner stays, the ratio is kept. */
    private void resizeFrame(int corner, float dx, float dy, float minSize) {
        boolean left = corner % 2 == 0;
        boolean top = corner < 2;
        float fixedX = left ? frame.right : frame.left;
        float fixedY = top ? frame.bottom : frame.top;
        float w = Math.abs((left ? frame.left + dx : frame.right + dx) - fixedX);
        float h = Math.abs((top ? frame.top + dy : frame.bottom + dy) - fixedY);
        w = Math.max(w, h * ratioX / ratioY);
        float maxW = Math.min(left ? fixedX : bitmap.getWidth() - fixedX,
                (top ? fixedY : bitmap.getHeight() - fixedY) * ratioX / ratioY);
        float minW = Math.max(minSize, minSize * ratioX / ratioY);
        w = Math.max(Math.min(w, maxW), Math.min(minW, maxW));
        h = w * ratioY / ratioX;
        frame.set(left ? fixedX - w : fixedX, top ? fixedY - h : fixedY,
                left ? fixedX : fixedX + w, top ? fixedY : fixedY + h);
    }
}
