/*
 * Starts LansatorLocationBackgroundService with location permissions granted and GPS enabled,
 * feeds one simulated GPS fix, and checks that the static lastLocation holds its latitude and
 * longitude. The test clears lastLocation first, so the value can only come from this fix.
 */
package com.beltevik.lansator.services.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = android.app.Application.class)
public class LansatorLocationBackgroundServiceTest {

  @Test
  public void reportsHostLocationToReaders() {
    Context app = RuntimeEnvironment.getApplication();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    LansatorLocationBackgroundService.lastLocation = null;

    LansatorLocationBackgroundService service =
        Robolectric.buildService(LansatorLocationBackgroundService.class).create().get();
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(47.5);
    fix.setLongitude(19.04);
    fix.setTime(System.currentTimeMillis());
    // The simulated fix is delivered through the looper; idling it lets the service's listener run
    // before the asserts.
    shadowOf(manager).simulateLocation(fix);
    ShadowLooper.idleMainLooper();

    // 1e-9 leaves room only for floating-point rounding, e.g. 47.5 must read back as 47.5.
    assertEquals(47.5, LansatorLocationBackgroundService.lastLocation.latitude, 1e-9);
    assertEquals(19.04, LansatorLocationBackgroundService.lastLocation.longitude, 1e-9);

    // onDestroy is called directly because only the service, not its controller, was kept.
    service.onDestroy();
  }
}
