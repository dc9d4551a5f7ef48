/*
 * Reports location from the platform LocationManager using both the network and GPS providers.
 * start first emits one cached fix, preferring the GPS last-known location over the network one.
 * It then registers one listener per provider for updates every second. SecurityException and
 * IllegalArgumentException are swallowed, so a missing permission or an unknown provider only
 * skips the step it affects. stop unregisters both listeners and clears the manager and the
 * listeners, so the next start rebuilds them.
 */
package app.location.providers;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import app.model2.LocationInfo;
import app.share.TitledSelectListener;

public class LocationManagerProvider implements LocationSource {
    public TitledSelectListener listener;
    public LocationManager locationManager;
    public LocationListenerBase gpsListener;
    public LocationListenerBase networkListener;

    public final LocationInfo toGeoFix(Location location) {
        return new LocationInfo(location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getAccuracy(), location.getProvider(), location.getTime());
    }

    @Override
    public void setListener(TitledSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean start(Context context) {
        // Listeners are created only when absent, so a second start without a stop reuses the same
        // listener objects.
        if(gpsListener == null) {
            gpsListener = new LocationListenerBase() {
                @Override
                public void onLocationChanged(Location location) {
                    if (listener != null) {
                        // Titles show which update path produced the fix: GPS updates end in
                        // "gps_DEFAULT" and network updates in "network_DEFAULT".
                        listener.onSelected(toGeoFix(location), LocationManager.GPS_PROVIDER + "_DEFAULT");
                    }
                }
            };
        }
        if(networkListener == null) {
            networkListener = new LocationListenerBase() {
                @Override
                public void onLocationChanged(Location location) {
                    if (listener != null) {
                        listener.onSelected(toGeoFix(location), "network_DEFAULT");
                    }
                }
            };
        }

        if(locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        // bestLoc holds the cached network fix. Each of the two variables stays null if its call
        // throws or nothing is cached.
        Location bestLoc = null;
        Location gps = null;
        try {
            bestLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException ex){

        } catch (IllegalArgumentException e) {

        }
        try {
            gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException ex) {

        } catch (IllegalArgumentException e) {

        }

        // Example: the network fix is cached and the GPS fix is not. gps is null, so it takes
        // bestLoc and is reported as "network_DEFAULT". When both are cached, the GPS fix wins.
        if ((bestLoc != null || gps != null) && listener != null) {
            if (gps == null) {
                gps = bestLoc;
            }
            listener.onSelected(toGeoFix(gps), gps.getProvider() + "_DEFAULT");
        }

        try {
            // Minimum time is 1000 ms and minimum distance is 0 m, so updates are never filtered
            // by movement. Each provider has its own try block, so a failure for one still lets
            // the other register.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, networkListener);
        } catch (SecurityException ex){

        } catch (IllegalArgumentException e) {

        }
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, gpsListener);
        } catch (SecurityException ex){

        } catch (IllegalArgumentException e) {

        }

        // Returns true even if both registrations failed.
        return true;
    }

    @Override
    public boolean stop() {
        if(locationManager != null) {
            if(gpsListener != null) {
                try {
                    locationManager.removeUpdates(gpsListener);
                } catch (SecurityException ex){
                }
            }
            if(networkListener != null) {
                try {
                    locationManager.removeUpdates(networkListener);
                } catch (SecurityException ex){
                }
            }
        }
        // The fields are cleared even when the manager was already null.
        locationManager = null;
        gpsListener = null;
        networkListener = null;
        return true;
    }

    /**
     * Empty defaults for the other LocationListener callbacks, so the two listeners in start only
     * implement onLocationChanged.
     */
    public abstract class LocationListenerBase implements LocationListener {
        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }
}
