/*
 * Pooled job that looks up the stored FyuseData for its cacheKey and hands it to the disk cache,
 * wrapped in a CacheWriter that takes this job as its listener. Runtime exceptions and
 * LansatorExceptions both reach the callback through onJobFailed. A missing entry is only logged,
 * and the job is released. The index fields and the busy flag hold per-use state, which reset()
 * clears before the pooled instance is used again.
 */
package app.encode;

import android.util.Log;

import com.beltevik.sdk.viewer.LansatorException;

import app.cache.image.ImageBuffer;
import app.pool.DirectBufferPool;
import app.pool.Pool;
import app.request.engine.CacheWriter;
import app.request.engine.ResourceManager;
import app.request.engine.source.CacheKey;
import lib.fyuse.viewer.internal.engine.load.model.fyuse.FyuseData;
import app.request.state.BusyState;
import app.util.AppUtils;

public class EncodeJob extends AsyncJob<EncodeJob> implements JobLifecycle, ResourceManager.Listener {

    /**
     * Supplies the stored data map and the disk cache provider that loadData reads.
     */
    public ResourceManager dataStore;

    /**
     * Each index is -1 after reset(), meaning unset.
     */
    public int frameIndex;
    public int viewIndex;
    public int levelIndex;
    public int tileIndex;
    public int stepIndex;

    /**
     * Its buffer goes back to DirectBufferPool in reset().
     */
    public ImageBuffer resource;

    public LoadCallback callback;

    public BusyState busyState;

    public EncodeJob(Pool<EncodeJob> pool, ResourceManager dataStore) {
        super(pool);
        this.dataStore = dataStore;
        // Each job creates one BusyState and keeps it across resets; only its flag changes.
        busyState = new BusyState();
    }

    @Override
    public void markBusy() {
        busyState.busy = true;
    }

    @Override
    public void onException(RuntimeException ex) {
        LoadCallback callback = this.callback;
        // Only the message is carried over; the original exception is not attached as a cause.
        LansatorException error = new LansatorException(ex.getMessage());
        ((EncodeJobCallback) callback).onJobFailed(this, error);
    }

    @Override
    public void onError(LansatorException ex) {
        AppUtils.log2("EncodeJob", "failed " + cacheKey + ". " + ex.getMessage(), ex);
        ((EncodeJobCallback) callback).onJobFailed(this, ex);
    }

    @Override
    public void reset() {
        // The buffer returns to the shared pool, so the job must not touch it after reset.
        DirectBufferPool.release(resource.buffer);
        frameIndex = -1;
        viewIndex = -1;
        levelIndex = -1;
        tileIndex = -1;
        stepIndex = -1;
        busyState.busy = false;
    }

    @Override
    public void loadData() {
        ResourceManager dataStore = this.dataStore;
        CacheKey cacheKey = this.cacheKey;
        // Called before the map lookup so that the store can be read.
        dataStore.ensureReady();
        // Hand the stored data to the disk cache, or fail if none is stored for the key.
        FyuseData data = dataStore.lansatorDataMap.get(cacheKey.getKey());
        if (data != null) {
            ((EncodeEngine.LazyDiskCacheProvider) dataStore.diskCacheProvider).getDiskCache()
                    .put(data.getDiskKey(), new CacheWriter(data, this));
        } else {
            Log.w("LansatorDataStore", "Unexpected condition. FyuseData is not found for: " + cacheKey);
            // Unlike onError and onException, this path does not notify the callback.
            fail("Unexpected condition. FyuseData is not found for: " + cacheKey);
        }
    }

    public void fail(String msg) {
        AppUtils.log2("EncodeJob", "fail: " + cacheKey + ". " + msg);
        release();
    }

    /**
     * Callback notified when the job fails.
     */
    public interface LoadCallback {
    }

}
