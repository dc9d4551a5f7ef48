package app.request.engine;

import app.cache.image.CacheFile;
import app.auth2.PdqFileHandle;
import lib.fyuse.viewer.internal.engine.load.model.fyuse.FyuseData;
import app.encode.EncodeJob;
import app.encode.LoaderTask;
import app.encode.JobRegistry;

import java.io.File;

public class CacheWriter implements JobRegistry.Writer {

    public final ResourceManager.Listener listener;
    public final FyuseData entry;

    public CacheWriter(FyuseData target, ResourceManager.Listener listener) {
        this.entry = target;
        this.listener = listener;
    }

    /**
     * Returns false only when no handle can be opened. A closed file returns true after failing
     * the job. Otherwise it returns whether an entry was written.
     */
    @Override
    public boolean write(File cacheFile) {
        //NOTE: the lock is released in a "finally" statement, otherwise an exception would leave
        // the Lock in locked state.
        PdqFileHandle handle = entry.openHandle(cacheFile, entry.getKey().getCacheKey());
        if (handle != null) {
            // Truncates only when the handle is not yet open, so an open file keeps its contents.
            if (!handle.opened) {
                handle.open(PdqFileHandle.AccessMode.READ_WRITE, PdqFileHandle.OpenMode.TRUNCATE);
            }
            // already closed. take care...
            boolean processingClosedFile = false;
            try {
                handle.lock.lock();
                if (handle.closed) {
                    processingClosedFile = true;
                }
            } finally {
                handle.lock.unlock();
            }

            if(!processingClosedFile) {
                // The listener must be an EncodeJob; any other Listener throws ClassCastException.
                EncodeJob job = (EncodeJob) listener;
                CacheFile writtenFile = handle.openEntry(job.tileIndex, job.stepIndex, job.levelIndex);

                //in case write is successful
                if(writtenFile != null) {
                    //record the written file for the job
                    job.busyState.record(job.resource, writtenFile);
                    //put the writtenFile in the lansator cache
                    entry.putFile(job.levelIndex, writtenFile);
                    // image is loaded
                    ((LoaderTask) job.callback).onLoaded(job, job.frameIndex, job.viewIndex);
                    //job is now completed
                    job.finish();
                }
                // When writtenFile is null, the job is neither finished nor failed here.
                return writtenFile != null;
            } else {
                //handle already closed
                ((EncodeJob)listener).fail("Trying to append to closed container file ");
                // Returns true even though the job has just been failed.
                return true;
            }
        } else {
            //could not open handle
            return false;
        }
    }

}
