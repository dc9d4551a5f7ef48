/*
 * Applies the answer of a hashtag subscription check: 1 under "s" sets the owner subscribed and
 * any other number clears it. The options panel is then redrawn so its icon matches. Replies that
 * arrive after the fragment is detached are ignored.
 */
package app.ui.feed;

import app.feed2.AppLog;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HashSubscribeCallback implements Response.Listener {

    public final HashFragment owner;

    public HashSubscribeCallback(HashFragment fragment) {
        owner = fragment;
    }

    @Override
    public void onResponse(Object obj) {
        JSONObject response = (JSONObject) obj;
        AppLog.logDebug(HashFragment.TAG, "checkSubscriptionToChannel response= " + response);
        if (response != null && owner.isAdded()) {
            try {
                owner.subscribed = response.getInt("s") == 1;
                owner.showOptionsPanel();
            } catch (JSONException e) {
                AppLog.logError(HashFragment.TAG, "checkSubscriptionToChannel JSONException" + e);
            }
        }
    }
}
