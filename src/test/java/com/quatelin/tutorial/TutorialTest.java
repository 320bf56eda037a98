/*
 * Opens the tutorial from settings and walks its three pages. On each of the first two, it checks
 * the pager's current page and that page's indicator dot colour, then clicks that page's Next. On
 * the last page, it checks its dot and that the first dot is back to the unselected colour. It
 * then clicks Done and expects the main screen.
 */
package com.quatelin.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.quatelin.main.MainActivity;

import start.AppDriver;
import testing.FreeNumber;
import testing.Servers;
import testing.Users;

/**
 * The tutorial, as the settings screen plays it (MainActivity type PLAY_TUTORIAL): three pages, each
 * with its dot in the page indicator, Next, Next, Done, and back to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    @Before
    public void servers() throws Exception {
        Servers.start();
    }

    @Test
    public void settingsPlaysTheThreePagesAndReturnsToTheMainScreen() throws Exception {
        AppDriver d = new AppDriver();
        Users.registerThroughScreens(d, "Dana");
        FreeNumber.skip(d);
        d.tap("tvSettings");
        d.tap("tvTutorial");
        assertTrue(d.top() instanceof ViewPagerFragmentActivity);
        // Pages 0 and 1 have Next; the click goes to the page's own view, which is found through
        // the adapter.
        for (int page = 0; page < 2; page++) {
            assertEquals(page, ViewPagerFragmentActivity.viewPager.getCurrentItem());
            assertEquals(Color.parseColor("#f53333"), dot(page));
            pageView(page).findViewById(com.quatelin.R.id.tvNext).performClick();
            d.settle(300);
        }
        assertEquals(2, ViewPagerFragmentActivity.viewPager.getCurrentItem());
        assertEquals(Color.parseColor("#f53333"), dot(2));
        assertEquals(Color.parseColor("#FFD1D1D1"), dot(0));
        pageView(2).findViewById(com.quatelin.R.id.tvDone).performClick();
        d.settle(800);
        assertTrue(d.top() instanceof MainActivity);
    }

    private static View pageView(int page) {
        // Takes the page's fragment from the pager's adapter and returns its view.
        return ((TutorialPagerAdapter) ViewPagerFragmentActivity.viewPager.getAdapter()).getItem(page).getView();
    }

    /** The colour of the indicator's dot for the page, as drawn. */
    private static int dot(int page) {
        // Draws the indicator into a bitmap and reads the pixel at the page's dot.
        View indicator = ViewPagerFragmentActivity.currentActivity.findViewById(com.quatelin.R.id.indicator);
        Bitmap bitmap = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(bitmap));
        // Takes the dots to be 6 × 3 dp apart and centred, with the middle one at half the width.
        // With density 1 and a 100 px wide indicator, step is 18 and x is 32, 50 and 68 for pages
        // 0, 1 and 2.
        float step = indicator.getResources().getDisplayMetrics().density * 6 * 3;
        float x = (indicator.getWidth() - step * 2) / 2f + page * step;
        // Reads at half the height, the dots' centre line.
        return bitmap.getPixel((int) x, indicator.getHeight() / 2);
    }
}
