/*
 * Picks a location backend, filters incoming fixes and republishes the ones it accepts. start
 * requires at least one platform provider to be enabled, chooses FusedLocationProvider when Play
 * services are available, makes itself the backend's listener, and can arm a one-shot timeout that
 * calls stop. Each fix goes through onSelected, which keeps it only if isBetterFix accepts it
 * against lastFix. An accepted fix is posted as a Route on the app event bus and passed to the
 * outer listener. running blocks a second start until stop is called.
 */
package app.location.providers;

import android.content.Context;
import android.location.LocationManager;

import app.model.Route;
import app.model2.LocationInfo;
import app.share.TitledSelectListener;

import com.beltevik.lansator.AppController;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class LocationTracker implements TitledSelectListener {
    public LocationSource source;
    public TitledSelectListener listener;
    public LocationInfo lastFix;
    public boolean running = false;

    /**
     * Zero or less disables the timeout; the value must be set before start.
     */
    public int timeoutMillis = -1;
    public Timer timeoutTimer;

    //utils
    public final synchronized boolean isBetterFix(LocationInfo newFix, LocationInfo oldFix) {
        // A new fix is better than the old one if
        // 1. there is no old fix,
        // 2. it is more than two minutes newer,
        // 3. it is not more than two minutes older and passes the altitude and place checks below.
        if (oldFix == null) {
            return true;
        }
        if (newFix == null) {
            return false;
        }

        boolean isTooFuture, isTooOld;
        boolean isCurrent, isHigh, isTooHigh, isSamePlace;
        boolean isBetter, isWorst;

        // Example: the new fix is 5000 ms newer, 300 m higher, at a different place. isCurrent,
        // isHigh and isTooHigh are true and isSamePlace is false, so isBetter is false and the fix
        // is rejected.
        long tMillis = newFix.timestamp - oldFix.timestamp;
        // The cast truncates toward zero, so a 0.9 m difference becomes 0 and counts as neither
        // higher nor lower.
        int alt = (int)(newFix.altitude - oldFix.altitude);

        isTooFuture = tMillis > 1000 * 60 * 2;
        isTooOld = tMillis < -1000 * 60 * 2;
        isCurrent = tMillis > 0;

        isHigh = alt > 0;
        isWorst = alt < 0;
        isTooHigh = alt > 200;

        isSamePlace = Objects.equals(newFix.placeName, oldFix.placeName);

        // Example: a fix 60000 ms older but 5 m lower makes isWorst true, so it is accepted
        // because it is within the two-minute window.
        isBetter = isWorst || (isCurrent && !isHigh) || (isCurrent && !isTooHigh && isSamePlace);

        if (isTooFuture) return true;
        if (isTooOld) return false;
        if (isBetter) return true;

        return false;
    }

    public boolean start(Context context) {
        if (running) {
            return false;
        }
        running = true;
        // The backend is chosen only while source is null. stop does not clear source, so a later
        // start reuses the same backend without checking the providers again.
        if(source == null) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = false;
            boolean network_enabled = false;
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (!gps_enabled && !network_enabled) {
                running = false;
                return false;
            }

            // 0 means Google Play services are available
            int googleServicesCheck = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            // If Play services are unavailable, source stays null: start still returns true and
            // arms the timeout, but no fixes arrive.
            if (googleServicesCheck == com.google.android.gms.common.ConnectionResult.SUCCESS) {
                source = new FusedLocationProvider();
            }
        }
        if (source != null) {
            source.setListener(this);
            // Only exceptions thrown synchronously by the first backend's start are caught; the
            // fallback's start is not guarded.
            try {
                source.start(context);
            } catch (Exception ex) {
                // if a source fails, try to use Location Manager
                source.setListener(null);
                source = null;
                source = new LocationManagerProvider();
                source.setListener(this);
                source.start(context);
            }
        }
        if (timeoutMillis > 0) {
            // Each start with a timeout creates a new Timer with its own thread.
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new TimeoutTask(), timeoutMillis);
        }
        return true;
    }

    public void stop() {
        if (source != null) {
            source.stop();
        }
        if (this.timeoutTimer != null) {
            this.timeoutTimer.cancel();
            this.timeoutTimer = null;
        }
        running = false;
    }

    @Override
    public void onSelected(LocationInfo item, String customTitle) {
        // stop does not clear lastFix, so after a restart new fixes are compared with the last
        // accepted one.
        boolean isBetter = isBetterFix(item, lastFix);
        if (isBetter) {
            lastFix = item;
            AppController.eventBus.post(new Route(lastFix, customTitle));
            if (listener != null) {
                listener.onSelected(item, customTitle);
            }
        }
    }

    /**
     * Runs on the Timer's own thread, not the main thread. stop cancels timeoutTimer before it is
     * cleared.
     */
    public class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            LocationTracker.this.stop();
            timeoutTimer = null;
        }
    }
}
