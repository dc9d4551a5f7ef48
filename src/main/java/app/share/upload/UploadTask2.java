/*
 * Runs one share upload as a polling state machine on a background thread. doInBackground wakes
 * every 50 ms and, based on the UploadStage in stepState, does one of three things: waits out a
 * pending retry delay, feeds queued UploadTask chunks to the shared executor through pumpChunks,
 * or runs the current stage in runStep. Stages post session, group-snapshot and done requests, and
 * response JSON is turned into stage changes by handleSessionJson and parseUploadResponse. Errors
 * either go through failConnection and handleError, which arm a delayed retry while canRetry
 * allows, or go straight to fail, which ends the loop in ExitWithError. Byte counters filled as
 * chunks are enqueued drive the progress percentage, and onPostExecute logs an analytics snapshot
 * and reports the final error code.
 */
package app.share.upload;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import app.auth2.AppConfig;
import app.auth2.AuthHelper;
import app.lansator.core.LansatorDataManager;
import app.lansator.core.PresetSizes;
import app.network.HttpResponse;
import app.network.NetworkManager;
import app.render.queue.analytics.AnalyticsSettings;
import app.render.queue.util.DeviceIdProvider;
import app.render.queue.util.UrlMaker;
import app.share.upload.log.ShareLogEntry;
import app.share.upload.log.ShareLogSnapshot;
import app.share.upload.state.EnumStateHolder;
import app.upload.Callback;
import app.upload.callback.UploadEntry;
import app.upload.error.ConnectionException2;
import app.upload.marker.UploadMarker;
import app.upload.resume.UploadResumeStore;
import app.util.AppUtils;

import com.beltevik.sdk.share.LansatorShareImpl;
import com.beltevik.sdk.share.exception.ConnectionException;
import com.beltevik.sdk.share.exception.LansatorShareException;
import com.beltevik.sdk.share.exception.ServerException;

import beltevik.vislib.Lansator;
import beltevik.vislib.LansatorSlice;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all upload state in public fields shared by the background loop, the executor threads
 * running UploadTask chunks and the main-thread handler, so most counters and queues are
 * concurrent types or guarded by synchronized methods.
 */
public class UploadTask2 extends AsyncTask<Void, Void, Boolean> implements UploadCallback {
    public static final String TAG = UploadTask2.class.getSimpleName();
    /**
     * Returns false for every path.
     */
    public boolean shouldSkip(String path) {
        return false;
    }
    public UploadListener listener;
    public String serverId;
    public UploadResumeStore sessionStore;
    public String serverVersion;
    public Uri uri;
    /**
     * Replaced by fail with the exception that ended the task; onPostExecute reads its message
     * only when the task ended in ExitWithError.
     */
    public Exception error = new Exception();
    /**
     * Set by fail to the stage that was active when the error happened, so the analytics snapshot
     * can report where the upload stopped.
     */
    public UploadStage errorStep = UploadStage.ExitWithError;
    /**
     * Set by failWithMessage and failConnection before they report; getErrorCode maps any value of
     * zero or below to 999.
     */
    public int errorCode;
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The current stage, starting at WaitForAuthentication. advanceStep, advanceTo, fail and the
     * direct value.set calls all write it, and isFinished reads it under the holder's lock.
     */
    public final EnumStateHolder<UploadStage> stepState
            = new EnumStateHolder<>(UploadStage.WaitForAuthentication);
    public List<UploadMarker> resultFiles = new ArrayList<>();
    public LansatorSource source;
    public Lansator lansatorFile = null;
    /**
     * Raised by scheduleStep and cleared by the loop just before it calls runStep, so one request
     * produces one run of the current stage.
     */
    public AtomicBoolean stepRequested = new AtomicBoolean(false);
    /**
     * Counts retries of the current stage; scheduleStep(true) resets it after progress, and
     * canRetry compares it against 7 or 3.
     */
    public int retryCount = 0;
    /**
     * A value above zero means a retry is pending (see isRetryDue); handleError sets it to the
     * failure time and the loop sets it back to 0 once the delay has passed.
     */
    public long lastRetryTime;
    public boolean debugEnabled = false;
    public long startTime;
    public boolean isPrivate = false;
    public boolean includeRaw = false;

    /**
     * Synchronized because it is called from the loop thread while executor threads report
     * finished chunks. Each call starts at most one queued chunk, so with the 50 ms loop a burst
     * of queued chunks ramps up one per tick until the repository's parallel limit is reached.
     */
    public final synchronized void pumpChunks() {
        // we are done cause everything was submitted
        if (allSubmitted.get() && queuedChunks.isEmpty() && activeChunks.isEmpty()) {
            // send done
            if (stepState.get().hasFlag(4)) {
                // Moves past the uploading stage only once allSubmitted is set (by the last slice
                // in uploadSlice or by PrepareAfterDoneChunks) and no chunk is waiting or running.
                advanceStep();
                scheduleStep(true);
            }
        } else {
            // can not continue yet... need serverID to put slices in the queue
            if (serverId == null) {
                // Chunks queued before the session exists carry no server id; handleSessionJson
                // patches them once it arrives, so none may start before that.
                return;
            }
            // clean the winners
            for (UploadTask chunk : activeChunks) {
                // Removing while iterating is allowed here because ConcurrentLinkedQueue iterators
                // are weakly consistent and never throw ConcurrentModificationException.
                if (chunk.isFinished()) {
                    activeChunks.remove(chunk);
                    chunk.close();
                }
            }

            // check if we can put more tasks to upload
            if (activeChunks.size() < UploadRepository.getInstance().getMaxParallelCount()) {
                final UploadTask chunk = queuedChunks.poll();
                if (chunk != null) {
                    activeChunks.offer(chunk);
                    // The Future is kept so doInBackground can cancel every started chunk when the
                    // loop ends.
                    Future task = ((ExecutorService) UploadRepository.getExecutor()).submit(chunk);
                    futures.add(task);
                }
            }
        }

    }

    /**
     * Stages carrying flag 2 get up to 7 retries, all others up to 3; with retryCount counting
     * from 0, that is 7 or 3 further attempts after the first failure.
     */
    public final boolean canRetry() {
        if (stepState.get().hasFlag(2)) return retryCount < 7;
        return retryCount < 3;
    }

    // updates the percentage value for sending status
    public void updateProgress() {
        // Every call also resets startTime, even when the percentage does not change.
        if (isFinished())return;
        resetStartTime();

        // Sums the partial bytes of chunks still running, split between slice uploads and plain
        // file uploads. Finished chunks are already included in doneFileBytes and doneSliceBytes
        // via onChunkFinished.
        long chunkDoneFile = 0;
        long chunkDoneSlice = 0;
        for (UploadTask chunk : activeChunks) {
            if (chunk.isActive()) {
                if (chunk.usesSlices()) {
                    chunkDoneSlice += chunk.bytesUploaded;
                } else {
                    chunkDoneFile += chunk.bytesUploaded;
                }
            }
        }
        // While the magic file uploads, no percentage is computed or posted, even though
        // QueueMagic already added its size to totalFileBytes.
        if (stepState.get() == UploadStage.UploadingMagicStage) {
            // this is not counted for progress
        } else {
            // Files give up to 30 percent and slices up to 50, so this method never reports more
            // than 80. Example: 600 of 1000 file bytes gives 30*600/1000 = 18, and 250 of 500
            // slice bytes adds 50*250/500 = 25, for 43.
            chunkDoneFile += doneFileBytes;
            chunkDoneSlice += doneSliceBytes;
            if (listener != null && !isFinished() && totalFileBytes > 0) {
                // progress factor
                progressPercent = (int) (30 * chunkDoneFile / totalFileBytes);

                // add the slices
                if (allSubmitted.get() && totalSliceBytes > 0) {
                    progressPercent += (int) (50 * chunkDoneSlice / totalSliceBytes);
                }

                if (lastProgress != progressPercent) {
                    UploadRepository repo = UploadRepository.getInstance();
                    double speed = repo.currentSpeed;

                    if (speed > 0) {
                        // Running mean: the old sample count is used in the numerator before the
                        // pre-increment in the divisor. Example: avg 100 over 1 sample with a new
                        // speed of 200 gives (100*1+200)/2 = 150, with speedSamples now 2.
                        avgSpeed = (avgSpeed * speedSamples + speed) / ++speedSamples;
                        maxSpeed = Math.max(maxSpeed, speed);
                    }

                    lastProgress = progressPercent;
                    // The listener is called on the main thread through the handler, and only when
                    // the integer percentage changed.
                    mainHandler.post(new ProgressRunnable(this));
                }
            }
        }
    }
    public int progressPercent = 0;
    public int lastProgress = 0;
    public long doneSliceBytes = 0;
    public long totalSliceBytes = 0;
    public long doneFileBytes = 0;
    public long totalFileBytes = 0;
    /**
     * Slice indexes handed to uploadSlice before a session exists; PrepareChunks drains them.
     */
    public ConcurrentLinkedQueue<Integer> pendingSlices = new ConcurrentLinkedQueue<>();

    public double avgSpeed = 0, maxSpeed = 0;
    public long speedSamples = 0;

    @Override
    public Boolean doInBackground(Void... params) {
        // Resolves and caches the uid before the loop so the analytics entry and the final
        // snapshot use the same key.
        String uid = getUid();
        ShareLogEntry entry = new ShareLogEntry(uid);
        AnalyticsSettings.getInstance().track(entry);

        boolean success = false;
        // Each pass gives priority to a pending retry delay, then to feeding chunks in an upload
        // stage, then to running the current stage when one was requested or the stage has flag 1.
        while (!isFinished()) {
            try {
                Thread.sleep(50);
                // The state can change during the sleep, for example through an executor callback
                // calling fail.
                if (isFinished()) continue;
                if (isRetryDue()) {
                    // every further retry waits a little longer
                    long retryTime = retryCount * 5000L / 3L + 5000L;
                    if (System.currentTimeMillis() - lastRetryTime > retryTime) {
                        // Clearing the timestamp ends the retry wait; scheduleStep(false) then
                        // reruns the same stage without resetting the counter just incremented.
                        lastRetryTime = 0;
                        retryCount++;
                        AppUtils.logDebug(TAG, "RETRY uploading (level " + 2 + ") attempt: " + retryCount);
                        scheduleStep(false);
                    }
                } else if (isUploadReady()) {
                    pumpChunks();
                } else if (stepRequested.get() || stepState.get().hasFlag(1)) {
                    // Cleared before runStep so a scheduleStep made inside runStep stays set for
                    // the next pass.
                    stepRequested.compareAndSet(true, false);
                    runStep();
                }
            } catch (InterruptedException e) {
                // treat an interruption as a cancel
                if (!isFinished()) {
                    // Exit is one of the states isFinished accepts, so the loop stops on the next
                    // check.
                    stepState.value.set(UploadStage.Exit);
                }
            }
        }

        // Cleanup runs for every ending: success, error, user cancel or interruption.
        for (UploadTask chunk : activeChunks) {
            chunk.close();
        }
        for (Future future : futures) {
            future.cancel(true);
        }
        if (source != null) {
            source.clear();
        }

        // Only ExitWithSuccess counts as success; Exit and the other exit states return false.
        success = stepState.matches(UploadStage.ExitWithSuccess);
        if (success) {
            if (listener != null) {
                mainHandler.post(new StartNotifyRunnable(this));
                try {
                    final InputStream imageStream = source.openThumbnailStream();
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // A sample size of 2 decodes the thumbnail at half its width and half its
                    // height, a quarter of the pixels.
                    opts.inSampleSize = 2;
                    Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, opts);
                    imageStream.close();
                    mainHandler.post(new PreviewRunnable(this, bitmap));
                } catch (Exception e) {
                    mainHandler.post(new PreviewFailedRunnable(this));
                }
            }
            // Each marker records its file as uploaded only after the whole task succeeded, so a
            // failed share leaves every file unmarked.
            for (UploadMarker uploadMarker : resultFiles) {
                uploadMarker.markUploaded();
            }
        }
        return success;
    }

    /**
     * Runs the work of the current stage once. Cases that end in break reach the
     * scheduleStep(true) at the end and so request the next stage at once with a fresh retry
     * counter. Cases that return either wait for a network callback or an executor report, or
     * schedule on their own.
     */
    public final void runStep() {
        if (isFinished()) {
            return;
        }
        switch (stepState.get()) {
            case WaitForAuthentication:
                // With a token present, the stage is passed without any request.
                if (AppConfig.getInstance().getAuthToken() != null) {
                    advanceStep();
                    scheduleStep(false);
                    return;
                }
                // While retries remain, an unready configuration is reset so the next attempt can
                // succeed; the failure below is still reported so handleError arms the delayed
                // retry, or fails the task once retries run out.
                if (canRetry()) {
                    AppConfig config = AppConfig.getInstance();
                    if (!config.isReady()) {
                        if (config.state == 11) {
                            // fix recoverable setup state
                            config.state = 2;
                        }
                        config.attempts = 0;
                        config.reset();
                    }
                }
                failConnection(6, "SDK not authenticated");
                return;
            case FetchSession:
                // A session is requested only the first time; when a session uid already exists,
                // or there is no path or source, the stage jumps ahead to
                // FetchGroupSnapshotSession.
                if(sessionUid == null && filePath != null && source != null) {
                    if(TextUtils.isEmpty(AppConfig.getInstance().getAuthToken())) {
                        // something happened to the auth -> back to wait for auth state
                        if(!isFinished()) {
                            // Goes back one stage instead of failing, so a lost token costs no
                            // retry.
                            stepState.value.set(UploadStage.WaitForAuthentication);
                        }
                        scheduleStep(false);
                        return;
                    }
                    // The resume store is keyed by the local upload path; handleSessionJson writes
                    // the server id into it.
                    sessionStore = new UploadResumeStore(uri.getPath());

                    String url = UrlMaker.buildUrl("session");
                    Map<String, String> fields = new HashMap<>();
                    if(description != null && !description.isEmpty()) {
                        fields.put("description", description);
                    }
                    // Privacy is sent as the string 1 for private and 0 otherwise, here and again
                    // in SendDone.
                    fields.put("privacy", isPrivate ? "1" : "0");
                    NetworkManager.getInstance().stack.doPostRequest(url, null, fields, new SessionCallback(this, url));
                    return;
                } else if(!isFinished()) {
                    advanceTo(UploadStage.FetchGroupSnapshotSession);
                    break;
                }
                return;
            case WaitForMagic:
                // totalSlices starts at -1, so this stage waits until a positive slice count has
                // been set.
                if (totalSlices.get() > 0) {
                    try {
                        // If the file is missing, the stage returns without scheduling, so it runs
                        // again only when stepRequested or the stage's flag 1 brings the loop back
                        // here.
                        if (source.getFile("lansator.magic").exists()) {
                            advanceStep();
                            scheduleStep(true);
                        }
                    } catch (FileNotFoundException e) {
                        // the magic file is not there yet
                    }
                }
                return;
            case QueueMagic:
                try {
                    // The magic upload skips queuedChunks and pumpChunks: it goes straight to
                    // activeChunks and the executor, so the parallel limit does not delay it.
                    // getContent is called before totalSize is read.
                    UploadTask magicTask = new UploadTask(this, source.getFile("lansator.magic"),
                            EnumSet.of(UploadOption.ESSENTIAL, UploadOption.MAGIC),
                            UrlMaker.buildUrl("magic"), serverId, null, campaignId);
                    magicTask.getContent();
                    totalFileBytes += magicTask.totalSize;
                    activeChunks.offer(magicTask);
                    ((ExecutorService) UploadRepository.getExecutor()).submit(magicTask);
                    advanceStep();
                    // scheduleStep(false) keeps the retry count; the stage after this one only
                    // waits until onChunkFinished sees the magic chunk succeed.
                    scheduleStep(false);
                } catch (FileNotFoundException e) {
                    // failWithMessage ends the task at once with no retry, unlike failConnection.
                    failWithMessage(10, "no magic");
                }
                return;
            case UploadingMagicStage:
            case DoneWasSent:
                // waiting for the upload or the response
                return;
            case PrepareChunks:
                // Drains slices that uploadSlice buffered while the task was still authenticating
                // or fetching the session; now that a server id exists, uploadSlice enqueues them
                // directly.
                while (!pendingSlices.isEmpty()) {
                    final Integer slice = pendingSlices.poll();
                    if(slice != null) {
                        uploadSlice(slice);
                    }
                }
                if (chunkFiles != null && !chunkFiles.isEmpty()) {
                    for (File chunkFile : chunkFiles) {
                        // Chunk files are marked DO_NOT_COUNT, so their bytes never enter
                        // totalFileBytes.
                        uploadFile(chunkFile, UrlMaker.getFileKey(chunkFile), null,
                            EnumSet.of(UploadOption.ESSENTIAL, UploadOption.DO_NOT_COUNT));
                    }
                }
                try {
                    uploadFile(source.getFile("tween.magic"),
                            UrlMaker.buildUrl("tween"), null, EnumSet.of(UploadOption.ESSENTIAL));
                } catch (FileNotFoundException e) {
                    // The tween file is required: if it is missing, the task ends with code 117,
                    // the same code uploadFile uses for an essential file that is missing or
                    // empty.
                    failWithMessage(117, "A required file does not exist or has no size");
                }
                try {
                    // The motion and offsets files are optional; a missing file is ignored and the
                    // stage continues.
                    uploadFile(source.getFile("motion.dat"),
                            UrlMaker.buildUrl("motion"), null, EnumSet.of(UploadOption.OPTIONAL));
                } catch (FileNotFoundException e) {
                }
                try {
                    uploadFile(source.getFile("offsets.dat"),
                            UrlMaker.buildUrl("offsets"), null, EnumSet.of(UploadOption.OPTIONAL));
                } catch (FileNotFoundException e) {
                }
                // Raw container data is sent only on request. A missing container is logged at
                // info level and does not fail the upload.
                if (includeRaw) {
                    try {
                        final File contFile = source.getContainerFile();
                        if (contFile.exists()) {
                            enqueueFile(contFile, UrlMaker.buildUrl("dataraw"),
                                EnumSet.of(UploadOption.OPTIONAL));
                            enqueueFile(source.getFile("isd_magic.dat"),
                                UrlMaker.buildUrl("isdmagicraw"),
                                EnumSet.of(UploadOption.OPTIONAL));
                        } else {
                            throw new FileNotFoundException("Raw could not be obtained, file does not exist: " + contFile);
                        }
                    } catch (FileNotFoundException e) {
                        Log.i(TAG, e.getMessage());
                    }
                }
                advanceStep();
                scheduleStep(true);
                return;
            case SendDone: {
                // Advances before posting, so that a later runStep does not build this stage's
                // request again while the response is pending.
                advanceStep();
                // Every optional field is added only when it is non-null and non-empty, except
                // address, which is always sent and becomes an empty string when null.
                String url = UrlMaker.buildUrl("done") + "&id=" + serverId;
                Map<String, String> params = new HashMap<>();
                if(description != null && !description.isEmpty()) {
                    params.put("description", description);
                }
                params.put("privacy", isPrivate ? "1" : "0");
                params.put("address", address == null ? "" : address);
                if (campaignId != null) {
                    params.put("cid", campaignId);
                }
                if (fmsCarDealerName != null && !fmsCarDealerName.isEmpty()) {
                    params.put("car_dealername", fmsCarDealerName);
                }
                if (fmsCarDealerId != null && !fmsCarDealerId.isEmpty()) {
                    params.put("car_dealerid", fmsCarDealerId);
                }
                if (fmsBid != null && !fmsBid.isEmpty()) {
                    params.put("bid", fmsBid);
                }
                if(fmsCarLotId != null && !fmsCarLotId.isEmpty()) {
                    params.put("car_lotid", fmsCarLotId);
                }
                if(fmsCarUsername != null && !fmsCarUsername.isEmpty()) {
                    params.put("car_username", fmsCarUsername);
                }
                NetworkManager.getInstance().stack.doPostRequest(url, null, params, new DoneCallback(this));
                return;
            }
            case FetchGroupSnapshotSession: {
                // A group snapshot session reuses the server id when no session uid exists.
                if(sessionUid == null && serverId != null) {
                    sessionUid = serverId;
                }
                String gsSessionId = sessionUid;
                if (UrlMaker.config == null) {
                    // This guard, repeated before each buildPathUrl call below, turns missing
                    // UrlMaker setup into an IllegalStateException instead of a bad URL.
                    throw new IllegalStateException("UrlMaker.init() is not called yet");
                }
                String sgsUrl;
                // lansator_uid is added only for a non-empty session id.
                if (gsSessionId != null && !gsSessionId.isEmpty()) {
                    sgsUrl = UrlMaker.buildPathUrl(UrlMaker.groupSnapshotSessionPath) + "&lansator_uid=" + gsSessionId;
                } else {
                    sgsUrl = UrlMaker.buildPathUrl(UrlMaker.groupSnapshotSessionPath);
                }
                Map<String, String> gsfParams = new HashMap<>();
                NetworkManager.getInstance().stack.doPostRequest(sgsUrl, null, gsfParams, new GroupSessionCallback(this, sgsUrl));
                return;
            }
            case PrepareTagsJson:
                // Empty strings and the literal empty JSON array are skipped. Each written file
                // gets an UploadMarker in resultFiles so it is marked uploaded only on overall
                // success.
                if(tagsJson != null && !TextUtils.isEmpty(tagsJson) && !tagsJson.equals("[]")) {
                    UploadMarker tags = new UploadMarker(new File(getUploadFolder(), "tags.json"));
                    resultFiles.add(tags);
                    File tagsFile = source.getTagsFile();
                    String turl = UrlMaker.buildPathUrl(UrlMaker.tagsPath);
                    writeJson(tagsJson, tagsFile, turl);
                }
                if(thetaTagsJson != null && !TextUtils.isEmpty(thetaTagsJson) && !thetaTagsJson.equals("[]")) {
                    UploadMarker tags = new UploadMarker(new File(getUploadFolder(), "THETA_tags.json"));
                    resultFiles.add(tags);
                    File tagsFile = source.getThetaTagsFile();
                    String turl = UrlMaker.buildPathUrl(UrlMaker.thetaTagsPath);
                    writeJson(thetaTagsJson, tagsFile, turl);
                }
                // No request is posted here; the tag files are only enqueued as chunks, so the
                // stage advances and the break schedules the next one.
                advanceStep();
                break;
            case PrepareAfterDoneChunks: {
                // An after-done file set later through setAfterDoneFile is enqueued there instead,
                // because this stage runs once.
                if(afterDoneFile != null && afterDoneFile.exists()) {
                    File file = afterDoneFile;
                    if (UrlMaker.config == null) {
                        throw new IllegalStateException("UrlMaker.init() is not called yet");
                    }
                    String furl = UrlMaker.buildPathUrl(UrlMaker.afterDonePath);
                    enqueueFile(file, furl, EnumSet.of(UploadOption.ESSENTIAL, UploadOption.DO_NOT_COUNT));
                }
                if(extraFiles != null) {
                    for(UploadEntry entry : extraFiles) {
                        File afterFile = entry.file;
                        String af_sessionUid = sessionUid;
                        String af_path = entry.path;
                        String af_title = entry.title;
                        String af_category = entry.category;
                        if (UrlMaker.config == null) {
                            throw new IllegalStateException("UrlMaker.init() is not called yet");
                        }
                        String af_url;
                        try {
                            // Path, title and category are URL-encoded, so a path like a b/c
                            // becomes a+b%2Fc; uid is appended as is. Each file is sent with the
                            // session uid as parent id.
                            af_url = UrlMaker.buildPathUrl(UrlMaker.groupSnapshotFilePath) + "&uid=" + af_sessionUid
                                    + "&path=" + URLEncoder.encode(af_path, "UTF-8")
                                    + "&title=" + URLEncoder.encode(af_title, "UTF-8")
                                    + "&category=" + URLEncoder.encode(af_category, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            AppUtils.logError("UrlMaker", e.getMessage());
                            // UTF-8 is always supported by Java, so this unencoded form is a
                            // fallback that normal runs do not reach.
                            af_url = UrlMaker.buildPathUrl(UrlMaker.groupSnapshotFilePath) + "&uid=" + af_sessionUid
                                    + "&path=" + af_path + "&title=" + af_title + "&category=" + af_category;
                        }
                        uploadFile(afterFile, af_url, sessionUid, EnumSet.of(UploadOption.ESSENTIAL, UploadOption.DO_NOT_COUNT));
                    }
                }
                // Marks that nothing more will be enqueued, which is the condition pumpChunks
                // needs before it can leave the upload stage.
                allSubmitted.set(true);
                advanceStep();
                break;
            }
            case DoneGroupSnapshot:
                // The group snapshot is closed only when extra files were set or tags JSON exists.
                // Otherwise the stage is passed with no request.
                if(hasExtraFiles() || tagsJson != null) {
                    String ag_sessionId = sessionUid;
                    if (UrlMaker.config == null) {
                        throw new IllegalStateException("UrlMaker.init() is not called yet");
                    }
                    String ag_url = UrlMaker.buildPathUrl(UrlMaker.groupSnapshotDonePath) + "&uid=" + ag_sessionId;
                    Map<String, String> agParams = new HashMap<>();
                    NetworkManager.getInstance().stack.doPostRequest(ag_url, null, agParams, new GroupDoneCallback(this, ag_url));
                    return;
                }
                advanceStep();
                break;
            default:
                AppUtils.logError(TAG, "unknown step " + stepState.get());
                return;
        }
        scheduleStep(true);
    }

    /**
     * Moves to the next declared stage. Stages at or after ExitWithSuccess stay put, and nothing
     * moves once isFinished is true, so a late callback cannot restart a finished task.
     */
    public final void advanceStep() {
        if (isFinished()) return;
        int index = stepState.get().ordinal();
        // the exit steps stay where they are
        if (index < UploadStage.ExitWithSuccess.ordinal()) {
            index = (index + 1) % UploadStage.VALUES.length;
        }
        stepState.value.set(UploadStage.VALUES[index]);
    }

    /**
     * Stages carrying flag 4 are those in which the loop only feeds chunks through pumpChunks
     * instead of running runStep.
     */
    public final boolean isUploadReady() {
        return stepState.get().hasFlag(4);
    }
    @Override
    public void onCancelled() {
        // Only pause is reported here; the cast assumes the listener is the share implementation's
        // listener whenever one is set.
        if (listener != null) {
            Callback callback = ((LansatorShareImpl.ShareUploadListener) listener).callback;
            if (callback instanceof app.upload.callback.UploadCallback) {
                ((app.upload.callback.UploadCallback) callback).onPaused();
            }
        }
        super.onCancelled();
    }

    @Override
    public void onPostExecute(final Boolean success) {
        // Every value for the analytics snapshot is gathered inside this try, so a
        // NullPointerException while gathering is only logged, and the listener below is still
        // told the result.
        try {
            String speedinfo = "upload speed avg=" + (long) avgSpeed + "KBps, max=" + (long) maxSpeed;
            AppUtils.logDebug(TAG, speedinfo);
            String uid = getUid();
            String sid = serverId;
            String sessionId = sessionUid;
            // For an error, the stage where it happened is reported instead of ExitWithError
            // itself.
            String stateInfo = stepState.matches(UploadStage.ExitWithError) ? errorStep.toString() : stepState.get().toString();
            // add extra info
            int resolution = lansatorFile == null ? 0 : (int) lansatorFile.getProcessedSize().height;
            boolean loopClosed = lansatorFile != null && lansatorFile.isLoopClosed();
            String codeInfo = String.valueOf(success ? 0 : getErrorCode());
            String errorMessage = stepState.matches(UploadStage.ExitWithError) ? error.getMessage() : null;
            int retries = retryCount;
            int networkType = DeviceIdProvider.getNetworkType();
            ShareLogSnapshot logEntry = new ShareLogSnapshot(
                stateInfo, sid, sessionId, resolution, loopClosed, codeInfo, errorMessage, retries,
                networkType, (long) avgSpeed, (long) maxSpeed);
            AnalyticsSettings.getInstance().logSnapshot(AnalyticsSettings.eventKey("SHARE", uid), logEntry);
        } catch (NullPointerException e) {
            AppUtils.logError(TAG, e.getMessage());
        }
        if (listener != null) {
            // Success always reports 0; a failure reports the stored code, or 999 when none was
            // set.
            final int errorCode = success ? 0 : getErrorCode();
            ((LansatorShareImpl.ShareUploadListener) listener).onUploadFinished(errorCode);
        }
    }

    public void onStatus(String status) {
        // Do nothing
    }

    /**
     * Called when a chunk ends. Only successful chunks add to the done counters, so a failed
     * chunk's bytes never reach the progress numerator.
     */
    public void onChunkFinished(UploadTask uploadTask) {
        if (uploadTask.state == UploadState.SUCCESS) {
            if (uploadTask.usesSlices()) {
                doneSliceBytes += uploadTask.totalSize;
            } else {
                // The magic chunk, submitted directly by QueueMagic, is what ends
                // UploadingMagicStage; the check on the stage stops a late report from advancing a
                // later stage.
                if (uploadTask.options.contains(UploadOption.MAGIC) && stepState.matches(UploadStage.UploadingMagicStage)) {
                    advanceStep();
                    scheduleStep(true);
                }
                doneFileBytes += uploadTask.totalSize;
            }
        }
    }

    /**
     * Chunks running on the executor. pumpChunks and QueueMagic add to it; pumpChunks removes
     * finished ones, and updateProgress reads partial bytes from it.
     */
    public ConcurrentLinkedQueue<UploadTask> activeChunks = new ConcurrentLinkedQueue<>();
    /**
     * Chunks waiting for a free parallel slot; pumpChunks starts them one per call.
     */
    public ConcurrentLinkedQueue<UploadTask> queuedChunks = new ConcurrentLinkedQueue<>();
    public Collection<File> chunkFiles;
    public ConcurrentLinkedQueue<PendingFile> pendingFiles;
    public ConcurrentLinkedQueue<Future> futures = new ConcurrentLinkedQueue<>();
    /**
     * Set once every slice or extra file has been enqueued; both pumpChunks and updateProgress
     * wait for it.
     */
    public AtomicBoolean allSubmitted = new AtomicBoolean(false);
    public AtomicInteger slicesSent = new AtomicInteger(0);
    /**
     * -1 until a slice count is known; uploadSlice compares slicesSent with it, so allSubmitted
     * cannot be set by slices before then.
     */
    public AtomicInteger totalSlices = new AtomicInteger(-1);

    /**
     * Queues a chunk and adds its size to the matching total. Sizes are known only after
     * getContent, and only when the offer succeeds.
     */
    public final void enqueueChunk(UploadTask chunk) {
        if(isFinished()) return;

        chunk.getContent();
        if (!queuedChunks.offer(chunk)) {
            // set error in case offer fails
            fail(new LansatorShareException("Can't offer"));
        } else {
            // only do this if putting into queue is a success
            if (chunk.usesSlices()) {
                totalSliceBytes += chunk.totalSize;
            } else {
                // DO_NOT_COUNT chunks are skipped because their bytes were already added
                // elsewhere, for example by setExtraFiles or setAfterDoneFile, or are never
                // counted, as with chunkFiles.
                if (!chunk.options.contains(UploadOption.DO_NOT_COUNT)) {
                    totalFileBytes = totalFileBytes + chunk.totalSize;
                }
            }
        }
    }

    public void setDebugTag(String tag) {
        // Enables a prefix with TAG and the text internal error code on the messages built by
        // failWithMessage and failConnection.
        UrlMaker.debugTag = tag;
        debugEnabled = true;
    }

    /**
     * Schedules a retry when one is still allowed, otherwise fails the task.
     * @param exception the error to report when no retry is left
     */
    public final synchronized void handleError(LansatorShareException exception) {
        // no point to try again in case we have an ongoing timeout
        if (isFinished() || isRetryDue()) return;
        // check if it can be retried
        if (canRetry()) {
            // Setting the timestamp makes isRetryDue true, so the loop stops running stages and
            // feeding chunks until the delay has passed.
            lastRetryTime = System.currentTimeMillis();
            // When no server id has been received, an upload-stage retry goes back to FetchSession
            // so a session is requested first.
            if (serverId == null && stepState.matches(UploadStage.UploadingStage)) {
                stepState.value.set(UploadStage.FetchSession);
            }
        } else {
            fail(exception);
        }
    }

    /**
     * Parses the server's upload response and moves to the next step.
     * @param task the upload task
     * @param s string response to parse
     */
    public static void parseUploadResponse(UploadTask2 task, String s) throws JSONException {
        // A response arriving after the task finished is ignored.
        if (task.isFinished()) return;
        final JSONObject object = new JSONObject(s);
        // success -> move to next state
        if (object.getInt("success") > 0) {
            // The server id comes from key a, and the literal no means the server refused; that
            // path, like a non-positive success value, goes through failConnection and so can be
            // retried.
            if (!object.getString("a").equals("no")) {
                task.serverId = object.getString("a");
                if (object.has("warnings"))
                    AppUtils.logWarning(TAG, object.getString("warnings"));
                if (object.has("fy")) {
                    JSONObject fyJSON = object.getJSONObject("fy");
                    // The fy block checks that the server saw as many frames as were processed, at
                    // least as many slice entries as local slices, and for each slice the same
                    // start and end frame. Any mismatch only logs and returns, leaving the stage
                    // unchanged.
                    if (fyJSON.has("f") && task.lansatorFile.getNumberOfProcessedFrames() > fyJSON.getInt("f")) {
                        AppUtils.logError(TAG, "Not everything was uploaded. " + fyJSON.getInt("f") + "/" + task.lansatorFile.getNumberOfProcessedFrames());
                        return;
                    }
                    if (fyJSON.has("s")) {
                        final JSONArray slices = fyJSON.getJSONArray("s");
                        if (task.lansatorFile.getNumberOfSlices() > slices.length()) {
                            AppUtils.logError(TAG, "Not everything was uploaded. " + slices.length() + "/" + task.lansatorFile.getNumberOfSlices());
                            return;
                        }
                        for (int i = 0; i < task.lansatorFile.getNumberOfSlices(); i++) {
                            final JSONArray slice = slices.getJSONArray(i);
                            // Each server slice entry must hold at least the pair start frame and
                            // end frame; a shorter entry is treated as bad metadata.
                            if (slice.length() >= 2) {
                                if (task.lansatorFile.getSlice(i).getStart_frame() != slice.getInt(0)) {
                                    AppUtils.logError(TAG, "Not everything was uploaded. " + slice.getInt(0) + "/" + task.lansatorFile.getSlice(i).getStart_frame());
                                    return;
                                }
                                if (task.lansatorFile.getSlice(i).getEnd_frame() != slice.getInt(1)) {
                                    AppUtils.logError(TAG, "Not everything was uploaded. " + slice.getInt(1) + "/" + task.lansatorFile.getSlice(i).getEnd_frame() );
                                    return;
                                }
                            } else {
                                AppUtils.logError(TAG, "The resulting meta data was incorrect.");
                                return;
                            }
                        }
                    }
                }
                // Key c is required here: getString throws JSONException if it is missing, after
                // serverId has already been set.
                task.filePath = object.getString("c");
                task.serverVersion = object.has("v") ? object.getString("v") : null;
                final UploadStage nextState;
                // Picks the next stage in this order: extra files or any tags JSON lead to the
                // group snapshot session, an existing after-done file leads to its chunk stage,
                // and with neither and no non-empty tag arrays the task succeeds at once. Example:
                // no extras, no after-done file and both tag strings null sets ExitWithSuccess
                // directly.
                if(task.hasExtraFiles() || task.tagsJson != null) {
                    nextState = UploadStage.FetchGroupSnapshotSession;
                } else if(task.afterDoneFile != null && task.afterDoneFile.exists()) {
                    nextState = UploadStage.PrepareAfterDoneChunks;
                } else if((task.tagsJson == null || task.tagsJson.equals("[]")) &&
                        (task.thetaTagsJson == null || task.thetaTagsJson.equals("[]"))) {
                    task.stepState.value.set(UploadStage.ExitWithSuccess);
                    return;
                } else {
                    nextState = UploadStage.PrepareTagsJson;
                }
                // advanceTo moves forward only, so a response handled while the task is already
                // past nextState does not move it back.
                task.advanceTo(nextState);
                task.scheduleStep(true);
            } else {
                task.failConnection(27, "Server NO");
            }
        } else {
            task.failConnection(28, "Error");
        }
    }

    /**
     * Fails with no retry, unlike failConnection, which goes through handleError.
     */
    public final void failWithMessage(int errorCode, String message) {
        this.errorCode = errorCode;
        fail(new ConnectionException2((debugEnabled ? TAG + " internal error code: " : "") + errorCode + " " + message));
    }

    public final void advanceTo(UploadStage step) {
        synchronized (stepState) {
            // only allow to advance
            if (stepState.get().ordinal() < step.ordinal()) {
                stepState.value.set(step);
            }
        }
    }

    public final void fail(final LansatorShareException exception) {
        if (isFinished()) return;
        // Must run before the state is set to ExitWithError, or the stage that failed would be
        // lost.
        errorStep = stepState.get();
        stepState.value.set(UploadStage.ExitWithError);
        error = exception;
        if (listener != null) {
            // Posted to the main thread so the listener does not run on the loop or executor
            // thread.
            mainHandler.post(new ErrorRunnable(this, exception));
        }
    }
    public final void failConnection(int ecode, String message) {
        this.errorCode = ecode;
        // Goes through handleError, so this error arms a delayed retry while canRetry allows and
        // fails the task only after that.
        handleError(new ConnectionException((debugEnabled ? TAG + " internal error code: " : "") + ecode + " " + message));
    }
    public final void failWithException(int errorCode, Exception e) {
        failConnection(errorCode, e.getMessage());
    }

    /**
     * Counts a generated after-done file in totalFileBytes only the first time one is set. If
     * PrepareAfterDoneChunks has already run, the file is enqueued here, because that stage will
     * not run again. A later call with another file replaces the field without counting or
     * enqueueing it.
     */
    public void setAfterDoneFile(File generated) {
        if(generated != null && generated.exists()) {
            if(afterDoneFile == null) {
                totalFileBytes = totalFileBytes + generated.length();
                // the after done step already ran, so queue the file right away
                if(stepState.get().ordinal() >= UploadStage.PrepareAfterDoneChunks.ordinal()) {
                    if (UrlMaker.config == null) {
                        throw new IllegalStateException("UrlMaker.init() is not called yet");
                    }
                    String furl = UrlMaker.buildPathUrl(UrlMaker.afterDonePath);
                    enqueueFile(generated, furl, EnumSet.of(UploadOption.ESSENTIAL, UploadOption.DO_NOT_COUNT));
                }
            }
            afterDoneFile = generated;
        }
    }

    /**
     * Rewrites localFile with the JSON text as UTF-8 and enqueues it as an essential upload. The
     * old file is deleted first so createNewFile returns true. A false result, or any write error,
     * ends the task through fail.
     */
    public final void writeJson(String file, File localFile, String sessionUrl) {
        try {
            if (localFile.exists()) {
                localFile.delete();
            }
            boolean wasContainerCreated = localFile.createNewFile();
            if(wasContainerCreated)
            {
                // Try-with-resources closes the writer and stream before the file is enqueued, so
                // the upload reads complete content.
                try (FileOutputStream fileOutPutStream = new FileOutputStream(localFile);
                     OutputStreamWriter fileHandle = new OutputStreamWriter(fileOutPutStream, StandardCharsets.UTF_8)) {
                    fileHandle.append(file);
                }
                uploadFile(localFile, sessionUrl, null, EnumSet.of(UploadOption.ESSENTIAL));
            } else {
                fail(new LansatorShareException("Can't create json"));
            }
        } catch (IOException e) {
            fail(new LansatorShareException("File write failed: " + e.getMessage()));
        }
    }

    /**
     * Checks the file first: a missing or empty essential file ends the task with code 117, and
     * any other such file is only logged and skipped. The current serverId is baked into the task;
     * chunks created before it exists are patched by handleSessionJson.
     */
    public final void uploadFile(File file, String sessionUrl, String parentId, EnumSet<UploadOption> options) {
        if (!file.exists() || file.length() <= 0) {
            if(options.contains(UploadOption.ESSENTIAL)) {
                failWithMessage(117, "A required file does not exist or has no size");
            } else {
                AppUtils.logWarning(TAG, "File wrong size:" + file.getName());
            }
            return;
        }
        UploadTask uploadTask = new UploadTask(this, file, options, sessionUrl, serverId, parentId, campaignId);
        enqueueChunk(uploadTask);
    }

    /**
     * Unlike uploadFile, this does not check existence or size before queueing.
     */
    public final void enqueueFile(File file, String sessionUrl, EnumSet<UploadOption> options) {
        UploadTask uploadTask = new UploadTask(this, file, options, 0, sessionUrl, serverId, null, campaignId);
        enqueueChunk(uploadTask);
    }

    /**
     * A success response carries the server id in msg. The literal UPLOADS_OFF is treated as the
     * server refusing uploads: the id is cleared and the task fails without retry.
     */
    public final void handleSessionJson(JSONObject object) throws JSONException {
        if (object.has("success") && object.getInt("success") > 0) {
            serverId = object.getString("msg");
            if (serverId.equals("UPLOADS_OFF")) {
                serverId = null;
                fail(new ServerException("(3) UPLOADS OFF"));
                return;
            } else {
                sessionStore.session = serverId;
                // Chunks queued before the id arrived were built with a null session, so their id
                // is filled in here before pumpChunks can start them.
                for (UploadTask task : queuedChunks) {
                    task.sessionId = serverId;
                }
                String path = object.has("path") ? object.getString("path") : "";
                if (listener != null) {
                    mainHandler.post(new ShareEventRunnable(this, path));
                }
                advanceStep();
                scheduleStep(true);
            }
        } else {
            // On an invalid user, the stored user id is compared with the current one, fetching it
            // first when none is cached. Only a differing, non-null id (and not the string null)
            // logs out and reports code 5; every other failure reports code 4, and both can be
            // retried.
            if (object.has("msg") && object.getString("msg").contains("invalid user")) {
                boolean doLogout = false;
                if(AppConfig.getInstance().cachedUserId != null) {
                    doLogout = !AppConfig.getInstance().cachedUserId.equals(AppConfig.getInstance().getUserId());
                } else {
                    AppConfig.getInstance().cachedUserId = AuthHelper.fetchUserId();
                    if(AppConfig.getInstance().cachedUserId != null && !("null".equals(AppConfig.getInstance().cachedUserId))) {
                        if(!AppConfig.getInstance().cachedUserId.equals(AppConfig.getInstance().getUserId())) {
                            doLogout = true;
                        }
                    }
                }
                if (doLogout) {
                    // go back to logged out state and return
                    AppConfig.getInstance().logout();
                    failConnection(5, "Invalid user");
                    return;
                }
            }

            failConnection(4, "Server responded with error while fetching session. " + object.toString());
            return;
        }
    }

    /**
     * Slices requested before a session exists are buffered in pendingSlices and sent by
     * PrepareChunks.
     */
    public void uploadSlice(int slice) {
        if (stepState.matches(UploadStage.WaitForAuthentication) || stepState.matches(UploadStage.FetchSession)) {
            pendingSlices.offer(slice);
            return;
        }
        if (lansatorFile == null) {
            try {
                // The data bundle is loaded once, at the first slice, and reused for later slices
                // and for the response checks in parseUploadResponse.
                lansatorFile = source.getLansatorDataBundle().getLansator();
            } catch (Exception e) {
                failWithException(23, e);
                return;
            }
        }
        String url = UrlMaker.buildUrl("data") + "&slice=";
        url += slice + "&main=";
        LansatorSlice vc = lansatorFile.getSlice(slice);
        int thumbnailIndex = lansatorFile.getThumbnailIndex();
        // main is 1 only when the thumbnail frame lies within the slice's frames. Example:
        // thumbnail 12 with frames 10 to 20 gives 1, and thumbnail 25 gives 0.
        url += ((thumbnailIndex < vc.getStart_frame() ||
                thumbnailIndex > vc.getEnd_frame()) ? "0" : "1");
        lansatorFile.setAppVersionUsedToUpload("2020.1.0");
        // Device ids are filled in only when the stored value is an empty string, so existing ids
        // are kept.
        if ("".equals(lansatorFile.getUniqueDeviceID())) {
            lansatorFile.setUniqueDeviceID(DeviceIdProvider.getUniqueId());
        }
        if ("".equals(lansatorFile.getDeviceID())) {
            lansatorFile.setDeviceID(DeviceIdProvider.getDeviceId());
        }
        // defer=1 is added only when the processed height is above the preset HD height.
        url = url + ((int) lansatorFile.getProcessedSize().height <= PresetSizes.hdSize.height ? "" : "&defer=1");
        url = url + "&raw=1";
        EnumSet<UploadOption> options = EnumSet.of(UploadOption.ESSENTIAL, UploadOption.SLICE);
        File lansatorPart = source.getSliceFile(slice);
        enqueueFile(lansatorPart, url, options);
        // The slice that brings the sent count up to the known total marks everything as
        // submitted. Example: with totalSlices 4, the fourth call sets allSubmitted.
        if (slicesSent.incrementAndGet() == totalSlices.get()) {
            allSubmitted.set(true);
        }
    }

    /**
     * Both source and filePath stay unset for a null path, and FetchSession then skips the session
     * request.
     */
    public void setSource(File rawLansatorPath, LansatorDataManager dataMan) {
        if (rawLansatorPath != null) {
            this.source = new LansatorSource(dataMan);
            filePath = rawLansatorPath.getPath();
        }
    }
    /**
     * True only after setExtraFiles received a non-empty list.
     */
    public final boolean hasExtraFiles() {
        return extraFiles != null;
    }
    /**
     * true is used after real progress to give the next stage a full retry budget; false keeps the
     * count for a retry of the same stage.
     */
    public final void scheduleStep(boolean resetCounter) {
        if (isFinished()) return;
        if (resetCounter) {
            retryCount = 0;
        }
        stepRequested.compareAndSet(false, true);
    }
    public List<UploadEntry> extraFiles;
    public String tagsJson;
    public String thetaTagsJson;
    public File afterDoneFile;
    public String description;
    public String address;
    public String campaignId;
    public String filePath;
    public String fmsCarDealerName;
    public String fmsCarDealerId;
    public String fmsBid;
    public String fmsCarLotId;
    public String fmsCarUsername;
    /**
     * Also true after AsyncTask cancellation, so cancel stops the loop and every guard that calls
     * this method.
     */
    public boolean isFinished() {
        synchronized (stepState) {
            final UploadStage step = stepState.get();
            return step == UploadStage.Exit
                    || step == UploadStage.ExitWithSuccess
                    || step == UploadStage.ExitWithError
                    || step == UploadStage.ExitWithUserCancel
                    || isCancelled();
        }
    }
    /**
     * Null or empty lists are ignored, leaving hasExtraFiles false. The entries join resultFiles
     * so they are marked uploaded on success, and their existing sizes are counted now, which is
     * why they are later sent with DO_NOT_COUNT.
     */
    public void setExtraFiles(List<UploadEntry> resultfiles) {
        if(resultfiles != null && !resultfiles.isEmpty()) {
            extraFiles = resultfiles;
            resultFiles.addAll(resultfiles);
            for (UploadMarker entry : resultfiles) {
                if(entry.file != null && entry.file.exists()) {
                    totalFileBytes = totalFileBytes + entry.file.length();
                }
            }
        }
    }

    /**
     * Returns an empty string when the body cannot be read, so callers parsing it get a JSON error
     * instead of this exception.
     */
    public static String readResponse(HttpResponse response) {
        try {
            return response.getBodyString();
        } catch (Exception e) {
            AppUtils.logError(TAG, "Failed to read repsonse. " + e.getMessage());
            return "";
        }
    }

    public String sessionUid;
    public String uid;

    // read by UploadTask.registerUploadedPath: the payloads whose local paths are swapped for the
    // uploaded ones once every expected chunk has reported its server path
    public File excludedFile;
    public ConcurrentLinkedQueue<ProcessedChunk> processedChunks;
    public Collection<File> expectedChunks;
    public String mainPayload;
    public String extraPayload;

    /**
     * An immutable pair of a local file and the path reported for it.
     */
    public static class ProcessedChunk {
        public final File file;
        public final String path;

        public ProcessedChunk(File file, String path) {
            this.file = file;
            this.path = path;
        }
    }

    /**
     * A local file with its key; being a non-static inner class, each instance is tied to an
     * UploadTask2.
     */
    public class PendingFile {
        public File file;
        public String name;

        public PendingFile(File file, String key) {
            this.file = file;
            this.name = key;
        }
    }
    public final int getErrorCode() {
        // Callers get 999 when no positive code was recorded.
        return errorCode <= 0 ? 999 : errorCode;
    }
    /**
     * True from handleError's timestamp until the loop clears it after the retry delay.
     */
    public final boolean isRetryDue() {
        return lastRetryTime > 0;
    }
    /**
     * Cached after the first successful lookup. Without a source it is taken from the upload path:
     * from the parent folder when a tags.json sits beside the path, otherwise from the path
     * itself. A null uri or path only logs, and the method returns null.
     */
    public final String getUid() {
        if (uid == null) {
            if (source != null) {
                uid = source.getUid();
            } else if (uri == null || uri.getPath() == null) {
                AppUtils.logError(TAG, "URI can NOT be null");
            } else {
                // can't compute uid from source
                File lansatorFile = new File(uri.getPath());
                File tagsFile = new File(lansatorFile.getParentFile(), "tags.json");
                File fmsFolder = tagsFile.exists() ? lansatorFile.getParentFile() : lansatorFile;
                uid = AppUtils.getUidForPath(fmsFolder);
            }
        }
        return uid;
    }

    /**
     * Returns the path itself when it is an existing directory, or its parent for an existing
     * file; a path that does not exist gives null.
     */
    public File getUploadFolder() {
        if (uri.getPath() != null) {
            File folder = new File(uri.getPath());
            if (folder.exists()) {
                return folder.isDirectory() ? folder : folder.getParentFile();
            }
        }
        return null;
    }

    public final void resetStartTime() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Only stores the uri and the start time; the source, listener and optional fields are set
     * afterwards through the setters and public fields before the task runs.
     */
    public UploadTask2(Uri uri) {
        this.uri = uri;
        resetStartTime();
    }
}
