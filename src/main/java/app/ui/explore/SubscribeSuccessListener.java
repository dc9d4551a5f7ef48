package app.ui.explore;

import app.feed2.AppLog;

import app.net.n_2;

public final class SubscribeSuccessListener implements n_2.c {
    @Override
    public void a(Object o) {
        // The cast throws ClassCastException if the response is not a String.
        String response = (String) o;
        AppLog.logDebug(ExploreGalleryItem.logTag(), "callSubscribeToChannel response= " + response);
    }
}
