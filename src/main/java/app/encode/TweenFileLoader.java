package app.encode;

import lib.fyuse.viewer.internal.engine.load.model.fyuse.FyuseData;
import app.request.engine.source.data.fetch.FetchTask;
import app.request.engine.source.loading.FileFetcher.FetchListener;

import java.io.File;

public class TweenFileLoader implements Cancellable, FetchListener {

    public final LansatorSliceState owner;
    public FyuseData entry;

    /**
     * Pending fetch of the tweening file
     */
    public volatile FetchTask<File> pending;

    private volatile boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void onLoaded(Object result) {
        File file = (File) result;

        // A missing or absent file leaves entry.tweenFile unchanged.
        if(file == null || !file.exists()) {
            new StringBuilder("Fetching tweening file for ").append(entry.identifier)
                    .append(" failed.").toString();
            return;
        }

        entry.tweenFile = file;
    }

    @Override
    public void onError(Exception e) {
        new StringBuilder("Fetching tweening file for ").append(entry.identifier)
                .append(" failed.").toString();
    }

    public TweenFileLoader(LansatorSliceState owner,
                    FyuseData entry) {
        this.owner = owner;
        this.entry = entry;
        try {
            pending = owner.tweenLoaderFactory.fetchFile(
                    owner.descriptor, "tween.magic");
            pending.request.load(owner.config, this);
        } catch (Exception e) {
            // the failure message is built but not reported
            new StringBuilder("Fetching tweening file for ").append(entry.identifier)
                    .append(" failed").toString();
        }
    }

    @Override
    public void cancel() {
        // The volatile field is read once into a local, so the null check and the cancel use the
        // same task. Cancelling before any fetch is started only marks the loader cancelled.
        cancelled = true;
        FetchTask<File> pending = this.pending;
        if(pending != null) {
            pending.request.cancel();
        }
    }
}
