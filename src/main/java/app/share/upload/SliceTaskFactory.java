/*
 * Passes its file and options builder to the base SliceTask factory and makes each session an
 * UploadSession built from this factory; settings holds an UploadConfig.
 */
package app.share.upload;

import app.engine.core.processing.UploadConfig;
import app.image.processing.scheduler.SliceTask;
import app.image.processing.scheduler.TaskOptions;

import java.io.File;

public final class SliceTaskFactory extends SliceTask.Factory {

    public SliceTaskFactory(File lansator, TaskOptions.Builder builder) {
        super(lansator, builder);
    }

    public UploadConfig settings;


    @Override
    public SliceTask createSession() {

        return new UploadSession(this);
    }
}
