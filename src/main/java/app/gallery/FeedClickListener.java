package app.gallery;

import android.view.View;

/**
 * Any click opens the profile editor through the fragment's presenter, passing true.
 */
public class FeedClickListener implements View.OnClickListener {
    public final ProfileFragment fragment;

    public FeedClickListener(ProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.presenter.openEditProfile(true);
    }

}
