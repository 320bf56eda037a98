package utils.views.stickylistheaders;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StickyListHeadersListViewTest {

    /** Contacts sorted by name: a letter header shows above the first contact of each letter. */
    @Test
    public void headerShowsAboveTheFirstRowOfEachSection() {
        final Application context = RuntimeEnvironment.getApplication();
        final String[] names = {"Anna", "Alex", "Ben"};
        StickyListHeadersListView list = new StickyListHeadersListView(context);
        list.setAdapter(new Names(context, names));

        assertEquals("A|Anna", texts(list.getAdapter().getView(0, null, list)));
        assertEquals("Alex", texts(list.getAdapter().getView(1, null, list)));
        assertEquals("B|Ben", texts(list.getAdapter().getView(2, null, list)));
        assertEquals("Alex", list.getItemAtPosition(1));
    }

    private static String texts(View row) {
        LinearLayout container = (LinearLayout) row;
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < container.getChildCount(); i++) {
            if (i > 0) {
                result.append("|");
            }
            result.append(((TextView) container.getChildAt(i)).getText());
        }
        return result.toString();
    }

    private static class Names extends BaseAdapter implements StickyListHeadersAdapter {
        private final Application context;
        private final String[] names;

        Names(Application context, String[] names) {
            this.context = context;
            this.names = names;
        }

        public int getCount() {
            return names.length;
        }

        public Object getItem(int position) {
            return names[position];
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = new TextView(context);
            view.setText(names[position]);
            return view;
        }

        public long getHeaderId(int position) {
            return names[position].charAt(0);
        }

        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            TextView view = new TextView(context);
            view.setText("" + names[position].charAt(0));
            return view;
        }
    }
}
