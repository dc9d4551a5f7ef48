package app.ui.paging;

import androidx.recyclerview.widget.OrientationHelper;
import com.mikepenz.fastadapter.adapters.ItemAdapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;


/**
 *
 * <blockquote>
 *<p> The contract required by classes that would like to respond
 * when the user scrolls to the end of a {@link RecyclerView}'s contents<p>
 * </blockquote>
 *
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
  // The minimum amount of items to have below your current scroll position
  // before loading more; computed from the visible children when -1.
  public int visibleThreshold = -1;

  // The total number of items in the dataset after the last load
  public int previousTotal = 0;
  // True if we are still waiting for the last set of data to load.
  public boolean loading = true;
  // The current page number.
  public int currentPage = 1;
  public RecyclerView.LayoutManager layoutManager;
  public OrientationHelper orientationHelper;
  public boolean vertical;
  public int firstVisiblePosition;
  public ItemAdapter itemCountSource;
  public int visibleItemCount;
  public int totalItemCount;

  public EndlessScrollListener() {
  }

  public EndlessScrollListener(RecyclerView.LayoutManager layoutManager,
                               int visibleThreshold,
                               ItemAdapter listSource) {
    this.layoutManager = layoutManager;
    this.visibleThreshold = visibleThreshold;
    this.itemCountSource = listSource;
  }

  /**
   * Returns the first child, walking from fromIndex toward toIndex (exclusive), whose span
   * overlaps the helper's range. With completelyVisible set, a fully contained child wins, and a
   * partly visible one is kept as fallback only when acceptPartiallyVisible is true. Returns null
   * when nothing overlaps.
   */
  public final View findChildView(int fromIndex, int toIndex, boolean completelyVisible,
                                  boolean acceptPartiallyVisible) {
    // The helper is rebuilt whenever the layout manager's answer for vertical changes, so a stale
    // helper is never reused after an orientation switch.
    if (vertical != layoutManager.canScrollVertically() || orientationHelper == null) {
      vertical = layoutManager.canScrollVertically();
      if (vertical) {
        orientationHelper = OrientationHelper.createVerticalHelper(layoutManager);
      } else {
        orientationHelper = OrientationHelper.createHorizontalHelper(layoutManager);
      }
    }
    int start = orientationHelper.getStartAfterPadding();
    int end = orientationHelper.getEndAfterPadding();

    // Step is +1 or -1, so toIndex must be reachable from fromIndex; (count - 1, -1) scans
    // backwards down to index 0.
    int next = toIndex > fromIndex ? 1 : -1;
    View partiallyVisible = null;
    for (int i = fromIndex; i != toIndex; i += next) {
      View child = layoutManager.getChildAt(i);
      if (child == null) {
        continue;
      }
      int childStart = orientationHelper.getDecoratedStart(child);
      int childEnd = orientationHelper.getDecoratedEnd(child);
      // Strict comparisons, so a child that only touches an edge of the range does not count as
      // visible.
      if (childStart < end && childEnd > start) {
        if (completelyVisible) {
          if (childStart >= start && childEnd <= end) {
            return child;
          } else if (acceptPartiallyVisible && partiallyVisible == null) {
            partiallyVisible = child;
          }
        } else {
          return child;
        }
      }
    }
    return partiallyVisible;

  }

  // This happens many times a second during a scroll, so be wary of the code you place here.
  // We are given a few useful parameters to help us work out if we need to load some more data,
  // but first we check if we are waiting for the previous load to finish.
  @Override
  public void onScrolled(RecyclerView view, int dx, int dy) {
    if (layoutManager == null) {
      layoutManager = view.getLayoutManager();
    }
    // Computed once, on the first scroll: the adapter position of the last visible child minus
    // that of the first, e.g. 12 - 5 = 7.
    if (visibleThreshold == -1) {
      View firstVieChild = findChildView(view.getChildCount() - 1, -1, false, true);
      visibleThreshold = (firstVieChild != null ? view.getChildAdapterPosition(
          firstVieChild) : -1) - getFirstVisiblePosition(view);
    }
    visibleItemCount = view.getChildCount();
    totalItemCount = itemCountSource != null ? itemCountSource.getAdapterItemCount()
        : layoutManager.getItemCount();
    firstVisiblePosition = getFirstVisiblePosition(view);

    // Once the item count has grown, the previous load has finished.
    if (loading && ((totalItemCount > previousTotal))) {
      loading = false;
      previousTotal = totalItemCount;
    }

    // If we're near the end of the list, load more items.
    if (!loading && totalItemCount - visibleItemCount <= (firstVisiblePosition
        + visibleThreshold)) {
      // Increment the page/cursor number
      currentPage++;
      int page = currentPage;
      // Loading is driven by the ItemsPagingListener subclass.
      ItemsPagingListener pager = (ItemsPagingListener) this;
      ItemsPagingListener.DeferredResult deferred =
          new ItemsPagingListener.DeferredResult(pager, page);
      ItemsPagingListener.OnLoadMoreListener loadMoreListener = pager.loadMoreListener;
      if (loadMoreListener != null) {
        loadMoreListener.onLoadMore(deferred, page);
      }
      // Stays true until the item count grows past previousTotal, so only one page is requested
      // per growth.
      loading = true;
    }
  }

  public final int getFirstVisiblePosition(RecyclerView view) {
    View firstVieChild = findChildView(0, layoutManager.getChildCount(), false, true);
    return firstVieChild == null ? -1 : view.getChildAdapterPosition(firstVieChild);
  }

  /**
   * page becomes the current page, so results still pending for any other page are dropped
   * when they arrive.
   */
  public void reset(int page) {
    previousTotal = 0;
    loading = true;
    currentPage = page;
  }
}
