package app.ui.paging;

import com.mikepenz.fastadapter.adapters.ItemAdapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;


import java.lang.ref.WeakReference;
import java.util.List;

/**
 * A version of {@link EndlessScrollListener} that performs paging in items.
 *
 * To use this version, first provide it with {@link OnLoadMoreListener}.
 * Then to initiate a load of items from the server (or from whatever source),
 * {@link ItemsPagingListener.DeferredResult provide} the result to the waiting deferred.
 */
public class ItemsPagingListener<Model> extends EndlessScrollListener {

  public OnLoadMoreListener<Model> loadMoreListener;
  public OnNewItemsListener<Model> newItemsListener;
  public RecyclerView recyclerView;

  public ItemsPagingListener() {
    super();
  }

  public ItemsPagingListener(RecyclerView.LayoutManager layoutManager, int visibleThreshold,
                             ItemAdapter itemCountSource) {
    super(layoutManager, visibleThreshold, itemCountSource);
  }

  public ItemsPagingListener<Model> attachToRecyclerView(RecyclerView recyclerView) {
    this.recyclerView = recyclerView;
    recyclerView.addOnScrollListener(this);
    return this;
  }

  // carries the page number (generation) to which the delivered result pertains
  public static final class DeferredResult<Model> extends
      WeakReference<ItemsPagingListener<Model>> implements ResultCallback<Model>, Runnable {

    public final int generation;
    public ItemsPagingListener<Model> owner;
    public List<Model> pendingItems;

    public DeferredResult(ItemsPagingListener<Model> owner, int generation) {
      super(owner);
      this.generation = generation;
    }

    @Override
    public boolean deliver(List<Model> result) {
      // A result can be delivered only once, and a second call throws even if the first returned
      // false. Delivering null leaves it open for another delivery.
      if (pendingItems != null) {
        throw new IllegalStateException("`result` already provided!");
      }
      pendingItems = result;
      // The strong reference taken here keeps the owner reachable until run executes.
      owner = super.get();
      if (owner != null) {
        ViewGroup recyclerView = owner.recyclerView;
        if (recyclerView != null) {
          // Posting to the view moves the items onto its UI thread before listeners see them.
          recyclerView.post(this);
          return true;
        }
      }
      return false;
    }

    @Override
    public void run() {
      try {
        // Drops results for any page other than the current one, e.g. after reset or after a later
        // page was requested.
        if (owner.currentPage != generation) {
          return;
        }
        owner.newItemsListener.onNewItems(pendingItems, generation);
      } catch (NullPointerException e) {
        if (owner != null) {
          if (owner.newItemsListener == null) {
            throw new NullPointerException(
                "You must provide an `OnNewItemsListener`");
          }
          throw e;
        } else {
          // the owning listener was collected before the result arrived
          throw new AssertionError(e);
        }
      }
    }

  }

  @FunctionalInterface
  public interface OnLoadMoreListener<Model> {
    void onLoadMore(DeferredResult<Model> listener, int page);
  }

  @FunctionalInterface
  public interface OnNewItemsListener<Model> {
    void onNewItems(List<Model> newItems, int generationId);
  }

  public interface ResultCallback<Model> {
    /**
     * Throws if a result was already provided; returns false if the owning listener
     * is gone or not attached to a view.
     */
    boolean deliver(List<Model> result);
  }

}
