/*
 * Checks that ToggleSplash sets SplashScreen's component state from its boolean "enable" extra. It
 * does so only after a SplashScreen start; before one, the state stays at its default. toggle()
 * runs ToggleSplash and reads the state back from the package manager.
 */
package com.beltevik.lansator.activities;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ToggleSplashTest {

  /**
   * Builds ToggleSplash with the flag, runs create and start, and returns the component setting
   * PackageManager now holds for SplashScreen.
   */
  private int toggle(boolean enable) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ToggleSplash.class).putExtra("enable", enable);
    Robolectric.buildActivity(ToggleSplash.class, intent).create().start();
    return RuntimeEnvironment.getApplication().getPackageManager().getComponentEnabledSetting(
        new ComponentName(RuntimeEnvironment.getApplication(), SplashScreen.class));
  }

  @Test
  public void disablesAndEnablesSplashScreenAfterAnOrdinaryStart() {
    // Resets the static flag, then runs SplashScreen through setup so the later toggles run after
    // a full start.
    AppController.initialized = false;
    Robolectric.buildActivity(SplashScreen.class).setup();
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, toggle(false));
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, toggle(true));
  }

  @Test
  public void leavesSplashScreenAloneBeforeInitialization() {
    // With no SplashScreen start after the reset, toggle(false) changes nothing and the state
    // reads COMPONENT_ENABLED_STATE_DEFAULT.
    AppController.initialized = false;
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, toggle(false));
  }
}
