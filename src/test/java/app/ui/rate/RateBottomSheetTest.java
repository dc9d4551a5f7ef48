/*
 * sheetShownAfterStarts sets the start counter and rate-dialog state in the app's
 * PreferencesManager, points RateBottomSheet.tracker at it, builds a TabActivity and idles the
 * main looper so any fragment transaction commits. It then reports whether a RateBottomSheet was
 * added.
 */
package app.ui.rate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.util.PreferencesManager;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.activities.TabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 31: TabActivity offers the rate sheet only after more than 5 starts, and again after a decline only every 30th. */
@RunWith(RobolectricTestRunner.class)
public class RateBottomSheetTest {

    private static boolean sheetShownAfterStarts(int starts, int dialogState) {
        // The profile is given a token before TabActivity starts.
        AppController.userProfile.token = "rate-test";
        PreferencesManager prefs = AppController.instance.getPreferencesManager();
        RateBottomSheet.tracker = prefs;
        prefs.setApplicationStartUps(starts);
        prefs.setAppRateDialogState(dialogState);
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return tabs.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof RateBottomSheet);
    }

    @Test
    public void showsAfterMoreThanFiveStarts() {
        // Five starts are not enough; the sixth is the first that offers the sheet.
        assertFalse(sheetShownAfterStarts(5, 0));
        assertTrue(sheetShownAfterStarts(6, 0));
    }

    @Test
    public void afterDeclineOnlyEveryThirtiethStart() {
        // With state 1, 31 starts do not show the sheet and 60, a multiple of 30, does; state 2
        // keeps it hidden even at 60.
        assertFalse(sheetShownAfterStarts(31, 1));
        assertTrue(sheetShownAfterStarts(60, 1));
        assertFalse(sheetShownAfterStarts(60, 2));
    }
}
