/*
 * Adapts the Baidu location client to the app's ILocationService contract. start builds the Baidu
 * listener and client on first use, configures and starts the client, and pushes the location the
 * client already holds. Each location is converted by toLocationInfo and forwarded with the
 * provider tag BAIDU to the LocationListener that was set. stop shuts the client down and drops
 * both objects, so the next start creates fresh ones.
 */
package com.beltevik.lansator.location;

import android.content.Context;
import androidx.annotation.NonNull;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.beltevik.lansator.data.LocationInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BaiduLocationService implements ILocationService {


    private static final String PROVIDER = "BAIDU";

    private static final String TAG = BaiduLocationService.class.getName();
    private static final boolean VERBOSE = false;
    LocationListener locationListener;
    private BDLocationListener baiduLocationListener;
    private LocationClient baiduLocationClient;

    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @NonNull
    final LocationInfo toLocationInfo(BDLocation location) {
        long time = System.currentTimeMillis();
        String timeStr = location.c();
        // The timestamp string is parsed with the pattern above; when it is null or cannot be
        // parsed, the current time is kept, so every result has a time.
        if (timeStr != null) try {
            Date date = sdf.parse(timeStr);
                time = date.getTime();
        } catch (ParseException ignore) {}

        return new LocationInfo(location.d(),
                location.e(),
                location.f(),
                location.g(),
                PROVIDER,
                time);
    }

    @Override
    public void setLocationListener(LocationListener locationListener) {
        this.locationListener = locationListener;
    }

    @Override
    public boolean start(Context ctx) {

        if (baiduLocationListener == null) {

            baiduLocationListener = new BDLocationListener() {

                @Override
                public void onReceiveLocation(BDLocation location) {
                    // The listener is read at callback time, so a listener set after start still
                    // receives later locations, and a null one silently drops them.
                    if (locationListener != null) {
                        locationListener.onLocationChanged(toLocationInfo(location), PROVIDER);
                    }
                }
            };
        }

        if (baiduLocationClient == null) {
            baiduLocationClient = new LocationClient(ctx);
        }
        baiduLocationClient.a(baiduLocationListener);
        LocationClientOption option = new LocationClientOption();
        option.a(true);
        option.a("bd09ll");
        int span = 5000;
        option.a(span);

        baiduLocationClient.a(option);
        baiduLocationClient.b();

        // try to get last known location
        BDLocation location = baiduLocationClient.a();
        // A null here is skipped; otherwise the location is forwarded at once instead of waiting
        // for the first callback.
        if (location != null) {
            if (locationListener != null) {
                locationListener.onLocationChanged(toLocationInfo(location), PROVIDER);
            }
        }

        return true;
    }

    @Override
    public boolean stop() {
        if (baiduLocationClient != null) {
            baiduLocationClient.c();
        }
        // Clearing both references makes start create a new listener and client instead of
        // re-registering on the stopped one.
        baiduLocationListener = null;
        baiduLocationClient = null;
        return true;
    }
}
