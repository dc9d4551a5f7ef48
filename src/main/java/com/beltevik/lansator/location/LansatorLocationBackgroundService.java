/*
 * onCreate installs a listener that copies each fix accepted by the wrapped
 * LansatorLocationService into the static lastLocation, then starts updates with the application
 * context, and onDestroy stops them. Callers use the static start and stop helpers, read
 * getLastLocation without binding, or bind to pick a source through the locator extra and reach
 * the instance through LocalBinder.
 */
package com.beltevik.lansator.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import androidx.annotation.Nullable;

import com.beltevik.lansator.data.LocationInfo;

/**
 * Started service that keeps a LansatorLocationService running and records its accepted fixes in
 * lastLocation.
 */
public class LansatorLocationBackgroundService extends Service {
    public static final String LANSATOR_LOCATION_DEFAULT = "DEFAULT";
    public static final String LANSATOR_LOCATION_GPS = "GPS";
    public static final String LANSATOR_LOCATION_BAIDU = "BAIDU";
    public static final String LANSATOR_LOCATION_KEY = "locator";

    /**
     * Static so it outlives any one service instance; null until a first fix is accepted, and it
     * keeps its last value after the service stops.
     */
    static LocationInfo lastLocation;
    private final IBinder mBinder = new LocalBinder();

    private final LansatorLocationService lansatorLocationService = new LansatorLocationService();

    @Nullable
    public static LocationInfo getLastLocation() {
        return lastLocation;
    }

    public static void start(Context ctx) {
        if (ctx != null) {
            ctx.startService(new Intent(ctx, LansatorLocationBackgroundService.class));
        }
    }

    public static void stop(Context ctx) {
        if (ctx != null) {
            ctx.stopService(new Intent(ctx, LansatorLocationBackgroundService.class));
        }
    }

    @Nullable
    public LocationInfo getCurrentLocation() {
        return lansatorLocationService.getCurrentLocation();
    }

    @Override
    public IBinder onBind(Intent intent) {

        final Bundle extras = intent.getExtras();

        if (extras != null) {
            // A missing locator key counts as GPS, which selects Google Play services; an
            // unrecognised value matches no case and leaves the current source in place.
            switch (extras.getString(LANSATOR_LOCATION_KEY, LANSATOR_LOCATION_GPS)) {
                case LANSATOR_LOCATION_GPS:
                    lansatorLocationService.setLocationService(new GooglePlayServiceLocationService());
                    break;
                case LANSATOR_LOCATION_BAIDU:
                    lansatorLocationService.setLocationService(new BaiduLocationService());
                    break;
                case LANSATOR_LOCATION_DEFAULT:
                    lansatorLocationService.setLocationService(new DefaultLocationService());
                    break;
            }
        }
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        lansatorLocationService.setLocationListener(new LocationListener() {
            @Override
            public void onLocationChanged(LocationInfo locationInfo, String provider) {
                lastLocation = locationInfo;
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        });
        lansatorLocationService.startLocationUpdates(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping here ends the wrapped service's updates and its timer; lastLocation is left as
        // it was.
        lansatorLocationService.stopLocationUpdates();
    }

    public class LocalBinder extends Binder {
        LansatorLocationBackgroundService getService() {
            return LansatorLocationBackgroundService.this;
        }
    }

    public void setLocationListener(LocationListener listener) {
        // Replaces the listener installed in onCreate, so after this call this service no longer
        // updates lastLocation.
        lansatorLocationService.setLocationListener(listener);
    }
}
