package dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.quatelin.main.MainActivity;

import data.Data;
import start.AppDriver;
import testing.FreeNumber;
import testing.Servers;
import testing.Users;
import utils.views.WebActivity;

/**
 * The rate dialog that the main screen shows after a call (MainActivity.showRatePopup, called by the
 * call overlay when it closes): up to three stars lead to the help dialog and its web page with
 * the rating, and the dialog is not shown again.
 */
@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {

    @Before
    public void servers() throws Exception {
        Servers.start();
    }

    @Test
    public void twoStarsLeadToTheHelpPageAndTheDialogIsNotShownAgain() throws Exception {
        AppDriver d = new AppDriver();
        String user = Users.registerThroughScreens(d, "Dana");
        FreeNumber.skip(d);
        MainActivity.showRatePopup();
        d.settle(300);
        assertTrue(ShadowDialog.getLatestDialog() instanceof RateDialog);
        d.tap("ivStar2");
        assertTrue(d.settleUntil(() -> ShadowDialog.getLatestDialog() instanceof RateHelpDialog, 5000));
        assertFalse(Data.isShowRatePopup());
        d.tap("tvLink");
        assertTrue(d.top() instanceof WebActivity);
        WebView page = d.top().findViewById(com.quatelin.R.id.wvWeb);
        assertEquals("http://help.example/help?user=" + user + "&rating=2", shadowOf(page).getLastLoadedUrl());

        d.back();
        MainActivity.showRatePopup();
        d.settle(300);
        assertTrue(ShadowDialog.getLatestDialog() instanceof RateHelpDialog);
    }
}
