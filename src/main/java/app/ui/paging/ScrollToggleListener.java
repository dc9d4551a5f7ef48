/*
 * Pauses and resumes the RequestManager's requests according to how a RecyclerView is scrolled.
 */
package app.ui.paging;

import androidx.recyclerview.widget.RecyclerView;

import app.common.RequestManager;

public class ScrollToggleListener extends RecyclerView.OnScrollListener {
  public RequestManager controller;
  public boolean isDragging = false;

  public ScrollToggleListener(RequestManager controller) {
    this.controller = controller;
  }

  @Override
  public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
    // isDragging is refreshed only here, and onScrolled skips all its checks while it is true.
    isDragging = (newState == RecyclerView.SCROLL_STATE_DRAGGING);
    if (controller.isPaused() && (newState == RecyclerView.SCROLL_STATE_DRAGGING
        || newState == RecyclerView.SCROLL_STATE_IDLE)) {
      controller.resumeRequests();
    }
  }

  /**
   * Pauses requests while flinging fast and resumes them once the scroll slows down,
   * unless the user is dragging.
   */
  @Override
  public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
    if (!isDragging) {
      int movement = Math.abs(dy);
      final boolean paused = controller.isPaused();
      // The gap between 80 and 120 keeps the current state, so a dy of 100 neither pauses nor
      // resumes, and speeds near one limit don't toggle requests on every frame.
      if (paused && movement < 80) {
        controller.resumeRequests();
      } else if (!paused && 120 < movement) {
        controller.pauseRequests();
      }
    }
  }
}
