/*
 * Hosts the three-page tutorial. onCreate reads an optional "type" extra, builds the pager and its
 * dot indicator, and loads recent calls. The page fragments use the static viewPager and
 * currentActivity to change page and to finish, so setupViewPager must run before any page button
 * is used. When the activity is destroyed after being launched without a type, it sends an
 * analytics event and picks the next screen from the client action code.
 */
package com.quatelin.tutorial;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.google.android.gms.analytics.Tracker;
import com.quatelin.R;
import com.quatelin.main.MainActivity;
import com.quatelin.main.chats.RecentCallsFragment;
import com.quatelin.settings.PurchaseNumberActivity;
import com.quatelin.tutorial.viewpagerindicator.CirclePageIndicator;
import com.quatelin.tutorial.viewpagerindicator.IndicatorPageChangeListener;

import data.Data;
import data.IdentityPrefs;

import java.util.List;
import java.util.Vector;

public class ViewPagerFragmentActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {

  /**
   * Static so the page fragments can reach it; it holds the pager of the most recently created
   * instance.
   */
  public static ViewPager viewPager;
  /**
   * Set in onCreate and finished by the done label on the last page.
   */
  public static Activity currentActivity;

  private PagerAdapter pagerAdapter;
  private final String logTag = "ViewPagerFragmentActivity";
  private IndicatorPageChangeListener pageIndicator = null;
  /**
   * Stays empty when the launch intent has no "type" extra, and only then does onDestroy do its
   * follow-up work.
   */
  private String launchType = "";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    super.setContentView(R.layout.viewpager_layout);

    currentActivity = this;
    launchType = "";
    Bundle extras = getIntent().getExtras();
    if (extras != null && extras.containsKey("type")) {
      launchType = extras.getString("type");
    }
    setupViewPager();

    // A failure while loading recent calls is printed and ignored, so the tutorial still opens.
    try {
      RecentCallsFragment.loadRecentCalls();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void setupViewPager() {
    // init fragments
    List<Fragment> fragments = new Vector<Fragment>();
    // The order of these adds fixes positions 0, 1 and 2, which the next buttons pass to
    // setCurrentItem.
    fragments.add(Fragment.instantiate(ViewPagerFragmentActivity.this, TutorialPageOneFragment.class.getName()));
    fragments.add(Fragment.instantiate(ViewPagerFragmentActivity.this, TutorialPageTwoFragment.class.getName()));
    fragments.add(Fragment.instantiate(ViewPagerFragmentActivity.this, TutorialPageThreeFragment.class.getName()));
    pagerAdapter = new TutorialPagerAdapter(super.getSupportFragmentManager(), fragments);

    viewPager = (ViewPager) super.findViewById(R.id.viewpager);
    viewPager.setAdapter(pagerAdapter);
    viewPager.addOnPageChangeListener(this);

    // setup page indicator
    CirclePageIndicator pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
    // set color and radius of dots
    float radius = getResources().getDisplayMetrics().density * 6;
    pageIndicator.setRadius(radius);
    pageIndicator.setPageColor(Color.parseColor("#FFD1D1D1"));
    pageIndicator.setFillColor(Color.parseColor("#f53333"));
    pageIndicator.setStrokeColor(Color.parseColor("#FFD1D1D1"));
    // Multiplying by zero gives no stroke at any density.
    pageIndicator.setStrokeWidth(0 * getResources().getDisplayMetrics().density);
    // The local variable shadows the field, so the field is set explicitly here.
    this.pageIndicator = pageIndicator;
    pageIndicator.setViewPager(viewPager);
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (launchType.equals("")) {
      Tracker tracker = Data.getInstance().getTracker();
      // The action text joins the code to a fixed prefix, so for example 2001 gives "Client Action
      // 2001", labeled with the stored phone.
      tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Android").setAction("Client Action " + Data.getClientAction()).setLabel(IdentityPrefs.getPhone()).build());
      // Codes 2001 and 2010 both open PurchaseNumberActivity with a fade, 2010 also sets the
      // show-recents flag first, and any other code toggles the main panel.
      switch (Data.getClientAction()) {
        case 2001:
          Intent intent = new Intent(this, PurchaseNumberActivity.class);
          startActivity(intent);
          overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
          break;
        case 2010:
          Data.setShowRecents(true);
          Intent intent1 = new Intent(this, PurchaseNumberActivity.class);
          startActivity(intent1);
          overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
          break;
        default:
          MainActivity.togglePanel();
          break;
      }
    }
  }

  @Override
  public void onPageScrollStateChanged(int value) {
  }

  @Override
  public void onPageSelected(int value) {
  }
}
