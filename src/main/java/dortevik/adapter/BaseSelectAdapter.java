/*
 * Shared base for the selection grid adapters: it keeps the backing list, the context, an inflater
 * made from that context, and the square cell size that subclasses apply in getView. Count and
 * item come straight from the list, and an item's id is its position.
 */
package dortevik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class BaseSelectAdapter<T> extends BaseAdapter {

    protected Context context;
    protected ArrayList<T> items;
    protected LayoutInflater inflater;
    protected int imageSize;

    public BaseSelectAdapter(Context context, ArrayList<T> items) {
        this.items = items;
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
    }

    /**
     * getCount and getItem read items directly, so the adapter must not be queried after this
     * call.
     */
    public void clear() {
        this.items = null;
        this.context = null;
    }

    public void setImageSize(int imageSize) {
        this.imageSize = imageSize;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }
}
