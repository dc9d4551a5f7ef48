package com.beltevik.lansator.comments;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class CommentHorizontalScrollView extends HorizontalScrollView {

  /**
   * Handler to keep track of the delay for scrolling back to 0
   */
  Handler handler = new Handler();

  public CommentHorizontalScrollView(Context context) {
    super(context);
  }

  public CommentHorizontalScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Scrolls the view back to 0 when invoked
   */
  final void scrollTo0(){
    this.smoothScrollTo(0,0);
  }

  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    // reset the scroll after a delay when the scroll is forward
    if ( l > oldl ){
      // Only forward scrolls reach this point, so the smooth scroll back to 0 schedules nothing
      // new. Pending tasks are cleared first, so the return happens 1 s after the last forward
      // scroll.
      Runnable task = new Runnable() {
        public void run() {
          scrollTo0();
          // remove this callback after the task has run
          handler.removeCallbacks(this);
        }
      };

      // remove any previously scheduled callbacks
      handler.removeCallbacksAndMessages(null);
      // execute task 1s from this invocation
      handler.postDelayed(task, 1000);
    }
    super.onScrollChanged(l, t, oldl, oldt);
  }

}
