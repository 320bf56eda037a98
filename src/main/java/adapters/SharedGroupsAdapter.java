/*
 * Binds shared group records to list rows showing each group's name and a circular avatar loaded
 * with Picasso, reusing row views through a tag-held holder.
 */
package adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.quatelin.R;

import data.ChatRecord;

import java.io.File;
import java.util.List;

import utils.image.CircleTransform;

public class SharedGroupsAdapter extends ArrayAdapter<ChatRecord> {
	/**
	 * Holder of the row bound most recently, reassigned in every getView.
	 */
	SharedGroupViewHolder holder;
	private Context context;
	private List<ChatRecord> groups;
    /**
     * Avatar width and height in pixels, passed to Picasso's resize before the centre crop.
     */
    private final int imageSize = 80;
    private final String logTag = "CustomArrayAdapterSharedGroups";

    public SharedGroupsAdapter(Context context, int resource,
			List<ChatRecord> groups) {
		super(context, resource, groups);
		this.groups = groups;
		this.context = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{

		ChatRecord group = groups.get(position);		
	
		holder = new SharedGroupViewHolder();
		if (convertView == null) 
		{
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.row_shared_group, null);
			holder.groupImage = (ImageView) convertView.findViewById(R.id.ivGroupImage);
			holder.nameView = (TextView) convertView.findViewById(R.id.tvName);
			convertView.setTag(holder);
		}
		else
			holder = (SharedGroupViewHolder) convertView.getTag();
			
		holder.nameView.setText(group.name);
		
		// Cancelling and resetting first keeps a recycled row from showing the previous group's
		// picture; a null or empty imagePath leaves the default image.
		Picasso.with(context).cancelRequest(holder.groupImage);
		holder.groupImage.setImageResource(R.drawable.default_profile);
		if(group.imagePath != null)
		{
			// A path naming an existing file is loaded directly; any other non-empty path is
			// parsed as a URI.
			File f = new File(group.imagePath);
			if(f.exists())
				Picasso.with(context).load(Uri.fromFile(f)).placeholder(R.drawable.default_profile).resize(imageSize,imageSize).centerCrop().transform(new CircleTransform()).into(holder.groupImage);
			else if(!group.imagePath.equals(""))
				Picasso.with(context).load(Uri.parse(group.imagePath)).placeholder(R.drawable.default_profile).resize(imageSize,imageSize).centerCrop().transform(new CircleTransform()).into(holder.groupImage);
		}

        return convertView;
	}

	/**
	 * Views are looked up once per inflated row and kept in its tag.
	 */
	private static class SharedGroupViewHolder {
		ImageView groupImage;
		TextView nameView;
	}
}
