/*
 * Holds feed user items in one list that lives on the class, so every instance shares it. Each
 * instance also keeps its own map of named boolean flags.
 */
package app.util;

import app.model2.FeedUserItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Registry of feed user items, keyed by user name, plus boolean flags
 *
 */
public class FeedItemRegistry {

    public static ArrayList<FeedUserItem> items;

    public HashMap<String, Boolean> flags = new HashMap<>();

    public FeedItemRegistry() {
        // Each construction replaces the shared list, which empties it for every existing instance
        // too.
        items = new ArrayList<>();
    }

    public void addItem(FeedUserItem userItem) {
        boolean exists = false;

        // check if item does exist
        for (int index = 0; index < items.size(); ++index) {
            // Duplicates are judged by userName. An item whose userName is null never matches, so
            // it is always added.
            if (userItem.userName != null && items.get(index) != null &&
                    userItem.userName.equals(items.get(index).userName)) {
                exists = true;
                break;
            }
        }

        if (!exists) {
            items.add(userItem);
        }
    }

    public void removeItem(String userId) {
        // check if item does exist
        for (int index = 0; index < items.size(); ++index) {
            // Removes only the first item with that userName; userId must not be null here.
            if (userId.equals(items.get(index).userName)) {
                items.remove(index);
                return;
            }
        }
    }

    public FeedUserItem findItem(String userId) {
        // check if item does exist
        for (int index = 0; index < items.size(); ++index) {
            if (userId != null && items.get(index) != null &&
                    userId.equals(items.get(index).userName)) {

                return items.get(index);
            }
        }

        return null;
    }

    public boolean getFlag(String key, boolean defaultVal) {
        // containsKey decides, so a stored false is returned rather than the default.
        if (flags.containsKey(key)) {
            return flags.get(key);
        } else {
            return defaultVal;
        }
    }

    public void setFlag(String key, boolean enabled) {
        flags.put(key, enabled);
    }
}
