/*
 * Drives SimplePlayerActivity from the tabs. One test follows Help to the tutorial list, reads the
 * launched intent and builds the player from it. It then checks that the surface background is
 * cleared once video shows, that the player is not yet finishing, and that it finishes at least
 * 1000 ms after opening. The other launches an unreachable URL and expects the player to close
 * with its background still set.
 */
package com.beltevik.lansator.videoplayer;

import static com.beltevik.lansator.TestApp.openTabs;
import static com.beltevik.lansator.TestApp.signIn;
import static com.beltevik.lansator.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.settings.PreferencesFragment;
import app.ui.TutorialFragment;

import com.beltevik.lansator.R;
import com.beltevik.lansator.activities.TabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job: from the own profile's settings a user opens Help and a tutorial; its video plays to the end and the player closes. */
@RunWith(RobolectricTestRunner.class)
public class SimplePlayerActivityTest {

    @Test
    public void tutorialFromHelpPlaysToItsEnd() throws Exception {
        signIn("t");
        TabActivity tabs = openTabs();
        // Tab index 4 is the one whose right button opens PreferencesFragment.
        tabs.navigator.selectTab(4);
        waitFor(() -> tabs.rightButton.isShown());
        tabs.rightButton.performClick();
        waitFor(() -> tabs.navigator.currentFragment() instanceof PreferencesFragment);
        ((PreferencesFragment) tabs.navigator.currentFragment()).findPreference("tutorials").performClick();
        waitFor(() -> tabs.navigator.currentFragment() instanceof TutorialFragment
                && ((TutorialFragment) tabs.navigator.currentFragment()).channelsGrid.getChildCount() > 0);
        ((TutorialFragment) tabs.navigator.currentFragment()).channelsGrid.getChildAt(0)
                .findViewById(R.id.tutorial_cell).performClick();

        Intent intent = shadowOf(tabs).getNextStartedActivity();
        assertEquals(SimplePlayerActivity.class.getName(), intent.getComponent().getClassName());
        long opened = System.currentTimeMillis(); // before the player's start, during which it may already play
        SimplePlayerActivity player = Robolectric.buildActivity(SimplePlayerActivity.class, intent).setup().get();
        // The surface's background is removed once the video shows.
        assertTrue(waitFor(() -> player.surfaceView.getBackground() == null));
        // Not finishing right after the first frame shows the video is still playing.
        assertFalse(player.isFinishing());
        assertTrue(waitFor(player::isFinishing));
        // At least 1000 ms must pass between opening and finishing, so the player did not close
        // straight away.
        assertTrue(System.currentTimeMillis() - opened >= 1000);
    }

    @Test
    public void videoThatCannotBeLoadedClosesThePlayer() throws Exception {
        TabActivity tabs = openTabs();
        // This URL cannot be loaded, so the player closes on its own.
        SimplePlayerActivity.launch(tabs, "http://tutorials.example/info/missing.webm", true);
        SimplePlayerActivity player = Robolectric.buildActivity(SimplePlayerActivity.class,
                shadowOf(tabs).getNextStartedActivity()).setup().get();

        assertTrue(waitFor(player::isFinishing));
        // The background is never cleared, since no frame was shown.
        assertTrue(player.surfaceView.getBackground() != null);
    }
}
