/*
 * Grid adapter for picking images: each ImageItem becomes a square cell whose picture Glide loads
 * from the item's path, with an overlay that shows whether the item is selected. Cells are
 * recycled through a holder kept in the view tag, and the image and the overlay both take the base
 * class imageSize.
 */
package dortevik.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.quatelin.R;

import java.util.ArrayList;

import dortevik.model.ImageItem;

public class ImageSelectAdapter extends BaseSelectAdapter<ImageItem> {

    public ImageSelectAdapter(Context context, ArrayList<ImageItem> items) {
        super(context, items);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ImageViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.grid_view_item_image_select, null);

            holder = new ImageViewHolder();
            holder.imageView = (ImageView) view.findViewById(R.id.image_view_image_select);
            holder.overlayView = view.findViewById(R.id.view_alpha);

            view.setTag(holder);
        } else {
            holder = (ImageViewHolder) view.getTag();
        }

        // The size is applied on every call, not only at inflation, so a recycled cell picks up
        // the current imageSize.
        holder.imageView.getLayoutParams().width = imageSize;
        holder.imageView.getLayoutParams().height = imageSize;
        holder.overlayView.getLayoutParams().width = imageSize;
        holder.overlayView.getLayoutParams().height = imageSize;

        // Both branches set the alpha and the foreground, so a recycled cell never keeps a check
        // mark from a previous item. A selected item gets a half-transparent overlay and a done
        // icon as its foreground. The cast requires the inflated layout's root to be a
        // FrameLayout.
        if (items.get(i).selected) {
            holder.overlayView.setAlpha(0.5f);
            ((FrameLayout) view).setForeground(context.getResources().getDrawable(R.drawable.ic_done_white));
        } else {
            holder.overlayView.setAlpha(0f);
            ((FrameLayout) view).setForeground(null);
        }

        Glide.with(context)
                .load(items.get(i).path)
                .placeholder(R.drawable.image_placeholder)
                .into(holder.imageView);

        return view;
    }

    private static class ImageViewHolder {
        public ImageView imageView;
        public View overlayView;
    }
}
