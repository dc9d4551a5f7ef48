package app.viewer.edit;

import android.content.Context;

import app.common.RequestListener;
import app.lansator.control.LansatorBaseView;
import app.lansator.editor.share.ClearFlagTask;
import app.lansator.editor.share.EditFragmentCallback;
import app.lansator.processing.LansatorSaver;
import app.render.param.EffectBuilder;
import app.render.filter.FilterRenderer;
import app.effect.Effect;
import app.render.param.Parameter;
import app.settings2.Preferences;
import app.render.process.ImageProcessor;

import com.beltevik.lansator.AppController;
import com.beltevik.sdk.common.ext.filter.EditFilterCollection;
import com.beltevik.sdk.viewer.LansatorException;

import app.util.AppUtils;

import beltevik.vislib.Lansator;

import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads a lansator file for editing. It fills the filter collection from the file's stored data and
 * pushes the filters to the edit screen.
 */
public class LansatorEditTask implements RequestListener {

    public interface EditCallback {
    }

    public EditFilterCollection filters;
    public EditFilterCollection.Listener filterListener;
    public Lansator lansator;
    public LansatorSaver saver;
    public ImageProcessor filterPipeline;
    public Integer width;
    public Integer height;
    public File file;
    public EditCallback callback;
    public FilterRenderer renderer;
    public LansatorBaseView<FilterRenderer> rendererHolder;
    /** The filters as loaded from the file, restored by cancelEdits. */
    public EditFilterCollection loadedFilters;

    /** Starts editing the lansator file shown in the view: its stored filters are loaded and pushed to the edit screen. */
    public static LansatorEditTask forFile(Context context, File file, EditCallback callback, LansatorBaseView view) {
        LansatorEditTask task = new LansatorEditTask(view, file, callback, null);
        task.onResourceReady(file);
        return task;
    }

    /** Drops the edits made since loading. */
    public void cancelEdits() {
        filters.copyFrom(loadedFilters);
    }

    /** Saves the lansator with the current filters to output; SaveCallback reports back to the edit screen. */
    public void processEdits(File output) {
        final List<Preferences> effects = new ArrayList<>();
        for (Parameter parameter : filters.getFilters()) {
            Effect effect = parameter.createEffect();
            if (effect != null) {
                effects.add(effect.node);
            }
        }
        saver.applyFilters(effects, lansator);
        final Bitmap frame = AppUtils.loadPreviewFrame(file);
        if (filterPipeline == null) {
            filterPipeline = new ImageProcessor();
        }
        ImageProcessor.executor.execute(new Runnable() {
            @Override
            public void run() {
                new SaveCallback(LansatorEditTask.this, output).onResult(filterPipeline.process(frame, effects));
            }
        });
    }

    public LansatorEditTask(LansatorBaseView rendererHolder, File lansatorFile, EditCallback callback, FilterCallback resultCallback) {
        this.filters = new EditFilterCollection();
        this.filterListener = new FilterCallback(this);
        this.rendererHolder = rendererHolder;
        // The holder's renderer must be a FilterRenderer, or this cast throws.
        this.renderer = (FilterRenderer) rendererHolder.getRenderer();
        this.file = lansatorFile;
        this.callback = callback;
        this.saver = new LansatorSaver(lansatorFile);
    }

    @Override
    public boolean onResourceReady(Object model) {
        // The lansator comes from the saver's container, so the model argument is not used here.
        this.lansator = saver.container.getLansatorDataBundle().getLansator();
        List<Preferences> parameters = AppUtils.collectRows(lansator, new EffectBuilder());
        this.filters.loadFilters(parameters);
        try {
            this.loadedFilters = (EditFilterCollection) this.filters.clone();
        } catch (CloneNotSupportedException e) {
            this.loadedFilters = null;
        }
        this.filters.addListener(this.filterListener);
        rendererHolder.requestRender();
        if (this.callback != null) {
            List<Parameter> result = this.filters.getFilters();
            // A non-null callback must be an EditFragmentCallback, or this cast throws.
            EditFragmentCallback fragmentCallback = (EditFragmentCallback) this.callback;
            fragmentCallback.fragment.toneSelector.setFilters(result);
            fragmentCallback.fragment.adjustmentSelector.setFilters(result);
            // The flag is cleared 150 ms later on the main thread, after both views have their
            // filters.
            AppController.instance.getMainHandler().postDelayed(new ClearFlagTask(fragmentCallback), 150L);
        }
        return false;
    }

    @Override
    public void onProgress(int progress) {
    }

    @Override
    public boolean onLoadFailed(LansatorException exception, Object model) {
        if (this.callback != null) {
            // On error the model must be the File that failed to load.
            File file = (File) model;
            ((EditFragmentCallback) this.callback).onFailure(exception, file);
        }

        return false;
    }
}
