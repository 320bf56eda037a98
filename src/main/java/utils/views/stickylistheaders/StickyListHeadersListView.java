/*
 * Groups a list's rows under section headers. setAdapter wraps a StickyListHeadersAdapter in
 * SectionAdapter, whose getView puts the adapter's header view above each row that starts a
 * section. After the rows are drawn, dispatchDraw paints the first visible row's header over the
 * top of the list. Both depend on startsSection, which compares the header ids of neighbouring
 * positions, and on headersAdapter, which setAdapter sets or clears.
 */
package utils.views.stickylistheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list whose rows are grouped under section headers taken from a StickyListHeadersAdapter: the
 * first row of each section shows its header above it, and the header of the top section stays
 * pinned at the top of the list (pushed up by the next one). Positions seen by listeners are the
 * adapter's own.
 */
public class StickyListHeadersListView extends ListView {

    private StickyListHeadersAdapter headersAdapter;
    /**
     * Header drawn by dispatchDraw, kept between draws so getHeaderView gets it back as its
     * convertView; setAdapter clears it so a view of the old adapter is never reused.
     */
    private View pinnedHeader;

    public StickyListHeadersListView(Context context) {
        super(context);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (adapter instanceof StickyListHeadersAdapter) {
            headersAdapter = (StickyListHeadersAdapter) adapter;
            pinnedHeader = null;
            super.setAdapter(new SectionAdapter(headersAdapter));
        } else {
            headersAdapter = null;
            super.setAdapter(adapter);
        }
    }

    private boolean startsSection(int position) {
        // A row starts a section when its header id differs from the row above, and position 0
        // always does: for ids 5, 5, 7, positions 0 and 2 start sections and 1 does not.
        return position == 0 || headersAdapter.getHeaderId(position) != headersAdapter.getHeaderId(position - 1);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Rows are drawn first so the pinned header lands on top of them.
        super.dispatchDraw(canvas);
        int first = getFirstVisiblePosition();
        // A first visible position at or past getCount() has no row in the adapter to ask for a
        // header.
        if (headersAdapter == null || getChildCount() == 0 || first >= headersAdapter.getCount()) {
            return;
        }
        pinnedHeader = headersAdapter.getHeaderView(first, pinnedHeader, this);
        // The view is never added to the layout, so it is measured here at the list's exact width
        // and its own height, then laid out at the top-left.
        pinnedHeader.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        pinnedHeader.layout(0, 0, getWidth(), pinnedHeader.getMeasuredHeight());
        int offset = 0;
        // When the second visible row opens the next section, the header moves up by the overlap:
        // with a 40 px header and that row's top at 25, offset is 25 - 40 = -15; at 40 or more,
        // min keeps it at 0.
        if (getChildCount() > 1 && first + 1 < headersAdapter.getCount() && startsSection(first + 1)) {
            offset = Math.min(0, getChildAt(1).getTop() - pinnedHeader.getMeasuredHeight());
        }
        canvas.save();
        canvas.translate(0, offset);
        pinnedHeader.draw(canvas);
        canvas.restore();
    }

    /**
     * Wraps each row of the given adapter in a container that also holds its section header when
     * the row starts a section.
     */
    private class SectionAdapter extends BaseAdapter {

        private StickyListHeadersAdapter adapter;

        SectionAdapter(StickyListHeadersAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout container;
            View[] views;
            // A recycled container carries its header and row views in its tag as a two-slot
            // array, which are handed back to the adapter as convertView.
            if (convertView instanceof LinearLayout && convertView.getTag() instanceof View[]) {
                container = (LinearLayout) convertView;
                views = (View[]) container.getTag();
            } else {
                container = new LinearLayout(getContext());
                container.setOrientation(LinearLayout.VERTICAL);
                views = new View[2];
                container.setTag(views);
            }
            // Emptied on every bind because a container recycled from a section's first row holds
            // a header that other rows must not show; views[0] still keeps it for later reuse.
            container.removeAllViews();
            if (startsSection(position)) {
                views[0] = adapter.getHeaderView(position, views[0], container);
                container.addView(views[0]);
            }
            views[1] = adapter.getView(position, views[1], container);
            container.addView(views[1]);
            return container;
        }
    }
}
