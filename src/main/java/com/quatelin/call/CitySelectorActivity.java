/*
 * City picker for the number purchase flow. onCreate lists Data.cities sorted by name, and the
 * search box filters the adapter as the user types, removing '+' first. Tapping a city writes it
 * into PurchaseNumberActivity's static views (city info, apply icon, continue-button padding, step
 * image) and closes the picker. onResume sets MainActivity.appVisible and re-adds the call overlay
 * view when a call is active.
 */
package com.quatelin.call;

import adapters.CityListAdapter;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.quatelin.R;
import com.quatelin.main.MainActivity;
import com.quatelin.settings.PurchaseNumberActivity;

import data.Data;
import data.City;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import services.CallOverlayViewService;

import utils.Utils2;

public class CitySelectorActivity
  extends Activity
{
  public static Activity instance = null;
  private ListView citiesList;
  private CityListAdapter cityAdapter;
  EditText searchInput;
  private boolean initialized = false;
  /**
   * Never set to true in this class, so showCities always takes the click-listener branch.
   */
  private boolean readOnly = false;
  
  /**
   * The list is sorted in place by name, ignoring case, so Data.cities is reordered too.
   */
  public void showCities(ArrayList<City> lists_countries)
  {
    Collections.sort(lists_countries, new Comparator<City>() {
      // Case is ignored, so "paris" and "Paris" compare equal and keep their relative order, since
      // Collections.sort is stable.
      public int compareCities(City c1, City c2)
      {
        return c1.name.compareToIgnoreCase(c2.name);
      }

      @Override
      public int compare(City c1, City c2)
      {
        return compareCities(c1, c2);
      }
    });
    this.cityAdapter = new CityListAdapter(lists_countries);
    this.citiesList.setAdapter(this.cityAdapter);
    if (!this.readOnly)
    {
      this.citiesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id)
          {
              // The city is looked up in the adapter by the tapped position.
              PurchaseNumberActivity.applyCityInfo(CitySelectorActivity.this.cityAdapter.getCity(position));
              PurchaseNumberActivity.applyIcon.setImageResource(R.drawable.apply);
              // 50 dp is converted to pixels for this screen's density and used as the left
              // padding, while the right padding of 10 is in raw pixels.
              final float pxdpi = Utils2.dpToPx(50, CitySelectorActivity.this);
              PurchaseNumberActivity.continueButton.setPadding((int)pxdpi, 0, 10, 0);
              PurchaseNumberActivity.step5Image.setImageResource(R.drawable.step_check);
            CitySelectorActivity.this.finish();
          }
      });
    }
    else
    {
      this.citiesList.setItemsCanFocus(false);
      this.citiesList.setClickable(false);
      this.citiesList.setDuplicateParentStateEnabled(false);
      this.citiesList.setFocusable(false);
      this.citiesList.setFocusableInTouchMode(false);
      this.citiesList.setPressed(false);
      this.citiesList.setPressed(false);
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
    Data.connectionState = "CitySelectorActivity";
    this.citiesList = ((ListView)findViewById(R.id.countries_list));
    this.searchInput = ((EditText)findViewById(R.id.inputSearch));
    showCities(Data.cities);
    this.searchInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {}
      
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
        String text = s.toString();
        // Only a leading '+' triggers removal, but then every '+' is removed. For example, "+3+4"
        // becomes "34". Empty text goes straight to the filter.
        if (!text.equals(""))
        {
          boolean withPlus = text.startsWith("+");
          if (withPlus) {
            text = text.replace("+", "");
          }
        }
        CitySelectorActivity.this.cityAdapter.filterCities(text);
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
    // Any exception while re-adding the overlay is printed and ignored, so resume completes.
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
