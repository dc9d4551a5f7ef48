/*
 * Turns device sensor samples and swipe gestures into frame positions on the attached data, and
 * hands the resulting events to a background thread for dispatch. onSensorEvent and onSwipe share
 * one MotionState. Each computes a frame distance, through the MotionModel when one exists or
 * otherwise by projecting onto the adapter's tilt or swipe direction and passing it through a
 * tweener. Each then clamps and snaps the frame and asks its tweener for an event to queue.
 * MotionCompressor keeps only the newest pending event, requests a renderer frame and forwards the
 * event to motionSink. Events numbered below eventSequence are rejected by queueMotion and
 * tweenSwipe, and pausing, stopping or swapping tweeners moves that mark. attach must run before
 * input has any effect, and startCompressor must run before queued events are dispatched.
 */
package lansator.viewer.input;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.Surface;

import app.cache.RendererHolder;
import app.common.GestureDetector2;
import app.display.DisplayMapFactory;
import app.lansator.control.LansatorDisplayControl;
import app.lansator.control.MotionModel;
import app.render.policy.FrameSwipePolicy;
import app.render.policy.NoTweenSwipePolicy;
import app.render.tween.TweeningInfo;
import app.viewer.core.ui.render.support.CoroutineLauncher;
import app.telemetry.LatencyMonitor;
import app.util.AppUtils;

import com.beltevik.sdk.common.rendering.LansatorRenderer;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Input processing class meant to provide a simpler API for how input events affect the current target: a single motion event
 * to be sent off to the instance of LansatorRenderer.
 */
public class InputProcessor {

    /**
     * Holds all necessary state for computing individual input events based on translating exactly at the frame D.O.F.
     * rate 1:1 or by tweening the effect.
     */
    public static class MotionState {
        /**
         * Set by the first sensor event and cleared at the start of each swipe, so the first
         * sample after a swipe restarts velocity tracking instead of measuring across the gap.
         */
        public boolean initialized = false;
        /**
         * True from the first onSwipe call of a gesture until HAS_ENDED or reset; while it is set,
         * onSensorEvent ignores samples.
         */
        public boolean active = false;

        /* Velocity values for drag. prob unnecessary? */
        public float velocityX = 0.0f, velocityY = 0.0f;

        /**
         * lastTime is wall-clock milliseconds used by update; startTime is the sensor timestamp,
         * in nanoseconds, of the previous tilt sample.
         */
        public long lastTime = 0, startTime = 0;

        /**
         * lastFrame holds computePerspective of the newest frame; accelX and accelY are the
         * low-passed tilt terms, kept between samples and zeroed when a sensor session starts.
         */
        public float lastFrame = -1, accelX = 0.0f, accelY = 0.0f;

        // Current state
        public float frame = -1.0f;
        /**
         * Snapped frame from snapFrame; -1 means none yet, which makes snapFrame fall back to a
         * plain floor.
         */
        public int frameInt = -1;

        // Previous state for proper direction if tweening
        public float prevFrame = -1.0f;
        /**
         * Copies of frame and frameInt from before the latest update, so a tweener can tell the
         * direction of travel.
         */
        public int prevFrameInt = -1;

        /**
         * Updates the velocities of this motion state with a computed frame delta.
         * @param frameDelta A fractional difference in frames
         * @param timestamp The current time stamp in milliseconds
         */
        public void update(float frameDelta, long timestamp) {
            // An equal or older timestamp leaves the velocities alone but still moves lastTime, so
            // the next call measures from this timestamp.
            if ( lastTime < timestamp ) {
                // Milliseconds to seconds, so velo is in frames per second: 2 frames over 50 ms
                // gives 40.
                float timeStep = 0.001f * ( timestamp - lastTime );
                float velo = frameDelta / timeStep;
                // A filter of 0.15 keeps 15% of the old velocity: old 20 and new 40 give 37.
                float filtered = lowPass(velo, velocityX, 0.15f);
                // Do not keep moving against a change of direction
                if ( velo * velocityX < 0.0f ) {
                    if (velocityX > 0) {
                        filtered = Math.min(0.0f, filtered);
                    }
                    else {
                        filtered = Math.max(0.0f, filtered);
                    }
                }
                velocityX = filtered;
                // Filtered from the same frame velocity, but without the direction clamp.
                velocityY = lowPass(velo, velocityY, 0.15f);
            }
            lastTime = timestamp;
        }

        /**
         * Clears gesture, velocity and tilt state but keeps frame, frameInt, initialized and
         * lastTime, so the position survives and snapFrame still has a reference.
         */
        public void reset() {
            active = false;
            velocityX = velocityY = accelX = accelY = 0.0f;
            startTime = 0;
            lastFrame = prevFrame = -1.0f;
            prevFrameInt = -1;
        }
    }

    /**
     * Class wrapping a tweened motion event produced by this instance.
     * @param <TweeningInfoType>
     */
    public static class MotionEvent2<TweeningInfoType> {
        public TweeningInfoType tweeningInfo;
        /**
         * Stamped by MotionCompressor.queueMotionEvent and compared against eventSequence before
         * tweening.
         */
        public long sequence;
        public float value;

        public MotionEvent2(TweeningInfoType info, float amount) {
            tweeningInfo = info;
            value = amount;
        }
    }

    /**
     * Dispatches queued motion and swipe events, dropping all but the latest one.
     */
    public class MotionCompressor extends Thread {
        /**
         * Last issued sequence number; nextSequence increments it, and pauseCompression reports
         * it.
         */
        public final AtomicLong sequence;
        /**
         * Capacity two; the queue methods replace any pending entry, so the consumer normally sees
         * only the newest event.
         */
        public BlockingQueue<Object> queue = new ArrayBlockingQueue<>(2);
        public boolean paused = false;
        public MotionListener listener;

        public MotionCompressor(MotionListener motionListener, long initialSeq) {
            super();
            listener = motionListener;
            sequence = new AtomicLong(initialSeq);
        }

        @Override
        public void run() {
            setName("MotionCompressor");

            // Main thread body
            try {
                while ( !isInterrupted()) {
                    // Blocks until an event arrives; interrupting the thread during this wait ends
                    // the loop through the catch below.
                    Object low = queue.take();
                    if ( low != null ) {
                        // A frame is requested on each wake-up, even when dispatch is paused or no
                        // sink is set.
                        renderer.requestFrame();
                        // Drop all in the queue atm
                        while ( !queue.isEmpty() ) {
                            low = queue.take();
                        }
                        // motionSink must be a LansatorDisplayControl. Anything that is not a
                        // MotionEvent2 is cast to SwipeEvent.
                        if ( !paused && motionSink != null) {
                            // Dispatch runs on this thread, so the sink's onMotion and onSwipe are
                            // called off the input caller's thread; an event taken while paused is
                            // dropped.
                            if ( low instanceof MotionEvent2 ) {
                                ((LansatorDisplayControl) motionSink).onMotion((MotionEvent2) low);
                            }
                            else {
                                ((LansatorDisplayControl) motionSink).onSwipe((SwipeEvent) low);
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                AppUtils.logWarning("InputProcessor", "Motion compressor interrupted, exiting and cleaning queue");
            }
            // Reached after interruption; any events still pending are discarded.
            queue.clear();
        }

        /**
         * Pauses this compressor and clears the current events to be processed.
         */
        public synchronized long pauseCompression() {
            // Callers store this number, or this number plus one, in eventSequence so that events
            // already stamped can be rejected.
            long seq = sequence.get();
            paused = true;
            queue.clear();
            return seq;
        }

        /**
         * Resumes this compressor/dispatcher after the event queue was flushed out. Can be called after pauseCompression.
         */
        public synchronized void resumeCompression() {
            paused = false;
        }

        public synchronized void queueMotionEvent(MotionEvent2 event) {
            try {
                // Overwrite the old entry
                if ( !paused ) {
                    // A number is taken only for accepted events; while paused, the event is
                    // dropped unstamped.
                    event.sequence = nextSequence();
                    if ( queue.isEmpty() ) {
                        queue.put(event);
                    }
                    else {
                        // Removes the pending entry so the new one takes its place; the replaced
                        // event's number stays used up.
                        queue.poll(100, TimeUnit.MICROSECONDS);
                        if ( !queue.offer(event, 100, TimeUnit.MICROSECONDS) ) {
                            AppUtils.logWarning("InputProcessor", "Motion queue in illegal state");
                        }
                    }
                }
            } catch (InterruptedException e) {
                AppUtils.logException("InputProcessor", "Interrupted!", e);
            }
        }

        public synchronized void queueSwipeEvent(SwipeEvent event) {
            try {
                // Overwrite the old entry
                if ( !paused ) {
                    event.sequence = nextSequence();
                    if ( queue.isEmpty() ) {
                        queue.put(event);
                    }
                    else {
                        // Same replacement as queueMotionEvent; motion and swipe events share one
                        // queue, so a swipe can displace a pending motion event and the reverse.
                        queue.poll(100, TimeUnit.MICROSECONDS);
                        if ( !queue.offer(event, 100, TimeUnit.MICROSECONDS) ) {
                            AppUtils.logWarning("InputProcessor", "Motion queue in illegal state");
                        }
                    }
                }
            } catch (InterruptedException e) {
                AppUtils.logException("InputProcessor", "Interrupted!", e);
            }
        }

        /**
         * Not synchronized; the AtomicLong keeps numbers unique when startTween calls this outside
         * the compressor's monitor.
         */
        public long nextSequence() {
            return sequence.incrementAndGet();
        }
    }

    /**
     * Builds the compressor but does not start it; its numbering begins at eventSequence, which
     * the field initializer has already set to 0. Null tweeners fall back to NoTweenSwipePolicy
     * and FrameSwipePolicy.
     */
    public InputProcessor(LansatorRenderer renderer, SwipeTweener swipeTweener, MotionTweener motionTweener) {
        super();

        // An empty MotionListener, kept in listenerRef so that startCompressor can hand the same
        // listener to a replacement compressor.
        compressorListener = new MotionListener() {
        };

        this.renderer = renderer;

        this.listenerRef = compressorListener;
        this.compressor = new MotionCompressor(compressorListener, eventSequence);

        if ( swipeTweener == null ) {
            this.swipeTweener = new NoTweenSwipePolicy();
        } else {
            this.swipeTweener = swipeTweener;
        }
        if ( motionTweener == null ) {
            this.motionTweener = new FrameSwipePolicy();
        } else {
            this.motionTweener = motionTweener;
        }
    }

    /**
     * Returns filter*output + (1-filter)*input, so filter is the share of the previous value kept:
     * input 10, output 0 and filter 0.15 give 8.5.
     */
    public static float lowPass(float input, float output, float filter) {
        return (output - input) * filter + input;
    }

    public interface MotionListener {};
    public interface MotionSink {
        void onMotion(MotionEvent2 event);
    }

    /**
     * Null until attach and after detach; it is written under lock, and every input path returns
     * early without it.
     */
    public LansatorDataAdapter adapter;
    public MotionListener listenerRef;
    public MotionState motionState = new MotionState();
    /**
     * View width and height in pixels; only viewSize[0] is read, by getDampingFactor.
     */
    public int[] viewSize = new int[] {
            0, 0
    };
    public LansatorRenderer renderer;
    /**
     * True between startCompressor and stopCompressor.
     */
    public boolean compressing = false;
    /**
     * The compressor casts this to LansatorDisplayControl before dispatching, so any sink set here
     * must be one.
     */
    public MotionSink motionSink = null;
    public MotionCompressor compressor;
    public MotionListener compressorListener;
    /**
     * When present, swipes and mode 2 and 3 sensor samples are mapped through it instead of
     * through the tweeners' offset math.
     */
    public MotionModel lansatorModel = null;
    public SwipeTweener swipeTweener;
    public MotionTweener motionTweener;
    /**
     * Last loop-closed state pushed to lansatorModel; clampLoop compares against it so that
     * setLoopClosed runs only on a change.
     */
    public boolean loopClosed = false;
    /**
     * Multiplier on raw swipe distances in onSwipe; the swipeScale arguments of attach and
     * resetLansatorModel go to the model only and leave this field unchanged.
     */
    public float swipeScale = 1.0f;
    /**
     * Tilt components whose magnitude is at or below this value are treated as zero.
     */
    public float tiltThreshold = 0.035f;
    /**
     * Events with a lower sequence are rejected by queueMotion and tweenSwipe; stopCompressor and
     * setTweeners move this mark, and a new compressor numbers from it.
     */
    public long eventSequence = 0;
    /**
     * Guards adapter, lansatorModel and the tweeners during tweener calls; it is separate from
     * this instance's monitor, which serializes the input handlers.
     */
    public final Object lock = new Object();
    /**
     * Milliseconds that must pass after the last queued input before isReady accepts more input; 0
     * disables the wait.
     */
    public float resetDelay = 0;
    public long lastInputTime = 0;
    public boolean mirrored = false;
    public boolean autoOrientation = true;
    /**
     * A Surface.ROTATION_ value; 90 and 270 swap the tilt axes, and every value feeds
     * computeRotationMode.
     */
    public int rotation = 0;
    /**
     * Rotates input vectors into the display's up orientation; it is the identity until replaced.
     */
    public Matrix gravityMatrix = new Matrix();

    /**
     * Translates a sensor sample into a frame change and queues the resulting motion event.
     *
     * @param sensorState
     */
    public synchronized void onSensorEvent(app.render.motion.MotionState sensorState) {
        // Skip when an external gesture transaction is tweening
        if (isReady() && !motionState.active) {
            if (sensorState.isActive) {
                // A new sensor session consumes the flag and restarts tilt integration, so the
                // first sample has zero elapsed time.
                sensorState.isActive = false;

                long timestamp = sensorState.timestampNanos;
                motionState.accelX = 0;
                motionState.accelY = 0;
                motionState.startTime = timestamp;
            }

            if (adapter != null) {
                float frameDistance = 0.0f;
                // Mode 2 carries acceleration values, mode 3 rotation values
                if (lansatorModel != null && sensorState.mode == 2) {
                    clampLoop();
                    int modelRotationMode = CoroutineLauncher.computeRotationMode(rotation, adapter.magic != null ? adapter.magic.getRotationMode() : 2, mirrored);
                    // The model gives an absolute frame for the sample, so the distance is that
                    // frame minus the current one.
                    frameDistance = (float) lansatorModel.getLocationFromAcceleration(sensorState.position[0], sensorState.position[1], sensorState.position[2], modelRotationMode) - motionState.frame;
                } else if (lansatorModel != null && sensorState.mode == 3) {
                    clampLoop();
                    int modelRotationMode = CoroutineLauncher.computeRotationMode(rotation, adapter.magic != null ? adapter.magic.getRotationMode() : 2, mirrored);
                    frameDistance = (float) lansatorModel.getLocationFromRotation(sensorState.position[0], sensorState.position[1], sensorState.position[2], sensorState.position[3], modelRotationMode) - motionState.frame;
                } else {
                    // Elapsed time in seconds
                    long timestamp = sensorState.timestampNanos;
                    // Nanoseconds to seconds since the previous tilt sample.
                    float timeThing = (float) ((timestamp - motionState.startTime) * 1.0e-9);

                    // Update
                    motionState.startTime = timestamp;

                    // Caps the step at five sample durations, with durations under 0.01 s counted
                    // as 0.01: a duration of 0.02 s caps a 0.3 s gap at 0.1 s.
                    timeThing = Math.min(timeThing, Math.max(0.01f, (float) sensorState.duration) * 5.0f);

                    // Now do math
                    float accelX = Math.abs(sensorState.position[0]) > tiltThreshold ? sensorState.position[0] * timeThing : 0.0f;
                    // When both axes fall below the threshold, the else branch below returns
                    // without moving the frame, updating velocity or queuing an event.
                    float accelY = Math.abs(sensorState.position[1]) > tiltThreshold ? sensorState.position[1] * timeThing : 0.0f;

                    if ( accelX != 0.0f || accelY != 0.0f ) {
                        // A filter of 0.75 keeps three quarters of the previous term: previous 0
                        // and new 0.04 give 0.01.
                        motionState.accelX = lowPass(accelX, motionState.accelX, 0.75f);
                        motionState.accelY = lowPass(accelY, motionState.accelY, 0.75f);

                        accelX = motionState.accelX;
                        accelY = motionState.accelY;

                        if (gravityMatrix != null) {
                            // Rotate accordingly to compensate for up orientation in absolute space
                            float[] pres = new float[] { accelY, accelX };
                            // The pair is packed y first, and the results are unpacked in the same
                            // order.
                            gravityMatrix.mapVectors(pres);
                            accelY = pres[0];
                            accelX = pres[1];
                        }
                        else {
                            AppUtils.log("InputProcessor", "No gravity orientation matrix set");
                        }

                        // Adapt for landscape as well
                        if ( rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270 ) {
                            // Quarter-turn rotations map (x, y) to (-y, x).
                            float save = accelX;
                            accelX = -accelY;
                            accelY = save;
                        }

                        float[] tiltMatrix = new float[]{
                                0.0f, 0.0f
                        };
                        // Comes from the data's IMU direction, or is zero without Magic, which
                        // makes the offset 0.
                        adapter.getTiltDirection(tiltMatrix);

                        // Projects the tilt onto that direction: output[0] weighs the y term and
                        // output[1] the x term.
                        float offset = accelY * tiltMatrix[0] + accelX * tiltMatrix[1];
                        synchronized (lock) {
                            float offsetInFrames = motionTweener.computeOffset(offset,
                                    motionState, adapter);
                            // Scale to frames, visible frame range per 60 degrees
                            float scale;
                            if (adapter == null) {
                                scale = 1.0f;
                            }
                            else {
                                // Visible frames per sixty degrees in radians, clamped to
                                // 57.295776 through 171.88733: 21 visible frames give about 20.05
                                // and are raised to 57.295776, while 121 give about 115.5 and
                                // stay.
                                scale = ((float) (adapter.getMaxVisibleFrame() - adapter.getMinVisibleFrame() + 1)) / 1.0471976f;
                                if (scale < 57.295776f) {
                                    scale = 57.295776f;
                                }
                                else if (scale > 171.88733f) {
                                    scale = 171.88733f;
                                }
                            }
                            frameDistance = offsetInFrames * scale;
                        }
                    } else {
                        return;
                    }
                }
                long updateTime = System.currentTimeMillis();
                // The first sample only starts the clock; later samples feed update with
                // wall-clock time, not the sensor timestamp.
                if ( !motionState.initialized ) {
                    motionState.lastTime = updateTime;
                    motionState.initialized = true;
                    motionState.velocityX = 0.0f;
                    motionState.velocityY = 0.0f;
                }
                else {
                    motionState.update(frameDistance, updateTime);
                }
                // snapFrame reads the old frameInt, so it must run before frameInt is replaced
                // below.
                float clamp = adapter.clampFrame(motionState.frame + frameDistance);
                int snapped = snapFrame(clamp);

                // Set prev sliding window one off
                motionState.prevFrame = motionState.frame;
                motionState.prevFrameInt = motionState.frameInt;

                // Set new state
                motionState.frame = clamp;
                motionState.frameInt = snapped;

                // Output position of animation
                motionState.lastFrame = computePerspective(clamp);

                // Message post dispatch to renderer
                MotionEvent2 out;
                synchronized (lock) {
                    // The tweener reads the updated motionState; a null result queues nothing and
                    // leaves lastInputTime as it was.
                    out = motionTweener.startMotion(motionState, adapter);
                }
                if ( out != null) {
                    compressor.queueMotionEvent(out);
                    // Restarts the resetDelay window checked by isReady.
                    lastInputTime = System.currentTimeMillis();
                    LatencyMonitor.recordSample();
                }
            }
        }
    }

    /**
     * Position of the frame within the span from start bound to end frame: start 10, end 50 and
     * frame 30 give 0.5. Returns 0 without data or Magic.
     */
    public float normalizeFrame(float frame) {
        synchronized (lock) {
            if ( adapter == null || adapter.magic == null ) {
                return 0;
            }
            else {
                int start = adapter.getStartBound();
                float range = adapter.getEndFrame() - start;
                return (frame - start ) * 1.0f / range;
            }
        }
    }

    /**
     * Divides the absolute frame by the span without subtracting the start, unlike normalizeFrame:
     * start 10, end 50 and frame 30 give 0.75.
     */
    public float computePerspective(float frame) {
        if ( adapter == null ) {
            AppUtils.log("InputProcessor", "Cannot compute perspective without lansator data present");
            return 0.0f;
        }
        int start = adapter.getStartBound();
        float range = adapter.getEndFrame() - start;
        return frame / (float) range;
    }

    /**
     * With 100 visible frames, a 1000 px view gives about 0.152, and a 200 px view gives about
     * 0.758, which is limited to 0.25. A zero width divides to infinity and, when not mirrored,
     * also ends at 0.25.
     */
    public float getDampingFactor() {
        return adapter == null
                ? 1.0f
                // Visible frame range per 66% of the view width, limited to 0.1 to 0.25 unless mirrored
                : adapter.lansator.mirrored
                    ? ((float) (adapter.getMaxVisibleFrame() - adapter.getMinVisibleFrame() + 1)) / (float) (viewSize[0] * 0.66)
                    : Math.min(0.25f, Math.max(0.1f, ((float)(adapter.getMaxVisibleFrame() - adapter.getMinVisibleFrame() + 1)) / (float) (viewSize[0] * 0.66)));
    }

    /**
     * Recreates the motion model of the attached lansator.
     * @param swipeScale
     */
    public void resetLansatorModel(float swipeScale) {
        synchronized (lock) {
            // Rebuilds only when Magic is present; otherwise the current model, which may be null,
            // is kept.
            if (adapter != null && adapter.magic != null) {
                lansatorModel = DisplayMapFactory.createDisplayMap(adapter.lansator, swipeScale);
            }
        }
    }

    public final boolean isReady() {
        // With resetDelay 100 and the last input at 1000 ms, input is accepted again from 1100 ms.
        return adapter != null && compressor != null && ( resetDelay == 0 || lastInputTime == 0 || System.currentTimeMillis() - lastInputTime >= resetDelay );
    }

    /**
     * Translates a swipe into a frame change and queues the resulting swipe event.
     */
    public synchronized void onSwipe(float distanceX, float distanceY, GestureDetector2.GestureState state) {
        // An ending gesture bypasses the resetDelay wait so the gesture can be closed out.
        if ( isReady() || state == GestureDetector2.GestureState.HAS_ENDED ) {
            // Check magnitude
            final float limit = 250.0f;
            // A jump over 250 on either axis zeroes both, so the call still updates state but with
            // no movement.
            if ( Math.abs(distanceX) > limit || Math.abs(distanceY) > limit ) {
                distanceX = distanceY = 0.0f;
            }

            if ( adapter == null ) {
                return;
            }

            // Apply inverted and scaled swipe coords for distance calculations
            float[] pres = new float[] { -distanceX * swipeScale, -distanceY * swipeScale };
            // Distances are negated and scaled by swipeScale before the gravity matrix rotates
            // them into display orientation.
            gravityMatrix.mapVectors(pres);

            float frameDistance = 0.0f;
            if (lansatorModel != null) {
                clampLoop();
                // Here the damping factor is applied inside the model, while the fallback path
                // multiplies it in afterwards.
                lansatorModel.setSwipeMultiplier(getDampingFactor());
                frameDistance = (float) lansatorModel.getLocationFromSwipe(pres[0], pres[1]) - motionState.frame;
            } else {
                float[] swipeMatrix = new float[]{
                        0.0f, 0.0f
                };
                adapter.getSwipeDirection(swipeMatrix);

                PointF p = new PointF(pres[0], pres[1]);

                // Projects the swipe onto the data's swipe direction before the tweener converts
                // it to frames.
                float offset = p.x * swipeMatrix[0] + p.y * swipeMatrix[1];
                frameDistance = swipeTweener.computeDelta(offset,
                        motionState, adapter);

                frameDistance *= getDampingFactor();
            }

            long updateTime = System.currentTimeMillis();
            // The first call of a gesture only marks it active and restarts timing; clearing
            // initialized makes the next sensor sample restart its own velocity tracking too.
            if (!motionState.active) {
                motionState.initialized = false;
                motionState.lastTime = updateTime;
                motionState.active = true;
                motionState.velocityX = 0.0f;
                motionState.velocityY = 0.0f;
            } else {
                motionState.update(frameDistance, updateTime);
            }

            float clamp = adapter.clampFrame(motionState.frame + frameDistance);
            int snapped = snapFrame(clamp);

            // Set prev sliding window one off
            motionState.prevFrame = motionState.frame;
            motionState.prevFrameInt = motionState.frameInt;

            // Set new state
            motionState.frame = clamp;
            motionState.frameInt = snapped;

            // Output position of animation
            motionState.lastFrame = computePerspective(clamp);

            SwipeEvent customEvent;
            synchronized (lock) {
                //noinspection unchecked
                customEvent = swipeTweener.buildSwipeEvent(motionState, adapter, state);
            }
            if ( customEvent != null ) {
                compressor.queueSwipeEvent(customEvent);
            }

            // Ending the gesture re-enables sensor input and zeroes velocity; frame and frameInt
            // keep the final position.
            if ( state == GestureDetector2.GestureState.HAS_ENDED ) {
                motionState.active = false;
                // Release motion state
                motionState.velocityX = 0.0f;
                motionState.velocityY = 0.0f;
            }
            // Set even when no event was queued, so every swipe call restarts the resetDelay
            // window.
            lastInputTime = System.currentTimeMillis();
        }
    }

    /**
     * Hysteresis around the current snapped frame: with frameInt 5, frame 4.6 stays 5 although its
     * floor is 4, while 4.4 gives 4. With frameInt -1 the frame is simply floored.
     */
    public int snapFrame(float frame) {
        // Keep the current frame while within half a frame of it
        return motionState.frameInt < 0
                ? (int) Math.floor(frame)
                : Math.abs(frame - motionState.frameInt) < 0.5
                ? motionState.frameInt
                : (int) Math.floor(frame);
    }

    public synchronized void resetState() {
        motionState.reset();
    }

    /**
     * Attach this motion proxy to a Lansator's data to help with view coords translation
     *
     * @param lansator
     * @param swipeScale A factor for scaling down the default distance to compute the motion parameters
     */
    public synchronized InputProcessor attach(LansatorDataAdapter lansator, float swipeScale) {
        // Resets motion before the swap; the model is built only when Magic exists, and loopClosed
        // is seeded from Magic so clampLoop pushes only later changes. Returns this for chaining.
        motionState.reset();
        synchronized (lock) {
            adapter = lansator;
            if (adapter == null || adapter.magic == null) {
                lansatorModel = null;
            } else {
                lansatorModel = DisplayMapFactory.createDisplayMap(adapter.lansator, swipeScale);
                loopClosed = adapter.magic.isLoopClosed();
            }

            return this;
        }
    }

    /**
     * Removes the attached lansator data and flushes pending events.
     */
    public synchronized void detach() {
        // Clearing under lock makes a tween already running under the same lock finish before the
        // data goes away.
        synchronized (lock) {
            adapter = null;
        }
        resetState();

        // Terminate any internal state in middle of processing
        if (compressor != null) {
            synchronized (compressor) {
                // Pausing empties the queue, and resuming right away lets later events through
                // with the sequence counter unchanged.
                compressor.pauseCompression();
                compressor.resumeCompression();
            }
        }
    }

    /**
     * Starts the compressor queue for filtering multiple incoming
     * call per tick internally.
     */
    public synchronized void startCompressor() {
        if (!compressing) {
            if (compressor != null && compressor.isAlive()) {
                AppUtils.logWarning("InputProcessor", "Motion compressor was still alive, though it should have been taken down.");
            }


            // The first start reuses the compressor built in the constructor; after stopCompressor
            // nulls it, a new one numbers from the saved eventSequence.
            MotionCompressor start = compressor != null ? compressor : new MotionCompressor(listenerRef, eventSequence);
            compressor = start;
            compressor.start();
            compressing = true;
        }
    }

    public synchronized void stopCompressor() {
        // Send stop request
        if ( compressor != null && compressing ) {
            // The first pause blocks new events and empties the queue; the second pause reads the
            // last issued number into eventSequence.
            compressor.pauseCompression();
            if ( !compressor.isInterrupted() ) {
                // Tells us that the event queue could be flushed out at this point
                eventSequence = compressor.pauseCompression();
                // Interrupting wakes the thread from take, which ends run.
                compressor.interrupt();

                // Reset after sending interrupt event
                compressor.resumeCompression();
            }
            compressing = false;
            // Dropping the reference makes the next startCompressor build a fresh thread.
            compressor = null;
        }
    }

    public void setTweeners(SwipeTweener swipeTweener, MotionTweener motionTweener) {
        if ( compressor == null ) {
            synchronized (lock) {
                this.motionTweener = motionTweener;
                this.swipeTweener = swipeTweener;
            }
        }
        else {
            // Holding this instance's monitor keeps the input handlers from queuing while the
            // tweeners are swapped.
            synchronized (this) {
                synchronized (compressor) {
                    // Clear out pending events and set sequence nr
                    synchronized (lock) {
                        // If 41 was the last number issued, eventSequence becomes 42, so events
                        // stamped 41 or earlier are rejected by queueMotion and tweenSwipe while
                        // the next event, 42, passes.
                        eventSequence = compressor.pauseCompression() + 1;
                        this.motionTweener = motionTweener;
                        this.swipeTweener = swipeTweener;
                    }
                    compressor.resumeCompression();
                }
            }
        }
    }

    public synchronized void queueSwipe(SwipeEvent<? extends TweeningInfo> event) {
        if ( compressor != null ) {
            // The compressor restamps the event with a new number, and drops it while paused.
            compressor.queueSwipeEvent(event);
        }
    }

    public synchronized SwipeEvent<? extends TweeningInfo> startTween(float incentive) {
        // Set progress and stuff
        if ( adapter != null && compressor != null ) {
            SwipeEvent swipey;
            synchronized (lock) {
                swipey = swipeTweener.startSwipe(incentive, adapter);
            }
            // Numbered directly rather than queued; the returned event goes back to the caller.
            swipey.sequence = compressor.nextSequence();

            // Query actual progress
            ((TweeningInfo) swipey.tweeningInfo).getProgress();

            // Reset motion state
            motionState.reset();
            // Motion restarts at the tween's progress, so later swipes and samples continue from
            // where the tween begins; frameInt is that progress truncated.
            motionState.frame = ((TweeningInfo) swipey.tweeningInfo).getProgress();
            motionState.frameInt = (int) motionState.frame;

            return swipey;
        }
        return null;
    }

    public static class SwipeEvent<TweeningInfoType> {
        public TweeningInfoType tweeningInfo;
        /**
         * Set by the compressor or by startTween, and checked against eventSequence in tweenSwipe.
         */
        public long sequence;
        public float value;

        public SwipeEvent(TweeningInfoType info, float amount) {
            tweeningInfo = info;
            value = amount;
        }
    }

    /**
     * Converges the model's current progress towards a lansator frame.
     * @param motionEvent
     */
    public RendererHolder queueMotion(MotionEvent2 motionEvent) {
        synchronized (lock) {
            // Returns null when detached or when the event predates eventSequence, otherwise the
            // tweener's renderer state; holding lock keeps the tweener from being swapped
            // mid-call.
            if ( adapter != null && motionEvent.sequence >= eventSequence ) {
                return motionTweener.tweenMotion(motionEvent, adapter);
            }
            else {
                return null;
            }
        }
    }

    public RendererHolder tweenSwipe(SwipeEvent swipey) {
        synchronized (lock) {
            // Same filter as queueMotion, applied to swipe events.
            if ( adapter != null && swipey.sequence >= eventSequence ) {
                return swipeTweener.tweenSwipeEvent(swipey, adapter);
            }
        }
        return null;
    }

    public final void clampLoop() {
        if ( adapter != null ) {
            // Called before each model query so the model's loop flag follows whether the visible
            // range currently reaches the loop end.
            boolean closed = adapter.isAtLoopEnd();
            if ( lansatorModel != null && closed != loopClosed ) {
                lansatorModel.setLoopClosed(closed);
                loopClosed = closed;
            }
        }
    }
}
