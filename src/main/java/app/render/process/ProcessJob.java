/*
 * Packages one ImageProcessor.process call as a Runnable, so it can be queued on the processor's
 * single GL thread; run hands the filtered bitmap to the callback.
 */
package app.render.process;

import android.graphics.Bitmap;

import app.effect.Effect;

/**
 * Runs one effect over a bitmap and hands the result to the callback.
 */
public class ProcessJob implements Runnable {
    public final ImageProcessor processor;
    public final Bitmap bitmap;
    public final ImageProcessor.ProcessCallback callback;
    public final Effect effect;

    public ProcessJob(ImageProcessor processor, Bitmap bitmap, ImageProcessor.ProcessCallback callback, Effect effect) {
        this.processor = processor;
        this.bitmap = bitmap;
        this.callback = callback;
        this.effect = effect;
    }

    @Override
    public void run() {
        // The callback runs on whichever thread runs this job; a null bitmap comes back as null.
        callback.onResult(processor.process(bitmap, effect));
    }
}
