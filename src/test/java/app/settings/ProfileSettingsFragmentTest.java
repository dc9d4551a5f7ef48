/*
 * Tests that drive the signed-in user's settings screens inside a Robolectric TabActivity and
 * check that each change reaches AppController's shared state, the local TestServer and the
 * visible rows. Each test signs in first, then opens the tabs and reaches a settings fragment
 * through the activity's navigator. Preference changes are made by calling a preference's change
 * listener directly, and their effects are awaited with waitFor because the server round trip is
 * asynchronous. Because AppController.userProfile and AppController.instance are shared, profile
 * replies from start-up can overwrite a fresh change, so the change-making tests open the tabs
 * through openTabsWithOwnProfileLoaded, which waits for those replies first.
 */
package app.settings;

import static com.beltevik.lansator.TestApp.openSettings;
import static com.beltevik.lansator.TestApp.openTabs;
import static com.beltevik.lansator.TestApp.signIn;
import static com.beltevik.lansator.TestApp.signup;
import static com.beltevik.lansator.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.TextView;

import androidx.preference.EditTextPreference;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;

import app.gallery.ProfileFragment;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.TestServer;
import com.beltevik.lansator.activities.LoginActivity;
import com.beltevik.lansator.activities.TabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Job 17 against the stand-in server: a new display name typed in the profile settings reaches the server and the own
 * profile and its tab's title; and the settings screen (PreferencesFragment) opened from the own profile.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsFragmentTest {

    /**
     * Checks the new name three ways: in the shared profile, in the preference's title, and in a
     * fresh settings screen opened after going back.
     */
    @Test
    public void changeDisplayName() throws Exception {
        TestServer.start();
        signup(Robolectric.buildActivity(LoginActivity.class).setup().get(), "secret123");

        // Waits for the start-up profile loads first, so a late reply cannot put the old name back
        // after the change below.
        TabActivity tabs = openTabsWithOwnProfileLoaded();
        ProfileSettingsFragment settings = openProfileSettings(tabs);
        EditTextPreference fullName = settings.findPreference("name");

        // callChangeListener runs the listener as a confirmed edit would, so the request goes to
        // the server without any typing into the dialog.
        fullName.callChangeListener("Ada Lovelace");
        waitFor(() -> "Ada Lovelace".equals(AppController.userProfile.displayName));

        assertEquals("Ada Lovelace", AppController.userProfile.displayName);
        assertEquals("Ada Lovelace", fullName.getTitle().toString());

        tabs.onBackPressed();
        tabs.navigator.openEditProfile(false);
        // The != settings check demands a new fragment instance, so the title read below comes
        // from a freshly built screen and not from the old one.
        waitFor(() -> tabs.navigator.currentFragment() instanceof ProfileSettingsFragment && tabs.navigator.currentFragment() != settings);
        EditTextPreference reopened = ((ProfileSettingsFragment) tabs.navigator.currentFragment()).findPreference("name");
        assertEquals("Ada Lovelace", reopened.getTitle().toString());
    }

    @Test
    public void versionRowIsDrawnInAnOpaqueColour() throws Exception {
        signIn("c");
        PreferencesFragment settings = openSettings(openTabs());
        RecyclerView list = settings.getListView();
        // RecyclerView only has child views for rows on screen, and title() scans only those, so
        // the list is scrolled to its last row before the scan.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);

        // Color.alpha gives 0 to 255, so 255 means the text colour is fully opaque.
        assertEquals(255, Color.alpha(title(list, "VERSION: ").getCurrentTextColor()));
    }

    @Test
    public void bioRowShowsItsHint() throws Exception {
        signIn("h");
        TabActivity tabs = openTabs();
        RecyclerView list = openProfileSettings(tabs).getListView();

        assertEquals(255, Color.alpha(title(list, "A little about yourself").getCurrentTextColor()));
    }

    /** The drawn row title of the list that starts with this text (waits for it). */
    private static TextView title(RecyclerView list, String start) throws InterruptedException {
        // A one-element array lets the lambda store its find, because a lambda can only capture
        // effectively final locals.
        TextView[] found = new TextView[1];
        waitFor(() -> {
            // Only attached children are scanned, so a row that is not laid out is never found and
            // the wait goes on.
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(android.R.id.title);
                // Matching on the start lets a title that carries a value after its label match;
                // if several rows match, the last one scanned wins.
                if (title != null && title.getText().toString().startsWith(start)) {
                    found[0] = title;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Settings > Edit profile, opened as the Settings row opens it (waits for it). */
    private static ProfileSettingsFragment openProfileSettings(TabActivity tabs) throws InterruptedException {
        tabs.navigator.openEditProfile(false);
        // The fragment transaction runs after openEditProfile returns, so the test waits before
        // casting currentFragment().
        waitFor(() -> tabs.navigator.currentFragment() instanceof ProfileSettingsFragment);
        return (ProfileSettingsFragment) tabs.navigator.currentFragment();
    }

    /**
     * The main screen once the start's own-profile loads (one at once, UserDataLoader's 500 ms later) have landed, so no
     * reply of theirs can set an old value back after a change.
     */
    private static TabActivity openTabsWithOwnProfileLoaded() throws InterruptedException {
        // Atomic counters give the listener and the waitFor lambda one mutable count each that
        // both can reach.
        AtomicInteger queued = new AtomicInteger();
        AtomicInteger finished = new AtomicInteger();
        RequestQueue.RequestEventListener loads = (request, event) -> {
            // Only requests for the own profile are counted; every other request on the shared
            // queue is ignored.
            if (!request.getUrl().contains("/user/profile?access_token=")) {
                return;
            }
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                queued.incrementAndGet();
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                finished.incrementAndGet();
            }
        };
        AppController.instance.getRequestQueue().addRequestEventListener(loads);
        TabActivity tabs = openTabs();
        // Moves the main looper's clock on by one second, which runs tasks posted with a delay
        // under that, such as a load started 500 ms later, so it is queued before counting ends.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        shadowOf(tabs.getHandler().getLooper()).idle();
        // Queued and finished counts are equal once every counted load has ended; the loopers are
        // run first because with nothing queued yet, 0 == 0 would pass at once.
        assertTrue(waitFor(() -> finished.get() == queued.get()));
        // The queue belongs to the process-wide AppController, so the listener is removed to stop
        // it counting in later steps or tests.
        AppController.instance.getRequestQueue().removeRequestEventListener(loads);
        return tabs;
    }

    @Test
    public void newUsernameIsTheOneTheProfileTabShows() throws Exception {
        String name = signIn("w");
        TabActivity tabs = openTabsWithOwnProfileLoaded();
        // Selects the tab at index 4 so that going back from settings lands on a ProfileFragment,
        // as the cast below requires.
        tabs.tabLayout.getTabAt(4).select();
        ProfileSettingsFragment settings = openProfileSettings(tabs);

        settings.findPreference("username").callChangeListener(name + "x");
        // The gallery key follows the username, so it equals the new name once the change has been
        // accepted.
        assertTrue(waitFor(() -> (name + "x").equals(AppController.instance.getGalleryKey())));
        tabs.onBackPressed();
        ProfileFragment profile = (ProfileFragment) tabs.navigator.currentFragment();
        // The profile fragment loads its data asynchronously, so profile.profile stays null until
        // the reply lands.
        waitFor(() -> profile.profile != null);

        assertEquals(name + "x", profile.profile.userName);
    }

    @Test
    public void eachNewFullNameIsTheOwnProfileTabsTitle() throws Exception {
        signIn("f");
        TabActivity tabs = openTabsWithOwnProfileLoaded();
        tabs.tabLayout.getTabAt(4).select();
        // Two names in turn check that a second change updates the tab's title too, not only the
        // first; settings are reopened for each.
        for (String name : new String[] {"Ada Lovelace", "Ada King"}) {
            openProfileSettings(tabs).findPreference("name").callChangeListener(name);
            waitFor(() -> name.equals(AppController.userProfile.displayName));
            tabs.onBackPressed();
            waitFor(() -> name.equals(tabs.titleText.getText().toString()));

            assertEquals(name, tabs.titleText.getText().toString());
        }
    }

    @Test
    public void settingsTitleShowsBesideTheBackButton() throws Exception {
        signIn("b");
        TabActivity tabs = openTabs();
        openSettings(tabs);
        int[] back = new int[2];
        int[] title = new int[2];
        tabs.leftButton.getLocationOnScreen(back);
        tabs.titleText.getLocationOnScreen(title);

        assertEquals("Settings", tabs.titleText.getText().toString());
        // back[0] + width is the back button's right edge, so the title must start at or right of
        // it; for a button at x 0 that is 48 px wide, the title's x must be at least 48.
        assertTrue(title[0] >= back[0] + tabs.leftButton.getWidth());
    }

    @Test
    public void fullNameEqualToUsernameIsRefused() throws Exception {
        signIn("s"); // a real token: the screen's activity check would sign a made-up one out, in a later test too
        TabActivity tabs = openTabs();
        ProfileSettingsFragment settings = openProfileSettings(tabs);

        // The gallery key is the username here, so the full name offered equals it; the listener's
        // boolean result tells whether the change is accepted.
        boolean accepted = settings.findPreference("name").callChangeListener(AppController.instance.getGalleryKey());

        assertEquals(false, accepted);
    }

    @Test
    public void newAvatarIsUploaded() throws Exception {
        String name = signIn("v");
        TabActivity tabs = openTabsWithOwnProfileLoaded();
        ProfileSettingsFragment settings = openProfileSettings(tabs);

        settings.launchImagePicker();
        // The picker's result is fed straight to onActivityResult with an 8 by 8 bitmap in the
        // "data" extra, as a picked photo arrives.
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        settings.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // String.valueOf turns a null thumbnail into the text "null", so the check does not throw
        // before the upload lands.
        waitFor(() -> String.valueOf(AppController.userProfile.thumbnail).contains("/media/avatar/"));

        // The avatar path holds the username in lower case, and the server's own profile lookup
        // must list the new avatar as well.
        assertTrue(AppController.userProfile.thumbnail.contains("/media/avatar/" + name.toLowerCase() + "/"));
        assertTrue(TestServer.get(TestServer.API + "user/profile?user=" + name).contains("/media/avatar/"));
    }
}
