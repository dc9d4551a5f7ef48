/*
 * Forwards both AbsListView scroll callbacks to the scrollListener field of the given
 * CommentsListView. The field is read on every event, so it can be set, swapped or cleared after
 * this listener is registered, and events are dropped while it is null.
 */
package app.ui.callbacks;

import android.widget.AbsListView;

import com.beltevik.lansator.views.widgets.CommentsListView;

public class CommentsScrollListener implements AbsListView.OnScrollListener {
  public final CommentsListView listView;

  public CommentsScrollListener(CommentsListView listView) {
    this.listView = listView;
  }

  @Override
  public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    if (listView.scrollListener != null) {
      listView.scrollListener
          .onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
    }
  }

  @Override
  public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    if (listView.scrollListener != null) {
      listView.scrollListener.onScrollStateChanged(absListView, scrollState);
    }
  }
}
