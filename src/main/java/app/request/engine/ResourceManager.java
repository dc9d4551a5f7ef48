/*
 * Caches FyuseData by URL in a concurrent map. load registers this manager with the disk cache
 * registry once, then replaces an entry with a factory copy when its cached height or high-res
 * flag differs from the request. release closes an entry's file handle.
 */
package app.request.engine;

import app.auth2.PdqFileHandle;
import lib.fyuse.viewer.internal.engine.load.model.fyuse.FyuseData;
import app.sdk.core.viewer.request.load.encode.JobRegistries;
import app.encode.JobRegistry;

import com.beltevik.sdk.viewer.internal.load.model.LansatorDataFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceManager implements FyuseData.LansatorDataListener, JobRegistry.Observer {

    public Map<String, FyuseData> resources;
    public boolean initialized = false;
    public JobRegistries.Provider diskCacheProvider;

    public interface Listener {

    }

    public ResourceManager(JobRegistries.Provider provider) {
        diskCacheProvider = provider;
        resources = new ConcurrentHashMap<>();
    }

    /**
     * Registers only on the first call, guarded by initialized; the provider must be a
     * LazyProvider, or the cast throws ClassCastException.
     */
    public final void initialize() {
        if (!initialized) {
            initialized = true;
            ((JobRegistries.LazyProvider) diskCacheProvider).getRegistry().register(this);
        }
    }

    public void release(String resourceUrl) {
        try {
            // resource could have been deleted
            if (resourceUrl != null && resources.get(resourceUrl) != null) {
                // A null url or a url with no entry is ignored. The entry stays in the map after
                // its handle is closed, and an IllegalStateException from closing is printed, not
                // thrown.
                PdqFileHandle handle = resources.get(resourceUrl).getHandle(null);
                if (handle != null)
                    handle.close();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /** Load a FyuseData identified by it's url.
     */
    public FyuseData load(String url, boolean isHighRes, LansatorDataFactory factory) {
        initialize();

        FyuseData cachedData  = resources.get(url);
        if(cachedData != null) {
            //check if the lansator image is already loaded
            int resolution = cachedData.mDescriptor.getHeight(isHighRes);
            // Example: an entry cached at height 1080 with flag false, asked for high-res where
            // the descriptor gives 2160, is copied and replaces the map entry. Without a factory
            // the old entry is returned, and an unknown url gives null.
            if(((cachedData.cachedHeight != resolution) || (cachedData.cachedFlag != isHighRes))
                    && factory != null) {
                //Lansator in the cache is different
                FyuseData newData = factory.copy(cachedData, isHighRes, this);
                resources.put(url, newData);
                cachedData = newData;
            }
        }
        return cachedData;
    }
}
