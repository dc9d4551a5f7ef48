/*
 * Records gesture sessions and ships them as a text of '0' and '1' characters. putEvent holds an
 * in-progress session under its id. finishEvent stamps its end time and passes it to queueEvent,
 * which caps the queue, filters the session, attaches a location when data collection is allowed,
 * and asks shouldUpload whether to flush. flushEvents swaps out the queue and, on the
 * SessionManager executor, serializes the batch and either sends it when online or saves it. If
 * any session overflows its bit fields, the sessions are retried one by one.
 */
package app.telemetry.gesture;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import app.auth2.AnalyticsConfig;
import app.auth2.AppConfig;
import app.request.tilt.TiltCounterPool;

import com.beltevik.sdk.common.LansatorSDK;

import app.util.AppUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GestureAnalytics {
    /**
     * Raised by toBinaryPadded and serializeEvents when a value needs more bits than its field
     * allows.
     */
    public static class OverflowException extends Exception {
        public OverflowException(String message) {
            super(message);
        }
    }
    /**
     * The instance is built on first access to this holder class.
     */
    public static abstract class InstanceHolder {
        public static final GestureAnalytics INSTANCE = new GestureAnalytics();
    }

    /**
     * In-progress sessions by id; finishEvent moves them to queuedSessions.
     */
    public final Map<String, GestureRecordingSession> pendingSessions = new ConcurrentHashMap<>();
    /**
     * Replaced with a fresh synchronized list on every flush, so the writer task works on its own
     * snapshot.
     */
    public List<GestureRecordingSession> queuedSessions;
    /**
     * Filled by the listener or a last-known fix. Once set, requestLocation returns it and removes
     * updates.
     */
    public Location lastLocation;
    /**
     * Setting this makes isTrackingEnabled return false.
     */
    public boolean disabled = false;
    public LocationManager locationManager;
    public LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            GestureAnalytics.this.lastLocation = location;
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }
    };
    public SessionManager sessionManager;

    /**
     * Returns the 32 IEEE-754 bits of the value narrowed to float, left-padded with zeros. 1.0
     * gives 00111111100000000000000000000000.
     */
    public static StringBuilder toFloatBits(double value) {
        int bits = Float.floatToIntBits((float)value);
        String bitsStr = Integer.toBinaryString(bits);
        StringBuilder result = new StringBuilder(bitsStr);
        if (result.length() > 32) {
            throw new RuntimeException("overflow " + bitsStr + " " + 32);
        } else {
            while(result.length() < 32) {
                result.insert(0, '0');
            }

            return result;
        }
    }
    public final void queueEvent(GestureRecordingSession event) {
        int maxQueueSize = AppConfig.getInstance().getAnalyticsConfig().maxQueueSize;
        // The limit is maxQueueSize, or 1000 when that is zero or less. The test is strictly
        // greater, so at a size of exactly 1000 one more session is still added.
        if (queuedSessions.size() > (maxQueueSize <= 0 ? 1000 : maxQueueSize)) {
            return;
        }

        if (!isEventKept(event)) { return; }

        // The session is queued before the consent check. Without consent it stays queued, but
        // gets no location and triggers no upload.
        queuedSessions.add(event);

        if (!AppConfig.getInstance().isDataCollectionAllowed()) {
            return;
        }

        // Location errors are ignored; the session keeps hasLocation unset.
        try {
            Location location = requestLocation();
            if (location != null) {
                double lat = location.getLatitude();
                double lng = location.getLongitude();
                // hasLocation makes serializeEvents write 64 bits of location.
                event.hasLocation = true;
                event.latitude = lat;
                event.longitude = lng;
            }
        } catch (Exception e) {
        }

        // The decision uses the queue size including this session.
        if (shouldUpload(queuedSessions.size())) {
            flushEvents(isNetworkConnected());
        }
    }
    public void finishEvent(String sessionId) {
        // Locking here makes the get, queue and remove one step, so the same id cannot be queued
        // twice.
        synchronized (pendingSessions) {
            GestureRecordingSession ge = pendingSessions.get(sessionId);
            if (ge != null) {
                // endTime receives the end wall-clock time. isEventKept subtracts startTime
                // from it.
                ge.endTime = System.currentTimeMillis();
                queueEvent(ge);
                pendingSessions.remove(sessionId);
                // Detaches this session's tilt counter listener so it no longer receives flush
                // callbacks.
                TiltCounterPool.Counter ctr = TiltCounterPool.InstanceHolder.INSTANCE.getCounter(ge.sessionId);
                if (ctr != null) {
                    ctr.setOnFlushListener(null);
                }
            }
        }
    }

    /**
     * Uses the same cap as queueEvent. A session refused here is never tracked, so a later
     * finishEvent for its id does nothing.
     */
    public void putEvent(String sessionId, GestureRecordingSession eventToQueue) {
        int maxQueueSize = AppConfig.getInstance().getAnalyticsConfig().maxQueueSize;
        if (queuedSessions.size() > (maxQueueSize <= 0 ? 1000 : maxQueueSize)) {
            return;
        }
        pendingSessions.put(sessionId, eventToQueue);
    }
    /**
     * isOnline decides between sending and saving the batch.
     */
    public final void flushEvents(final boolean isOnline) {
        if (queuedSessions == null || queuedSessions.size() == 0) {
            return;
        }

        // Copies the queue, then replaces it. Sessions queued after this point go to the new list
        // and the next flush.
        final List<GestureRecordingSession> toWrite = new ArrayList<>(queuedSessions.size());
        toWrite.addAll(queuedSessions);
        queuedSessions = Collections.synchronizedList(new ArrayList<GestureRecordingSession>());

        if (sessionManager == null) {
            sessionManager = new SessionManager(LansatorSDK.getContext());
        }

        Runnable writeTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // Serialization runs on the executor thread, off the caller's thread.
                    StringBuilder toWriteStr = serializeEvents(toWrite);

                    if (isOnline) {
                        sessionManager.trySend(toWriteStr, toWrite.size());
                    } else {
                        sessionManager.saveSessions(toWriteStr, toWrite.size());
                    }
                } catch (OverflowException overflowEx) {
                    AppUtils.logException("GestureAnalytics", overflowEx.getMessage(), overflowEx);
                    writeEachSession(toWrite, isOnline);
                } catch (Exception e) {
                    Log.d("GestureAnalytics", e.getMessage(), e);
                }
            }
        };
        // Returns at once; the write happens asynchronously.
        sessionManager.getExecutor().submit(writeTask);
    }

    /**
     * Serializes each session alone and drops the ones that throw. The rest are joined and written
     * once with their count. Of five sessions with one overflow, four are sent.
     */
    private void writeEachSession(List<GestureRecordingSession> sessions, boolean isOnline) {
        StringBuilder kept = new StringBuilder();
        int count = 0;
        for (GestureRecordingSession session : sessions) {
            try {
                kept.append(serializeEvents(Collections.singletonList(session)));
                count++;
            } catch (OverflowException overflowEx) {
                AppUtils.logException("GestureAnalytics", overflowEx.getMessage(), overflowEx);
            } catch (Exception e) {
                Log.d("GestureAnalytics", e.getMessage(), e);
            }
        }
        // If nothing was kept, nothing is sent or saved.
        if (count == 0) {
            return;
        }
        try {
            if (isOnline) {
                sessionManager.trySend(kept, count);
            } else {
                sessionManager.saveSessions(kept, count);
            }
        } catch (Exception e) {
            Log.d("GestureAnalytics", e.getMessage(), e);
        }
    }

    public boolean isTrackingEnabled() {
        try {
            // Needs a context, analytics enabled in config, data collection allowed and the local
            // disabled flag unset. An IllegalStateException counts as disabled.
            return LansatorSDK.getContext() != null && AppConfig.getInstance().getAnalyticsConfig().enabled
                    && AppConfig.getInstance().isDataCollectionAllowed() && !disabled;
        } catch (IllegalStateException ex) {
            return false;
        }
    }

    /**
     * Mode 2 turns off the interval trigger and mode 1 turns off the batch-size trigger; any other
     * mode allows both. On Wi-Fi with mode 0, an interval of 60 s and 61 s elapsed, it returns
     * true.
     */
    public final boolean shouldUpload(int numQueuedEvents) {
        int ellapsed = getWriter().getElapsedSeconds();

        boolean isWifi = false;
        AnalyticsConfig ac = AppConfig.getInstance().getAnalyticsConfig();

        try {
            ConnectivityManager cm = (ConnectivityManager)LansatorSDK.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // Wi-Fi counts only if the active network is available, connected and of type
                // Wi-Fi.
                isWifi = activeNetwork != null && activeNetwork.isAvailable() &&
                        activeNetwork.isConnected() &&
                        activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
            }
        } catch (SecurityException ex) {
            // A missing permission falls through to the mobile rules.
            isWifi = false; //assume lack of permission = no wifi
        }

        // On Wi-Fi the mobile settings are never consulted.
        if (isWifi) {
            if (ac.wifiUploadMode != 2 && ellapsed > ac.wifiUploadIntervalSec) {
                return true;
            }

            // With wifiBatchSize 50 and 50 queued sessions, it returns true.
            return ac.wifiUploadMode != 1 && numQueuedEvents >= ac.wifiBatchSize;
        }

        boolean isOnline = isNetworkConnected();

        // Offline never triggers an upload; sessions stay queued.
        if (!isOnline) {
            return false;
        }

        if (ac.mobileUploadMode != 2 && ellapsed > ac.mobileUploadIntervalSec) {
            return true;
        }

        if (ac.mobileUploadMode != 1 && numQueuedEvents >= ac.mobileBatchSize) {
            return true;
        }

        return false;
    }
    /**
     * Encodes each session as '0'/'1' chars in this order: 5 zero bits; fullScreen, hasLocation
     * and isShared flags; 32-bit start seconds; 5-bit width W; 16-bit orientation; W-bit
     * firstTimestamp; three 16-bit counts; optional location; optional name; 16-bit width and
     * height; then each event.
     */
    public static StringBuilder serializeEvents(List<GestureRecordingSession> events) throws OverflowException {
        StringBuilder result = new StringBuilder();

        // Sessions are joined with no separator, so a reader has to walk the fixed layout and each
        // session's own W.
        for(int i = 0; i < events.size(); i++) {
            GestureRecordingSession event = events.get(i);
            result.append("00000");
            result.append(event.fullScreen ? "1" : "0");
            result.append(event.hasLocation ? "1" : "0");
            result.append(event.isShared ? "1" : "0");

            //start time
            long startSeconds = (long)Math.floor(event.startTime / 1000);
            String secondsSinceEpoch = Long.toBinaryString(startSeconds);
            StringBuilder secondsSr = new StringBuilder(secondsSinceEpoch);

            if (secondsSr.length() > 32) {
                throw new OverflowException("overflow " + startSeconds + " " + 32);
            } else {
                while(secondsSr.length() < 32) {
                    secondsSr.insert(0, '0');
                }
            }

            result.append(secondsSr);

            // W is the bit length of maxTimestamp, at least 1, so 1000 needs 10. Every event
            // timestamp must fit in W bits, or the whole batch throws.
            int maxEventTimestamp5_bits = Math.max(1, log2Bucket(event.maxTimestamp));
            // log2Bucket returns at most 19, so W always fits in 5 bits.
            StringBuilder maxTimestampSr = toBinaryPadded(maxEventTimestamp5_bits, 5);

            result.append(maxTimestampSr);

            //orientation
            StringBuilder orientationSr = toBinaryPadded(event.orientation, 16);

            result.append(orientationSr);

            //first event
            StringBuilder firstEventTimestampSr = toBinaryPadded(event.firstTimestamp, maxEventTimestamp5_bits);

            result.append(firstEventTimestampSr);

            //tap count
            StringBuilder tapCountSr = toBinaryPadded(event.tapCount, 16);
            result.append(tapCountSr);
            //drag count
            StringBuilder dragCountSr = toBinaryPadded(event.dragCount, 16);
            result.append(dragCountSr);
            //fling count
            StringBuilder flingCountSr = toBinaryPadded(event.flingCount, 16);
            result.append(flingCountSr);

            //latitude and longitude, if known
            if (event.hasLocation) {
                result.append(toFloatBits(event.latitude));
                result.append(toFloatBits(event.longitude));
            }

            // Only unshared sessions carry their id. It is cut to 15 characters, written as a
            // 4-bit character count, then as UTF-8 bytes of 8 bits each. "abc" gives 0011 followed
            // by 24 bits.
            if (!event.isShared)  {
                String eventNameHashed = event.sessionId;
                if (eventNameHashed.length() > 0xF) {
                    eventNameHashed = eventNameHashed.substring(0, 0xF);
                }

                StringBuilder nameSizeSr = toBinaryPadded(eventNameHashed.length(), 4);
                result.append(nameSizeSr);

                if (eventNameHashed.length() > 0xF) {
                    eventNameHashed = eventNameHashed.substring(0, 0xF);
                }

                byte[] nameAsBytes = eventNameHashed.getBytes(StandardCharsets.UTF_8);
                StringBuilder bt = new StringBuilder();
                for(byte b : nameAsBytes) {
                    for(int j = 0; j < 8; j++) {
                        // Writes the most significant bit first, so 'a' (0x61) becomes 01100001.
                        bt.append((b & 0x80) == 0 ? 0 : 1);
                        b <<= 1;
                    }
                }
                result.append(bt);
            }

            //width
            StringBuilder widthSr = toBinaryPadded(event.width, 16);
            result.append(widthSr);
            //height
            StringBuilder heightSr = toBinaryPadded(event.height, 16);
            result.append(heightSr);

            //event list
            for(int j = 0; j < event.events.size(); j++) {
                GestureEvent e = event.events.get(j);
                StringBuilder eventStr = toBinaryPadded(e.timestamp, maxEventTimestamp5_bits);

                result.append(eventStr);

                String string_id = Long.toBinaryString(e.pointerIndex);
                StringBuilder idStr = new StringBuilder(string_id);

                // The largest index that fits is 262143.
                if (idStr.length() > 18) {
                    throw new OverflowException("overflow " + e.pointerIndex + " " + 18);
                } else {
                    while(idStr.length() < 18) {
                        idStr.insert(0, '0');
                    }
                }

                result.append(idStr);

                if (e instanceof FlingEvent) {
                    //sign bit plus at least 12 bits per offset
                    FlingEvent fe = (FlingEvent)e;
                    // Offsets are rounded to whole numbers before encoding.
                    appendSigned12(result, Math.round(fe.offsetX));
                    appendSigned12(result, Math.round(fe.offsetY));

                    float scale = fe.scale;
                    StringBuilder scaleStr = new StringBuilder();
                    // Scale ×100 in 10 bits, so 1.5 becomes 150, written as 0010010110. Values of
                    // 1024 or more throw a RuntimeException, which reaches the callers' generic
                    // handlers rather than the per-session retry.
                    String tmp = Integer.toBinaryString((int)(scale * 100));
                    scaleStr.append(tmp);

                    if (scaleStr.length() > 10) {
                        throw new RuntimeException("overflow " + scale + " " + 10);
                    } else {
                        while(scaleStr.length() < 10) {
                            scaleStr.insert(0, '0');
                        }
                    }

                    result.append(scaleStr);
                } else if (e instanceof DragEvent) {
                    //sign bit plus at least 12 bits per offset
                    DragEvent de = (DragEvent)e;
                    // Drag events carry the two signed offsets with no scale.
                    appendSigned12(result, Math.round(de.dx));
                    appendSigned12(result, Math.round(de.dy));
                }
            }
        }

        return result;
    }
    /**
     * Left-pads to the given width and throws when more digits are needed. (5, 4) gives "0101";
     * (16, 4) throws.
     */
    public static StringBuilder toBinaryPadded(int value, int bits) throws OverflowException {
        String resultStr = Integer.toBinaryString(value);
        StringBuilder result = new StringBuilder(resultStr);
        if (result.length() > bits) {
            throw new OverflowException("overflow " + value + " " + bits);
        }

        while (result.length() < bits) {
            result.insert(0, '0');
        }

        return result;
    }
    /**
     * Writes a sign bit, then the magnitude padded to at least 12 digits. -5 gives 1 followed by
     * 000000000101. A magnitude of 4096 or more writes more than 12 digits instead of throwing.
     */
    public static void appendSigned12(StringBuilder output, int value) {
        int x = value;
        StringBuilder outputStr = new StringBuilder();
        if (x < 0) {
            output.append(1);
            x = -x;
        } else {
            output.append(0);
        }
        String xx = Integer.toBinaryString(x);
        outputStr.append(xx);
        while (outputStr.length() < 12) {
            outputStr.insert(0, '0');
        }

        output.append(outputStr);
    }
    /**
     * Returns the bit length for 1 to 262143, so 1000 gives 10. It gives 0 for values of zero or
     * less and 19 for anything larger.
     */
    public static int log2Bucket(int value) {
        if (value <= 0) {
            return 0;
        }
        if (value < 2) { return 1; }
        if (value < 4) { return 2; }
        if (value < 8) { return 3; }
        if (value < 16) { return 4; }
        if (value < 32) { return 5; }
        if (value < 64) { return 6; }
        if (value < 128) { return 7; }
        if (value < 256) { return 8; }
        if (value < 512) { return 9; }
        if (value < 1024) { return 10; }
        if (value < 2048) { return 11; }
        if (value < 4096) { return 12; }
        if (value < 8192) { return 13; }
        if (value < 16384) { return 14; }
        if (value < 32768) { return 15; }
        if (value < 65536) { return 16; }
        if (value < 131072) { return 17; }
        if (value < 262144) { return 18; }

        return 19;
    }
    public static boolean isNetworkConnected() {
        try
        {
            // True if any active network is connected; a missing service or a permission error
            // counts as offline.
            ConnectivityManager cm = (ConnectivityManager) LansatorSDK.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        }
        catch (SecurityException ex) {
            return false;
        }
    }

    private GestureAnalytics() {
        queuedSessions = Collections.synchronizedList(new ArrayList<GestureRecordingSession>());
        // When tracking is enabled, it hooks memory trimming (only for an Application context). If
        // the writer holds saved sessions and the upload rules allow it, it resends them on the
        // writer's executor.
        if (isTrackingEnabled()) {
            if (LansatorSDK.getContext() instanceof Application) {
                LansatorSDK.getContext().registerComponentCallbacks(new TrimMemoryListener(this));
            }

            if (getWriter().sessionCount > 0) {
                if (shouldUpload(getWriter().sessionCount)) {
                    Runnable r = new AnalyticsUploadTask(this);
                    getWriter().getExecutor().submit(r);
                }
            }
        }
    }

    private boolean isEventKept(GestureRecordingSession ge) {
        AnalyticsConfig ac = AppConfig.getInstance().getAnalyticsConfig();

        if (ge == null) {
            return false;
        } else {
            // Sessions with fewer than minEventCount events are dropped.
            if (ge.events.size() < ac.minEventCount) {
                return false;
            }

            long duration = ge.endTime - ge.startTime;
            if (duration > 0) {
                // A duration of 262144 ms or more gives bucket 19 and is dropped; 300000 ms is one
                // example. A zero or negative duration is kept.
                int bucket = log2Bucket((int)duration);
                if (bucket > 18) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Returns the cached fix if there is one. Otherwise it tries GPS, then network, then passive:
     * it registers updates (10000 ms, 10000 m) and reads that provider's last known fix. The first
     * fix found wins and updates are removed. If no fix is found, the listener stays registered so
     * a later fix fills lastLocation.
     */
    public Location requestLocation() throws Exception {
        if (locationManager == null) {
            locationManager = (LocationManager) LansatorSDK.getContext().getSystemService(Context.LOCATION_SERVICE);
        }
        if (lastLocation != null) {
            if (locationManager != null && locationListener != null) {
                locationManager.removeUpdates(locationListener);
            }
            return lastLocation;
        }
        try {
            if (locationManager == null) {
                return null;
            }
            boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean passive_enabled = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
            boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // Returns without registering anything when every provider is off.
            if (!gps_enabled && !network_enabled && !passive_enabled) {
                return null;
            }

            // don't start listeners if no provider is enabled
            if (gps_enabled && lastLocation == null) {
                try {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10000, locationListener);

                    if (locationManager != null) {
                        lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (lastLocation != null) {
                            locationManager.removeUpdates(locationListener);
                            return lastLocation;
                        }
                    }
                }
                catch (SecurityException ex) { }
            }
            if (network_enabled && lastLocation == null) {
                try {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10000, locationListener);

                    if (locationManager != null) {
                        lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (lastLocation != null) {
                            locationManager.removeUpdates(locationListener);
                            return lastLocation;
                        }
                    }
                }
                catch (SecurityException ex) { }
            }
            if (passive_enabled && lastLocation == null) {
                try {
                    locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 10000, 10000, locationListener);

                    if (locationManager != null) {
                        lastLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                        if (lastLocation != null) {
                            locationManager.removeUpdates(locationListener);
                            return lastLocation;
                        }
                    }
                }
                catch (SecurityException ex) { }
            }
        }
        catch (Exception ex) { }

        return lastLocation;
    }

    /**
     * Created lazily; flushEvents and the constructor both go through the same field.
     */
    public final SessionManager getWriter() {
        if (sessionManager == null) {
            sessionManager = new SessionManager(LansatorSDK.getContext());
        }
        return sessionManager;
    }
}
