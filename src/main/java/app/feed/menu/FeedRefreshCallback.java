package app.feed.menu;

import app.share.Tappable;

/**
 * simple callback to pop the back stack of the feedRefresher
 * after a removal, if the listener asks for it
 */
public class FeedRefreshCallback implements Tappable {

    public final FeedItemActionListener feed;

    public FeedRefreshCallback(FeedItemActionListener feed) {
        this.feed = feed;
    }

    @Override
    public void onTap() {
        // Pops only when the listener was built with refreshAfterRemove. Otherwise the tap does
        // nothing.
        if (this.feed.refreshAfterRemove){
            this.feed.feedRefresher.popBackStack();
        }
    }
}
