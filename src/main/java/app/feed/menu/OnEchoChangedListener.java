package app.feed.menu;

import app.model2.LansatorRecord;

/**
 * A listener that is notified when LansatorRecord Echoes change.
 */
public interface OnEchoChangedListener {
    /**
     * isDeletedNow is true when the current user's echo was just removed.
     */
    void onEchoChanged(LansatorRecord updated, boolean isDeletedNow);
}
