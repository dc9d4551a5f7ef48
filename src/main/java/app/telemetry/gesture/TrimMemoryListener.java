/*
 * Registered by GestureAnalytics for an Application context. When the UI is hidden, it flushes
 * queued sessions with isOnline false, so they are saved rather than sent; the other callbacks do
 * nothing.
 */
package app.telemetry.gesture;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

public class TrimMemoryListener implements ComponentCallbacks2 {
    public final GestureAnalytics owner;

    public TrimMemoryListener(GestureAnalytics owner) {
        this.owner = owner;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {

    }

    @Override
    public void onLowMemory() {

    }

    @Override
    public void onTrimMemory(int level) {
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            //Application moved to background
            owner.flushEvents(false);
        }
    }
}
