/*
 * Country picker that changes the country prefix of one contact number. Data.deviceId holds the
 * number being edited, and Data.sessionToken is passed to the adapter. Picking a country rebuilds
 * the number with PhoneNumberUtils.toInternational and records old to new in
 * ContactInfoActivity.numberChanges. When the intent has extras, it also updates the matching
 * entry in the Mobile, Home or Office list of Data.voipHelper and refreshes that list's adapter.
 * It then empties sessionToken and deviceId and finishes, so both must be set again before the
 * next use.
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
import com.quatelin.main.ContactInfoActivity;
import com.quatelin.main.MainActivity;

import data.Data;
import data.Country;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import services.CallOverlayViewService;

import utils.PhoneNumberUtils;

public class CountryChangeActivity
  extends Activity
{
  public static Activity instance = null;
  private ListView countriesList;
  private CountryListAdapter countryAdapter;
  EditText searchInput;
  private boolean loaded = false;
  public static String TAG = "CountryChangeActivity";
  private boolean readOnly = false;
  
  public void showCountries(ArrayList<Country> lists_countries)
  {
    this.countryAdapter = new CountryListAdapter(lists_countries, Data.sessionToken);
    // The list is sorted in place by name, ignoring case, so Data.countries is reordered too.
    Collections.sort(lists_countries, new Comparator<Country>() {
      public int compareCountries(Country c1, Country c2)
      {
        return c1.name.compareToIgnoreCase(c2.name);
      }

      @Override
      public int compare(Country c1, Country c2)
      {
        return compareCountries(c1, c2);
      }
    });
    this.countriesList.setAdapter(this.countryAdapter);
    if (!this.readOnly)
    {
      this.countriesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
          // The name at the tapped position is marked as selected in the adapter.
          String selected = CountryChangeActivity.this.countryAdapter.getCountryName(position);
          CountryChangeActivity.this.countryAdapter.setSelectedCode(selected);
          String contact_orig = Data.deviceId;
          // The code comes from the static CountryListAdapter.visibleCountries at the same
          // position, and the same lookup is repeated below for countryCode.
          String newNumber = CountryListAdapter.visibleCountries.get(position).code;
          // The device id, a normalized number already, is rebuilt with the chosen country prefix.
          String contact_new = PhoneNumberUtils.toInternational(contact_orig, newNumber);

          // Keyed by the old number, so ContactInfoActivity can see which number each new value
          // replaces.
          ContactInfoActivity.numberChanges.put(Data.deviceId, contact_new);
          Bundle bundle = CountryChangeActivity.this.getIntent().getExtras();
          if (bundle != null)
          {
            // When extras exist, "adapter" selects which number list of Data.voipHelper is
            // edited: Mobile, Home or Office.
            String adapter = bundle.getString("adapter");
            // In each branch only the first entry whose number equals Data.deviceId is changed. An
            // adapter value other than these three changes no list.
            if (adapter.equals("Mobile")) {

              for (int i = 0; i < Data.voipHelper.mobileNumbers.size(); i++) {
                if (Data.voipHelper.mobileNumbers.get(i).number.equals(Data.deviceId))
                {
                  Data.voipHelper.mobileNumbers.get(i).number = contact_new;
                  Data.voipHelper.mobileNumbers.get(i).countryCode = CountryListAdapter.visibleCountries.get(position).code;
                  break;
                }
              }
              ContactInfoActivity.mobileNumbersAdapter.notifyDataSetChanged();
            }
            else if (adapter.equals("Home"))
            {
              for (int i = 0; i < Data.voipHelper.homeNumbers.size(); i++) {
                if (Data.voipHelper.homeNumbers.get(i).number.equals(Data.deviceId))
                {
                  Data.voipHelper.homeNumbers.get(i).number = contact_new;
                  Data.voipHelper.homeNumbers.get(i).countryCode = CountryListAdapter.visibleCountries.get(position).code;
                  break;
                }
              }
              ContactInfoActivity.homeNumbersAdapter.notifyDataSetChanged();
            }
            else if (adapter.equals("Office"))
            {
              for (int i = 0; i < Data.voipHelper.officeNumbers.size(); i++) {
                if (Data.voipHelper.officeNumbers.get(i).number.equals(Data.deviceId))
                {
                  Data.voipHelper.officeNumbers.get(i).number = contact_new;
                  Data.voipHelper.officeNumbers.get(i).countryCode = CountryListAdapter.visibleCountries.get(position).code;
                  break;
                }
              }
              ContactInfoActivity.officeNumbersAdapter.notifyDataSetChanged();
            }
          }
          // Cleared only after the lookups above, which all compare against Data.deviceId.
          // Clearing it earlier would make them match an empty number instead.
          Data.sessionToken = "";
          Data.deviceId = "";
          CountryChangeActivity.this.finish();
        }
      });
    }
    else
    {
      this.countriesList.setItemsCanFocus(false);
      this.countriesList.setClickable(false);
      this.countriesList.setDuplicateParentStateEnabled(false);
      this.countriesList.setFocusable(false);
      this.countriesList.setFocusableInTouchMode(false);
      this.countriesList.setPressed(false);
      this.countriesList.setPressed(false);
    }
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.country_selector_view);
    instance = this;
    Data.connectionState = "CountryChangeActivity";
    this.countriesList = ((ListView)findViewById(R.id.countries_list));
    this.searchInput = ((EditText)findViewById(R.id.inputSearch));
    showCountries(Data.countries);
    this.searchInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {}
      
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
        // Unlike the city search, '+' is passed to the filter unchanged.
        CountryChangeActivity.this.countryAdapter.filterCountries(s.toString());
      }
    });
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    // appVisible is false while this screen is paused and true again once it resumes.
    MainActivity.appVisible = false;
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
    MainActivity.appVisible = true;
    // Re-adds the floating call view on resume during a call. Any failure is printed and ignored.
    try
    {
      if (Data.activeCall) {
        CallOverlayViewService.windowManager.addView(CallOverlayViewService.floatingView, CallOverlayViewService.layoutParams);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
