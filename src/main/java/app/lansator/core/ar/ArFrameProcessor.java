/*
 * Runs AR camera frames through a pipeline on two GL command threads. The process queue shares the
 * EGL context of the thread that calls startProcessing, and the input queue shares the process
 * queue's context. Once the process queue runs its init task, the input queue, the GL helper and,
 * if one is set, the pipeline are initialized. Until the engine is ready, handleFrame passes
 * frames straight to releaseFrame. After that it queues at most one frame at a time for the native
 * engine. shutdown clears the listeners, releases the pipeline on the process queue, stops both
 * threads and deletes the engine.
 */
package app.lansator.core.ar;

import android.opengl.EGL14;
import android.opengl.EGLContext;

import app.lansator.core.FrameData;
import app.lansator.core.LansatorFramePool;
import app.gl.GlCommandThread;
import app.lansator.core.listener.Marker;

import com.beltevik.sdk.ar.impl.ARAndroidEngine;
import com.beltevik.sdk.ar.impl.ARAndroidFrameModel;
import com.beltevik.sdk.ar.impl.AREngineGLHelper;
import com.beltevik.sdk.common.ext.LansatorCameraFrame;
import com.beltevik.sdk.common.ext.compute.pipeline.ARPipelineInterface;

import app.util.AppUtils;

import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings({"FieldMayBeFinal", "ControlFlowStatementWithoutBraces", "FieldCanBeLocal"})
public class ArFrameProcessor implements Marker, FrameHandler {
    // Both threads start here; the EGL contexts they share are assigned in startProcessing before
    // each is initialized.
    public ArFrameProcessor() {
        inputQueue.start();
        processQueue.start();
        glHelper = new AREngineGLHelper();
    }

    static {
        System.loadLibrary("vislib_jni");
    }

    public ARAndroidEngine engine;
    public AREngineGLHelper glHelper;
    public GlCommandThread inputQueue = new GlCommandThread("GLCQueue - ", 2);
    public GlCommandThread processQueue = new GlCommandThread("GLCQuProc - ", 2);
    public FrameListener listener;
    public FrameListener outputListener;
    public boolean initialized = false;
    // Raised in handleFrame's bypass path and in each queued process task, and lowered in
    // releaseFrame.
    public AtomicInteger pendingFrames = new AtomicInteger(0);
    public ARPipelineInterface pipeline;
    // Caps queued process tasks at one: raised before enqueue, lowered when the enqueue fails or
    // when releaseFrame runs without force.
    public AtomicInteger inFlightProcs = new AtomicInteger(0);

    // force is true on handleFrame's bypass path, where no in-flight slot was taken, so nothing is
    // given back. The listener is read into a local so a concurrent shutdown that nulls it cannot
    // slip between the check and the call.
    public synchronized void releaseFrame(final FrameData frameData, final long ts, boolean force) {
        if (!force) {
            inFlightProcs.decrementAndGet();
        }
        FrameListener localOutputListener = this.outputListener;
        if (localOutputListener != null) {
            localOutputListener.onFrameAvailable(inputQueue, frameData, ts);
        }

        frameData.cameraFrame.release();
        pendingFrames.decrementAndGet();
    }

    public void startProcessing() {
        // Must run on a thread with a current EGL context. The context is assigned only to a queue
        // that is neither ready nor released, so a repeat call keeps the existing context.
        EGLContext context = EGL14.eglGetCurrentContext();
        if (!processQueue.released && !processQueue.ready) {
            processQueue.eglHelper.sharedContext = context;
        }
        processQueue.initialize(new GlCommandThread.GlCommandTask() {
            @Override
            public void execute() {
                // the input queue shares the EGL context of the process queue
                EGLContext processContext = processQueue.eglHelper.eglContext;
                if (!inputQueue.released && !inputQueue.ready) {
                    inputQueue.eglHelper.sharedContext = processContext;
                }
                inputQueue.initialize(null);
                AppUtils.log("ARProcBase", "INIT_EGL_CONTEXT");
                //make sure the glHelper is initialized
                AREngineGLHelper localGlHelper = glHelper;
                if (localGlHelper != null) {
                    localGlHelper.initialize();
                }
                //and now that the initialized call returned, the pipeline can be initialized
                if (pipeline != null) {
                    // If no pipeline is set yet, initialized stays false and handleFrame keeps
                    // bypassing the engine.
                    initPipeline();
                }
            }
        });
    }

    public boolean isReady() {
        return inputQueue.ready && processQueue.ready;
    }

    public void shutdown() {
        outputListener = null;
        listener = null;

        // If this throws, the listeners are already cleared but the pipeline and queues are not
        // released.
        if (inputQueue.isInterrupted() || processQueue.isInterrupted()) {
            throw new IllegalStateException("Thread was interrupted before pipeline was released");
        }

        ARPipelineInterface localPipeline = this.pipeline;
        // When a pipeline exists and is initialized, its release is handed to the process queue as a
        // ReleaseTask.
        if (localPipeline != null && !localPipeline.isUninitialized()) {
            processQueue.releaseWithCallback(new ReleaseTask(this));
        }
        else {
            processQueue.release();
        }

        inputQueue.release();

        if (!processQueue.isInterrupted()) {
            processQueue.interrupt();
        }

        if (!inputQueue.isInterrupted()) {
            inputQueue.interrupt();
        }

        // This holds the same lock as releaseFrame, so deleting the engine and draining the pool
        // cannot interleave with a frame release.
        synchronized (this) {
            if (engine != null) {
                engine.delete();
                engine = null;
            }
            LansatorFramePool.getInstance().drainPool();
        }
    }

    @Override
    public void onFrameDropped(long timestamp) {

    }

    @Override
    public boolean handleFrame(final ARAndroidFrameModel model, final long ts) {
        // Returning true means the frame was skipped or released here. Returning false means
        // releaseFrame or a queued task took it.
        if (!processQueue.ready || !inputQueue.ready)
            return true; //skip

        if (model.getImage().getParent() == null)
            return true;

        final LansatorCameraFrame frame = (LansatorCameraFrame) model.getImage().getParent();

        if (processQueue.isInterrupted() || inputQueue.isInterrupted()) {
            return true;
        }

        final FrameData frameData = new FrameData(model);
        final FrameListener localFrameListener = this.listener;

        // Keeps the camera frame alive past this call. It is released by releaseFrame, or below
        // when no task is queued.
        frame.retain();

        if (localFrameListener != null) {
            localFrameListener.onFrameAvailable(inputQueue, frameData, ts);
        }

        // Until an engine is ready, frames skip processing. If the pipeline produced no native
        // engine, the result of process(model) is released instead.
        if (engine == null || !initialized) {
            // Balanced by the decrement in the releaseFrame call just below.
            pendingFrames.incrementAndGet();
            ARPipelineInterface localPipeline = this.pipeline;
            if (engine == null && localPipeline != null && initialized) {
                releaseFrame(localPipeline.process(model), ts, true);
            }
            else {
                releaseFrame(frameData, ts, true);
            }
            return false;
        }
        else {
            ARPipelineInterface localPipeline = this.pipeline;
            if (localPipeline != null && !localPipeline.isUninitialized()) {
                // Only one task may be in flight. A second frame arriving meanwhile falls through
                // to frame.release and returns true.
                if (inFlightProcs.get() < 1) {
                    inFlightProcs.incrementAndGet();
                    if (processQueue.enqueue(new GlCommandThread.GlCommandTask() {
                        @Override
                        public void execute() {
                            pendingFrames.incrementAndGet();
                            // engine is read when the task runs, since shutdown may have nulled it
                            // in the meantime.
                            ARAndroidEngine localEngine = engine;
                            if (localEngine != null)
                                localEngine.processFrame(model);
                            model.delete();
                        }
                    })) {
                        return false;
                    }
                    else {
                        // The refused task never runs, so its slot is given back here.
                        inFlightProcs.decrementAndGet();
                    }
                }
            }
            frame.release();
        }
        return true;
    }

    // Requires a non-null pipeline. initialized becomes true even without an engine, which sends
    // later frames down the pipeline.process branch of handleFrame.
    public final void initPipeline() {
        AppUtils.log("ARProcBase", "INIT_EGL_CONTEXT -> pipeline_init");

        pipeline.initialize(glHelper);
        ARAndroidEngine createdEngine = pipeline.getEngine();
        engine = createdEngine;

        if (createdEngine != null) {
            createdEngine.setDispatch(null);
        }
        else {
            AppUtils.log("ARProcBase", "No native pipeline attached");
        }
        this.initialized = true;
    }
}
