/*
 * Polls a CustomHorizontalScrollView until its scroll position stops changing, then smooth-scrolls
 * it to one end.
 */
package app.ui.callbacks;

import android.view.View;

import com.beltevik.lansator.views.widgets.CustomHorizontalScrollView;

public class ScrollSettleRunnable implements Runnable {
  public final CustomHorizontalScrollView scrollView;

  public ScrollSettleRunnable(CustomHorizontalScrollView scrollView) {
    this.scrollView = scrollView;
  }

  @Override public void run() {

    final int scrollX = scrollView.getScrollX();
    if (scrollView.lastScrollX - scrollX == 0) {
      scrollView.setSmoothScrollingEnabled(true);
      // remainingScroll picks the end. If it is above the current x, the view snaps to 0.
      // Otherwise the last child's right edge is aligned with the view's right edge; for example,
      // a right edge of 1500 and a width of 1080 give 420.
      if (scrollView.remainingScroll > scrollX) {
        scrollView.smoothScrollTo(0, 0);
      } else {
        View view =
            scrollView.getChildAt(scrollView.getChildCount() - 1);
        scrollView.smoothScrollTo(view.getRight() - scrollView.getWidth(), 0);
      }
    } else {
      scrollView.lastScrollX = scrollView.getScrollX();
      scrollView.postDelayed(scrollView.scrollChecker, scrollView.checkDelay);
    }
  }
}
