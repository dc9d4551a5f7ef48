/*
 * Fetches FyuseData for one LansatorDescriptor through a shared ResourceManager. load first looks
 * up the descriptor id in the cache. On a miss it calls prepare, builds the data with the factory
 * and stores it under the data's own cacheKey. The result, possibly null, is handed to the
 * listener synchronously within load.
 */
package app.viewer.load.lansator;

import app.common.Priority;
import app.request.engine.ResourceManager;
import app.request.engine.source.DataSource;
import app.request.engine.source.fetch.DataFetcher;
import lib.fyuse.viewer.internal.engine.load.model.fyuse.FyuseData;

import com.beltevik.sdk.common.ext.LansatorDescriptor;
import com.beltevik.sdk.viewer.internal.load.model.LansatorDataFactory;

public class LansatorLoader implements DataFetcher<FyuseData> {

    public LansatorDescriptor descriptor;
    public LansatorDataFactory dataFactory;
    public ResourceManager cache;
    public boolean cacheable;

    public DataSource dataSource;

    public LansatorLoader(
            ResourceManager cache,
            LansatorDataFactory dataFactory,
            LansatorDescriptor descriptor,
            boolean cacheable) {

        this.cache = cache;
        this.dataFactory = dataFactory;
        this.descriptor = descriptor;
        this.cacheable = cacheable;
    }

    @Override
    public void load(Priority priority, FetchListener<? super FyuseData> callback) {
        FyuseData data = cache.load(descriptor.getId(), cacheable, dataFactory);
        if (data == null) {
            // not cached yet: build the data and keep it under its key
            this.cache.prepare();
            data = this.dataFactory.create(descriptor, this.cacheable, this.cache);
            // A null build is not stored but is still passed to the callback.
            if (data != null) {
                this.cache.entries.put(data.cacheKey, data);
            }
        }
        // Set before the callback, so a listener that calls getDataSource inside onDataReady sees
        // DESCRIPTOR; before any load it returns null.
        dataSource = DataSource.DESCRIPTOR;
        callback.onDataReady(data);
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void cancel() {
    }

    @Override
    public DataSource getDataSource() {
        return dataSource;
    }
}
