/*
 * Launches SplashScreen under Robolectric and reads the next activity it started to learn where it
 * routes. Storing a UserProfile on AppController before the launch changes the target from
 * LoginActivity to TabActivity. The second test then builds TabActivity from that same intent and
 * compares every tab's label size and icon height with those of the Camera tab.
 */
package com.beltevik.lansator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import app.model2.UserProfile;

import com.beltevik.lansator.activities.LoginActivity;
import com.beltevik.lansator.activities.TabActivity;
import com.beltevik.lansator.views.widgets.TabLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: the launcher routes to the login screen, or to the five tabs (their labels fitting the bar) for a stored login. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    /**
     * Runs once before any test in the class. TestServer.start returns at once if something
     * already answers on its port.
     */
    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    /**
     * Only the first started intent is read, and its component names the screen the launcher
     * picked.
     */
    private static Intent route() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void loggedOutStartShowsTheLoginScreen() {
        assertEquals(LoginActivity.class.getName(), route().getComponent().getClassName());
    }

    @Test
    public void storedLoginStartShowsTheFiveTabs() {
        UserProfile profile = new UserProfile();
        profile.token = "token";
        profile.username = "someone";
        // In this test, a token and a username are enough for the launcher to take the signed-in
        // route.
        AppController.instance.setUserProfile(profile);
        Intent next = route();
        assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());

        TabActivity tabs = Robolectric.buildActivity(TabActivity.class, next).setup().get();
        TabLayout tabLayout = tabs.tabLayout;
        assertEquals(5, tabLayout.getTabCount());
        String[] titles = {"Home", "Explore", "Camera", "Activity", "Profile"};
        // Camera, Activity and Profile (custom views) fit the bar; Home and Explore must be laid out as they are
        TextView fitting = tabLayout.getChildAt(2).findViewById(android.R.id.text1);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabLayout.getTabAt(i).text.toString());
            TextView label = tabLayout.getChildAt(i).findViewById(android.R.id.text1);
            assertEquals(titles[i], fitting.getTextSize(), label.getTextSize(), 0f);
            assertEquals(titles[i], tabLayout.getChildAt(2).findViewById(android.R.id.icon).getHeight(),
                    tabLayout.getChildAt(i).findViewById(android.R.id.icon).getHeight());
        }
        // A newly opened tab screen starts on the HOME tab.
        assertEquals(TabActivity.Tab.HOME, tabs.currentTab);
    }
}
