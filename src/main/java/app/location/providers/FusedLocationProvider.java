/*
 * Streams fixes from the Google Play fused location client and forwards the newest fix of each
 * batch to the listener as a LocationInfo. start creates the client once, then registers a new
 * callback whose results are delivered on the main looper. stop unregisters that callback but
 * keeps the client for the next start. The callback reads the listener field on every delivery, so
 * the listener can be set or cleared at any time.
 */
package app.location.providers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Looper;

import app.model2.LocationInfo;
import app.share.TitledSelectListener;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

public class FusedLocationProvider implements LocationSource {
    public TitledSelectListener listener;
    public FusedLocationProviderClient locationClient;
    public LocationCallback locationCallback;

    @SuppressLint("MissingPermission")
    @Override
    public boolean start(Context context) {
        if(locationClient == null) {
            locationClient = LocationServices.getFusedLocationProviderClient(context);
        }
        if (locationClient != null) {
            // high accuracy, 10 s interval, 1 s fastest interval
            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(10 * 1000);
            locationRequest.setFastestInterval(1000);

            // The callback is kept in a field so that stop can pass the same object to
            // removeLocationUpdates.
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    Location location = null;
                    // The loop leaves location holding the last element. From a batch of three
                    // fixes only the third is reported, and an empty batch reports nothing.
                    for(Location loc : locationResult.getLocations()) {
                        location = loc;
                    }
                    if (location != null && listener != null) {
                        // The title is the fix's provider name followed by "_GPS".
                        listener.onSelected(toGeoFix(location), location.getProvider() + "_GPS");
                    }
                }
            };
            // Exceptions from this call are not caught here, so they leave start;
            // LocationTracker.start catches them and switches to LocationManagerProvider.
            locationClient.requestLocationUpdates(locationRequest,locationCallback, Looper.getMainLooper());
        }
        // Returns true even when no client was obtained.
        return true;
    }
    @Override
    public boolean stop() {
        if(locationClient != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }
        return true;
    }

    @Override
    public void setListener(TitledSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Copies latitude, longitude, altitude, accuracy, provider and time into a LocationInfo, with
     * the same mapping as LocationManagerProvider.
     */
    public final LocationInfo toGeoFix(Location location) {
        return new LocationInfo(location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getAccuracy(), location.getProvider(), location.getTime());
    }

}
