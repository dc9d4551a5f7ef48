/*
 * Click handler that passes every click to FullscreenFragment.followUser for the fragment given at
 * construction; the clicked view is ignored.
 */
package app.ui;

import android.view.View;

public class FragmentClickListener implements View.OnClickListener {
  public final FullscreenFragment fragment;

  public FragmentClickListener(FullscreenFragment fullscreenFragment) {
    this.fragment = fullscreenFragment;
  }

  public void onClick(View view) {
    FullscreenFragment.followUser(this.fragment);
  }
}
