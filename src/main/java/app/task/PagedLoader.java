package app.task;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import app.model2.Result;

import java.util.ArrayList;

/**
 * Accumulates pages. Each successful load appends its items to the previous result.
 */
public class PagedLoader<Item> extends AsyncTaskLoader<Result<Item>> {

    public Result<Item> page;
    public PageState pageState = new PageState();
    /**
     * Must be set before loading; loadInBackground() calls it without a null check.
     */
    public PageProvider<Item> pageProvider;
    public boolean loading = false;

    public interface PageProvider<Item> {
        Result<Item> loadPage(PageState state);
    }

    public static class PageState {
        public int pageIndex = 0;
        public int pageSize = 24;
        public int nextPage = -1;
        public Result<?> page;

        public PageState() {
        }

        public PageState(int pageIndex, int pageSize, int nextPage) {
            this.pageIndex = pageIndex;
            this.pageSize = pageSize;
            this.nextPage = nextPage;
        }

        public int getPageIndex() {
            return pageIndex;
        }
    }

    public PagedLoader(Context context) {
        super(context);
    }

    public Result<Item> getPage() {
        return page;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setPageProvider(PageProvider<Item> pageProvider) {
        this.pageProvider = pageProvider;
    }

    public PageState getPageState() {
        return pageState;
    }

    public void setPageState(PageState pageState) {
        this.pageState = pageState;
    }

    @Override
    public Result<Item> loadInBackground() {
        // While true, onStartLoading() returns early. Cleared in onStopLoading() and deliverResult().
        loading = true;

        // The provider sees the previous merged result.
        pageState.page = page;

        // load the next page of data
        Result<Item> newPage = pageProvider.loadPage(pageState);

        if (newPage != null) {
            // merge the result
            if (newPage.nextPage != -1) {
                pageState.nextPage = newPage.nextPage;
            }

            if (newPage.pageSize != -1) {
                pageState.pageSize = newPage.pageSize;
            }

            if (page != null) {
                Result<Item> result = new Result<Item>();

                // Copies the previous list and appends to the copy. With 24 held and 24 new, the copy
                // now has 48.
                result.data = page.data != null ? new ArrayList<Item>(page.data) : new ArrayList<Item>();

                if (newPage.data != null) {
                    result.data.addAll(newPage.data);
                }

                result.error = newPage.error;
                result.nextPage = newPage.nextPage;
                result.pageIndex = newPage.pageIndex;
                result.pageSize = newPage.pageSize;
                result.timestamp = newPage.timestamp;

                newPage = result;
            }

        } else {
            // A null page yields the previous result unchanged.
            newPage = page;
        }

        return newPage;
    }

    @Override
    public void onStopLoading() {
        this.loading = false;

        cancelLoad();
    }

    @Override
    public void onStartLoading() {

        if (loading) {
            return;
        }

        // ensure that the current delivered result matchs the page index
        if (page != null && page.pageIndex >= pageState.pageIndex) {
            // Redeliver only when the held page is not behind the requested index.
            deliverResult(page);
        }

        // reload the loader if the content is flagged as changed or the current
        // result page index is less than the requested one.
        boolean contentChanged = takeContentChanged();

        // Reload with no page, or when the held page is behind the request and is not the page
        // marked next.
        boolean forceLoad = contentChanged | page == null || (page.pageIndex < pageState.pageIndex && page.pageIndex != pageState.nextPage);

        if (forceLoad) {
            forceLoad();
        }

    }

    @Override
    public void deliverResult(Result<Item> newPage) {
        this.loading = false;

        if (isReset()) {
            return;
        }

        // Failed results leave page and indices unchanged but still reach the listener.
        if (newPage != null && newPage != page && newPage.isSuccess()) {
            if (page == null) {
                // First success gets index 0 and requests 1. A later success gets the requested
                // index and requests the one after, e.g. 1→2, then 2→3.
                newPage.pageIndex = 0;
                pageState.pageIndex = 1;
            } else {
                newPage.pageIndex = pageState.pageIndex;
                pageState.pageIndex = newPage.pageIndex + 1;
            }

            this.page = newPage;
        }

        if (isStarted()) {
            super.deliverResult(newPage);
        }
    }

    @Override
    public void onReset() {
        super.onReset();
        onStopLoading();
        // Drops accumulated items, so the next load starts from an empty list.
        this.page = null;
    }

}
