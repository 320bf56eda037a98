package com.github.ppamorim.dragger;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Stand-in for the Dragger library's DraggerActivity, written for this project: an activity whose
 * content is put in a DraggerView (over the shadowResID layout, if one is set), so that it is
 * closed by dragging it away or, with back, slid out.
 */
public class DraggerActivity extends AppCompatActivity {

    /** The layout shown under the dragged content; -1 for none. */
    protected int shadowResID = -1;

    private DraggerView draggerView;

    @Override
    public void setContentView(int layoutResID) {
        draggerView = new DraggerView(this);
        draggerView.initView();
        draggerView.addViewOnDrag(inflateLayout(layoutResID));
        if (shadowResID != -1) {
            draggerView.addViewOnShadow(inflateLayout(shadowResID));
        }
        super.setContentView(draggerView);
    }

    protected View inflateLayout(int layoutResID) {
        return getLayoutInflater().inflate(layoutResID, null);
    }

    public void setDraggerPosition(DraggerPosition draggerPosition) {
        draggerView.setDraggerPosition(draggerPosition);
    }

    public void setDraggerLimit(float draggerLimit) {
        draggerView.setDraggerLimit(draggerLimit);
    }

    @Override
    public void onBackPressed() {
        draggerView.closeActivity();
    }
}
