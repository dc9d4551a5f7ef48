package app.ui;

import app.model2.FeedUserItem;
import app.share.Observer;

/** Told which user was picked in a list (the comment rows: reply to / mention a user). */
public interface UserSelectionListener extends Observer {
    void onUserSelected(FeedUserItem user);
}
