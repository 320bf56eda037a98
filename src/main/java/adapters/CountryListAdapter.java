/*
 * Lists countries with a flag, the name and a "+code" prefix, and highlights one row.
 * filterCountries rebuilds the static visibleCountries list from allCountries by name or code and
 * notifies the view, and every position-based method reads the filtered list. setSelectedCode
 * changes the highlight and redraws. Flags are looked up as drawables by the lowercased ISO code
 * through Data.currentActivity, which must be set before rows are drawn.
 */
package adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatelin.R;

import data.Country;
import data.Data;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Adapter for the country list.
 */
public class CountryListAdapter extends BaseAdapter {

	public static ArrayList<Country> visibleCountries;
	private ArrayList<Country> allCountries;

	/**
	 * Compared against each country's name in getView to choose the highlighted background.
	 */
	private String selectedCode;

	public CountryListAdapter(ArrayList<Country> countries, String selectedCode) {
		visibleCountries = countries;
		allCountries = countries;

		this.selectedCode = selectedCode;
	}

	public String getCountryName(int position) {
		return visibleCountries.get(position).name;
	}

	public void setSelectedCode(String code) {
		this.selectedCode = code;
		notifyDataSetChanged();
	}

	/**
	 * Filters the visible countries by name or dialling prefix.
	 * 
	 * @param query
	 *            the search text
	 */
	public void filterCountries(String query) {
		String filterString = query.toLowerCase(Locale.getDefault());
		// Built anew so that allCountries stays untouched; an empty query copies every country
		// back.
		visibleCountries = new ArrayList<Country>();

		if (filterString.length() == 0) {

			visibleCountries.addAll(allCountries);

		} else {

			for (Country c : allCountries) {
				// Names are matched ignoring case, while codes are matched as given, so "44"
				// matches any code containing "44".
				if (c.name.toLowerCase().contains(filterString.toLowerCase())
						|| c.code.contains(filterString.toLowerCase())) {
					visibleCountries.add(c);
				}
			}

		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return visibleCountries.size();
	}

	@Override
	public Object getItem(int pos) {
		return getCountryName(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CountryViewHolder holder;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) parent.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_country, parent, false);
			holder = new CountryViewHolder();

			holder.countryName = (TextView) convertView
					.findViewById(R.id.country_name);
			holder.selectedIcon = (ImageView) convertView
					.findViewById(R.id.selected_icon);
			holder.countryPref = (TextView) convertView
					.findViewById(R.id.country_pref);
			holder.popularTagWrapper = (RelativeLayout) convertView
					.findViewById(R.id.mostPopularTagWrapper);
			holder.flag = (ImageView) convertView.findViewById(R.id.ivFlag);

			convertView.setTag(holder);
		} else {
			holder = (CountryViewHolder) convertView.getTag();
		}

		Country tempCountry = visibleCountries.get(position);

		// The regular background is set first on every bind, so a recycled row never keeps the
		// highlight of its previous country.
		holder.popularTagWrapper
				.setBackgroundResource(R.drawable.selector_country_row_reg_bg);
		if (tempCountry.name.equals(selectedCode))
			holder.popularTagWrapper
					.setBackgroundResource(R.drawable.selector_country_row_top_bg);

		holder.countryName.setText(tempCountry.name);

		holder.countryPref.setText("+" + tempCountry.code);

		// The selection icon is hidden in every row.
		holder.selectedIcon.setVisibility(View.GONE);

		// The flag drawable is named by the lowercased ISO code, e.g. "DE" looks for "de" and then
		// for "de_" if that is missing. getIdentifier returns 0 when neither exists, and the flag
		// is then cleared so a recycled row drops its old one.
		int resource = Data.currentActivity.getResources().getIdentifier(
				tempCountry.iso.toLowerCase(), "drawable", "com.quatelin");
		if (resource == 0) {
			resource = Data.currentActivity.getResources().getIdentifier(
					tempCountry.iso.toLowerCase() + "_", "drawable",
					"com.quatelin");
		}

		if (resource != 0) {
			Drawable d = Data.currentActivity.getResources().getDrawable(
					resource);

			holder.flag.setImageDrawable(d);
		} else {
			holder.flag.setImageDrawable(null);
		}

		return convertView;
	}

	private class CountryViewHolder {
		public TextView countryName;
		public TextView countryPref;
		public ImageView selectedIcon;
		public ImageView flag;
		public RelativeLayout popularTagWrapper;
	}
}
