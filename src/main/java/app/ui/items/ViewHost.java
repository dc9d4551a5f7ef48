package app.ui.items;

import android.os.Handler;

import app.telemetry.gesture.GestureListenerBase;

/**
 * Host of live list items: flushed tilt counts of its items are handled on its handler.
 */
public class ViewHost {
    public Handler handler;

    public static class ItemHolder {

        /** A list item that hears its tilt counter's flushes (through GestureListenerBase). */
        public abstract static class LiveListingItem extends GestureListenerBase {
            public ViewHost owner;

            public abstract void handleFlush(int amount);
        }
    }
}
