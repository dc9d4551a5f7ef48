/*
 * Loads a local Lansator file synchronously when fetched, reports the result through the listener,
 * and always marks its data as local.
 */
package app.lansator.processing;

import app.common.Priority;

import app.request.engine.source.DataSource;
import app.request.engine.source.fetch.Fetcher;
import app.request.engine.source.loader.LansatorData;

import app.wallpaper.loader.LansatorLoader;

import java.io.File;

/**
 * Returns the local lansator.
 */
public class LocalLansatorLoader implements Fetcher<LansatorData> {
    public LansatorLoader fetcher;
    public File file;

    public LocalLansatorLoader(LansatorLoader fetcher, File file) {
        this.fetcher = fetcher;
        this.file = file;
    }


    @Override
    public DataSource getSource() {
        return DataSource.LOCAL;
    }

    @Override
    public void fetch(Priority priority, FetchListener<? super LansatorData> fetchListener) {
        try {
            // The load runs on the calling thread; any Exception it throws goes to onException
            // instead of propagating.
            fetchListener.onResult(fetcher.loadLansator(file));
        } catch (Exception e) {
            fetchListener.onException(e);
        }
    }

    @Override
    public void cancel() {

    }

    @Override
    public void release() {

    }
}
