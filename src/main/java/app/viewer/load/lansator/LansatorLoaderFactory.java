package app.viewer.load.lansator;

import app.request.engine.ResourceManager;
import lib.fyuse.viewer.internal.engine.load.model.fyuse.FyuseData;
import app.request.engine.source.model.ModelKey;
import app.request.engine.source.model.ModelLoader;
import app.request.engine.source.model.ModelLoaderFactory;
import app.request.engine.source.model.ModelLoaderRegistry;

import com.beltevik.sdk.common.ext.LansatorDescriptor;
import com.beltevik.sdk.viewer.internal.load.model.LansatorDataFactory;

/**
 * Builds one LansatorLoader per request. All loaders share this factory's cache and data factory.
 */
public class LansatorLoaderFactory implements ModelLoader {

    public LansatorDataFactory dataFactory;
    public ResourceManager cache;

    public LansatorLoaderFactory(ResourceManager cache, LansatorDataFactory dataFactory) {
        this.cache = cache;
        this.dataFactory = dataFactory;
    }

    @Override
    public boolean isValid(Object model) {
        // Models must be LansatorDescriptor or null. Null is the only case that returns false.
        return (LansatorDescriptor) model != null;
    }

    @Override
    public ModelLoader.LoadData buildLoader(Object model, boolean cacheable) {
        LansatorDescriptor descriptor = (LansatorDescriptor) model;
        // The model key and the loader's cache lookup both use the descriptor id.
        return new ModelLoader.LoadData<>(new ModelKey(descriptor.getId()), new LansatorLoader(cache, dataFactory, descriptor, cacheable));
    }

    public static class Provider implements ModelLoaderFactory<LansatorDescriptor, FyuseData> {

        public ResourceManager cache;

        public Provider(ResourceManager cache) {
            this.cache = cache;
        }

        @Override
        public ModelLoader<LansatorDescriptor, FyuseData> create(ModelLoaderRegistry resultModels) {
            // Each call makes a new LansatorDataFactory but reuses the provider's cache.
            return new LansatorLoaderFactory(cache, new LansatorDataFactory());
        }
    }
}
