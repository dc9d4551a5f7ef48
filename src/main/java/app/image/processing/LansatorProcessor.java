package app.image.processing;

import app.engine.core.processing.ProcessingListener;
import app.engine.core.processing.ProcessingResult;
import app.lansator.core.LansatorDataManager;
import app.util.AppUtils;

import beltevik.vislib.BoolVec;
import beltevik.vislib.Lansator;
import beltevik.vislib.LansatorContainerType;
import beltevik.vislib.LansatorProcessorJob;
import beltevik.vislib.LansatorProcessorWrapper;
import beltevik.vislib.TransformationParametersVec;

import com.beltevik.sdk.common.ext.LansatorDescriptor;
import com.beltevik.sdk.processor.LansatorProcessorParameters;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Processes one recorded item: vislib turns the recording's description (lansator.magic) into the
 * processed one in the working directory, frames marked dropped are cut and the rest
 * stabilized, and writeResult packs the working directory back as a processed container.
 */
public class LansatorProcessor {
    public static final String MAGIC_FILE = "lansator.magic";

    public final LansatorDataManager bundle;
    public final LansatorProcessorParameters params;
    public final ProcessingListener listener;
    public final boolean forceReprocess;
    public volatile boolean cancelled;
    public volatile boolean finished;
    public volatile LansatorProcessorJob processorJob;
    public volatile ImageProcessThread extractorThread;
    public volatile LansatorStabilizerTask activeTask;
    public LansatorDescriptor descriptor;
    public Lansator processed;

    public LansatorProcessor(LansatorDataManager bundle, LansatorProcessorParameters params, ProcessingListener listener,
                             boolean forceReprocess) {
        this.bundle = bundle;
        this.params = params;
        this.listener = listener;
        this.forceReprocess = forceReprocess;
    }

    /** Null when vislib processed the item; otherwise why it could not. */
    public ProcessingResult doVislibProcessing() {
        boolean opened = bundle.open();
        File magic = new File(bundle.getWorkingDir(), MAGIC_FILE);
        // a recording not yet packed keeps its description next to the container path
        File source = magic.exists() ? magic : new File(bundle.getContainerFile().getParentFile(), MAGIC_FILE);
        if (!opened && !source.exists()) {
            return ProcessingResult.NOT_FOUND;
        }
        magic.getParentFile().mkdirs();
        String description;
        try {
            description = new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return ProcessingResult.CORRUPT_DATA;
        }
        LansatorProcessorWrapper.ZoomMode zoomMode = params != null && params.getZoomMode() != null
                ? params.getZoomMode() : LansatorProcessorWrapper.ZoomMode.FULL;
        LansatorProcessorJob job = LansatorProcessorWrapper.makeProcessingJob(description, magic.getPath(), false, false,
                false, zoomMode, false, false);
        if (job == null) {
            return ProcessingResult.CORRUPT_DATA;
        }
        processorJob = job;
        if (cancelled) job.cancel();
        boolean done = job.startBlocking();
        processorJob = null;
        if (cancelled) {
            return ProcessingResult.USER_CANCEL_REQUEST;
        }
        if (!done) {
            return ProcessingResult.FAILED;
        }
        Lansator lansator = new Lansator();
        if (!lansator.loadFromMagicFile(magic.getPath())) {
            return ProcessingResult.CORRUPT_DATA;
        }
        processed = lansator;
        descriptor = AppUtils.createDescriptor(bundle.getUid(), lansator);
        if (listener != null) {
            listener.onSliceCount(null, lansator.getNumberOfSlices());
        }
        return null;
    }

    /**
     * True when there is nothing to drop or stabilize. Cutting and stabilizing frames needs the
     * frame extraction of vislib's stabilizer, which this build does not have.
     */
    public boolean dropAndStabilize(BoolVec droppedOffline, TransformationParametersVec transformParameters) {
        boolean anyDropped = false;
        if (droppedOffline != null) {
            for (int i = 0; i < droppedOffline.size(); i++) {
                anyDropped |= droppedOffline.get(i);
            }
        }
        if (!anyDropped && (transformParameters == null || transformParameters.size() == 0)) {
            return !cancelled;
        }
        AppUtils.logWarning("LansatorProcessor", "Frame dropping and stabilization are not available");
        return false;
    }

    /** Packs the working directory as a processed container; false when nothing was written. */
    public boolean writeResult() {
        if (processed == null) return false;
        bundle.close(LansatorContainerType.PROCESSED);
        finished = true;
        return bundle.getContainerFile().exists();
    }
}
