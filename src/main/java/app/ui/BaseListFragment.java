/*
 * Shows a paged list from a PagedLoader in a RecyclerView, with pull-to-refresh and one footer row
 * that reports a loading, error, empty or no-network state. onCreateView builds the adapter chain
 * and an ItemsPagingListener, and onResume calls load, which starts, forces or creates the loader
 * for loaderId. onLoadFinished drops results from other loader ids, sends successes through
 * handleResult into addItems, and maps failures to a state. When the paging listener asks for
 * more, loadMoreListener stores pendingCallback and forces the loader, and handleResult later
 * hands the next non-empty list to it.
 */
package app.ui;

import com.android.volley.NoConnectionError;
import com.mikepenz.fastadapter.AbstractAdapter;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IGenericItem;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.adapters.FooterAdapter;
import com.mikepenz.fastadapter.adapters.GenericItemAdapter;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.mikepenz.fastadapter.listeners.ClickEventHook;
import com.mikepenz.fastadapter.utils.Function;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.feed2.AppLog;
import app.util.AppUtils;
import app.model.Dummy;
import app.model2.Result;
import app.task.PagedLoader;
import app.ui.items.FeedProgressItem;
import app.ui.status.EmptyItem;
import app.ui.status.EmptyStateItem;
import app.ui.status.ErrorItem;
import app.ui.status.NoNetworkItem;
import app.ui.paging.ItemsPagingListener;
import app.ui.paging.ScrollToggleListener;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;
import com.beltevik.sdk.viewer.internal.sdk.manager.RequestManagerRetriever;

import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseListFragment<Model, Item extends IGenericItem<? extends Model, ?, ?>> extends BaseFragment2 implements LoaderManager.LoaderCallbacks<Result<Model>> {

    public static final String TAG = BaseListFragment.class.getSimpleName();

    /**
     * Bound to the thread that constructs the fragment; loadMoreListener posts its progress footer
     * through it.
     */
    public Handler handler = new Handler();

    public SwipeRefreshLayout refreshLayout;

    public RecyclerView recyclerView;

    public FastAdapter fastAdapter;

    /**
     * Turns each Model into an Item through the factory returned by createItemAdapter.
     */
    public GenericItemAdapter<Model, Item> itemAdapter;

    public FooterAdapter footerAdapter;

    public ItemsPagingListener<Model> endlessScrollListener;

    public int loaderId = 0;
    /**
     * Starts at -1 so that the first addItems call sees a different loader and replaces the list
     * through setModel.
     */
    public int lastLoaderId = -1;

    /**
     * Set by loadMoreListener. handleResult delivers the next non-empty list to it and clears it.
     * It is also cleared whenever the offline state is shown.
     */
    public ItemsPagingListener.ResultCallback<Model> pendingCallback;

    /**
     * Returns the data of the current loader's page, or null when there is no loader or no page
     * yet.
     */
    public List<Model> getItems() {
        PagedLoader<Model> loader = (PagedLoader<Model>) getLoaderManager().<Result<Model>>getLoader(loaderId);

        List<Model> ret = null;
        if (loader != null) {
            Result<Model> r = loader.getPage();
            if (r != null) {
                ret = r.getData();
            }
        }

        return ret;
    }

    /**
     * The returned view must contain swipeRefreshLayout and recyclerView, because onCreateView
     * looks both up and uses them without null checks.
     */
    public abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = createView(inflater, container, savedInstanceState);

        // With a dead activity nothing is wired, and onViewCreated returns early too, so the
        // adapters and listeners stay null.
        if (!AppUtils.isActivityAlive(getActivity())) {
            return ret;
        }

        refreshLayout = (SwipeRefreshLayout) ret.findViewById(R.id.swipeRefreshLayout);
        // Pulling to refresh restarts the current loader from page 0 through loadPage.
        refreshLayout.setOnRefreshListener(() -> loadPage(loaderId));

        recyclerView = (RecyclerView) ret.findViewById(R.id.recyclerView);
        // Every list shares the application's pool of recycled view holders.
        recyclerView.setRecycledViewPool(AppController.getInstance().getRecyclerViewPool());
        recyclerView.addOnScrollListener(new ScrollToggleListener(RequestManagerRetriever.getNoOpInstance().get(getActivity())));

        RecyclerView.LayoutManager layoutManager = createLayoutManager();

        recyclerView.setLayoutManager(layoutManager);

        fastAdapter = new FastAdapter<>();
        // Runs before the item adapter exists, so subclasses can set up the FastAdapter first.
        initFastAdapter();

        Function<Model, Item> itemFactory = createItemAdapter();
        itemAdapter = new GenericItemAdapter<>(itemFactory);
        footerAdapter = new FooterAdapter<>();

        // the item adapter wraps the fast adapter and the footer adapter wraps the item adapter
        AbstractAdapter footer = footerAdapter;
        AbstractAdapter items = itemAdapter;
        items.wrap(fastAdapter);
        footer.wrap(items);
        // wrapAdapter returns its argument by default, so the RecyclerView gets the footer adapter
        // unless a subclass overrides it.
        recyclerView.setAdapter(wrapAdapter(footer));

        // Reads back the manager the RecyclerView actually holds, so the paging listener sees the
        // same one.
        layoutManager = recyclerView.getLayoutManager();

        int firstPage = getFirstPage();

        endlessScrollListener = new ItemsPagingListener<>(layoutManager, firstPage, itemAdapter);
        endlessScrollListener.attachToRecyclerView(recyclerView);
        // loadMoreListener is a field initializer, so it already exists when it is assigned here.
        endlessScrollListener.loadMoreListener = loadMoreListener;
        endlessScrollListener.newItemsListener = (new ItemsPagingListener.OnNewItemsListener<Model>() {
            @Override
            public void onNewItems(List<Model> items, int pageIndex) {
            }
        });


        return ret;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (!AppUtils.isActivityAlive(getActivity())) {
            return;
        }

        // getLoaderId returns loaderId by default, so this changes nothing unless a subclass
        // overrides it.
        resetLoaderId();

        initViews();

        // The hook binds only to the noContentImage of empty-state holders. A tap on a
        // NoNetworkItem runs load(true).
        fastAdapter.withEventHook(new ClickEventHook() {

            @Override
            public View onBind(RecyclerView.ViewHolder viewHolder) {
                return viewHolder instanceof EmptyStateItem.EmptyStateViewHolder ? ((EmptyStateItem.EmptyStateViewHolder) viewHolder).noContentImage : null;
            }

            @Override
            public void onClick(View v, int position, FastAdapter fastAdapter, IItem item) {
                if (item instanceof NoNetworkItem) {
                    loadNextPage();
                }
            }
        });
    }

    public abstract void initViews();

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the register call in onCreate; onEvent(Dummy) reloads only while registered.
        AppController.eventBus.unregister(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppController.eventBus.register(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * onCreateLoader passes the loader id as the argument.
     */
    public abstract PagedLoader.PageProvider<Model> createLoader(int count);

    public abstract Function<Model, Item> createItemAdapter();

    /**
     * Returning false gives a page state of 0 instead of -1, makes onLoadMore do nothing, and
     * makes a null page in load show the empty state.
     */
    public boolean useEndlessScroll() {
        return true;
    }

    public RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    public abstract int getPageSize();

    public abstract int getFirstPage();

    public void resetLoaderId() {
        loaderId = getLoaderId();
    }

    public int getLoaderId() {
        return loaderId;
    }

    /**
     * Acts only while the fragment is attached and not being removed. The restarted loader gets
     * page 0, getPageSize and the same third value that onCreateLoader uses.
     */
    public void loadPage(int loaderId) {
        if (getActivity() != null && isAdded() && !isRemoving()) {
            PagedLoader<Model> loader = (PagedLoader<Model>) getLoaderManager().restartLoader(loaderId, null, this);
            loader.setPageState(new PagedLoader.PageState(0, getPageSize(), useEndlessScroll() ? -1 : 0));
        }
    }

    // 0: loading, 1: error, 2: empty, 3: content, 4: no network
    public void showState(int state) {

        // Views may be unwired when the activity is gone, so no state is applied then.
        if (!AppUtils.isActivityAlive(getActivity())) {
            return;
        }

        // Every state first calls footerAdapter.clear(), then adds at most one footer item. Only
        // state 4 also calls itemAdapter.clear().
        if (state == 0) {

            footerAdapter.clear();
            recyclerView.setVisibility(View.VISIBLE);

            AbstractItem item = new FeedProgressItem();
            item.withEnabled(false);
            // The progress footer in loadMoreListener uses the same disabled item and identifier.
            item.withIdentifier(Long.MAX_VALUE - 1);

            footerAdapter.add(item);
        } else if (state == 1) {
            footerAdapter.clear();
            recyclerView.setVisibility(View.VISIBLE);
            EmptyStateItem item = new ErrorItem();
            item.text = (getString(R.string.m_NO_INTERNET_CONNECTIVITY));
            footerAdapter.add(item);
            // Only the error and no-network states stop the refresh spinner here.
            refreshLayout.setRefreshing(false);

        } else if (state == 2) {
            footerAdapter.clear();
            recyclerView.setVisibility(View.VISIBLE);
            EmptyStateItem item = new EmptyItem();
            item.text = (getEmptyMessage());
            footerAdapter.add(item);
        } else if (state == 3) {
            footerAdapter.clear();
            recyclerView.setVisibility(View.VISIBLE);
        } else if (state == 4) {

            itemAdapter.clear();
            footerAdapter.clear();
            recyclerView.setVisibility(View.VISIBLE);
            EmptyStateItem item = new NoNetworkItem();
            item.text = (getString(R.string.m_OOPS_INTERNET_DOWN));

            footerAdapter.add(item);
            refreshLayout.setRefreshing(false);

        }
    }

    public String getEmptyMessage() {
        return getString(R.string.m_NOTHING_HERE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On each resume the cached page is shown again, or loading starts.
        load(false);

        // hasEndlessScroll is true by default, so being offline replaces the list with the
        // no-network row and drops any pending page request.
        if (hasEndlessScroll() && !AppUtils.isNetworkConnected(getActivity())) {
            showState(4);
            pendingCallback = null;
        }
    }

    /**
     * With no loader, it shows loading, clears the rows and calls initLoader. With a loader but no
     * page, it does the same with forceLoad. With a page, paged mode goes through handleResult,
     * and unpaged mode adds the rows directly.
     */
    public void load(boolean paged) {

        PagedLoader<Model> loader = (PagedLoader<Model>) getLoaderManager().<Result<Model>>getLoader(loaderId);

        if (loader != null) {
            if (!loader.isStarted()) {
                loader.startLoading();
            } else if (loader.isLoading() && loader.getPage() == null) {
                showState(0);
            }

            Result<Model> result = loader.getPage();

            if (result == null) {
                showState(0);
                itemAdapter.clear();
                loader.forceLoad();
            } else if (paged)  {
                handleResult(loaderId, result);
                // Points the paging listener at the page after the cached one, for example 3 after
                // page 2.
                endlessScrollListener.reset(result.getPage() + 1);
            } else {
                if (result.getData() != null) {
                    addItems(result.getData(), result.getPage());
                }
                // An empty list shows the empty state, and a non-empty list shows content. A null
                // list shows content under endless scroll and the empty state without it.
                showState((result.getData() == null ? !useEndlessScroll() : result.getData().size() == 0) ? 2 : 3);
                endlessScrollListener.reset(result.getPage() + 1);
            }
        } else {
            showState(0);
            itemAdapter.clear();
            getLoaderManager().initLoader(loaderId, null, this);
        }
    }

    @Override
    public Loader<Result<Model>> onCreateLoader(int id, Bundle args) {
        // Each new loader starts the paging listener over at page 0.
        endlessScrollListener.reset(0);

        PagedLoader<Model> loader = new PagedLoader<>(getActivity());
        loader.setPageProvider(createLoader(id));
        // This page state matches the one loadPage sets on restart.
        loader.setPageState(new PagedLoader.PageState(0, getPageSize(), useEndlessScroll() ? -1 : 0));

        return loader;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Dummy e) {
        reload();
    }

    @Override
    public void onLoaderReset(Loader<Result<Model>> loader) {
    }

    public boolean hasEndlessScroll() {
        return true;
    }

    @Override
    public void onLoadFinished(Loader<Result<Model>> loader, Result<Model> data) {
        // Results from a loader whose id is no longer loaderId are dropped.
        if (loaderId != loader.getId()) {
            return;
        }

        if (data != null) {
            if (data.isSuccess()) {
                // A successful page 0 replaces the list, so the old rows are cleared first.
                if (data.getPage() == 0) {
                    itemAdapter.clear();
                }

                handleResult(loader.getId(), data);
            } else {
                if (data.getError() != null) {
                    AppLog.logError(TAG, data.getError().toString());
                    // UnknownHostException, NoConnectionError, or an ExecutionException caused by one
                    // shows the no-network state; any other error shows the generic error state.
                    if (data.getError() instanceof UnknownHostException || data.getError() instanceof NoConnectionError || data.getError() instanceof ExecutionException && data.getError().getCause() instanceof NoConnectionError) {
                        showState(4);
                    } else {
                        showState(1);
                    }
                } else {
                    AppLog.logError(TAG, "unhandled onLoad exception");
                    showState(1);
                }

                // A failure notifies the inherited callback with true, as an empty result does in
                // handleResult.
                callback.onFlagChanged(true);
            }
            // After any page-0 result, whether it succeeded or failed, the paging listener moves
            // to page 1.
            if (data.getPage() == 0) {
                endlessScrollListener.reset(1);
            }
        } else {
            // A null result is only logged, and the shown state stays as it was.
            AppLog.logVerbose(TAG, "Data returned was null: " + loaderId);
        }
    }

    /**
     * Only destroys the loader. The next load call, such as the one in onResume, finds no loader
     * and creates a fresh one. itemAdapter is null if the view was never wired.
     */
    public void reload() {
        getLoaderManager().destroyLoader(getLoaderId());

        if (itemAdapter != null) {
            itemAdapter.clear();
            endlessScrollListener.reset(0);
        }
    }

    public void loadNextPage() {
        load(true);
    }

    /**
     * The loaderId parameter shadows the field and is used only in the log line. The forceLoad
     * below uses the field.
     */
    public void handleResult(final int loaderId, Result<Model> data) {
        if (data == null) {

            return;
        }

        if (data.getData() == null) {
            PagedLoader<?> loader = (PagedLoader<?>) getLoaderManager().<Result<Model>>getLoader(this.loaderId);
            if (loader != null) {
                loader.forceLoad();
            }

            return;
        }

        AppLog.logVerbose(TAG, "id: " + loaderId + " - items.size() " + data.getData().size());

        // The spinner stops only once a non-null list arrives.
        refreshLayout.setRefreshing(false);

        // An empty list shows the empty state and leaves pendingCallback waiting.
        if (data.getData().size() == 0) {
            showState(2);
            callback.onFlagChanged(true);
        } else {
            if (pendingCallback != null) {
                // The pending request gets the whole list before it is added to the adapter.
                pendingCallback.deliver(data.getData());
                pendingCallback = null;
            }

            addItems(data.getData(), data.getPage());
        }


        // This is checked again after the data, and the no-network state then clears the rows it
        // just added.
        if (hasEndlessScroll() && !AppUtils.isNetworkConnected(getActivity())) {
            showState(4);
            pendingCallback = null;
        }
    }

    /**
     * On the same loader, when getAdapterItemCount() is nonzero and smaller than the list size,
     * only the tail from it goes to addModel. For example, a count of 20 with 30 items passes
     * subList(20, 30). A different loader, or a non-empty list whose size differs from the count,
     * goes through setModel. The same size on the same loader changes nothing.
     */
    public void addItems(List<Model> items, int pageIndex) {
        footerAdapter.clear();
        showState(3);

        boolean appendChunk = lastLoaderId == loaderId && itemAdapter.getAdapterItemCount() != 0 && items.size() > itemAdapter.getAdapterItemCount();

        if (appendChunk) {
            itemAdapter.addModel(items.subList(itemAdapter.getAdapterItemCount(), items.size()));
        } else if (items.size() > 0 && items.size() != itemAdapter.getAdapterItemCount() || lastLoaderId != loaderId) {
            itemAdapter.setModel(items);
        }

        // Records the loader so that the next call on the same loader can append instead of
        // replacing.
        lastLoaderId = loaderId;
    }

    public ItemsPagingListener.OnLoadMoreListener<Model> loadMoreListener = new ItemsPagingListener.OnLoadMoreListener<Model>() {

        @Override
        public void onLoadMore(ItemsPagingListener.DeferredResult<Model> callback, int page) {

            if (!useEndlessScroll() || !AppUtils.isActivityAlive(getActivity())) {
                return;
            }

            AppLog.logVerbose(TAG, "page: " + page + " for loader: " + loaderId);

            // The callback is stored even when no loader exists yet.
            pendingCallback = callback;

            PagedLoader<Model> loader = (PagedLoader<Model>) getLoaderManager().<Result<Model>>getLoader(loaderId);

            if (loader != null) {

                boolean shouldReset = false;

                // A load is forced only for a page beyond the loader's current index. Page 2
                // against index 1 loads, while page 1 against index 1 does not.
                if (page > loader.getPageState().getPageIndex()) {
                    loader.forceLoad();
                    shouldReset = true;
                }

                if (shouldReset) {
                    // The progress footer is added on a later turn of the handler's queue, not
                    // inside the onLoadMore call.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            footerAdapter.clear();

                            AbstractItem item = new FeedProgressItem();
                            item.withEnabled(false);
                            item.withIdentifier(Long.MAX_VALUE - 1);

                            footerAdapter.add(item);
                        }
                    });
                }
            }
        }
    };

    /** Subclasses add their event hooks here, before any view holder is made. */
    public void initFastAdapter() {
    }

    /**
     * This hook lets subclasses wrap the outermost adapter before it is set on the RecyclerView.
     */
    public AbstractAdapter wrapAdapter(AbstractAdapter wrappedBaseAdapter) {
        return wrappedBaseAdapter;
    }
}
