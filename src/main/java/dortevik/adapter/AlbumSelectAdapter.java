/*
 * Grid adapter for album choices: each StringPair becomes a square cell that shows the pair's
 * first value as the album name and loads its second value as the image through Glide,
 * center-cropped with a placeholder. Cells are inflated once and reused through a holder stored in
 * the view tag, and their size comes from the base class imageSize, which stays 0 until
 * setImageSize is called.
 */
package dortevik.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quatelin.R;

import java.util.ArrayList;

import dortevik.model.StringPair;

public class AlbumSelectAdapter extends BaseSelectAdapter<StringPair> {

    public AlbumSelectAdapter(Context context, ArrayList<StringPair> items) {
        super(context, items);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        AlbumViewHolder holder;
        // A null view means there is no cell to recycle, so one is inflated and its child lookups
        // are cached in a holder so that reused cells skip findViewById.
        if (view == null) {
            view = inflater.inflate(R.layout.grid_view_item_album_select, null);

            holder = new AlbumViewHolder();
            holder.imageView = (ImageView) view.findViewById(R.id.image_view_album_image);
            holder.nameView = (TextView) view.findViewById(R.id.text_view_album_name);

            view.setTag(holder);
        } else {
            holder = (AlbumViewHolder) view.getTag();
        }

        holder.imageView.getLayoutParams().width = imageSize;
        holder.imageView.getLayoutParams().height = imageSize;

        holder.nameView.setText(items.get(i).first);
        Glide.with(context).load(items.get(i).second)
                .placeholder(R.drawable.image_placeholder)
                .centerCrop()
                .into(holder.imageView);

        return view;
    }

    private static class AlbumViewHolder {
        public ImageView imageView;
        public TextView nameView;
    }
}
