/*
 * Runnable that sets the given view to GONE; the fragment argument is not stored.
 */
package app.ui;

import android.view.View;

public class HideViewTask implements Runnable {
  public final View view;

  public HideViewTask(FullscreenFragment fullscreenFragment, View view) {
    this.view = view;
  }

  public void run() {
    this.view.setVisibility(View.GONE);
  }
}
