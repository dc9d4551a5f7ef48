/*
 * Connects to Google Play services location through a GoogleApiClient and relays its fixes to the
 * app's LocationListener as LocationInfo. start lazily creates gpsLocationListener and the client,
 * registers this object for both connection callbacks, then calls e on the client. onConnected
 * first reports the Location returned by LocationServices.b.a when there is one, then registers
 * the request from createLocationRequest with gpsLocationListener. Each fix is converted by
 * toLocationInfo and reported with "_GPS" appended to its provider name. stop removes the listener
 * when i is true, calls g and nulls both fields, so the next start builds them anew;
 * checkLocationSettings uses the client, which is null outside start and stop.
 */
package com.beltevik.lansator.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.beltevik.lansator.data.LocationInfo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;

public class GooglePlayServiceLocationService implements
        ILocationService,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = GooglePlayServiceLocationService.class.getName();
    /**
     * Suffix for every reported provider name: a Location whose getProvider() returns "network" is
     * reported as "network_GPS".
     */
    private static final String PROVIDER = "GPS";
    private static final boolean VERBOSE = false;

    private GoogleApiClient googleApiClient;
    private com.google.android.gms.location.LocationListener gpsLocationListener;

    /**
     * May be null; each delivery path reads it at the moment of delivery, so a listener set after
     * start still receives later fixes.
     */
    LocationListener locationListener;

    /**
     * Builds a new request with the same fixed values on each call, so the settings check and the
     * registered updates describe identical requests.
     */
    private LocationRequest createLocationRequest() {
        LocationRequest result = new LocationRequest();
        result.a(10000L);
        result.b(5000L);
        result.a(100);
        return result;
    }

    /**
     * Copies six fields with no null check, so callers must pass a non-null location.
     */
    final LocationInfo toLocationInfo(Location location) {
        LocationInfo result = new LocationInfo(
                location.getLatitude(),
                location.getLongitude(),
                location.getAltitude(),
                location.getAccuracy(),
                location.getProvider(),
                location.getTime()
        );
        return result;
    }

    /**
     * Dereferences googleApiClient, which is null before start and after stop; the callback
     * receives the int from the result's status.g().
     */
    public void checkLocationSettings(final ILocationSettingsCallback callback) {
        LocationSettingsRequest.Builder request =
                new LocationSettingsRequest.Builder().a(createLocationRequest());
        LocationServices.d.a(googleApiClient,request.a())
                .a(new ResultCallback<LocationSettingsResult>() {
                    @Override
                    public void onResult(LocationSettingsResult result) {
                        Status status = result.b();
                        callback.onResult(status.g());
                    }
                });
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Keeps a callback that arrives while googleApiClient is null from dereferencing it.
        if (googleApiClient != null) {
            Location location = LocationServices.b.a(googleApiClient);
            if (location != null && locationListener != null) {
                locationListener.onLocationChanged(
                        toLocationInfo(location), location.getProvider() + "_" + PROVIDER);
            }

            // Registration happens even when no initial location was reported or no listener is
            // set yet.
            LocationServices.b.a(googleApiClient, createLocationRequest(), gpsLocationListener);
        }
    }

    /**
     * Suspension and connection failure are both ignored, so neither reaches locationListener.
     */
    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void setLocationListener(LocationListener listener) {
        locationListener = listener;
    }

    @Override
    public boolean start(Context context) {
        // Created once and reused across repeated start calls until stop clears it.
        if (gpsLocationListener == null) {
            gpsLocationListener = new com.google.android.gms.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (locationListener != null) {
                        locationListener.onLocationChanged(
                                toLocationInfo(location), location.getProvider() + "_" + PROVIDER);
                    }
                }
            };
        }

        // The casts select the a overloads taking each callback interface, so this object is
        // registered for both connection callbacks.
        if (googleApiClient == null) {
            googleApiClient =
                    new GoogleApiClient.Builder(context)
                            .a((GoogleApiClient.ConnectionCallbacks) this)
                            .a((GoogleApiClient.OnConnectionFailedListener) this)
                            .a(LocationServices.a).b();
        }

        // Runs on every start, including when the client already existed.
        googleApiClient.e();
        // Always reports success; a failed connection goes to the empty onConnectionFailed.
        return true;
    }

    @Override
    public boolean stop() {
        if (googleApiClient != null) {
            // Removal is attempted only when i() is true and a listener exists; g() is called
            // regardless.
            if (googleApiClient.i() && gpsLocationListener != null) {
                LocationServices.b.a(googleApiClient, gpsLocationListener);
            }
            googleApiClient.g();
        }
        gpsLocationListener = null;
        googleApiClient = null;
        return true;
    }
}
