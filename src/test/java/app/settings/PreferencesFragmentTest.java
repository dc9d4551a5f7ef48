package app.settings;

import static com.beltevik.lansator.TestApp.openSettings;
import static com.beltevik.lansator.TestApp.openTabs;
import static com.beltevik.lansator.TestApp.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;

import app.util.ViewUtils;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.activities.TabActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Settings → Color scheme: each pick turns the screens dark or light. Alone in its class: the night-mode call
 * recreates every AppCompat activity still open in the JVM, and Robolectric leaves those of earlier tests open.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesFragmentTest {

    @Test
    public void colourSchemePicksApplyAndTheLastHoldsAcrossANewStart() throws Exception {
        signIn("s");
        openTabs();
        // nothing picked yet: the start, the list and PreferencesFragment's reading all say dark
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals("Dark", ((ListPreference) openSettings((TabActivity) AppController.getCurrentActivity())
                .findPreference("usesTheme")).getValue());
        for (String scheme : new String[] {"Dark", "Light", "Dark"}) {
            // each pick recreates the screen: the one in front is the new one
            ListPreference list = openSettings((TabActivity) AppController.getCurrentActivity()).findPreference("usesTheme");
            assertTrue(list.callChangeListener(scheme));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertEquals(scheme.equals("Dark") ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO,
                    AppCompatDelegate.getDefaultNightMode());
            assertEquals(scheme.equals("Dark"), darkWithLightText(AppController.getCurrentActivity()));
        }

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        AppController.instance.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(darkWithLightText(openTabs()));
    }

    /** Whether the screen's background is dark and its text light (else light and dark). */
    private static boolean darkWithLightText(Activity screen) {
        boolean dark = Color.luminance(ViewUtils.resolveThemeColor(screen, android.R.attr.colorBackground)) < 0.5f;
        assertEquals(dark, Color.luminance(ViewUtils.resolveThemeColor(screen, android.R.attr.textColorPrimary)) > 0.5f);
        return dark;
    }
}
