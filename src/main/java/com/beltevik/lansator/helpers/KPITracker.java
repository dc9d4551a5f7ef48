/*
 * Turns a stream of displayed frame numbers for one lansator into a tilt count. Each call to
 * computeAndRecordTiltsForLansator queues a runnable on a single-thread executor shared by every
 * tracker, and that runnable updates the signed frame counter, direction and frame range kept in
 * the fields. When the movement reaches the target, the count rises, is stored in TiltsDB, passed
 * to the listener and reported through sendCountlyEvents. init queues a reset on the same executor
 * and waits for it, so the reset lands after frames already queued.
 */
package com.beltevik.lansator.helpers;

import com.beltevik.lansator.CountlyEvents;
import com.beltevik.lansator.DLog;
import com.beltevik.lansator.Viewer.TiltListener;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Counts back-and-forth tilts of one lansator from a stream of displayed frame numbers, stores the
 * running count in TiltsDB, notifies the listener and sends one Countly event per tilt.
 */
public class KPITracker {

    public int previousTiltFrameNumber = 0;
    /**
     * Signed sum of frame steps since the last reset: positive when frames advanced, negative when
     * they went back. For example, frames 3, 5, 4 while undecided give 2, then 1.
     */
    public int tiltFrameCounter = 0;
    public TILT_DIRECTION_TYPE tiltDirection = TILT_DIRECTION_TYPE.TILT_DIRECTION_UNDECIDED;
    public int tiltCount = 0;

    private String lansatorId = "";

    private static final float TILT_THRESHOLD_PERCENTAGE = 0.8f;
    private static final int TILT_TARGET_NUMBER_OF_FRAMES = 10;
    private TILT_TYPE tiltType = TILT_TYPE.tiltFromUnknown;

    /**
     * Lowest and highest frame seen while the direction is undecided. They matter only before the
     * first tilt after init, since within this class only init sets the direction back to
     * UNDECIDED.
     */
    int maxFrameHit = 0;
    int minFrameHit = 0;
    boolean hasMinFrameHit = false;
    boolean hasMaxFrameHit = false;

    int prevTiltFrameNumber;
    boolean hasPrevTiltFrameNumber;

    /**
     * Static, so all trackers share one worker thread: runnables from every instance run one at a
     * time in submission order and never overlap.
     */
    static ExecutorService tiltsService = Executors.newSingleThreadExecutor();
    private Runnable computeTiltsRunnable = null;

    public KPITracker(String lansatorId, TILT_TYPE tiltType) {
        this.tiltType = tiltType;
        this.lansatorId = lansatorId;
    }

    /**
     * The lansatorId parameter shadows the field and is the one stored and passed to the listener;
     * the field only feeds the log lines. The listener is called on the executor thread.
     */
    public void computeAndRecordTiltsForLansator(final String lansatorId, final int frameNumber, final int numProcessedFrames, final int numberOfLoadedFrames, final TiltListener listener) {

        computeTiltsRunnable = new Runnable() {
            @Override
            public void run() {

                // The first frame after construction or init only seeds previousTiltFrameNumber
                // below; nothing is counted for it.
                if (hasPrevTiltFrameNumber) {

                    if (tiltDirection == TILT_DIRECTION_TYPE.TILT_DIRECTION_UNDECIDED) {
                        if (!hasMaxFrameHit) {
                            maxFrameHit = frameNumber;
                            hasMaxFrameHit = true;
                        } else {
                            maxFrameHit = Math.max(maxFrameHit, frameNumber);
                        }

                        if (!hasMinFrameHit) {
                            minFrameHit = frameNumber;
                            hasMinFrameHit = true;
                        } else {
                            minFrameHit = Math.min(minFrameHit, frameNumber);
                        }
                    }

                    // While undecided, any change is added with its sign. Once decided, a step the
                    // same way as the last tilt clears the counter without adding the step, and a
                    // step the other way is added. A repeated frame changes nothing.
                    if (tiltDirection == TILT_DIRECTION_TYPE.TILT_DIRECTION_UNDECIDED && previousTiltFrameNumber != frameNumber) {
                        tiltFrameCounter += (frameNumber - previousTiltFrameNumber);
                    } else if (previousTiltFrameNumber < frameNumber) {

                        if (tiltDirection == TILT_DIRECTION_TYPE.TILT_DIRECTION_BACKWARD) { // tilted fwd again, previously backward - reset
                            tiltFrameCounter = 0;
                        } else if (tiltDirection == TILT_DIRECTION_TYPE.TILT_DIRECTION_FORWARD) {
                            tiltFrameCounter += (frameNumber - previousTiltFrameNumber);
                        }
                    } else if (previousTiltFrameNumber > frameNumber) {

                        if (tiltDirection == TILT_DIRECTION_TYPE.TILT_DIRECTION_FORWARD) { // tilted bwd again, previously forward - reset
                            tiltFrameCounter = 0;
                        } else if (tiltDirection == TILT_DIRECTION_TYPE.TILT_DIRECTION_BACKWARD) {
                            tiltFrameCounter += (frameNumber - previousTiltFrameNumber);
                        }

                    }

                    int targetFrames = TILT_TARGET_NUMBER_OF_FRAMES; // 10 frames

                    if (numProcessedFrames > 0) {
                        // Short clips lower the target. For example, 4 processed frames give
                        // ceil(3.2) = 4, while 20 give 16, which is capped at 10.
                        targetFrames = (int) Math.min(TILT_TARGET_NUMBER_OF_FRAMES, Math.ceil(numProcessedFrames * TILT_THRESHOLD_PERCENTAGE));
                    }

                    // The +1 counts frames rather than steps: moving from frame 0 to 9 leaves a
                    // counter of 9 but covers 10 frames, which meets a target of 10. While
                    // undecided, the inclusive span max-min+1 also counts, so back-and-forth
                    // movement that cancels out in the counter can still tilt.
                    boolean tilted = (((Math.abs(tiltFrameCounter) + 1) >= targetFrames)) || (tiltDirection == TILT_DIRECTION_TYPE.TILT_DIRECTION_UNDECIDED && ((maxFrameHit - minFrameHit + 1) >= targetFrames));

                    if (tilted) {

                        tiltCount++;
                        // The count is stored before the listener and event run, because
                        // sendCountlyEvents reads it back from TiltsDB for its log line.
                        TiltsDB.getInstance().set(lansatorId, tiltCount);

                        if (listener != null) {
                            listener.onTilt(lansatorId, tiltCount);
                        }

                        // The direction records the movement counted next. After frames went back,
                        // forward steps accumulate. A counter of zero, possible only through the
                        // span rule, is treated as forward movement.
                        if (tiltFrameCounter < 0) {
                            tiltDirection = TILT_DIRECTION_TYPE.TILT_DIRECTION_FORWARD;
                        } else {
                            tiltDirection = TILT_DIRECTION_TYPE.TILT_DIRECTION_BACKWARD;
                        }

                        // This runs before the counter is cleared, so the log shows the signed
                        // counter that caused the tilt.
                        sendCountlyEvents(numberOfLoadedFrames, tiltFrameCounter);

                        tiltFrameCounter = 0;
                        hasPrevTiltFrameNumber = false;

                        maxFrameHit = 0;
                        minFrameHit = 0;
                        hasMinFrameHit = false;
                        hasMaxFrameHit = false;
                    }

                    previousTiltFrameNumber = frameNumber;
                }
                // save frame number
                previousTiltFrameNumber = frameNumber;
                hasPrevTiltFrameNumber = true;
            }
        };

        // If the shared executor has been shut down, the submit is rejected, the error is logged
        // and this frame is dropped.
        try {
            tiltsService.submit(computeTiltsRunnable);
        } catch (RejectedExecutionException e) {
            DLog.printErrorWithStackTrace(e);
        }
    }

    /**
     * Resets counting state and the tilt count; lansatorId and tiltType are kept. This runs on
     * tiltsService after frames already submitted, or on the calling thread if it is shut down,
     * and returns once it has run, so a caller may set tiltCount right after.
     */
    public void init() {
        // Running the reset as a task on the same executor keeps it from landing in the middle of
        // a frame's update.
        Runnable resetRunnable = new Runnable() {
            @Override
            public void run() {
                previousTiltFrameNumber = 0;
                tiltFrameCounter = 0;
                tiltDirection = TILT_DIRECTION_TYPE.TILT_DIRECTION_UNDECIDED;
                tiltCount = 0;

                hasPrevTiltFrameNumber = false;

                maxFrameHit = 0;
                minFrameHit = 0;
                hasMinFrameHit = false;
                hasMaxFrameHit = false;
            }
        };

        try {
            tiltsService.submit(resetRunnable).get();
        } catch (RejectedExecutionException | InterruptedException | ExecutionException e) {
            resetRunnable.run();
        }
    }

    public enum TILT_DIRECTION_TYPE {
        TILT_DIRECTION_UNDECIDED, TILT_DIRECTION_FORWARD, TILT_DIRECTION_BACKWARD
    }

    public enum TILT_TYPE {
        tiltFromUnknown, tiltFromFeed, tiltFromFeedFullScreen, tiltFromLocal, tiltFromDirectMessages, tiltFromDirectMessagesFullScreen
    }


    /**
     * tiltCounter is the signed counter at the tilt. tiltFromUnknown takes the final else. Each
     * branch logs the id, the count stored in TiltsDB, the loaded frame count and the counter.
     */
    public void sendCountlyEvents(int loadedFrames, int tiltCounter) {

        if (tiltType == TILT_TYPE.tiltFromFeed) {
            CountlyEvents.registerTiltFeed();
            DLog.d("FY_TILT_FEED", lansatorId + " " + TiltsDB.getInstance().get(lansatorId) + "  " + loadedFrames + " " + tiltCounter);
        } else if (tiltType == TILT_TYPE.tiltFromFeedFullScreen) {
            CountlyEvents.registerTiltFeedFullscreen();
            DLog.d("FY_TILT_FULLSCREEN", lansatorId + " " + TiltsDB.getInstance().get(lansatorId) + "  " + loadedFrames + " " + tiltCounter);
        } else if (tiltType == TILT_TYPE.tiltFromLocal) {
            CountlyEvents.registerTiltLocalFullScreen();
            DLog.d("FY_TILT_LOCAL_FULLSCREEN", lansatorId + " " + TiltsDB.getInstance().get(lansatorId) + "  " + loadedFrames + " " + tiltCounter);
        } else if (tiltType == TILT_TYPE.tiltFromDirectMessages) {
            CountlyEvents.registerTiltDirectMessages();
            DLog.d("FY_TILT_DIRECT_MESSAGES", lansatorId + " " + TiltsDB.getInstance().get(lansatorId) + "  " + loadedFrames + " " + tiltCounter);
        } else if (tiltType == TILT_TYPE.tiltFromDirectMessagesFullScreen) {
            CountlyEvents.registerTiltDirectMessagesFullScreen();
            DLog.d("FY_TILT_DIRECT_MESSAGES_FULLSCREEN", lansatorId + " " + TiltsDB.getInstance().get(lansatorId) + "  " + loadedFrames + " " + tiltCounter);
        } else {
            CountlyEvents.registerTiltUnknown();
            DLog.d("FY_TILT_UNKNOWN", lansatorId + " " + TiltsDB.getInstance().get(lansatorId) + "  " + loadedFrames + " " + tiltCounter);
        }

    }
}
