package app.render.process;

import android.graphics.Bitmap;

import app.effect.Effect;
import app.filter.node.FilterGraph;
import app.render.filter2.BitmapFilter;
import app.settings2.Preferences;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs effects over bitmaps off screen. The GL context lives on the thread of {@link #executor},
 * so jobs go there one after another; a {@link ProcessTask} queued last releases it.
 */
public class ImageProcessor {

    public static final Executor executor = Executors.newSingleThreadExecutor();

    public interface ProcessCallback {
        void onResult(Bitmap result);
    }

    public BitmapFilter filter;

    public Bitmap process(Bitmap bitmap, Collection<Preferences> effects) {
        if (bitmap == null || effects.isEmpty()) {
            return bitmap;
        }
        if (filter == null) {
            filter = new BitmapFilter();
        }
        final FilterGraph graph = new FilterGraph();
        graph.setEffects(effects);
        filter.setSize(bitmap.getWidth(), bitmap.getHeight());
        return filter.applyFilter(bitmap, graph);
    }

    public Bitmap process(Bitmap bitmap, Effect effect) {
        return process(bitmap, Collections.singletonList((Preferences) effect.node));
    }

    public void release() {
        if (filter != null) {
            filter.glState.release();
            filter = null;
        }
    }

    /**
     * Releases the processor's GL state once the jobs queued before it are done.
     */
    public static class ProcessTask implements Runnable {
        public final ImageProcessor processor;

        public ProcessTask(ImageProcessor processor) {
            this.processor = processor;
        }

        @Override
        public void run() {
            processor.release();
        }
    }
}
