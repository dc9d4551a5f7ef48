/*
 * Snackbar callback for a profile: dismissal clears the fragment's following state through
 * ProfileFragment.setFollowing, while its action button refreshes the follow button, passing true.
 */
package app.gallery;

import app.util.SnackbarHelper;

public class RefreshCallback implements SnackbarHelper.SnackbarCallback {
    public final ProfileFragment fragment;

    public RefreshCallback(ProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDismiss() {
        ProfileFragment.setFollowing(fragment, false);
    }

    @Override
    public void onAction() {
        ProfileFragment.refreshFollowButton(fragment, true);
    }
}
