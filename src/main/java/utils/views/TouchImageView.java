/*
 * Keeps a zoom factor between 1 and MAX_SCALE, plus a Matrix that is applied only while zoomed.
 * Pinches go through a ScaleGestureDetector: on the first zoom it copies the matrix that the
 * layout's scale type produced and switches to MATRIX, and on a return to 1 it restores the saved
 * scale type. One-finger moves translate the matrix while zoomed, and every event is also handed
 * to ImageView's own handling, so clicks still fire.
 */
package utils.views;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view that zooms with two fingers (up to four times) and pans with one finger while
 * zoomed. Unzoomed it shows the picture as its layout says; clicks reach the click listener.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_SCALE = 4f;

    private ScaleGestureDetector scaleDetector;
    private Matrix matrix = new Matrix();
    /**
     * Captured in the constructor after the layout attributes are applied; a scale type set later
     * is not what gets restored.
     */
    private ScaleType unzoomedScaleType;
    private float scale = 1f;
    private float lastX;
    private float lastY;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        unzoomedScaleType = getScaleType();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The product is clamped: scale 3.5 with factor 1.5 gives 4, so the matrix is
                // scaled by 4/3.5 about the pinch focus.
                float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                if (scale == 1f && newScale > 1f) {
                    // Starting from the current image matrix keeps the picture where the layout
                    // put it when the view switches to MATRIX.
                    matrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                matrix.postScale(newScale / scale, newScale / scale, detector.getFocusX(), detector.getFocusY());
                scale = newScale;
                // Back at 1, the scale type recomputes the displayed matrix, so any pan is
                // dropped; the next zoom copies a fresh image matrix.
                if (scale == 1f) {
                    setScaleType(unzoomedScaleType);
                } else {
                    setImageMatrix(matrix);
                }
                return true;
            }
        });
    }

    public boolean isZoomed() {
        return scale > 1f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Pans only with a single pointer outside a pinch; lastX and lastY are updated on
                // every move, so each delta is measured from the previous event.
                if (isZoomed() && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    setImageMatrix(matrix);
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When a finger lifts, the other pointer becomes the reference (index 1 if the
                // first lifted, else 0), so the next move does not jump.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            default:
                break;
        }
        super.onTouchEvent(event);
        // Always consumes the event so the rest of the gesture keeps arriving here.
        return true;
    }
}
