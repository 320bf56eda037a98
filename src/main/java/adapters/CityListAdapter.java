/*
 * Shows city subscriptions as rows of name and prefix. filterCities rebuilds the static
 * visibleCities list from the retained allCities list and notifies the view. getCount, getView,
 * getCity and getCityName all read visibleCities, so their positions refer to the filtered rows.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quatelin.R;

import data.City;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Adapter for the city subscriptions list.
 */
public class CityListAdapter extends BaseAdapter {

	/**
	 * Static, so every instance shares it; constructing a new adapter resets it to that adapter's
	 * list.
	 */
	public static ArrayList<City> visibleCities;
	private ArrayList<City> allCities;

	public CityListAdapter(ArrayList<City> cities) {
		visibleCities = cities;
		allCities = cities;
	}

	public String getCityName(int position) {
		return visibleCities.get(position).name;
	}

	/**
	 * Filters the visible cities by name or prefix.
	 * 
	 * @param query
	 *            the search text
	 */
	public void filterCities(String query) {
		String filterString = query.toLowerCase(Locale.getDefault());
		// A fresh list is built on each call, so filtering never changes allCities.
		visibleCities = new ArrayList<City>();

		// An empty query shows every city again.
		if (filterString.length() == 0) {

			visibleCities.addAll(allCities);

		} else {

			for (City c : allCities) {
				// A city matches when its name or prefix contains the query, ignoring case; e.g.
				// "ber" matches "Berlin".
				if (c.name.toLowerCase().contains(filterString.toLowerCase())
						|| c.prefix.toLowerCase().contains(
								filterString.toLowerCase())) {
					visibleCities.add(c);
				}
			}

		}
		notifyDataSetChanged();
	}

	/**
	 * Returns the city object.
	 * 
	 * @param position
	 *            the row position
	 * @return selected city
	 */
	public City getCity(int position) {
		return visibleCities.get(position);
	}

	@Override
	public int getCount() {
		return visibleCities.size();
	}

	@Override
	public Object getItem(int pos) {
		// Returns the city's name, not the City; use getCity to get the object.
		return getCityName(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CityViewHolder holder = null;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) parent.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_subscription_city,
					parent, false);
			holder = new CityViewHolder();

			holder.cityName = (TextView) convertView.findViewById(R.id.cityName);
			holder.pref = (TextView) convertView.findViewById(R.id.pref);

			convertView.setTag(holder);
		} else {
			holder = (CityViewHolder) convertView.getTag();
		}

		City tempCity = visibleCities.get(position);

		holder.cityName.setText(tempCity.name);
		holder.pref.setText(tempCity.prefix);

		return convertView;
	}

	private static class CityViewHolder {
		public TextView cityName;
		public TextView pref;
	}
}
