/*
 * First tutorial page: it inflates its layout and makes the next label move the shared pager owned
 * by ViewPagerFragmentActivity forward.
 */
package com.quatelin.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatelin.R;

public class TutorialPageOneFragment extends Fragment {

  private TextView nextButton;

  public TutorialPageOneFragment() {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View fragmentView = inflater.inflate(R.layout.tutorial_tab1, container, false);

    nextButton = (TextView) fragmentView.findViewById(R.id.tvNext);

    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        // Index 1 is the second page, because the activity adds pages one, two and three in that
        // order.
        ViewPagerFragmentActivity.viewPager.setCurrentItem(1);
      }
    });

    // With no container, the view that was already built and wired is discarded.
    if (container == null) {
      return null;
    }

    return fragmentView;
  }
}
