/*
 * Drives the upload of one recorded item to a remote upload service, from opening a session
 * through chunked slice uploads to a final done call that returns the server-assigned id.
 * doInBackground calls fetchSessionId and then repeatedly hands the current UploadingStep to
 * executeStep. executeStep and the PutFile, Volley and session callbacks share currentStep,
 * executeAnotherStep and sessionId; each callback either advances the step, sets an exit step or
 * asks for another pass with gotoNextStep. Outside code releases the waiting steps through
 * hasMagic, the slice-adding methods and buttonPressed, and can end the run with stopUpload, after
 * which onPostExecute reports the result to both listeners.
 */
package com.beltevik.lansator;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.MJPEGUtils.MPEGUploadEncoder;
import com.beltevik.lansator.feed.RestApi;
import com.beltevik.lansator.item.ShareServiceItem;
import com.beltevik.lansator.util.LogUtils;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads one lansator as a polled state machine. doInBackground wakes every 50 ms and runs
 * executeStep when gotoNextStep was called or the step is a waiting step. Network callbacks on
 * other threads move currentStep forward or set an exit step, which ends the loop.
 */
public class UploadLansatorTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = UploadLansatorTask.class.getSimpleName();
    private static final boolean VERBOSE = false;
    /**
     * Summed by addUploadedBytes from every PutFile progress callback and passed, with
     * totalBytesToBeUploaded, to both listeners.
     */
    public long currentBytesUploaded; //bytes uploaded so far (slices, magic, tween)
    public long totalBytesToBeUploaded; //total bytes to be uploaded
    /**
     * Volatile because PutFile and Volley callbacks write it from other threads while
     * doInBackground polls it; the loop ends once it reaches ExitWithError, ExitWithSuccess or
     * Exit.
     */
    volatile UploadingStep currentStep = UploadingStep.FetchSession;
    /**
     * Added to AppController's upload list by the constructor for non-message uploads and removed
     * in onPostExecute; it points back to this task.
     */
    UploadItem uploadItem = new UploadItem();
    String description;
    float lat = 0, lon = 0;
    PutFileListener mPutFileListener;
    PutLansatorListener mPutLansatorListener;
    UploadItemSettings settings;
    /**
     * Set by gotoNextStep and cleared by the polling loop just before executeStep, so each request
     * for a pass produces one run of executeStep.
     */
    private volatile boolean executeAnotherStep = false;
    /**
     * When true, a successful done response also calls LogUtils.sendErrorLog.
     */
    boolean useSwEncoder = false;
    /**
     * These three flags are set from outside and read by executeStep to leave WaitForMagic,
     * WaitForSlices and WaitForButton respectively.
     */
    public boolean hasMagic = false;
    public boolean hasSlice = false;
    public boolean buttonPressed = false;
    /**
     * Session id from parseSessionResponse, sent as the id parameter on every magic, tween, slice
     * and done URL.
     */
    private volatile String sessionId;
    private String mPath = "";
    private String lansatorId;
    /**
     * hashCode of lansatorId, used by stopUpload as the id of the notification to remove.
     */
    private int lansatorHash = 0;
    /**
     * Slice index sent with main=1 in slice URLs; every other slice sends main=0.
     */
    private int mainSlice = 0;
    /**
     * A non-empty value makes isMessage true, which keeps the task out of AppController's upload
     * list and adds msg to the done URL.
     */
    private String messageUID = "";

    String address;
    /**
     * Folder with the files to send: the magic file, the tweening data and the
     * lansator_h264_sliceN.mp4 slices, in an upload subfolder named by lansatorId.
     */
    File dir;
    /**
     * Folder where a successful done response creates the uploaded.txt marker.
     */
    String galleryDir;
    public String thumbPath;
    public String originalThumbPath;
    
    /**
     * Index of the slice whose chunk is in flight; the PutFile callback reads this field rather
     * than the loop index, which holds because executeStep starts at most one slice chunk per
     * pass.
     */
    int currentUploadingSlice = 0;
    private int currentSliceOffset = 0;

    private ShareServiceItem shareService;

    /**
     * executeStep reads list position i as slice i, so entries must be added in slice index order.
     */
    public ArrayList<UploadingSlice> uploadingSlices = new ArrayList<UploadingSlice>();
    /**
     * Static, so an https endpoint received in one session response replaces it for every later
     * task in the process.
     */
    private static String mEndpointForUpload = "https://www.upload-host.example/api/1.4/";

    /**
     * Number of slice files expected; the slice loop and both file cleanups run over indices 0 to
     * noOfSlices - 1.
     */
    int noOfSlices;


    /**
     * Builds the task with its expected slice count and byte total; slices, magic and the button
     * press are supplied later through fields and methods.
     */
    public UploadLansatorTask(UploadItemSettings settings, String lansatorId, int noOfSlices,
                           long totalBytesToBeUploaded, String description,
            boolean useSwEncoder, String address, float lat, float lon) {
        // Raises the maximum size of AsyncTask's shared pool for the whole process, since the
        // slice, magic and tween uploads all run on THREAD_POOL_EXECUTOR next to this task.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) THREAD_POOL_EXECUTOR;
        executor.setMaximumPoolSize(128);
        messageUID = settings.getMessageUID();
        this.lansatorId = lansatorId;
        this.lansatorHash = lansatorId.hashCode();
        this.useSwEncoder = useSwEncoder;
        this.settings = settings;
        this.totalBytesToBeUploaded = totalBytesToBeUploaded;
        this.description = description;
        this.noOfSlices = noOfSlices;
        // Upload files and gallery files live in different folders: dir adds an upload subfolder,
        // while galleryDir and the thumbnail paths sit directly under the lansatorId folder.
        this.dir = new File(IOHelper.getLansatorDirectory() + File.separator + "upload"
                + File.separator + lansatorId);
        this.galleryDir = IOHelper.getLansatorDirectory() + File.separator + lansatorId;

        this.address = address;
        this.lat = lat;
        this.lon = lon;

        String lansatorSourcePath = IOHelper.getLansatorDirectory() + File.separator + lansatorId;

        this.thumbPath = lansatorSourcePath + File.separator + GlobalConstants.g_THUMBNAIL_SMALL;
        this.originalThumbPath = lansatorSourcePath + File.separator + GlobalConstants.g_THUMBNAIL;
        uploadItem.task = this;

        // isMessage is read only here, so a later setMessageUID call neither adds the item to the
        // list nor removes it.
        if (!isMessage()) {
            AppController.getUploadItems().add(uploadItem);
        }
    }

    /**
     * Runs one pass of the state machine on the doInBackground thread; each branch starts
     * asynchronous work whose callback later moves currentStep, advances the step directly, or
     * does nothing and waits for the next poll.
     */
    private void executeStep() {
        if (VERBOSE) {
            Log.d(TAG, "----- executeStep step= " + currentStep + " noOfSlices" + noOfSlices);
        }

        // Sends slices one chunk at a time: the loop finds the first unfinished slice, starts one
        // chunk of it and returns, and that chunk's callback requests the next pass; only when
        // every slice is finished does the loop end.
        if (currentStep == UploadingStep.UploadSlices) {
            for (int i = 0; i < noOfSlices; i++) {
                // Slice i is not registered yet; another pass is requested so the loop keeps
                // polling until addUploadingSlice or addMissingUploadingSlice adds it.
                if (uploadingSlices.size() == 0 || uploadingSlices.size() < i + 1) {
                    gotoNextStep();
                    return;
                }

                final UploadingSlice slice = uploadingSlices.get(i);
                if (slice.finishedUploading) {
                    continue; //take next slice
                }

                final String slicePath = dir + File.separator + "lansator_h264_slice" + i + ".mp4";
                final File file = new File(slicePath);

                long min;

                String url;

                // The file length is read and the chunk size chosen while holding the lock on
                // MPEGUploadEncoder.class, which serialises this with any code that locks the same
                // class object.
                synchronized (MPEGUploadEncoder.class) {
                    if (file.exists()) {
                        slice.fileLength = file.length();
                        slice.filePath = file.getAbsolutePath();


                        // Chunk size is capped at 256000 bytes; for example a 600000-byte file at
                        // offset 512000 gives min(256000, 88000) = 88000, and at offset 0 it gives
                        // 256000.
                        min = Math.min(256000, slice.fileLength - slice.offset);

                        String sliceStr = "" + i;
                        String offsetStr = "" + slice.offset;
                        String mainFlagStr = i == mainSlice ? "1" : "0";

                        String key = RestApi.keyForWeb2();

                        url = getUploadEndpoint() + "uploads/data?slice=" + sliceStr + "&key="
                                + key + "&offset=" + offsetStr + "&access_token="
                                + AppController.getToken() + "&main=" + mainFlagStr + "&id="
                                + sessionId + "&full=" + slice.fileLength + "&length=" + min;
                        // clear=0 is added only for the first chunk of a slice, when offset is
                        // still 0.
                        if (slice.offset == 0) {
                            url += "&clear=" + (0);
                        }
                    } else {
                        if (VERBOSE) {
                            Log.e(TAG, "Failed to upload, slice " + i + " does not exist");
                        }
                        // A registered slice whose file is missing ends the whole upload with an
                        // error.
                        currentStep = UploadingStep.ExitWithError;
                        return;
                    }

                    url += "&raw=1";

                    // While a slice is still being encoded, a chunk of 16000 bytes or less is not
                    // sent: the thread sleeps 40 ms and asks for another pass, so the slice is
                    // checked again once the file has grown. Larger chunks go out with wait=1.
                    if (!slice.encodedFully) {
                        if (min <= 16000) {
                            try {
                                Thread.sleep(40, 0);
                            } catch (InterruptedException e) {
                                DLog.printErrorWithStackTrace(e);
                                Thread.currentThread().interrupt();
                            }
                            gotoNextStep(); // retry once more data has been encoded
                            return;
                        } else {
                            if (!slice.encodedFully) {
                                url += "&wait=1";
                            }
                        }
                    }
                }

                currentUploadingSlice = i;

                // The listener captures file and min from this pass; on success the offset
                // advances by exactly min, on failure it stays put so the next pass resends the
                // same range, and either way gotoNextStep triggers that pass.
                PutFile putSlice = new PutFile(slice.filePath, url, slice.offset,
                        new PutFileListener() {

                            @Override
                            public void onResponse(String response) {
                                if (VERBOSE) {
                                    Log.d(TAG, "Chuck Response: " + response + " // "
                                            + currentUploadingSlice);
                                }
                            }

                            @Override
                            public void finishedUploadWithResult(boolean result) {
                                if (result) {
                                    // The slice object is the lock for updating its offset and
                                    // finished flag.
                                    synchronized (uploadingSlices.get(currentUploadingSlice)) {
                                        UploadingSlice slice = uploadingSlices
                                                .get(currentUploadingSlice);
                                        slice.offset += min;
                                        // A slice is finished only when it is encodedFully and the
                                        // offset has reached the current file length; for example
                                        // offset 512000 + 88000 = 600000 on a fully encoded
                                        // 600000-byte file finishes it, while a still-growing file
                                        // keeps it open.
                                        if (slice.encodedFully && slice.offset >= file.length()) {
                                            if (VERBOSE) {
                                                Log.d(TAG, this + "// ENDING This slice: "
                                                        + currentUploadingSlice);
                                            }

                                            slice.finishedUploading = true;
                                        }

                                        if (VERBOSE) {
                                            Log.d(TAG, this
                                                    + "// Successful uplolad current position: "
                                                    + slice.offset + " slice: "
                                                    + currentUploadingSlice + " totalLen: "
                                                    + file.length() + " finished: "
                                                    + slice.finishedUploading);
                                        }
                                    }
                                } else {
                                    UploadingSlice slice = uploadingSlices
                                            .get(currentUploadingSlice);

                                    if (VERBOSE) {
                                        Log.d(TAG, this
                                                + "// Failed uplolad current position: "
                                                + slice.offset + " slice: "
                                                + currentUploadingSlice + " totalLen: "
                                                + file.length() + " finished: "
                                                + slice.finishedUploading);
                                    }
                                }
                                gotoNextStep();

                            }

                            @Override
                            public void onProgress(long bytes, long total) {
                                // Every progress callback feeds the shared counter; the listeners
                                // are told only while the task has not been stopped with Exit.
                                addUploadedBytes(bytes);

                                if (currentStep != UploadingStep.Exit) {
                                    if (mPutLansatorListener != null) {
                                        mPutLansatorListener.onProgress(currentBytesUploaded,
                                                totalBytesToBeUploaded);
                                    }
                                    if (mPutFileListener != null) {
                                        mPutFileListener.onProgress(currentBytesUploaded,
                                                totalBytesToBeUploaded);
                                    }
                                }
                            }
                        });

                try {
                    if (VERBOSE) {
                        Log.d(TAG,
                                "starting current position: " + slice.offset + " slice: " + i
                                        + " totalLen: " + file.length() + " finished: "
                                        + slice.finishedUploading);
                    }
                    // If the pool rejects the task, the pool sizes are logged and another pass is
                    // requested, which picks the same slice and offset again.
                    putSlice.executeOnExecutor(THREAD_POOL_EXECUTOR);

                } catch (RejectedExecutionException r) {
                    Log.e(TAG, "chunk upload task rejected");
                    Log.e(TAG, "getActiveCount" + ((ThreadPoolExecutor) THREAD_POOL_EXECUTOR).getActiveCount());
                    Log.e(TAG, "getPoolSize" + ((ThreadPoolExecutor) THREAD_POOL_EXECUTOR).getPoolSize());
                    Log.e(TAG, "getMaximumPoolSize" + ((ThreadPoolExecutor) THREAD_POOL_EXECUTOR).getMaximumPoolSize());
                    gotoNextStep();
                }
                // This return ends the pass right after one chunk is started, so only one slice
                // chunk is in flight at a time.
                return;
            }

            // Reached only when every slice up to noOfSlices is finished: UploadSlices moves on to
            // WaitForButton.
            currentStep = currentStep.next();
            gotoNextStep();
        } else if (currentStep == UploadingStep.WaitForMagic && hasMagic) {
            currentStep = currentStep.next();
            gotoNextStep();
        } else if (currentStep == UploadingStep.WaitForSlices) {
            if (hasSlice) {
                currentStep = currentStep.next();
                gotoNextStep();
            }
        } else if (currentStep == UploadingStep.WaitForButton && buttonPressed) {
            currentStep = currentStep.next();
            gotoNextStep();
        } else {
            // FetchSession and DoneWasSent also land in this else and match neither check below,
            // so those steps only wait for their callbacks.
            if (currentStep == UploadingStep.UploadMagic) {
                // The magic file is required; if it is missing the upload ends with an error.
                final File file = new File(dir + File.separator + GlobalConstants.g_LANSATOR_MAGIC);
                if (file.exists()) {
                    String magicUrl = getUploadEndpoint() + "uploads/magic?access_token="
                            + AppController.getToken() + "&key=" + RestApi.keyForWeb2()
                            + "&id=" + sessionId;
                    final PutFile putMagic = new PutFile(file.toString(), magicUrl,
                            new PutFileListener() {

                                @Override
                                public void onResponse(String response) {
                                    if (VERBOSE) {
                                        Log.d(TAG, "Magic Response: " + response);
                                    }
                                }

                                @Override
                                public void finishedUploadWithResult(boolean result) {
                                    if (result) {
                                        if (VERBOSE) {
                                            Log.d(TAG, "Magic result: " + result);
                                        }
                                        // Advances only if the step is still UploadMagic, so an
                                        // Exit set by stopUpload while the request ran is kept.
                                        synchronized (UploadLansatorTask.this) {
                                            if (currentStep == UploadingStep.UploadMagic) {
                                                currentStep = currentStep.next();
                                            }
                                        }
                                        gotoNextStep();
                                    } else {
                                        if (VERBOSE) {
                                            Log.d(TAG, "Magic fail: false ");
                                        }
                                        currentStep = UploadingStep.ExitWithError;
                                    }
                                }

                                @Override
                                public void onProgress(long bytes, long total) {
                                    addUploadedBytes(bytes);

                                    if (currentStep != UploadingStep.Exit) {
                                        if (mPutLansatorListener != null) {
                                            mPutLansatorListener.onProgress(currentBytesUploaded,
                                                    totalBytesToBeUploaded);
                                        }
                                        if (mPutFileListener != null) {
                                            mPutFileListener.onProgress(currentBytesUploaded,
                                                    totalBytesToBeUploaded);
                                        }
                                    }
                                }
                            });
                    try {
                        // If the pool rejects the magic upload, the next pass retries UploadMagic
                        // without having started the tween upload.
                        putMagic.executeOnExecutor(THREAD_POOL_EXECUTOR);
                    } catch (RejectedExecutionException r) {
                        gotoNextStep();
                        return;
                    }

                    // The optional tweening data is sent in parallel with the magic file; its
                    // success changes no step and only its failure ends the upload, so the step
                    // can move on before this upload finishes.
                    final File fileDiff = new File(dir + File.separator
                            + GlobalConstants.g_TWEENING_DATA_FILE); // tweening diffs
                    if (fileDiff.exists()) {
                        String magicDifUrl = getUploadEndpoint() + "uploads/tween?access_token="
                                + AppController.getToken() + "&key=" + RestApi.keyForWeb2()
                                + "&id=" + sessionId;
                        final PutFile putDiffMagic = new PutFile(fileDiff.toString(), magicDifUrl,
                                new PutFileListener() {

                                    @Override
                                    public void onResponse(String response) {
                                        if (VERBOSE) {
                                            Log.d(TAG, "Diffmagic Response: " + " response");
                                        }
                                    }

                                    @Override
                                    public void finishedUploadWithResult(boolean result) {
                                        if (VERBOSE) {
                                            Log.d(TAG, "fileDiff result" + result);
                                        }
                                        if (!result) {
                                            synchronized (UploadLansatorTask.this) {
                                                currentStep = UploadingStep.ExitWithError;
                                            }
                                        }
                                    }

                                    @Override
                                    public void onProgress(long bytes, long total) {
                                        addUploadedBytes(bytes);

                                        if (currentStep != UploadingStep.Exit) {
                                            if (mPutLansatorListener != null) {
                                                mPutLansatorListener.onProgress(currentBytesUploaded,
                                                        totalBytesToBeUploaded);
                                            }
                                            if (mPutFileListener != null) {
                                                mPutFileListener.onProgress(currentBytesUploaded,
                                                        totalBytesToBeUploaded);
                                            }
                                        }
                                    }
                                });

                        try {
                            putDiffMagic.executeOnExecutor(THREAD_POOL_EXECUTOR);
                        } catch (RejectedExecutionException r) {
                            Log.e(TAG, "tween upload task rejected");
                        }
                    }
                } else {
                    currentStep = UploadingStep.ExitWithError;
                    return;
                }
            }
            // Setting DoneWasSent first keeps later passes from sending the done request again;
            // DoneWasSent has no branch, so the task then waits for the response to set an exit
            // step.
            if (currentStep == UploadingStep.SendDone) {
                currentStep = UploadingStep.DoneWasSent;
                String url = getUploadEndpoint() + "uploads/done?access_token="
                        + AppController.getToken() + "&debug=1&os=" + "android"
                        + "&id=" + sessionId;

                // Message uploads identify themselves to the done call with their messageUID.
                if (isMessage()) {
                    url += "&msg=" + messageUID;
                }


                String pf = "universal";
                if (!pf.isEmpty()) {
                    url += "&" + "platform" + "=" + pf;
                }

                // Posts the done request; the response chooses between ExitWithSuccess and
                // ExitWithError, and a Volley error also ends with ExitWithError.
                StringRequest loginReq = new StringRequest(Method.POST, url,
                        new Listener<String>() {

                            @Override
                            public void onResponse(String response) {
                                if (VERBOSE) {
                                    Log.d(TAG, "onresponse" + response);
                                }

                                try {
                                    JSONObject obj = new JSONObject(response);
                                    int success = 0;
                                    if (useSwEncoder) {
                                        LogUtils.sendErrorLog();
                                    }

                                    if (VERBOSE) {
                                        Log.d(TAG, "obj" + obj);
                                    }

                                    // Success requires success > 0 and an "a" value other than
                                    // "no". The slice files are then deleted, an uploaded.txt
                                    // marker is created in the gallery folder, and the "a" and "c"
                                    // values go to onLansatorIdAssigned.
                                    if ((success = obj.getInt("success")) > 0) {
                                        String lansatorId = obj.getString("a");
                                        if (!lansatorId.equals("no")) {
                                            for (int i = 0; i < noOfSlices; i++) {
                                                String slicePath = dir + File.separator
                                                        + "lansator_h264_slice" + i + ".mp4";
                                                File file = new File(slicePath);
                                                if (file.exists()) {
                                                    file.delete();
                                                }
                                            }

                                            final Me me = AppController.getMe();
                                            if (me.isProfileFetched()) {
                                                me.setSharedFyuses(me.getSharedFyuses() + 1);
                                            }

                                            File uploaded = new File(galleryDir + File.separator
                                                    + "uploaded.txt");

                                            try {
                                                // A failure to create the marker is only logged and
                                                // does not change the success result.
                                                uploaded.createNewFile();
                                            } catch (IOException e) {
                                                DLog.printErrorWithStackTrace(e);
                                            }

                                            lansatorId = obj.getString("a");
                                            String code = obj.getString("c");

                                            if (VERBOSE) {
                                                Log.d(TAG, "lansator uploaded: " + lansatorId + ":" + code);
                                            }

                                            // Set before the listener and Toast calls, so the
                                            // polling loop can end with success while they run.
                                            currentStep = UploadingStep.ExitWithSuccess;

                                            if (mPutLansatorListener != null) {
                                                mPutLansatorListener.onLansatorIdAssigned(lansatorId, code);
                                            }

                                            // The description is wrapped in double quotes for the
                                            // toast text; null or empty becomes an empty string.
                                            String descr = description == null ? ""
                                                    : (description.isEmpty() ? "" : "\""
                                                    + description + "\"");
                                            Toast toast = Toast.makeText(
                                                    AppController.getInstance()
                                                            .getApplicationContext(),
                                                    AppController.getInstance()
                                                            .getApplicationContext()
                                                            .getString(R.string.lansator_shared, descr),
                                                    Toast.LENGTH_SHORT);
                                            toast.show();

                                            CountlyEvents.registerUploadFinishedSuccessfullyAction();

                                            // The whole response object and the description build
                                            // the entry added to AppController's uploaded list.
                                            LansatorDescriptor lansatorItem = new LansatorDescriptor(obj,
                                                    description);

                                            AppController.addUploadedLansator(lansatorItem);

                                        } else {
                                            currentStep = UploadingStep.ExitWithError;
                                        }
                                    } else {
                                        currentStep = UploadingStep.ExitWithError;
                                        if (VERBOSE) {
                                            Log.e(TAG, "Failed to upload, success= " + success);
                                        }
                                    }
                                } catch (JSONException e) {
                                    DLog.printErrorWithStackTrace(e);
                                    if (VERBOSE) {
                                        Log.e(TAG, "Failed to upload, json excpetion= " + e.getMessage());
                                    }
                                    currentStep = UploadingStep.ExitWithError;
                                }
                            }
                        }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (VERBOSE) {
                            Log.e(TAG, "Failed to upload " + error.getMessage());
                        }
                        currentStep = UploadingStep.ExitWithError;
                    }
                }) {

                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("description", description);
                        params.put("privacy", settings.isPublic() ? "1" : "0");
                        String extra = AppController.getInstance()
                                .getLansatorAppVersion()
                                + "|"
                                + IOHelper.getDeviceName()
                                + "|"
                                + (IOHelper.BAD_ENCODER_FLAG ? "SW" : "HW");
                        params.put("extra", extra);
                        if (address != null) {
                            params.put("address", address);
                            params.put("lat", String.valueOf(lat));
                            params.put("lng", String.valueOf(lon));
                        } else {
                            params.put("address", "");
                        }
                        return params;
                    }
                };
                // Queued with addToRequestQueueNoRetry, whereas the session request uses
                // addToRequestQueue.
                AppController.getInstance().addToRequestQueueNoRetry(loginReq);

            }
        }
    }

    /**
     * Opens an upload session with a POST carrying description and privacy; parseSessionResponse
     * handles the reply, and a JSON or network error ends the upload with ExitWithError.
     */
    private void fetchSessionId() {
        String url = getUploadEndpoint() + "uploads/session?access_token="
                + AppController.getToken() + "&key=" + RestApi.keyForWeb2();

        if (VERBOSE) {
            Log.d(TAG, "going to fetch session ID");
        }

        JsonObjectRequest loginReq = new JsonObjectRequest(Method.POST, url, null,
                new Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            parseSessionResponse(response);
                        } catch (JSONException e) {
                            DLog.printErrorWithStackTrace(e);
                            if (VERBOSE) {
                                Log.e(TAG, "json excpetion= " + e.getMessage());
                            }
                            currentStep = UploadingStep.ExitWithError;
                        }
                    }
                }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (VERBOSE) {
                    Log.e(TAG, "error= " + error.getMessage());
                }
                currentStep = UploadingStep.ExitWithError;
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("description", description);
                params.put("privacy", settings.isPublic() ? "1" : "0");
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(loginReq);
    }

    private static String getUploadEndpoint() {
        return mEndpointForUpload;
    }

    /**
     * Synchronized because several PutFile callbacks, such as the magic and tween uploads running
     * together, can add to the counter at the same time.
     */
    private synchronized void addUploadedBytes(long bytes) {
        currentBytesUploaded += bytes;
    }

    /**
     * Only sets a flag; the pass itself runs on the doInBackground thread at its next 50 ms
     * wake-up, so callbacks never run executeStep themselves.
     */
    final void gotoNextStep() {
        executeAnotherStep = true;
    }

    /**
     * Requires success > 0: msg becomes the session id, an optional end value replaces the upload
     * endpoint, and the step moves from FetchSession to WaitForMagic.
     */
    final void parseSessionResponse(JSONObject obj) throws JSONException {
        if (obj.getInt("success") > 0) {
            sessionId = obj.getString("msg");

            if (obj.has("end")) {
                String endpoint = obj.getString("end");
                if (endpoint.regionMatches(true, 0, "https://", 0, 8)) {
                    mEndpointForUpload = endpoint; // adjusting endpoint if necessary
                }
            }
            // UPLOADS_OFF in msg means no usable session: the id is cleared and the upload ends
            // with an error.
            if (sessionId.equals("UPLOADS_OFF")) {
                sessionId = null;
                currentStep = UploadingStep.ExitWithError;
                return;
            }

            mPath = obj.has("path") ? obj.getString("path") : "";
            // Advances only from FetchSession, so a stop made meanwhile is kept.
            synchronized (this) {
                if (currentStep == UploadingStep.FetchSession) {
                    currentStep = currentStep.next();
                }
            }
            gotoNextStep();

            if (VERBOSE) {
                Log.e(TAG,
                        MessageFormat.format("got a sessionId: {0}, path: {1}", sessionId, mPath));
            }
        } else {
            currentStep = UploadingStep.ExitWithError;
            if (VERBOSE) {
                Log.e(TAG, "success not > 0, waaah");
            }
        }

    }

    /**
     * An existing entry with this index only gets its encodedFully flag updated; otherwise a new
     * entry is appended with the file's current length and path. Both paths set hasSlice, which
     * releases WaitForSlices.
     */
    public void addMissingUploadingSlice(int slice, boolean encodedFully) {
        if (uploadingSlices == null) {
            uploadingSlices = new ArrayList<UploadingSlice>();
        }
        boolean found = false;
        // Searched from the end, so with duplicate indices the most recently added entry is the
        // one updated.
        for (int i = uploadingSlices.size() - 1; i >= 0; i--) {
            UploadingSlice sl = uploadingSlices.get(i);
            if (sl.index == slice) {
                sl.encodedFully = encodedFully;
                hasSlice = true;
                found = true;

                if (VERBOSE) {
                    Log.d(TAG, "encodedFully for slice set to true: " + slice);
                }
                break;
            }
        }

        if (!found) {

            if (VERBOSE) {
                Log.d(TAG, "first time uploaded this slice, new object created: " + slice);
            }
            UploadingSlice sl = null;

            sl = new UploadingSlice(slice);
            sl.index = slice;

            hasSlice = true;
            sl.encodedFully = encodedFully;
            File file = new File(dir + File.separator + "lansator_h264_slice" + slice + ".mp4");
            // File.length returns 0 for a file that does not exist yet; executeStep rereads the
            // length before each chunk anyway.
            sl.fileLength = file.length();
            sl.filePath = file.getAbsolutePath();

            uploadingSlices.add(sl);
        }
    }

    /**
     * Appends without a duplicate check and without setting hasSlice.
     */
    public void addUploadingSlice(UploadingSlice slice) {
        if (VERBOSE) {
            Log.d(TAG, "added slices, new object created: " + slice.index);
        }
        uploadingSlices.add(slice);
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {
        // The session request is queued before the loop; FetchSession is not a waiting step, so
        // the loop just idles until the session callback advances it.
        fetchSessionId();

        while (currentStep != UploadingStep.ExitWithError
                && currentStep != UploadingStep.ExitWithSuccess && currentStep != UploadingStep.Exit) {
            try {
                Thread.sleep(50);

                // Runs a pass when one was requested or when the step waits on an outside flag,
                // which is checked on every wake-up.
                if (executeAnotherStep || isWaitingStep()) {
                    executeAnotherStep = false; // important to set this before executeStep();
                    executeStep();
                }
                
            } catch (InterruptedException e) {
                if (VERBOSE) {
                    Log.e(TAG, "Failed to pause while querying");
                }
                // An interrupted sleep stops the upload the same way stopUpload does.
                currentStep = UploadingStep.Exit;
            }
        }

        // Slice files are deleted only after a failed upload; a run stopped with Exit keeps them.
        if (currentStep == UploadingStep.ExitWithError) {
            for (int i = 0; i < noOfSlices; i++) {
                String slicePath = dir + File.separator + "lansator_h264_slice" + i + ".mp4";
                File file = new File(slicePath);
                if (file.exists()) {
                    file.delete();
                }
            }
        }

        // True only for ExitWithSuccess; Exit and ExitWithError both report false.
        return currentStep == UploadingStep.ExitWithSuccess;
    }

    public int getLansatorHash() {
        return lansatorHash;
    }

    public String getLansatorId() {
        return lansatorId;
    }

    public String getMessageUID() {
        return messageUID;
    }

    public String getOriginalThumbPath() {
        return originalThumbPath;
    }

    public UploadItemSettings getSettings() {
        return settings;
    }

    public ShareServiceItem getShareService() {
        return shareService;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    /**
     * Exit, ExitWithSuccess and cancellation count as exiting; ExitWithError does not.
     */
    public boolean isExiting() {
        return currentStep == UploadingStep.Exit || currentStep == UploadingStep.ExitWithSuccess
                || isCancelled();
    }

    public Boolean isMessage() {
        return !messageUID.isEmpty();
    }

    /**
     * These steps run executeStep on every poll without gotoNextStep, because the condition that
     * releases them is set from outside.
     */
    public boolean isWaitingStep() {
        return (currentStep == UploadingStep.WaitForMagic
                || currentStep == UploadingStep.WaitForSlices
                || currentStep == UploadingStep.WaitForButton );
    }

    @Override
    protected void onPostExecute(Boolean result) {
        AppController.removeUploadItemFromList(uploadItem);
        if (mPutFileListener != null) {
            mPutFileListener.finishedUploadWithResult(result);
        }

        if (mPutLansatorListener != null) {
            mPutLansatorListener.finishedUploadWithResult(result);
        }
        Log.d(TAG, "removeUploadItemFromList " + uploadItem);
        Log.d(TAG, "removeUploadItemFromList " + AppController.getUploadItems().size());

    }

    /**
     * Read when the done request builds its form fields, so a call made before that request is
     * sent still takes effect.
     */
    public void setAddress(String address, float lat, float lon) {
        this.address = address;
        this.lat = lat;
        this.lon = lon;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Changes which slice gets main=1 on chunks sent after the call.
     */
    public void setMainSlice(int mainSlice) {
        this.mainSlice = mainSlice;
    }

    public void setMessageUID(String uid) {
        Log.d(TAG, "setMessageUID " + uid);
        messageUID = uid;
    }

    /**
     * Bounds the slice loop in executeStep and both slice file cleanups.
     */
    public void setNumberOfSlices(int noOfSlices) {
        this.noOfSlices = noOfSlices;
    }

    public void setPutFileListener(PutFileListener putFileListener) {
        mPutFileListener = putFileListener;
    }

    public void setPutLansatorListener(PutLansatorListener putLansatorListener) {
        mPutLansatorListener = putLansatorListener;
    }

    public void setSettings(UploadItemSettings settings) {
        this.settings = settings;
    }

    public void setShareService(ShareServiceItem shareService) {
        this.shareService = shareService;
    }

    /**
     * Sets Exit under the task's lock, the same lock the magic and session callbacks take before
     * their conditional advances, so those advances cannot replace Exit; the polling loop ends at
     * its next wake-up.
     */
    public void stopUpload() {
        if (VERBOSE) {
            Log.d(TAG, "stopUpload");
        }
        synchronized (this) {
            currentStep = UploadingStep.Exit;
        }
        AppController.getInstance().removeNotification(lansatorHash);
    }

    @Override
    public String toString() {
        // Step name and byte progress, for example WaitForButton 1024/4096.
        return currentStep + " " + currentBytesUploaded + "/" + totalBytesToBeUploaded;
    }

    /**
     * The declaration order is the flow that next() follows: FetchSession, WaitForMagic,
     * UploadMagic, WaitForSlices, UploadSlices, WaitForButton, SendDone; reordering the constants
     * changes the upload sequence.
     */
    enum UploadingStep {
        FetchSession, WaitForMagic, UploadMagic, WaitForSlices, UploadSlices, WaitForButton, SendDone, DoneWasSent, ExitWithSuccess, ExitWithError, Exit;

        private static UploadingStep[] vals = UploadingStep.values();

        /**
         * Wraps around with modulo, so Exit.next() returns FetchSession; for example SendDone at
         * ordinal 6 gives ordinal 7, DoneWasSent.
         */
        public UploadingStep next() {
            return vals[(ordinal() + 1) % vals.length];
        }
    }
}
