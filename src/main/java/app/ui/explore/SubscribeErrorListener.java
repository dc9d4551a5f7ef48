package app.ui.explore;

import app.feed2.AppLog;

import app.net.n_2;
import app.net.s;

public final class SubscribeErrorListener implements n_2.b_2 {
    @Override
    public void a(s error) {
        // A failed request is only logged under the item's tag.
        AppLog.logError(ExploreGalleryItem.logTag(), "callSubscribeToChannel error" + error);
    }
}
