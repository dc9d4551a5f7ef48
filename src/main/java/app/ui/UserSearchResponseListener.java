/*
 * Handles a user search response for ExploreFragment. If the fragment is still attached and
 * success is positive, it builds a FeedUserItem from each entry's short keys and adds it to
 * searchAdapter, skipping the user whose name equals the gallery key, and then shows searchList.
 */
package app.ui;

import app.feed2.AppLog;
import app.model2.FeedUserItem;
import app.ui.items.FriendListItem2;

import com.beltevik.lansator.AppController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSearchResponseListener implements com.android.volley.Response.Listener {

    public final ExploreFragment host;

    public UserSearchResponseListener(ExploreFragment host) {
        this.host = host;
    }

    @Override
    public void onResponse(Object o) {
        final JSONObject response = (JSONObject) o;
        host.currentRequest = null;
        if (response == null || host.getActivity() == null || !host.isAdded() || host.isRemoving()) {
            return;
        }

        try {
            if (response.has("success")) {
                int statusCode = response.getInt("success");
                if (statusCode > 0) {
                    host.searchAdapter.clear();
                    JSONArray entries = response.getJSONArray("entries");
                    for (int i=0, sz = entries.length(); i < sz; ++i) {
                        JSONObject item = (JSONObject) entries.get(i);
                        FeedUserItem userItem = new FeedUserItem();
                        // f, g and e are required. A missing one throws JSONException, which stops
                        // the loop with the earlier users already added.
                        userItem.displayName = item.getString("f");
                        userItem.thumb = item.getString("g");
                        userItem.userName = item.getString("e");

                        // j and h are optional. Any j above 0 marks the user as followed, while
                        // only an h of exactly 1 marks them as verified, so 2 does not.
                        if (item.has("j")) {
                            userItem.setFollowed(item.getInt("j") > 0);
                        }

                        if (item.has("h")) {
                            userItem.verified = item.getInt("h") == 1;
                        }

                        // Users with no name, and the one matching the app's gallery key, are left
                        // out of the results.
                        if (userItem.userName != null && !userItem.userName.equals(AppController.getInstance().getGalleryKey())) {
                            host.searchAdapter.add(new FriendListItem2(userItem));
                        }
                    }

                    host.searchList.setVisibility(android.view.View.VISIBLE);
                }
            }
        } catch (JSONException e) {
            AppLog.logException(e);
        }
    }
}
