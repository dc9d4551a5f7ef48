package app.wallpaper.loader;

import android.content.Context;

import app.engine.core.processing.ProcessingJob;
import app.engine.core.share.upload.FileFilters;
import app.image.processing.ProcessorFactory;
import app.image.processing.scheduler.SliceTask;
import app.lansator.core.LansatorContainer;
import app.lansator.core.LansatorDataManager;
import app.render.param.EffectBuilder;
import app.request.engine.LansatorRequest;
import app.settings2.Preferences;
import lib.fyuse.viewer.internal.engine.load.model.fyuse.FyuseData;
import app.lansator.processing.BlendingLansatorDataBundle;
import app.util.AppUtils;

import com.beltevik.sdk.common.ext.LansatorDescriptor;
import com.beltevik.sdk.viewer.LansatorException;

import beltevik.vislib.LansatorDataBundle;

import java.io.File;
import java.util.List;

public class LansatorLoader {

    /**
     * Builds the local lansator entry for one file: a recording not yet processed is processed into
     * its slice first (on the upload's processing thread, one item at a time); reads its bundle,
     * then derives the descriptor and filter preferences from the bundle's lansator; opens the
     * container into the entry's cache folder, where its slice is decoded into frames as a fetched
     * item's are.
     */
    public FyuseData loadLansator(Context context, final File lansatorFile) throws Exception {
        if (!new LansatorContainer(lansatorFile).isProcessed()) {
            final ProcessorFactory factory = FileFilters.getInstance().processor;
            final long modified = lansatorFile.lastModified();
            final ProcessingJob job = factory.create(lansatorFile, null, true);
            factory.executor.submit(() -> { }).get();
            // viewing keeps the capture's place in the lists, which put the last changed first
            lansatorFile.setLastModified(modified);
            if (((SliceTask) job.task).getState() != ProcessingJob.JobState.READY_FOR_VIEW) {
                throw new LansatorException("Could not process " + lansatorFile);
            }
        }
        final BlendingLansatorDataBundle processor = new BlendingLansatorDataBundle(lansatorFile);
        final LansatorDataBundle lansatorBundle = processor.getLansatorDataBundle();
        final LansatorDescriptor lansatorDescriptor =
                AppUtils.createDescriptor(lansatorFile.getName(), lansatorBundle.getLansator());
        final List<Preferences> filter =
                AppUtils.collectRows(lansatorBundle.getLansator(), new EffectBuilder());
        final LocalLansatorData data = new LocalLansatorData(lansatorDescriptor,
                new File(new File(context.getCacheDir(), LansatorRequest.CACHE_FOLDER), lansatorDescriptor.getId()));
        data.colorFilters = filter;
        new LansatorDataManager(lansatorFile, data.cacheDir).open();
        return new LansatorRequest(data).load();
    }
}
