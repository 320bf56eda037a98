/*
 * Draws a colored indicator bar under the selected child of a horizontal tab row. As the pager
 * scrolls, the bar slides and its color blends toward the next tab. The owner feeds scroll state
 * in through setScrollPosition and colors through either a custom TabColorizer or the built-in
 * SimpleTabColorizer. Each setter invalidates, so onDraw repaints with the new state. onDraw also
 * paints a bottom border across the full width.
 */
package tabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

class TabStrip extends LinearLayout {

        private final int bottomBorderHeight;
        private final int indicatorHeight;
        private final Paint indicatorPaint;
        private final Paint bottomBorderPaint;

        private final int dividerColor;

        private final SimpleTabColorizer defaultColorizer;

        private int selectedPosition;
        private float selectionOffset;

        private SlidingTabLayout.TabColorizer tabColorizer;

        TabStrip(Context context) {
            this(context, null);
        }

        TabStrip(Context context, AttributeSet attrs) {
            super(context, attrs);

            // A ViewGroup without a background skips onDraw by default, so clearing this flag lets
            // the indicator draw.
            setWillNotDraw(false);

            final float density = getResources().getDisplayMetrics().density;

            TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.colorForeground,
                    outValue, true);
            final int themeForegroundColor = outValue.data;

            // The divider keeps the theme foreground's RGB with alpha 0x26 out of 0xFF.
            dividerColor = withAlpha(themeForegroundColor,
                    (byte) 0x26);

            defaultColorizer = new SimpleTabColorizer();
            defaultColorizer.setIndicatorColors(-13388315);

            bottomBorderHeight = (int) (0.0f * density);
            bottomBorderPaint = new Paint();
            bottomBorderPaint.setColor(dividerColor);

            // Converts 3 dp to pixels, so at density 2.0 this is 6 px.
            indicatorHeight = (int) (3 * density);
            indicatorPaint = new Paint();
        }
        private static int withAlpha(int color, byte alpha) {
            return Color.argb(alpha, Color.red(color), Color.green(color),
                    Color.blue(color));
        }
        /**
         * ratio weights color1, alpha is dropped and the result is opaque. Example: color1
         * (255,0,0), color2 (0,0,255) and ratio 0.25 give (63,0,191) after truncation.
         */
        private static int blendColors(int color1, int color2, float ratio) {
            final float inverseRatio = 1f - ratio;
            float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
            float g = (Color.green(color1) * ratio)
                    + (Color.green(color2) * inverseRatio);
            float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
            return Color.rgb((int) r, (int) g, (int) b);
        }

        /**
         * position is the left-hand page and positionOffset is its 0 to 1 fraction toward the next
         * page.
         */
        void setScrollPosition(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
            tabColorizer = customTabColorizer;
            invalidate();
        }

        void setSelectedIndicatorColors(int... colors) {
            // Clearing the custom colorizer makes onDraw fall back to the default colors just set.
            tabColorizer = null;
            defaultColorizer.setIndicatorColors(colors);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            final int height = getHeight();
            final int childCount = getChildCount();

            final SlidingTabLayout.TabColorizer tc = tabColorizer != null ? tabColorizer : defaultColorizer;

            if (childCount > 0) {
                // selectedPosition must index an existing child, otherwise getChildAt returns null
                // and this line throws.
                View selectedTitle = getChildAt(selectedPosition);
                int left = selectedTitle.getLeft();
                int right = selectedTitle.getRight();
                int color = tc.getIndicatorColor(selectedPosition);

                // The last tab has no next tab, so its offset is ignored.
                if (selectionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                    int nextColor = tc.getIndicatorColor(selectedPosition + 1);
                    if (color != nextColor) {
                        // The arguments are swapped so that selectionOffset weights the next tab's
                        // color. An offset of 0 keeps the current color and 1 reaches the next.
                        color = blendColors(nextColor, color, selectionOffset);
                    }

                    View nextTitle = getChildAt(selectedPosition + 1);
                    // Edges are interpolated linearly. Example: left 0, next left 200 and offset
                    // 0.5 give left 100.
                    left = (int) (selectionOffset * nextTitle.getLeft() + (1.0f - selectionOffset) * left);
                    right = (int) (selectionOffset * nextTitle.getRight() + (1.0f - selectionOffset) * right);
                }

                indicatorPaint.setColor(color);

                canvas.drawRect(left, height - indicatorHeight, right,
                        height, indicatorPaint);
            }
            canvas.drawRect(0, height - bottomBorderHeight, getWidth(), height,
                    bottomBorderPaint);
        }

        private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {
            private int[] colors;

            @Override
            public final int getIndicatorColor(int position) {
                // Colors repeat cyclically, so with two colors position 3 uses colors[1]. An empty
                // array makes the modulo throw ArithmeticException.
                return colors[position % colors.length];
            }

            void setIndicatorColors(int... colors) {
                this.colors = colors;
            }
        }
    }
