/*
 * Loads a tag set for one item, either from disk or over the network, and hands it to a
 * TagsCallback. The job is its own JobLifecycle, so start, the failure hooks and cancellation are
 * all implemented here. The full constructor copies the URL and the cached flag from the
 * FyuseData, and start uses that flag to pick the source. Failures are reported as a null result,
 * and cancelling aborts any network request in flight.
 */
package app.encode;

import android.util.Log;

import app.executor.AppExecutors;
import app.pool.Pool;
import app.network.NetworkManager;
import app.network.RequestHandle;
import app.render.queue.url.UrlFactory;
import app.request.engine.source.CacheKey;
import lib.fyuse.viewer.internal.engine.load.model.fyuse.FyuseData;
import app.tag2d.Tag2DTrackerSet;

import com.beltevik.sdk.viewer.LansatorException;

import app.util.AppUtils;

public class TagsJob extends AsyncJob<TagsJob> implements JobLifecycle {

    public RequestHandle request;

    public boolean fromCache;
    public String url;

    public Object target;

    public TagsCallback callback;

    /**
     * Tag loader callback
     */
    public interface TagsCallback {

        /**
         * Callback for when the tags are loaded
         * @param result The tag data
         */
        void onTagsLoaded(Tag2DTrackerSet result);
    }

    public TagsJob(CacheKey key, Object target, FyuseData data, TagsCallback callback) {
        super(null);
        this.key = key;
        result = null;
        lifecycle = this;
        state =  0;
        this.target = target;
        this.url = data.source.getUrl();
        this.callback = callback;
        this.fromCache = data.cached;
    }

    public TagsJob(Pool<TagsJob> pool) {
        super(pool);
    }

    @Override
    public void start() {
        // Cached entries are read on the disk I/O executor; other entries go through a GET whose
        // handle is kept so doCancel can abort it.
        if (fromCache) {
            AppExecutors.diskIO().execute(new TagsFileLoader(this));
        } else {
            request = NetworkManager.getInstance().stack
                    .doGetRequest(UrlFactory.create(url), null, new TagsResponseCallback(this));
        }
    }

    @Override
    public void onFailure(LansatorException e) {
        AppUtils.logException("TagsJob", "Failed to load tags.json", e);
        // Failure is reported as a null result, so callback implementations must handle null.
        callback.onTagsLoaded(null);
    }

    @Override
    public void onUnexpected(RuntimeException e) {
        AppUtils.logMessage("TagsJob",
                "TagsJob threw unexpectedly, isCancelled: " + cancelled);
        finish();

        // The exception is rethrown only if the job was not cancelled; once cancelled, it is
        // swallowed after finish runs.
        if(!cancelled) {
            throw e;
        }
    }

    @Override
    public void doCancel() {
        Log.e("TagsJob", "doCancel");
        // The request stays null for cached loads, so this does nothing for them.
        if (request != null) {
            request.cancel();
        }
    }

    @Override
    public void clearCallback() {
        callback = null;
    }
}
