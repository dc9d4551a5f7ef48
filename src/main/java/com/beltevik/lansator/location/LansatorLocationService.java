package com.beltevik.lansator.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.data.LocationInfo;
import com.beltevik.lansator.events.EventLocationRetrieved;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Wraps one ILocationService. It keeps the best fix seen so far and forwards only fixes that beat
 * it to the event bus and the listener.
 */
public class LansatorLocationService implements LocationListener {
    private static final boolean VERBOSE = false;
    private static final String TAG = LansatorLocationService.class.getName();
    private static final int TWO_MINUTES = 1000 * 60 * 2;
    private ILocationService locationService;
    private LocationListener locationListener;
    private LocationInfo bestLocation;
    private boolean hasStarted = false;

    private int maxMillisToWait = -1;

    Timer timer;

    /**
     * Determines whether one Location reading is better than the current Location fix
     *
     * @param location            The new Location that you want to evaluate
     * @param currentBestLocation The current Location fix, to which you want to compare the new one
     */
    private synchronized boolean isBetterLocation(@Nullable LocationInfo location, @Nullable LocationInfo currentBestLocation) {
        boolean result = true;
        if (currentBestLocation == null) {
            // A new location is always better than no location
        } else {
            if (location == null) {
                // A null is never better than a valid location
                result = false;
            } else {
                // Check whether the new location fix is newer or older
                long timeDelta = location.getTime() - currentBestLocation.getTime();
                boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
                boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
                boolean isNewer = timeDelta > 0;

                // If it's been more than two minutes since the current location, use the new location
                // because the user has likely moved
                if (isSignificantlyNewer) {
                    // Significantly newer, use the new location
                } else if (isSignificantlyOlder) {
                    // If the new location is more than two minutes older, it must be worse
                    result = false;
                } else {
                    // Check whether the new location fix is more or less accurate
                    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                    boolean isLessAccurate = accuracyDelta > 0;
                    boolean isMoreAccurate = accuracyDelta < 0;
                    boolean isSignificantlyLessAccurate = accuracyDelta > 200;
                    // Check if the old and new location are from the same provider
                    boolean isFromSameProvider = Objects.equals(location.getProvider(),
                            currentBestLocation.getProvider());

                    // Determine location quality using a combination of timeliness and accuracy
                    if (isMoreAccurate) {
                        // More accurate
                    } else if (isNewer && !isLessAccurate) {
                        // Newer and not less accurate
                    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                        // Newer and not significantly less accurate and from the same provider
                    } else {
                        result = false;
                    }
                }
            }
        }

        return result;
    }

    /**
     * The callback is never called when no source is set. A Google Play services source checks the
     * settings itself. Any other source gets a result from the system settings and permissions.
     */
    public void checkSettings(Context ctx, ILocationSettingsCallback callback) {
        if (locationService != null) {
            if (locationService instanceof GooglePlayServiceLocationService) {
                ((GooglePlayServiceLocationService) locationService).checkLocationSettings(callback);
            } else {
                boolean locationServicesEnabled;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    int locationMode = 0;

                    try {
                        // If the setting is missing, locationMode stays 0, which is
                        // LOCATION_MODE_OFF, so location counts as disabled.
                        locationMode = Settings.Secure.getInt(ctx.getContentResolver(), Settings.Secure.LOCATION_MODE);

                    } catch (Settings.SettingNotFoundException e) {
                        e.printStackTrace();
                    }

                    locationServicesEnabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
                } else {
                    String locationProviders = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

                    // Before KitKat, a null or empty list of allowed providers means location is
                    // off.
                    locationServicesEnabled = !TextUtils.isEmpty(locationProviders);
                }

                boolean coarsePermissionCheck = ContextCompat.checkSelfPermission(ctx,
                        Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED;
                boolean finePermissionCheck = ContextCompat.checkSelfPermission(ctx,
                        Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED;

                int result = 0;
                // Either coarse or fine permission is enough. Only both missing, or location being
                // off, gives a nonzero result.
                if (!locationServicesEnabled || (!coarsePermissionCheck && !finePermissionCheck)) {
                    // location is disabled or no location permission has been granted
                    result = 6;
                }

                callback.onResult(result);
            }
        }
    }

    @Nullable
    public LocationInfo getCurrentLocation() {
        // Null until the first fix has been accepted.
        if (bestLocation == null) {
        }
        return bestLocation;
    }

    public ILocationService getLocationService() {
        return locationService;
    }

    @Override
    public void onLocationChanged(@NonNull LocationInfo location, String provider) {
        // Fixes that lose to the current best are dropped silently. They reach neither the event
        // bus nor the listener.
        if (isBetterLocation(location, bestLocation)) {
            bestLocation = location;
            AppController.eventBus.post(new EventLocationRetrieved(bestLocation, provider));
            if (locationListener != null) {
                locationListener.onLocationChanged(location, provider);
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        if (locationListener != null) {
            locationListener.onStatusChanged(provider, status, extras);
        }
    }

    public void setLocationListener(LocationListener locationListener) {
        this.locationListener = locationListener;
    }

    public void setLocationService(ILocationService service) {
        this.locationService = service;
    }

    public void setMaxMillisToWait(int maxMillisToWait) {
        this.maxMillisToWait = maxMillisToWait;
    }

    /**
     * Returns true only on the call that actually starts. While hasStarted is true, further calls
     * return false until stopLocationUpdates resets the flag.
     */
    public synchronized boolean startLocationUpdates(Context ctx) {
        boolean result = false;
        if (hasStarted) {
            // already started, nothing to do
        } else {
            hasStarted = true;
            // pick a location service when none has been set
            if (locationService == null) {
                LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

                    // A result of 0 selects Google Play services. Any other result selects Baidu.
                    if (GoogleApiAvailability.a().a(ctx) == 0) {
                        locationService = new GooglePlayServiceLocationService();
                    } else {
                        locationService = new BaiduLocationService();
                    }
                } else {
                    // if no location services is available exit.
                    hasStarted = false;
                    return false;
                }
            }

            if (locationService != null) {
                locationService.setLocationListener(this);
                try {
                    locationService.start(ctx);
                } catch (Exception e) {
                    // fallback on default location service
                    locationService.setLocationListener(null);
                    locationService = null;
                    locationService = new DefaultLocationService();
                    locationService.setLocationListener(this);
                    locationService.start(ctx);
                }
            }

            // A value of zero or less, the default of -1, means updates run until stopped
            // explicitly.
            if (maxMillisToWait > 0) {
                timer = new Timer();
                timer.schedule(new StopLocationService(), maxMillisToWait);
            }
            result = true;
        }
        return result;
    }

    public synchronized void stopLocationUpdates() {
        // Only stop the update if it is actually listening.
        if (locationService != null) {
            // The source object is kept after stop, so a later start reuses it instead of choosing
            // again.
            locationService.stop();
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        hasStarted = false;
    }


    class StopLocationService extends TimerTask {

        private final Timer owner = timer;

        @Override
        public void run() {
            // The field is cleared first so stopLocationUpdates skips cancel on the timer. This
            // runs on the Timer thread, not the main thread.
            synchronized (LansatorLocationService.this) {
                if (timer != owner) {
                    return;
                }
                timer = null;
                stopLocationUpdates();
            }
        }
    }
}
