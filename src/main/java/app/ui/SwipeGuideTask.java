package app.ui;

import android.view.ViewStub;
import android.widget.ImageView;

import com.beltevik.lansator.R;
import app.util.AppUtils;

/**
 * Shows the swipe hint overlay. It does nothing unless the swipe guide is on and the fragment is
 * still attached.
 */
public class SwipeGuideTask implements Runnable {
  public final FullscreenFragment fragment;

  public SwipeGuideTask(FullscreenFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void run() {
    if (fragment.sessionStore.isFullScreenSwipeGuideEnabled() && AppUtils.isFragmentAlive(fragment)) {
      ViewStub swipeBoxStub = (ViewStub) FullscreenFragment.findRootView(fragment, R.id.swipeGuideBoxStub);
      // An inflated ViewStub leaves the hierarchy, so on later runs the lookup returns null and
      // inflation is skipped.
      if (swipeBoxStub != null) {
        swipeBoxStub.inflate();
      }
      // The up-down hint is used when the lansator, its magic data, or a horizontal swipe direction
      // is missing or zero.
      if (fragment.lansator == null || fragment.lansator.getMagic() == null || fragment.lansator.getMagic().getSwipeDirectionX() == 0) {
        ((ImageView) FullscreenFragment.findRootView(fragment, R.id.swipeOverlay)).setImageDrawable(fragment.getResources().getDrawable(R.drawable.f_swipe_ud));
      } else {
        ((ImageView) FullscreenFragment.findRootView(fragment, R.id.swipeOverlay)).setImageDrawable(fragment.getResources().getDrawable(R.drawable.f_swipe_lr));
      }
    }
  }
}
