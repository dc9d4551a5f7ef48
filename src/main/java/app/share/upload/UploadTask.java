/*
 * Uploads one file, either whole (offset -1) or in chunks starting at offset, through a
 * PutFileTask on its own single-thread executor. run() starts the upload, then polls state every
 * 100 ms and restarts it 5 s after a failure while the task stays active. onUploadResult checks
 * the server's JSON against a local checksum and then marks success, moves the offset to the next
 * chunk, or sends the error through retryOrFail and onError. state is volatile because it is read
 * by the polling loop and written by the result callbacks. The listener is always cast to
 * UploadTask2.
 */
package app.share.upload;

import com.beltevik.sdk.share.exception.LansatorShareException;

import app.util.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that manages  a single file upload, optionally supporting "resume".
 */
public class UploadTask implements AutoCloseable, Runnable, UploadJob {
    public static final String TAG = UploadTask.class.getSimpleName();
    public String sessionId;
    public String clientId;
    public String userId;
    public String baseUrl;
    public File file;
    public UploadCallback listener;
    public long totalSize;
    public long chunkLength;
    public volatile UploadState state;
    public EnumSet<UploadOption> options;
    public ExecutorService executor;
    public Future<?> uploadFuture;
    /**
     * -1 selects whole-file mode; any value of 0 or more selects chunk mode, with chunkLength
     * bytes sent from this position.
     */
    public long offset = -1;
    public long bytesUploaded;
    //when last failed, to trigger retry after a 5 second waiting period
    public long lastFailureTime;

    /**
     * Raised by each restart in run(); failures with 5 or more restarts go to onError.
     */
    public int retryCount = 0;

    /**
     * Cached checksum string of the current upload range, compared with the server's hash.
     */
    public String content;

    /**
     * Recomputes when nothing is cached or a start position is given. A negative alternativeSize
     * checksums the whole file, and 0 or more checksums chunkLength bytes from that position. An
     * empty or unreadable file returns null and leaves the cached value as it was.
     */
    public final synchronized String readContent(long alternativeSize) {
        if (content == null || alternativeSize >= 0) {
            try {
                FileInputStream fis = new FileInputStream(file);
                if (fis.available() == 0) {
                    AppUtils.closeQuietly(fis);
                    throw new IOException(file.getName() + " empty");
                }
                try {
                    if (alternativeSize < 0) {
                        try {
                            content = AppUtils.checksum(fis, 0, fis.available());
                        } catch (IOException e) {
                            content = AppUtils.checksum(fis, 0, 0);
                        }
                    } else {
                        content = AppUtils.checksum(fis, alternativeSize, chunkLength);
                    }
                } finally {
                    AppUtils.closeQuietly(fis);
                }
            } catch (IOException e) {
                return null;
            }
        }

        return content;
    }

    /**
     * Names longer than 4 characters lose ".mp4" and keep only their first and last two
     * characters; for example, "clip_0042.mp4" becomes "cl42". Shorter names stay unchanged, and a
     * null file gives null.
     */
    public static String abbreviatedName(File file) {
        String filename = null;
        if (file != null) {
            filename = file.getName();
            if (filename.length() > 4) {
                filename = filename.replace(".mp4", "");
                if (filename.length() >= 2)
                    filename = filename.substring(0, 2) + filename.substring(filename.length() - 2);
            }
        }

        return filename;
    }

    public void onStart() {
    }

    public synchronized String getContent() {
        return readContent(totalSize);
    }

    /**
     * Server sent us a "path" in the response; remember it.
     */
    public final void registerUploadedPath(File file, String path) {
        // The listener has to be an UploadTask2, because this cast throws for any other
        // UploadCallback.
        if (listener != null) {
            UploadTask2 uploader = (UploadTask2) listener;
            // The offer runs only after the exclusion and finished checks pass, and the size test
            // sees the list after adding. For example, with 3 expected chunks, the third accepted
            // offer triggers the rewrite.
            if ((uploader.excludedFile == null || file == null
                    || !file.getName().equals(uploader.excludedFile.getName()))
                    && uploader.processedChunks != null && !uploader.isFinished()
                    && uploader.processedChunks.offer(new UploadTask2.ProcessedChunk(file, path))
                    && uploader.processedChunks.size() == uploader.expectedChunks.size()
                    && uploader.expectedChunks.size() > 0) {
                // all chunks are known: swap local paths for the uploaded ones
                HashMap<File, String> uploadedPaths = new HashMap<>();
                for (UploadTask2.ProcessedChunk chunk : uploader.processedChunks) {
                    String absolutePath = chunk.file.getAbsolutePath();
                    String mainPayload = uploader.mainPayload;
                    if (mainPayload != null) {
                        uploader.mainPayload = mainPayload.replace(absolutePath, chunk.path);
                    }
                    String extraPayload = uploader.extraPayload;
                    if (extraPayload != null) {
                        uploader.extraPayload = extraPayload.replace(absolutePath, chunk.path);
                    }
                    uploadedPaths.put(chunk.file, chunk.path);
                }
                String payload = uploader.mainPayload;
                if (uploader.listener != null) {
                    uploader.mainHandler.post(new UploadedPathsRunnable(uploader, uploadedPaths, payload));
                }
            }
        }
    }

    public void onUploadResult(boolean success, long filesize, String responseString) {
        // A closed task ignores late results.
        if (state == UploadState.END) {
            return;
        }
        LansatorShareException error = null;
        //sometimes there's no error, yet we didn't meet expectation to consider as success (e.g. content doesn't match)
        boolean contentMismatch = true;
        if (success) {
            // In chunk mode the server reports how many bytes it holds; if that isn't the end of
            // this chunk, the checksum is redone from the server's position.
            if (offset >= 0) {
                try {
                    filesize = new JSONObject(responseString).getLong("filesize");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (filesize != offset + chunkLength) {
                    content = readContent(filesize);
                }
            }
            JSONObject resultObject;
            try {
                resultObject = new JSONObject(responseString);
                if (resultObject.has("hash")) {
                    String hash = resultObject.getString("hash");
                    // Without a "hash" key contentMismatch stays true, so the result counts as
                    // failed.
                    contentMismatch = content == null || !content.contains(hash);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                contentMismatch = true;
            }
            if (contentMismatch) {
                if (offset >= 0) {
                    // Rewinds to one chunk before the server's size. With a chunk size of 1000 and
                    // a server size of 2500, offset becomes 1500 and chunkLength becomes min(1000,
                    // totalSize - 1500).
                    offset = Math.max(0, filesize - UploadRepository.getInstance().getChunkSize());
                    chunkLength = Math.min(UploadRepository.getInstance().getChunkSize(), totalSize - offset);
                }
                error = new LansatorShareException("upload failed for " + abbreviatedName(file));
            } else if (offset < 0 || filesize >= totalSize) {
                state = UploadState.SUCCESS;
                try {
                    JSONObject uploadOk = new JSONObject(responseString);
                    if (uploadOk.has("path")) {
                        registerUploadedPath(file, uploadOk.getString("path"));
                    }
                    if (listener != null) {
                        if (state == UploadState.SUCCESS) {
                            ((UploadTask2) listener).onStatus(content);
                        }
                        ((UploadTask2) listener).onChunkFinished(this);
                    }
                } catch (JSONException e) {
                    AppUtils.logError(TAG, e.getMessage());
                }
                return;
            } else {
                // The next chunk starts where the server stopped. run() starts it after the
                // 5-second wait; its retryCount increment is offset here.
                offset = filesize;
                retryCount--;
                chunkLength = Math.min(UploadRepository.getInstance().getChunkSize(), totalSize - offset);
                state = UploadState.WILL_RETRY;
                return;
            }
        } else {
            error = new LansatorShareException("upload failed for " + abbreviatedName(file));
        }
        retryOrFail(error);
    }

    /**
     * Records the failure time, which the 5-second wait in run() is measured from, and resets the
     * progress shown for this task. A task already in WILL_RETRY is left for run() to restart;
     * otherwise optional uploads, or a fifth restart, fail for good.
     */
    public final void retryOrFail(Exception error) {
        if (state == UploadState.END)
            return;
        lastFailureTime = System.currentTimeMillis();
        bytesUploaded = 0;
        if (listener != null) {
            ((UploadTask2) listener).updateProgress();
        }
        if (state == UploadState.WILL_RETRY)
            return;
        if (options.contains(UploadOption.OPTIONAL) || retryCount >= 5) {
            onError(error);
        } else {
            if (isActive()) {
                AppUtils.logInfo(TAG, "RETRY uploading (level 3) attempt: " + retryCount);
                state = UploadState.WILL_RETRY;
            }
        }
    }

    /**
     * Non-optional failures either send the uploader back to QueueMagic or enqueue a fresh task
     * for the same file from the current offset, then fail the uploader with code 3. Optional
     * failures only remove this file's size from the uploader's byte total.
     */
    public final void onError(final Exception exception) {
        AppUtils.logError(TAG, "sendException " + exception);
        if (state == UploadState.END)
            return;
        state = UploadState.ERROR;
        if (listener != null) {
            if (!options.contains(UploadOption.OPTIONAL)) {
                UploadTask2 uploader = (UploadTask2) listener;
                if (uploader.stepState.matches(UploadStage.UploadingMagicStage)) {
                    uploader.stepState.value.set(UploadStage.QueueMagic);
                } else {
                    uploader.enqueueChunk(new UploadTask(listener, file, options, offset, baseUrl, sessionId, userId,
                            clientId));
                }
                uploader.failWithException(3, exception);
            } else {
                ((UploadTask2) listener).totalFileBytes -= totalSize;
            }
        }
    }

    public boolean isFinished() {
        return state == UploadState.SUCCESS || state == UploadState.END || state == UploadState.ERROR;
    }

    /**
     * run() keeps polling only while this holds.
     */
    public boolean isActive() {
        return state == UploadState.RUNNING || state == UploadState.WILL_RETRY;
    }

    public boolean usesSlices() {
        return options.contains(UploadOption.SLICE);
    }

    /**
     * Chunk-mode constructor. chunkLength is the chunk size capped by the bytes left from offset;
     * for example, a 2500-byte file at offset 2000 with a chunk size of 1000 gives 500.
     */
    public UploadTask(UploadCallback listener, File file,
                      EnumSet<UploadOption> options, long offset,
                      String baseUrl, String sessionId,
                      String userId, String clientId) {
        this(listener, file, options, baseUrl, sessionId, userId, clientId);
        this.offset = offset;
        this.chunkLength = Math.min(UploadRepository.getInstance().getChunkSize(), file.length() - offset);
    }

    /**
     * Leaves offset at -1, so the task uploads the whole file and totalSize and chunkLength both
     * equal the file length. The QUEUED state lets run() start it once.
     */
    public UploadTask(UploadCallback listener, File file, EnumSet<UploadOption> options, String baseUrl,
               String sessionId, String userId, String clientId) {
        this.sessionId = sessionId;
        this.clientId = clientId;
        this.userId = userId;
        this.options = options == null ? UploadOption.DEFAULT : options;
        this.listener = listener;
        this.file = file;
        this.baseUrl = baseUrl;
        this.state = UploadState.QUEUED;
        this.totalSize = chunkLength = file.length();
    }

    @Override
    public void close() {
        if (!isFinished()) {
            state = UploadState.END;
        }
        if (uploadFuture != null) {
            uploadFuture.cancel(true);
        }
    }

    @Override
    public void run() {
        if (state != UploadState.QUEUED) {
            return;
        }
        if (sessionId == null) {
            onError(new LansatorShareException("Can't upload without a session"));
            return;
        }
        executor = Executors.newSingleThreadExecutor();
        startUpload();
        while (isActive()) {
            try {
                // Restarts only after more than 5000 ms since the last failure; the old future is
                // cancelled first so two uploads don't run at once.
                if (state == UploadState.WILL_RETRY && System.currentTimeMillis() - lastFailureTime > 5 * 1e3
                        && state == UploadState.WILL_RETRY) {
                    if (uploadFuture != null)
                        uploadFuture.cancel(true);
                    retryCount++;
                    state = UploadState.RUNNING;
                    startUpload();
                }
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
                state = UploadState.END;
            }
        }
        if (uploadFuture != null)
            uploadFuture.cancel(true);
        executor.shutdown();
    }

    /**
     * Sets RUNNING before building the request, so failures inside reach onError as an active
     * task.
     */
    public final void startUpload() {
        state = UploadState.RUNNING;
        try {
            // With offset -1 this checksums the whole file; otherwise it checksums the chunk at
            // offset.
            content = readContent(offset);
            if (listener != null)
                ((UploadTask2) listener).shouldSkip(content);

            String url;
            InputStream is = new FileInputStream(file);
            // uid falls back to sessionId when no userId is set; cid is added only when present.
            url = baseUrl + "&id=" + sessionId;
            if (userId != null && !userId.isEmpty())
                url += "&uid=" + URLEncoder.encode(userId, "UTF-8");
            else
                url += "&uid=" + sessionId;

            if (clientId != null && !clientId.isEmpty()) {
                url += "&cid=" + URLEncoder.encode(clientId, "UTF-8");
            }

            PutFileTask putFileTask;
            if (offset >= 0) {
                //use offset + length (chunking)
                //at offset 0 the query asks the server to clear
                if (offset == 0L) {
                    url += "&clear=1";
                }
                // Example for a 2500-byte file's first chunk of 1000:
                // "&clear=1&offset=0&full=2500&length=1000".
                url += "&offset=" + offset + "&full=" + totalSize + "&length=" + chunkLength;
                putFileTask = new PutFileTask(is, url, offset, this);
            } else {
                putFileTask = new PutFileTask(is, url, this);
            }

            try {
                // A rejected submission, for example after the executor was shut down, is reported
                // through onError.
                uploadFuture = executor.submit(putFileTask);
            } catch (RejectedExecutionException e) {
                onError(e);
            }
        } catch (IOException e) {
            onError(e);
        }
    }

    @Override
    public String toString() {
        return "{" + file.getName() + (offset < 0 ? "" : " offset:" + offset) + " state:" + state + " " + sessionId + " " + bytesUploaded + "/" + totalSize + "}";
    }

}
