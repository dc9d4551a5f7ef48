/*
 * Validates at construction that the SDK context, an active network, the "share" feature flag and
 * the auth state allow sharing, then collects share settings through chained setters and public
 * fields. upload() registers the share with UploadRepository and either uploads a list of extra
 * files directly or runs the lansator file through FileFilters processing, whose listener feeds
 * slices and completion into an UploadTask2 run on the AsyncTask thread pool. Progress is the sum
 * of a processing part held in progressPercent and the task's own upload progress. Error, success
 * and cancel unregister the share, and failure paths mark the uri false in the repository. upload
 * needs either a uri from setUri or items whose files all exist, and cancel, isStalled and the
 * listeners work on the task it creates.
 */
package com.beltevik.sdk.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.annotation.Keep;

import app.auth2.AppConfig;
import app.engine.core.auth.AuthException;
import app.auth2.BaseException;
import app.lansator.core.LansatorDataManager;
import app.media2.FormatVersion;
import app.engine.core.processing.ProcessingJob;
import app.engine.core.processing.ProcessingListener;
import app.engine.core.processing.ProcessingResult;
import app.engine.core.processing.UploadConfig;
import app.upload.Callback;
import app.upload.callback.UploadCallback;
import app.upload.callback.UploadEntry;
import app.upload.marker.UploadMarker;
import app.engine.core.share.upload.FileFilters;
import app.share.upload.UploadListener;
import app.share.upload.UploadRepository;
import app.share.upload.UploadStage;
import app.share.upload.UploadState;
import app.share.upload.UploadTask;
import app.share.upload.UploadTask2;

import com.beltevik.sdk.common.LansatorSDK;
import com.beltevik.sdk.common.ext.LansatorDescriptor;
import com.beltevik.sdk.share.exception.CorruptLansatorException;
import com.beltevik.sdk.share.exception.LansatorAlreadyUploadingException;
import com.beltevik.sdk.share.exception.LansatorShareException;
import com.beltevik.sdk.share.exception.NoInternetPermissionSatisfiedException;
import com.beltevik.sdk.share.exception.NoNetworkConnectionException;
import com.beltevik.sdk.share.exception.ServerException;
import com.beltevik.sdk.share.exception.UriNotFoundException;

import app.util.AppUtils;

import beltevik.vislib.Lansator;

import sdk.share.ShareCallback;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionException;

/**
 * Fields are public and mutable; the anonymous listeners and the inner ShareUploadListener read
 * and write them directly, so processing callbacks, the upload task and cancel all share one
 * state.
 */
@SuppressWarnings("unused")
public class LansatorShareImpl extends LansatorShare {
    /**
     * Set by setUri after validation, or by upload from the first item's file when it is null; it
     * is also the key passed to UploadRepository.markUri.
     */
    public Uri uri;
    public String label;
    public String category;
    public String tagsJson;
    public String thetaTagsJson;
    public String address;
    public String caption;
    /**
     * True by default; makePrivate clears it, and onComplete copies its negation into
     * task.isPrivate.
     */
    public boolean shareAsPublic;
    /**
     * Processing part of overall progress, added to the upload task's progress before each report;
     * frame callbacks put it between 0 and 20, and readiness for upload sets it to 20.
     */
    public int progressPercent;
    public File lansatorFile;
    /**
     * Set once the initial processing step reports progress; onFrame then maps frames to the upper
     * half of the processing range.
     */
    public boolean progressStarted;
    public Callback listener;
    public Collection<File> files;
    /**
     * Copied into task.includeRaw by prepareProcess.
     */
    public boolean unlisted;
    public String firstTag, secondTag, thirdTag, fourthTag, fifthTag, albumName;
    /**
     * Passed unchanged to FileFilters.process when processing starts.
     */
    public UploadConfig options;
    /**
     * applyLoopClosed, false by default, decides whether onComplete writes this value onto the
     * generated lansator.
     */
    public boolean loopClosed;
    public boolean applyLoopClosed;
    /**
     * Processing job from FileFilters; cancel stops it before touching the task.
     */
    public ProcessingJob job;
    /**
     * Extra entries to upload; when all their files exist they are attached to the task, and with
     * no uri the first entry's file becomes the uri.
     */
    public List<UploadEntry> items;
    /**
     * Replaced by every upload call, so it is null until upload runs; cancel, isStalled, canCancel
     * and the listeners all read this field.
     */
    public UploadTask2 task;

    /**
     * Throws when the context is missing or restricted, there is no connectivity service or
     * connected network, querying the network raises SecurityException (mapped to
     * NoInternetPermissionSatisfiedException), the "share" flag is 0, or the token is missing and
     * the config is broken.
     */
    public LansatorShareImpl() throws LansatorShareException, AuthException {
        this.shareAsPublic = true;
        this.progressStarted = false;
        this.unlisted = false;
        this.applyLoopClosed = false;
        this.progressPercent = 0;

        if ((LansatorSDK.getContext() == null) || (LansatorSDK.getContext().isRestricted())) {
            throw new LansatorShareException("Context is null");
        }

        //Check network, throws exception on error
        Context context = LansatorSDK.getContext();
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                throw new NoNetworkConnectionException();
            }
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            boolean isConnected = networkInfo != null && networkInfo.isConnected();
            if (!isConnected) {
                throw new NoNetworkConnectionException();
            }
        } catch (SecurityException e) {
            throw new NoInternetPermissionSatisfiedException(e.getMessage());
        }
        AppConfig.getInstance()
                .load();

        // The flag is read after load(); exactly 0 disables sharing, and any other value allows
        // it.
        final boolean disableUpload = AppConfig.getInstance()
                .getFeatureFlag("share") == 0;
        if (disableUpload) {
            throw new AuthException("share component is disabled.");
        }

        // check token
        if (AppConfig.getInstance().getToken() == null) {
            if (AppConfig.getInstance().isBroken()) {
                throw new AuthException("LansatorSDK not properly initialized");
            }
            // With no token and status 10, the retry counter is reset to 0 before restart();
            // nothing is thrown, so construction still succeeds.
            if (AppConfig.getInstance().authStatus == 10) {
                // force restart on share created
                AppConfig config = AppConfig.getInstance();
                config.retryCount = 0;
                config.restart();
            }
        }
    }

    /**
     * Binds the task to this share: with a data manager it sets the task source to the uri's file,
     * without one (the direct-files path) it only sets processing progress to 20. It then installs
     * a ShareUploadListener routing pause, error and success to the callback and copies unlisted
     * into includeRaw. A null uri path reports UriNotFoundException and leaves the task untouched.
     */
    public final void prepareProcess(final UploadTask2 task, final Callback callback, LansatorDataManager manager) {
        String path = uri.getPath();
        if (path == null) {
            if (callback != null) {
                callback.onFailure(new UriNotFoundException());
            }
            return;
        }
        if (manager == null) {
            progressPercent = 20;
        } else {
            task.setSource(new File(path), manager);
        }
        try {
            task.listener = new ShareUploadListener(callback) {
                int count;

                @Override
                public void onPaused(int progress) {
                    // Pauses are forwarded only to an UploadCallback; other callback kinds get
                    // nothing.
                    if (callback instanceof UploadCallback) {
                        ((UploadCallback) callback).onPaused();
                    }
                }

                @Override
                public void onError(LansatorShareException exception) {
                    // Any failure frees the repository slot so the same lansator can be shared again.
                    UploadRepository.getInstance()
                            .unregister(LansatorShareImpl.this);
                    if (uri != null) {
                        UploadRepository.getInstance()
                                .markUri(uri, false);
                    }
                    if (callback != null) {
                        callback.onFailure(exception);
                    }
                }

                // Unregisters before notifying; an UploadCallback gets all three values, while a
                // ShareCallback gets the result URL with "thumb.jpg" appended, so a result "abc/"
                // becomes "abc/thumb.jpg". Other callback kinds get nothing.
                @Override
                public void onSuccess(String uid, String resultUrl, String errorMessage) {
                    UploadRepository.getInstance()
                            .unregister(LansatorShareImpl.this);
                    if (callback != null) {
                        if (callback instanceof UploadCallback) {
                            ((UploadCallback) callback).onSuccess(uid, resultUrl, errorMessage);
                        } else if (callback instanceof ShareCallback) {
                            ((ShareCallback) callback).onSuccess(uid, resultUrl + "thumb.jpg");
                        }
                    }
                }
            };
            task.includeRaw = unlisted;
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure(new ServerException("Sharing rejected"));
            }
        }
    }

    /**
     * Unfinished tasks count as stalled for the first 15000 ms after startTime; after that, only
     * when there are active chunks and every one is QUEUED. Example: 20 s in with 3 active chunks,
     * 2 queued, gives false; all 3 queued gives true. No task gives false. Progress callbacks call
     * resetStartTime, so ongoing processing keeps renewing the 15 s window.
     */
    public boolean isStalled() {
        boolean stalled = false;
        final UploadTask2 task = this.task;
        if (task != null) {
            stalled = !task.isFinished();
            // an unfinished task counts while recently started, later only if all chunks are still queued
            if (stalled && System.currentTimeMillis() - task.startTime >= 15000L) {
                int activeChunksCount = task.activeChunks.size();
                stalled = activeChunksCount > 0;
                if (stalled) {
                    int total = 0;
                    for (UploadTask chunk : task.activeChunks) {
                        if (chunk.state == UploadState.QUEUED) {
                            total++;
                        }
                    }
                    stalled = total == activeChunksCount;
                }
            }
        }
        return stalled;
    }


    /**
     * Stops the job if any, then cancels the task only when it is unfinished and either has extra
     * files or has not reached DoneWasSent. The exit stage and error code (100 for a user cancel,
     * 101 otherwise) are set before scheduleStep(false) so the step sees them. Returns true and
     * unregisters only when the task was cancelled; with no task or a finished one it returns
     * false, though the job was still cancelled.
     */
    public boolean cancel(boolean canceledByUser) {
        if (job != null) {
            job.cancel();
        }

        // Local copy, so a concurrent upload() replacing the field cannot swap the task between
        // the checks and the writes below.
        final UploadTask2 task = this.task;
        boolean isCancel = false;
        if (task != null) {
            isCancel = (task.extraFiles != null || !task.stepState
                    .matches(UploadStage.DoneWasSent)) && !task.isFinished();
            if (isCancel) {
                int code;
                if (canceledByUser) {
                    code = 100;
                    task.stepState.value
                            .set(UploadStage.ExitWithUserCancel);
                } else {
                    code = 101;
                    task.stepState.value.set(UploadStage.ExitWithError);
                }
                task.errorCode = code;
                task.scheduleStep(false);
            }
        }
        if (isCancel) {
            UploadRepository.getInstance().unregister(LansatorShareImpl.this);
            return true;
        }
        return false;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * Accepts a directory holding lansator.fyu or, failing that, lansator_raw.mp4, or a single
     * file that AppUtils.hasFormat recognises as VERSION_3 or VERSION_1. A null uri or path throws
     * UriNotFoundException, a nonexistent file throws it with the absolute path, and any other
     * unrecognised input throws BaseException; on every failure the field keeps its old value.
     */
    @Override
    public LansatorShare setUri(Uri uri) throws BaseException {
        final String path;
        if (uri == null || (path = uri.getPath()) == null) {
            throw new UriNotFoundException();
        }
        File file = new File(path);
        if (!file.exists()) {
            throw new UriNotFoundException(file.getAbsolutePath());
        }
        boolean valid;
        if (file.isDirectory()) {
            File fyu = new File(file, "lansator.fyu");
            valid = fyu.exists();
            if (!valid) {
                File raw = new File(file, "lansator_raw.mp4");
                valid = raw.exists();
            }
        } else {
            // must be single file
            valid = AppUtils.hasFormat(file, FormatVersion.VERSION_3);
            if (!valid) {
                valid = AppUtils.hasFormat(file, FormatVersion.VERSION_1);
            }
        }
        if (!valid) {
            throw new BaseException("Not a known lansator file or unsupported.");
        }
        this.uri = uri;
        return this;
    }

    @Override
    public LansatorShare setListener(ShareCallback listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public LansatorShare setLabel(String label) {
        this.label = label;
        return this;
    }

    @Override
    @Keep
    public LansatorShare withAddress(String address) {
        this.address = address;
        return this;
    }

    @Override
    public LansatorShare makeUnlisted() {
        this.unlisted = true;
        return this;
    }

    @Override
    @Keep
    public LansatorShare makePrivate() {
        this.shareAsPublic = false;
        return this;
    }

    /**
     * True before upload has created a task and while the task is unfinished; it checks neither
     * the repository nor the job.
     */
    public boolean canCancel() {
        return task == null || !task.isFinished();
    }

    /**
     * Rejects a bad stored token, reloads config and throws if sharing is disabled, then builds a
     * fresh task and registers it with UploadRepository. With no uri and valid items it uploads
     * the items directly; otherwise it starts processing the uri file and leaves the upload to the
     * processing listener.
     */
    @Override
    public void upload() throws AuthException {
        String token = AppConfig.getInstance()
                .getToken();
        // Example: token "a" (length 1) or "xinvalid" fails, clearing the token; a null token
        // skips this check entirely.
        if (token != null && (token.length() < 2 || token.contains("invalid"))) {
            AppUtils.log("LansatorShareImpl", "bad token");
            AppConfig.getInstance()
                    .clearToken();
            if (listener != null) {
                listener.onFailure(new LansatorShareException("bad token"));
            }
            return;
        }

        AppConfig.getInstance()
                .load();

        final boolean disableUpload = AppConfig.getInstance()
                .getFeatureFlag("share") == 0;
        if (disableUpload) {
            // The uri is marked with false before the exception, like the error and finish paths,
            // which also mark it false.
            if (uri != null) {
                UploadRepository.getInstance()
                        .markUri(uri, false);
            }
            throw new AuthException("share component is disabled.");
        }

        final int value;
        boolean useFiles = false;
        // The direct path needs uri to be null; a uri set through setUri always goes through
        // processing, and valid items are attached later in onComplete.
        if (uri == null && hasValidFiles(items)) {
            useFiles = true;
            uri = Uri.fromFile(items.get(0).file);
        }

        task = new UploadTask2(uri);

        // register returns -1 when the lansator is not found and 0 when it is already uploading. Any
        // other value proceeds.
        if ((value = UploadRepository.getInstance()
                .register(this)) == -1) {
            if (listener != null) {
                listener.onFailure(new CorruptLansatorException("Lansator not found"));
            }
            return;
        }
        if (value == 0) {
            if (listener != null) {
                listener.onFailure(new LansatorAlreadyUploadingException());
            }
            return;
        }
        // Start time is reset only after registration succeeds, starting the window isStalled
        // measures.
        task.resetStartTime();
        if (useFiles) {
            // A null manager makes prepareProcess set processing progress to 20 and skip
            // setSource, since no processing step runs.
            prepareProcess(task, listener, null);
            if (albumName != null && !albumName.isEmpty()) {
                task.sessionUid = albumName;
            }
            if (items != null && !items.isEmpty()) {
                task.setExtraFiles(items);
            }
            execute(task, listener);
            return;
        }
        // Slice, progress, frame and finish callbacks ignore events once job.stopped is set, so a
        // cancelled job does not keep driving the task.
        ProcessingListener plistener = new ProcessingListener() {

            //it will tell you when you can view a lansator and then upload
            @Override
            public void onSliceReady(ProcessingJob job, int slice) {
                // Slices are uploaded as each becomes ready, in either ready state, so uploading
                // overlaps processing.
                if (job.getState() == ProcessingJob.JobState.READY_FOR_VIEW || job.getState() ==
                        ProcessingJob.JobState.READY_FOR_UPLOAD) {
                    final UploadTask2 task = LansatorShareImpl.this.task;
                    if (task != null && !job.stopped) {
                        task.uploadSlice(slice);
                    }
                }
            }


            @Override
            public void onSliceCount(ProcessingJob job, int sliceCount) {
                if (job.getState() == ProcessingJob.JobState.READY_FOR_VIEW || job.getState() ==
                        ProcessingJob.JobState.READY_FOR_UPLOAD) {
                    final UploadTask2 task = LansatorShareImpl.this.task;
                    if (task != null && !job.stopped) {
                        task.totalSlices.set(sliceCount);
                        if (task.slicesSent.get() == task.totalSlices.get()) {
                            // in case slices were sent fast than slices count received
                            task.allSubmitted.set(true);
                        }
                    }
                }
            }

            @Override
            public void onReadyForUpload(ProcessingJob job) {
                if (job.getState() == ProcessingJob.JobState.READY_FOR_UPLOAD) {
                    // Processing counts as done at 20, the full processing part of overall
                    // progress.
                    progressPercent = 20;
                }
            }

            //This one tell the progress for step 1 (initial)
            @Override
            public void onProgress(ProcessingJob job, float fraction) {
                if (job.getState() == ProcessingJob.JobState.INITIAL) {
                    progressStarted = true;
                    // Example: fraction 150 gives 150 * 20 / 200 = 15; the cast truncates, so
                    // fraction 9 gives 0.
                    int progress = (int) (fraction * 20 / 200);
                    // Reports only when the whole percent changes, and each report resets the task
                    // start time so isStalled does not flag a task while processing still moves.
                    if (progressPercent != progress && !job.stopped) {
                        progressPercent = progress;
                        // convert to overall progress
                        int combined = progressPercent + task.progressPercent;
                        if (listener != null) {
                            listener.onProgress(combined);
                        }
                        // force delay
                        task.resetStartTime();
                    }
                }
            }

            @Override
            public void onFrame(ProcessingJob job, int current, int total, Bitmap frame, Matrix
                    transform) {
                if (task != null && !task.isFinished() && job.getState() != ProcessingJob.JobState.CANCELLED
                        && !job.stopped) {
                    // total >= 1 keeps the divisor below from being zero.
                    if (total >= 1) {
                        final int progress;
                        final int fraction;
                        // when the initial step reported progress, frames make up the second half
                        if (progressStarted) {
                            // Example with current 5 and total 10: after initial progress, (5 +
                            // 10) * 20 / (10 * 2) = 15, spanning 10 to 20; otherwise 5 * 20 / 10 =
                            // 10, spanning 0 to 20.
                            progress = (current + total) * 20;
                            fraction = total * 2;
                        } else {
                            progress = current * 20;
                            fraction = total;
                        }
                        int percent = progress / fraction;
                        if (progressPercent != percent && !job.stopped) {
                            progressPercent = percent;
                            int combined = progressPercent + task.progressPercent;
                            if (listener != null) {
                                listener.onProgress(combined);
                            }
                            // force delay
                            task.resetStartTime();
                        }
                    }
                }
            }

            /** A lansator has been generated and you can upload it now
             */
            @Override
            public void onComplete(ProcessingJob item, LansatorDataManager data) {
                // The loop flag is written only when it differs. A missing bundle or lansator is
                // logged and the upload still continues.
                if (applyLoopClosed) {
                    try {
                        // apply the loop-closed flag
                        Lansator lansator = data.getLansatorDataBundle()
                                .getLansator();
                        if (lansator.isLoopClosed() != loopClosed) {
                            lansator.setLoopClosed(loopClosed);
                        }
                    } catch (NullPointerException e) {
                        AppUtils.log("LansatorShareImpl", "FC not defined");
                    }
                }

                // An UploadCallback learns that processing has finished before the upload starts.
                if (listener != null && listener instanceof UploadCallback) {
                    ((UploadCallback) listener).onFinished();
                }

                // Settings are copied into the task only here, so setters and fields changed after
                // upload() but before processing completes still take effect.
                if (item != null) {
                    prepareProcess(task, listener, data);
                    task.isPrivate = !shareAsPublic;
                    task.description = label;
                    task.address = address;
                    task.tagsJson = tagsJson;
                    task.thetaTagsJson = thetaTagsJson;
                    task.chunkFiles = files;
                    if (files != null && !files.isEmpty()) {
                        // totalFileBytes accumulates onto its existing value across all files.
                        task.pendingFiles = new ConcurrentLinkedQueue<>();
                        for (File file : files) {
                            // Example: files of 100 and 250 bytes add 350 to whatever
                            // totalFileBytes held before.
                            task.totalFileBytes = file.length() + task.totalFileBytes;
                        }
                    }
                    // Valid items are attached here too, so a processed lansator can carry extra
                    // files; albumName becomes sessionUid only when non-empty.
                    if (hasValidFiles(LansatorShareImpl.this.items)) {
                        if (albumName != null && !albumName.isEmpty()) {
                            task.sessionUid = albumName;
                        }
                        LansatorShareImpl.this.task.setExtraFiles(LansatorShareImpl.this.items);
                    }
                    execute(task, listener);
                } else {
                    // With no item the upload is not started and no callback fires; only a warning
                    // is logged.
                    AppUtils.logWarning("LansatorShareImpl", "ProcessItem is null!");

                }
            }

            @Override
            public void onDescriptor(ProcessingJob item, LansatorDescriptor descriptor) {

            }

            @Override
            public void onFinished(ProcessingJob item, ProcessingResult result) {
                // A stopped job returns without marking the uri or reporting anything.
                if (item.stopped) {
                    return;
                }
                if (uri != null) {
                    UploadRepository.getInstance()
                                    .markUri(uri, false);
                }

                // A user cancel is not reported as a failure; any other result passes its message
                // to onFailure.
                if (result != ProcessingResult.USER_CANCEL_REQUEST) {
                    if (listener != null) {
                        listener.onFailure(new LansatorShareException(result.message));
                    }
                }
            }

        };

        //Create a file from shared Uri
        if (uri.getPath() == null) {
            listener.onFailure(new UriNotFoundException());
            return;
        }
        // Processing starts here and the job is kept so cancel can stop it; everything after this
        // happens in plistener's callbacks.
        File file = new File(uri.getPath());
        job = FileFilters.getInstance()
                .process(file, plistener, options);
    }

    /**
     * Starts the task on AsyncTask.THREAD_POOL_EXECUTOR; a RejectedExecutionException is turned
     * into a ServerException "Sharing rejected" for the callback instead of propagating.
     */
    public static void execute(UploadTask2 task, Callback callback) {
        try {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (RejectedExecutionException exception) {
            exception.printStackTrace();
            if (callback != null) {
                callback.onFailure(new ServerException("Sharing rejected"));
            }
        }
    }


    /**
     * True only for a non-empty list whose every entry is non-null and points to an existing file;
     * null, empty, a null entry or one missing file give false, so two entries with the second
     * file absent give false.
     */
    public static boolean hasValidFiles(final List<UploadEntry> items) {
        if (items != null && !items.isEmpty()) {
            for (UploadMarker marker : items) {
                if (marker == null) {
                    return false;
                }
                if (marker.file == null || !marker.file.exists()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }


    /**
     * The listener UploadTask2 reports to; it hands progress, start and preview on to the share's
     * callback, and the end of the upload to onSuccess (errors come through onError).
     */
    public abstract class ShareUploadListener implements UploadListener {
        public final Callback callback;

        public ShareUploadListener(Callback callback) {
            this.callback = callback;
        }

        public void onProgress(int uploadProgress) {
            // processing fills the first 20%, the upload the rest
            if (callback != null) {
                callback.onProgress(progressPercent + uploadProgress);
            }
        }

        public void onStart(String id) {
            if (callback instanceof ShareCallback) {
                ((ShareCallback) callback).onStart(id);
            }
        }

        public void onPreview(String id, Bitmap bitmap) {
            if (callback instanceof ShareCallback) {
                ((ShareCallback) callback).onPreview(id, bitmap);
            }
        }

        /**
         * Only errorCode 0 reports success, using serverId and filePath of the outer task field as
         * it stands at that moment; nonzero codes do nothing here and are left to onError.
         */
        public void onUploadFinished(int errorCode) {
            if (errorCode == 0) {
                onSuccess(task.serverId, task.filePath, null);
            }
        }
    }

}
