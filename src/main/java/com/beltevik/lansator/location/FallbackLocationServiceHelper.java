package com.beltevik.lansator.location;

import android.content.Context;
import android.os.Handler;

/**
 * Watches one LansatorLocationService and swaps its source when no fix arrives in time. The order is
 * Google Play services, then Baidu, then the default service, then stop.
 */
public class FallbackLocationServiceHelper {
    int maxMillisToFallback = -1;
    Context ctx;
    LansatorLocationService locationService;
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // A latitude and longitude of exactly 0 and 0 count as no fix. After destroy() ctx is
            // null, so a pending run does nothing.
            if (ctx != null
                    && locationService != null
                    && locationService.getLocationService() != null
                    && (locationService.getCurrentLocation() == null
                        || (locationService.getCurrentLocation().getLatitude() == 0
                            && locationService.getCurrentLocation().getLongitude() == 0))) {
                // With the default service there is nothing left to try. Updates stop and no
                // further check is scheduled.
                if (locationService.getLocationService() instanceof DefaultLocationService) {
                    // DefaultLocationService is the last fallback
                    locationService.stopLocationUpdates();
                } else {
                    if (locationService.getLocationService() instanceof BaiduLocationService) {
                        // if Baidu fails fall back to the default location service
                        locationService.stopLocationUpdates();
                        locationService.setLocationService(new DefaultLocationService());
                    }
                    else if (locationService.getLocationService() instanceof GooglePlayServiceLocationService) {
                        // if Google Play Services fails retry with baidu
                        locationService.stopLocationUpdates();
                        locationService.setLocationService(new BaiduLocationService());
                    }

                    // make sure that context has not been destroyed yet.
                    if (ctx != null) {
                        locationService.startLocationUpdates(ctx);
                    }
                    // Each new source gets the same wait before it is checked again. Example: with
                    // 10000 ms, Baidu is tried 10 s after start and the default service 20 s after
                    // start.
                    handler.postDelayed(runnable, maxMillisToFallback);
                }
            }
        }
    };
    Handler handler = new Handler();
    public FallbackLocationServiceHelper(Context ctx, LansatorLocationService service, int maxMillisToFallback) {
        this.ctx = ctx;
        this.locationService = service;
        this.maxMillisToFallback = maxMillisToFallback;
        handler.postDelayed(runnable, maxMillisToFallback);
    }

    public void destroy() {
        ctx = null;
        locationService = null;
        if (handler != null) {
            // Removing the pending callback stops the fallback chain. The handler is then dropped.
            handler.removeCallbacks(runnable);
            handler = null;
        }
    }
}
