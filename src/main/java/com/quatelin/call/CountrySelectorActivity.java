/*
 * Shows every country from Data.countries in a searchable list and, on a tap, stores the chosen
 * name, ISO and dialing code in Data's default-country fields. onCreate sorts and binds the list
 * through populateList, then wires the search box to the adapter's filter. A tap also writes
 * "+code" into the prefix view of whichever number-entry screen is open and closes the activity
 * with a fade. onResume and onPause toggle MainActivity.appVisible and re-add the floating call
 * overlay while a call is active.
 */
package com.quatelin.call;

import adapters.CountryListAdapter;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.quatelin.R;
import com.quatelin.group.EnterNumberActivity;
import com.quatelin.main.MainActivity;
import com.quatelin.main.chats.ContactsFilterFragment;

import data.Country;
import data.Data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import services.CallOverlayViewService;

public class CountrySelectorActivity extends Activity
{
	/**
	 * Set to the most recently created instance in onCreate, giving other code a static handle to
	 * this activity.
	 */
	public static Activity instance;
	private ListView countriesList;
	private CountryListAdapter adapter;
	EditText searchBox;
	private boolean pendingSelection = false;
	/**
	 * When true, populateList attaches no click listener and turns off click, focus and pressed
	 * state on the list instead.
	 */
	private boolean readOnly = false;
	
	/**
	 * Sorts the given list in place, so the caller's list (Data.countries from onCreate)
	 * stays sorted afterwards, then binds it to a new adapter.
	 */
	public void populateList(ArrayList<Country> countries)
	{
		// Sort countries alphabetically by name
		Collections.sort(countries, new Comparator()
		{
			public int compareNames(Country o1, Country o2)
			{					
				// The comparison ignores case, so "albania" and "Albania" compare as equal and
				// keep their relative order, because Collections.sort is stable.
				int result =  o1.name.compareToIgnoreCase(o2.name);
				return result;
			}
			@Override
			public int compare(Object arg0, Object arg1)
			{
				return compareNames((Country)arg0, (Country)arg1);
			}
		}); 
		adapter = new CountryListAdapter(countries, Data.defaultCountryName);		
		countriesList.setAdapter(adapter);
		if(!readOnly)
		{
			countriesList.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id)
				{
					String nm = adapter.getCountryName(position);
					adapter.setSelectedCode(nm);
					// The three Data fields are read from the static
					// CountryListAdapter.visibleCountries at the tapped position, not from the
					// list passed to populateList.
					Data.defaultCountryName = CountryListAdapter.visibleCountries.get(position).name;
					Data.defaultCountryIso = CountryListAdapter.visibleCountries.get(position).iso;
					Data.defaultCountryCode = CountryListAdapter.visibleCountries.get(position).code;					
					try
					{	
						// A non-null EnterNumberActivity.activity selects its prefix view;
						// otherwise the prefix goes to ContactsFilterFragment. Any exception here
						// is printed, and the activity still finishes below.
						if(EnterNumberActivity.activity != null)
						{
							EnterNumberActivity.prefixView.setText("+"+Data.defaultCountryCode);
						}
						else
						{
							ContactsFilterFragment.prefixView.setText("+"+Data.defaultCountryCode);
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					finish();
					// The fade is applied right after finish so it replaces the default exit
					// transition; onBackPressed does the same.
					overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
				}		
			});	
		}
		else
		{
			countriesList.setItemsCanFocus(false); 
			countriesList.setClickable(false); 
			countriesList.setDuplicateParentStateEnabled(false);
			countriesList.setFocusable(false); 
			countriesList.setFocusableInTouchMode(false);
			countriesList.setPressed(false);
			countriesList.setPressed(false);
		}
	}
	
	@Override
	public void onBackPressed()
	{
		finish();
		overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.country_selector_view);
		instance = this;
		Data.connectionState = "CountrySelectorView";
		this.countriesList = (ListView)findViewById(R.id.countries_list);	
		searchBox = (EditText) findViewById(R.id.inputSearch);		
		// populateList creates the adapter, so the search listener below must be attached after
		// this call because it uses adapter on every keystroke.
		populateList(Data.countries);		
		searchBox.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after){}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				String text = s.toString();
				// Every '+' is removed, so typing "+44" filters on "44"; an empty string is passed
				// on unchanged and still reaches filterCountries.
				if(!text.equals("") && text.startsWith("+"))
				{
					text = text.replace("+", "");
				}
				adapter.filterCountries(text);
			}			
			@Override
			public void afterTextChanged(Editable s){}
		});	
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Cleared here and set again in onResume, so MainActivity.appVisible is true only while
		// this screen is in the foreground.
		MainActivity.appVisible = false;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		MainActivity.appVisible = true;
		try
		{
			// While Data.activeCall is true, the floating call view is added back to the window
			// manager on each resume; any exception from addView is printed and ignored.
			if(Data.activeCall)
				CallOverlayViewService.windowManager.addView(CallOverlayViewService.floatingView, CallOverlayViewService.layoutParams);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
