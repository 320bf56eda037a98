package adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatelin.R;

import data.Data;
import data.PhoneRecord;

import java.util.List;

/**
 * Adapter for country subscription
 */

public class SubscriptionAdapter extends ArrayAdapter<PhoneRecord> {
	private final String logTag = "CustomArrayAdapterSubscriptions";
	private Context context;
	/**
	 * Static, holding the list from the most recently built adapter.
	 */
	public static List<PhoneRecord> subscriptions;
	private final List<PhoneRecord> rows;

	private static class SubscriptionViewHolder {
		TextView titleView;
		TextView priceView;
		TextView subtitleView;
		ImageView flagView;
		TextView countryName;
		TextView countryPrefix;
	}

	SubscriptionViewHolder holder;

	public SubscriptionAdapter(Context context, int textviewid, List<PhoneRecord> subscriptionslist) {
		super(context, textviewid, subscriptionslist);
		subscriptions = subscriptionslist;
		this.rows = subscriptionslist;
		this.context = context;
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return rows.get(position).type == 1 ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater;
		PhoneRecord subObject = rows.get(position);

		// A fresh holder is built on each call; for a recycled convertView it is replaced by the
		// one stored in the tag.
		holder = new SubscriptionViewHolder();

		if (convertView == null) {
			inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Type 1 rows use the title layout and type 0 rows the country layout.
			if (subObject.type == 1) {
				convertView = inflater.inflate(R.layout.row_subscription_title, null);

				holder.titleView = (TextView) convertView.findViewById(R.id.tvRed);
				holder.priceView = (TextView) convertView.findViewById(R.id.tvPrice);
				holder.subtitleView = (TextView) convertView.findViewById(R.id.tvGray);

			} else if (subObject.type == 0) {
				convertView = inflater.inflate(R.layout.row_subscription_country, null);

				holder.flagView = (ImageView) convertView.findViewById(R.id.ivFlag);
				holder.countryName = (TextView) convertView.findViewById(R.id.country_name);
				holder.countryPrefix = (TextView) convertView.findViewById(R.id.country_pref);
			}

			convertView.setTag(holder);
		} else {
			holder = (SubscriptionViewHolder) convertView.getTag();
		}

		if (subObject.type == 1) {
			holder.titleView.setText(subObject.name);
			// The price text is the price with a dollar sign appended, so price "9.99" shows
			// "9.99$".
			String price = subObject.price + "$";
			holder.priceView.setText(price);
			holder.subtitleView.setText(subObject.label);

		} else if (subObject.type == 0) {
			holder.countryName.setText(subObject.name);
			// Shown with a leading plus, so prefix "39" shows "+39".
			holder.countryPrefix.setText("+" + subObject.prefix);

			try {
				Drawable flag = null;
				// The flag drawable is looked up by the lowercased country code, then by that name
				// plus "_"; getIdentifier returns 0 when nothing matches, so "IT" tries "it"
				// and then "it_".
				int resourceId = context.getResources().getIdentifier(subObject.countryCode.toLowerCase(), "drawable", "com.quatelin");
				if (resourceId == 0) {
					// fall back to the resource name with a trailing underscore
					resourceId = Data.currentActivity.getResources().getIdentifier(subObject.countryCode.toLowerCase() + "_", "drawable", "com.quatelin");
				}

				// With no match the flag view is cleared.
				if (resourceId != 0) {
					flag = context.getResources().getDrawable(resourceId);
					holder.flagView.setImageDrawable(flag);
				} else {
					holder.flagView.setImageDrawable(null);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return convertView;
	}
}
