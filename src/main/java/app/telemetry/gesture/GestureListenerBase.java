package app.telemetry.gesture;

import app.request.tilt.FlushListener;
import app.ui.items.ViewHost.ItemHolder.LiveListingItem;

public abstract class GestureListenerBase implements FlushListener {

    @Override
    public void onFlushed(final int amount) {
        // Subclasses must be LiveListingItem, or this cast throws ClassCastException.
        final LiveListingItem ci = ((LiveListingItem) this);

        // handleFlush runs on the owner's handler thread, not the caller's.
        ci.owner.handler.post(new Runnable() {
            @Override
            public void run() {
                ci.handleFlush(amount);
            }
        });
    }
}
