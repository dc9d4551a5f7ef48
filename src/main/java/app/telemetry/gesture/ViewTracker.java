/*
 * Tracks which items are in view, keyed by item uid plus a source tag. recordView logs one VIEW
 * event when a key first appears, classifies the viewing device as type 1, 2 or 3, and opens a
 * GestureRecordingSession under the same key when gesture tracking is enabled. endView removes the
 * key, ends the timed VIEW event and finishes that session. logTilt queues a TILT event.
 * seenViews, shared by all callers, keeps starts and ends from repeating.
 */
package app.telemetry.gesture;

import android.content.Context;

import com.beltevik.sdk.common.LansatorSDK;
import com.beltevik.sdk.common.Magic;

import app.auth2.AuthHelper;
import app.render.queue.analytics.AnalyticsSettings;
import app.render.queue.util.DeviceIdProvider;
import app.request.engine.source.model.ViewItem;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ViewTracker {
    /**
     * Holds keys of the form uid@tag for views that were started and not yet ended.
     */
    public static Set<String> seenViews = Collections.synchronizedSet(new HashSet<>());
    /**
     * Used as the target of every VIEW and TILT event; when it is null, tg is left out.
     */
    public static String appKey;

    public static void recordView(ViewItem data, int width, int height, String sourceTag) {
        String key = data.uid + "@" + sourceTag;
        if (seenViews.contains(key)) return;
        seenViews.add(key);

        ViewEvent event = new ViewEvent(data.uid, appKey);
        event.source = AnalyticsSettings.sizeKey(width, height);
        event.resourceId = data.resourceId;

        Magic magic = data.descriptor.getMagic();
        String deviceId = magic.getUniqueDeviceId();
        String shortId = magic.getDeviceId();
        boolean knownDevice = false;
        for (String knownId : AuthHelper.KNOWN_DEVICE_IDS) {
            if (knownId.equals(shortId)) {
                knownDevice = true;
                break;
            }
        }
        // Type 1 is a listed device id or a matching encoded unique id; otherwise type 2 if the
        // unique id encodes the same as the local key; otherwise type 3.
        int classification = knownDevice ||
                "mo7P9wNPEzv32TnmYqa7V7".equals(DeviceIdProvider.encode(deviceId, 1)) ? 1 :
                DeviceIdProvider.encode(DeviceIdProvider.localKey(), 0)
                        .equals(DeviceIdProvider.encode(deviceId, 0)) ? 2 : 3;
        event.type = classification;

        // Only type 3 carries the encoded unique id as origin and the device id as order.
        if (classification != 1 && classification != 2) {
            event.origin = DeviceIdProvider.encode(deviceId, 1);
            event.order = magic.getDeviceId();
        }

        AnalyticsSettings.LogFlags.instance.log(event);

        // Start gesture recording session
        GestureAnalytics gestureAnalytics = GestureAnalytics.InstanceHolder.INSTANCE;
        if (gestureAnalytics.isTrackingEnabled()) {
            Map<String, GestureRecordingSession> pending = gestureAnalytics.pendingSessions;
            // A session is opened only if none is already pending under this key.
            if (pending != null && pending.get(key) == null) {
                String uid = data.descriptor.getMagic().getUniqueDeviceId();
                // Falls back to the item uid when the unique id or its normalized form is empty.
                String normalized = !"".equals(uid) && !"".equals(DeviceIdProvider.normalize(uid)) ?
                        DeviceIdProvider.normalize(uid) : data.uid;
                Context context = LansatorSDK.getContext();
                // fullscreen is true only when the view size exactly equals the display's pixel
                // size, for example 1080x2400 on a 1080x2400 display.
                GestureRecordingSession session = new GestureRecordingSession(
                        data.isShared, normalized, System.currentTimeMillis(),
                        width, height,
                        context.getResources().getDisplayMetrics().widthPixels == width &&
                                context.getResources().getDisplayMetrics().heightPixels == height);
                gestureAnalytics.putEvent(key, session);
            }
        }
    }

    public static void endView(ViewItem data, String sourceTag) {
        String key = data.uid + "@" + sourceTag;
        // A key that was never started is ignored, so calling endView twice does nothing the
        // second time.
        if (!seenViews.contains(key)) return;
        seenViews.remove(key);
        // This must equal the key ViewEvent.getTimedEventKey produced for the item, or the timed
        // event is not ended.
        String timedKey = ViewEvent.buildKey("VIEW", data.uid, data.resourceId);
        AnalyticsSettings.getEventQueue().endTimedEvent(timedKey);
        // Finish gesture recording session
        GestureAnalytics.InstanceHolder.INSTANCE.finishEvent(key);
    }

    public static void logTilt(String uid, int count) {
        TiltEvent tilt = new TiltEvent(uid, count, appKey);
        AnalyticsSettings.getEventQueue().enqueue(tilt);
    }
}
