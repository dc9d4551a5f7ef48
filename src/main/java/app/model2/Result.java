/*
 * Holds a page of loaded items or a failure, and takes its page index from PagedLoader.PageState.
 */
package app.model2;

import app.task.PagedLoader;

import java.util.List;

public class Result<T> extends PagedLoader.PageState {

    public List<T> data;
    public Exception error;
    public Long timestamp;

    public List<T> getData() {
        return data;
    }

    public int getPage() {
        return pageIndex;
    }

    public Exception getError() {
        return error;
    }

    /**
     * An empty but non-null list still counts as success.
     */
    public boolean isSuccess() {
        return error == null && data != null;
    }
}
