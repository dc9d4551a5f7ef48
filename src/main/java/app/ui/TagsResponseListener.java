/*
 * Handles a hashtag search response for ExploreFragment. If the fragment is still attached and the
 * JSON has a positive success value, it replaces searchAdapter's contents with one FriendListItem
 * per string in tags and shows searchList.
 */
package app.ui;

import app.feed2.AppLog;
import app.ui.items.FriendListItem;
import app.ui.items.FriendListItem2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagsResponseListener implements com.android.volley.Response.Listener {

    public final ExploreFragment host;

    public TagsResponseListener(ExploreFragment host) {
        this.host = host;
    }

    @Override
    public void onResponse(Object o) {
        final JSONObject response = (JSONObject) o;
        host.currentRequest = null;
        // currentRequest is cleared before this check, so it is reset even when the response is
        // ignored.
        if (response == null || host.getActivity() == null || !host.isAdded() || host.isRemoving()) {
            return;
        }

        try {

            if (response.has("success")) {
                int statusCode = response.getInt("success");
                if (statusCode > 0) {
                    JSONArray tags = response.getJSONArray("tags");
                    host.searchAdapter.clear();
                    for (int i=0, sz = tags.length(); i < sz; ++i) {
                        String item = tags.getString(i);
                        host.searchAdapter.add(new FriendListItem(item));
                    }
                    host.searchList.setVisibility(android.view.View.VISIBLE);
                }
            }
        } catch (JSONException e) {
            // Items already added before a malformed entry stay in the adapter, and searchList is
            // not made visible.
            AppLog.logException(e);
        }

    }
}
