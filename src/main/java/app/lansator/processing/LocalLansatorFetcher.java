/*
 * Connects local Lansator files to the request engine's source loading. Factory builds a fetcher
 * around a new loader, and accepts admits only files that exist. createEntry pairs a FileSource
 * for the file with a LocalLansatorLoader that loads it through the fetcher's loader.
 */
package app.lansator.processing;

import app.request.engine.source.loader.FactoryProvider;
import app.request.engine.source.loader.FileSource;
import app.request.engine.source.loader.LansatorData;
import app.request.engine.source.loader.SourceContext;
import app.request.engine.source.loader.SourceFactory;

import app.wallpaper.loader.LansatorLoader;

import java.io.File;

/**
 * Creates a file source object for a locally stored Lansator.
 */
public class LocalLansatorFetcher implements SourceFactory {
    public LansatorLoader fetcher;

    public static class Factory implements FactoryProvider<File,LansatorData> {

        @Override
        public SourceFactory<File, LansatorData> create(SourceContext sourceContext) {
            // Each factory call creates its own LansatorLoader.
            final LansatorLoader loader = new LansatorLoader();
            return new LocalLansatorFetcher(loader);
        }
    }

    public LocalLansatorFetcher(LansatorLoader fetcher) {
        this.fetcher = fetcher;
    }

    @Override
    public boolean accepts(Object o) {
        // An argument that isn't a File throws ClassCastException here.
        File file = (File) o;
        return file.exists();
    }

    @Override
    public Entry<LansatorData> createEntry(Object o, boolean b) {
        File data = (File) o;
        FileSource soruce = new FileSource(data);
        // The source and the loader are keyed on the same file, and every entry from this fetcher
        // reuses its single LansatorLoader.
        return new Entry<>(
            soruce, new LocalLansatorLoader(fetcher, data)
        );
    }
}
