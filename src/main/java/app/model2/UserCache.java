package app.model2;

import java.util.HashMap;
import java.util.Map;

/**
 * The users seen in this session by user name, and the follow state set for each; a state set
 * here wins over the one a user item was loaded with.
 */
public class UserCache {
    private final Map<String, FeedUserItem> users = new HashMap<String, FeedUserItem>();
    private final Map<String, Boolean> states = new HashMap<String, Boolean>();

    public synchronized FeedUserItem get(String userName) {
        return users.get(userName);
    }

    public synchronized void put(FeedUserItem user) {
        users.put(user.userName, user);
    }

    public FeedUserItem getUser(String userName) {
        return get(userName);
    }

    public void storeUser(FeedUserItem user) {
        put(user);
    }

    public synchronized boolean getState(String userName, boolean loaded) {
        Boolean state = states.get(userName);
        return state != null ? state : loaded;
    }

    public synchronized void setState(String userName, boolean state) {
        states.put(userName, state);
    }

    public void setFollowed(String userName, boolean followed) {
        setState(userName, followed);
    }

    public void setFollowing(String userName, boolean following) {
        setState(userName, following);
    }
}
