/*
 * Maps the vertical touch position on this strip to a row of the attached list, jumps the list
 * there and, while the finger is down, draws a grey handle at the touch height. For TYPE_INDICATOR
 * it also draws a dark bubble with a character taken from the adapter's header id. init must be
 * called first; until then every touch is refused and nothing is drawn.
 */
package utils.views.quickscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import utils.views.stickylistheaders.StickyListHeadersListView;

/**
 * A fast-scroll strip beside a list: dragging along it scrolls the list to the same fraction of
 * its rows and, for TYPE_INDICATOR, shows the section letter of the row reached. The style
 * argument of init is not used: there is one look.
 */
public class QuickScroll extends View {

    public static final int TYPE_INDICATOR = 1;

    private int type;
    private StickyListHeadersListView list;
    private Scrollable adapter;
    private boolean dragging = false;
    private float touchY;
    /**
     * The character last computed from getHeaderId; empty until the first drag over a non-empty
     * list.
     */
    private String indicator = "";
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public QuickScroll(Context context) {
        super(context);
    }

    public QuickScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(int type, StickyListHeadersListView list, Scrollable adapter, int style) {
        this.type = type;
        this.list = list;
        this.adapter = adapter;
        // Makes sure onDraw is called, so the handle and bubble can be drawn.
        setWillNotDraw(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (list == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                dragging = true;
                // Touches above or below the strip are clamped to its ends.
                touchY = Math.max(0, Math.min(getHeight(), event.getY()));
                int count = list.getCount();
                if (count > 0 && getHeight() > 0) {
                    // Fraction of the height times the row count, capped at the last row: height
                    // 1000, touch 500 and 41 rows give row 20, while a touch at the very bottom
                    // gives 41, capped to 40.
                    int position = Math.min(count - 1, (int) (touchY / getHeight() * count));
                    list.setSelection(position);
                    // The header id is cast to a char, so it has to hold a character code for the
                    // bubble to show a readable letter.
                    indicator = String.valueOf((char) adapter.getHeaderId(position));
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                invalidate();
                return true;
            default:
                // Other actions are consumed too, so a drag that starts here stays with this view.
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!dragging) {
            return;
        }
        // The handle is an eighth of the width wide, sits at the right edge and is four
        // handle-widths tall, centred on the touch.
        float handleWidth = getWidth() / 8f;
        paint.setColor(Color.GRAY);
        canvas.drawRect(getWidth() - handleWidth, touchY - handleWidth * 2, getWidth(), touchY + handleWidth * 2, paint);
        if (type == TYPE_INDICATOR) {
            // The bubble fills the space left of the handle, capped by the height: width 160 gives
            // handle 20 and radius 70 when the view is at least 140 tall. Its centre is clamped so
            // the whole circle stays inside the view vertically.
            float radius = Math.min(getWidth() - handleWidth, getHeight()) / 2f;
            float centerY = Math.max(radius, Math.min(getHeight() - radius, touchY));
            paint.setColor(Color.DKGRAY);
            canvas.drawCircle(radius, centerY, radius, paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(radius);
            paint.setTextAlign(Paint.Align.CENTER);
            // Placing the baseline a third of the radius below the centre puts the letter's body
            // about at the middle of the bubble.
            canvas.drawText(indicator, radius, centerY + radius / 3f, paint);
        }
    }
}
