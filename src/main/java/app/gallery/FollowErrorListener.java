/*
 * Volley error callback for a follow or unfollow request. On failure it sets the shared user
 * identity's following flag for the fragment's user back to the opposite of the attempted state,
 * then logs the error under the profile tag.
 */
package app.gallery;

import app.feed2.AppLog;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.beltevik.lansator.AppController;

public class FollowErrorListener implements Response.ErrorListener {
    public final ProfileFragment fragment;
    /**
     * The follow state the request tried to set; the error handler stores its negation.
     */
    public final boolean isFollowing;

    public FollowErrorListener(ProfileFragment fragment, boolean isFollowing) {
        this.fragment = fragment;
        this.isFollowing = isFollowing;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // revert changes
        AppController.userIdentity.setFollowing(fragment.getUserId(), !isFollowing);
        AppLog.logInfo(ProfileFragment.TAG, "doFollow onErrorResponse " + error);
    }

}
