/*
 * Last tutorial page: its done label closes the hosting activity through the static reference
 * ViewPagerFragmentActivity keeps.
 */
package com.quatelin.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatelin.R;

public class TutorialPageThreeFragment extends Fragment {

  private TextView doneButton;

  public TutorialPageThreeFragment() {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View fragmentView = inflater.inflate(R.layout.tutorial_tab3, container, false);

    doneButton = (TextView) fragmentView.findViewById(R.id.tvDone);

    doneButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        // Finishing leads to the activity's onDestroy, which may then open another screen or
        // toggle the main panel.
        ViewPagerFragmentActivity.currentActivity.finish();
      }
    });

    if (container == null) {
      return null;
    }

    return fragmentView;
  }
}
