/*
 * Draws country rows with a name, "+code" and flag for both a spinner's closed view and its
 * dropdown, using one createView method that inflates a new row on every call. Row data comes from
 * the shared Data.countries list by position, not from the list given to the constructor, so the
 * two lists must be in the same order.
 */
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

import data.Country;
import data.Data;

import java.util.List;

/**
 * Adapter for the country spinners.
 */
public class CountrySpinnerAdapter extends ArrayAdapter<Country> {

	Context context;

	public CountrySpinnerAdapter(Context context, int resource,
			List<Country> objects) {
		super(context, resource, objects);

		this.context = context;
	}

	public View createView(final int position, View convertView,
			ViewGroup parent) {
		// convertView is ignored, so no row is ever recycled.
		LayoutInflater inflater = (LayoutInflater) Data.currentActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = inflater
				.inflate(R.layout.row_spinner_country, parent, false);

		TextView name = (TextView) row.findViewById(R.id.country_name);
		TextView pref = (TextView) row.findViewById(R.id.country_pref);
		ImageView flag = (ImageView) row.findViewById(R.id.ivFlag);

		try {
			Country c = Data.countries.get(position);
			name.setText(c.name);
			pref.setText("+" + c.code);

			// The flag lookup tries the lowercased ISO code, then the same name with a trailing
			// underscore; 0 means not found, and the flag then stays empty.
			int resource = context.getResources().getIdentifier(
					c.iso.toLowerCase(), "drawable", "com.quatelin");
			if (resource == 0) {
				resource = Data.currentActivity.getResources().getIdentifier(
						c.iso.toLowerCase() + "_", "drawable", "com.quatelin");
			}

			if (resource != 0) {
				Drawable d = context.getResources().getDrawable(resource);
				flag.setImageDrawable(d);
			}
		} catch (Exception e) {
			// A failure, such as a position beyond the end of Data.countries, leaves the row
			// partly filled but still returns it.
			e.printStackTrace();
		}

		return row;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return createView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createView(position, convertView, parent);
	}

}
